/*
 * Tracks the device position for the AR view. start picks the best enabled location provider and
 * registers a listener. Each fix it receives overwrites one stored Location, which getLocation
 * returns and which is null until the first fix arrives. Fixes can also refresh an optional
 * TextView, and provider events raise short toasts. stop uses the manager and listener that start
 * creates, so start must run first.
 */
package net.calsavo.caramelle.ar;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import net.calsavo.caramelle.R;

public class Geolocation
{

	private LocationManager locationManager;
	private LocationListener listener;
	private Location location = null;

	private TextView statusInfo;

	private static final float EARTH_RADIUS = 6378137.0f;  // meters (Geodesy datum WGS84)
	private static final float EARTH_CIRCUMFERENCE = 2.0f * (float) Math.PI * EARTH_RADIUS;
	/**
	 * One degree of arc along the WGS84 equator: 2π × 6378137 m ≈ 40075017 m, divided by 360 gives
	 * about 111319 m per degree; METERS_TO_DEGREES is its reciprocal.
	 */
	public static final float DEGREES_TO_METERS = EARTH_CIRCUMFERENCE / 360.0f;
	public static final float METERS_TO_DEGREES = 360.0f / EARTH_CIRCUMFERENCE;

	
	public void start( final Context context )
	{
		start(context, null);
	}


	public void start( final Context context, TextView statusInfo )
	{
		this.statusInfo = statusInfo;

		listener = new LocationListener() 
		{
			public void onLocationChanged(Location fix)
            {
                Log.v("AR", "Location Changed");
                location = fix;
                statusInfo();
			}

			public void onProviderDisabled(String provider)
			{
			}

			public void onProviderEnabled(String provider)
			{
				Log.v("AR", "Enabled");
				Toast.makeText( context, provider.toUpperCase() + " Enabled", Toast.LENGTH_SHORT).show();
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				switch (status) 
				{
					case LocationProvider.OUT_OF_SERVICE:
                        Log.v("AR", "Status Changed: Out of Service");
						Toast.makeText(context, "Status Changed: Out of Service",
						Toast.LENGTH_SHORT).show();
						break;
					case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        Log.v("AR", "Status Changed: Temporarily Unavailable");
						Toast.makeText(context, "Status Changed: Temporarily Unavailable",
						Toast.LENGTH_SHORT).show();
						break;
					case LocationProvider.AVAILABLE:
                        Log.v("AR", "Status Changed: Available");
						Toast.makeText(context, "Status Changed: Available",
						Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		
		// Prefer GPS, then network, otherwise the passive provider
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Passive is the fallback: it only receives fixes that other location requests trigger, so
		// with GPS and network both off the first position may be slow to come.
		String provider = LocationManager.PASSIVE_PROVIDER;
		if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
		    provider = LocationManager.GPS_PROVIDER;
		else if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
			provider = LocationManager.NETWORK_PROVIDER;

		// At most one update per second, and only after at least 10 m of movement. Callbacks are
		// delivered through the calling thread's Looper, so start must run on a thread that has
		// one.
		locationManager.requestLocationUpdates(provider, 1000, 10, listener);

		Log.d("AR", "Geolocation registerListener");
	}
	

	public void stop()
	{
		Log.d("AR", "Geolocation removeUpdates");
		locationManager.removeUpdates(listener);
	}
	

	private void statusInfo()
	{
		if ( statusInfo != null )
		{
			if (location == null) {
				statusInfo.setText(R.string.view_main_container_status_loading);
			}
			else {
				// Shows the provider name and the fix's accuracy radius, e.g. "gps ±5.0 m".
				statusInfo.setText(location.getProvider() + " \u00b1" + location.getAccuracy() + " m");
			}
		}
    }
	
	
	public Location getLocation() {
		return location;
	}
}
