/*
 * Holds geometry in direct, native-order buffers that GL can read, plus each mesh's transform,
 * colour and texture state. Subclasses fill vertices and indices in their constructors, and
 * texture coordinates for textured shapes. draw pushes the modelview matrix, applies translate,
 * the x, y and z rotations and scale, draws the indexed elements with alpha blending, and pops, so
 * one mesh's transform does not carry over to the next. A bitmap handed over from any thread is
 * uploaded inside draw under the mesh's lock, reusing one texture name per mesh.
 */
package net.calsavo.caramelle.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An indexed shape with its own translation, rotation (degrees about x, then y, then z), scale,
 * colour and optional texture. Figures fill the vertices, indices and texture coordinates.
 */
public class Mesh
{
	/**
	 * Side of the bitmaps painted by setBitmap(Drawable, ...), a power of two as GL ES 1 wants.
	 */
	public static final int TEXTURE_SIZE = 128;

	/**
	 * null until setVertices runs; draw passes it to GL, so a subclass must set it.
	 */
	private FloatBuffer vertices = null;
	private ShortBuffer indices = null;
	/**
	 * Number of indices to draw, not bytes.
	 */
	private int indexCount = 0;
	private FloatBuffer textureCoordinates = null;
	private int drawMode = GL10.GL_TRIANGLES;

	private final float[] translation = { 0, 0, 0 };
	private final float[] rotation = { 0, 0, 0 };
	private final float[] scale = { 1, 1, 1 };
	private final float[] color = { 1, 1, 1, 1 };

	// Set on any thread, loaded into GL by the next draw on the GL thread.
	private Bitmap bitmap = null;
	/**
	 * -1 means no texture name yet; the first upload generates one, and later uploads replace its
	 * image.
	 */
	private int textureId = -1;

	protected void setVertices(float[] coords)
	{
		vertices = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// position(0) after put rewinds the buffer; otherwise GL would start reading at the end.
		vertices.put(coords).position(0);
	}

	protected void setIndices(short[] list, int mode)
	{
		// 2 bytes per short; GL reads them as unsigned shorts, so a mesh can address at most 65536
		// vertices.
		indices = ByteBuffer.allocateDirect(list.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indices.put(list).position(0);
		indexCount = list.length;
		drawMode = mode;
	}

	protected void setTextureCoordinates(float[] coords)
	{
		// Two floats per vertex, in vertex order, 4 bytes each.
		textureCoordinates = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureCoordinates.put(coords).position(0);
	}

	public void setTranslation(float x, float y, float z)
	{
		translation[0] = x;
		translation[1] = y;
		translation[2] = z;
	}

	public void setRotation(float x, float y, float z)
	{
		rotation[0] = x;
		rotation[1] = y;
		rotation[2] = z;
	}

	public void setScale(float x, float y, float z)
	{
		scale[0] = x;
		scale[1] = y;
		scale[2] = z;
	}

	public void setColor(float red, float green, float blue, float alpha)
	{
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		color[3] = alpha;
	}

	/**
	 * The live array, which the ray cast reads.
	 */
	public float[] getTranslation()
	{
		return translation;
	}

	public float[] getScale()
	{
		return scale;
	}

	/**
	 * Synchronized with the block in draw, so a handover and an upload never interleave.
	 */
	public synchronized void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * Paints the texture and the text lines onto a new bitmap; positions and text size are
	 * fractions of its height, the colour is { alpha, red, green, blue }.
	 */
	public void setBitmap(Drawable texture, String[] text, float[] positionY, float textSize, int[] color)
	{
		// Each call allocates a new square bitmap of TEXTURE_SIZE pixels.
		Bitmap bitmap = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		texture.setBounds(0, 0, TEXTURE_SIZE, TEXTURE_SIZE);
		texture.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Example: textSize 0.15 gives 19.2 px text on the 128 px bitmap.
		paint.setTextSize(textSize * TEXTURE_SIZE);
		// Color.argb takes alpha first, matching the array's order.
		paint.setColor(Color.argb(color[0], color[1], color[2], color[3]));
		// x is the bitmap's centre, and CENTER alignment centres each line on it. positionY gives
		// the baseline, e.g. 0.5 puts it at 64 px. positionY needs at least as many entries as
		// text.
		for (int i = 0; i < text.length; i++)
			canvas.drawText(text[i], TEXTURE_SIZE / 2, positionY[i] * TEXTURE_SIZE, paint);

		setBitmap(bitmap);
	}

	public void draw(GL10 gl)
	{
		// Pushed first so the pop at the end undoes the transforms below.
		gl.glPushMatrix();
		gl.glTranslatef(translation[0], translation[1], translation[2]);
		// The rotations post-multiply, so vertices are turned about z first, then y, then x, in
		// the mesh's own axes.
		gl.glRotatef(rotation[0], 1, 0, 0);
		gl.glRotatef(rotation[1], 0, 1, 0);
		gl.glRotatef(rotation[2], 0, 0, 1);
		// Applied last in call order, so it scales vertices before they are rotated or moved.
		gl.glScalef(scale[0], scale[1], scale[2]);

		gl.glEnable(GL10.GL_BLEND);
		// Source-alpha blending, so the colour's alpha and transparent texture pixels let what is
		// behind show.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// With a texture bound, this colour tints it under GL's default modulate texture
		// environment.
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);

		synchronized (this)
		{
			if (bitmap != null)
			{
				// Generated once; later bitmaps reuse the same name.
				if (textureId == -1)
				{
					int[] ids = new int[1];
					gl.glGenTextures(1, ids, 0);
					textureId = ids[0];
				}
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				// Must run on the GL thread with a current context, which is why the upload waits
				// for draw.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				// Cleared so each setBitmap is uploaded once.
				bitmap = null;
			}
		}

		// A mesh is textured only when an uploaded texture and coordinates both exist, so shapes
		// without coordinates stay flat-coloured even after setBitmap.
		boolean textured = textureId != -1 && textureCoordinates != null;
		if (textured)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}

		// With GL_LINES each index pair is a segment; with GL_TRIANGLES each triple is a triangle.
		gl.glDrawElements(drawMode, indexCount, GL10.GL_UNSIGNED_SHORT, indices);

		// Disables only what this draw enabled, so the next mesh starts from the same state.
		if (textured)
		{
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
		gl.glPopMatrix();
	}
}
