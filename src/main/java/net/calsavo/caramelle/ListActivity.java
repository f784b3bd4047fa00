/*
 * Screen that lists nearby POIs from the local Database, limited by the radius and count in
 * Settings. refreshPOI shows a loading layout and progress dialog, starts a Geolocation and a
 * worker thread; run waits for a fix, loads and trims the pois list, then hands the Location to
 * the Handler. The Handler, on the UI thread, shows the list or an empty layout, updates the
 * status line, stops the Geolocation and dismisses the dialog. The pois list is filled by the
 * worker and read by the UI only after that message arrives.
 */
package net.calsavo.caramelle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.calsavo.caramelle.ar.Geolocation;
import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.POIdatabase;

public class ListActivity extends Activity implements Runnable
{
	
	private ArrayList<POIdatabase> pois;
	private Handler handler;
	private ProgressDialog loadingDialog;
	
	Geolocation geolocation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.pois		= new ArrayList<POIdatabase>();
		
		try
		{
			refreshPOI();
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.view_menu_refresh:
				try {
					refreshPOI();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		return true;
	}
	
	public void refreshPOI()
	{
		setContentView(R.layout.list);
		setStatus(null, true);
		
		// Created here on the UI thread so handleMessage runs there; it must be assigned before
		// the worker starts because run sends to it.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				super.handleMessage(message);
			
				Location currentLocation = message.getData().getParcelable("Location");
				
				if (pois.size() > 0)
				{
					setView(currentLocation);
				}
				else
				{
					setContentView(R.layout.list_empty);
				}
				setStatus(currentLocation, false);
				
				// Each Geolocation lives for one refresh only; the next refreshPOI creates a new
				// one.
				geolocation.stop();
				geolocation = null;
				
				loadingDialog.dismiss();
			}
		};
		
		// A refresh still polling is ended; its worker sees that it was replaced and sends nothing.
		if (geolocation != null)
			geolocation.stop();
		geolocation = new Geolocation();
    	geolocation.start(this.getApplicationContext());
		
    	loadingDialog = ProgressDialog.show(this, "", getString(R.string.view_list_poi_loading), true, true);
		
		Thread thread = new Thread(this);
		thread.start();
	}
	
	private void setStatus(Location currentLocation, boolean loading)
	{
		TextView statusRight = (TextView) findViewById(R.id.list_status_right);
		
		// With no location the right status reads loading while a refresh is pending and unknown
		// afterwards; otherwise it shows provider and accuracy, e.g. "gps ±12.0 m", and the left
		// status shows the POI count and search radius.
		if (currentLocation == null && loading)
		{
			statusRight.setText(R.string.view_main_container_status_loading);
		}
		else if (currentLocation == null)
		{
			statusRight.setText(R.string.view_main_container_status_unknown);
		}
		else
		{
			statusRight.setText(currentLocation.getProvider() + " \u00B1" + currentLocation.getAccuracy() + " m");
			
			int count = 0;
			if (pois != null)
				count = pois.size();
			
			Settings settings = new Settings(this);
			int distance = settings.getMaxDistance();
			
			CharSequence poi_0 = this.getResources().getString(R.string.view_main_container_status_poi_0);
			CharSequence poi_1 = this.getResources().getString(R.string.view_main_container_status_poi_1);
			
			TextView statusLeft = (TextView) findViewById(R.id.list_status_left);
			
			if (count == 0)
			{
				statusLeft.setText(poi_0 + " " + distance + " m");
			}
			else
			{
				statusLeft.setText(count + " " + poi_1 + " " + distance + " m");
			}
		}
	}

	/**
	 * Trims the list to its first max entries by removing from the end; with 10 POIs and max 6,
	 * indices 9 down to 6 are removed, and a max at or above the size removes nothing.
	 */
	private void filterPOIs(int max)
	{
		for (int i = pois.size()-1; i >= 0; i--)
		{
			if (i < max)
				break;
			
			pois.remove(i);
		}
	}
	
	public void run()
	{
		Location currentLocation = null;
		int locationLoops = 0;
		// This refresh's Geolocation; a later refreshPOI replaces the field.
		Geolocation geolocation = this.geolocation;
		
		try
		{
			// Polls for a fix up to 60 times, 500 ms apart, so about 30 seconds; if none arrives
			// currentLocation stays null and is still passed on.
			while (locationLoops++ < MainActivity.LOADING_GEOLOCATION_CYCLES)
			{
				currentLocation = geolocation.getLocation();
				
				if (currentLocation != null)
					break;
				
				Thread.sleep(MainActivity.LOADING_GEOLOCATION_INTERVAL);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (geolocation != this.geolocation)
			return;
			
		Settings settings = new Settings(this);
		int distance      = settings.getMaxDistance();
		int maxPOIs       = settings.getMaxPOIs();
		
		// Cleared first so each refresh replaces the previous results instead of adding to them.
		pois.clear();
		
		Database database = new Database(this);

		database.loadPOIs(currentLocation,distance,pois);
		database.finalize();
		
		filterPOIs(maxPOIs);
		
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		
		b.putParcelable("Location", currentLocation);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	private void setView(Location location)
	{
		Context context = getApplicationContext();
		ListView list   = (ListView) findViewById(R.id.list);
		
		list.setAdapter(null);
		
		if (pois != null)
		{
			POIadapter adapter = new POIadapter(this,context,pois,location);
			list.setAdapter(adapter);
		}
	}
	
}
