/*
 * Tests Tunnel's level setup, centre line and gate hits; each Tunnel is built against a real
 * Robolectric App, which init takes, and the tests set the App's player position directly. gates()
 * fingerprints a layout as text, planes() gives every gate plane one colour at 2 by 2, and fly()
 * steps 20 ms updates.
 */
package com.bririmex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bririmex.core.ASPointF;
import com.bririmex.core.ASRawTexture;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest
{
	App m_app;

	@Before
	public void start()
	{
		m_app = Robolectric.buildActivity( App.class ).setup().get();
	}

	Tunnel tunnel( int theme, int level )
	{
		Tunnel tunnel = new Tunnel();
		tunnel.init( theme, level, m_app );
		return tunnel;
	}

	static String gates( Tunnel tunnel )
	{
		String gates = "";
		for( Tunnel.Gate gate : tunnel.m_gates )
			gates += gate.gID + " " + gate.mX + " " + gate.mY + " " + gate.rotSpeed + ", ";
		return gates;
	}

	// Every plane of the tunnel 2 by 2 pixels of one colour.
	static void planes( Tunnel tunnel, int argb )
	{
		for( int i = 0; i < tunnel.m_planes.length; i++ )
		{
			tunnel.m_planes[i] = new ASRawTexture();
			tunnel.m_planes[i].Width = 2;
			tunnel.m_planes[i].Height = 2;
			tunnel.m_planes[i].Data = new int[4];
			Arrays.fill( tunnel.m_planes[i].Data, argb );
		}
	}

	// Flies through count gates, or until a hit.
	static void fly( Tunnel tunnel, int count )
	{
		// The counter drops by one per gate passed; stopping on finish() ends the flight at a hit.
		int gateCount = tunnel.m_gateCount - count;
		while( tunnel.m_gateCount > gateCount && !tunnel.finish() )
			tunnel.update( 0.02f, 10, 20 );
	}

	@Test
	public void everyTwentiethLevelIsEndless()
	{
		// Levels are zero-based spinner positions, so 19 and 39 are the twentieth and fortieth;
		// the menu level -1 is not endless.
		assertTrue( tunnel( 0, 19 ).m_endlessMode );
		assertTrue( tunnel( 0, 39 ).m_endlessMode );
		assertFalse( tunnel( 0, 18 ).m_endlessMode );
		assertFalse( tunnel( 0, -1 ).m_endlessMode );
	}

	@Test
	public void levelSpeedIsScaledByOneAndAHalf()
	{
		// Level 2 times 1.5 gives 3.
		assertEquals( 3, tunnel( 0, 2 ).m_speed, 0 );
	}

	@Test
	public void sameThemeAndLevelGiveTheSameGates()
	{
		assertEquals( gates( tunnel( 1, 5 ) ), gates( tunnel( 1, 5 ) ) );
		assertNotEquals( gates( tunnel( 1, 5 ) ), gates( tunnel( 1, 6 ) ) );
	}

	@Test
	public void centreCurvesThroughEachGate()
	{
		Tunnel tunnel = tunnel( 0, 8 );
		tunnel.update( 0.02f, 10, 20 );

		for( int g = 0; g < 2; g++ )
		{
			ASPointF at = tunnel.pos( tunnel.gatePos( g ) );
			assertEquals( tunnel.gateOffset( g ).x, at.x, 1e-4 );
			assertEquals( tunnel.gateOffset( g ).y, at.y, 1e-4 );
		}
		ASPointF a = tunnel.gateOffset( 0 );
		ASPointF b = tunnel.gateOffset( 1 );
		assertNotEquals( a.x, b.x, 1e-3 );
		ASPointF middle = tunnel.pos( (tunnel.gatePos( 0 ) + tunnel.gatePos( 1 )) / 2 );
		// Halfway in position between two gates the centre is the mean of their offsets, e.g. x
		// 0.2 and 0.6 give 0.4.
		assertEquals( (a.x + b.x) / 2, middle.x, 1e-4 );
		assertEquals( (a.y + b.y) / 2, middle.y, 1e-4 );
	}

	@Test
	public void onlyOpaquePixelsInsideThePlaneHit()
	{
		Tunnel outside = tunnel( 0, 0 );
		planes( outside, 0xFF000000 );
		// Written directly, so onTouchEvent's clamp to MAX_PLAYER does not apply.
		m_app.m_playerX = 1.5f; // beyond the plane's corners, however it is turned
		fly( outside, 1 );
		assertFalse( outside.finish() );

		// Centred again for the remaining tunnels.
		m_app.m_playerX = 0;
		Tunnel translucent = tunnel( 0, 0 );
		planes( translucent, 0xFA000000 );
		fly( translucent, 1 );
		// Alpha byte 0xFA does not hit while 0xFB does in the next case, so the cut lies between
		// those two values.
		assertFalse( translucent.finish() );

		Tunnel opaque = tunnel( 0, 0 );
		planes( opaque, 0xFB000000 );
		fly( opaque, 1 );
		assertTrue( opaque.finish() );

		// A plane twice as wide as high, opaque at its centre pixel alone.
		Tunnel wide = tunnel( 0, 0 );
		planes( wide, 0 );
		for( ASRawTexture plane : wide.m_planes )
		{
			plane.Width = 4;
			plane.Data = new int[8];
			// Width 4, Height 2: row-major index 1 * 4 + 2 is row 1, column 2; the expected hit
			// from a centred player shows the centre maps there on a non-square plane.
			plane.Data[1 * 4 + 2] = 0xFF000000;
		}
		fly( wide, 1 );
		assertTrue( wide.finish() );
	}

	@Test
	public void menuLevelIsNeverHit()
	{
		Tunnel menu = tunnel( 0, -1 );
		planes( menu, 0xFF000000 );
		// Opaque planes over a full course of GATES gates, and still no hit at level -1.
		fly( menu, Tunnel.GATES );
		assertFalse( menu.finish() );
	}
}
