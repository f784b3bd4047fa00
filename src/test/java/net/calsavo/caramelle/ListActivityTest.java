/*
 * Drives the list screen under Robolectric. openList starts with demo data, activates every
 * channel, opens the list from the main screen's third button and gives a location fix, then waits
 * until the right status leaves the loading text. The tests check the row count, nearest-first
 * order and row fields. They also cover a menu refresh after a database change, the cap on POIs
 * and the empty layout, each row's choice dialog, and Database.loadPOIs called on its own. The row
 * helpers build rows through the ListView's adapter, not from laid-out children.
 */
package net.calsavo.caramelle;

import static net.calsavo.caramelle.TestSupport.LAT;
import static net.calsavo.caramelle.TestSupport.LON;
import static net.calsavo.caramelle.TestSupport.fix;
import static net.calsavo.caramelle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.POIdatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest
{
	/** From the main screen with every demo channel active: List, then a fix. */
	private static Activity openList() throws Exception
	{
		Activity main = TestSupport.launchWithDemo();
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		// The third button opens the list; TestSupport.next is used to reach the activity that
		// main started.
		main.findViewById(R.id.main_button3).performClick();
		Activity list = TestSupport.next(main).get();
		fix(LAT, LON);
		// Until a fix is used, the right status shows the loading string; any other text there
		// means the load has ended.
		waitFor(() -> !text(list, R.id.list_status_right).equals(list.getString(R.string.view_main_container_status_loading)));
		return list;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(Activity list, int position)
	{
		ListView view = (ListView) list.findViewById(R.id.list);
		// getView with a null convertView asks the adapter for a new row, so a position can be
		// read even if the ListView never laid it out; the tests fetch the row again before each
		// click.
		return view.getAdapter().getView(position, null, view);
	}

	private static int rows(Activity list)
	{
		// The count comes from the adapter, so it is the number of POIs loaded, not the number of
		// rows on screen.
		return ((ListView) list.findViewById(R.id.list)).getAdapter().getCount();
	}

	/** The near POIs of active channels, nearest first, with their rows and status. */
	@Test
	public void listsNearPOIsNearestFirst() throws Exception
	{
		Activity list = openList();
		// At LAT/LON, 7 demo POIs lie within the 5000 m distance, with Notre-Dame nearest at row 0
		// and Sacre-Coeur farthest at row 6.
		assertEquals(7, rows(list));
		assertEquals("7 POIs within 5000 m", text(list, R.id.list_status_left));
		assertEquals("gps \u00B112.0 m", text(list, R.id.list_status_right));

		View first = row(list, 0);
		assertEquals("Notre-Dame (Viewpoints)", text(first, R.id.list_poi_name));
		// Distance is shown in whole metres and the azimuth in whole degrees with a degree sign.
		assertEquals("434 m", text(first, R.id.list_poi_dist));
		assertEquals("203\u00B0", text(first, R.id.list_poi_azimuth));
		assertEquals("Cathedral on the Ile de la Cite", text(first, R.id.list_poi_desc));
		assertEquals("Lat 48.853 Lon 2.3499 Alt 35 m", text(first, R.id.list_poi_coords));
		assertEquals("Sacre-Coeur (Viewpoints)", text(row(list, 6), R.id.list_poi_name));

		// Menu refresh reloads: a POI removed meanwhile is gone.
		Database db = new Database(list);
		// The list only shows this removal after the refresh below reloads from the database.
		db.removePOI("Sacre-Coeur");
		db.finalize();
		shadowOf(list).clickMenuItem(R.id.view_menu_refresh);
		LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		// These are the GPS requests registered after the first refresh. The second refresh must
		// leave this count unchanged, so a second listener is not added beside the first.
		int requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
		// Refreshed again while the first still polls: the first stops and only the second reports.
		shadowOf(list).clickMenuItem(R.id.view_menu_refresh);
		assertEquals(requests, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		fix(LAT, LON);
		// Six POIs now, since Sacre-Coeur is gone after the reload.
		waitFor(() -> text(list, R.id.list_status_left).startsWith("6 "));
	}

	/** The maximum POIs cuts the farthest; with none near the empty layout shows. */
	@Test
	public void listIsCutAndCanBeEmpty() throws Exception
	{
		Activity main = TestSupport.launchWithDemo();
		// The maximum POI count is written as a string preference, while the maximum distance
		// further down is written as an int.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.settings_poi_max_poi_key), "3").commit();
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		main.findViewById(R.id.main_button3).performClick();
		Activity list = TestSupport.next(main).get();
		fix(LAT, LON);
		// The status turning to "gps" marks the load as done; with a cap of 3 only rows 0..2
		// remain, the three nearest, with Louvre third.
		waitFor(() -> text(list, R.id.list_status_right).startsWith("gps"));
		assertEquals(3, rows(list));
		assertEquals("Louvre (Museums)", text(row(list, 2), R.id.list_poi_name));

		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putInt(main.getString(R.string.settings_poi_max_distance_key), 100).commit();
		// The refresh picks up the new 100 m distance. No demo POI lies that close, so the status
		// reports none and the list view is absent from the layout.
		shadowOf(list).clickMenuItem(R.id.view_menu_refresh);
		fix(LAT, LON);
		waitFor(() -> text(list, R.id.list_status_right).startsWith("gps"));
		assertEquals("No POI within 100 m", text(list, R.id.list_status_left));
		assertEquals(null, list.findViewById(R.id.list));
	}

	/** Open URL, share and delete from a row's choices. */
	@Test
	public void rowChoices() throws Exception
	{
		Activity list = openList();
		// Notre-Dame has a URL, so it has three choices: open the URL (0), share (1) and delete
		// (2).
		row(list, 0).performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, choices.getListView().getAdapter().getCount());
		shadowOf(choices).clickOnItem(0);
		// Choice 0 starts a VIEW intent on the POI's URL.
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.notredamedeparis.fr/", view.getDataString());

		row(list, 0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Share goes through a chooser that wraps a SEND intent; its text starts with the row
		// title and then the description on the next line.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Notre-Dame (Viewpoints)\nCathedral"));

		row(list, 0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Delete first asks for confirmation, and the positive button confirms it;
		// TestSupport.idle is called before the toast is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Notre-Dame deleted", ShadowToast.getTextOfLatestToast());
		// After a new fix the list holds six rows without Notre-Dame, so Pompidou becomes the
		// nearest row.
		fix(LAT, LON);
		waitFor(() -> text(list, R.id.list_status_left).startsWith("6 "));
		assertEquals(6, rows(list));
		assertEquals("Pompidou (Museums)", text(row(list, 0), R.id.list_poi_name));
	}

	/** Without a URL the choices are share (0) and delete (1). */
	@Test
	public void choicesWithoutUrl() throws Exception
	{
		Activity list = openList();
		// Luxembourg Garden has no URL, so every choice moves up one place: share is 0 and delete
		// is 1.
		assertEquals("Luxembourg Garden (Parks)", text(row(list, 3), R.id.list_poi_name));
		row(list, 3).performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = choices.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		shadowOf(choices).clickOnItem(0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
		row(list, 3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The delete choice opens its confirmation dialog instead of deleting at once.
		assertEquals(list.getString(R.string.view_list_poi_dialog_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Only POIs closer than the distance come back, nearest first; none without a location. */
	@Test
	public void loadPOIsFiltersAndSorts() throws Exception
	{
		Activity main = TestSupport.launchWithDemo();
		// Every channel is activated first, because the POIs tested here are those of active
		// channels.
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		Location here = new Location("gps");
		here.setLatitude(LAT);
		here.setLongitude(LON);
		ArrayList<POIdatabase> pois = new ArrayList<POIdatabase>();
		Database db = new Database(main);
		// Within 1000 m of LAT/LON only two demo POIs remain, Notre-Dame at 434 m ahead of
		// Pompidou.
		db.loadPOIs(here, 1000, pois);
		assertEquals(2, pois.size());
		assertEquals("Notre-Dame", pois.get(0).getName());
		assertEquals("Pompidou", pois.get(1).getName());
		pois.clear();
		// A null location yields an empty list instead of an exception.
		db.loadPOIs(null, 1000, pois);
		assertEquals(0, pois.size());
		db.finalize();
		fix(LAT, LON);
	}
}
