package com.bririmex.core;

/**
 * Plain 3D point.
 */
public class ASPoint3F
{
	public float x;
	public float y;
	public float z;

	public ASPoint3F(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Cubic Bézier from start (t = 0) to end (t = 1); startControl pulls the curve as it leaves
	 * start, endControl as it reaches end.
	 */
	public static ASPoint3F calcBezierPoint(ASPoint3F start, ASPoint3F startControl, ASPoint3F end, ASPoint3F endControl, float t)
	{
		float u = 1 - t;
		float a = u * u * u;
		float b = 3 * u * u * t;
		float c = 3 * u * t * t;
		float d = t * t * t;

		return new ASPoint3F(a * start.x + b * startControl.x + c * endControl.x + d * end.x,
		                     a * start.y + b * startControl.y + c * endControl.y + d * end.y,
		                     a * start.z + b * startControl.z + c * endControl.z + d * end.z);
	}
}
