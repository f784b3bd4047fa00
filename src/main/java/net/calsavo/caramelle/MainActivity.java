/*
 * Shows the user's point-of-interest channels near the current location and starts the AR or list
 * views from them. On every resume it first checks whether the app version changed, and if so
 * offers to import demo POIs on a background thread. It then takes a quick location reading, loads
 * channels within the configured distance from the Database, trims them to the configured maximum
 * and builds the grid. If no fix was available, a second thread polls for up to 30 seconds and
 * reloads once a location arrives. The shared channels list backs the grid, the status line and
 * the button checks.
 */
package net.calsavo.caramelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import net.calsavo.caramelle.ar.Geolocation;
import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.Channel;

public class MainActivity extends Activity {
  /**
   * Number of polling attempts in refreshChannelsWhenLocated; with the 500 ms interval below, a
   * fix is awaited for at most 60 × 500 = 30000 ms.
   */
  public static final int LOADING_GEOLOCATION_CYCLES = 60;
  public static final int LOADING_GEOLOCATION_INTERVAL = 500;

	/**
	 * The only channel list; it is cleared and refilled in place, so the adapter, the status
	 * counts and checkChannels all read the same object.
	 */
	ArrayList<Channel> channels = null;

	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    // Must run before any setContentView call, which here happens only later in refreshChannels.
    requestWindowFeature(Window.FEATURE_NO_TITLE); 
    channels = new ArrayList<Channel>();
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  
	  // The version check runs before the refresh, so a freshly imported set is picked up by the
	  // refresh in the import handler rather than this one.
	  handleApplicationUpdate();
    refreshChannels();

  }  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
      case R.id.main_menu_refresh:
        refreshChannels();
        break;
      case R.id.main_menu_select_all:
        // Each channel is changed both in memory and in the database, so the grid and the stored
        // state agree before the adapter is rebuilt.
        Database db = new Database(this);
        for (int i = 0; i < channels.size(); i++) {
          channels.get(i).setActive(true);
          db.setChannelActive(channels.get(i).getId(), true);
        }
        db.finalize();
        setChannelsAdapter();
        break;
      case R.id.main_menu_select_none:
        db = new Database(this);
        for (int i = 0; i < channels.size(); i++) {
          channels.get(i).setActive(false);
          db.setChannelActive(channels.get(i).getId(), false);
        }
        db.finalize();
        setChannelsAdapter();
        break;
      case R.id.main_menu_settings:
          Intent i = new Intent(this, SettingsActivity.class);
          startActivity(i);
  		break;		  
		}
		return true;
	}
	
  /**
   * Compares the stored version with the running one; on a mismatch it shows a dialog whose OK
   * button imports the demo POIs.
   */
  public void handleApplicationUpdate() {
    Settings settings = new Settings(this);  
    
    String settingsVersion = settings.getVersion();
    String version = HelpActivity.getVersionName(this, MainActivity.class);

    
    // A first run also takes this branch whenever the stored version differs from the running one.
    if (version.contentEquals(settingsVersion) == false) {
      
      /*
       *  If we are coming with new version, import default pois.
       */
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.settings_version_title);
      builder.setMessage(R.string.settings_version_message);
      builder.setIcon(R.drawable.icon);
      builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        ProgressDialog loadingDialog;
        Handler handler;
        // The Handler is created here, on the UI thread, so handleMessage can touch views and
        // dismiss the dialog after the worker thread ends.
        public void onClick(DialogInterface dialog, int id) {
          handler = new Handler() { 
            @Override 
            public void handleMessage(Message msg) { 
              refreshChannels();
              loadingDialog.dismiss();
              // arg1 carries the number of imported POIs; 0 selects the "nothing imported" toast,
              // and for example 12 produces "12 " followed by the count message.
              int count = msg.arg1;
              if (count == 0) {
                Toast.makeText(MainActivity.this, R.string.toast_settings_database_import_url_0, Toast.LENGTH_SHORT).show();
              } else {
                String msg_str = count + " " + getResources().getString(R.string.toast_settings_database_import_url_1);
                Toast.makeText(MainActivity.this, msg_str, Toast.LENGTH_SHORT).show();
              }
            }
          };
          loadingDialog = ProgressDialog.show(MainActivity.this, "", "Importing demo data...", true);
          new Thread() { 
            public void run() { 
            int count = 0;
            try { 
              Database db = new Database(MainActivity.this);
              count = db.importPOI("http://demo-pois.example/gpx/demo.gpx");
              db.finalize();
            } finally { 
              Message msg = new Message();
              msg.arg1 = count;
              handler.sendMessage(msg);
            }
          }}.start();
        }
      });  
      AlertDialog alert = builder.create();
      alert.show();

      // The new version is stored as soon as the dialog is shown, whichever button is pressed, so
      // the prompt appears once per version.
      settings.setVersion(version);
      settings.setLastImportedURL("http://demo-pois.example/gpx/demo.gpx");
    }
  }
	
	/**
	 * Uses whatever location Geolocation has right after start, which may be null; the layout is
	 * chosen by whether any channels came back.
	 */
	public void refreshChannels() {
    Geolocation geolocation = new Geolocation();
    geolocation.start(this);
    Location currentLocation = geolocation.getLocation();
    geolocation.stop();
            
		channels.clear();  	
		loadChannels(currentLocation);
	
  	if (channels.size() == 0) {
      setContentView(R.layout.main_empty);
  	} else {
      setContentView(R.layout.main);
      filterChannels();
      setChannelsAdapter();
  	}		
  	// Buttons and status are set after setContentView because the views they look up belong to the
  	// layout just inflated.
  	setButtons();   	
  	setStatus(currentLocation, true);
  	 
  	// Without an immediate fix the status shows "loading" and the background poll takes over.
  	if (currentLocation == null) refreshChannelsWhenLocated();
	}
	
	/**
	 * starting separates "still waiting" (first pass) from "no fix after polling"
	 * (refreshChannelsWhenLocated) when the location is null.
	 */
	private void setStatus(Location currentLocation, boolean starting) {    
    TextView text_status_right = (TextView) findViewById(R.id.main_status_right);
    
    if (currentLocation == null && starting) {
      text_status_right.setText(R.string.view_main_container_status_loading);
    } else if (currentLocation == null) {
      text_status_right.setText(R.string.view_main_container_status_unknown);
    } else {
      // Shows the provider and accuracy, for example "gps ±12.0 m".
      String s = currentLocation.getProvider() + " \u00B1" + currentLocation.getAccuracy() + " m";
      text_status_right.setText(s);
     
      int count = 0;
      for (int i = 0; channels != null && i < channels.size(); i++) {
        int c = channels.get(i).getPoisCount();
        // A count of -1 is skipped so it does not lower the total.
        if (c != -1) count += c;
      }

      Settings settings = new Settings(this);
      int distance = settings.getMaxDistance();
      
      CharSequence text_0 = getResources().getString(R.string.view_main_container_status_poi_0);
      CharSequence text_1 = getResources().getString(R.string.view_main_container_status_poi_1);
      TextView text_status_left = (TextView) findViewById(R.id.main_status_left);     

      if (count == 0) {
        text_status_left.setText(text_0 + " " + distance + " m");
      } else {
        s = count + " " + text_1 + " " + distance + " m";
        text_status_left.setText(s);
      }   
    }
	}
	
	/**
	 * Loads channels within the configured distance into the shared list, then sorts them in
	 * descending order of Channel's own ordering, so filterChannels keeps the first max of that
	 * order.
	 */
	private void loadChannels(Location currentLocation) {
    Settings settings = new Settings(this);
    int distance = settings.getMaxDistance();
	
    Database db = new Database(this);
    db.loadChannels(currentLocation, distance, channels);
    db.finalize();
    Collections.sort(channels, Collections.reverseOrder());
	}
	
  /**
   * Polls on a worker thread and reports to a UI-thread handler, which stops the Geolocation and
   * reloads only when a location was found.
   */
  private void refreshChannelsWhenLocated() {
    final Geolocation geolocation = new Geolocation();
    geolocation.start(this);
    final Handler handler = new Handler() { 
      @Override public void handleMessage(Message msg) { 
        super.handleMessage(msg);
        Bundle b = msg.getData();
        Location newLocation = b.getParcelable("Location");
        geolocation.stop();
        if (newLocation != null) {
          channels.clear();   
          loadChannels(newLocation);
          if (channels.size() == 0) {
            setContentView(R.layout.main_empty);
          } else {
            setContentView(R.layout.main);
            filterChannels();
            setChannelsAdapter();
          }
          setButtons();
        }
        // Runs even when polling failed, then with null and starting false, so the status shows
        // "unknown" instead of "loading".
        setStatus(newLocation, false);
      }
    };
    new Thread() { 
      public void run() { 
      Location l = null;
      // Poll for a location fix, then report the result once
      try { 
        for (int i = 0; i < LOADING_GEOLOCATION_CYCLES; i++) {
          l = geolocation.getLocation();
          if (l == null) {
            sleep(LOADING_GEOLOCATION_INTERVAL);
          } else {
            break;
          }
        }
      } catch (InterruptedException e) { 
        e.printStackTrace();
      } finally { 
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putParcelable("Location", l);
        msg.setData(b);
        handler.sendMessage(msg);
      }
    }}.start();
  }
	
	private void filterChannels() {
	  /*
	   * Do not display all channels, just the first max channels
	   */
	  Settings settings = new Settings(this);
	  int max = settings.getMaxChannels();
		// Walks from the end so removals don't shift indices still to be visited; e.g. 10 channels
		// and max 6 deactivates and removes indices 9 down to 6, leaving 6.
		for (int i = channels.size() - 1; i >= 0; i--) {
		  if (i < max) break;
      Database db = new Database(this);
      // Removed channels are also stored as inactive, so they don't stay selected while hidden.
      db.setChannelActive(channels.get(i).getId(), false);
      db.finalize();
		  channels.remove(i);
		}
	}
	
	private void setChannelsAdapter() {
		GridView grid = (GridView) findViewById(R.id.main_channels);		
		// Clearing first makes the grid drop its old adapter before the new one over the refreshed
		// list is set.
		grid.setAdapter(null);		
		if (channels != null) {
			ChannelAdapter adapter = new ChannelAdapter(this, channels);
			grid.setAdapter(adapter);
		}		
	}
		
	private void setButtons() {
    Button button = (Button) findViewById(R.id.main_button1);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
      	if(checkChannels()) {
        Intent i = new Intent(MainActivity.this, ARactivity.class);
        startActivity(i);
      	} else {
            Toast.makeText(getApplicationContext(), R.string.toast_channels_inactive,	Toast.LENGTH_SHORT).show();
      	}
      }
    });
    
    button = (Button) findViewById(R.id.main_button3);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
      	if(checkChannels()) {
        Intent i = new Intent(MainActivity.this, ListActivity.class); 
        startActivity(i);
      	} else {
            Toast.makeText(getApplicationContext(), R.string.toast_channels_inactive, Toast.LENGTH_SHORT).show();
      	}
      }
    });    
	}
	
	/**
	 * True as soon as one channel is active; the AR and list screens open only then, otherwise a
	 * toast is shown.
	 */
	private boolean checkChannels() {
		boolean active = false;
		for (int i = 0; i < channels.size(); i++) {
			if(channels.get(i).getActive() == true) {
				active = true;
				break;
			}
		}
		return active;
	}

}
