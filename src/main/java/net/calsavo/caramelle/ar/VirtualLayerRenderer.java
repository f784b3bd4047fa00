/*
 * Draws the AR scene with OpenGL ES 1.x and turns taps into POI selections. Each frame loads the
 * Orientation rotation matrix as the modelview, draws an optional grid chosen from Settings,
 * refreshes the POIs and draws their mesh group. Taps arrive through a Handler registered with
 * MessageHandler. Each tap is unprojected into a ray that is marched out from the origin in fixed
 * steps until it enters a POI's box or leaves the max-distance cube, and a hit is sent back as
 * POI_TOUCHED. Picking needs the screen size and GL context that onSurfaceChanged stores.
 */
package net.calsavo.caramelle.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.calsavo.caramelle.Settings;
import net.calsavo.caramelle.matrix.MatrixGrabber;
import net.calsavo.caramelle.mesh.FigureGridCartesian;
import net.calsavo.caramelle.mesh.FigureGridPolar;
import net.calsavo.caramelle.mesh.MeshGroup;
import net.calsavo.caramelle.message.MessageHandler;
import net.calsavo.caramelle.message.MessageType;
import net.calsavo.caramelle.poi.POI;
import net.calsavo.caramelle.poi.POIStoDraw;

public class VirtualLayerRenderer implements GLSurfaceView.Renderer 
{
	
	private Context context;
	private Orientation orientation;

	private Handler messageHandler = null;

	private MatrixGrabber matrixGrabber;
	private int[] screenSize;
	private GL10 glContext;
	
	// POIs to be drawn
	private POIStoDraw pois;
	private MeshGroup root;

	private  static final float NEAR_CLIPPING_PLANE = 0.1f;

    // RAYCASTING
    private static final float RAY_STEP = 10f;
    private static final float RAY_COLLISION_TOLERANCE = 0.0f;

	private FigureGridCartesian gridCartesian = null;
	private FigureGridPolar gridPolar = null;

	
	public VirtualLayerRenderer( Context context, Orientation orientation, POIStoDraw pois )
	{
		super();
        this.context = context;
		this.orientation = orientation;
		this.pois = pois;
		
		matrixGrabber = new MatrixGrabber();
		screenSize = new int[2];
		
		final Settings settings = new Settings(context);
        // A grid is built only when altitude display is off, cartesian or polar per the setting;
        // otherwise both stay null and onDrawFrame skips them.
        if(settings.getGrid() == Settings.Grid.CARTESIAN && !settings.getAltitude())
        {
		  gridCartesian = new FigureGridCartesian(500, 1f);
		  gridCartesian.setTranslation(0, 0, -1.5f);
		  gridCartesian.setColor(0.3f,0.3f,0.3f, 0.3f);
        }else if(settings.getGrid() == Settings.Grid.POLAR && !settings.getAltitude()){
          gridPolar = new FigureGridPolar(50, 0.25f);
          gridPolar.setTranslation(0, 0, -1f);
          gridPolar.setColor(0.3f,0.3f,0.3f, 0.3f);
        }

		root = pois.getMeshes();
		
		initHandler();
		MessageHandler.Get().SetRendererHandler(messageHandler);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		// Handler() binds to the Looper of the thread that constructs the renderer, so touch
		// messages are handled there and not on the GL thread.
		messageHandler = new Handler() 
		{
			public void handleMessage(Message message) 
			{
				if( message.what == MessageType.TOUCH_EVENT.ordinal() )
				{
			    	MotionEvent event = (MotionEvent)message.obj;
			    	onTouch(event.getX(), event.getY());
				}
			}
		};
	}

	
    public void onDrawFrame(GL10 gl) 
    {
        gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );        
        gl.glLoadIdentity();

      	GLU.gluLookAt(gl, 0, 0, 4.2f, 0, 0, 0, 0, 1, 0);
        
        float[] floatMat = this.orientation.getMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // glLoadMatrixf replaces the current modelview, so geometry is placed by the device
        // rotation matrix alone; until the sensors report, that matrix is all zeros.
        gl.glLoadMatrixf(floatMat, 0);

		// Root rotation and move
		gl.glRotatef(0, 0, 0, 0);
		gl.glTranslatef(0, 0, 0);
		gl.glScalef(1, 1, 1);

		if ( gridCartesian != null ) gridCartesian.draw(gl);
		if ( gridPolar != null ) gridPolar.draw(gl);

		// A failing refresh is only logged, so drawing goes on with whatever state the POIs hold.
		try{
			pois.refresh();
		} catch (Exception e){
			e.printStackTrace();
		}

		if( pois.checkSignal() ) {
			// draw
			synchronized (pois) {
				// Drawing holds the pois monitor, which excludes any code synchronized on the same
				// object for the duration.
				root.draw(gl);
			}
		}
    }

    
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        gl.glClearColor(0, 0, 0, 0);        // Background Color

        gl.glShadeModel(GL10.GL_SMOOTH);    // Enables Smooth Color Shading
        gl.glClearDepthf(1.0f);             // Depth Buffer Setup
        gl.glEnable(GL10.GL_DEPTH_TEST);    // Enables Depth Testing
        gl.glDepthFunc(GL10.GL_LESS);       // The Type Of Depth Testing To Do
        
        // Really Nice Perspective Calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        glContext = gl;
    }
    
    
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        final Settings settings = new Settings(context);
        int maxDistance = settings.getMaxDistance();
        float calibration = settings.getCalibration();

    	gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// calibration is the vertical field of view in degrees, and the far plane is the max
		// distance setting, so geometry beyond it is clipped; 1920×1080 gives an aspect of about
		// 1.78.
		GLU.gluPerspective(gl, calibration, (float) width / height, NEAR_CLIPPING_PLANE, maxDistance);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// OpenGL context
		glContext = gl;
		
		screenSize[0] = width;
        screenSize[1] = height;
	}

    
    private void onTouch( float x, float y )
    {
    	// get matrices
    	matrixGrabber.getCurrentState(glContext);
    	
    	float tx=0, ty=0, tz=-1;
    	
		// rotation and translation of the root
		float[] transform = new float[] {
			1, 0, 0, tx,
			0, 1, 0, ty,
			0, 0, 1, tz,
			0, 0, 0, 1,
		};
				
    	// rotation and translation of the model view
    	float[] modelViewTransform = new float[16];
		// The clone fixes the rotation matrix for this tap, since the sensor listener keeps
		// rewriting the original.
		Matrix.multiplyMM(modelViewTransform, 0, orientation.getMatrix().clone(), 0, transform, 0);
    	
        float[] ray = getRay(x, y, screenSize[0], screenSize[1], 
        		modelViewTransform, matrixGrabber.mProjection);
        
        // No ray (w of 0, as before the sensors report): nothing is picked.
        if (ray != null)
        	rayPicking(ray, RAY_STEP, RAY_COLLISION_TOLERANCE);
    }
    
    
    private void rayPicking(float[] ray, float rayStep, float collisionTolerance)
	{	
    	// scale ray so that each step moves rayStep in the XY plane
    	float coef = 1;
    	// A purely vertical ray has zero XY length; coef then stays 1, so the steps move only in
    	// Z.
    	if (ray[0] * ray[0] + ray[1] * ray[1] != 0) {
    		// Scales the XY length of each step to rayStep: ray (3, 4, z) has XY length 5, so coef
    		// = sqrt(100 / 25) = 2 and each step is (6, 8, 2z).
    		coef = (float)Math.sqrt(rayStep * rayStep / (ray[0] * ray[0] + ray[1] * ray[1]));
    	}
        float RayDeltaX = ray[0] * coef;
        float RayDeltaY = ray[1] * coef;
        float RayDeltaZ = ray[2] * coef;

    	ArrayList<Float> coordsX = new ArrayList<Float>();
    	ArrayList<Float> coordsY = new ArrayList<Float>();
    	ArrayList<Float> coordsZ = new ArrayList<Float>();
    	ArrayList<Float> scaleX = new ArrayList<Float>();
    	int check;
    	float rayX, rayY, rayZ;
    	ArrayList<POI> pois = this.pois.getPOIS();
    	
    	// get coordsX and Y and Z in the same list in order to work with data more easily
    	for(int i = 0; i < pois.size(); i++) {
    		POI poi = pois.get(i);
    		float[] coords = poi.getDrawableCoords();
    		coordsX.add(coords[0]);
    		coordsY.add(coords[1]);
    		coordsZ.add(coords[2]);
    		scaleX.add(poi.getDrawableScale()[0]);
    	}
    	
    	// Get max distance
		final Settings settings = new Settings(context);
    	int distance = settings.getMaxDistance();
    	
    	// Marching stops once X, Y or Z leaves the cube of half-width maxDistance; Z bounds a purely
    	// vertical ray.
    	for (int i = 0; ((i * RayDeltaX < distance) && (i * RayDeltaY < distance) && (i * RayDeltaX > -distance) && (i * RayDeltaY > -distance) && (i * RayDeltaZ < distance) && (i * RayDeltaZ > -distance)); i++)
    	{
    		// Step 0 tests the origin itself. With max distance 1000 and steps (6, 8), Y ends the
    		// march first: 8 × 125 = 1000 is not below the limit, so steps 0 to 124 run.
    		rayX = RayDeltaX * i;
            rayY = RayDeltaY * i;
            rayZ = RayDeltaZ * i;
            
            // index of the hit POI, or -1 if no collision happened
            check = checkCollision(rayX, rayY, rayZ, coordsX, coordsY, coordsZ, scaleX, collisionTolerance);
            // Only the first hit along the ray is reported; break ends the march.
            if (check != -1) {
            	Log.d("AR", "--------------------------------------------");
            	Log.d("AR", "COLLISION: " + pois.get(check).getName());
            	Log.d("AR", "RAYCAST COORDS: " + rayX + " " + rayY + " " + rayZ);
            	Log.d("AR", "POI COORDS: " + coordsX.get(check) + " " + coordsY.get(check) + " " + coordsZ.get(check));
            	// send message
            	MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.POI_TOUCHED, pois.get(check));
            	break;
            }
    	}
	}
    
    
    private int checkCollision(float rayX, float rayY, float rayZ, ArrayList<Float> tempCoordsX, ArrayList<Float> tempCoordsY, ArrayList<Float> tempCoordsZ, ArrayList<Float> scaleX, float collisionTolerance) 
    {
    	boolean check = false;
    	for (int i = 0; i < tempCoordsX.size(); i++) {
    		// Box test around each POI. The half-widths are a quarter of its X scale in X and Y
    		// and half of it in Z, plus the tolerance, so a scale of 8 gives 2, 2 and 4. The first
    		// matching index in list order wins, not the nearest POI.
    		check = (Math.abs(rayX - tempCoordsX.get(i)) < (scaleX.get(i)/4 + collisionTolerance) && Math.abs(rayY - tempCoordsY.get(i)) < (scaleX.get(i)/4 + collisionTolerance) && Math.abs(rayZ - tempCoordsZ.get(i)) < (scaleX.get(i)/2 + collisionTolerance));
    		if (check) {
    			return i;
    		} 
    	}
    	return -1;
    }


    private float[] getRay(float px, float py, int screenWidth, int screenHeight, float[] transformMatrix, float[] mProjectionMatrix)
    {
    	int[] view = new int[] { 0, 0, screenWidth, screenHeight };
    	// GL window coordinates count from the bottom: with height 1080, a tap at y 100 becomes
    	// 980.
    	float realY = view[3] - py;
    	float[] farNearPlanes = new float[] {0.9f, 0.9f};
    	// unproject the touched point; the camera is at (0,0,0)
    	float[] PickedPoint = new float[] { 0,0,0,0 };    	
    	// Window depth 0.9 lies between the near and far planes; the result is in the space that
    	// transformMatrix is applied to.
    	GLU.gluUnProject(px, realY, farNearPlanes[0], transformMatrix, 0, mProjectionMatrix, 0, view, 0, PickedPoint, 0);
    	
    	int[] posCamera = new int[3];
    	// check and make really sure that the w is not 0
    	float[] Ray;
    	// Dividing by w leaves ordinary coordinates. posCamera is all zeros, so the ray is the
    	// unprojected point itself, read as a direction from the origin.
    	if (PickedPoint[3] != 0) {
	    	PickedPoint[0] /= PickedPoint[3];
	        PickedPoint[1] /= PickedPoint[3];
	        PickedPoint[2] /= PickedPoint[3];
	    	Ray = new float[] {
	    		PickedPoint[0] - posCamera[0],
	    		PickedPoint[1] - posCamera[0],
	    		PickedPoint[2] - posCamera[0],
	    		0
	    	};
    	}
    	else Ray = null;
    	
        return Ray;
    }
}
