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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLU;
import android.view.MotionEvent;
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
import net.calsavo.caramelle.poi.POI;
import net.calsavo.caramelle.poi.POIStoDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARactivityTest
{
	private static final int WIDTH = 800, HEIGHT = 480;

	/** glDrawElements calls of the do-nothing GL: { mode, count }. */
	private final List<int[]> drawn = new ArrayList<int[]>();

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
			if (method.getName().equals("glDrawElements"))
				drawn.add(new int[] { (Integer) args[0], (Integer) args[1] });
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
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -9.81f, 0, 0 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 40, 0, -20 }).build());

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

	private POI poi(String name) throws Exception
	{
		for (POI poi : pois().getPOIS())
			if (poi.getName().equals(name)) return poi;
		return null;
	}

	/** Draws frames until the POIs are loaded and placed. */
	private void drawUntilPlaced(String status) throws Exception
	{
		waitFor(() -> {
			renderer.onDrawFrame(gl);
			POI first = pois().getPOIS().isEmpty() ? null : pois().getPOIS().get(0);
			return text(ar, R.id.ar_status_left).equals(status) && first != null && first.getDrawableCoords()[1] != 0;
		});
	}

	/** Job 8: layers, overlay texts, POIs placed by bearing and distance, refresh, leaving. */
	@Test
	public void arViewPlacesPOIs() throws Exception
	{
		openAR();
		assertEquals(3, layers.getChildCount());
		assertTrue(layers.getChildAt(1) instanceof CameraLayer);
		assertTrue(text(ar, R.id.ar_status_top).matches("Azimuth: (0|360)\u00B0"));
		assertEquals("gps \u00B112.0 m", text(ar, R.id.ar_status_right));

		drawUntilPlaced("7 POIs within 5000 m");
		float[] north = poi("Pompidou").getDrawableCoords();
		assertEquals(0, north[0], 1);
		assertEquals(489, north[1], 2);
		float[] southWest = poi("Notre-Dame").getDrawableCoords();
		assertTrue(southWest[0] < 0 && southWest[1] < 0);
		assertNull(poi("Versailles"));
		int textured = 0;
		for (int[] call : drawn)
			if (call[0] == GL10.GL_TRIANGLES) textured++;
		assertTrue(textured >= 7);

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

	/** Job 9: touching a drawn POI opens its dialog; touching the sky opens none. */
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
	}

	private void touch(float x, float y)
	{
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}
}
