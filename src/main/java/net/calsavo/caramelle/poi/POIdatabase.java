/*
 * A POI that also carries a type name alongside the numeric type passed to POI.
 */
package net.calsavo.caramelle.poi;

public class POIdatabase extends POI
{
	private String typeName;
	
	public POIdatabase(int id, String name, String description, String url, int type, String typeName, double lat, double lon, double alt)
	{
		super(id, name, description, url, type, lat, lon, alt);
		this.typeName = typeName;
	}

	public String getTypeName() {
		return this.typeName;
	}
}
