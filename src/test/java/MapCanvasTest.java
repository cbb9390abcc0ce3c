/*
 * Tests the map screen's key handling, zoom, drawing, settings and delete commands, starting from
 * Phone.reset. Drawing is checked by painting the map into an off-screen image and comparing one
 * pixel with a flag off and on. Every test that changes a static scale or flag sets it back,
 * because later tests share those fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The map screen's own jobs, run from the program's start in MicroEmulator.
 */
public class MapCanvasTest
{
	private MapCanvas map;

	@Before
	public void reset()
	{
		Phone.reset();
		map = Phone.navigator().mapCanvas;
	}

	/** The map as it draws itself now. */
	private int pixel( int x, int y )
	{
		// A new image each call, so the pixel reflects the flags and scale as they are at that
		// moment.
		Image image = Image.createImage( map.getWidth(), map.getHeight() );
		map.paint( image.getGraphics() );
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void arrowsMoveTheCursorAndCoordinatesOpensItsPosition()
	{
		map.keyPressed( map.getKeyCode( Canvas.RIGHT ) );
		map.keyPressed( map.getKeyCode( Canvas.UP ) );
		LocationForm form = (LocationForm) Phone.act( GeoNavigator.coordinatesCommand, LocationForm.class );
		// The same formula as keyPressed. The start cursor is 20000, 20000, so one RIGHT and one
		// UP add one step to each coordinate.
		int step = map.getWidth() / 4 * RouteStore.totalSpan / MapCanvas.scale;
		assertEquals( "N:" + ( 20000 + step ) + "\nE:" + ( 20000 + step ) + "\n\n", Phone.text( form, 1 ) );
		Phone.act( GeoNavigator.mapCommand, MapCanvas.class );
		// Moves the cursor back; nothing is asserted after these keys.
		map.keyPressed( map.getKeyCode( Canvas.LEFT ) );
		map.keyPressed( map.getKeyCode( Canvas.DOWN ) );
	}

	@Test
	public void zoomDoublesAndHalvesTheScaleNeverBelowOne()
	{
		int scale = MapCanvas.scale;
		Phone.act( GeoNavigator.zoomInCommand, map );
		assertEquals( 2 * scale, MapCanvas.scale );
		Phone.act( GeoNavigator.zoomOutCommand, map );
		assertEquals( scale, MapCanvas.scale );

		// At scale 1, halving would give 0; Math.max keeps it at 1. The old scale is then put
		// back.
		MapCanvas.scale = 1;
		Phone.act( GeoNavigator.zoomOutCommand, map );
		assertEquals( 1, MapCanvas.scale );
		MapCanvas.scale = scale;
	}

	@Test
	public void dataLoadsTheRoadsAndTheMapDrawsThem()
	{
		// A restart leaves the roads unloaded, which the null check below confirms.
		map = Phone.restart().mapCanvas;
		// Алеко to Черни връх runs north-west from the centre's north-west; this is its middle.
		int x = map.getWidth() / 2 - 7 * MapCanvas.scale / 32, y = map.getHeight() / 2 - 11 * MapCanvas.scale / 32;
		assertNull( RouteStore.instance.roadLayers[0].segments );
		int before = pixel( x, y );
		Phone.act( GeoNavigator.dataCommand, map );
		assertEquals( 3, RouteStore.instance.roadLayers[0].segments[0].links.length );
		// The trail from Рилски манастир has 200 links: its count byte is above 127.
		assertEquals( 200, RouteStore.instance.roadLayers[0].segments[2].links.length );
		// The road's pixel changes once the roads are loaded and drawn.
		assertTrue( before != pixel( x, y ) );
	}

	@Test
	public void settingsAreSetSavedKeptAfterARestartAndHonoured()
	{
		List settings = (List) Phone.act( GeoNavigator.settingsCommand, List.class );
		// The order is sound, route, own points, compass, night, grid, track, full screen, the
		// order of MapCanvas's settings rows.
		settings.setSelectedFlags( new boolean[] { false, true, true, true, true, true, false, false } );
		Phone.navigator().mapCanvas.commandAction( GeoNavigator.okCommand, settings );

		map = Phone.restart().mapCanvas;
		assertEquals( "false true true true true true false false", GeoNavigator.soundEnabled + " " + GeoNavigator.routeVisible + " "
				+ GeoNavigator.pointsVisible + " " + GeoNavigator.compassMode + " " + GeoNavigator.nightMode + " "
				+ GeoNavigator.gridVisible + " " + GeoNavigator.trackVisible + " " + GeoNavigator.fullScreen );

		// Back leaves them.
		settings = (List) Phone.act( GeoNavigator.settingsCommand, List.class );
		settings.setSelectedFlags( new boolean[] { true, false, false, false, false, false, true, false } );
		// Back neither copies nor saves the flags, so night mode stays as saved.
		map.commandAction( GeoNavigator.backCommand, settings );
		assertTrue( GeoNavigator.nightMode );

		settings.setSelectedFlags( new boolean[8] );
		// Ok with every row cleared turns night mode off.
		map.commandAction( GeoNavigator.okCommand, settings );
		assertFalse( GeoNavigator.nightMode );
	}

	@Test
	public void routeGridAndNightModeAreDrawnOnlyWhenSet()
	{
		Phone.position( "", -1, -1, 20000, 16000 );
		Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		Phone.position( "", -1, -1, 20000, 24000 );
		Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		Phone.act( GeoNavigator.backCommand, MapCanvas.class );
		// The route runs through the centre, between the cursor's arms.
		int x = map.getWidth() / 2 + MapCanvas.scale / 8, y = map.getHeight() / 2;
		GeoNavigator.routeVisible = false;
		int hidden = pixel( x, y );
		GeoNavigator.routeVisible = true;
		assertTrue( hidden != pixel( x, y ) );
		GeoNavigator.routeVisible = false;

		// A kilometre's grid line stands left of the cursor.
		x = map.getWidth() / 2 - 1000 * MapCanvas.scale / RouteStore.totalSpan;
		hidden = pixel( x, 2 );
		GeoNavigator.gridVisible = true;
		assertTrue( hidden != pixel( x, 2 ) );
		GeoNavigator.gridVisible = false;

		GeoNavigator.nightMode = true;
		// In night mode the background, and so the corner pixel, is black.
		assertEquals( 0x000000, pixel( 0, 0 ) );
		GeoNavigator.nightMode = false;
	}

	@Test
	public void fullScreenTogglesAndIsSaved()
	{
		boolean fullScreen = GeoNavigator.fullScreen;
		Phone.act( GeoNavigator.fullScreenCommand, map );
		assertEquals( !fullScreen, GeoNavigator.fullScreen );
		Phone.restart();
		assertEquals( !fullScreen, GeoNavigator.fullScreen );
		// Toggling again restores the starting mode for later tests.
		Phone.act( GeoNavigator.fullScreenCommand, Phone.navigator().mapCanvas );
	}

	@Test
	public void deletingTheListsEmptiesThemForGood()
	{
		LocationForm form = Phone.position( "", -1, -1, 1, 1 );
		Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		Phone.act( GeoNavigator.addToTrackCommand, form );
		Phone.act( GeoNavigator.addPointCommand, form );
		// The sum of three empty indexes is -3; once points are added it is no longer negative.
		assertFalse( RouteStore.routeLastIndex + RouteStore.trackLastIndex + RouteStore.waypointLastIndex < 0 );

		Phone.act( GeoNavigator.deleteRouteCommand, map );
		Phone.act( GeoNavigator.deleteTrackCommand, map );
		Phone.act( GeoNavigator.deletePointCommand, map );
		Phone.restart();
		assertEquals( "-1 -1 -1", RouteStore.routeLastIndex + " " + RouteStore.trackLastIndex + " " + RouteStore.waypointLastIndex );
		// After the restart the route's first slot is empty, so the deletion was saved.
		assertNull( RouteStore.link.routes[29].points[0] );
	}
}
