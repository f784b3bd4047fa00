package net.calsavo.caramelle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's shared preferences. Each key comes from a string resource, so it
 * matches the key used by the preference screens.
 */
public class Settings {

	private SharedPreferences sharedPrefs;
	private Context context;

	public static int MAX_DISTANCE_DEFAULT = 5000;

	public static enum Unit {
		METRIC, MILES;
	}

	public static enum Grid {
		NONE, CARTESIAN, POLAR;
	}

	public Settings(Context context) {
		this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	public int getMaxDistance() {
		String sharedAppsetting_1 = context.getString(R.string.settings_poi_max_distance_key);
		int settingDefault = MAX_DISTANCE_DEFAULT;
		// Max distance is read with getInt, unlike the list settings, which are strings. A value
		// stored under this key as another type makes getInt throw ClassCastException.
		int settingValue = sharedPrefs.getInt(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public int getMaxPOIs() {
		String sharedAppsetting_1 = context.getString(R.string.settings_poi_max_poi_key);
		String settingDefault = context.getString(R.string.settings_poi_max_poi_array_default);
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		// List preferences store their choice as a string, so the value is parsed here. A
		// non-numeric stored value throws NumberFormatException.
		return Integer.parseInt(settingValue);
	}

	public int getMaxChannels() {
		String sharedAppsetting_1 = context.getString(R.string.settings_poi_max_channel_key);
		String settingDefault = context.getString(R.string.settings_poi_max_channel_array_default);
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		return Integer.parseInt(settingValue);
	}

	public Unit getUnit() {
		String sharedAppsetting_1 = context.getString(R.string.settings_poi_unit_key);
		String settingDefault = context.getString(R.string.settings_poi_unit_array_default);
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		// Any stored value other than 1 is read as METRIC. A non-numeric string makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(settingValue) == 1 ? Unit.MILES : Unit.METRIC;
	}

	public boolean getCamera() {
		String sharedAppsetting_1 = context.getString(R.string.settings_ar_camera_key);
		boolean settingDefault = true;
		boolean settingValue = sharedPrefs.getBoolean(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public boolean getAltitude() {
		String sharedAppsetting_1 = context.getString(R.string.settings_ar_altitude_key);
		boolean settingDefault = true;
		boolean settingValue = sharedPrefs.getBoolean(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public Grid getGrid() {
		String sharedAppsetting_1 = context.getString(R.string.settings_ar_grid_key);
		String settingDefault = context.getString(R.string.settings_ar_grid_array_default);
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		int settingPos = Integer.parseInt(settingValue);
		// 0 maps to NONE and 2 to POLAR. Every other number, including out-of-range ones, falls
		// back to CARTESIAN.
		return settingPos == 0 ? Grid.NONE : settingPos == 2 ? Grid.POLAR : Grid.CARTESIAN;
	}

	public String getLastImportedURL() {
		String sharedAppsetting_1 = context.getString(R.string.settings_database_import_url_key);
		// Returns the empty string when no import URL has been saved yet.
		String settingDefault = "";
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public void setLastImportedURL(String url) {
		String sharedAppsetting_1 = context.getString(R.string.settings_database_import_url_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(sharedAppsetting_1, url);
		// commit() writes synchronously and blocks the calling thread until the value is on disk.
		editor.commit();
	}

	public String getVersion() {
		String sharedAppsetting_1 = context.getString(R.string.settings_version_key);
		// Returns the empty string when no version has been stored, so callers can tell a first
		// run from a stored version.
		String settingDefault = "";
		String settingValue = sharedPrefs.getString(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public void setVersion(String version) {
		String sharedAppsetting_1 = context.getString(R.string.settings_version_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(sharedAppsetting_1, version);
		editor.commit();
	}

	/**
	 * Fallback used until a calibration has been saved. It is a public mutable static, so any
	 * change to it affects every later read that has no stored value.
	 */
	public static float CALIBRATION_DEFAULT = 33f;

	public float getCalibration() {
		String sharedAppsetting_1 = context.getString(R.string.settings_ar_calibration_key);
		float settingDefault = CALIBRATION_DEFAULT;
		float settingValue = sharedPrefs.getFloat(sharedAppsetting_1, settingDefault);
		return settingValue;
	}

	public void setCalibration(float calibration) {
		String sharedAppsetting_1 = context.getString(R.string.settings_ar_calibration_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(sharedAppsetting_1, calibration);
		editor.commit();
	}

}
