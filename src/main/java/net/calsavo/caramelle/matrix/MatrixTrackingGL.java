/*
 * Mirrors the fixed-function matrix state on the CPU. Each matrix call is passed to the wrapped GL
 * first, and then the same operation is applied with android.opengl.Matrix to one of three float
 * arrays, chosen by the last glMatrixMode. Push copies the current array onto that mode's own list
 * and pop loads the copy back, so the three modes' stacks stay separate. Fixed-point variants
 * convert their 16.16 arguments to floats first. Frustum and ortho build a projection matrix and
 * multiply it on, as GL does. The copies match GL only while every matrix call goes through this
 * object.
 */
package net.calsavo.caramelle.matrix;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 that passes every call on to the wrapped GL and keeps its own copy of the modelview,
 * projection and texture matrices and their stacks, so they can be read back (see MatrixGrabber).
 */
public class MatrixTrackingGL implements GL10
{
	/**
	 * The real GL; every method forwards to it.
	 */
	private GL10 gl;

	/**
	 * Starts at GL_MODELVIEW, GL's own initial mode, so matrix calls made before any glMatrixMode
	 * edit the modelview copy.
	 */
	private int matrixMode = GL10.GL_MODELVIEW;
	/**
	 * Slot 0 is modelview, 1 projection and 2 texture, each column-major as GL and
	 * android.opengl.Matrix store them; each starts as identity.
	 */
	private final float[][] matrices = new float[3][16];
	/**
	 * One stack per slot, in the same order as matrices; a push appends a copy and a pop takes the
	 * last one.
	 */
	private final ArrayList<ArrayList<float[]>> stacks = new ArrayList<ArrayList<float[]>>();

	public MatrixTrackingGL(GL gl)
	{
		// The cast throws ClassCastException if the GL passed in does not implement GL10.
		this.gl = (GL10) gl;
		for (int i = 0; i < 3; i++)
		{
			Matrix.setIdentityM(matrices[i], 0);
			stacks.add(new ArrayList<float[]>());
		}
	}

	/**
	 * Copies the tracked matrix of the given mode (GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE).
	 */
	public void getMatrix(int mode, float[] m, int offset)
	{
		// Copies 16 floats into m from offset on, so m needs room for offset + 16; the caller gets
		// a copy, not the tracked array.
		System.arraycopy(matrices[index(mode)], 0, m, offset, 16);
	}

	private static int index(int mode)
	{
		// Any mode other than GL_PROJECTION or GL_TEXTURE, unknown values included, maps to the
		// modelview slot.
		return mode == GL10.GL_PROJECTION ? 1 : mode == GL10.GL_TEXTURE ? 2 : 0;
	}

	private float[] current()
	{
		// Returns the live array, so every write through it changes the tracked matrix directly.
		return matrices[index(matrixMode)];
	}

	private void load(float[] m, int offset)
	{
		// Overwrites the current slot in place; the array reference in matrices never changes.
		System.arraycopy(m, offset, current(), 0, 16);
	}

	private void multiply(float[] m, int offset)
	{
		// A fresh result array is needed because multiplyMM must not write over its own inputs,
		// and current() is one of them.
		float[] result = new float[16];
		// Computes current × m, so m acts on vertices first, matching glMultMatrix's
		// post-multiplication.
		Matrix.multiplyMM(result, 0, current(), 0, m, offset);
		load(result, 0);
	}

	private static float[] toFloat(int[] fixed, int offset)
	{
		// Converts the 16 fixed-point entries starting at offset, e.g. 65536 becomes 1.0.
		float[] m = new float[16];
		for (int i = 0; i < 16; i++)
			m[i] = toFloat(fixed[offset + i]);
		return m;
	}

	private static float[] read(FloatBuffer buffer)
	{
		float[] m = new float[16];
		// duplicate() reads from the caller's position without moving it, so the buffer is left as
		// the real GL got it; fewer than 16 remaining throws BufferUnderflowException.
		buffer.duplicate().get(m);
		return m;
	}

	private static int[] read(IntBuffer buffer)
	{
		int[] m = new int[16];
		// Same as the float reader: 16 ints from the current position, caller's position
		// untouched.
		buffer.duplicate().get(m);
		return m;
	}

	/**
	 * The mode is recorded after forwarding, and later matrix calls edit the slot it selects.
	 */
	public void glMatrixMode(int mode) { gl.glMatrixMode(mode); matrixMode = mode; }

	/**
	 * Resets only the slot of the current mode.
	 */
	public void glLoadIdentity() { gl.glLoadIdentity(); Matrix.setIdentityM(current(), 0); }

	public void glLoadMatrixf(float[] m, int offset) { gl.glLoadMatrixf(m, offset); load(m, offset); }

	public void glLoadMatrixf(FloatBuffer m) { gl.glLoadMatrixf(m); load(read(m), 0); }

	/**
	 * The real GL gets the fixed-point array as given; the copy gets it converted to floats.
	 */
	public void glLoadMatrixx(int[] m, int offset) { gl.glLoadMatrixx(m, offset); load(toFloat(m, offset), 0); }

	public void glLoadMatrixx(IntBuffer m) { gl.glLoadMatrixx(m); load(toFloat(read(m), 0), 0); }

	public void glMultMatrixf(float[] m, int offset) { gl.glMultMatrixf(m, offset); multiply(m, offset); }

	public void glMultMatrixf(FloatBuffer m) { gl.glMultMatrixf(m); multiply(read(m), 0); }

	public void glMultMatrixx(int[] m, int offset) { gl.glMultMatrixx(m, offset); multiply(toFloat(m, offset), 0); }

	public void glMultMatrixx(IntBuffer m) { gl.glMultMatrixx(m); multiply(toFloat(read(m), 0), 0); }

	/**
	 * Pushes a clone, because storing current() itself would alias the live array and later edits
	 * would change the saved entry.
	 */
	public void glPushMatrix() { gl.glPushMatrix(); stacks.get(index(matrixMode)).add(current().clone()); }

	public void glPopMatrix()
	{
		// Forwarded whatever the tracked stack holds, so GL reports its own stack errors.
		gl.glPopMatrix();
		ArrayList<float[]> stack = stacks.get(index(matrixMode));
		// Popping an empty stack is an error in GL that leaves the matrix as it is.
		if (!stack.isEmpty())
			load(stack.remove(stack.size() - 1), 0);
	}

	/**
	 * translateM post-multiplies by a translation, as glTranslatef does.
	 */
	public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); Matrix.translateM(current(), 0, x, y, z); }

	public void glTranslatex(int x, int y, int z) { gl.glTranslatex(x, y, z); Matrix.translateM(current(), 0, toFloat(x), toFloat(y), toFloat(z)); }

	public void glRotatef(float angle, float x, float y, float z)
	{
		gl.glRotatef(angle, x, y, z);
		// A zero axis leaves the matrix unchanged, as GL does.
		if (x != 0 || y != 0 || z != 0) Matrix.rotateM(current(), 0, angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z)
	{
		gl.glRotatex(angle, x, y, z);
		// The angle is converted too: 30 degrees arrives as 1966080 and becomes 30.0.
		if (x != 0 || y != 0 || z != 0) Matrix.rotateM(current(), 0, toFloat(angle), toFloat(x), toFloat(y), toFloat(z));
	}

	/**
	 * scaleM post-multiplies, so the scale acts on vertices before earlier transforms.
	 */
	public void glScalef(float x, float y, float z) { gl.glScalef(x, y, z); Matrix.scaleM(current(), 0, x, y, z); }

	public void glScalex(int x, int y, int z) { gl.glScalex(x, y, z); Matrix.scaleM(current(), 0, toFloat(x), toFloat(y), toFloat(z)); }

	public void glFrustumf(float left, float right, float bottom, float top, float near, float far)
	{
		gl.glFrustumf(left, right, bottom, top, near, far);
		// false selects frustumM, a perspective projection.
		projection(false, left, right, bottom, top, near, far);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int near, int far)
	{
		gl.glFrustumx(left, right, bottom, top, near, far);
		// All six fixed-point bounds are converted before the matrix is built.
		projection(false, toFloat(left), toFloat(right), toFloat(bottom), toFloat(top), toFloat(near), toFloat(far));
	}

	public void glOrthof(float left, float right, float bottom, float top, float near, float far)
	{
		gl.glOrthof(left, right, bottom, top, near, far);
		// true selects orthoM.
		projection(true, left, right, bottom, top, near, far);
	}

	public void glOrthox(int left, int right, int bottom, int top, int near, int far)
	{
		gl.glOrthox(left, right, bottom, top, near, far);
		projection(true, toFloat(left), toFloat(right), toFloat(bottom), toFloat(top), toFloat(near), toFloat(far));
	}

	private void projection(boolean ortho, float left, float right, float bottom, float top, float near, float far)
	{
		// Built in a fresh array, then multiplied onto the current matrix rather than loaded.
		// Callers load identity first, as with GL: glLoadIdentity followed by glFrustumf(-1, 1,
		// -1, 1, 1, 10) leaves exactly frustumM of those bounds.
		float[] m = new float[16];
		if (ortho)
			Matrix.orthoM(m, 0, left, right, bottom, top, near, far);
		else
			Matrix.frustumM(m, 0, left, right, bottom, top, near, far);
		multiply(m, 0);
	}

	/** A GL fixed-point (16.16) value as a float. */
	private static float toFloat(int fixed)
	{
		// Example: 98304 / 65536 = 1.5, and -32768 gives -0.5.
		return fixed / 65536f;
	}

	// Every other call passes straight on.

	public void glActiveTexture(int a) { gl.glActiveTexture(a); }
	public void glAlphaFunc(int a, float b) { gl.glAlphaFunc(a, b); }
	public void glAlphaFuncx(int a, int b) { gl.glAlphaFuncx(a, b); }
	public void glBindTexture(int a, int b) { gl.glBindTexture(a, b); }
	public void glBlendFunc(int a, int b) { gl.glBlendFunc(a, b); }
	public void glClear(int a) { gl.glClear(a); }
	public void glClearColor(float a, float b, float c, float d) { gl.glClearColor(a, b, c, d); }
	public void glClearColorx(int a, int b, int c, int d) { gl.glClearColorx(a, b, c, d); }
	public void glClearDepthf(float a) { gl.glClearDepthf(a); }
	public void glClearDepthx(int a) { gl.glClearDepthx(a); }
	public void glClearStencil(int a) { gl.glClearStencil(a); }
	public void glClientActiveTexture(int a) { gl.glClientActiveTexture(a); }
	public void glColor4f(float a, float b, float c, float d) { gl.glColor4f(a, b, c, d); }
	public void glColor4x(int a, int b, int c, int d) { gl.glColor4x(a, b, c, d); }
	public void glColorMask(boolean a, boolean b, boolean c, boolean d) { gl.glColorMask(a, b, c, d); }
	public void glColorPointer(int a, int b, int c, Buffer d) { gl.glColorPointer(a, b, c, d); }
	public void glCompressedTexImage2D(int a, int b, int c, int d, int e, int f, int g, Buffer h) { gl.glCompressedTexImage2D(a, b, c, d, e, f, g, h); }
	public void glCompressedTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glCompressedTexSubImage2D(a, b, c, d, e, f, g, h, i); }
	public void glCopyTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexImage2D(a, b, c, d, e, f, g, h); }
	public void glCopyTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexSubImage2D(a, b, c, d, e, f, g, h); }
	public void glCullFace(int a) { gl.glCullFace(a); }
	public void glDeleteTextures(int a, int[] b, int c) { gl.glDeleteTextures(a, b, c); }
	public void glDeleteTextures(int a, IntBuffer b) { gl.glDeleteTextures(a, b); }
	public void glDepthFunc(int a) { gl.glDepthFunc(a); }
	public void glDepthMask(boolean a) { gl.glDepthMask(a); }
	public void glDepthRangef(float a, float b) { gl.glDepthRangef(a, b); }
	public void glDepthRangex(int a, int b) { gl.glDepthRangex(a, b); }
	public void glDisable(int a) { gl.glDisable(a); }
	public void glDisableClientState(int a) { gl.glDisableClientState(a); }
	public void glDrawArrays(int a, int b, int c) { gl.glDrawArrays(a, b, c); }
	public void glDrawElements(int a, int b, int c, Buffer d) { gl.glDrawElements(a, b, c, d); }
	public void glEnable(int a) { gl.glEnable(a); }
	public void glEnableClientState(int a) { gl.glEnableClientState(a); }
	public void glFinish() { gl.glFinish(); }
	public void glFlush() { gl.glFlush(); }
	public void glFogf(int a, float b) { gl.glFogf(a, b); }
	public void glFogfv(int a, float[] b, int c) { gl.glFogfv(a, b, c); }
	public void glFogfv(int a, FloatBuffer b) { gl.glFogfv(a, b); }
	public void glFogx(int a, int b) { gl.glFogx(a, b); }
	public void glFogxv(int a, int[] b, int c) { gl.glFogxv(a, b, c); }
	public void glFogxv(int a, IntBuffer b) { gl.glFogxv(a, b); }
	public void glFrontFace(int a) { gl.glFrontFace(a); }
	public void glGenTextures(int a, int[] b, int c) { gl.glGenTextures(a, b, c); }
	public void glGenTextures(int a, IntBuffer b) { gl.glGenTextures(a, b); }
	/**
	 * Errors are the real GL's; the copies take no part.
	 */
	public int glGetError() { return gl.glGetError(); }
	public void glGetIntegerv(int a, int[] b, int c) { gl.glGetIntegerv(a, b, c); }
	public void glGetIntegerv(int a, IntBuffer b) { gl.glGetIntegerv(a, b); }
	public String glGetString(int a) { return gl.glGetString(a); }
	public void glHint(int a, int b) { gl.glHint(a, b); }
	public void glLightModelf(int a, float b) { gl.glLightModelf(a, b); }
	public void glLightModelfv(int a, float[] b, int c) { gl.glLightModelfv(a, b, c); }
	public void glLightModelfv(int a, FloatBuffer b) { gl.glLightModelfv(a, b); }
	public void glLightModelx(int a, int b) { gl.glLightModelx(a, b); }
	public void glLightModelxv(int a, int[] b, int c) { gl.glLightModelxv(a, b, c); }
	public void glLightModelxv(int a, IntBuffer b) { gl.glLightModelxv(a, b); }
	public void glLightf(int a, int b, float c) { gl.glLightf(a, b, c); }
	public void glLightfv(int a, int b, float[] c, int d) { gl.glLightfv(a, b, c, d); }
	public void glLightfv(int a, int b, FloatBuffer c) { gl.glLightfv(a, b, c); }
	public void glLightx(int a, int b, int c) { gl.glLightx(a, b, c); }
	public void glLightxv(int a, int b, int[] c, int d) { gl.glLightxv(a, b, c, d); }
	public void glLightxv(int a, int b, IntBuffer c) { gl.glLightxv(a, b, c); }
	public void glLineWidth(float a) { gl.glLineWidth(a); }
	public void glLineWidthx(int a) { gl.glLineWidthx(a); }
	public void glLogicOp(int a) { gl.glLogicOp(a); }
	public void glMaterialf(int a, int b, float c) { gl.glMaterialf(a, b, c); }
	public void glMaterialfv(int a, int b, float[] c, int d) { gl.glMaterialfv(a, b, c, d); }
	public void glMaterialfv(int a, int b, FloatBuffer c) { gl.glMaterialfv(a, b, c); }
	public void glMaterialx(int a, int b, int c) { gl.glMaterialx(a, b, c); }
	public void glMaterialxv(int a, int b, int[] c, int d) { gl.glMaterialxv(a, b, c, d); }
	public void glMaterialxv(int a, int b, IntBuffer c) { gl.glMaterialxv(a, b, c); }
	public void glMultiTexCoord4f(int a, float b, float c, float d, float e) { gl.glMultiTexCoord4f(a, b, c, d, e); }
	public void glMultiTexCoord4x(int a, int b, int c, int d, int e) { gl.glMultiTexCoord4x(a, b, c, d, e); }
	public void glNormal3f(float a, float b, float c) { gl.glNormal3f(a, b, c); }
	public void glNormal3x(int a, int b, int c) { gl.glNormal3x(a, b, c); }
	public void glNormalPointer(int a, int b, Buffer c) { gl.glNormalPointer(a, b, c); }
	public void glPixelStorei(int a, int b) { gl.glPixelStorei(a, b); }
	public void glPointSize(float a) { gl.glPointSize(a); }
	public void glPointSizex(int a) { gl.glPointSizex(a); }
	public void glPolygonOffset(float a, float b) { gl.glPolygonOffset(a, b); }
	public void glPolygonOffsetx(int a, int b) { gl.glPolygonOffsetx(a, b); }
	public void glReadPixels(int a, int b, int c, int d, int e, int f, Buffer g) { gl.glReadPixels(a, b, c, d, e, f, g); }
	public void glSampleCoverage(float a, boolean b) { gl.glSampleCoverage(a, b); }
	public void glSampleCoveragex(int a, boolean b) { gl.glSampleCoveragex(a, b); }
	public void glScissor(int a, int b, int c, int d) { gl.glScissor(a, b, c, d); }
	public void glShadeModel(int a) { gl.glShadeModel(a); }
	public void glStencilFunc(int a, int b, int c) { gl.glStencilFunc(a, b, c); }
	public void glStencilMask(int a) { gl.glStencilMask(a); }
	public void glStencilOp(int a, int b, int c) { gl.glStencilOp(a, b, c); }
	public void glTexCoordPointer(int a, int b, int c, Buffer d) { gl.glTexCoordPointer(a, b, c, d); }
	public void glTexEnvf(int a, int b, float c) { gl.glTexEnvf(a, b, c); }
	public void glTexEnvfv(int a, int b, float[] c, int d) { gl.glTexEnvfv(a, b, c, d); }
	public void glTexEnvfv(int a, int b, FloatBuffer c) { gl.glTexEnvfv(a, b, c); }
	public void glTexEnvx(int a, int b, int c) { gl.glTexEnvx(a, b, c); }
	public void glTexEnvxv(int a, int b, int[] c, int d) { gl.glTexEnvxv(a, b, c, d); }
	public void glTexEnvxv(int a, int b, IntBuffer c) { gl.glTexEnvxv(a, b, c); }
	public void glTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexImage2D(a, b, c, d, e, f, g, h, i); }
	public void glTexParameterf(int a, int b, float c) { gl.glTexParameterf(a, b, c); }
	public void glTexParameterx(int a, int b, int c) { gl.glTexParameterx(a, b, c); }
	public void glTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexSubImage2D(a, b, c, d, e, f, g, h, i); }
	public void glVertexPointer(int a, int b, int c, Buffer d) { gl.glVertexPointer(a, b, c, d); }
	/**
	 * The viewport is not tracked; code that maps to window coordinates must supply it separately,
	 * as gluProject's view argument.
	 */
	public void glViewport(int a, int b, int c, int d) { gl.glViewport(a, b, c, d); }
}
