/*
 * Checks ASModel.importModel under Robolectric, reading the model's private state by reflection:
 * one good import, then a missing and a broken file that must leave its buffers as they were.
 */
package com.bririmex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bririmex.tunnel.App;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASModelTest
{
	@Test
	public void importSwapsYZAndKeepsItsBuffersOnAMissingOrBrokenFile() throws Exception
	{
		Robolectric.buildActivity(App.class).setup(); // App creates ASCore.core
		ASModel model = new ASModel();

		// src/test/assets: a triangle textured "l1.png", indices 0 2 1
		for(String file : new String[] { "model.bin", "missing.bin", "broken.bin" })
		{
			model.importModel(file);

			// Each expected triple has its last two values exchanged, 0 2 1 rather than 0 1 2, and
			// the normals are exchanged the same way.
			assertArrayEquals(new float[] { 0, 2, 1, 6, 8, 7, 12, 14, 13 }, floats(model, "m_vertexBuffer"), 0);
			assertArrayEquals(new float[] { 3, 5, 4, 9, 11, 10, 15, 17, 16 }, floats(model, "m_normalBuffer"), 0);
			assertArrayEquals(new float[] { 0.25f, 0.5f, 0.75f, 1, 0, 0.125f }, floats(model, "m_uvBuffer"), 0);
			assertEquals(3, field(model, "m_count"));
			assertNotNull(field(model, "m_texture"));
		}
	}

	static Object field(ASModel model, String name) throws Exception
	{
		// A wrong name throws NoSuchFieldException and so fails the test.
		Field field = ASModel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(model);
	}

	static float [] floats(ASModel model, String name) throws Exception
	{
		FloatBuffer buffer = (FloatBuffer) field(model, name);
		float [] values = new float[buffer.capacity()];
		// Absolute bulk get: reads the whole capacity from index 0 and leaves the buffer's
		// position unchanged.
		buffer.get(0, values);
		return values;
	}
}
