import static org.junit.Assert.fail;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Drives GeoNavigator in MicroEmulator as the phone's user would: starts it as README does
 * (Headless, RMS in memory), gives commands to the current screen and waits for the next one.
 */
final class Phone
{
	private static boolean started;

	static GeoNavigator navigator()
	{
		if( !started )
		{
			// The emulator's device must be up before GeoNavigator's commands are made.
			started = true;
			org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "GeoNavigator" } );
			waitFor( MapCanvas.class, null );
		}
		return GeoNavigator.getInstance();
	}

	/** A new start of the program: the MIDlet is made again and loads what RMS holds. */
	static GeoNavigator restart()
	{
		GeoNavigator navigator = new GeoNavigator();
		navigator.startApp();
		waitFor( MapCanvas.class, null );
		return navigator;
	}

	/** Empty route, track and own points, saved; no reference points; the map shows. */
	static void reset()
	{
		GeoNavigator navigator = navigator();
		act( GeoNavigator.deleteRouteCommand, navigator.mapCanvas );
		act( GeoNavigator.deleteTrackCommand, navigator.mapCanvas );
		act( GeoNavigator.deletePointCommand, navigator.mapCanvas );
		act( GeoNavigator.clearCommand, new LocationForm( "", "", -1, -1, -1, -1, navigator ) );
		navigator.activeCommand = null;
		Display.getDisplay( navigator ).setCurrent( navigator.mapCanvas );
		waitFor( MapCanvas.class, null );
	}

	/** The screen shown once the emulator's event queue has run what was put in it so far. */
	static Displayable current()
	{
		Display display = Display.getDisplay( GeoNavigator.getInstance() );
		// setCurrent( Displayable ) shows the screen through the queue; setCurrent( Alert, next ) at once.
		final boolean[] done = new boolean[1];
		display.callSerially( new Runnable()
		{
			public void run()
			{
				synchronized( done )
				{
					done[0] = true;
					done.notify();
				}
			}
		} );
		synchronized( done )
		{
			try
			{
				if( !done[0] ) done.wait( 5000 );
			}
			catch( InterruptedException e ) { }
		}
		return display.getCurrent();
	}

	static void act( Command c, Displayable d )
	{
		((CommandListener) d).commandAction( c, d );
	}

	/** Gives the command to the current screen and returns the next screen, of the given type. */
	static Object act( Command c, Class next )
	{
		Displayable d = current();
		act( c, d );
		return waitFor( next, d );
	}

	static Object select( int row, Class next )
	{
		((List) current()).setSelectedIndex( row, true );
		return act( List.SELECT_COMMAND, next );
	}

	static Object waitFor( Class type, Displayable notThis )
	{
		for( int i = 0; i < 200; i++ )
		{
			Displayable d = current();
			if( d != notThis && type.isInstance( d ) ) return d;
			try
			{
				Thread.sleep( 25 );
			}
			catch( InterruptedException e ) { }
		}
		fail( "no new " + type.getName() + " shown; current: " + current() );
		return null;
	}

	static String rows( List list )
	{
		String rows = "";
		for( int i = 0; i < list.size(); i++ ) rows += list.getString( i ) + "|";
		return rows;
	}

	/** A LocationForm's items: 0 the name, 1 the info, 2 the result, 3 the reference points. */
	static String text( Form form, int item )
	{
		return item == 0 ? ((TextField) form.get( 0 )).getString() : ((StringItem) form.get( item )).getText();
	}

	/** Ориентири, a layer, a point: the point's "Гео данни:" form. */
	static LocationForm landmark( int layerRow, int row )
	{
		act( GeoNavigator.orientCommand, InputForm.class );
		select( layerRow, RouteList.class );
		return (LocationForm) select( row, LocationForm.class );
	}

	/** A position form as the map's commands open it. */
	static LocationForm position( String label, int altitude, int azimuth, int latitude, int longitude )
	{
		Displayable d = current();
		new LocationForm( "Координати", label, altitude, azimuth, latitude, longitude, GeoNavigator.getInstance() );
		return (LocationForm) waitFor( LocationForm.class, d );
	}
}
