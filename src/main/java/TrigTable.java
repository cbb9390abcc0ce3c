/**
 * Sines and cosines of whole degrees, as ints scaled by SCALE, from one shared table.
 */
public final class TrigTable
{
	static final int SCALE = 1000;

	private static TrigTable instance;
	private final int[] sines = new int[360];

	private TrigTable()
	{
		for( int i = 0; i < 360; i++ )
			sines[i] = (int)Math.floor( Math.sin( Math.toRadians( i ) ) * SCALE + 0.5 );
	}

	static synchronized TrigTable getInstance()
	{
		if( instance == null ) instance = new TrigTable();
		return instance;
	}

	/** Any int is taken modulo 360. */
	int sin( int degrees )
	{
		return sines[ ( degrees % 360 + 360 ) % 360 ];
	}

	int cos( int degrees )
	{
		return sin( degrees + 90 );
	}
}
