/*
 * Full-screen landscape augmented-reality screen that stacks a virtual drawing surface, an
 * optional camera layer and an inflated text overlay in one FrameLayout. Orientation and
 * Geolocation are created once in onCreate, while the POIStoDraw set, renderer and all layers are
 * rebuilt in onResume and fed those two sensor objects. onPause stops both sensors, drops every
 * layer and finishes the activity, so each visit runs onCreate then onResume afresh.
 */
package net.calsavo.caramelle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.calsavo.caramelle.ar.CameraLayer;
import net.calsavo.caramelle.ar.Geolocation;
import net.calsavo.caramelle.ar.Orientation;
import net.calsavo.caramelle.ar.VirtualLayerRenderer;
import net.calsavo.caramelle.ar.VirtualLayerSurface;
import net.calsavo.caramelle.poi.POIStoDraw;

public class ARactivity extends Activity 
{	
	private Geolocation		geolocation;
	private Orientation		orientation;

	private FrameLayout		layout;
	private CameraLayer		layerCamera;
	private VirtualLayerSurface layerVirtual;
	
	private	POIStoDraw		pois;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
    	super.onCreate(savedInstanceState);
    	Log.d("AR","ARActivity onCreate");
    	
    	// Window features must be requested before any content view is set, and setContentView
    	// only happens later in onResume.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);             
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);    
		
		// Creat class
    	orientation		= new Orientation();
		// Kept across onResume calls, which pass these same instances to the renderer, the surface
		// and the POI set and then start them.
		geolocation		= new Geolocation();
    }
    
    public void onResume()
    {
    	super.onResume();
    
    	Log.d("AR","ARActivity onResume");
    	
    	Context context = this.getApplicationContext();
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	int w = display.getWidth();
    	int h = display.getHeight();
    	
    	// The width is forced to be the longer side so the layers are sized for landscape even if
    	// the display still reports a portrait size; 480 by 800 becomes w 800, h 480.
    	if ( w < h)
    	{
    		int t;
    		t = w;
    		w = h;
    		h = t;
    	}
    	
    	Settings pref_settings = new Settings(this);
    	
		pois = new POIStoDraw(geolocation, this);
		// The camera setting is read from the same Settings object here and at the addView below,
		// so layerCamera is only added when it was created.
		if(pref_settings.getCamera())
		{
			layerCamera = new CameraLayer(context);
		}
		try
		{
		    VirtualLayerRenderer renderer = new VirtualLayerRenderer(this,orientation,pois);
		    layerVirtual	= new VirtualLayerSurface(this,renderer,geolocation);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	View layerInformations =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.ar, null);
    	
    	layout	= new FrameLayout(getApplicationContext());
    	    	
    	// Children of a FrameLayout are stacked in add order, with later ones drawn above earlier
    	// ones, so the text overlay goes last.
    	layout.addView(layerVirtual, w, h);		    	
    	
    	if(pref_settings.getCamera())
		{
    		layout.addView( layerCamera, w, h);
    	}
    	// Draw Text infos
		layout.addView( layerInformations, w, h);

		// SET Layout
		setContentView(layout);
    	
    	// These views live in the inflated ar layout, so they can only be found after
    	// setContentView has attached it.
    	TextView statusTextTop = (TextView) findViewById(R.id.ar_status_top);
    	TextView statusTextLeft = (TextView) findViewById(R.id.ar_status_left);
    	TextView statusTextRight = (TextView) findViewById(R.id.ar_status_right);    	   	
    	// Orientation services
    	orientation.start(context, statusTextTop);
    	
    	// Start the GPS Service   	
    	geolocation.start(this.getApplicationContext(), statusTextRight);
    	
    	layerVirtual.setStatus(statusTextLeft);
    } 
    
    public void onPause() 
    {
    	super.onPause();
    	
    	// Sensors are stopped before the layers they feed are dropped; finish() then ends the
    	// activity so it is not resumed later.
    	orientation.stop();
    	geolocation.stop();
    	    	
    	layerVirtual.destroyDrawingCache();
    	
    	layout.removeAllViews();
    	layout		= null;
    	layerCamera	= null;
    	layerVirtual= null;
    	
    	pois        = null;
    	
    	Runtime.getRuntime().gc();
    	
    	finish();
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
		 switch (item.getItemId()) {		 
		 // Refresh is forwarded to the POI set built in onResume.
		 case R.id.view_menu_refresh:
			pois.refreshNow();
		    break;		 
		 }
		return true;
	}

}
