package net.calsavo.caramelle.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Version 1 is the only schema, and onUpgrade defines no steps.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "poi.db";

    public static final String TAB_CHANNEL             = "ar_channel";
    public static final String TAB_CHANNEL_COL_ID      = "channel_id";
    public static final String TAB_CHANNEL_COL_NAME    = "channel_name";
    public static final String TAB_CHANNEL_COL_ACTIVE  = "channel_active";

    public static final String TAB_POI                 = "ar_poi";
    public static final String TAB_POI_COL_ID          = "poi_id";
    public static final String TAB_POI_COL_NAME        = "poi_name";
    public static final String TAB_POI_COL_DESCRIPTION = "poi_description";
    public static final String TAB_POI_COL_URL         = "poi_url";

    public static final String TAB_POI_COL_TYPE        = "poi_type"; //INTEGER FK TAB_CHANNEL_COL_ID
    public static final String TAB_POI_COL_LATITUDE    = "poi_latitude";
    public static final String TAB_POI_COL_LONGITUDE   = "poi_longitude";
    public static final String TAB_POI_COL_ALTITUDE    = "poi_altitude";
    public static final String TAB_POI_COL_TIMESTAMP   = "poi_timestamp";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      
      // turn on foreign key constraints to help enforce referential integrity
      if (!db.isReadOnly()) {
          db.execSQL("PRAGMA foreign_keys=ON;");
      }
    }
    
    /**
     * Runs only when poi.db does not exist yet. Channel names and POI names are both UNIQUE, so a
     * second insert with the same name fails. New channels start inactive through the default of
     * 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        //|///////////|TABLE AR_CHANNEL|//////////|
        //|/   + ID   | - String Name  | - Active |/
        final String CREATE_TABLE_CHANNEL =
                "CREATE TABLE " + TAB_CHANNEL + " ("
                + TAB_CHANNEL_COL_ID     + "\t\tINTEGER PRIMARY KEY AUTOINCREMENT,"
                + TAB_CHANNEL_COL_NAME   + "   \tTEXT UNIQUE NOT NULL,"
                + TAB_CHANNEL_COL_ACTIVE + "\tINTEGER NOT NULL DEFAULT 0"
                + ");";
              //|///////////|TABLE AR_POI|//////////|
              //|/   + ID   | - String Name | - String Describe | - String url | - integer Type | 
              // - double Latitude | - double Longitude | - int Altitude | - Timestamp |/..
              final String CREATE_TABLE_POI =
                "CREATE TABLE " + TAB_POI + " ("
              + TAB_POI_COL_ID          + "\t\t\t"+"INTEGER PRIMARY KEY AUTOINCREMENT,"
              + TAB_POI_COL_NAME        + "   \t\t"+"TEXT UNIQUE NOT NULL,"
              + TAB_POI_COL_DESCRIPTION + " \t"+"TEXT,"
              + TAB_POI_COL_URL         + " \t\t\t"+"TEXT,"
              + TAB_POI_COL_TYPE        + "\t \t\t"+"INTEGER NOT NULL,"         //required
              + TAB_POI_COL_LATITUDE    + "\t \t"+"REAL NOT NULL,"
              + TAB_POI_COL_LONGITUDE   + " \t"+"REAL NOT NULL,"
              + TAB_POI_COL_ALTITUDE    + "\t \t"+"REAL,"
              + TAB_POI_COL_TIMESTAMP   + "\t \t"+"INTEGER,"
              + "FOREIGN KEY(" + TAB_POI_COL_TYPE + ") REFERENCES " + TAB_CHANNEL + "(" + TAB_CHANNEL_COL_ID + ") ON DELETE CASCADE"
              + ");";

        // Turns foreign keys on for this connection as well, before the tables exist. The channel
        // table is created first, followed by the POI table that refers to it.
        db.execSQL("PRAGMA foreign_keys=ON;");
        db.execSQL(CREATE_TABLE_CHANNEL);
        db.execSQL(CREATE_TABLE_POI);
        
        Log.d("AR", "Database onCreate");
    }

    /**
     * Empty, because with only version 1 there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
