/*
 * A POI drawn as a 1x1 plane mesh, which is appended to a shared MeshGroup on construction and
 * textured with its name and distance.
 */
package net.calsavo.caramelle.poi;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import net.calsavo.caramelle.R;
import net.calsavo.caramelle.mesh.FigurePlane;
import net.calsavo.caramelle.mesh.MeshGroup;

public class POIdefault extends POI
{
	public POIdefault(int id, String name, double lat, double lon, MeshGroup meshes, Resources resources)
	{
		this(id, name, "", "", POI.POItype.TYPE_DEFAULT.ordinal(), lat, lon, -1.0, meshes, resources);
	}
	
	public POIdefault(int id, String name, String description, String url, int type, double lat, double lon, double alt, MeshGroup meshes, Resources resources)
	{
		super(id, name, description, url, type, lat, lon, alt);
		
		drawable = new FigurePlane(1.0f, 1.0f);
		meshes.add(drawable);
	}
	
	public void setBitmap(Resources resources, String name, int distance)
	{
		String informationString;				// default information: distance
		// Below 1000 m the distance shows in meters, e.g. 850 m; from 1000 up it is rounded to
		// tenths of a km: 1234 becomes round(12.34)/10 = 1.2 km.
		if (distance < 1000)
			informationString = Integer.toString(distance) + " m";
		else
			informationString = Float.toString(Math.round(distance / 100.0f) / 10f) + " km";
		
		Drawable texture = resources.getDrawable(R.drawable.texture_poi_default);
		
		final String[] text = { name, informationString };
		final float[] positionY = { 0.15f, 0.33f };
		// All four color components are 255.
		final int[] color = {255, 255, 255, 255};
		 
		setBitmap(texture, text, positionY, 0.12f, color);
	}
}
