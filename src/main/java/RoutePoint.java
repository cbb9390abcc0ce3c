/**
 * One named point: a landmark or a point of the user's route, track or own points. Coordinates
 * are the data files' plane grid in metres, x east and y north; -1 means unknown.
 */
public final class RoutePoint
{
	String name;
	int longitude, latitude, altitude;

	RoutePoint( String name, int x, int y, int altitude )
	{
		this.name = name;
		this.longitude = x;
		this.latitude = y;
		this.altitude = altitude;
	}
}
