/**
 * One road from "/0.1": the polyline through its links.
 */
public final class RouteSegment
{
	Link[] links;

	RouteSegment( short id, Link[] links )
	{
		this.links = links;
	}
}
