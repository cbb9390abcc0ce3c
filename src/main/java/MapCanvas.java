import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The map, the start screen: the landmarks around a cursor at the centre, the selected point with
 * its name, the reference points A and B and their crossing. It also keeps the phone's time in the
 * clock fields, which name the points added to the track.
 */
public final class MapCanvas extends Canvas implements CommandListener, Runnable
{
	/** Reference points A and B; "" and -1 mean unset. */
	static String nameA = "", nameB = "";
	static int lonA = -1, latA = -1, altA = -1, bearingA = -1,
		lonB = -1, latB = -1, altB = -1, bearingB = -1;

	/** The crossing of the bearings from A and B, -1 when unknown, and its scaled position. */
	static int crossLon = -1, crossLat = -1, screenX, screenY, pendingMode;

	/** Pixels drawn for RouteStore.totalSpan metres. */
	static int scale;

	static int hour, minute, second, year, month, day;

	private GeoNavigator navigator;
	private int cursorLon, cursorLat;
	RoutePoint selected;
	private TextBox azimuthBox;

	MapCanvas( GeoNavigator navigator )
	{
		this.navigator = navigator;

		// The cursor starts at the centre of the landmarks, which then fill the screen's width.
		int minLon = 0, maxLon = 0, minLat = 0, maxLat = 0;
		boolean first = true;
		for( int i = 0; i < 29; i++ )
		{
			RoutePoint[] points = RouteStore.instance.layers[i].points;
			for( int j = 0; j < points.length; j++ )
			{
				if( points[j] == null ) continue;
				if( first || points[j].longitude < minLon ) minLon = points[j].longitude;
				if( first || points[j].longitude > maxLon ) maxLon = points[j].longitude;
				if( first || points[j].latitude < minLat ) minLat = points[j].latitude;
				if( first || points[j].latitude > maxLat ) maxLat = points[j].latitude;
				first = false;
			}
		}
		RouteStore.totalSpan = Math.max( 1, Math.max( maxLon - minLon, maxLat - minLat ) );
		cursorLon = ( minLon + maxLon ) / 2;
		cursorLat = ( minLat + maxLat ) / 2;
		scale = getWidth();

		addCommand( GeoNavigator.orientCommand );
		addCommand( GeoNavigator.coordinatesCommand );
		addCommand( GeoNavigator.azimuthCommand );
		addCommand( GeoNavigator.infoCommand );
		addCommand( GeoNavigator.exitCommand );
		addCommand( GeoNavigator.routeCommand );
		addCommand( GeoNavigator.nextCommand );
		setCommandListener( this );

		new Thread( this ).start();
		Display.getDisplay( navigator ).setCurrent( this );
	}

	/** Keeps the clock fields at the phone's time until the program ends. */
	public void run()
	{
		while( GeoNavigator.getInstance() != null )
		{
			Calendar now = Calendar.getInstance();
			hour = now.get( Calendar.HOUR_OF_DAY );
			minute = now.get( Calendar.MINUTE );
			second = now.get( Calendar.SECOND );
			year = now.get( Calendar.YEAR );
			month = now.get( Calendar.MONTH ) + 1;
			day = now.get( Calendar.DAY_OF_MONTH );
			try
			{
				Thread.sleep( 1000 );
			}
			catch( InterruptedException e ) { }
		}
	}

	/** Moves the cursor to the point and marks it. */
	final void selectPoint( RoutePoint rp )
	{
		selected = rp;
		cursorLon = rp.longitude;
		cursorLat = rp.latitude;
		repaint();
	}

	private int toScreenX( int longitude )
	{
		return getWidth() / 2 + (int)( (long)( longitude - cursorLon ) * scale / RouteStore.totalSpan );
	}

	private int toScreenY( int latitude )
	{
		return getHeight() / 2 - (int)( (long)( latitude - cursorLat ) * scale / RouteStore.totalSpan );
	}

	protected void paint( Graphics g )
	{
		int w = getWidth(), h = getHeight();
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, w, h );

		g.setColor( 0x006000 );
		for( int i = 0; i < 29; i++ )
		{
			RoutePoint[] points = RouteStore.instance.layers[i].points;
			for( int j = 0; j < points.length; j++ )
				if( points[j] != null )
					g.fillRect( toScreenX( points[j].longitude ) - 1, toScreenY( points[j].latitude ) - 1, 3, 3 );
		}

		g.setColor( 0x0000C0 );
		if( lonA > -1 ) g.drawString( "A", toScreenX( lonA ), toScreenY( latA ), Graphics.BOTTOM | Graphics.HCENTER );
		if( lonB > -1 ) g.drawString( "B", toScreenX( lonB ), toScreenY( latB ), Graphics.BOTTOM | Graphics.HCENTER );
		if( crossLon > -1 )
		{
			int x = toScreenX( crossLon ), y = toScreenY( crossLat );
			g.drawLine( x - 4, y - 4, x + 4, y + 4 );
			g.drawLine( x - 4, y + 4, x + 4, y - 4 );
		}

		g.setColor( 0xC00000 );
		if( selected != null )
		{
			int x = toScreenX( selected.longitude ), y = toScreenY( selected.latitude );
			g.drawRect( x - 4, y - 4, 8, 8 );
			g.drawString( selected.name, x, y - 5, Graphics.BOTTOM | Graphics.HCENTER );
		}

		// The cursor
		g.drawLine( w / 2 - 6, h / 2, w / 2 + 6, h / 2 );
		g.drawLine( w / 2, h / 2 - 6, w / 2, h / 2 + 6 );
	}

	public void commandAction( Command c, Displayable d )
	{
		if( d == azimuthBox )
		{
			String angle = azimuthBox.getString();
			if( c == GeoNavigator.okCommand && angle.length() > 0 )
				new LocationForm( "Азимут", "", -1, Integer.parseInt( angle ), -1, -1, navigator );
			else
				Display.getDisplay( navigator ).setCurrent( this );
		}
		else if( c == GeoNavigator.orientCommand )
		{
			new InputForm();
		}
		else if( c == GeoNavigator.routeCommand )
		{
			new RouteList( 29 );
		}
		else if( c == GeoNavigator.nextCommand )
		{
			new RouteList( 30 );
		}
		else if( c == GeoNavigator.coordinatesCommand )
		{
			new LocationForm( "Координати", "", -1, -1, cursorLat, cursorLon, navigator );
		}
		else if( c == GeoNavigator.azimuthCommand )
		{
			azimuthBox = new TextBox( "Азимут (градуси)", "", 3, TextField.NUMERIC );
			azimuthBox.addCommand( GeoNavigator.okCommand );
			azimuthBox.addCommand( GeoNavigator.backCommand );
			azimuthBox.setCommandListener( this );
			Display.getDisplay( navigator ).setCurrent( azimuthBox );
		}
		else if( c == GeoNavigator.infoCommand )
		{
			navigator.showInfo();
		}
		else if( c == GeoNavigator.exitCommand )
		{
			navigator.exitApp();
		}
	}
}
