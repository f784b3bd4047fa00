/*
 * Tests the main screen and the data behind it. This covers the version dialog that offers the
 * demo import on a first run or a version change, the channel grid with near/total counts once a
 * fix comes, and the cap on channels. It also covers toggling a channel by tap, the select all and
 * select none menu items, the view buttons, Channel's sort order and the counts from
 * Database.importPOI. storedChannels reads channels through a separate Database, so the assertions
 * check what was stored and not only what the screen shows.
 */
package net.calsavo.caramelle;

import static net.calsavo.caramelle.TestSupport.fix;
import static net.calsavo.caramelle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static GridView grid(Activity a)
	{
		return (GridView) a.findViewById(R.id.main_channels);
	}

	private static Button channelButton(Activity a, int position)
	{
		GridView grid = grid(a);
		// The button is built by the grid adapter with no recycled view, so position 0 is the
		// first channel the grid shows.
		return (Button) grid.getAdapter().getView(position, null, grid);
	}

	private static ArrayList<Channel> storedChannels(Activity a)
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		Database db = new Database(a);
		// The tests rely on this call, with no location and zero distance, returning every stored
		// channel, with index 0 matching the grid's first channel and index 2 being Viewpoints.
		db.loadChannels(null, 0, channels);
		db.finalize();
		return channels;
	}

	/** The version dialog imports the demo POIs; the next start of that version asks nothing. */
	@Test
	public void firstRunImportsDemoOnce() throws Exception
	{
		Activity main = TestSupport.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The Settings asserted here already hold version 1.0 and the demo GPX URL as last
		// imported while the dialog is still unanswered.
		assertEquals(main.getString(R.string.settings_version_message), shadowOf(dialog).getMessage().toString());
		Settings settings = new Settings(main);
		assertEquals("1.0", settings.getVersion());
		assertEquals("http://demo-pois.example/gpx/demo.gpx", settings.getLastImportedURL());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The import is done once the toast reports 8 POIs, and the grid then holds their 3
		// channels.
		waitFor(() -> ShadowToast.showedToast("8 POIs imported"));
		assertEquals(3, grid(main).getAdapter().getCount());

		// Resetting the shadow means null after the second launch proves that no new dialog was
		// built for the same stored version.
		ShadowAlertDialog.reset();
		TestSupport.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fix(TestSupport.LAT, TestSupport.LON);
	}

	/** A stored version other than the running one asks again. */
	@Test
	public void otherStoredVersionAsksAgain() throws Exception
	{
		// Storing 0.9 makes the stored version differ from the running 1.0, so the launch asks
		// again.
		new Settings(RuntimeEnvironment.getApplication()).setVersion("0.9");
		TestSupport.launch();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		fix(TestSupport.LAT, TestSupport.LON);
	}

	/** Empty layout, then loading, then the grid with near/total counts once a fix comes. */
	@Test
	public void gridShowsNearChannelsOnceFixComes() throws Exception
	{
		Activity main = TestSupport.launch();
		// The empty layout is reached as the grandparent of main_button1, and its first child is
		// the empty message.
		android.view.ViewGroup empty = (android.view.ViewGroup) main.findViewById(R.id.main_button1).getParent().getParent();
		assertEquals(main.getString(R.string.view_main_container_empty), ((TextView) empty.getChildAt(0)).getText().toString());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.showedToast("8 POIs imported"));
		assertEquals(main.getString(R.string.view_main_container_status_loading), text(main, R.id.main_status_right));
		// Before any fix the near count is unknown and shown as "?", followed by the total of 3.
		assertEquals("Museums (?/3)", channelButton(main, 0).getText().toString());

		fix(TestSupport.LAT, TestSupport.LON);
		final Activity screen = main;
		waitFor(() -> text(screen, R.id.main_status_right).equals("gps \u00B112.0 m"));
		assertEquals("7 POIs within 5000 m", text(main, R.id.main_status_left));
		// Counts read near/total within 5000 m. 3+2+2 near gives the 7 in the left status and
		// 3+2+3 gives the 8 imported, so one Viewpoints POI lies farther out.
		assertEquals("Museums (3/3)", channelButton(main, 0).getText().toString());
		assertEquals("Parks (2/2)", channelButton(main, 1).getText().toString());
		assertEquals("Viewpoints (2/3)", channelButton(main, 2).getText().toString());
	}

	/** Only the first channels up to the maximum show; the ones cut are stored inactive. */
	@Test
	public void gridIsCutToMaximumChannels() throws Exception
	{
		Activity main = TestSupport.launchWithDemo();
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.settings_poi_max_channel_key), "2").commit();
		shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
		fix(TestSupport.LAT, TestSupport.LON);
		waitFor(() -> text(main, R.id.main_status_right).startsWith("gps"));

		// With a cap of 2 the grid keeps Museums and Parks, while Viewpoints is stored inactive
		// even though select all had activated it.
		assertEquals(2, grid(main).getAdapter().getCount());
		assertEquals("Parks (2/2)", channelButton(main, 1).getText().toString());
		ArrayList<Channel> stored = storedChannels(main);
		assertTrue(stored.get(0).getActive());
		assertEquals("Viewpoints", stored.get(2).getName());
		assertTrue(!stored.get(2).getActive());
	}

	/** A tap toggles the channel in the database and its background. */
	@Test
	public void tapTogglesChannel() throws Exception
	{
		Activity main = TestSupport.launchWithDemo();
		Button button = channelButton(main, 0);
		// getCurrent gives the drawable for the button's present state; before the first tap
		// channel 0 is inactive.
		int inactive = ((ColorDrawable) button.getBackground().getCurrent()).getColor();

		button.performClick();
		assertTrue(storedChannels(main).get(0).getActive());
		int active = ((ColorDrawable) button.getBackground().getCurrent()).getColor();
		// The tap stores channel 0 as active and switches its background from the channel_inactive
		// color to the channel_active color.
		assertEquals(main.getResources().getColor(R.color.channel_active), active);
		assertEquals(main.getResources().getColor(R.color.channel_inactive), inactive);

		// A second tap stores the channel as inactive again.
		button.performClick();
		assertTrue(!storedChannels(main).get(0).getActive());
		fix(TestSupport.LAT, TestSupport.LON);
	}

	/** Select all / none keep the empty screen, are stored; AR and List open only with an active channel. */
	@Test
	public void menuAndViewButtons() throws Exception
	{
		Activity main = TestSupport.launch();
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		shadowOf(main).clickMenuItem(R.id.main_menu_select_none);
		// Before any import there are no channels, so both menu items leave the grid with 0
		// entries.
		assertEquals(0, grid(main).getAdapter().getCount());
		TestSupport.importDemo(main);

		main.findViewById(R.id.main_button3).performClick();
		// With no channel active, the List button starts nothing and shows a toast instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.toast_channels_inactive), ShadowToast.getTextOfLatestToast());

		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		for (Channel channel : storedChannels(main))
			assertTrue(channel.getActive());
		main.findViewById(R.id.main_button1).performClick();
		// Once every channel is active, the first button opens the AR screen and the third opens
		// the list.
		assertEquals(ARactivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.main_button3).performClick();
		assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.main_menu_select_none);
		for (Channel channel : storedChannels(main))
			assertTrue(!channel.getActive());

		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		fix(TestSupport.LAT, TestSupport.LON);
	}

	/** Reversed natural order: My POI, then Default, then the most near POIs (total when unknown). */
	@Test
	public void channelOrder()
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		channels.add(new Channel(1, "Few", false, 1, 9));
		channels.add(new Channel(2, Channel.DEFAULT_NAME, false, 0, 1));
		channels.add(new Channel(3, "Many", false, 5, 5));
		channels.add(new Channel(4, Channel.MY_CHANNEL_NAME, false, 0, 1));
		// reverseOrder puts the greatest under compareTo first: My POI, then Default, then Many
		// ahead of Few.
		Collections.sort(channels, Collections.reverseOrder());
		assertEquals(Channel.MY_CHANNEL_NAME, channels.get(0).getName());
		assertEquals(Channel.DEFAULT_NAME, channels.get(1).getName());
		assertEquals("Many", channels.get(2).getName());
		assertEquals("Few", channels.get(3).getName());
	}

	/** Nothing is counted from a URL that fails or from POIs already stored. */
	@Test
	public void importCountsOnlyNewPOIs() throws Exception
	{
		Database db = new Database(RuntimeEnvironment.getApplication());
		// A URL that fails to load imports 0 and the demo file counts its 8 POIs. Importing the
		// demo file again counts 0 because all of them are already stored.
		assertEquals(0, db.importPOI("http://demo-pois.example/gpx/missing.gpx"));
		assertEquals(8, db.importPOI("http://demo-pois.example/gpx/demo.gpx"));
		assertEquals(0, db.importPOI("http://demo-pois.example/gpx/demo.gpx"));
		db.finalize();
	}
}
