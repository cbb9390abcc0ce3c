/*
 * Draws the map around a cursor, converting grid metres to pixels by scale pixels per
 * RouteStore.totalSpan metres. It also routes every menu command to the screen or store action
 * that handles it. The constructor sizes the view from the landmarks and starts a thread that
 * refreshes the clock fields each second. The reference, crossing and clock fields are static and
 * shared with the other screens; paint reads them at each repaint. It also reads the GeoNavigator
 * display flags and the RouteStore layers, which the settings and delete commands change.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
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
	/**
	 * paint draws a letter only while its longitude is above -1. A reference holding only a
	 * bearing therefore shows nothing on the map.
	 */
	static int lonA = -1, latA = -1, altA = -1, bearingA = -1,
		lonB = -1, latB = -1, altB = -1, bearingB = -1;

	/** The crossing of the bearings from A and B, -1 when unknown, and its scaled position. */
	static int crossLon = -1, crossLat = -1, screenX, screenY, pendingMode;

	/** Pixels drawn for RouteStore.totalSpan metres. */
	static int scale;

	/**
	 * Written only by run, about once a second. month is 1-based because Calendar.MONTH counts
	 * from 0.
	 */
	static int hour, minute, second, year, month, day;

	private GeoNavigator navigator;
	private int cursorLon, cursorLat;
	RoutePoint selected;
	private TextBox azimuthBox;
	private List settingsList;

	MapCanvas( GeoNavigator navigator )
	{
		this.navigator = navigator;

		// The cursor starts at the centre of the landmarks, which then fill the screen's width.
		int minLon = 0, maxLon = 0, minLat = 0, maxLat = 0;
		boolean first = true;
		// Only layers 0 to 28, the landmarks, set the first view; the route, track and own points
		// are left out. With no landmark at all, first stays true, every bound stays 0, the cursor
		// starts at 0,0 and totalSpan becomes 1.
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
		// The larger side of the bounding box becomes the span, at least 1 so the divisions below
		// never divide by zero. For example, longitudes 10000 to 30000 and latitudes 15000 to
		// 25000 give a span of 20000 and a cursor at 20000, 20000.
		RouteStore.totalSpan = Math.max( 1, Math.max( maxLon - minLon, maxLat - minLat ) );
		cursorLon = ( minLon + maxLon ) / 2;
		cursorLat = ( minLat + maxLat ) / 2;
		// At the start, scale equals the width, so the whole span just fills the screen's width;
		// zooming later doubles or halves it.
		scale = getWidth();

		addCommand( GeoNavigator.orientCommand );
		addCommand( GeoNavigator.coordinatesCommand );
		addCommand( GeoNavigator.azimuthCommand );
		addCommand( GeoNavigator.infoCommand );
		addCommand( GeoNavigator.exitCommand );
		addCommand( GeoNavigator.routeCommand );
		addCommand( GeoNavigator.trackCommand );
		addCommand( GeoNavigator.zoomInCommand );
		addCommand( GeoNavigator.zoomOutCommand );
		addCommand( GeoNavigator.dataCommand );
		addCommand( GeoNavigator.settingsCommand );
		addCommand( GeoNavigator.fullScreenCommand );
		addCommand( GeoNavigator.deleteRouteCommand );
		addCommand( GeoNavigator.deleteTrackCommand );
		addCommand( GeoNavigator.deletePointCommand );
		setCommandListener( this );
		setFullScreenMode( GeoNavigator.fullScreen );

		// The clock thread starts before the map is shown; it runs until GeoNavigator.getInstance
		// returns null.
		new Thread( this ).start();
		Display.getDisplay( navigator ).setCurrent( this );
	}

	/** Keeps the clock fields at the phone's time until the program ends. */
	public void run()
	{
		// The loop tests the instance once per second, so it can run for up to a second after the
		// program has ended.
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
		// The product is taken as a long because scale doubles with each zoom-in. Example: width
		// 240, scale 240, span 20000, a point 1000 m east of the cursor: 120 + 1000 * 240 / 20000
		// = 132.
		return getWidth() / 2 + (int)( (long)( longitude - cursorLon ) * scale / RouteStore.totalSpan );
	}

	private int toScreenY( int latitude )
	{
		// Subtracted because screen y grows downward while latitude grows northward.
		return getHeight() / 2 - (int)( (long)( latitude - cursorLat ) * scale / RouteStore.totalSpan );
	}

	/** The arrow keys move the cursor by a quarter of the screen. */
	protected void keyPressed( int keyCode )
	{
		// A quarter of the width in pixels, turned back into metres. With width 240, scale 240 and
		// span 20000: 240 / 4 = 60, and 60 * 20000 / 240 = 5000 m per press.
		int step = (int)( (long)getWidth() / 4 * RouteStore.totalSpan / scale );
		switch( getGameAction( keyCode ) )
		{
			case LEFT: cursorLon -= step; break;
			case RIGHT: cursorLon += step; break;
			case UP: cursorLat += step; break;
			case DOWN: cursorLat -= step; break;
		}
		repaint();
	}

	/** The points of a layer up to its first empty slot, joined by lines when asked. */
	private void drawPoints( Graphics g, int layer, boolean joined )
	{
		RoutePoint[] points = RouteStore.instance.layers[layer].points;
		// Drawing stops at the first null slot, so points stored after a gap are not shown.
		for( int i = 0; i < points.length && points[i] != null; i++ )
		{
			int x = toScreenX( points[i].longitude ), y = toScreenY( points[i].latitude );
			g.fillRect( x - 1, y - 1, 3, 3 );
			// Each point after the first is joined to the one before it, which gives the route and
			// the track their polyline.
			if( joined && i > 0 ) g.drawLine( toScreenX( points[i - 1].longitude ), toScreenY( points[i - 1].latitude ), x, y );
		}
	}

	protected void paint( Graphics g )
	{
		int w = getWidth(), h = getHeight();
		boolean night = GeoNavigator.nightMode;
		g.setColor( night ? 0x000000 : 0xFFFFFF );
		g.fillRect( 0, 0, w, h );

		g.setColor( night ? 0x404040 : 0xC0C0C0 );
		if( GeoNavigator.gridVisible )
		{
			// Lines every kilometre, or every 10, 100... while they would stand closer than 8 pixels.
			int step = 1000;
			while( (long)step * scale / RouteStore.totalSpan < 8 ) step *= 10;
			// With scale 240 and span 20000, a kilometre is 12 pixels, so step stays 1000. At
			// scale 60 it would be 3 pixels, so step becomes 10000 (30 pixels). lon is the left
			// edge's longitude, and lon - lon % step snaps it to a multiple of step.
			int lon = cursorLon - (int)( (long)w / 2 * RouteStore.totalSpan / scale );
			for( int x = lon - lon % step; toScreenX( x ) < w; x += step ) g.drawLine( toScreenX( x ), 0, toScreenX( x ), h );
			int lat = cursorLat - (int)( (long)h / 2 * RouteStore.totalSpan / scale );
			// Latitudes start at the bottom edge and climb while their line is still below the top
			// of the screen.
			for( int y = lat - lat % step; toScreenY( y ) > 0; y += step ) g.drawLine( 0, toScreenY( y ), w, toScreenY( y ) );
		}

		g.setColor( night ? 0x808000 : 0x806000 );
		// segments stays null until the data command loads the roads, hence the null test in the
		// loop.
		RouteSegment[] roads = RouteStore.instance.roadLayers[0].segments;
		for( int i = 0; roads != null && i < roads.length; i++ )
		{
			Link[] links = roads[i].links;
			for( int k = 1; k < links.length; k++ )
				g.drawLine( toScreenX( links[k - 1].x ), toScreenY( links[k - 1].y ), toScreenX( links[k].x ), toScreenY( links[k].y ) );
		}

		g.setColor( night ? 0x00C000 : 0x006000 );
		// The landmark layers are drawn as dots only. Layers 29 and 30, the route and the track,
		// are joined, and 31, the own points, are not.
		for( int i = 0; i < 29; i++ ) drawPoints( g, i, false );

		g.setColor( night ? 0xFF8000 : 0xC06000 );
		if( GeoNavigator.routeVisible ) drawPoints( g, 29, true );
		if( GeoNavigator.trackVisible ) drawPoints( g, 30, true );
		if( GeoNavigator.pointsVisible ) drawPoints( g, 31, false );

		g.setColor( night ? 0x8080FF : 0x0000C0 );
		if( lonA > -1 ) g.drawString( "A", toScreenX( lonA ), toScreenY( latA ), Graphics.BOTTOM | Graphics.HCENTER );
		if( lonB > -1 ) g.drawString( "B", toScreenX( lonB ), toScreenY( latB ), Graphics.BOTTOM | Graphics.HCENTER );
		if( crossLon > -1 )
		{
			int x = toScreenX( crossLon ), y = toScreenY( crossLat );
			g.drawLine( x - 4, y - 4, x + 4, y + 4 );
			g.drawLine( x - 4, y + 4, x + 4, y - 4 );
		}

		g.setColor( night ? 0xFF4040 : 0xC00000 );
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
		// The text box and the settings list send their Ok and Back to this listener too. Testing
		// the displayable first keeps those commands out of the map's own branches.
		if( d == azimuthBox )
		{
			String angle = azimuthBox.getString();
			// Back, or Ok with an empty box, just returns to the map. The box takes at most 3
			// numeric characters.
			if( c == GeoNavigator.okCommand && angle.length() > 0 )
				new LocationForm( "Азимут", "", -1, Integer.parseInt( angle ), -1, -1, navigator );
			else
				Display.getDisplay( navigator ).setCurrent( this );
		}
		else if( d == settingsList )
		{
			if( c == GeoNavigator.okCommand )
			{
				// The flag order matches the rows built for settingsList below; changing one order
				// means changing the other.
				boolean[] flags = new boolean[8];
				settingsList.getSelectedFlags( flags );
				GeoNavigator.soundEnabled = flags[0];
				GeoNavigator.routeVisible = flags[1];
				GeoNavigator.pointsVisible = flags[2];
				GeoNavigator.compassMode = flags[3];
				GeoNavigator.nightMode = flags[4];
				GeoNavigator.gridVisible = flags[5];
				GeoNavigator.trackVisible = flags[6];
				GeoNavigator.fullScreen = flags[7];
				setFullScreenMode( GeoNavigator.fullScreen );
				// Saved at once, so the choices survive a restart; Back skips both the copy and
				// the save.
				navigator.saveSettings();
			}
			Display.getDisplay( navigator ).setCurrent( this );
		}
		else if( c == GeoNavigator.settingsCommand )
		{
			settingsList = new List( "Настройки", List.MULTIPLE, new String[] { "звук", "маршрут", "мои точки", "компас",
				"нощен режим", "мрежа", "следа", "цял екран" }, null );
			settingsList.setSelectedFlags( new boolean[] { GeoNavigator.soundEnabled, GeoNavigator.routeVisible,
				GeoNavigator.pointsVisible, GeoNavigator.compassMode, GeoNavigator.nightMode, GeoNavigator.gridVisible,
				GeoNavigator.trackVisible, GeoNavigator.fullScreen } );
			settingsList.addCommand( GeoNavigator.okCommand );
			settingsList.addCommand( GeoNavigator.backCommand );
			settingsList.setCommandListener( this );
			Display.getDisplay( navigator ).setCurrent( settingsList );
		}
		else if( c == GeoNavigator.fullScreenCommand )
		{
			GeoNavigator.fullScreen = !GeoNavigator.fullScreen;
			setFullScreenMode( GeoNavigator.fullScreen );
			navigator.saveSettings();
		}
		else if( c == GeoNavigator.zoomInCommand )
		{
			scale *= 2;
			repaint();
		}
		else if( c == GeoNavigator.zoomOutCommand )
		{
			// Never below 1, so keyPressed and paint, which divide by scale, never divide by zero.
			scale = Math.max( 1, scale / 2 );
			repaint();
		}
		else if( c == GeoNavigator.dataCommand )
		{
			// Afterwards RouteStore.instance.roadLayers[0].segments holds the roads, which paint
			// draws.
			navigator.loadData( "0", "", 1 );
			repaint();
		}
		else if( c == GeoNavigator.deleteRouteCommand || c == GeoNavigator.deleteTrackCommand || c == GeoNavigator.deletePointCommand )
		{
			// Maps each delete command to its layer: 29 the route, 30 the track, 31 the own
			// points.
			int layer = c == GeoNavigator.deleteRouteCommand ? 29 : c == GeoNavigator.deleteTrackCommand ? 30 : 31;
			RoutePoint[] points = RouteStore.instance.layers[layer].points;
			// Every slot is emptied and the matching last index is set back to -1 before saving,
			// so the emptied list stays empty after a restart.
			for( int i = 0; i < points.length; i++ ) points[i] = null;
			if( layer == 29 ) RouteStore.routeLastIndex = -1;
			else if( layer == 30 ) RouteStore.trackLastIndex = -1;
			else RouteStore.waypointLastIndex = -1;
			navigator.saveSettings();
			repaint();
		}
		else if( c == GeoNavigator.orientCommand )
		{
			// InputForm shows itself from its constructor and sets the landmarks command as the
			// active one.
			new InputForm();
		}
		else if( c == GeoNavigator.routeCommand )
		{
			new RouteList( 29 );
		}
		else if( c == GeoNavigator.trackCommand )
		{
			new RouteList( 30 );
		}
		else if( c == GeoNavigator.coordinatesCommand )
		{
			// Opens the coordinates form for the cursor's position, passing latitude before
			// longitude.
			new LocationForm( "Координати", "", -1, -1, cursorLat, cursorLon, navigator );
		}
		else if( c == GeoNavigator.azimuthCommand )
		{
			// NUMERIC with a maximum of 3 characters, so the bearing is entered as at most three
			// digits.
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
