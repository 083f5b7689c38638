/*
 * Mutable 2D float point; the no-argument constructor leaves it at 0, 0.
 */
package com.bririmex.core;

/**
 * Plain 2D point.
 */
public class ASPointF
{
	public float x;
	public float y;

	public ASPointF()
	{
	}

	public ASPointF(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
