/*
 * Lists the points of one RouteStore list as an implicit List and edits that list in place. Lists
 * below index 29 are sorted by name on construction. Lists 29 to 31 also get delete, and depending
 * on type also go and the reorder and reverse commands. Each edit command changes
 * RouteStore.link.routes directly, saves settings and builds a fresh RouteList, which becomes
 * current. The go command replaces the items with a leg-by-leg report, and after it selecting an
 * item no longer opens a point.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RouteList extends List implements CommandListener
{
	/**
	 * Index of the list in RouteStore.link.routes; it selects the commands, the last-index counter
	 * and the delete limit.
	 */
	private int listType;
	private RoutePoint   swapTemp;
	private Route route;

	/**
	 * Loaded once for the class; if loading fails it stays null, and report lines appear without
	 * an image.
	 */
	static Image markerIcon ;
	static{
		try {
               markerIcon = Image.createImage("/FE.png");

		} catch (IOException e) {}
	}


	/**
	 * Set to 1 once the go report is shown; selection opens points only while it is 0.
	 */
	int totalShown = 0;
	public RouteList( int routeType )
	{
		super( RouteStore.link.routes[routeType].name, List.IMPLICIT );
		RoutePoint 							point;

		listType = routeType;
		route = RouteStore.link.routes[routeType];

		// Only lists below 29 are sorted, and only when they have more than one slot.
		if( routeType < 29 && RouteStore.link.routes[routeType].points.length > 1 ) sortByName();

		for (int index = 0; index < route.points.length; index++)
	    {
  	    	point = route.points[index];
                    // Null slots are skipped, so list positions match point indices only while the
                    // points are contiguous from index 0, which the commands below rely on.
                    if( point != null )
  	    	{
    	    	int i = Formatter.iconIndex( point.name, routeType );
    	    
  	    		append( point.name, RouteStore.markers[i] );
  	    	}
	    }

		setCommandListener(this);
		addCommand( GeoNavigator.backCommand);
		addCommand( GeoNavigator.searchCommand);
		addCommand( GeoNavigator.selectCommand);
		addCommand( GeoNavigator.orientCommand);
        if( routeType > 28 )
		{
            addCommand( GeoNavigator.deleteCommand);
			if( routeType != 31 ) addCommand(GeoNavigator.goCommand);

			if( routeType != 30 )
			{
				addCommand(GeoNavigator.objectAboveCommand);
				addCommand(GeoNavigator.objectBelowCommand);
				addCommand(GeoNavigator.returnRouteCommand);
			}
		}

        Display.getDisplay( GeoNavigator.getInstance() ).setCurrent( this );
    }

  	public final void commandAction(Command c, Displayable d)
 	{
	    GeoNavigator navigator = GeoNavigator.getInstance();
		int mLimit = 99,
            maxAt = listType == 29? RouteStore.routeLastIndex : listType == 31? RouteStore.waypointLastIndex : RouteStore.trackLastIndex;

		RoutePoint point;

    	if( c == GeoNavigator.searchCommand )
    	{
    		new DetailView( this );
    	}
    	else if( c == GeoNavigator.backCommand )
		{
			Display.getDisplay( navigator ).setCurrent( navigator.mapCanvas );
		}
		else if (c == GeoNavigator.orientCommand)
		{
				new InputForm();
		}
    	else if( c == GeoNavigator.goCommand )
		{
			// Removes all items, from the end towards the start.
			int size = size();
			while( size-- > 0 ) delete( size );

			String to="", rhumb = "";
			long routeDistance = 0l;

			// Each leg from point i to i+1, up to maxAt, adds the start name, a distance line and
			// an optional road description; points 0..maxAt must be non-null.
			for( int i = 0; i < maxAt; i++ )
			{
			    long d1 = route.points[i].latitude - route.points[i+1].latitude;
			    long d3 = route.points[i].longitude - route.points[i+1].longitude;

			    long distance = 0;

			    if( d1 < 0 ) d1 *= -1;

			    if( d3 < 0 ) d3 *= -1;

					if( d3 == 0 && d1 == 0 ) distance = 0;
					else
					{
						distance = Formatter.distance( d3, d1 );
					}

				routeDistance += distance;
				append( route.points[i].name, route.icon);
				point = route.points[i];
				to = "";
				if( route.points[i+1].altitude >-1 && route.points[i].altitude> -1 )
				{
					// Signed altitude change along the leg; for example, 300 m to 420 m shows
					// "+120 m".
					int vezniak = route.points[i+1].altitude - route.points[i].altitude;
					to = ", денив. " + (vezniak>0? "+" : "") + vezniak + " m";
				}

				append( net.jscience.math.Decimal.format(distance/10, 3) + " km" + to, markerIcon);

				rhumb = navigator.describeNearby( point.longitude, point.latitude, route.points[i+1].longitude, route.points[i+1].latitude);
				if( rhumb != "" ) append( "(по път: "+rhumb+")", markerIcon);
			}

			// After the legs come the last point, a blank line, the total header, the start and
			// end markers, and the overall distance and straight description.
			append( route.points[maxAt].name, route.icon);
			append("", (Image)null);

			append(" *** общо разстояние *** ", markerIcon);
			append( route.points[0].name, InputForm.endpointIcon);

			to = "";

			if( route.points[0].altitude >-1 && route.points[maxAt].altitude> -1 )
			{
				int vezniak = route.points[maxAt].altitude - route.points[0].altitude;
				to = ", денив. " + (vezniak>0? "+" : "") + vezniak + " m";
			}

			append( net.jscience.math.Decimal.format(routeDistance/10, 3) + " km" + to, markerIcon);
			rhumb = navigator.describeNearby( route.points[0].longitude, route.points[0].latitude, route.points[maxAt].longitude, route.points[maxAt].latitude);

			if( rhumb != "" ) append( "(кратък път: "+rhumb+")", markerIcon);
			append( route.points[maxAt].name, InputForm.endpointIcon);

			totalShown = 1;

			// Editing and selection commands are removed because the items are no longer points.
			removeCommand( GeoNavigator.selectCommand);
			removeCommand( GeoNavigator.orientCommand);
			removeCommand( GeoNavigator.deleteCommand);
			removeCommand( GeoNavigator.distancesCommand);

			removeCommand(GeoNavigator.objectAboveCommand);
			removeCommand(GeoNavigator.objectBelowCommand);
			removeCommand(GeoNavigator.returnRouteCommand);

		}
		else if( c == GeoNavigator.objectAboveCommand || c == GeoNavigator.objectBelowCommand 
		|| c == GeoNavigator.deleteCommand || c == GeoNavigator.returnRouteCommand)
		{
		    	int i = getSelectedIndex();

		    	if( c == GeoNavigator.objectAboveCommand )
		    	{
				if( i > 0 )
				{
	           	           swapPoints(i-1, i);
			        }
            	        }
		    	else if( c == GeoNavigator.objectBelowCommand )
		    	{
				// Moves the point down only when it is not already the last used one.
				if( i < maxAt )
				{
					swapPoints(i+1, i);
				}
			}
			else if( c == GeoNavigator.deleteCommand )
			{
				// Shifts every following slot down by one up to mLimit, which is 49 for list 31
				// and 99 otherwise, then lowers that list's last index.
				if( i < 99 )
				{
                    if( listType == 31 ) mLimit =49;

                    for( int j = i; j < mLimit;  j++ )
                    {
                        RouteStore.link.routes[ listType ].points[j] = RouteStore.link.routes[ listType ].points[j+1];
                    }

					if( listType == 29 ) RouteStore.routeLastIndex--;
					else if ( listType == 30 ) RouteStore.trackLastIndex--;
					else RouteStore.waypointLastIndex--;
				}
			}

			else if( c== GeoNavigator.returnRouteCommand )
			{
				// Swaps mirrored pairs; for example, with maxAt 4 it swaps (0,4), (1,3) and (2,2).
				for( int j = 0; j <= maxAt/2; j++ )
				{
				     swapPoints(j, maxAt-j);
				}
			}

			navigator.saveSettings();
			new RouteList( listType );
		}
	    	else
	    	{
            	if( totalShown == 0 )
				{
        		    point = RouteStore.link.routes[listType].points[getSelectedIndex()];
                	navigator.showPoint(point);
				}
	    	}
	}

    	private void swapPoints(int i, int j)
    	{
			this.swapTemp = RouteStore.link.routes[listType].points[i];
			RouteStore.link.routes[listType].points[i] = RouteStore.link.routes[listType].points[j];
			RouteStore.link.routes[listType].points[j] = swapTemp;
    	}

	/**
	 * sort the point order for a route by name, ascending.
	 */
        private void sortByName()
        {
        	int i, j, k, smallest = 1;
			// Set below to the last non-null index, so only the used prefix is sorted.
			int b = route.points.length -1;
			RoutePoint r;

			for(i = 0; i <= b; i++)
			{
				r = route.points[i];

				if( r == null )
				{
				    b = i-1;
				    break;
				}
			}

			// With fewer than two points there is nothing to sort.
			if( b < 1 ) return;

        	// Finds the smallest name among indices 1..b.
        	for( j = 1; j != b; )
        	{
        	     j++;
    	       	 if( (route.points[smallest].name).compareTo( route.points[j].name ) > 0 ) smallest = j;
        	}

        	// Putting the overall minimum at index 0 makes it a sentinel, so the shifting loop
        	// below stops there without a bounds check.
        	if( (route.points[0].name).compareTo( route.points[smallest].name ) > 0 )
        	{
	        	r = route.points[0];
        		route.points[0] = route.points[smallest];
	        	route.points[smallest] = r;
		}

        	// Insertion sort. For example, "C", "A", "B" becomes "A", "C", "B" after the sentinel
        	// step, then "B" is moved before "C", giving "A", "B", "C".
        	for( j = 1; j != b; )
        	{
        		k = j++;
				if(  (route.points[k].name).compareTo( route.points[j].name ) > 0 )
        	    {
            		i=j;
	            	r = route.points[i];

					do
		            {
    		    	    route.points[i--] = route.points[k--];
       			    }
					while( (route.points[k].name).compareTo( r.name ) > 0);

   	 			route.points[i] = r;
			      }
       		}
        }
}
