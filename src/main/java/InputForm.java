import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * "Ориентири": the layers that hold points, by name. Choosing one opens its RouteList, where a
 * chosen point opens its details, as the landmarks command is now the active one.
 */
public final class InputForm extends List implements CommandListener
{
	static Image endpointIcon = Image.createImage( 8, 8 );

	private GeoNavigator navigator = GeoNavigator.getInstance();
	private int[] layerOfRow = new int[32];

	InputForm()
	{
		super( "Ориентири", List.IMPLICIT );
		for( int i = 0; i < 32; i++ )
		{
			Route route = RouteStore.link.routes[i];
			if( route.points.length > 0 && route.points[0] != null )
				layerOfRow[ append( route.name, route.icon ) ] = i;
		}
		addCommand( GeoNavigator.backCommand );
		setCommandListener( this );
		navigator.activeCommand = GeoNavigator.orientCommand;
		Display.getDisplay( navigator ).setCurrent( this );
	}

	public final void commandAction( Command c, Displayable d )
	{
		if( c == GeoNavigator.backCommand )
		{
			Display.getDisplay( navigator ).setCurrent( navigator.mapCanvas );
		}
		else if( size() > 0 )
		{
			new RouteList( layerOfRow[ getSelectedIndex() ] );
		}
	}
}
