/*
 * Runs the navigator application: the constructor restores saved settings and user point layers
 * from the record store and reads the bundled point resource into the shared RouteStore layers,
 * while startApp builds the map canvas that showPoint and showDetails drive. Layers 0 to 28 come
 * from a resource such as "/0.0", and layers 29, 30 and 31 are written by saveSettings through
 * saveRoute and read back by loadRouteCount, one point per record in the same byte layout.
 * Optional road segments go into roadLayers[0] through loadRoutes, and describeRouteHint and
 * describeNearby scan the "/0.9" resource for records joining two points. One recordStore field is
 * reused by every load and save step, each of which opens, uses and closes it in turn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GeoNavigator extends MIDlet {
	/**
	 * Set by the constructor and cleared by exitApp, so getInstance returns null before
	 * construction and after exit.
	 */
	private static GeoNavigator instance = null;
	/**
	 * Shared by saveSettings, saveRoute, loadSettings and loadRouteCount; each reassigns it to the
	 * store it opens and closes it before the next store is opened.
	 */
	private RecordStore recordStore = null;
	
	/**
	 * showPoint acts only while this equals orientCommand.
	 */
	Command activeCommand;
	/**
	 * Shared command objects; the third constructor argument is the priority the platform uses to
	 * order them in menus.
	 */
	static final Command
		backCommand = new Command("Назад", Command.BACK, 1),
		orientCommand = new Command("Ориентири", Command.ITEM, 2),
		zoomInCommand = new Command("Приближи", Command.ITEM, 3),
		zoomOutCommand = new Command("Отдалечи", Command.ITEM, 4),
		dataCommand = new Command("Данни", Command.ITEM, 5),
		referenceACommand = new Command("=Репер A", Command.ITEM, 5),
		referenceBCommand = new Command("=Репер B", Command.ITEM, 6),
		coordinatesCommand = new Command("Координати", Command.ITEM, 7),
		connectCommand = new Command("Привързване", Command.ITEM, 8),
		distancesCommand = new Command("Разстояния", Command.ITEM, 8),
		goCommand = new Command("Преходи", Command.ITEM, 8),
		clearCommand = new Command("Изчисти", Command.ITEM, 9),
		mapCommand = new Command("Карта", Command.ITEM, 11),
		azimuthCommand = new Command("Азимут", Command.ITEM, 12),
		infoCommand = new Command("Инфо", Command.ITEM, 16),
		fullScreenCommand = new Command("Завърти екран", Command.ITEM, 13),
		exitCommand = new Command("Изход", Command.ITEM, 20),
		selectCommand = new Command("Избери", Command.ITEM, 1),
		searchCommand = new Command("Търси", Command.ITEM, 2),
		okCommand = new Command("Ok", Command.ITEM, 1),
		settingsCommand = new Command("Настройки", Command.ITEM, 18),
		objectAboveCommand = new Command("Обект нагоре", Command.ITEM, 20),
		objectBelowCommand = new Command("Обект надолу", Command.ITEM, 21),
		deleteCommand = new Command("Изтрий", Command.ITEM, 22),
		returnRouteCommand = new Command("Обърни посока", Command.ITEM, 23),
		routeCommand = new Command("маршрут", Command.ITEM, 24),
		trackCommand = new Command("следа", Command.ITEM, 25),
		addToRouteCommand = new Command("Добави в маршрут", Command.ITEM, 26),
		addToTrackCommand = new Command("Добави в следа", Command.ITEM, 27),
		deleteRouteCommand = new Command("Изтрий маршрут", Command.ITEM, 28),
		deleteTrackCommand = new Command("Изтрий следа", Command.ITEM, 29),
		addPointCommand = new Command("Добави в мои точки", Command.ITEM, 32),
		deletePointCommand = new Command("Изтрий мои точки", Command.ITEM, 33);
	
	static {
		new Command("справка  маршрут", Command.ITEM, 30);
		new Command("справка  следа", Command.ITEM, 31);
	}
	
	MapCanvas mapCanvas;	
	
	// Настройки
	static boolean
		soundEnabled = true,
		routeVisible = false,
		pointsVisible = false,
		compassMode = false,
		nightMode = false,
		gridVisible = false,
		trackVisible = true,
		fullScreen = false;
	

	static GeoNavigator getInstance() {
		return instance;
	}

	public GeoNavigator() {
		// A RouteStore is created before either load step, and both write through
		// RouteStore.instance; loadSettings fills layers 29 to 31, then loadData fills layers 0 to
		// 28, and mode 0 loads no roads.
		new RouteStore();
		instance = this;
		loadSettings();
		loadData("0", "", 0);
	}

	public final void showPoint(RoutePoint routePoint) {
		// Only while activeCommand is orientCommand; otherwise the call has no effect.
		if (activeCommand == orientCommand) {
			Display.getDisplay(this).setCurrent(mapCanvas);
			showDetails(routePoint);
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// Each call builds a new MapCanvas, so a resume after pauseApp replaces the previous
		// canvas and any state it held.
		mapCanvas = new MapCanvas(this);
	}
	
	/**
	 * Set to true by loadData and to false by loadRoutes on any failure; loadData reads it to
	 * decide whether to fall back to the ".1" road resource.
	 */
	static boolean dataLoaded = true;

	public final void showInfo() {
		new InfoAlert("Инфо",
				"mGeoNavigator-BG 2009-05 (3.0)\n"
				+"Разпространява се безплатно.\n"
				+"Моля, ако харесвате тази програма, изпратете 2 лв като SMS с текст \"pay mgn\" на номер 1924. \n"
				+"Вижте инструкцията за ползване от:\n"
				+"navigator-help.example\n"
				+"© Petar Ivanov\n"
				+"author@mail.example", this);
	}

	public final void exitApp() {
		// instance is cleared only after notifyDestroyed, so getInstance returns null from then
		// on.
		destroyApp(true);
		notifyDestroyed();
		instance = null;
	}

	/**
	 * Показва подробности за избраната точка.
	 */
	final void showDetails(RoutePoint rp) {
		new LocationForm("Гео данни:",
				rp.name, rp.altitude, -1,
				rp.latitude,
				rp.longitude, this);
		System.out.println(rp.name);
		// mapCanvas is created in startApp, so this relies on startApp having run first.
		mapCanvas.selectPoint(rp);
	}

	// SETTINGS

	final public void saveSettings() {
		try {
			// Deleting and recreating the store gives the single settings record ID 1, which is
			// the ID loadSettings reads; a missing store on the first save throws here and is
			// ignored.
			RecordStore.deleteRecordStore("mGeoNavigator.set");
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true);
		} catch (Exception e) { }
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream =	new DataOutputStream(byteArrayOutputStream);
			// The write order must match the reads in loadSettings, with trackVisible fourth;
			// reordering one side alone swaps settings on the next start.
			dataOutputStream.writeBoolean(soundEnabled);
			dataOutputStream.writeBoolean(routeVisible);
			dataOutputStream.writeBoolean(pointsVisible);
			dataOutputStream.writeBoolean(trackVisible);
			dataOutputStream.writeBoolean(compassMode);
			dataOutputStream.writeBoolean(gridVisible);
			dataOutputStream.writeBoolean(nightMode);
			dataOutputStream.writeBoolean(fullScreen);
			dataOutputStream.flush();					
			byte[] raw1 = byteArrayOutputStream.toByteArray();
			recordStore.addRecord(raw1, 0, raw1.length);
		} catch (Exception e) { }
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		
		// Layers 29, 30 and 31 are saved up to their last index fields in RouteStore; an index of
		// -1 leaves an empty store, which loads back as -1.
		saveRoute("mGeoNavigator.rou", 29, RouteStore.routeLastIndex);
		saveRoute("mGeoNavigator.tra", 30, RouteStore.trackLastIndex);
		saveRoute("mGeoNavigator.wpt", 31, RouteStore.waypointLastIndex);
	}

	/**
	 * Rewrites the store from scratch with one record per point from index 0 to lastPointIndex,
	 * stopping at the first null slot. Each record is a writeUTF name, then longitude, latitude
	 * and altitude as ints, which loadRouteCount reads in the same order; a fresh store keeps
	 * record IDs running 1, 2, 3, so point i lands in record i + 1.
	 */
	private void saveRoute(String fileName, int routeNumber, int lastPointIndex) {
		// Изтрива всичко
		try {
			RecordStore.deleteRecordStore(fileName);
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore(fileName, true);
			// ако има точки за следата
			if (lastPointIndex > -1) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(
						byteArrayOutputStream);
				for (int i = 0; i <= lastPointIndex; i++) {
					if (RouteStore.instance.layers[routeNumber].points[i] != null) {
						String name = RouteStore.instance.layers[routeNumber].points[i].name;
						int x = RouteStore.instance.layers[routeNumber].points[i].longitude;
						int y = RouteStore.instance.layers[routeNumber].points[i].latitude;
						int altitude = RouteStore.instance.layers[routeNumber].points[i].altitude;
						dataOutputStream.writeUTF(name);
						dataOutputStream.writeInt(x);
						dataOutputStream.writeInt(y);
						dataOutputStream.writeInt(altitude);
						dataOutputStream.flush();					
						byte[] raw1 = byteArrayOutputStream.toByteArray();
						recordStore.addRecord(raw1, 0, raw1.length);
						// Clearing the buffer keeps each record to one point; without it, record n
						// would also carry every earlier point.
						byteArrayOutputStream.reset();
					} else {
						break;
					}
				}
				byteArrayOutputStream.close();
				dataOutputStream.close();
			}
		} catch (Exception e) { }
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) { }
	}

	/**
	 * Reads the eight booleans from record 1; on a first run the record is missing, the read
	 * throws and the static defaults stay. It then loads the three saved layers and stores each
	 * last index.
	 */
	public final void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true);
		} catch (Exception e) { }
		try {
			// Eight booleans take 8 bytes, so the 100-byte buffer holds the settings record.
			byte[] raw = new byte[100]; // Размер на един запис
			ByteArrayInputStream bis = new ByteArrayInputStream(raw);
			DataInputStream dis = new DataInputStream(bis);
			
				recordStore.getRecord(1, raw, 0);
				soundEnabled = dis.readBoolean();
				routeVisible = dis.readBoolean();
				pointsVisible = dis.readBoolean();
				trackVisible = dis.readBoolean();
				compassMode = dis.readBoolean();
				gridVisible = dis.readBoolean();
				nightMode = dis.readBoolean();
				fullScreen = dis.readBoolean();
			bis.reset();
			bis.close();
			dis.close();
		} catch (Exception e) { }
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) { }

		RouteStore.routeLastIndex = loadRouteCount("mGeoNavigator.rou", 29);
		RouteStore.trackLastIndex = loadRouteCount("mGeoNavigator.tra", 30);
		RouteStore.waypointLastIndex = loadRouteCount("mGeoNavigator.wpt", 31);
	}

	/**
	 * Зарежда записаните точки в дадения слой; връща индекса на последната или -1.
	 */
	final int loadRouteCount(String fileName, int routeNumber) {
		try {
			recordStore = RecordStore.openRecordStore(fileName, true);
		} catch (Exception e) { }
		byte[] raw = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		int lastPointIndex = -1;
		// Зарежда маршрута и следата в паметта
		try {
			// getRecord needs the whole record to fit in the buffer. A saved point is 2 + name
			// bytes + 12, so a record longer than 100 bytes gets a buffer of its own size.
			raw = new byte[100]; // Размер на един запис
			bis = new ByteArrayInputStream(raw);
			dis = new DataInputStream(bis);
			// Record IDs are taken to run from 1 to getNumRecords with no gaps, which saveRoute's
			// delete and recreate gives. Example: three records fill points[0..2] and the method
			// returns 2; if a read throws part-way, the index of the last point read is returned.
			for (int j = 1; j < recordStore.getNumRecords() + 1; j++) {
				System.out.println(j);
				if (recordStore.getRecordSize(j) > raw.length) {
					raw = new byte[recordStore.getRecordSize(j)];
					bis = new ByteArrayInputStream(raw);
					dis = new DataInputStream(bis);
				}
				recordStore.getRecord(j, raw, 0);
				String name = dis.readUTF();
				int x = dis.readInt(); int y = dis.readInt(); int altitude = dis.readInt();
				RouteStore.instance.layers[routeNumber].points[j - 1] = new RoutePoint(name, x, y, altitude);
				// Rewinds the stream to the start of the buffer so the next record is read from
				// byte 0; a new stream is only made when the buffer grows.
				bis.reset();
				lastPointIndex++;
			}
			bis.close();
			dis.close();
		} catch (Exception e) { }
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {	}
		return lastPointIndex;
	}

	/**
	 * Зарежда точките от ресурса "/&lt;string&gt;.0" и при нужда пътищата.
	 */
	public final void loadData(String string, String s, int mode) {
		int[] counts = new int[30];
		// Resource layout: a short record count, then 29 shorts giving each layer's array size,
		// then per record a layer byte, an unsigned name length byte, the name bytes, x and y ints
		// and a short altitude.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/"+string + ".0"));
		try {
			short numRecords = dataInputStream.readShort();
			for (int i = 0; i < 29; i++) {
				short layerSize = dataInputStream.readShort();
				// Replaces the arrays of layers 0 to 28 with arrays of the declared size; layers
				// 29 to 31 are left as loadSettings filled them.
				RouteStore.instance.layers[i].points = new RoutePoint[layerSize];
				System.out.println(i + ": " + layerSize);
				counts[i] = 0;
			}
			for (int i = 0; i < numRecords; i++) {
				byte routeIndex = dataInputStream.readByte();
				// Masking with 0xFF reads the length as 0 to 255 instead of a signed byte.
				int length = dataInputStream.readByte() & 0xFF;
				byte[] name2 = new byte[length];
				for (int j = 0; j < name2.length; j++)
					name2[j] = dataInputStream.readByte();
				String pointName = ByteStrings.decode(name2);

				int x = dataInputStream.readInt();
				int y = dataInputStream.readInt();
				short altitude = dataInputStream.readShort();
				// Records for other layers are still read through, which keeps the stream aligned,
				// but are dropped; the byte is signed, so values 128 to 255 arrive negative and
				// are dropped too. A layer given more records than its declared size throws, and
				// the catch ends the load there.
				if ((routeIndex > -1) & (routeIndex < 29)) {
					RouteStore.instance.layers[routeIndex].points[counts[routeIndex]] = new RoutePoint(
							pointName, x, y, altitude);
					counts[routeIndex]++;
				}
			}
			dataInputStream.close();
		} catch (Exception e) {
		}
		// Reset here so that only a failure in this call's loadRoutes can trigger the fallback
		// below.
		dataLoaded = true;
		
		// Зарежда пътищата
		if (mode == 2) loadRoutes(s, 2);
		// Mode 2 reads roads from "/<s>.2", and if that fails, roads come from "/<string>.1", as
		// they do for mode 1. Example: loadData("5", "x", 2) tries "/x.2", then "/5.1" on failure.
		if (mode == 1 || !dataLoaded) loadRoutes(string, 1);	
	}

	/** Зарежда пътищата от ресурса "/&lt;string&gt;.&lt;i&gt;".
	 */
	private void loadRoutes(String string, int i) {
		// Resource layout: an int segment count, then per segment a short, the link count byte and
		// the links. Each call replaces roadLayers[0].segments, and on any failure the segments
		// read so far are kept and dataLoaded is cleared.
		int numRoutes, numLinks;
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass()
					.getResourceAsStream("/" + string + "." + i));
			numRoutes = dataInputStream.readInt();
			RouteStore.instance.roadLayers[0].segments = new RouteSegment[numRoutes];
			for (int j = 0; j < numRoutes; j++) {
				short s = dataInputStream.readShort();
				// The unsigned byte holds the link count minus one, so 0 means one link and 255
				// means 256. Each link is two ints.
				numLinks = dataInputStream.readUnsignedByte();
				numLinks++;
				RouteStore.instance.roadLayers[0].segments[j] = new RouteSegment(s, new Link[numLinks]);
				for (int k = 0; k < numLinks; k++) {
					Link link = new Link(dataInputStream.readInt(), dataInputStream.readInt());
					RouteStore.instance.roadLayers[0].segments[j].links[k] = link;
				}
			}
			dataInputStream.close();
		} catch (Exception e) {
			dataLoaded = false;
		}
	}

	/**
	 * Дава по-важните пътища и пътеки в тази точка.
	 */
	public final String describeRouteHint(final int p2x, final int p2y) {
		// Each record in "/0.9" holds two named points plus a direction, a distance in km and a
		// distance in meters. An exact match on either end appends the name of the other end, so a
		// point equal to point1 yields routeName2, and if both ends match, point1 wins. A negative
		// direction and a zero distance or meter count are left out.
		String r = "";
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass()
					.getResourceAsStream("/0.9"));
			int numRoutes = dataInputStream.readInt();
			for (int i = 0; i < numRoutes; i++) {
				int length = dataInputStream.readByte() & 0xFF;
				byte[] name1 = new byte[length];
				for (int j = 0; j < name1.length; j++)
					name1[j] = dataInputStream.readByte();
				String routeName1 = ByteStrings.decode(name1);
				int point1x = dataInputStream.readInt();
				int point1y = dataInputStream.readInt();
				length = dataInputStream.readByte() & 0xFF;
				byte[] name2 = new byte[length];
				for (int j = 0; j < name2.length; j++)
					name2[j] = dataInputStream.readByte();
				String routeName2 = ByteStrings.decode(name2);
				int point2x = dataInputStream.readInt();
				int point2y = dataInputStream.readInt();
				int direction = dataInputStream.readInt();
				int distance = dataInputStream.readInt();
				int meters = dataInputStream.readInt();
				if ((p2x == point1x & p2y == point1y)
						|| (p2x == point2x & p2y == point2y)) {
					// Ако е преходна точка
					if (p2x == point1x & p2y == point1y) {
						r += "\n" + routeName2 + ":";
					} else r += "\n" + routeName1 + ":";
					
					if (direction > -1)
						r += " " + Formatter.formatDirection(direction) + ",";
					if (distance > 0)
						r += " " + distance + " km ";
					if (meters > 0)
						r += " " + meters + " m";
				}
			}
			dataInputStream.close();
		} catch (Exception e) {
		}
		// r stays the literal it started as until something is appended, since each concatenation
		// makes a new String, so this identity test tells whether any record matched.
		if (r != "") r = "\nпреходи до:" + r;
		return r;
	}

	/**
	 * Дава посоката и разстоянието между двете точки.
	 */
	public final String describeNearby(int p1x, int p1y, int p2x, int p2y) {
		// Reads the same records as describeRouteHint but decodes no names; the name bytes are
		// read only to step past them, and several matching records are joined together.
		String r = "";
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/0.9"));
			int numRoutes = dataInputStream.readInt();
			for (int i = 0; i < numRoutes; i++) {
				int L = dataInputStream.readByte() & 0xFF;
				byte[] name1 = new byte[L];
				for (int j = 0; j < name1.length; j++)
					name1[j] = dataInputStream.readByte();
				int point1x = dataInputStream.readInt();
				int point1y = dataInputStream.readInt();
				L = dataInputStream.readByte() & 0xFF;
				byte[] name2 = new byte[L];
				for (int j = 0; j < name2.length; j++)
					name2[j] = dataInputStream.readByte();
				int point2x = dataInputStream.readInt();
				int point2y = dataInputStream.readInt();
				int direction = dataInputStream.readInt();
				int distance = dataInputStream.readInt();
				int meters = dataInputStream.readInt();
				// Matches when the two points equal the record's ends in either order after
				// integer division by 10, so the coordinates share a block of ten units: 1234 and
				// 1239 match, 1239 and 1240 do not. Division truncates toward zero, so -5 and 5
				// both give 0.
				if ( (p1x / 10 == point1x / 10 & p1y / 10 == point1y / 10 & p2x / 10 == point2x / 10 & p2y / 10 == point2y / 10)
						|| (p2x / 10 == point1x / 10 & p2y / 10 == point1y / 10 & p1x / 10 == point2x / 10 & p1y / 10 == point2y / 10) )
				{
					if (direction > -1) r += " " + Formatter.formatDirection(direction) + ",";
					if (distance > 0) r += " " + distance + " km ";
					if (meters > 0) r += " " + meters + " m";
				}
			}
			dataInputStream.close();
		} catch (Exception e) {
		}
		return r;
	}
}
