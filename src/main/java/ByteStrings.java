/**
 * Reads the single-byte Cyrillic (windows-1251) names of the data files.
 */
public final class ByteStrings
{
	static String decode( byte[] bytes )
	{
		StringBuffer buffer = new StringBuffer( bytes.length );
		for( int i = 0; i < bytes.length; i++ )
		{
			int b = bytes[i] & 0xFF;
			// 0xC0 to 0xFF are "А" to "я", U+0410 to U+044F.
			buffer.append( (char)( b >= 0xC0 ? b + 0x350 : b ) );
		}
		return buffer.toString();
	}
}
