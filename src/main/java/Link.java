/**
 * One vertex of a road, in the data files' grid coordinates.
 */
public final class Link
{
	int x, y;

	Link( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
}
