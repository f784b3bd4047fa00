/*
 * Fills each row of the POI list with name, type, distance, bearing, description and coordinates
 * for one POIdatabase entry. Tapping a row opens a choice dialog built by handlePush, whose
 * options are open URL, share and delete, or only share and delete when the POI has no URL. Delete
 * asks for confirmation, removes the POI by name through Database, and asks the owning
 * ListActivity to reload. The list, activity and location are fixed at construction and shared by
 * every row and dialog.
 */
package net.calsavo.caramelle;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.POIdatabase;

public class POIadapter extends BaseAdapter implements View.OnClickListener {	
	private Context context;
	private List<POIdatabase> poi;
	private ListActivity activity;
	private Location currentLocation;
	
	public POIadapter(ListActivity activity, Context context, List<POIdatabase> results, Location currentLocation){
		super();
		this.context = context;		
		this.poi = results;
		this.activity = activity;
		this.currentLocation = currentLocation;
	}
		
	@Override 
	public void onClick(View v) {
	}
	
	public int getCount() {
		return poi.size();
	}

	public Object getItem(int position) {
		return poi.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
    
	/**
	 * Inflates a fresh row each time instead of reusing convertView, and stores the POI id as the
	 * view id.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
    POIdatabase c = poi.get(position);

   	v = LayoutInflater.from(context).inflate(R.layout.list_poi, null);

   	v.setId(c.getId());
   	
		TextView nameView = (TextView)v.findViewById(R.id.list_poi_name);
		TextView distView = (TextView)v.findViewById(R.id.list_poi_dist);		
		TextView azimuthView = (TextView)v.findViewById(R.id.list_poi_azimuth);		
		TextView descView = (TextView)v.findViewById(R.id.list_poi_desc);		
		TextView coordsView = (TextView)v.findViewById(R.id.list_poi_coords);		
		
		nameView.setText(c.getName() + " (" + c.getTypeName() + ")");

		distView.setText(c.getDistance() + " m");
	
		int azimuth = (int) c.getBearing(currentLocation);
		// Maps a negative bearing into 0–359, e.g. -90 becomes 270.
		if (azimuth < 0) azimuth += 360;
		azimuthView.setText(azimuth + "\u00B0");
		
		descView.setText(c.getDescription());
		
		coordsView.setText(context.getResources().getString(R.string.view_list_poi_lat) + " " + roundDecimals(c.getLat(), 6) + " " + context.getResources().getString(R.string.view_list_poi_lon) + " " + roundDecimals(c.getLon(), 6) + " " + context.getResources().getString(R.string.view_list_poi_alt) + " " + (int) c.getAlt() + " m");
		
		// Alternates row backgrounds: even positions get the even selector, odd ones the odd
		// selector.
		int iBgResId = (position % 2 == 1) ? R.drawable.listview_odd_selector : R.drawable.listview_even_selector;
		v.setBackgroundResource(iBgResId); 
		
    // Each row gets its own listener holding its position, so handlePush knows which POI was
    // tapped.
    OnItemClickListener listener = new OnItemClickListener(position);
    v.setOnClickListener(listener);
		
    return v;
	}
	
	private class OnItemClickListener implements View.OnClickListener {  
    private int mPosition; 
    
    OnItemClickListener(int position){ 
     mPosition = position;
    }
         
    public void onClick(View v){
      Log.d("AR", "POIadapter onItemClick at position" + mPosition);
      handlePush(mPosition);     
    }   
    
	}
	
	/**
	 * The option indices depend on whether a URL exists: with a URL 0 is open, 1 share, 2 delete;
	 * without it 0 is share and 1 delete.
	 */
	public void handlePush(int position) {
		final POIdatabase r = poi.get(position);
		// A URL made only of whitespace counts as missing.
		final boolean url = !r.getUrl().trim().contentEquals("");
		
		Choices[] values;
		
		if (url) {
	  	values = new Choices[3];
	  	values[0] = new Choices(getStr(R.string.view_list_poi_dialog_url), getImg(R.drawable.ic_menu_info_details));
	  	values[1] = new Choices(getStr(R.string.view_list_poi_dialog_share), getImg(R.drawable.ic_menu_share));
	  	values[2] = new Choices(getStr(R.string.view_list_poi_dialog_delete), getImg(R.drawable.ic_menu_delete));
		} else {
	  	values = new Choices[2];
	  	values[0] = new Choices(getStr(R.string.view_list_poi_dialog_share), getImg(R.drawable.ic_menu_share));
	  	values[1] = new Choices(getStr(R.string.view_list_poi_dialog_delete), getImg(R.drawable.ic_menu_delete));
		}

    ListAdapter adapter = new ChoicesAdapter(context, values);    
    AlertDialog.Builder ad = new AlertDialog.Builder(activity);

    // No item is preselected (-1); picking any option runs its action and then dismisses the
    // dialog.
    ad.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {      
      public void onClick(DialogInterface dialog, int which) {
    	
    		if (which == 0 && url) {    			
          try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(r.getUrl()));
            activity.startActivity(i); 
          } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.view_list_poi_dialog_url_error, Toast.LENGTH_SHORT).show();
          }   
    		} else if ((which == 1 && url) || (which == 0 && !url)) { 
          try {
        		String text =
    							r.getName() + " (" + r.getTypeName() + ")" + "\n" +    						
    	    				r.getDescription() + "\n" +
    	    				context.getResources().getString(R.string.view_list_poi_lat) + " " + roundDecimals(r.getLat(), 6) + " " + context.getResources().getString(R.string.view_list_poi_lon) + " " + roundDecimals(r.getLon(), 6) + " " + context.getResources().getString(R.string.view_list_poi_alt) + " " + (int) r.getAlt() + " m" + "\n" +
    	    				(url ? r.getUrl()+"\n" : "") +
    	    				"\n" + context.getResources().getString(R.string.view_list_poi_dialog_share_footer);
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getStr(R.string.view_list_poi_dialog_share_subject));
            activity.startActivity(Intent.createChooser(i, getStr(R.string.view_list_poi_dialog_share)));
          } catch (ActivityNotFoundException e) { } 
        } else if ((which == 2 && url) || (which == 1 && !url)) { 
          try {    	   
    	   		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.view_list_poi_dialog_delete);
            builder.setMessage(r.getName() + " " + context.getString(R.string.view_list_poi_dialog_delete_dialog));
            builder.setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
          			Database db = new Database(context);
              	// Deletion is by name, so every stored POI with that name is affected; a result of
              	// 0 means nothing was removed and the list is not refreshed.
              	int result = db.removePOI(r.getName());
            		db.finalize();
            		if (result == 0) {
            			Toast.makeText(context, context.getString(R.string.view_list_poi_dialog_delete_0), Toast.LENGTH_SHORT).show();
            		} else {
            			Toast.makeText(context, r.getName() + " " + context.getString(R.string.view_list_poi_dialog_delete_1), Toast.LENGTH_SHORT).show();
                  // Reloads the owning list so the deleted row disappears.
                  activity.refreshPOI();
            		}
              }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
            });
            AlertDialog alert = builder.create();
            alert.show();
          } catch (ActivityNotFoundException e) { } 
        } 
    		dialog.dismiss();
      }
    });

    ad.show();		
	}
	
	/**
	 * Scales icons to 48 density-independent pixels, e.g. density 1.5 gives 72 × 72 px; the first
	 * setBounds is replaced by the second.
	 */
	private Drawable getImg(int res) {
		Drawable img = context.getResources().getDrawable(res);
		img.setBounds(0, 0, 48, 48);
	  DisplayMetrics metrics = new DisplayMetrics();
	  activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		img.setBounds(0, 0, (int)(48 * metrics.density), (int)(48 * metrics.density));
		return img;
	}
	
	private String getStr(int res) {
		return context.getResources().getString(res);
	}
	
	/**
	 * Truncates toward zero instead of rounding: 48.1234567 with 6 places gives 48123456.7, cast
	 * to 48123456, returned as 48.123456. Coordinates up to 180 give at most 180000000, which fits
	 * in an int.
	 */
	public static double roundDecimals(double d, int decPlaces)
	{
	    double place = Math.pow(10.0, decPlaces);
	    int tmp = (int)(d * place);
	    return tmp / place;
	}
}
