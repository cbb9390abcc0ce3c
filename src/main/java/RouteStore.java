import javax.microedition.lcdui.Image;

/**
 * All layers of points in memory: 0 to 28 the landmarks of "/0.0", 29 the route, 30 the track and
 * 31 the user's own points, plus the roads of "/0.1". GeoNavigator reaches it as
 * RouteStore.instance.layers, the screens as RouteStore.link.routes: one store, one array.
 */
public final class RouteStore
{
	static RouteStore instance, link;

	/** One marker per layer. */
	static Image[] markers = new Image[32];

	/** The landmarks' extent in metres; the map draws scale pixels for it. */
	static int totalSpan = 1;

	/** Index of the last point of the route (29), the track (30) and own points (31); -1 when empty. */
	static int routeLastIndex = -1, trackLastIndex = -1, waypointLastIndex = -1;

	Route[] layers = new Route[32], routes = layers;
	RoadLayer[] roadLayers = { new RoadLayer() };

	static final class RoadLayer
	{
		RouteSegment[] segments;
	}

	RouteStore()
	{
		instance = link = this;
		Image blank = Image.createImage( 8, 8 );
		for( int i = 0; i < 32; i++ )
		{
			markers[i] = blank;
			String name = i == 29 ? "маршрут" : i == 30 ? "следа" : i == 31 ? "мои точки" : "слой " + i;
			layers[i] = new Route( name, i == 31 ? 50 : i > 28 ? 100 : 0, markers[i] );
		}
		routeLastIndex = trackLastIndex = waypointLastIndex = -1;
	}
}
