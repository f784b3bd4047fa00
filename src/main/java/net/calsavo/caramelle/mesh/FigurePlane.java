package net.calsavo.caramelle.mesh;

import javax.microedition.khronos.opengles.GL10;

/**
 * An upright rectangle centred on its origin in the x-z plane, facing along y, with the texture's
 * top edge at the top.
 */
public class FigurePlane extends Mesh
{
	public FigurePlane(float width, float height)
	{
		float w = width / 2, h = height / 2;
		setVertices(new float[] {
			-w, 0, -h,
			 w, 0, -h,
			-w, 0,  h,
			 w, 0,  h,
		});
		setIndices(new short[] { 0, 1, 2, 1, 3, 2 }, GL10.GL_TRIANGLES);
		setTextureCoordinates(new float[] {
			0, 1,
			1, 1,
			0, 0,
			1, 0,
		});
	}
}
