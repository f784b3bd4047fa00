package net.calsavo.caramelle.ar;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview: the camera is opened when the surface is created, previews once the
 * surface has its size, and is released when the surface is destroyed.
 */
public class CameraLayer extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera camera = null;

	public CameraLayer(Context context)
	{
		super(context);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		}
		catch (Exception e)
		{
			// No camera, or it is in use: the layer stays empty.
			Log.e("AR", "CameraLayer: " + e.toString());
			release();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (camera == null) return;
		camera.stopPreview();
		camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		release();
	}

	private void release()
	{
		if (camera == null) return;
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
