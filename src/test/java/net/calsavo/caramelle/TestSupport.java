package net.calsavo.caramelle;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher intent and plays the device: location fixes, waiting for the
 * app's worker threads.
 */
public class TestSupport
{
	/** Where the demo POIs are. */
	public static final double LAT = 48.8566, LON = 2.3522;

	public static Activity launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull(info);
		intent.setClassName(context, info.activityInfo.name);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** First run: OK on the version dialog imports the demo POIs from the stand-in. */
	public static Activity launchWithDemo() throws Exception
	{
		Activity main = launch();
		importDemo(main);
		return main;
	}

	/** Taps OK on the first-run dialog and waits for the import. */
	public static void importDemo(Activity main) throws Exception
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.showedToast("8 " + main.getString(R.string.toast_settings_database_import_url_1)));
	}

	/** Builds the activity that the given one started last. */
	public static ActivityController<? extends Activity> next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static long time = System.currentTimeMillis();

	public static void fix(double lat, double lon)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(12);
		// Fixes come 2 s apart, past the app's 1 s minimum between updates.
		location.setTime(time += 2000);
		location.setElapsedRealtimeNanos(time * 1000000);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
