package net.calsavo.caramelle.mesh;

import javax.microedition.khronos.opengles.GL10;

/**
 * Concentric circles in the x-y plane around its origin, spacing apart, with a spoke every 30
 * degrees out to the last one.
 */
public class FigureGridPolar extends Mesh
{
	private static final int SEGMENTS = 36;
	private static final int SPOKES = 12;

	public FigureGridPolar(int circles, float spacing)
	{
		float[] vertices = new float[(circles * SEGMENTS + 1) * 3];
		short[] indices = new short[(circles * SEGMENTS + SPOKES) * 2];
		int v = 0, n = 0;
		for (int c = 1; c <= circles; c++)
		{
			int first = v / 3;
			for (int s = 0; s < SEGMENTS; s++)
			{
				double angle = 2 * Math.PI * s / SEGMENTS;
				vertices[v++] = (float) (c * spacing * Math.cos(angle));
				vertices[v++] = (float) (c * spacing * Math.sin(angle));
				vertices[v++] = 0;
				indices[n++] = (short) (first + s);
				indices[n++] = (short) (first + (s + 1) % SEGMENTS);
			}
		}
		// The centre, then each spoke runs to a point of the outer circle.
		short centre = (short) (v / 3);
		v += 3;
		int outer = (circles - 1) * SEGMENTS;
		for (int s = 0; s < SPOKES; s++)
		{
			indices[n++] = centre;
			indices[n++] = (short) (outer + s * SEGMENTS / SPOKES);
		}
		setVertices(vertices);
		setIndices(indices, GL10.GL_LINES);
	}
}
