/*
 * Describes a geographic point of interest and places its mesh in a local scene centred on the
 * device. Coordinates are fixed at construction. Subclasses must assign drawable before any
 * setDraw*, setBitmap or drawable getter runs, since those dereference it. A caller takes the
 * metric distance and bearing from a Location, then positions, scales, rotates and textures the
 * mesh, while the separately stored integer distance drives the ascending sort.
 */
package net.calsavo.caramelle.poi;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;

import net.calsavo.caramelle.ar.Geolocation;
import net.calsavo.caramelle.ar.Orientation;
import net.calsavo.caramelle.mesh.Mesh;

public abstract class POI implements Comparable<POI>
{
	private int id;
	private String name;
	private String description;
	private String url;
	private int type;
	private double lat;
	private double lon;
	private double alt;
	
	public enum POItype {
		TYPE_DEFAULT;
	}
	
	protected Mesh drawable = null;
	
	/**
	 * Not derived from lat/lon; only setDistance changes it, and compareTo reads it.
	 */
	protected int distance = 0;
	
	public POI(int id, String name, String description, String url, int type, double lat, double lon, double alt)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.url = url;
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}
	
	public POI(int id, String name, double lat, double lon)
	{
		// Altitude -1.0 marks it unknown, which the altitude-aware setDrawPosition treats as the
		// device's height.
		this(id, name, "", "", POItype.TYPE_DEFAULT.ordinal(), lat, lon, -1.0);
	}

	public float getDistanceFromLocation(Location currentLocation)
	{
		// Only latitude and longitude are copied, so distanceTo gives the surface distance in
		// meters and ignores altitude.
		Location location = new Location(currentLocation.getProvider());
		
		location.setLatitude(this.lat);
		location.setLongitude(this.lon);
		
		float distance = currentLocation.distanceTo(location);
		return distance;
	}
	
	public float getBearing(Location currentLocation)
	{
		Location location = new Location(currentLocation.getProvider());
		
		location.setLatitude(this.lat);
		location.setLongitude(this.lon);
		
		// bearingTo gives degrees east of true north from the device to this point.
		float bearing = currentLocation.bearingTo(location);
		return bearing;
	}

	public void setDrawPosition(double deviceLatitude, double deviceLongitude, float size)
	{
		final double metersOfLat = Geolocation.DEGREES_TO_METERS;
		
		// y runs north and x east; a degree of longitude shrinks by cos(latitude), so at 60° it
		// counts half as many meters as a degree of latitude. z is half the size, the same offset
		// the altitude overload adds.
		float y = (float)((this.lat - deviceLatitude) * metersOfLat);
		float x = (float)((this.lon - deviceLongitude) * metersOfLat * Math.cos(this.lat * Orientation.DEGREES_TO_RADIANS));
		float z = size / 2.0f;
		
		drawable.setTranslation(x, y, z);
	}

	public void setDrawPosition(double deviceLatitude, double deviceLongitude, double deviceAltitude, float size)
	{
		final double metersOfLat = Geolocation.DEGREES_TO_METERS;
		
		float y = (float)((this.lat - deviceLatitude) * metersOfLat);
		float x = (float)((this.lon - deviceLongitude) * metersOfLat * Math.cos(this.lat * Orientation.DEGREES_TO_RADIANS));
		// Altitude difference plus half the size. For example, a POI 30 m above the device with
		// size 10 gets z = 35; one of unknown altitude (-1) is taken at the device's.
		float z = (float)((this.alt == -1.0 ? 0 : this.alt - deviceAltitude) + (size / 2.0f));
		
		drawable.setTranslation(x, y, z);
	}
		
	public void setDrawRotation(float bearing)
	{
		// Turns the mesh only about the z axis, which setDrawPosition uses as height.
		drawable.setRotation(0, 0, bearing);
	}
	
	public void setDrawScale(float size)
	{
		drawable.setScale(size, size, size);
	}

	public void setBitmap(Bitmap bitmap)
	{
		drawable.setBitmap(bitmap);
	}

	public void setBitmap(Drawable texture, String[] text, float[] positionY, float textSizeCoeficient, int color[])
	{
		drawable.setBitmap(texture, text, positionY, 0.12f, color);
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public int getType() {
		return this.type;
	}
	
	public double getLat() {
		return this.lat;
	}
	
	public double getLon() {
		return this.lon;
	}
	
	public double getAlt() {
		return this.alt;
	}
	
	public float[] getDrawableCoords() {
		return this.drawable.getTranslation();
	}
	
	public float[] getDrawableScale() {
		return this.drawable.getScale();
	}
	
	public int getDistance() {
		return this.distance;
	}

	public int compareTo(POI p) {
		// Ascending by stored distance, so nearer POIs sort first once setDistance has been
		// called.
		return this.getDistance() == p.getDistance() ? 0 : this.getDistance() < p.getDistance() ? -1 : 1;
	}
}
