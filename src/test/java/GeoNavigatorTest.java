/*
 * Runs the program's jobs end to end through its commands and checks the screens shown, the
 * RouteStore layers and MapCanvas's static fields. Each test begins after Phone.reset. Tests about
 * stored data call Phone.restart and then read the layers and indexes again, to show the data was
 * saved at the moment it was changed. Phone.act takes a command and an expected screen class, or a
 * screen to act on, and later assertions depend on the screen it leaves current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;

/**
 * The jobs of the program, each run from its start in MicroEmulator.
 */
public class GeoNavigatorTest
{
	/**
	 * Runs before every test, so each one starts from Phone.reset rather than from the screens
	 * another test left.
	 */
	@Before
	public void reset()
	{
		Phone.reset();
	}

	@Test
	public void startLoadsTheLandmarksAndShowsTheMap()
	{
		assertSame( Phone.navigator().mapCanvas, Phone.current() );
		RoutePoint[] peaks = RouteStore.instance.layers[0].points;
		assertEquals( 4, peaks.length );
		// The test does not fix the order of layer 0, so Мусала is accepted at slot 0 or slot 2.
		RoutePoint musala = peaks[0].name.equals( "Мусала" ) ? peaks[0] : peaks[2];
		assertEquals( "Мусала", musala.name );
		assertEquals( 20000, musala.longitude );
		assertEquals( 2925, musala.altitude );
		assertEquals( 3, RouteStore.instance.layers[1].points.length );
		// A layer without landmarks has a zero-length array; InputForm leaves it out of its list.
		assertEquals( 0, RouteStore.instance.layers[2].points.length );
	}

	@Test
	public void landmarksListSortedByNameAndPointShowsItsData()
	{
		InputForm layers = (InputForm) Phone.act( GeoNavigator.orientCommand, InputForm.class );
		// Only layers 0 and 1 appear, because InputForm lists only layers whose first slot holds a
		// point.
		assertEquals( "слой 0|слой 1|", Phone.rows( layers ) );
		RouteList list = (RouteList) Phone.select( 0, RouteList.class );
		// The rows come out in name order whatever order layer 0 stores them in.
		assertEquals( "Ботев|Вихрен|Мусала|Черни връх|", Phone.rows( list ) );

		LocationForm form = (LocationForm) Phone.select( 2, LocationForm.class );
		assertEquals( "Гео данни:", form.getTitle() );
		assertEquals( "Мусала", Phone.text( form, 0 ) );
		// The altitude first, then N and E; Мусала stands at 20000 on both axes.
		assertEquals( "2925m\nN:20000\nE:20000\n\n", Phone.text( form, 1 ) );
		// Opening a point's details also selects it on the map.
		assertEquals( "Мусала", Phone.navigator().mapCanvas.selected.name );

		// A layer sized for more points than it holds.
		RouteStore.link.routes[2].points = new RoutePoint[] { new RoutePoint( "Мальовица", 14000, 21000, 2729 ), null };
		try
		{
			assertEquals( "Мальовица|", Phone.rows( new RouteList( 2 ) ) );
		}
		finally
		{
			RouteStore.link.routes[2].points = new RoutePoint[0];
		}
	}

	@Test
	public void searchSelectsTheFirstMatchingRowOrLeavesTheList()
	{
		Phone.act( GeoNavigator.orientCommand, InputForm.class );
		RouteList list = (RouteList) Phone.select( 0, RouteList.class );

		TextBox search = (TextBox) Phone.act( GeoNavigator.searchCommand, DetailView.class );
		// "рни" occurs only in "Черни връх", row 3 of the sorted list.
		search.setString( "рни" );
		assertSame( list, Phone.act( GeoNavigator.okCommand, RouteList.class ) );
		assertEquals( 3, list.getSelectedIndex() );

		search = (TextBox) Phone.act( GeoNavigator.searchCommand, DetailView.class );
		// No row contains this text, so the previous selection stays and no rows are added.
		search.setString( "Пирин" );
		Phone.act( GeoNavigator.okCommand, RouteList.class );
		assertEquals( 3, list.getSelectedIndex() );
		assertEquals( 4, list.size() );
	}

	@Test
	public void referencePointsAreStoredShownAndCleared()
	{
		// Row 2 of layer 0's sorted list, which is Мусала.
		LocationForm form = Phone.landmark( 0, 2 );
		Phone.act( GeoNavigator.referenceACommand, form );
		assertEquals( "Мусала", MapCanvas.nameA );
		assertEquals( 20000, MapCanvas.latA );
		assertEquals( "Репер A:\nМусала:\nN:20000\nE:20000\nвисочина: 2925 m\n", Phone.text( form, 3 ) );

		// Азимут on the map: a form with the bearing alone, which "=Репер B" stores alone.
		Phone.act( GeoNavigator.mapCommand, MapCanvas.class );
		TextBox angle = (TextBox) Phone.act( GeoNavigator.azimuthCommand, TextBox.class );
		angle.setString( "45" );
		// Called directly with the text box, so MapCanvas takes its azimuthBox branch and opens a
		// form holding only bearing 45. Storing that as B leaves lonB at -1.
		Phone.navigator().mapCanvas.commandAction( GeoNavigator.okCommand, angle );
		form = (LocationForm) Phone.waitFor( LocationForm.class, angle );
		Phone.act( GeoNavigator.referenceBCommand, form );
		assertEquals( 45, MapCanvas.bearingB );
		assertEquals( -1, MapCanvas.lonB );
		assertTrue( Phone.text( form, 3 ).endsWith( "\nРепер B:\nдир.ъгъл:45" ) );

		Phone.act( GeoNavigator.clearCommand, form );
		assertEquals( -1, MapCanvas.lonA );
		assertEquals( -1, MapCanvas.bearingB );
		// After clearing, a fresh form's reference part holds only a line break.
		assertEquals( "\n", Phone.text( Phone.position( "", -1, -1, 1, 1 ), 3 ) );
	}

	@Test
	public void distancesToAToBAndBetweenThem()
	{
		Phone.act( GeoNavigator.referenceACommand, Phone.landmark( 0, 2 ) );
		Phone.act( GeoNavigator.mapCommand, MapCanvas.class );
		Phone.act( GeoNavigator.referenceBCommand, Phone.landmark( 0, 1 ) );
		Phone.act( GeoNavigator.mapCommand, MapCanvas.class );
		LocationForm here = Phone.landmark( 1, 1 );
		assertEquals( "Боровец", Phone.text( here, 0 ) );

		Phone.act( GeoNavigator.distancesCommand, here );
		// The climbs agree with the altitudes. Мусала is 2925 m, so here stands at 2925 - 1575 =
		// 1350 m and B at 1350 + 1564 = 2914 m, which makes A to B 2914 - 2925 = -11 m.
		assertEquals( "\nразстояние до A:4.472 km , , денив.  1575 m "
				+ "\nразстояние до B:14.142 km , , денив.  1564 m "
				+ "\nразстояние от А до B :10.000 km; , , денив.  -11 m ", Phone.text( here, 2 ) );

		Phone.act( GeoNavigator.clearCommand, here );
		Phone.act( GeoNavigator.distancesCommand, here );
		assertEquals( "", Phone.text( here, 2 ) );
	}

	@Test
	public void connectIntersectsTheBearingsOrSaysWhy()
	{
		LocationForm form = Phone.position( "", -1, -1, 20000, 20000 );
		Phone.act( GeoNavigator.connectCommand, form );
		// With no references set, connect explains what it needs instead of computing.
		assertTrue( Phone.text( form, 1 ).startsWith( "за триангулачно привързване трябва" ) );

		Phone.act( GeoNavigator.referenceACommand, Phone.position( "A", -1, 0, 20000, 20000 ) );
		form = Phone.position( "B", -1, 90, 20100, 20100 );
		Phone.act( GeoNavigator.referenceBCommand, form );
		// A looks north (0) from 20000, 20000 and B looks east (90) from 20100, 20100. North from
		// A keeps the longitude at 20000 and east from B keeps the latitude at 20100, so they
		// cross at N:20100, E:20000.
		Phone.act( GeoNavigator.connectCommand, form );
		assertEquals( "Координати:\nN:20100\nE:20000", Phone.text( form, 1 ) );
		assertEquals( 20000, MapCanvas.crossLon );

		// Bearings that do not meet near A and B.
		Phone.act( GeoNavigator.referenceACommand, Phone.position( "A", -1, 45, 20000, 20000 ) );
		form = Phone.position( "B", -1, 90, 14000, 12000 );
		Phone.act( GeoNavigator.referenceBCommand, form );
		Phone.act( GeoNavigator.connectCommand, form );
		// These two lines meet only far from A and B, so connect reports that and sets crossLon
		// back to -1.
		assertTrue( Phone.text( form, 1 ).startsWith( "не е възможно да се изчисли" ) );
		assertEquals( -1, MapCanvas.crossLon );

		// Both points, but a bearing for A alone.
		Phone.act( GeoNavigator.clearCommand, form );
		Phone.act( GeoNavigator.referenceACommand, Phone.position( "A", -1, 0, 20000, 20000 ) );
		form = Phone.position( "B", -1, -1, 20100, 20100 );
		Phone.act( GeoNavigator.referenceBCommand, form );
		Phone.act( GeoNavigator.connectCommand, form );
		// Both points are set but B has no bearing, so connect again asks for what it needs.
		assertTrue( Phone.text( form, 1 ).startsWith( "за триангулачно привързване трябва" ) );
	}

	@Test
	public void transitionsAtAPoint()
	{
		LocationForm form = Phone.landmark( 1, 1 );
		Phone.act( GeoNavigator.goCommand, form );
		// Мусала lies south ("Ю") of Боровец.
		assertEquals( "\nпреходи до:\nМусала: Ю, 4 km  470 m", Phone.text( form, 2 ) );
	}

	@Test
	public void addedPointsAreSavedAtOnceAndSurviveARestart()
	{
		Phone.landmark( 0, 2 );
		RouteList route = (RouteList) Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		assertEquals( "маршрут", route.getTitle() );
		assertEquals( "Мусала|", Phone.rows( route ) );

		Phone.position( "Хижа", 1200, -1, 21000, 22000 );
		RouteList track = (RouteList) Phone.act( GeoNavigator.addToTrackCommand, RouteList.class );
		String stamp = Phone.rows( track );
		// A track point's name gets " :: " and a date stamp from MapCanvas's clock fields, as
		// year-month-day without leading zeros.
		assertTrue( stamp, stamp.startsWith( "Хижа :: " ) && stamp.endsWith( "/" + Calendar.getInstance().get( Calendar.YEAR ) + "-"
				+ ( Calendar.getInstance().get( Calendar.MONTH ) + 1 ) + "-" + Calendar.getInstance().get( Calendar.DAY_OF_MONTH ) + "|" ) );

		Phone.position( "Извор", -1, -1, 21000, 22500 );
		RouteList mine = (RouteList) Phone.act( GeoNavigator.addPointCommand, RouteList.class );
		assertEquals( "мои точки|Извор|", mine.getTitle() + "|" + Phone.rows( mine ) );
		// Longer than 86 bytes in UTF-8.
		String longName = "Извор под Мусала, над Алеко, на пътеката за Черни връх";
		Phone.position( longName, -1, -1, 21000, 22600 );
		Phone.act( GeoNavigator.addPointCommand, RouteList.class );

		Phone.restart();
		assertEquals( "Мусала", RouteStore.link.routes[29].points[0].name );
		assertEquals( stamp, RouteStore.link.routes[30].points[0].name + "|" );
		assertEquals( 22500, RouteStore.link.routes[31].points[0].longitude );
		assertEquals( longName, RouteStore.link.routes[31].points[1].name );
		// One point in the route and one in the track give index 0; two own points give 1.
		assertEquals( "0 0 1", RouteStore.routeLastIndex + " " + RouteStore.trackLastIndex + " " + RouteStore.waypointLastIndex );

		// With the last indexes set this high, adding leaves the form current and shows "няма
		// памет" instead of opening a list.
		RouteStore.routeLastIndex = RouteStore.trackLastIndex = 99;
		RouteStore.waypointLastIndex = 29;
		LocationForm form = Phone.position( "", -1, -1, 1, 1 );
		Phone.act( GeoNavigator.addToRouteCommand, form );
		Phone.act( GeoNavigator.addToTrackCommand, form );
		Phone.act( GeoNavigator.addPointCommand, form );
		assertEquals( "няма памет", Phone.text( form, 2 ) );
		assertSame( form, Phone.current() );
	}

	/** Three points named P1, P2, P3 added to the list, whose RouteList then shows. */
	private RouteList threePoints( Command add )
	{
		for( int i = 1; i <= 3; i++ )
		{
			// Points P1 to P3, at 1000, 2000 and 3000 on the first coordinate.
			Phone.position( "P" + i, -1, -1, 1000 * i, 1000 );
			Phone.act( add, RouteList.class );
		}
		return (RouteList) Phone.current();
	}

	@Test
	public void routeEditsAreSavedAndSurviveARestart()
	{
		threePoints( GeoNavigator.addToRouteCommand ).setSelectedIndex( 0, true );
		// Row 0 moves below row 1: P1, P2, P3 becomes P2, P1, P3.
		Phone.act( GeoNavigator.objectBelowCommand, RouteList.class );
		assertEquals( "P2|P1|P3|", Phone.rows( (List) Phone.current() ) );
		// The last row stays last: nothing lies below it.
		((List) Phone.current()).setSelectedIndex( 2, true );
		Phone.act( GeoNavigator.objectBelowCommand, RouteList.class );
		((List) Phone.current()).setSelectedIndex( 2, true );
		Phone.act( GeoNavigator.objectAboveCommand, RouteList.class );
		assertEquals( "P2|P3|P1|", Phone.rows( (List) Phone.current() ) );
		((List) Phone.current()).setSelectedIndex( 0, true );
		// Deleting row 0 leaves P3, P1; reversing the route then gives P1, P3.
		Phone.act( GeoNavigator.deleteCommand, RouteList.class );
		Phone.act( GeoNavigator.returnRouteCommand, RouteList.class );
		assertEquals( "P1|P3|", Phone.rows( (List) Phone.current() ) );

		Phone.restart();
		assertEquals( "P1|P3|", Phone.rows( new RouteList( 29 ) ) );
	}

	@Test
	public void ownPointsReverseWithTheirOwnCountAndSurviveARestart()
	{
		threePoints( GeoNavigator.addPointCommand );
		// Reversing the own points uses their own last index, so all three come back in reverse.
		Phone.act( GeoNavigator.returnRouteCommand, RouteList.class );
		assertEquals( "P3|P2|P1|", Phone.rows( (List) Phone.current() ) );

		Phone.restart();
		assertEquals( "P3|P2|P1|", Phone.rows( new RouteList( 31 ) ) );
	}

	@Test
	public void routeAndTrackReportTheirLegs()
	{
		Phone.landmark( 1, 1 );
		Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		Phone.landmark( 0, 2 );
		List report = (List) Phone.act( GeoNavigator.addToRouteCommand, RouteList.class );
		Phone.act( GeoNavigator.goCommand, report );
		// Each leg is shown as its start, its length and climb, a path line and its end. A blank
		// row and the total's heading follow, then the whole route once more as a total.
		assertEquals( "Боровец|4.472 km, денив. +1575 m|(по път:  Ю, 4 km  470 m)|Мусала||"
				+ " *** общо разстояние *** |Боровец|4.472 km, денив. +1575 m|(кратък път:  Ю, 4 km  470 m)|Мусала|", Phone.rows( report ) );

		Phone.position( "T1", 100, -1, 0, 0 );
		Phone.act( GeoNavigator.addToTrackCommand, RouteList.class );
		Phone.position( "T2", 50, -1, 400, 300 );
		report = (List) Phone.act( GeoNavigator.addToTrackCommand, RouteList.class );
		Phone.act( GeoNavigator.goCommand, report );
		// T1, the leg, T2, a gap, the total's heading, T1, the total, T2.
		assertEquals( 8, report.size() );
		assertTrue( report.getString( 0 ).startsWith( "T1 :: " ) );
		// T1 at 0, 0 and T2 at 400, 300 are sqrt(400² + 300²) = 500 m apart, and the altitude
		// falls from 100 to 50 m.
		assertEquals( "0.500 km, денив. -50 m", report.getString( 1 ) );
		assertEquals( "0.500 km, денив. -50 m", report.getString( 6 ) );
	}

	@Test
	public void infoShowsTheProgramTextAndExitEndsIt()
	{
		// Picked from the emulator's menu, which puts the map back on the queue before it acts.
		CommandManager.getInstance().commandAction( CommandManager.CMD_MENU );
		List menu = (List) Phone.waitFor( List.class, null );
		int row = 0;
		while( !menu.getString( row ).equals( "Инфо" ) ) row++;
		menu.setSelectedIndex( row, true );
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction( List.SELECT_COMMAND, menu );
		Alert info = (Alert) Phone.waitFor( Alert.class, menu );
		// InfoAlert sets the timeout to FOREVER, so the text stays until it is dismissed.
		assertTrue( info.getString().startsWith( "mGeoNavigator-BG 2009-05 (3.0)" ) );
		assertEquals( Alert.FOREVER, info.getTimeout() );

		Phone.act( GeoNavigator.exitCommand, Phone.navigator().mapCanvas );
		// Exit sets the instance to null, which also ends MapCanvas's clock loop. The restart
		// leaves a running program behind.
		assertNull( GeoNavigator.getInstance() );
		Phone.restart();
	}
}
