/*
 * A translucent GLSurfaceView that draws through VirtualLayerRenderer and shows POI status and POI
 * details. Touch-down events go from the UI thread to the GL thread via queueEvent, and from there
 * to the renderer through MessageHandler. In the other direction, the Handler built in initHandler
 * receives draw and nearby progress messages, which update the optional status TextView, and
 * POI_TOUCHED messages, which open a detail dialog. The constructor sets the GL wrapper and the
 * EGL config before setRenderer, and creates the Handler before registering it with
 * MessageHandler.
 */
package net.calsavo.caramelle.ar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import javax.microedition.khronos.opengles.GL;

import net.calsavo.caramelle.POIadapter;
import net.calsavo.caramelle.R;
import net.calsavo.caramelle.Settings;
import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.matrix.MatrixTrackingGL;
import net.calsavo.caramelle.message.MessageHandler;
import net.calsavo.caramelle.message.MessageType;
import net.calsavo.caramelle.poi.POI;

public class VirtualLayerSurface extends GLSurfaceView{

    /**
     * Created by initHandler with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that constructs the view; that is where the TextView updates and
     * dialogs below run.
     */
    private Handler messageHandler = null;
    
    private VirtualLayerRenderer renderer = null;
    /**
     * Supplies the current location used for the distance and bearing shown in the POI dialog.
     */
    private Geolocation geolocation = null;
    
    /**
     * Optional; every status update is skipped while it is null, that is, until setStatus has been
     * called.
     */
    private TextView statusInfo = null;
    
    public VirtualLayerSurface(Context context, VirtualLayerRenderer renderer, Geolocation geolocation) {
        super(context);
        
        // Uses the custom matrix tracking gl context
        setFocusable(true);
        // Every GL object handed to the renderer is wrapped in MatrixTrackingGL.
        setGLWrapper(new GLSurfaceView.GLWrapper() {
            public GL wrap(GL gl) {
                return new MatrixTrackingGL(gl);
            }
        });      

        // Needed when using transparent background
        setEGLConfigChooser( 8 , 8, 8, 8, 16, 0); 
        // The config chooser above asks for 8-bit red, green, blue and alpha, a 16-bit depth
        // buffer and no stencil. The alpha channel together with a translucent surface format lets
        // pixels left transparent show what lies behind the view.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);        
        
        // The Handler must exist before the next line passes it to MessageHandler; otherwise null
        // would be registered.
        initHandler();

        MessageHandler.Get().SetGLSurfaceHandler(this.messageHandler);

        this.renderer = renderer;
        // setRenderer comes after the wrapper and config chooser because GLSurfaceView needs the
        // config chooser set before it; this call also starts the GL thread.
        setRenderer(this.renderer);
        
        this.geolocation = geolocation;
        
        
    }
    
    /**
     * Sets the TextView that later status messages write to; messages that arrive before this call
     * are dropped.
     */
    public void setStatus(TextView tStatusInfo){
        statusInfo = tStatusInfo;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	// Only ACTION_DOWN is forwarded; queueEvent delivers it on the GL thread, where the
        	// renderer handles the touch. A copy goes, since the framework recycles the event.
        	final MotionEvent touch = MotionEvent.obtain(event);
        	queueEvent(new Runnable() {
				public void run() {
					MessageHandler.Get().Send(MessageHandler.MsgReceiver.RENDERER,
	                        MessageType.TOUCH_EVENT, touch);
				}});

        }
        
        // Returning true consumes every touch event, so the view keeps receiving the rest of each
        // gesture even though only the down event is acted on.
        return true;
    }
    
    /**
     * Shows the POI count with the max distance, which is re-read from Settings on each call. With
     * a distance of 500, a count of 0 gives the poi_0 string followed by " 500 m", and a count of
     * 3 gives "3 ", then the poi_1 string, then " 500 m".
     */
    private void setLeftStatus(int count) {
    	Settings settings = new Settings(getContext());
        int distance = settings.getMaxDistance();
        CharSequence poi_0 = getResources()
				.getString(R.string.view_main_container_status_poi_0);
		CharSequence poi_1_nearby = getResources()
				.getString(R.string.view_main_container_status_poi_1);
        
        if(statusInfo != null){
            if(count == 0){
                statusInfo.setText(poi_0+" "+distance+" m");
            } else {
                statusInfo.setText(""+count+" "+poi_1_nearby+" "+distance+" m");
            }
        }
    }
    
    /**
     * Dispatches on msg.what, which senders must set to a MessageType ordinal; messages with any
     * other value are ignored.
     */
    private void initHandler()
    {
        this.messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg){
            	
                if(msg.what == MessageType.HANDLE_DRAW_POSITION_START.ordinal()){
                    if(statusInfo != null){
                        statusInfo.setText(R.string.view_ar_container_status_refreshing_poi);
                    }
                }
                else if(msg.what == MessageType.HANDLE_DRAW_POSITION_END.ordinal()){
                    // arg1 carries the number of POIs counted by the sender.
                    int count = msg.arg1;

                    setLeftStatus(count);
                }
                else if(msg.what == MessageType.HANDLE_NEARBY_START.ordinal()){
                    if(statusInfo != null){
                        statusInfo.setText(R.string.view_ar_container_status_loading_poi);
                    }
                }
                else if(msg.what == MessageType.HANDLE_NEARBY_END.ordinal()){
                    int count = msg.arg1;
                    setLeftStatus(count);
                }
                else if (msg.what == MessageType.POI_TOUCHED.ordinal()){
                    // For POI_TOUCHED, obj must hold the touched POI.
                    final POI poi = (POI)msg.obj;

                    // Channel
                    Database database = new Database(getContext());
                    // Resolves the POI's type id to its channel name, or to the default channel
                    // name when no channel row has that id.
                    final String channel = database.getChannelName(poi.getType());
                    database.finalize();
                    
                    boolean haveUrl = false;
                    // A URL made only of whitespace counts as none, so no website button is added
                    // and no URL line is shared.
                    if(!poi.getUrl().trim().contentEquals("")){
                    	haveUrl = true;
                    }
                    
                	// The bearing is cast to whole degrees, and negative values are shifted up by
                	// 360, so -90 becomes 270.
                	int azimuth = (int)poi.getBearing(geolocation.getLocation());
                	if(azimuth < 0)
                		azimuth = 360+azimuth;
                	
                    // Dialog body: distance in whole metres and azimuth on the first line,
                    // coordinates rounded to six decimals plus altitude on the next, then the
                    // description.
                    String data = 
                    	"Distance: "
                        + (int)poi.getDistanceFromLocation(geolocation.getLocation()) + " m, "
                        + "Azimuth: "+azimuth+"" + (char) 0x00B0
                        + "\n"
                    	+ "Coordinates: "+POIadapter.roundDecimals(poi.getLat(), 6)+"" + (char) 0x00B0
                    	+ " "+POIadapter.roundDecimals(poi.getLon(), 6)+""+(char) 0x00B0
                    	+ " "+poi.getAlt()+"" + " m"
                    	+ "\n"
                    	+ "Description: " + poi.getDescription();

                    // Final copy for the anonymous listener below; haveUrl is reassigned, so it
                    // can't be captured by the inner class itself.
                    final boolean haveUrl2 = haveUrl;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(poi.getName()+" ("+channel+")");
                    builder.setMessage(data);
                    builder.setIcon(R.drawable.ic_channel_default);
                    // The OK listener does nothing; the dialog closes on any button click.
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            
                        }
                    });
                    // Share sends a plain-text summary through the system chooser. The URL line
                    // appears only when haveUrl2 is true, and the altitude is truncated to whole
                    // metres here, unlike in the dialog body.
                    builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // If no app can take ACTION_SEND, the exception is swallowed and
                            // nothing is shown.
                            try {
		                        String data = 
		                        	poi.getName()+" ("+channel+")" + "\n"
		                        	+ poi.getDescription() + "\n" 
		                        	+ getContext().getResources().getString(R.string.view_list_poi_lat)
		                        	+" "+POIadapter.roundDecimals(poi.getLat(), 6)+""
		                        	+ " "+ getContext().getResources().getString(R.string.view_list_poi_lon)
		                        	+" "+POIadapter.roundDecimals(poi.getLon(), 6)+""
		                        	+ " "+getContext().getResources().getString(R.string.view_list_poi_alt)
		                        	+" "+(int)poi.getAlt()+"" + " m" + "\n"
		                        	+ (haveUrl2 ? poi.getUrl() + "\n" : "") + "\n"
		                        	+ getContext().getResources().getString(R.string.view_list_poi_dialog_share_footer);
		                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
		                        i.setType("text/plain");
		                        i.putExtra(android.content.Intent.EXTRA_TEXT, data);
		                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getStr(R.string.view_list_poi_dialog_share_subject));
		                        getContext().startActivity(Intent.createChooser(i, getStr(R.string.view_list_poi_dialog_share)));
                            } catch (android.content.ActivityNotFoundException ex) {
                            }
                        }
                        
	                    private String getStr(int resource) {
                        	return getContext().getResources().getString(resource);
	                    }
	                });
                    // The neutral website button exists only for POIs with a non-blank URL.
                    if(haveUrl){
                        builder.setNeutralButton("Visit website", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A URL that no app can open is told in a toast.
                                try {
                                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(poi.getUrl()));
                                    getContext().startActivity(i);
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(getContext(), R.string.view_list_poi_dialog_url_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    // Built and shown on the Handler's thread, using this view's context.
                    AlertDialog alert = builder.create();
                    alert.show();
                    
                }
            }
        };
    }
  
}
