package net.jscience.math;

/**
 * Fixed-point numbers as text.
 */
public final class Decimal
{
	/**
	 * v as a decimal with n digits after the point: format(1234, 3) is "1.234", format(5, 3) is "0.005".
	 */
	public static String format( long v, int n )
	{
		String sign = v < 0 ? "-" : "";
		String digits = String.valueOf( v < 0 ? -v : v );
		while( digits.length() <= n ) digits = "0" + digits;
		int point = digits.length() - n;
		return sign + digits.substring( 0, point ) + ( n > 0 ? "." + digits.substring( point ) : "" );
	}
}
