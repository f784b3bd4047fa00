package net.calsavo.caramelle.mesh;

import javax.microedition.khronos.opengles.GL10;

/**
 * A square grid in the x-y plane, centred on its origin: lines + 1 lines each way, spacing apart.
 */
public class FigureGridCartesian extends Mesh
{
	public FigureGridCartesian(int lines, float spacing)
	{
		float half = lines * spacing / 2;
		float[] vertices = new float[(lines + 1) * 4 * 3];
		short[] indices = new short[(lines + 1) * 4];
		int v = 0;
		for (int i = 0; i <= lines; i++)
		{
			float p = -half + i * spacing;
			float[] line = { p, -half, 0, p, half, 0, -half, p, 0, half, p, 0 };
			System.arraycopy(line, 0, vertices, v, line.length);
			v += line.length;
		}
		for (short i = 0; i < indices.length; i++)
			indices[i] = i;
		setVertices(vertices);
		setIndices(indices, GL10.GL_LINES);
	}
}
