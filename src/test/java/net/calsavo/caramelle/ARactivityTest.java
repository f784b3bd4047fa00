package net.calsavo.caramelle;

import static net.calsavo.caramelle.TestSupport.LAT;
import static net.calsavo.caramelle.TestSupport.LON;
import static net.calsavo.caramelle.TestSupport.fix;
import static net.calsavo.caramelle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLU;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.calsavo.caramelle.ar.CameraLayer;
import net.calsavo.caramelle.ar.VirtualLayerRenderer;
import net.calsavo.caramelle.ar.VirtualLayerSurface;
import net.calsavo.caramelle.matrix.MatrixGrabber;
import net.calsavo.caramelle.matrix.MatrixTrackingGL;
import net.calsavo.caramelle.message.MessageHandler;
import net.calsavo.caramelle.message.MessageType;
import net.calsavo.caramelle.poi.POI;
import net.calsavo.caramelle.poi.POIStoDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ARactivityTest
{
	private static final int WIDTH = 800, HEIGHT = 480;

	/** Calls that reached the do-nothing GL: name, then the arguments. */
	private final List<Object[]> calls = new ArrayList<Object[]>();

	private ActivityController<? extends Activity> controller;
	private Activity ar;
	private ViewGroup layers;
	private VirtualLayerSurface surface;
	private VirtualLayerRenderer renderer;
	private MatrixTrackingGL gl;

	/** Plays the GPU: a GL10 that does nothing but note what is drawn. */
	private GL10 nullGL()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			calls.add(new Object[] { method.getName(), args });
			Class<?> type = method.getReturnType();
			return type == int.class ? 0 : type == boolean.class ? false : null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Main screen with every demo channel active, AR button, a fix, the phone held up facing north. */
	private void openAR() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);

		Activity main = TestSupport.launchWithDemo();
		shadowOf(main).clickMenuItem(R.id.main_menu_select_all);
		main.findViewById(R.id.main_button1).performClick();
		controller = TestSupport.next(main);
		ar = controller.get();
		fix(LAT, LON);
		// Landscape, screen upright, camera to the north: gravity along -x, the field north and down.
		orient(new float[] { -9.81f, 0, 0 }, new float[] { 40, 0, -20 });

		attach();
	}

	/** One accelerometer and one magnetic field event. */
	private static void orient(float[] gravity, float[] field)
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), field).build());
	}

	/** Leaves the AR screen for a new one, which no sensor event has reached yet. */
	private void reopen() throws Exception
	{
		controller.pause();
		controller = Robolectric.buildActivity(ARactivity.class).setup();
		ar = controller.get();
		attach();
	}

	/** Hands the AR screen's renderer a GL surface of WIDTH x HEIGHT. */
	private void attach() throws Exception
	{
		layers = (ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
		surface = (VirtualLayerSurface) layers.getChildAt(0);
		renderer = field(surface, "renderer");
		gl = new MatrixTrackingGL(nullGL());
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
	}

	private POIStoDraw pois() throws Exception
	{
		return field(renderer, "pois");
	}

	/** Read under the loader's lock, as the renderer draws. */
	private POI poi(String name) throws Exception
	{
		synchronized (pois())
		{
			for (POI poi : pois().getPOIS())
				if (poi.getName().equals(name)) return poi;
		}
		return null;
	}

	/** Draws frames until the POIs are loaded and placed. */
	private void drawUntilPlaced(String status) throws Exception
	{
		waitFor(() -> {
			renderer.onDrawFrame(gl);
			POI first = poi("Notre-Dame");
			return text(ar, R.id.ar_status_left).equals(status) && first != null && first.getDrawableCoords()[1] != 0;
		});
	}

	/** Layers, overlay texts, POIs placed by bearing and distance, refresh, leaving. */
	@Test
	public void arViewPlacesPOIs() throws Exception
	{
		openAR();
		assertEquals(3, layers.getChildCount());
		CameraLayer cameraLayer = (CameraLayer) layers.getChildAt(1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraLayer).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, WIDTH, HEIGHT);
		Camera camera = field(cameraLayer, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(text(ar, R.id.ar_status_top).matches("Azimuth: (0|360)\u00B0"));
		assertEquals("gps \u00B112.0 m", text(ar, R.id.ar_status_right));

		drawUntilPlaced("7 POIs within 5000 m");
		float[] north = poi("Pompidou").getDrawableCoords();
		assertEquals(0, north[0], 1);
		assertEquals(489, north[1], 2);
		float[] southWest = poi("Notre-Dame").getDrawableCoords();
		assertTrue(southWest[0] < 0 && southWest[1] < 0);
		assertNull(poi("Versailles"));
		assertTrue(draws(GL10.GL_TRIANGLES).size() >= 7);

		// Refresh reloads at once, without waiting for a move.
		net.calsavo.caramelle.database.Database db = new net.calsavo.caramelle.database.Database(ar);
		db.removePOI("Pompidou");
		db.finalize();
		shadowOf(ar).clickMenuItem(R.id.view_menu_refresh);
		waitFor(() -> text(ar, R.id.ar_status_left).equals("6 POIs within 5000 m"));

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(ar.isFinishing());
	}

	/** Touching a drawn POI opens its dialog; touching the sky opens none. */
	@Test
	public void touchOpensPOIDialog() throws Exception
	{
		openAR();
		drawUntilPlaced("7 POIs within 5000 m");

		ShadowAlertDialog.reset();
		touch(WIDTH / 2, 0);
		Thread.sleep(200);
		TestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Where the GL drew the Pompidou plane's centre.
		MatrixGrabber grabber = new MatrixGrabber();
		grabber.getCurrentState(gl);
		float[] centre = poi("Pompidou").getDrawableCoords();
		float[] window = new float[3];
		GLU.gluProject(centre[0], centre[1], centre[2], grabber.mModelView, 0, grabber.mProjection, 0,
				new int[] { 0, 0, WIDTH, HEIGHT }, 0, window, 0);
		touch(window[0], HEIGHT - window[1]);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pompidou (Museums)", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Distance: 489 m, Azimuth: 0\u00B0\nCoordinates: 48.861\u00B0 2.3522\u00B0"));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		assertEquals("https://www.centrepompidou.fr/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// No ray before the sensors report, and a vertical one with the phone flat: neither picks.
		reopen();
		ShadowAlertDialog.reset();
		touch(WIDTH / 2, HEIGHT / 2);
		Thread.sleep(200);
		TestSupport.idle();
		orient(new float[] { 0, 0, 9.81f }, new float[] { 0, 40, -20 });
		touch(WIDTH / 2, HEIGHT / 2);
		Thread.sleep(200);
		TestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The grid follows its setting, none in altitude mode; the camera layer only when it is on. */
	@Test
	public void gridAndCameraFollowSettings() throws Exception
	{
		openAR();
		renderer.onDrawFrame(gl);
		assertEquals("[]", draws(GL10.GL_LINES).toString());

		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ar).edit();
		prefs.putBoolean(ar.getString(R.string.settings_ar_altitude_key), false);
		prefs.putBoolean(ar.getString(R.string.settings_ar_camera_key), false);
		String[] grids = { "1", "2", "0" };
		String[] expected = { "[2004]", "[3624]", "[]" };
		for (int i = 0; i < grids.length; i++)
		{
			prefs.putString(ar.getString(R.string.settings_ar_grid_key), grids[i]).commit();
			reopen();
			assertEquals(2, layers.getChildCount());
			calls.clear();
			renderer.onDrawFrame(gl);
			assertEquals(expected[i], draws(GL10.GL_LINES).toString());
		}
	}

	/** Index counts of the glDrawElements calls in the given mode. */
	private List<Integer> draws(int mode)
	{
		List<Integer> counts = new ArrayList<Integer>();
		for (Object[] call : calls)
		{
			Object[] args = (Object[]) call[1];
			if (call[0].equals("glDrawElements") && args[0].equals(mode)) counts.add((Integer) args[1]);
		}
		return counts;
	}

	/** Size by distance, height by altitude; a move within 15 s keeps the places, refresh takes it. */
	@Test
	public void placementScaleAndRefreshRules() throws Exception
	{
		openAR();
		drawUntilPlaced("7 POIs within 5000 m");
		POI pompidou = poi("Pompidou");
		float distance = pompidou.getDistanceFromLocation(((net.calsavo.caramelle.ar.Geolocation) field(ar, "geolocation")).getLocation());
		float scale = distance * (1 - distance / 10000) * POIStoDraw.POI_DIST_SIZE_COEFICIENT;
		assertEquals(scale, pompidou.getDrawableScale()[0], 0.01);
		// Altitude mode with a gps fix: a POI's altitude less the device's (0); none in the GPX (-1)
		// is taken at the device's.
		assertEquals(scale / 2, pompidou.getDrawableCoords()[2], 0.01);
		POI notreDame = poi("Notre-Dame");
		assertEquals(35 + notreDame.getDrawableScale()[0] / 2, notreDame.getDrawableCoords()[2], 0.01);

		float y = pompidou.getDrawableCoords()[1];
		fix(LAT + 0.0003, LON);
		for (int i = 0; i < 5; i++)
		{
			renderer.onDrawFrame(gl);
			Thread.sleep(20);
		}
		assertEquals(y, pompidou.getDrawableCoords()[1], 0.001);

		shadowOf(ar).clickMenuItem(R.id.view_menu_refresh);
		waitFor(() -> {
			renderer.onDrawFrame(gl);
			POI reloaded = poi("Pompidou");
			return reloaded != pompidou && reloaded.getDrawableCoords()[1] != 0;
		});
		assertEquals(y - 33.4, poi("Pompidou").getDrawableCoords()[1], 1);
	}

	/** The tracked matrices are what android.opengl.Matrix computes, and every call is passed on. */
	@Test
	public void matrixTrackingFollowsCalls()
	{
		MatrixTrackingGL tracking = new MatrixTrackingGL(nullGL());
		tracking.glMatrixMode(GL10.GL_PROJECTION);
		tracking.glLoadIdentity();
		tracking.glFrustumf(-1, 1, -1, 1, 1, 10);
		tracking.glMatrixMode(GL10.GL_MODELVIEW);
		tracking.glLoadIdentity();
		tracking.glTranslatef(1, 2, 3);
		tracking.glRotatef(30, 0, 0, 1);
		tracking.glPushMatrix();
		tracking.glScalef(2, 2, 2);
		tracking.glPopMatrix();
		float[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 4, 5, 6, 1 };
		tracking.glMultMatrixf(m, 0);

		float[] projection = new float[16], modelView = new float[16], expected = new float[16];
		android.opengl.Matrix.frustumM(projection, 0, -1, 1, -1, 1, 1, 10);
		android.opengl.Matrix.setIdentityM(modelView, 0);
		android.opengl.Matrix.translateM(modelView, 0, 1, 2, 3);
		android.opengl.Matrix.rotateM(modelView, 0, 30, 0, 0, 1);
		android.opengl.Matrix.multiplyMM(expected, 0, modelView, 0, m, 0);
		MatrixGrabber grabber = new MatrixGrabber();
		grabber.getCurrentState(tracking);
		org.junit.Assert.assertArrayEquals(projection, grabber.mProjection, 1e-5f);
		org.junit.Assert.assertArrayEquals(expected, grabber.mModelView, 1e-5f);
		assertEquals(11, calls.size());
		assertEquals("glPopMatrix", calls.get(9)[0]);
	}

	/** what is the kind's ordinal; an Integer goes to arg1, anything else to obj; each to its receiver. */
	@Test
	public void messagesReachTheirReceiver()
	{
		List<String> got = new ArrayList<String>();
		MessageHandler.Get().SetRendererHandler(new Handler(msg -> got.add("renderer " + msg.what + " " + msg.obj)));
		MessageHandler.Get().SetGLSurfaceHandler(new Handler(msg -> got.add("surface " + msg.what + " " + msg.arg1 + " " + msg.obj)));
		MessageHandler.Get().Send(MessageHandler.MsgReceiver.RENDERER, MessageType.TOUCH_EVENT, "touch");
		MessageHandler.Get().Send(MessageHandler.MsgReceiver.GLSURFACEVIEW, MessageType.HANDLE_NEARBY_END, 7);
		TestSupport.idle();
		assertEquals("[renderer 5 touch, surface 3 7 null]", got.toString());
	}

	/** Touches as the framework does: the event is recycled once handled, and may be reused. */
	private void touch(float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		surface.onTouchEvent(event);
		event.recycle();
		MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
	}
}
