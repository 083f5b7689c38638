package com.bririmex.core;

import android.opengl.GLES10;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Static calls over OpenGL ES 1.x's fixed function, made on the GL thread.
 */
public class AS3D
{
	public static final int CLOCK_WISE = GLES10.GL_CW;
	public static final int COUNTER_CLOCK_WISE = GLES10.GL_CCW;
	public static final int BACK = GLES10.GL_BACK;

	/**
	 * Viewport over the whole surface and a perspective projection for its aspect.
	 */
	public static void setProjection(int width, int height)
	{
		float [] projection = new float[16];
		Matrix.perspectiveM(projection, 0, 60.0f, (float) width / height, 0.1f, 200.0f);

		GLES10.glViewport(0, 0, width, height);
		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadMatrixf(projection, 0);
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
	}

	public static void setVertexData(FloatBuffer data)
	{
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, data);
	}

	public static void setTextureData(FloatBuffer data)
	{
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, data);
	}

	public static void enableTexture()
	{
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
	}

	public static void disableTexture()
	{
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
	}

	public static void bindTexture(ASGenImage image)
	{
		bindTexture(image.m_id);
	}

	public static void bindTexture(int texture)
	{
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
	}

	/**
	 * count indices, as unsigned shorts.
	 */
	public static void drawTriangles(int count, ShortBuffer indices)
	{
		GLES10.glDrawElements(GLES10.GL_TRIANGLES, count, GLES10.GL_UNSIGNED_SHORT, indices);
	}

	/**
	 * polys triangles from the bound arrays.
	 */
	public static void drawTriangles(int polys)
	{
		GLES10.glDrawArrays(GLES10.GL_TRIANGLES, 0, polys * 3);
	}

	/**
	 * Translates the texture matrix, so texture coordinates are shifted by x, y, z.
	 */
	public static void setTextureOffset(float x, float y, float z)
	{
		GLES10.glMatrixMode(GLES10.GL_TEXTURE);
		GLES10.glLoadIdentity();
		GLES10.glTranslatef(x, y, z);
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
	}

	public static void setFrontFace(int mode)
	{
		GLES10.glFrontFace(mode);
	}

	public static void enableCullFace()
	{
		GLES10.glEnable(GLES10.GL_CULL_FACE);
	}

	public static void setCullFace(int mode)
	{
		GLES10.glCullFace(mode);
	}

	public static void enableDepthTest()
	{
		GLES10.glEnable(GLES10.GL_DEPTH_TEST);
	}

	public static void enableBlend()
	{
		GLES10.glEnable(GLES10.GL_BLEND);
		GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void disableBlend()
	{
		GLES10.glDisable(GLES10.GL_BLEND);
	}

	/**
	 * Alpha test: fully transparent pixels are not drawn, nor written to the depth buffer.
	 */
	public static void enableAlpha()
	{
		GLES10.glEnable(GLES10.GL_ALPHA_TEST);
		GLES10.glAlphaFunc(GLES10.GL_GREATER, 0.0f);
	}

	public static void disableAlpha()
	{
		GLES10.glDisable(GLES10.GL_ALPHA_TEST);
	}

	public static void loadIdentity()
	{
		GLES10.glLoadIdentity();
	}

	public static void setColor(float r, float g, float b, float a)
	{
		GLES10.glColor4f(r, g, b, a);
	}

	public static void translate(float x, float y, float z)
	{
		GLES10.glTranslatef(x, y, z);
	}

	public static void rotate(float angle, float x, float y, float z)
	{
		GLES10.glRotatef(angle, x, y, z);
	}
}
