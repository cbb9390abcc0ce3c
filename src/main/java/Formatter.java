/**
 * Texts and measures for coordinates, distances and directions.
 */
public final class Formatter
{
	private static final String[] DIRECTIONS = { "С", "СИ", "И", "ЮИ", "Ю", "ЮЗ", "З", "СЗ" };

	/** The coordinate's metres as digits. */
	static String formatLat( int latitude )
	{
		return String.valueOf( latitude );
	}

	static String formatLon( int longitude )
	{
		return String.valueOf( longitude );
	}

	/**
	 * Straight-line distance in decimetres for the differences dx and dy in metres: the integer
	 * square root of 100 * (dx * dx + dy * dy).
	 */
	static long distance( long dx, long dy )
	{
		long square = 100 * ( dx * dx + dy * dy );
		long root = (long)Math.sqrt( (double)square );
		while( root * root > square ) root--;
		while( ( root + 1 ) * ( root + 1 ) <= square ) root++;
		return root;
	}

	/** The 8-point compass word for a direction in degrees, 0 being north. */
	static String formatDirection( int degrees )
	{
		return DIRECTIONS[ ( ( degrees % 360 + 360 ) % 360 + 22 ) / 45 % 8 ];
	}

	/** Index in RouteStore.markers of a point's marker: its layer's own. */
	static int iconIndex( String name, int layer )
	{
		return layer;
	}
}
