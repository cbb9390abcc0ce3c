import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * A text that stays until it is dismissed; then the map shows again.
 */
public final class InfoAlert extends Alert
{
	InfoAlert( String title, String text, GeoNavigator navigator )
	{
		super( title, text, null, AlertType.INFO );
		setTimeout( Alert.FOREVER );
		Display.getDisplay( navigator ).setCurrent( this );
	}
}
