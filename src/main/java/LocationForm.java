/*
 * Shows one map point (name, altitude, coordinates, azimuth) in an editable form and acts on it
 * through commands. The constructor copies the point into static fields, builds the info text and
 * the reference-point summary, and makes the form current. commandAction first stores the edited
 * name in the static label and then dispatches. The reference commands write point A or B into
 * MapCanvas static fields, which buildSummary, showDistances and triangulate read back. The add
 * commands append to RouteStore lists 31, 29 or 30, save settings and open a RouteList of that
 * list; -1 marks an unknown value throughout.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LocationForm extends Form implements CommandListener
{
		/**
		 * Sine and cosine lookup table, used only by triangulate.
		 */
		private TrigTable trig = TrigTable.getInstance();

        /**
         * Static, so they hold the point of the most recently constructed form; commandAction
         * works on these values, and each new LocationForm overwrites them. -1 means the value is
         * unknown.
         */
        static int altitude, longitude, latitude, azimuth;
	    /**
	     * Holds the point's name; commandAction replaces it with the text field's contents before
	     * every command, so edits to the name are what gets stored.
	     */
	    static String label;
        
        
        /**
         * The constructor's navigator parameter shadows this field, so the constructor shows the
         * form on the argument's display while commandAction uses this instance.
         */
        GeoNavigator navigator = GeoNavigator.getInstance();


        /**
         * Point details, and later the triangulation result or its error text.
         */
        private StringItem infoItem = new StringItem(null, "");
        /**
         * Summary of reference points A and B, rebuilt after they change.
         */
        private StringItem pointsItem = new StringItem(null, "");
        /**
         * Short status line for the last command: saved slot, distances, route hint or no-memory
         * message.
         */
        private StringItem resultItem = new StringItem(null, "");

        /**
         * Editable point name, at most 255 characters.
         */
        private TextField nameField = new TextField("", "", 255, TextField.ANY);

        /**
         * The latitude comes before the longitude. The
         * form makes itself the current screen as its last step.
         */
        LocationForm(String title, String label1, int pointAltitude, int pointAzimuth, int pointLatitude, int pointLongitude, GeoNavigator navigator )
        {
            super( title );

            String str = "";

            // The statics are set before anything else, so later commands see this point even
            // though the arguments go out of scope.
            altitude = pointAltitude;
            longitude = pointLongitude;
            latitude = pointLatitude;
            label = label1;
            azimuth = pointAzimuth;

            
            if( label1.length() > 0 )
            {
                int i;
                // A label "name::extra" is split into the name field and the info text. The text
                // after "::" starts one character later, so the " :: " form written by
                // addToTrackCommand, as in "Peak :: 09:05:07/...", gives name "Peak " and info
                // "09:05:07/...". A "::" at index 0 or 1 is not split.
                if( (i = label1.indexOf("::")) > 1)
                {
                    str += label1.substring( i + 3, label1.length() );
                    str += "\n";
                    // Only the part before "::" stays as the name, so the timestamp does not end
                    // up in the editable field.
                    label1 = label1.substring(0, i);
                }

                nameField.setString( label1 );
            }
            else
            {
                // Default name used when the point has no label.
                nameField.setString("позиция");
            }

            append(nameField);
            // A line is added only for a known value, and coordinates need both latitude and
            // longitude. For example, altitude 1200 with latitude -1 and azimuth -1 adds only
            // "1200m".
            if( pointAltitude != -1 ) str += pointAltitude + "m\n";
            if( pointLatitude > -1 && pointLongitude > -1 ) str += "N:" + Formatter.formatLat( pointLatitude ) + "\nE:" + Formatter.formatLon( pointLongitude )+ "\n";
            if( pointAzimuth != -1 ) str += "азимут:" + pointAzimuth + "\n";
            append(infoItem);

            infoItem.setText( str + "\n");

            append(resultItem);

            // Reads the MapCanvas reference fields as they are at construction time.
            pointsItem.setText( buildSummary() );
            append(pointsItem);

            setCommandListener(this);

            // Commands are shared static instances in GeoNavigator, and commandAction identifies
            // them by reference.
            addCommand(GeoNavigator.backCommand);
            addCommand(GeoNavigator.mapCommand);

            addCommand(GeoNavigator.referenceACommand);
            addCommand(GeoNavigator.referenceBCommand);
            addCommand(GeoNavigator.clearCommand);
            addCommand(GeoNavigator.connectCommand);
            addCommand(GeoNavigator.distancesCommand);
            addCommand(GeoNavigator.goCommand);

            addCommand(GeoNavigator.addToRouteCommand);
            addCommand(GeoNavigator.addToTrackCommand);
            addCommand(GeoNavigator.addPointCommand);

            
            Display.getDisplay( navigator ).setCurrent(this);
        }

        public final void commandAction(Command c, Displayable d)
        {

                // Done before the dispatch so every branch below, including the store operations,
                // uses the current text of the name field.
                label = nameField.getString();
                // Checked in its own if, outside the else-if chain below, which has no branch for
                // this command.
                if( c == GeoNavigator.goCommand )
                {
                    resultItem.setText("изчакайте...");

                    String str = navigator.describeRouteHint( longitude, latitude );

                    resultItem.setText(str);
                }


        if (c == GeoNavigator.backCommand || (c == GeoNavigator.mapCommand))
        {
                // Both back and map return to the map canvas.
                Display.getDisplay( navigator ).setCurrent(navigator.mapCanvas);
        }
        else if (c == GeoNavigator.orientCommand)
        {
                new InputForm();
        }
        else if (c == GeoNavigator.referenceACommand)
        {
                // The position is copied only when the longitude is known; the bearing is copied
                // separately, so a point with only an azimuth updates A's bearing and keeps A's
                // earlier position.
                if( longitude > -1 )
                {
                    MapCanvas.nameA =  label;
                    MapCanvas.lonA = longitude;
                    MapCanvas.latA = latitude;
                    MapCanvas.altA = altitude;
                }

                if( azimuth > -1 ) MapCanvas.bearingA = azimuth;

                // Clears any stale result and shows the new reference values.
                resultItem.setText("");
                pointsItem.setText( buildSummary() );
        }
        else if (c == GeoNavigator.referenceBCommand)
        {
                if( longitude > -1 )
                {
                    MapCanvas.nameB =  label;
                    MapCanvas.lonB = longitude;
                    MapCanvas.latB = latitude;
                    MapCanvas.altB = altitude;
                }

                if( azimuth > -1 ) MapCanvas.bearingB = azimuth;

                resultItem.setText("");
                pointsItem.setText( buildSummary() );

        }
        else if (c == GeoNavigator.clearCommand)
        {
                // Resets A and B to the unset markers that buildSummary, showDistances and
                // triangulate test for.
                MapCanvas.nameA = "";
                MapCanvas.lonA = -1;
                MapCanvas.latA = -1;
                MapCanvas.bearingA = -1;

                MapCanvas.nameB = "";
                MapCanvas.lonB = -1;
                MapCanvas.latB = -1;
                MapCanvas.bearingB = -1;

                MapCanvas.altA = -1;
                MapCanvas.altB = -1;


                // A null text leaves the summary item empty.
                pointsItem.setText( null );
        }
        else if (c == GeoNavigator.distancesCommand)
        {
           showDistances();
        }
        else if (c == GeoNavigator.connectCommand)
        {
           triangulate();
        }
        else if (c == GeoNavigator.addPointCommand)
        {
                // The last index is raised before the store, so it always names the slot of the
                // newest waypoint; once it reaches 29, no more points are accepted.
                if ( RouteStore.waypointLastIndex >= 29 )
                {
                    showNoMemory();
                }
                else
                {
                        RouteStore.waypointLastIndex++;
                        RouteStore.link.routes[31].points[RouteStore.waypointLastIndex] = new RoutePoint( label, longitude, latitude, altitude );

                        // Persists the change, then opens list 31, which becomes the current
                        // screen.
                        showSaved( RouteStore.waypointLastIndex );
                        new RouteList( 31 );
                }
        }
        else if (c == GeoNavigator.addToRouteCommand)
        {
                // List 29 is the route. The new point goes to index routeLastIndex, and the previous
                // leg starts at routeLastIndex - 1.
                if ( RouteStore.routeLastIndex >= 99 )
                {
                    showNoMemory();
                }
                else
                {
                        // The cap of 99 keeps the slot within 0..99.
                        RouteStore.routeLastIndex++;

                        resultItem.setText("Zzz...");
                        String name = label;

                        // In night mode, with a previous route point, the shown line gets a
                        // description of the way from that point. If describeNearby gives nothing,
                        // the straight-line distance is shown instead, prefixed with "? ".
                        if( RouteStore.routeLastIndex > 0 && GeoNavigator.nightMode )
                        {
                            String str = navigator.describeNearby( RouteStore.link.routes[29].points[ RouteStore.routeLastIndex - 1].longitude,
                                    RouteStore.link.routes[29].points[ RouteStore.routeLastIndex - 1].latitude, longitude, latitude );

                            if( str == "") str = "? " +  distanceText( RouteStore.link.routes[29].points[ RouteStore.routeLastIndex - 1].longitude,
                                    RouteStore.link.routes[29].points[ RouteStore.routeLastIndex - 1].latitude, longitude, latitude ) + " km";

                            name = name + " " + str;
                        }

                        // The description is only displayed; the stored point below keeps the
                        // plain label.
                        resultItem.setText( RouteStore.routeLastIndex + " : " + name );

                        RouteStore.link.routes[29].points[ RouteStore.routeLastIndex ] = new RoutePoint( label, longitude, latitude, altitude );
                        showSaved( RouteStore.routeLastIndex );
                        new RouteList( 29 );
                }
        }
        else if (c == GeoNavigator.addToTrackCommand)
        {
                // Track points are capped at slot 99, like the route.
                if ( RouteStore.trackLastIndex >= 99 )
                {
                    showNoMemory();
                }
                else
                {
                        RouteStore.trackLastIndex++;
                        // The " :: " separator lets the constructor split the name from the
                        // timestamp again when the point is reopened.
                        String name = label + " :: "+ formatTimestamp();

                        RouteStore.link.routes[30].points[RouteStore.trackLastIndex] = new RoutePoint( name, longitude, latitude, altitude );
                        if( RouteStore.trackLastIndex > 0 )
                        {
                            name += ", " + distanceText( RouteStore.link.routes[30].points[ RouteStore.trackLastIndex - 1].longitude,
                                                                            RouteStore.link.routes[30].points[ RouteStore.trackLastIndex - 1].latitude, longitude, latitude ) + " km";
                        }

                        showSaved( RouteStore.trackLastIndex );
                        new RouteList( 30 );
                }
        }
    }

        /**
         * Reports the slot number and saves settings at once, so the change is persisted before
         * the list opens.
         */
        private void showSaved( int i )
        {
                resultItem.setText("записана на позиция #" + i);
                navigator.saveSettings();
        }

        private void showNoMemory()
        {
                resultItem.setText("няма памет");
        }

        /**
         * Builds one block for A and one for B, each only when at least one of its fields is set.
         * The coordinate line depends on latitude alone. For example, A named "Hut" with a
         * latitude and bearing 45 gives "Репер A:\nHut:\nN:…\nE:…\nдир.ъгъл:45". The joining
         * newline is always present, even when both blocks are empty.
         */
        private String buildSummary()
        {
                String str = "";
               
                if( MapCanvas.nameA != "" ) str += "\n" + MapCanvas.nameA;
                if( MapCanvas.latA > -1 ) str += ":\nN:" + Formatter.formatLat( MapCanvas.latA ) + "\nE:" + Formatter.formatLon( MapCanvas.lonA );
                if( MapCanvas.altA > -1 ) str += "\nвисочина: " + MapCanvas.altA + " m";
                if( MapCanvas.bearingA > -1 ) str += "\nдир.ъгъл:" + MapCanvas.bearingA;

                if( str != "" )  str = "Репер A:" + str;

                String str2 = "";

                if( MapCanvas.nameB != "" ) str2 += "\n" + MapCanvas.nameB;
                if( MapCanvas.latB > -1 ) str2 += ":\nN:" + Formatter.formatLat( MapCanvas.latB ) + "\nE:" + Formatter.formatLon( MapCanvas.lonB );
                if( MapCanvas.altB > -1 ) str2 += "\nвисочина: " + MapCanvas.altB+ " m";
                if( MapCanvas.bearingB > -1 ) str2 += "\nдир.ъгъл:" + MapCanvas.bearingB;

                if( str2 != "" )  str2 = "Репер B:" + str2;

            return str + "\n" + str2;
        }

        /*
         * Scales a coordinate by MapCanvas.scale / RouteStore.totalSpan.
         */
        private int scaleValue(int i)
        {
                // The product is formed in int before the division, so i times scale must fit in
                // an int. For example, i 250, scale 4 and totalSpan 100 give 1000 / 100 = 10.
                return ((i * MapCanvas.scale) / RouteStore.totalSpan);
        }

        /**
         * 9999 marks an altitude difference that cannot be computed because one side is unknown.
         * Differences are B minus A, B minus here and A minus here. For example, A at 300 m seen
         * from here at 120 m gives 180 m. An empty distance means the two points coincide or one
         * of them is unset (longitude -1), and that line is left out.
         */
        private void showDistances()
        {
          int altToA = 9999, altToB = 9999, altAToB = 9999;

          String str1, str2, str3;

          // A distance is computed only when both points have a known longitude; otherwise it
          // stays empty, and its line is skipped below.
          str1 = MapCanvas.lonA > -1 && longitude > -1 ? distanceText( MapCanvas.lonA, MapCanvas.latA, longitude, latitude ) : "";
          str2 = MapCanvas.lonB > -1 && longitude > -1 ? distanceText( MapCanvas.lonB, MapCanvas.latB, longitude, latitude ) : "";
          str3 = MapCanvas.lonA > -1 && MapCanvas.lonB > -1 ? distanceText( MapCanvas.lonA, MapCanvas.latA, MapCanvas.lonB, MapCanvas.latB ) : "";

          if( MapCanvas.altA > -1 && MapCanvas.altB > -1 ) altAToB = MapCanvas.altB - MapCanvas.altA;
          if( altitude > -1 && MapCanvas.altB > -1 ) altToB = MapCanvas.altB - altitude;
          if( MapCanvas.altA > -1 && altitude > -1 ) altToA = MapCanvas.altA - altitude;

          String out = "";

          // The altitude difference is appended only when it was computed, which is when it is
          // below the 9999 marker.
          if( str1 != "" )
          {
              out = "\nразстояние до A:" + str1 + " km ";
              if( altToA < 9999 ) out += ", , денив.  " + altToA + " m ";
          }

          if( str2 != "" )
          {
              out += "\nразстояние до B:" + str2 + " km ";
              if( altToB < 9999 ) out += ", , денив.  " + altToB + " m ";
          }
          if( str3 != "" )
          {
             out += "\nразстояние от А до B :" + str3 + " km; ";
             if( altAToB < 9999 ) out += ", , денив.  " + altAToB + " m ";
          }

          resultItem.setText( out );
                }

        /**
         * Returns "" for identical points, which callers treat as "no distance". Otherwise the
         * absolute coordinate differences go as longs to Formatter.distance, and the result is
         * divided by 10 in integer arithmetic and formatted with 3 decimals; callers append " km".
         */
        private static String distanceText( int lon1, int lat1, int lon2, int lat2)
        {
                if (lon1==lon2 && lat1==lat2)
                        return "";

                long dLat = lat1 - lat2;
                if( dLat < 0 ) dLat *= -1;

                long dLon = lon1 - lon2;
                if( dLon < 0 ) dLon *= -1;

                return net.jscience.math.Decimal.format( Formatter.distance(dLon, dLat) / 10, 3);
        }

        /**
         * Time fields are zero-padded to two digits and date fields are not. For example, hour 9,
         * minute 5 and second 7 give "09:05:07/" followed by year-month-day.
         */
        private String formatTimestamp()
        {
                StringBuffer buffer = new StringBuffer();
                buffer.append(MapCanvas.hour < 10 ? "0" : "");
                buffer.append(MapCanvas.hour);
                buffer.append(":");
                buffer.append(MapCanvas.minute<10 ? "0" : "");
                buffer.append(MapCanvas.minute);
                buffer.append(":");
                buffer.append(MapCanvas.second<10 ? "0" : "");
                buffer.append(MapCanvas.second);
                buffer.append("/");
                buffer.append(MapCanvas.year);
                buffer.append("-");
                buffer.append(MapCanvas.month);
                buffer.append("-");
                buffer.append(MapCanvas.day);
                return buffer.toString();
        }

        /**
         * Needs both reference positions and both bearings. Equal bearings are rejected as well,
         * since the two rays would not cross.
         */
        private void triangulate()
        {
                if ( MapCanvas.lonA == -1 ||  MapCanvas.lonB == -1 || MapCanvas.bearingA == -1 || MapCanvas.bearingB == -1 || MapCanvas.bearingA == MapCanvas.bearingB )
                {
                        infoItem.setText("за триангулачно привързване трябва да зададете два репера и дирекционните ъгли до тях");
                }
                else
                {

                    infoItem.setText( "Zzz..." );

                        int lon = -1, lat = -1, i;
                        int lon2 = -1, lat2 = -1;
                        boolean found = false;
                        int dLon, dLat, offset;

                        // Half the absolute separation of A and B on each axis; the integer
                        // division truncates before the sign flip.
                        if( ( dLon = (MapCanvas.lonA - MapCanvas.lonB) / 2 ) < 0 ) dLon *= -1;
                        if( ( dLat = (MapCanvas.latA - MapCanvas.latB) / 2 ) < 0 ) dLat *= -1;

                        // evaluates as dLon ^ (2 + dLat) ^ 2 ^ 0xfffffffe
                        offset = dLon ^ 2 + dLat ^ 2 ^ 0xfffffffe;

                        // Each bearing is shifted by 90 before the table lookup.
                        int angleA = 90 + MapCanvas.bearingA;
                        int angleB = 90 + MapCanvas.bearingB;

                        // step along both bearings from A and B looking for a common point
                        for(i = 1; i <= 600; i++ )
                        {
                            // The ray from A advances by (i + offset) / 2000 of the table value
                            // per step. The search stops at the first pair of points from A and B
                            // with exactly equal integer coordinates, which is up to 600 x 600
                            // pairs.
                            int latX = MapCanvas.latA + trig.sin(angleA) * (i + offset) / 2000;
                            int lonX = MapCanvas.lonA + trig.cos(angleA) * (i + offset) / 2000;

                            for(int j = 1; j <= 600; j++ )
                            {
                                lat2 = MapCanvas.latB + trig.sin( angleB) * (j+offset) / 2000;
                                lon2 = MapCanvas.lonB + trig.cos( angleB) * (j+offset) / 2000;

                                // Only exact integer equality counts as an intersection; the first
                                // match ends both loops.
                                if ( lonX == lon2 && latX == lat2 )
                                {
                                    found = true;
                                    lon = lonX;
                                    lat = latX;
                                    break;
                                }
                            }

                            if (found) break;
                        }

                        // When nothing matched, lon and lat stay -1 and are stored as such.
                        MapCanvas.crossLon = lon;
                        MapCanvas.crossLat = lat;

                        MapCanvas.screenX = scaleValue(lon);
                        MapCanvas.screenY = scaleValue(lat);

                        // Coordinates are shown only for a found point; otherwise the failure
                        // message replaces the info text.
                        if(lon > -1 && lat > -1 )
                        {
                                infoItem.setText( "Координати:\nN:" + Formatter.formatLat(lat) + "\nE:" + Formatter.formatLon(lon) );
                        }
                        else
                        {
                                infoItem.setText( "не е възможно да се изчисли местоположението по зададените точки." );
                        }

                        // Resets the map canvas's pending mode once the computation has run.
                        MapCanvas.pendingMode = 0;
                }
        }


}
