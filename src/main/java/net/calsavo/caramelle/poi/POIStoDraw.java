/*
 * Keeps the list of nearby POIs and their meshes, and refreshes them on background threads as the
 * device moves. refresh starts one thread that reloads POIs from the database and one that
 * recomputes each mesh's position, scale, rotation and texture. Both handlers are synchronized, so
 * they never overlap, but either may run first. Each runs only when the fix has moved past its
 * distance threshold and its timeout has elapsed, and it announces start and end to the GL surface
 * view; the getters hand out the live collections.
 */
package net.calsavo.caramelle.poi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import net.calsavo.caramelle.Settings;
import net.calsavo.caramelle.ar.Geolocation;
import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.mesh.MeshGroup;
import net.calsavo.caramelle.message.MessageHandler;
import net.calsavo.caramelle.message.MessageType;

public class POIStoDraw
{
	private Geolocation geolocation;

	private Context context;

	private MeshGroup meshes;
	private ArrayList<POI> pois = null;

	private Location lastLocationNearby;
	private Location lastLocationDraw;
	private long lastTimeNearby = 0;
	private long lastTimeDraw = 0;

	public static final float POI_DIST_SIZE_COEFICIENT = 0.2f;
	public static final int REFRESH_NEARBY_DIST = 100;
	public static final int REFRESH_NEARBY_TIMEOUT = 45000; /* 45 sec */
	public static final int REFRESH_DRAW_DIST = 20;
	public static final int REFRESH_DRAW_TIMEOUT = 15000; /* 15 sec */
	
	public POIStoDraw(Geolocation geolocation, Context context)
	{
		this.geolocation = geolocation;

		this.context = context;

		pois = new ArrayList<POI>();
		meshes = new MeshGroup();

		lastLocationNearby = new Location(LocationManager.PASSIVE_PROVIDER);
		lastLocationDraw = new Location(LocationManager.PASSIVE_PROVIDER);
	}

	public boolean checkSignal()
	{
		return (geolocation.getLocation() != null);
	}
	
	public void refresh()
	{
		Thread threadHandleNearby = new Thread(new Runnable() {
			public void run() {
				handleNearby();
			}
		});
		Thread threadHandleDrawPosition = new Thread(new Runnable() {
			public void run() {
				handleDrawPosition();
			}
		});
		
        threadHandleNearby.start();
        threadHandleDrawPosition.start();
	}

	/**
	 * Clearing both stored fixes and times lets the next checks pass: distance is measured from
	 * 0°,0° and elapsed time from the epoch.
	 */
	public synchronized void refreshNow()
	{
		lastLocationNearby.reset();
		lastLocationDraw.reset();
		lastTimeNearby = 0;
		lastTimeDraw = 0;
		refresh();
	}

	private synchronized void handleDrawPosition()
	{
		final Location currentLocation = geolocation.getLocation();
		final boolean greaterDistance = checkDistanceGreater(currentLocation, lastLocationDraw, REFRESH_DRAW_DIST);
		final long deltaTime = System.currentTimeMillis() - lastTimeDraw;
		// Both conditions are needed: moving 30 m after 10 s, or waiting 60 s without moving 20 m,
		// skips the redraw; a null fix also skips it.
		if (!greaterDistance || deltaTime < REFRESH_DRAW_TIMEOUT) return;

		MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.HANDLE_DRAW_POSITION_START, null);
		
		Log.d("AR", "Thread start handleDrawPosition(): generating textures");
		
		lastLocationDraw.set(currentLocation);
		lastTimeDraw = System.currentTimeMillis();

		Settings settings = new Settings(context);
		final int maxDistance = settings.getMaxDistance();
		final boolean altitudeMode = settings.getAltitude();
		
		Iterator<POI> poisIterator = pois.iterator();
		
		double lat = geolocation.getLocation().getLatitude();
		double lon = geolocation.getLocation().getLongitude();
		double alt = geolocation.getLocation().getAltitude();
		
		while (poisIterator.hasNext())
		{
			// The cast requires every loaded POI to be a POIdefault.
			final POIdefault poi = (POIdefault)poisIterator.next();
			float distance = poi.getDistanceFromLocation(currentLocation);
			float bearing = poi.getBearing(currentLocation);

			// poiscale is proportional to distance, so a POI at 0 m would shrink to nothing; 0.1
			// keeps it visible.
			if (distance == 0) distance = 0.1f;

			// size equals 1 - distance/(2*maxDistance): with maxDistance 1000 and distance 500,
			// size is 0.75 and poiscale is 500*0.75*0.2 = 75. Scale divided by distance falls from
			// 0.2 near the device to 0.1 at maxDistance.
			final float size = 1.0f - 1.0f / ((2 * maxDistance) / distance);
			final float poiscale = distance * size * POI_DIST_SIZE_COEFICIENT;
			
			// Altitude is used only when the setting is on and the fix comes from GPS.
			if (altitudeMode && geolocation.getLocation().getProvider().contentEquals(LocationManager.GPS_PROVIDER))
				poi.setDrawPosition(lat, lon, alt, poiscale);
			else
				poi.setDrawPosition(lat, lon, poiscale);
			
			poi.setDrawScale(poiscale);
			poi.setDrawRotation(-bearing);

			poi.setBitmap(context.getResources(), poi.getName(), (int)distance);
		}
		Log.d("AR", "Thread end handleDrawPosition(): generating textures");
		
		MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.HANDLE_DRAW_POSITION_END, pois.size());
	}
		
	private synchronized void handleNearby()
	{
		final Location currentLocation = geolocation.getLocation();
		final boolean greaterDistance = checkDistanceGreater(currentLocation, lastLocationNearby, REFRESH_NEARBY_DIST);
		long deltaTime = System.currentTimeMillis() - lastTimeNearby;
		
		// Reloading needs both a move of over 100 m and 45 s since the last load.
		if (!greaterDistance || deltaTime < REFRESH_NEARBY_TIMEOUT) return;

		MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.HANDLE_NEARBY_START, null);
		
		Log.d("AR", "Thread start handleNearby(): loading POI");
					  
		lastLocationNearby.set(currentLocation);
		lastTimeNearby = System.currentTimeMillis();

		Settings settings = new Settings(context);
		final int distance = settings.getMaxDistance();
		final int maxPOIs = settings.getMaxPOIs();
		
		meshes.clear();
		pois.clear();
		
		Database database = new Database(context);
		database.loadPOIs(currentLocation, distance, pois, meshes, context.getResources());
		database.finalize();
		
		filterPOIs(maxPOIs);
		
		// Resetting the draw state makes the next handleDrawPosition place the newly loaded POIs
		// instead of waiting for its own thresholds.
		lastLocationDraw.reset();
		lastTimeDraw = 0;
		Log.d("AR", "Thread end handleNearby(): loading POI");
		MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.HANDLE_NEARBY_END, pois.size());
	}
	
	private void filterPOIs(int max)
	{
		// ak je v zozname viac ako maximum POIs, odstran ostatne
		
		for (int i = (pois.size() - 1); pois.size() == meshes.size(); i--)
		{
			if (i < 0 || i < max) break;
			
			pois.remove(i);
			meshes.remove(i);
		}
	}
	
	private boolean checkDistanceGreater(Location currentLocation, Location lastLocation, float meters)
	{
		boolean result = false;

		// Without a fix, no refresh is triggered.
		if (currentLocation == null)
		{
			result = false;
		}
		else												/* already connected => data are available! */
		{
			float distance = currentLocation.distanceTo(lastLocation);

			if (distance > meters) result = true;
		}
		
		return result;
	}

	public MeshGroup getMeshes()
	{
		return meshes;
	}
	
	public ArrayList<POI> getPOIS() {
		return this.pois;
	}
}
