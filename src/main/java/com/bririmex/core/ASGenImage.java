package com.bririmex.core;

import android.opengl.GLES10;

/**
 * Texture made from the drawable of the given name (no extension), in a texture name of its own.
 */
public class ASGenImage
{
	int m_id;

	public ASGenImage(String fileName)
	{
		int [] ids = new int[1];
		GLES10.glGenTextures(1, ids, 0);
		m_id = ids[0];

		ASCore.core.loadImageLayer(fileName, m_id);
	}
}
