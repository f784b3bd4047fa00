/*
 * Settings screen inflated from a preference resource, where setPreferences gives each clickable
 * preference an action: importing POIs from a URL or a picked file, adding one POI through a form,
 * clearing the database, showing counts, editing a calibration angle, and opening help. The two
 * imports run on a worker thread and report the imported count through a Handler created on the UI
 * thread, which dismisses a progress dialog and shows a toast. File import takes two steps: the
 * picker is started for a result, and onActivityResult passes the returned path to
 * importPOIfromFile. Database actions open a Database for a single call and then call finalize on
 * it.
 */
package net.calsavo.caramelle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.Channel;
import net.calsavo.caramelle.poi.POIdatabase;

public class SettingsActivity extends PreferenceActivity  {
	
	/**
	 * Request code given to startActivityForResult for the file picker and matched in
	 * onActivityResult to recognise its answer.
	 */
	private final static int REQUEST_PICK_FILE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setPreferences, since findPreference returns null for keys not yet
		// inflated and the listener calls below would then throw.
		addPreferencesFromResource(R.layout.settings);
		
		setPreferences();
		
	}
	
    /**
     * Each block finds a preference by the key held in a string resource and attaches a click
     * listener; every listener returns false after starting its dialog or activity.
     */
    private void setPreferences() {
    	
    	// Database: import the POIs from a URL
    	CharSequence importUrlKey = getResources().getString(R.string.settings_database_import_url_key);
    	Preference importUrl = findPreference(importUrlKey);
    	importUrl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
    		// Kept as fields so the OK listener, the Handler and the worker thread, which all run
    		// after this click, can reach them; a new click reassigns all four.
    		private EditText input;
    		private Settings settings;
    		private Handler handler;
    		private ProgressDialog loadingDialog;
    		
    		public boolean onPreferenceClick(Preference preference) {
    			
    			settings = new Settings(SettingsActivity.this);
    			
    			// Opening a dialog where the user can specify the URL to be parsed
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				input = new EditText(SettingsActivity.this);
				// Pre-filled with the URL stored by the worker thread on the previous import.
				input.setText(settings.getLastImportedURL());
				builder.setView(input);
				builder.setTitle(R.string.settings_database_import_url_title);
				builder.setMessage(R.string.settings_database_import_url_dialog);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					
				       public void onClick(DialogInterface dialog, int id) {
			        	   
				           // Prepare to receive a message from the thread that will import the POIs
				    	   handler = new Handler() {
				   			
				   			public void handleMessage(Message message) {
				   				
				   				// loadingDialog is assigned just after this handler is built but
				   				// before the thread starts, so it is set by the time a message
				   				// arrives.
				   				loadingDialog.dismiss();	// Dismiss the progression dialog
				   				
				   				int count = message.arg1;
				    	   		
					   			// Concatenate the dialog text to insert data
				    	   		if(count == 0){
				    	   			Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_import_url_0,
				    	    				Toast.LENGTH_SHORT).show();
				    	   		}else{
					   				// Each insert at index 0 puts text in front, so the pieces
					   				// appear in reverse order: with count 12 the result is "12 "
					   				// followed by the resource text.
					   				StringBuilder textDialog = new StringBuilder();
					   				textDialog.insert(0, getResources().getString(R.string.toast_settings_database_import_url_1));
					   				textDialog.insert(0, " ");
					   				textDialog.insert(0, count);
				    	   			Toast.makeText(SettingsActivity.this, textDialog,
				    	    				Toast.LENGTH_SHORT).show();
				    	   		}
				   				
				   			}
						   
				    	    };
				    	    
					    	   CharSequence msgProgress = getResources().getString(R.string.settings_database_import_url_progress);
				    	       // Indeterminate progress dialog with an empty title; only the
				    	       // handler dismisses it.
				    	       loadingDialog = ProgressDialog.show(SettingsActivity.this, "", msgProgress, true);
				    	    
					    	   // The import runs off the UI thread; the URL is read from the
					    	   // EditText when the thread runs, not when OK is pressed.
					    	   new Thread() {
					    		   public void run(){
					    			   
					    			   int count = 0;
					    			   
					    			   // The finally block sends a message whether or not
					    			   // importPOI throws; count stays 0 in the failing case, so
					    			   // the progress dialog is still dismissed and the "zero
					    			   // imported" toast is shown.
					    			   try {
					    				   String url = input.getText().toString().trim();
						    			   // Stored before importing, so the URL is remembered
						    			   // even when the import brings nothing.
						    			   settings.setLastImportedURL(url);
						    			   Database database = new Database(SettingsActivity.this);
						    			   count = database.importPOI(url);
						    			   database.finalize();
					    			   } finally {
						    			   Message message = new Message();
						    			   message.arg1 = count;
						    			   handler.sendMessage(message);	// Send a message to the handler
					    			   }
					    		   }
					    	   }.start();
				    	   
			        	}
			       });
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
			    });
				AlertDialog alert = builder.create();
				alert.show();
				
    			return false;
    		}
    	});
    	
    	// Database: import the POIs from a file
    	CharSequence importFileKey = getResources().getString(R.string.settings_database_import_file_key);
    	Preference importFile = findPreference(importFileKey);
    	importFile.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
        		
    			// Opening the file picker
    			Intent intent = new Intent(SettingsActivity.this, FilePickerActivity.class);
        		// Accepted extensions go to the picker as an ArrayList extra, which putExtra
        		// accepts as Serializable, under the key accepted_file_extensions.
        		ArrayList<String> extensions = new ArrayList<String>();
        		extensions.add(".gpx");
        		extensions.add(".xml");
        		intent.putExtra("accepted_file_extensions", extensions);
        		// The chosen file comes back later through onActivityResult with
        		// REQUEST_PICK_FILE; nothing is imported here.
        		startActivityForResult(intent, REQUEST_PICK_FILE);
    			
    			return false;
    		}
    	});
    	
    	// Database: add a custom POI
    	CharSequence addKey = getResources().getString(R.string.settings_database_add_key);
    	Preference add = findPreference(addKey);
    	add.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
    		// Field so the button listeners can read the form views and dismiss it; a fresh dialog
    		// is built on every click.
    		Dialog dialog;
    		
    		public boolean onPreferenceClick(Preference preference) {
    			
    			// Preparing the dialog (based on the layout)
            	dialog = new Dialog(SettingsActivity.this, android.R.style.Theme);
            	dialog.setContentView(R.layout.settings_add_poi);
            	dialog.setTitle(R.string.settings_database_add_title);
            	dialog.setCancelable(true);
            	
        		// Set up the "OK" button in the dialog
            	Button okButton = (Button)dialog.findViewById(R.id.add_poi_button_ok);
            	okButton.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {
        				
        				// Getting variables from the layout
        				EditText textName = (EditText)dialog.findViewById(R.id.add_poi_name);
        				String name = textName.getText().toString().trim();
        				EditText textDesc = (EditText)dialog.findViewById(R.id.add_poi_desc);
        				String desc = textDesc.getText().toString().trim();
        				EditText textUrl = (EditText)dialog.findViewById(R.id.add_poi_url);
        				String url = textUrl.getText().toString().trim();
        				
        				// Outcome code read below: -2 for missing name or unparsable input, -1 is
        				// shown as the database error, any other value as success.
        				long id;
        				
            			// OK button is pressed, save the POI in the database
            			try {
	            			EditText textLat = (EditText)dialog.findViewById(R.id.add_poi_lat);
	            			String strLat = textLat.getText().toString().trim(); 
	            			// Latitude and longitude are required: an empty or non-numeric field
	            			// makes parseDouble throw, the catch sets id to -2, and the parameter
	            			// toast is shown.
	            			double lat = Double.parseDouble(strLat);
	            			EditText textLon = (EditText)dialog.findViewById(R.id.add_poi_lon);
	            			String strLon = textLon.getText().toString().trim();
	            			double lon = Double.parseDouble(strLon);
	            			EditText textAlt = (EditText)dialog.findViewById(R.id.add_poi_alt);
	            			String strAlt = textAlt.getText().toString().trim();
	            			// Altitude is optional and defaults to 0 when the field is left empty;
	            			// a non-empty non-numeric value still throws.
	            			double alt = 0;
	            			if (!strAlt.contentEquals("")){
	            				alt = Double.parseDouble(strAlt);
	            			}
	
	            			// Saving the POI into the database, unless it has no name
	            			POIdatabase poi = new POIdatabase(-1, name, desc, url, -1, Channel.MY_CHANNEL_NAME, lat, lon, alt);
	            			Database database = new Database(SettingsActivity.this);
	            			// An empty name skips the database call entirely, but coordinates were
	            			// parsed first, so bad coordinates and an empty name both end in -2.
	            			id = name.equalsIgnoreCase("") ? -2 : database.addPOI(poi);
	            			database.finalize();
            			}catch (Exception e){
            				id = -2;
            			}
            			
            			// Giving feedback to the user if something's wrong
            			if (id == -2 || name.equalsIgnoreCase("")){
            				Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_add_0_param,
        		    				Toast.LENGTH_SHORT).show();
            			}else if(id == -1){
            				Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_add_0_database,
        		    				Toast.LENGTH_SHORT).show();
            			}else{
            				Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_add_1,
        		    				Toast.LENGTH_SHORT).show();
            				dialog.dismiss();
            			}
            				                			
        			}
        		});
            	
        		// Set up the "Cancel" button in the dialog
        		Button cancelButton = (Button)dialog.findViewById(R.id.add_poi_button_cancel);
        		cancelButton.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {  
        				dialog.dismiss();
        			}
        		});
            	
            	// Finally display the dialog
            	dialog.show();
    			
    			return false;
    		}
    	});
    	
    	// Database: delete everything from the database
    	CharSequence clearDatabaseKey = getResources().getString(R.string.settings_database_clear_key);
    	Preference clearDatabase = findPreference(clearDatabaseKey);
    	clearDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(R.string.settings_database_clear_title);
    			builder.setMessage(R.string.settings_database_clear_dialog);
    			builder.setIcon(R.drawable.icon);
    			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    				
    			       public void onClick(DialogInterface dialog, int id) {
    			    	   
    			    	   // Runs synchronously on the UI thread once the user confirms; count is
    			    	   // whatever removeAll returns.
    			    	   Database database = new Database(SettingsActivity.this);
    			    	   int count = database.removeAll();
    			    	   database.finalize();
    			    	   
    			    	   if(count == 0){
    			    		   Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_clear_0,
        			    				Toast.LENGTH_SHORT).show();
    			    	   }else{
    				   			// Same reverse insertion as the import toast: count, a space, then
    				   			// the resource text.
    				   			StringBuilder textDialog = new StringBuilder();
    				   			textDialog.insert(0, getResources().getString(R.string.toast_settings_database_clear_1));
    				   			textDialog.insert(0, " ");
    				   			textDialog.insert(0, count);
        			    		Toast.makeText(SettingsActivity.this, textDialog,
        			    				Toast.LENGTH_SHORT).show();
        			    	}   		
    			    	   
    			       }
    			       
    			   	});
    			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    		    });
    			AlertDialog alert = builder.create();
    			alert.show();
    			
    			return false;
    		}
    	});
    	
    	// Database: display some statistics about the database (number of POIs and channels)
    	CharSequence infoDatabaseKey = getResources().getString(R.string.settings_database_info_key);
    	Preference infoDatabase = findPreference(infoDatabaseKey);
    	infoDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			
    			// Getting statistics from the database
    			Database database = new Database(SettingsActivity.this);
    			// Both counts are read before the message text is built.
    			int countPOIs = database.getPOIsCount();
    			int countChannels = database.getChannelsCount();
    			database.finalize();

    			// Concatenate the dialog text to insert data
    			StringBuilder text = new StringBuilder();
    			text.insert(0, countPOIs);
    			text.insert(0, " ");
    			text.insert(0, getResources().getString(R.string.settings_database_info_dialog_poi));
    			text.append("\n");
    			text.append(getResources().getString(R.string.settings_database_info_dialog_channels));
    			text.append(" ");
    			text.append(countChannels);
    			
    			// Opening the dialog with the text built with the data got from the database
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(R.string.settings_database_info_title);
    			builder.setMessage(text);
    			builder.setIcon(R.drawable.icon);
    			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    				
    			       public void onClick(DialogInterface dialog, int id) {
    			    	   
    			       }
    			       
    			   	});
    			AlertDialog alert = builder.create();
    			alert.show();
    			
    			return false;
    		}
    	});

    	// Augmented Reality: calibrate the device inclination
    	CharSequence calibrationKey = getResources().getString(R.string.settings_ar_calibration_key);
    	Preference calibration = findPreference(calibrationKey);
    	calibration.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		private EditText input;
    		private Settings settings;
    		public boolean onPreferenceClick(Preference preference) {
    			settings = new Settings(SettingsActivity.this);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				input = new EditText(SettingsActivity.this);
				// String concatenation turns the stored float into text, for example 15.0.
				input.setText("" + settings.getCalibration());
				builder.setView(input);
				builder.setTitle(R.string.settings_ar_calibration_title);
				builder.setMessage(R.string.settings_ar_calibration_dialog);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					
				       public void onClick(DialogInterface dialog, int id) {
				    	   
				    	   try {
				    		   
				    		   String valStr = input.getText().toString().trim();
				    		   // Input that does not parse, such as "abc", throws and reaches the
				    		   // catch below, which shows the value error toast.
				    		   float val = Float.parseFloat(valStr);
				    		   // Only values from 0 to 90 inclusive are saved; anything outside
				    		   // shows the range toast and leaves the stored calibration
				    		   // unchanged.
				    		   if(val < 0 || val > 90){
				    			   String msg = getResources().getString(R.string.toast_settings_calibration_error_number);
				    			   Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
				    		   }else{
				    			   settings.setCalibration(val);
				    		   }
				    		   
				    	   }catch(Exception e){
				    		   String msg = getResources().getString(R.string.toast_settings_calibration_error_value);
			    			   Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
				    	   }
				    	   
			        }
			       
			   	});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
			    });
				AlertDialog alert = builder.create();
				alert.show();
				
    			return false;
    		}
    	});
    	
    	// Help
    	CharSequence helpKey = getResources().getString(R.string.settings_other_help_key);
    	Preference help = findPreference(helpKey);
    	help.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			
    			Intent i = new Intent(SettingsActivity.this, HelpActivity.class);
    			startActivity(i);
    			
    			return false;
    		}
    	});
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	
    	// Cancelled or failed results are ignored, and request codes other than REQUEST_PICK_FILE
    	// fall through the switch.
    	if(resultCode == RESULT_OK){

    		switch(requestCode){
    		case REQUEST_PICK_FILE:
    			// Without a file_path extra nothing happens and no progress dialog is shown.
    			if(data.hasExtra("file_path")){
    				File file = new File(data.getStringExtra("file_path"));
    				importPOIfromFile(file);
	            }
    			break;
    		}
    	}
    }
    
    /**
     * Same flow as the URL import, but handler and dialog are final locals captured by the thread,
     * and no path is saved to Settings.
     */
    private void importPOIfromFile(final File file) {

		// Prepare to receive a message from the thread that will import the POIs
		CharSequence msgProgress = getResources().getString(R.string.settings_database_import_url_progress);
	    // Shown before the handler exists, which is fine here because the final local is set
	    // before the thread can post a message; it reuses the URL import progress text and toasts.
	    final ProgressDialog loadingDialog = ProgressDialog.show(SettingsActivity.this, "", msgProgress, true);
	    
	    final Handler handler = new Handler() {
			
			public void handleMessage(Message message) {
				
				loadingDialog.dismiss();	// Dismiss the progression dialog
				
				int count = message.arg1;
	    		
		   			// Concatenate the dialog text to insert data
	    		if(count == 0){
	    			Toast.makeText(SettingsActivity.this, R.string.toast_settings_database_import_url_0,
	    	    				Toast.LENGTH_SHORT).show();
	    		}else{
	   				StringBuilder textDialog = new StringBuilder();
	   				textDialog.insert(0, getResources().getString(R.string.toast_settings_database_import_url_1));
	   				textDialog.insert(0, " ");
	   				textDialog.insert(0, count);
	    			Toast.makeText(SettingsActivity.this, textDialog,
	    	    				Toast.LENGTH_SHORT).show();
	    		}
	   				
	   			}
			   
    	    };
    	    
	    	   new Thread() {
	    		   public void run(){
	    			   
	    			   int count = 0;
	    			   
	    			   // As with the URL import, the finally block always posts the count, 0 if
	    			   // importPOI throws, so the progress dialog never stays on screen.
	    			   try {
		    			   Database database = new Database(SettingsActivity.this);
		    			   count = database.importPOI(file);
		    			   database.finalize();
	    			   } finally {
		    			   Message message = new Message();
		    			   message.arg1 = count;
		    			   handler.sendMessage(message);	// Send a message to the handler
	    			   }
	    		   }
	    	   }.start();
		
    }

}
