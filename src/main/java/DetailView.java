/*
 * Lets the user search a RouteList's rows. The constructor shows the text box at once. On Ok the
 * listener selects the first row whose text contains the typed text, and on Ok or Back it shows
 * the same list again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * "Търси": asks for a text; Ok selects the first row of the list whose name contains it.
 */
public final class DetailView extends TextBox implements CommandListener
{
	private RouteList list;

	DetailView( RouteList list )
	{
		super( "Търси", "", 40, TextField.ANY );
		this.list = list;
		addCommand( GeoNavigator.okCommand );
		addCommand( GeoNavigator.backCommand );
		setCommandListener( this );
		Display.getDisplay( GeoNavigator.getInstance() ).setCurrent( this );
	}

	public final void commandAction( Command c, Displayable d )
	{
		if( c == GeoNavigator.okCommand )
		{
			String text = getString();
			for( int i = 0; i < list.size(); i++ )
			{
				// An empty text is found in every row, so Ok with nothing typed selects row 0.
				// With no match, the selection stays as it was.
				if( list.getString( i ).indexOf( text ) > -1 )
				{
					list.setSelectedIndex( i, true );
					break;
				}
			}
		}
		Display.getDisplay( GeoNavigator.getInstance() ).setCurrent( list );
	}
}
