package net.calsavo.caramelle.matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current modelview and projection matrices back from a MatrixTrackingGL.
 */
public class MatrixGrabber
{
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	/**
	 * The GL must be the MatrixTrackingGL that the surface's wrapper handed to the renderer.
	 */
	public void getCurrentState(GL10 gl)
	{
		MatrixTrackingGL tracking = (MatrixTrackingGL) gl;
		tracking.getMatrix(GL10.GL_MODELVIEW, mModelView, 0);
		tracking.getMatrix(GL10.GL_PROJECTION, mProjection, 0);
	}
}
