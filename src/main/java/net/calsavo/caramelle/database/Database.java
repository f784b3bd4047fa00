/*
 * Stores channels and POIs in the SQLite schema of DatabaseHelper and turns rows back into POI
 * objects. addPOI first resolves a POI's channel name to a channel id, creating the channel if it
 * is missing, and then inserts the POI row that refers to that id; the import methods feed
 * ParserGPX results through addPOI. The loading methods keep only POIs closer than a given
 * distance to a location, and loadPOIs also limits them to active channels. Callers create a
 * Database, make their calls, then call finalize to close the helper.
 */
package net.calsavo.caramelle.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.calsavo.caramelle.mesh.MeshGroup;
import net.calsavo.caramelle.poi.Channel;
import net.calsavo.caramelle.poi.POI;
import net.calsavo.caramelle.poi.POIdatabase;
import net.calsavo.caramelle.poi.POIdefault;

public class Database {

    /**
     * Each method opens its connection through getReadableDatabase or getWritableDatabase;
     * finalize closes it.
     */
    private DatabaseHelper helper;

    public Database(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Closes the helper's connection; callers invoke this explicitly after their last call.
     */
    public void finalize() {
        helper.close();
    }

    /**
     * Returns the new POI row id, or -1 when the insert fails, for example when the name is
     * already stored, since poi_name is UNIQUE.
     */
    public long addPOI(POIdatabase poi) {
        // |///////////|TABLE AR_CHANNEL|//////////|

        SQLiteDatabase db = helper.getWritableDatabase();

        String channelName = poi.getTypeName();
        // A POI with an empty type name goes to the default channel.
        if (channelName.contentEquals("")) {
            channelName = Channel.DEFAULT_NAME;
        }
        // check for channel
        String[] tableChannelColumns = {
                DatabaseHelper.TAB_CHANNEL_COL_ID
        };
        String selection = DatabaseHelper.TAB_CHANNEL_COL_NAME + "==?";

        Cursor cursor = db.query(DatabaseHelper.TAB_CHANNEL, tableChannelColumns, selection, new String[] {
                channelName
        }, null, null, null);
        // channel_name is UNIQUE, so the query yields 0 or 1 rows; moveToNext positions the cursor
        // on that row when it exists.
        cursor.moveToNext();
        long channel_id;
        // if no channel, create one
        if (cursor.getCount() == 1) {
            channel_id = cursor.getLong(0);
        } else {
            ContentValues channelValues = new ContentValues();
            channelValues.put(DatabaseHelper.TAB_CHANNEL_COL_NAME, channelName);

            // A newly created channel takes channel_active's default of 0.
            channel_id = db.insert(DatabaseHelper.TAB_CHANNEL, null, channelValues);
        }
        cursor.close();

        // |///////////|TABLE AR_POI|//////////|

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TAB_POI_COL_NAME, poi.getName());
        values.put(DatabaseHelper.TAB_POI_COL_DESCRIPTION, poi.getDescription());
        values.put(DatabaseHelper.TAB_POI_COL_URL, poi.getUrl());

        // Stores the channel id rather than the name; the foreign key ties the POI to that
        // channel.
        values.put(DatabaseHelper.TAB_POI_COL_TYPE, channel_id );
        values.put(DatabaseHelper.TAB_POI_COL_LATITUDE, poi.getLat());
        values.put(DatabaseHelper.TAB_POI_COL_LONGITUDE, poi.getLon());
        values.put(DatabaseHelper.TAB_POI_COL_ALTITUDE, poi.getAlt());
        values.put(DatabaseHelper.TAB_POI_COL_TIMESTAMP, System.currentTimeMillis());

        long poi_id = db.insert(DatabaseHelper.TAB_POI, null, values);
        return poi_id;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no POI has that name.
     */
    public int removePOI(String poiName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db
                .delete(DatabaseHelper.TAB_POI, DatabaseHelper.TAB_POI_COL_NAME + "==?", new String[] {
                    poiName
                });
    }

    /**
     * With foreign keys on, ON DELETE CASCADE also removes every POI of the channel. Returns the
     * number of channel rows deleted, which is 0 or 1.
     */
    public int removeChannel(String channelName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(DatabaseHelper.TAB_CHANNEL, DatabaseHelper.TAB_CHANNEL_COL_NAME + "==?",
                new String[] {
                    channelName
                });
    }

    public int removeAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A where clause of "1" matches every row. POIs are cleared before channels, and only the
        // POI count is returned.
        int count = db.delete(DatabaseHelper.TAB_POI, "1", null);
        db.delete(DatabaseHelper.TAB_CHANNEL, "1", null);
        return count;
    }

    /**
     * Returns how many parsed waypoints were inserted. A null result from a failed parse gives 0,
     * and waypoints that addPOI rejects, such as names already present, are not counted. For
     * example, 5 waypoints with 2 known names give 3.
     */
    public int importPOI(String urlGPX) {
        ArrayList<POIdatabase> listPoi = ParserGPX.parseGPX(urlGPX);
        int count = 0;
        if (listPoi != null) {
            for (int i = 0; i < listPoi.size(); ++i) {
                POIdatabase poi = listPoi.get(i);
                if (addPOI(poi) != -1)
                    ++count;
            }
        }
        return count;
    }

    /**
     * Same as the URL variant, but reads the GPX from a local file.
     */
    public int importPOI(File path) {
        ArrayList<POIdatabase> listPoi = ParserGPX.parseGPX(path);
        int count = 0;
        if (listPoi != null) {
            for (int i = 0; i < listPoi.size(); ++i) {
                POIdatabase poi = listPoi.get(i);
                if (addPOI(poi) != -1)
                    ++count;
            }
        }
        return count;
    } 

    /**
     * Loads the filtered, sorted POIdatabase list, then wraps each entry in a POIdefault built
     * with the given mesh group and resources. Order and computed distance are kept, and the
     * results are appended to listPoi.
     */
    public void loadPOIs(Location currentLocation, int distance, ArrayList<POI> listPoi,
            MeshGroup meshgroup, Resources resources) {

        ArrayList<POIdatabase> listPoiTmp = new ArrayList<POIdatabase>();
        loadPOIs(currentLocation, distance, listPoiTmp);

        for (int i = 0; listPoiTmp != null && i < listPoiTmp.size(); ++i) {
            POI poi = new POIdefault(listPoiTmp.get(i).getId(), listPoiTmp.get(i).getName(), listPoiTmp.get(i).getDescription(),
            listPoiTmp.get(i).getUrl(), listPoiTmp.get(i).getType() , listPoiTmp.get(i).getLat(),
            listPoiTmp.get(i).getLon(), listPoiTmp.get(i).getAlt(), meshgroup, resources);
            poi.setDistance(listPoiTmp.get(i).getDistance());
            listPoi.add(poi);
        }
    }

    public void loadPOIs(Location currentLocation, int distance, ArrayList<POIdatabase> listPoi) {
        SQLiteDatabase db = helper.getReadableDatabase();

        // Get only POIs from active channels
        String poiSelection = "";
        // Selects the ids of channels whose channel_active is 1, the value setChannelActive writes
        // for true.
        Cursor cursorChannel = db.query(DatabaseHelper.TAB_CHANNEL, new String[] {
                DatabaseHelper.TAB_CHANNEL_COL_ID
        }, DatabaseHelper.TAB_CHANNEL_COL_ACTIVE + " == " + 1, null, null, null, null);

        while (cursorChannel.moveToNext()) {
            int channelId = (int)cursorChannel.getLong(0);
            String condition = "";
            if (!poiSelection.contentEquals(""))
                condition = " OR ";
            // Builds an OR chain: active channels 2 and 5 give "poi_type == 2 OR poi_type == 5".
            // When no channel is active, POIs of every channel are read.
            condition += DatabaseHelper.TAB_POI_COL_TYPE + " == " + channelId;
            poiSelection += condition;
        }
        cursorChannel.close();

        // Request for POIs from DB (all if no cond, else cond = poiSelection)
        Cursor cursor = db.query(DatabaseHelper.TAB_POI, null, poiSelection, null, null, null, null);

        while (cursor.moveToNext()) {
            // Get all POI data from DB
            int id = (int)cursor.getLong(0);
            String name = cursor.getString(1);
            String description = cursor.getString(2);
            String url = cursor.getString(3);
            int type = (int)cursor.getLong(4);
            float lat = cursor.getFloat(5);
            float lon = cursor.getFloat(6);
            float alt = cursor.getFloat(7); // will return 0 if null
            // Runs one extra channel query for each row.
            String typeName = getChannelName(type);

            // Calculate distance
            if (currentLocation != null) {
                // Without a current location, no POI is added. This Location only carries the lat
                // and lon that getDistance fills in.
                Location poiLocation = new Location(currentLocation.getProvider());

                float dist = getDistance(currentLocation, poiLocation, lat, lon);

                // The comparison is strict, so a POI exactly at the limit is left out.
                if (dist < distance) {
                    POIdatabase poi = new POIdatabase(id, name, description, url, type,
                            typeName, lat, lon, alt);
                    poi.setDistance((int)dist);
                    listPoi.add(poi);
                }
            }

        }
        cursor.close();
        // Sorts the whole list, including any entries the caller added beforehand, by
        // POIdatabase's own ordering.
        Collections.sort(listPoi);
    }

    /**
     * Adds one Channel per channel row, with its active flag, its total POI count and the number
     * of its POIs closer than distance. The near count stays -1 when currentLocation is null. Name
     * and active flag are read from columns 1 and 2, following the table order.
     */
    public void loadChannels(Location currentLocation, int distance,
            ArrayList<Channel> listChannels) {
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query(DatabaseHelper.TAB_CHANNEL, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            int id = (int)cursor.getLong(0);
            String name = cursor.getString(1);
            boolean setActive = false;
            if (cursor.getInt(2) == 1) {
                setActive = true;
            }

            int allPois = 0;
            // Count all points of the channel
            Cursor cursor2 = db.query(DatabaseHelper.TAB_POI, new String[] {
                "count(*)"
            }, DatabaseHelper.TAB_POI_COL_TYPE + " == " + id, null, null, null,
                    null);
            if (cursor2.moveToNext()) {
                allPois = cursor2.getInt(0);
            }
            cursor2.close();

            int nearPoi = -1;
            // Count points around current location
            if (currentLocation != null) {
                nearPoi = 0;
                Cursor cursor3 = db.query(DatabaseHelper.TAB_POI, new String[] {
                        DatabaseHelper.TAB_POI_COL_LATITUDE, DatabaseHelper.TAB_POI_COL_LONGITUDE
                }, DatabaseHelper.TAB_POI_COL_TYPE + " == " + id, null, null,
                        null, null);
                // One Location is reused for all POIs of the channel; getDistance overwrites its
                // coordinates on each call.
                Location poiLocation = new Location(currentLocation.getProvider());
                while (cursor3.moveToNext()) {
                    double lat = cursor3.getDouble(0);
                    double lon = cursor3.getDouble(1);
                    float dist = getDistance(currentLocation, poiLocation, lat, lon);
                    if (dist < distance) {
                        nearPoi++;
                    }
                }
                cursor3.close();
            }

            Channel channel = new Channel(id, name, setActive, nearPoi, allPois);
            listChannels.add(channel);
        }
        cursor.close();
    }

    /**
     * Stores 1 or 0, the values that the active checks in loadPOIs and loadChannels compare
     * against.
     */
    public void setChannelActive(int channelId, boolean active) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TAB_CHANNEL_COL_ACTIVE, active ? 1 : 0);
        db.update(DatabaseHelper.TAB_CHANNEL, values, DatabaseHelper.TAB_CHANNEL_COL_ID + "=?", new String[] {
            Integer.toString(channelId)
        });
    }

    public int getPOIsCount() {
        return getRowsCount(DatabaseHelper.TAB_POI);
    }

    public int getChannelsCount() {
        return getRowsCount(DatabaseHelper.TAB_CHANNEL);
    }

    /**
     * Runs count(*) over the whole table and returns 0 if no row comes back.
     */
    private int getRowsCount(String table) {
        int count = 0;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db
                .query(table, new String[] {
                    "count(*)"
                }, null, null, null, null, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Moves poiLocation to lat/lon and returns distanceTo's distance in metres from
     * currentLocation. Because it changes the Location it is given, callers can reuse a single
     * instance.
     */
    private float getDistance(Location currentLocation, Location poiLocation, double lat, double lon) {
        poiLocation.setLatitude(lat);
        poiLocation.setLongitude(lon);
        float dist = currentLocation.distanceTo(poiLocation);
        return dist;
    }

    /**
     * Falls back to Channel.DEFAULT_NAME when no channel has the id, for example -1.
     */
    public String getChannelName(int channelId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String ret = Channel.DEFAULT_NAME;
        Cursor cursor = db.query(DatabaseHelper.TAB_CHANNEL, new String[] {
                DatabaseHelper.TAB_CHANNEL_COL_NAME
        }, DatabaseHelper.TAB_CHANNEL_COL_ID + " == " + channelId, null, null,
                null, null);
        if (cursor.moveToNext()) {
            ret = cursor.getString(0);
        }
        cursor.close();
        return ret;
    }
}
