/*
 * Robolectric tests for the settings screen opened from the main menu. Each UI test opens the
 * preference screen, taps a row through the list adapter, and answers the dialog, picker or toast
 * that follows. It then checks the stored result through a fresh Settings or a Database on the
 * application context. The helpers tap and ok idle the main looper after each click so that posted
 * work runs before the assertions. Imports finish later, so those tests poll for their toast with
 * waitFor. The last two tests call ParserGPX and Database directly, and the GPX constant feeds
 * both the file-picker import and the parser test.
 */
package net.calsavo.caramelle;

import static net.calsavo.caramelle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.database.ParserGPX;
import net.calsavo.caramelle.poi.Channel;
import net.calsavo.caramelle.poi.POIdatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies Android framework classes and shadows, so activities, dialogs,
 * toasts and the main looper run on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	/**
	 * Three waypoints, of which only the first two carry a latitude. Alpha has a type but no
	 * elevation, Beta has an elevation but no type, and the third has only a longitude, so a parse
	 * yields exactly two POIs; the "2 POIs imported" toast in importFromFile relies on this.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx>"
			+ "<wpt lat=\"45.1\" lon=\"7.1\"><name>Alpha</name><type>Hills</type></wpt>"
			+ "<wpt lat=\"45.2\" lon=\"7.2\"><name>Beta</name><desc>no type</desc><ele>12</ele></wpt>"
			+ "<wpt lon=\"7.3\"><name>No latitude</name></wpt>"
			+ "</gpx>";

	/** Main screen, menu settings: the preference screen. */
	private static PreferenceActivity openSettings(boolean demo) throws Exception
	{
		// The demo launch taps OK on the first-run dialog and waits for the 8-POI import, which
		// infoAndClear needs so that the database starts populated.
		Activity main = demo ? TestSupport.launchWithDemo() : TestSupport.launch();
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		// next builds the activity most recently started by the main screen from its own intent,
		// and the cast requires that activity to be a PreferenceActivity.
		PreferenceActivity settings = (PreferenceActivity) TestSupport.next(main).get();
		TestSupport.idle();
		return settings;
	}

	/** Taps the preference whose key is the given string, as a finger on its row would. */
	@SuppressWarnings("deprecation")
	private static void tap(PreferenceActivity settings, int key)
	{
		// The key argument is a string resource id, resolved to the key text and then to the
		// Preference. The matching row is found by identity against the adapter items, so a
		// preference that is not listed on screen ends in the AssertionError below.
		Preference preference = settings.findPreference(settings.getString(key));
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == preference)
			{
				// Clicking through the ListView with a freshly built row view runs the
				// preference's own click handling, just as a tap on the screen would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no row for " + settings.getString(key));
	}

	private static void ok(AlertDialog dialog)
	{
		// The positive button is the OK of every dialog these tests confirm, and the idle call
		// lets work posted by its listener run before the caller asserts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static EditText input(AlertDialog dialog)
	{
		// The shadow returns the view set on the dialog, and the cast only holds for dialogs whose
		// whole content is a single EditText, as with the URL and calibration prompts.
		return (EditText) shadowOf(dialog).getView();
	}

	private static int[] counts()
	{
		// Returns {POI count, channel count} read through a separate Database on the application
		// context, so it sees what the activity committed rather than any state held by the
		// activity.
		Database db = new Database(RuntimeEnvironment.getApplication());
		int[] counts = { db.getPOIsCount(), db.getChannelsCount() };
		db.finalize();
		return counts;
	}

	/** The dialog holds the last URL; a good one imports, a failing one says nothing came. */
	@Test
	public void importFromUrl() throws Exception
	{
		PreferenceActivity settings = openSettings(false);
		tap(settings, R.string.settings_database_import_url_key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The field starts prefilled, so pressing OK imports without any typing; the expected 8
		// matches the size of the demo set.
		assertEquals("http://demo-pois.example/gpx/demo.gpx", input(dialog).getText().toString());
		ok(dialog);
		// The import finishes after the click returns, so waitFor keeps idling the looper and
		// polling for the toast for up to 10 s.
		waitFor(() -> ShadowToast.showedToast("8 POIs imported"));

		tap(settings, R.string.settings_database_import_url_key);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		input(dialog).setText("http://demo-pois.example/gpx/none.gpx");
		ok(dialog);
		// An address that yields nothing gives the zero-result toast rather than a count.
		waitFor(() -> ShadowToast.showedToast(settings.getString(R.string.toast_settings_database_import_url_0)));
		// The failed address is still saved as the last imported URL, so it is what the dialog
		// would show the next time it opens.
		assertEquals("http://demo-pois.example/gpx/none.gpx", new Settings(settings).getLastImportedURL());
	}

	/** The picker offers folders and .gpx/.xml files, opens a folder, returns a file to import. */
	@Test
	public void importFromFile() throws Exception
	{
		// The storage root ends up holding a.gpx, c.xml, notes.txt and the folder trips containing
		// b.gpx; the .txt file is there to show the extension filter at work.
		File top = Environment.getExternalStorageDirectory();
		File trips = new File(top, "trips");
		trips.mkdirs();
		for (String name : new String[] { "a.gpx", "c.xml", "notes.txt", "trips/b.gpx" })
		{
			FileWriter writer = new FileWriter(new File(top, name));
			writer.write(GPX);
			writer.close();
		}

		PreferenceActivity settings = openSettings(false);
		tap(settings, R.string.settings_database_import_file_key);
		Intent request = shadowOf(settings).getNextStartedActivity();
		// The picker is then built from this same intent, so the filter it applies is exactly the
		// list the settings screen sent.
		assertEquals("[.gpx, .xml]", request.getStringArrayListExtra("accepted_file_extensions").toString());
		android.app.ListActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
		// notes.txt is left out while the folder is listed alongside the two accepted files.
		assertEquals("[a.gpx, c.xml, trips]", names(picker));

		ListView list = picker.getListView();
		// Position 2 is trips. Clicking a folder replaces the listing with that folder's contents
		// instead of finishing; a null view is enough because only the position is used.
		list.performItemClick(null, 2, 2);
		assertEquals("[b.gpx]", names(picker));
		// In the new listing, position 0 is b.gpx. Choosing a file finishes the picker with
		// RESULT_OK and the file's absolute path under "file_path".
		list.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(trips, "b.gpx").getAbsolutePath(), result.getStringExtra("file_path"));

		// Hands the picker's result back to the settings screen as its activity result. b.gpx
		// holds GPX, whose two waypoints with a latitude give "2 POIs imported".
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result);
		waitFor(() -> ShadowToast.showedToast("2 POIs imported"));
	}

	/**
	 * Builds each row through the adapter and reads its text, returning the List toString form,
	 * such as "[a.gpx, c.xml, trips]".
	 */
	private static String names(android.app.ListActivity picker)
	{
		ArrayList<String> names = new ArrayList<String>();
		ListAdapter adapter = picker.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, picker.getListView()).findViewById(R.id.file_picker_text)).getText().toString());
		return names.toString();
	}

	/** A POI added by hand goes to "My POI"; bad fields and a taken name are refused. */
	@Test
	public void addPOIByHand() throws Exception
	{
		PreferenceActivity settings = openSettings(false);
		tap(settings, R.string.settings_database_add_key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each row holds name, latitude, longitude and the expected toast's resource name. The
		// order matters: the first Home is added; an empty name and a non-numeric latitude fail as
		// parameter errors; the second Home fails in the database because the name is taken, even
		// though its coordinates differ.
		String[][] tries = {
			{ "Home", "45.5", "7.5", "toast_settings_database_add_1" },
			{ "", "45.5", "7.5", "toast_settings_database_add_0_param" },
			{ "Other", "north", "7.5", "toast_settings_database_add_0_param" },
			{ "Home", "45.6", "7.6", "toast_settings_database_add_0_database" },
		};
		for (String[] fields : tries)
		{
			// After an accepted entry the dialog may no longer be showing, so it is reopened;
			// after a refusal the same dialog stays in use.
			if (!dialog.isShowing())
			{
				tap(settings, R.string.settings_database_add_key);
				dialog = ShadowDialog.getLatestDialog();
			}
			((EditText) dialog.findViewById(R.id.add_poi_name)).setText(fields[0]);
			((EditText) dialog.findViewById(R.id.add_poi_lat)).setText(fields[1]);
			((EditText) dialog.findViewById(R.id.add_poi_lon)).setText(fields[2]);
			dialog.findViewById(R.id.add_poi_button_ok).performClick();
			// Looks the resource name up at run time so the table can hold names instead of ids.
			int message = settings.getResources().getIdentifier(fields[3], "string", settings.getPackageName());
			assertEquals(settings.getString(message), ShadowToast.getTextOfLatestToast());
		}
		ArrayList<Channel> channels = new ArrayList<Channel>();
		Database db = new Database(settings);
		db.loadChannels(null, 0, channels);
		db.finalize();
		// Only the first Home was stored, and it went into the My POI channel; the refused tries
		// left that channel at a single POI.
		assertEquals(1, channels.size());
		assertEquals(Channel.MY_CHANNEL_NAME, channels.get(0).getName());
		assertEquals(1, channels.get(0).getPoisTotal());

		// The last try was refused, so the dialog is still open and Cancel must be what closes it.
		dialog.findViewById(R.id.add_poi_button_cancel).performClick();
		assertTrue(!dialog.isShowing());
	}

	/** Info counts the database; clear empties it, and says so when it was empty. */
	@Test
	public void infoAndClear() throws Exception
	{
		PreferenceActivity settings = openSettings(true);
		tap(settings, R.string.settings_database_info_key);
		// The demo set holds 8 POIs spread over 3 channels.
		assertEquals("POIs: 8\nChannels: 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		tap(settings, R.string.settings_database_clear_key);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Confirming the clear reports how many POIs went, and counts then shows both POIs and
		// channels at zero.
		assertEquals("8 POIs deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, counts()[0]);
		assertEquals(0, counts()[1]);

		// Clearing an already empty database gives the dedicated zero toast instead of "0 POIs
		// deleted".
		tap(settings, R.string.settings_database_clear_key);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.toast_settings_database_clear_0), ShadowToast.getTextOfLatestToast());
	}

	/** 0 to 90 is stored; above it and not a number are refused with their toasts. */
	@Test
	public void calibration() throws Exception
	{
		PreferenceActivity settings = openSettings(false);
		// Each row holds the input and the expected toast's resource name, or null where no toast
		// should appear: 45 is accepted, 120 and abc are each refused with the toast named beside
		// them.
		String[][] tries = {
			{ "45", null },
			{ "120", "toast_settings_calibration_error_number" },
			{ "abc", "toast_settings_calibration_error_value" },
		};
		for (String[] attempt : tries)
		{
			// Without the reset, the previous attempt's toast would still count as latest and the
			// null check for 45 could not pass.
			ShadowToast.reset();
			tap(settings, R.string.settings_ar_calibration_key);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			input(dialog).setText(attempt[0]);
			ok(dialog);
			String toast = attempt[1] == null ? null
					: settings.getString(settings.getResources().getIdentifier(attempt[1], "string", settings.getPackageName()));
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			// Stays 45 on every pass, because the first try stores it and neither refused input
			// overwrites it.
			assertEquals(45f, new Settings(settings).getCalibration(), 0);
		}
	}

	/** Unset, Settings reads the defaults; what is chosen on the screen is what it reads. */
	@Test
	public void preferencesReadBack() throws Exception
	{
		PreferenceActivity settings = openSettings(false);
		Settings read = new Settings(settings);
		assertEquals(5000, read.getMaxDistance());
		assertEquals(20, read.getMaxPOIs());
		assertEquals(6, read.getMaxChannels());
		assertEquals(Settings.Unit.METRIC, read.getUnit());
		assertEquals(Settings.Grid.CARTESIAN, read.getGrid());
		assertTrue(read.getCamera() && read.getAltitude());

		tap(settings, R.string.settings_poi_max_distance_key);
		AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = (SeekBar) slider.findViewById(R.id.settings_slider_seek_bar);
		// Progress is the value minus 100: the 5000 default shows as 4900, and setting 1900
		// displays and stores 2000.
		assertEquals(4900, bar.getProgress());
		bar.setProgress(1900);
		assertEquals("2000", ((TextView) slider.findViewById(R.id.settings_slider_current_value)).getText().toString());
		ok(slider);
		// read was created before the change yet returns 2000, so the test expects Settings to
		// read the stored preferences at call time.
		assertEquals(2000, read.getMaxDistance());

		int[] lists = { R.string.settings_poi_max_poi_key, R.string.settings_poi_max_channel_key,
				R.string.settings_poi_unit_key, R.string.settings_ar_grid_key };
		// Index chosen in each list: 2 gives 50 POIs, 0 gives 3 channels, 1 gives miles and 2
		// gives polar, as asserted below.
		int[] items = { 2, 0, 1, 2 };
		for (int i = 0; i < lists.length; i++)
		{
			tap(settings, lists[i]);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items[i]);
			TestSupport.idle();
		}
		// Both switches default to on, so a single tap on each turns it off.
		tap(settings, R.string.settings_ar_camera_key);
		tap(settings, R.string.settings_ar_altitude_key);
		assertEquals(50, read.getMaxPOIs());
		assertEquals(3, read.getMaxChannels());
		assertEquals(Settings.Unit.MILES, read.getUnit());
		assertEquals(Settings.Grid.POLAR, read.getGrid());
		assertTrue(!read.getCamera() && !read.getAltitude());

		// Grid values other than 0 and 2 read as cartesian; 0 is none.
		android.preference.PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putString(settings.getString(R.string.settings_ar_grid_key), "0").commit();
		// These values are written straight into the preferences, bypassing the screen, and read
		// still picks them up.
		assertEquals(Settings.Grid.NONE, read.getGrid());
		android.preference.PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putString(settings.getString(R.string.settings_ar_grid_key), "7").commit();
		assertEquals(Settings.Grid.CARTESIAN, read.getGrid());
	}

	/** Help shows the app name, the manifest's version and the credits with a live link. */
	@Test
	public void help() throws Exception
	{
		PreferenceActivity settings = openSettings(false);
		tap(settings, R.string.settings_other_help_key);
		Activity help = TestSupport.next(settings).get();
		TextView credits = (TextView) help.findViewById(R.id.help_text_credits);
		// The credits begin with the app name and the version taken from the manifest.
		assertTrue(credits.getText().toString().startsWith("Caramelle 1.0\n"));
		// At least one URL span must exist, and LinkMovementMethod is what makes such spans react
		// to taps.
		assertTrue(((Spanned) credits.getText()).getSpans(0, credits.length(), URLSpan.class).length > 0);
		assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
	}

	/** A waypoint without latitude is skipped, missing fields take their defaults; a broken file gives null. */
	@Test
	public void parserGPX() throws Exception
	{
		File file = File.createTempFile("pois", ".gpx");
		FileWriter writer = new FileWriter(file);
		writer.write(GPX);
		writer.close();
		ArrayList<POIdatabase> pois = ParserGPX.parseGPX(file);
		// The waypoint without a latitude is dropped, leaving Alpha and Beta in file order.
		assertEquals(2, pois.size());
		assertEquals("Hills", pois.get(0).getTypeName());
		// Alpha has no elevation or link, so it gets -1 and an empty URL.
		assertEquals(-1, pois.get(0).getAlt(), 0);
		assertEquals("", pois.get(0).getUrl());
		assertEquals("", pois.get(1).getTypeName());
		assertEquals(12, pois.get(1).getAlt(), 0);

		writer = new FileWriter(file);
		// Overwrites the same file with a truncated document, for which parseGPX returns null
		// rather than throwing.
		writer.write("<gpx><wpt lat=\"1\"");
		writer.close();
		assertNull(ParserGPX.parseGPX(file));
	}

	/** addPOI makes a channel once per type name, "Default" for none, and refuses a taken name. */
	@Test
	public void addPOIChannels() throws Exception
	{
		Database db = new Database(RuntimeEnvironment.getApplication());
		assertTrue(db.addPOI(new POIdatabase(-1, "A", "", "", -1, "Hills", 1, 1, 0)) != -1);
		assertTrue(db.addPOI(new POIdatabase(-1, "B", "", "", -1, "Hills", 1, 1, 0)) != -1);
		assertTrue(db.addPOI(new POIdatabase(-1, "C", "", "", -1, "", 1, 1, 0)) != -1);
		// A fourth POI named A is refused with -1 despite its different type, so name uniqueness
		// holds across channels.
		assertEquals(-1, db.addPOI(new POIdatabase(-1, "A", "", "", -1, "Lakes", 1, 1, 0)));
		ArrayList<Channel> channels = new ArrayList<Channel>();
		db.loadChannels(null, 0, channels);
		db.finalize();
		// The two Hills POIs share one channel, and the POI with an empty type goes to Default;
		// the channels come back in the order they were created.
		assertEquals("Hills 2", channels.get(0).getName() + " " + channels.get(0).getPoisTotal());
		assertEquals("Default 1", channels.get(1).getName() + " " + channels.get(1).getPoisTotal());
	}
}
