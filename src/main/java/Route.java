import javax.microedition.lcdui.Image;

/**
 * One layer of points: a landmark layer, the route, the track or the user's own points.
 */
public final class Route
{
	String name;
	RoutePoint[] points;
	Image icon;

	Route( String name, int size, Image icon )
	{
		this.name = name;
		this.points = new RoutePoint[size];
		this.icon = icon;
	}
}
