/*
 * Drives App under Robolectric as its GL thread would, calling onDrawFrame directly with a null
 * GL10, which it never reads. Covers the menu's tube, touch steering, and the level-complete,
 * gate-hit and endless endings, starting levels through the Play button.
 */
package com.bririmex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	App m_app;

	@Before
	public void start()
	{
		m_app = Robolectric.buildActivity( App.class ).setup().get();
	}

	// Frames 20 ms apart, as the GL thread draws them.
	void frames( int count )
	{
		for( int i = 0; i < count; i++ )
		{
			// Advances the uptime that onDrawFrame measures, so each update sees 20 ms.
			SystemClock.sleep( 20 );
			m_app.onDrawFrame( null );
		}
	}

	void framesUntil( BooleanSupplier done )
	{
		for( int i = 0; !done.getAsBoolean(); i++ )
		{
			// 2000 frames of 20 ms bound the wait at 40 s, so an unmet condition fails instead of
			// hanging.
			assertTrue( i < 2000 );
			frames( 1 );
		}
	}

	void play( int level )
	{
		m_app.m_level.setSelection( level );
		m_app.findViewById( R.id.play ).performClick();
		// The click only stores a request; this frame's onDrawFrame passes it to Tunnel.init.
		frames( 1 );
	}

	boolean menuShown()
	{
		return m_app.m_menu.getVisibility() == View.VISIBLE;
	}

	void makeFrontGateOpaque()
	{
		// 0xFF in the top byte is full alpha in ASRawTexture's layout, so every pixel of gate 0's
		// plane is solid.
		Arrays.fill( m_app.m_tunnel.m_planes[m_app.m_tunnel.gateId( 0 )].Data, 0xFF000000 );
	}

	@Test
	public void menuRunsTheChosenThemesTubeWithoutCollision()
	{
		assertTrue( menuShown() );
		frames( 1 );
		float offset = m_app.m_tunnel.offset();
		frames( 100 );

		assertNotEquals( offset, m_app.m_tunnel.offset(), 0 );
		assertNotEquals( m_app.TunnelPositions[0].x, m_app.TunnelPositions[19].x, 0 );
		assertTrue( m_app.m_tunnel.m_gateCount < 10 );
		assertFalse( m_app.m_tunnel.finish() );

		m_app.m_theme.setSelection( 2 );
		// The spinner's selection callback is posted to the main looper; idling it runs
		// onItemSelected for theme 2.
		shadowOf( Looper.getMainLooper() ).idle();
		frames( 1 );
		Tunnel theme = new Tunnel();
		theme.init( 2, -1, m_app );
		assertEquals( TunnelTest.gates( theme ), TunnelTest.gates( m_app.m_tunnel ) );
	}

	@Test
	public void touchSteersThePlayerInsideTheTube()
	{
		View view = m_app.m_view;
		MotionEvent right = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, view.getWidth(), view.getHeight() / 2f, 0 );
		m_app.dispatchTouchEvent( right );
		assertEquals( 0, m_app.playerPos().x, 0 );

		play( 0 );
		m_app.dispatchTouchEvent( right );
		// At the right edge x = (width / 2) / radius is at least 1, so it is clamped to 0.9 and
		// playerPos negates it.
		assertEquals( -App.MAX_PLAYER, m_app.playerPos().x, 1e-5 );
		assertEquals( 0, m_app.playerPos().y, 1e-5 );

		float radius = Math.min( view.getWidth(), view.getHeight() ) / 2f;
		m_app.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 2f - radius / 2, 0 ) );
		assertEquals( 0, m_app.playerPos().x, 1e-5 );
		// Half a radius above centre gives y = 0.5, inside MAX_PLAYER, so unclamped and negated to
		// -0.5.
		assertEquals( -0.5f, m_app.playerPos().y, 1e-5 );
	}

	@Test
	public void levelFlownToItsEndShowsLevelComplete()
	{
		play( 0 );
		framesUntil( () -> m_app.m_tunnel.finish() );
		assertTrue( shadowOf( m_app.m_sounds ).wasResourcePlayed( R.raw.finish ) );
		// The sound plays at the finish, while the menu shows only frames later.
		assertFalse( menuShown() );

		framesUntil( this::menuShown );
		assertEquals( "Level complete", m_app.m_message.getText().toString() );
	}

	@Test
	public void gateHitRunsTheTubeBackAndShowsGameOver()
	{
		play( 0 );
		makeFrontGateOpaque();
		framesUntil( () -> m_app.m_tunnel.finish() );
		assertTrue( shadowOf( (Vibrator) m_app.getSystemService( App.VIBRATOR_SERVICE ) ).isVibrating() );
		assertTrue( shadowOf( m_app.m_sounds ).wasResourcePlayed( R.raw.gameover ) );

		float gatePos = m_app.m_tunnel.gatePos( 0 );
		framesUntil( this::menuShown );
		// App draws a gate at z = -gatePos, so a larger gatePos means the gate moved away after
		// the hit.
		assertTrue( m_app.m_tunnel.gatePos( 0 ) > gatePos );
		assertEquals( "Game over", m_app.m_message.getText().toString() );

		frames( 1 );
		// This frame takes endRun's request: the chosen theme at level -1.
		assertEquals( -1, m_app.m_tunnel.m_level );
	}

	@Test
	public void endlessRunScoresGatesAndTimeAndShowsItsPoints()
	{
		play( 19 );
		Tunnel tunnel = m_app.m_tunnel;
		framesUntil( () -> tunnel.m_gateCount == -3 );
		int points = tunnel.points();
		assertTrue( points > 30 );
		frames( 10 );
		assertTrue( tunnel.points() > points );

		makeFrontGateOpaque();
		framesUntil( this::menuShown );
		// Endless points are 0 or more, so gameOver picks the message formatted with them.
		assertEquals( m_app.getString( R.string.game_over_points, tunnel.points() ), m_app.m_message.getText().toString() );
	}
}
