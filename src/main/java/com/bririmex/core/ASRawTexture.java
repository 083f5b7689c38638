package com.bririmex.core;

/**
 * Pixels of a loaded texture: Width * Height ARGB values, row by row from the top; the top byte
 * is alpha.
 */
public class ASRawTexture
{
	public int Width;
	public int Height;
	public int [] Data;
}
