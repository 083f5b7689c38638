package com.bririmex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Engine core: logging, the app's assets and drawables, texture upload and the clock. App creates
 * the one instance, ASCore.core, with its Context; textures load on the GL thread.
 */
public class ASCore
{
	static final String TAG = "ASCore";

	public static ASCore core = null;

	private Context m_context;

	public ASCore(Context context)
	{
		m_context = context;
		core = this;
	}

	public static void log(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void logE(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	/**
	 * Inflates zlib data; throws on bytes that do not inflate.
	 */
	public static byte [] decompress(byte [] data) throws IOException
	{
		return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * Bytes of the named asset, or null when it cannot be read.
	 */
	public byte [] readBinFile(String fileName)
	{
		try
		{
			return readAll(m_context.getAssets().open(fileName));
		}
		catch(IOException ex)
		{
			logE(TAG, "Cannot read " + fileName);
			return null;
		}
	}

	public void loadImageLayer(String name, int slot)
	{
		loadBitmap(name, slot);
	}

	/**
	 * Uploads the drawable as texture slot and returns its size, with its pixels when keepData.
	 */
	public ASRawTexture loadTexture(String name, int slot, boolean keepData)
	{
		Bitmap bitmap = loadBitmap(name, slot);
		ASRawTexture texture = new ASRawTexture();
		texture.Width = bitmap.getWidth();
		texture.Height = bitmap.getHeight();

		if(keepData)
		{
			texture.Data = new int[texture.Width * texture.Height];
			bitmap.getPixels(texture.Data, 0, texture.Width, 0, 0, texture.Width, texture.Height);
		}
		return texture;
	}

	public long currentMilliSecond()
	{
		return SystemClock.uptimeMillis();
	}

	/**
	 * Decodes the drawable of that name (no extension, unscaled) into the OpenGL ES texture slot.
	 */
	private Bitmap loadBitmap(String name, int slot)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		int id = m_context.getResources().getIdentifier(name, "drawable", m_context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(m_context.getResources(), id, options);

		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, slot);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		return bitmap;
	}

	private static byte [] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte [] buffer = new byte[4096];
		int count;

		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
