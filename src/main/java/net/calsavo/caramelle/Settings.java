/*
 * Typed access to the app's default SharedPreferences, where each key and most defaults come from
 * string resources. List-style choices are stored as strings that hold an index and are parsed
 * with Integer.parseInt before being turned into an int or a Unit or Grid value. Numeric, boolean
 * and float settings are read directly. The setters each write one key and call commit.
 */
package net.calsavo.caramelle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

	private SharedPreferences sharedPrefs;
	/**
	 * Kept so that each getter and setter can resolve its preference key, and sometimes its
	 * default, from string resources at call time.
	 */
	private Context context;

	/**
	 * Returned by getMaxDistance when nothing is stored; that key is read with getInt, so a value
	 * stored there as a string would make getInt throw ClassCastException.
	 */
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
		String key = context.getString(R.string.settings_poi_max_distance_key);
		int settingDefault = MAX_DISTANCE_DEFAULT;
		int settingValue = sharedPrefs.getInt(key, settingDefault);
		return settingValue;
	}

	public int getMaxPOIs() {
		String key = context.getString(R.string.settings_poi_max_poi_key);
		String settingDefault = context.getString(R.string.settings_poi_max_poi_array_default);
		String settingValue = sharedPrefs.getString(key, settingDefault);
		// The list choice arrives as text, so an empty or non-numeric stored value throws
		// NumberFormatException here and in the other parsing getters.
		return Integer.parseInt(settingValue);
	}

	public int getMaxChannels() {
		String key = context.getString(R.string.settings_poi_max_channel_key);
		String settingDefault = context.getString(R.string.settings_poi_max_channel_array_default);
		String settingValue = sharedPrefs.getString(key, settingDefault);
		return Integer.parseInt(settingValue);
	}

	public Unit getUnit() {
		String key = context.getString(R.string.settings_poi_unit_key);
		String settingDefault = context.getString(R.string.settings_poi_unit_array_default);
		String settingValue = sharedPrefs.getString(key, settingDefault);
		// Only the index 1 maps to MILES; any other number, such as 0 or 3, gives METRIC.
		return Integer.parseInt(settingValue) == 1 ? Unit.MILES : Unit.METRIC;
	}

	public boolean getCamera() {
		String key = context.getString(R.string.settings_ar_camera_key);
		// Camera and altitude both count as enabled until the user turns them off.
		boolean settingDefault = true;
		boolean settingValue = sharedPrefs.getBoolean(key, settingDefault);
		return settingValue;
	}

	public boolean getAltitude() {
		String key = context.getString(R.string.settings_ar_altitude_key);
		boolean settingDefault = true;
		boolean settingValue = sharedPrefs.getBoolean(key, settingDefault);
		return settingValue;
	}

	public Grid getGrid() {
		String key = context.getString(R.string.settings_ar_grid_key);
		String settingDefault = context.getString(R.string.settings_ar_grid_array_default);
		String settingValue = sharedPrefs.getString(key, settingDefault);
		int settingPos = Integer.parseInt(settingValue);
		// Index 0 gives NONE and 2 gives POLAR; 1 and any other number, such as 7, fall through to
		// CARTESIAN.
		return settingPos == 0 ? Grid.NONE : settingPos == 2 ? Grid.POLAR : Grid.CARTESIAN;
	}

	public String getLastImportedURL() {
		String key = context.getString(R.string.settings_database_import_url_key);
		String settingDefault = "";
		String settingValue = sharedPrefs.getString(key, settingDefault);
		return settingValue;
	}

	public void setLastImportedURL(String url) {
		String key = context.getString(R.string.settings_database_import_url_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, url);
		// commit writes synchronously on the calling thread and returns a success flag that this
		// method does not use.
		editor.commit();
	}

	public String getVersion() {
		String key = context.getString(R.string.settings_version_key);
		String settingDefault = "";
		String settingValue = sharedPrefs.getString(key, settingDefault);
		return settingValue;
	}

	public void setVersion(String version) {
		String key = context.getString(R.string.settings_version_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, version);
		editor.commit();
	}

	/**
	 * Returned by getCalibration until setCalibration has stored a float under the calibration
	 * key.
	 */
	public static float CALIBRATION_DEFAULT = 33f;

	public float getCalibration() {
		String key = context.getString(R.string.settings_ar_calibration_key);
		float settingDefault = CALIBRATION_DEFAULT;
		float settingValue = sharedPrefs.getFloat(key, settingDefault);
		return settingValue;
	}

	public void setCalibration(float calibration) {
		String key = context.getString(R.string.settings_ar_calibration_key);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(key, calibration);
		editor.commit();
	}

}
