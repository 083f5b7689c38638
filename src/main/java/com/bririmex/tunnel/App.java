package com.bririmex.tunnel;

import android.app.Activity;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririmex.core.AS3D;
import com.bririmex.core.ASCore;
import com.bririmex.core.ASPointF;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: a menu over a full-screen GLSurfaceView, and the renderer that flies
 * Tunnel through Tube. Behind the menu the chosen theme's tube runs as level -1.
 */
public class App extends Activity implements GLSurfaceView.Renderer, AdapterView.OnItemSelectedListener
{
	// How far from the tube's centre the player may steer, in tube radii.
	static final float MAX_PLAYER = 0.9f;

	public ASPointF[] TunnelPositions;

	Tunnel m_tunnel;
	Tube m_tube;
	GLSurfaceView m_view;
	View m_menu;
	Spinner m_theme;
	Spinner m_level;
	TextView m_message;
	SoundPool m_sounds;
	int m_finishSound;
	int m_gameOverSound;

	// Theme and level for the next frame's Tunnel.init: textures load on the GL thread.
	volatile int[] m_request;
	long m_lastTime;
	// The player's position in tube radii, y up; the centre while the menu shows.
	volatile float m_playerX, m_playerY;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		new ASCore( this );
		m_tunnel = new Tunnel();
		m_tube = new Tube();
		TunnelPositions = new ASPointF[m_tube.RINGS];
		for( int z = 0; z < TunnelPositions.length; z++ )
			TunnelPositions[z] = new ASPointF();

		setContentView( R.layout.main );
		m_view = (GLSurfaceView) findViewById( R.id.view );
		m_menu = findViewById( R.id.menu );
		m_theme = (Spinner) findViewById( R.id.theme );
		m_level = (Spinner) findViewById( R.id.level );
		m_message = (TextView) findViewById( R.id.message );
		m_theme.setOnItemSelectedListener( this );

		m_sounds = new SoundPool.Builder().setMaxStreams( 2 ).build();
		m_finishSound = m_sounds.load( this, R.raw.finish, 1 );
		m_gameOverSound = m_sounds.load( this, R.raw.gameover, 1 );

		m_request = new int[] { 0, -1 };
		m_view.setPreserveEGLContextOnPause( true );
		m_view.setRenderer( this );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_view.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The paused time is not flown.
		m_lastTime = SystemClock.uptimeMillis();
		m_view.onResume();
	}

	// The menu's theme choice: its tube runs behind the menu.
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
	{
		m_request = new int[] { position, -1 };
	}

	public void onNothingSelected( AdapterView<?> parent )
	{
	}

	// The Play button.
	public void play( View view )
	{
		m_menu.setVisibility( View.GONE );
		m_request = new int[] { m_theme.getSelectedItemPosition(), m_level.getSelectedItemPosition() };
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( m_menu.getVisibility() == View.VISIBLE )
			return false;

		// Screen centre is the tube's centre, half the smaller side its radius.
		float radius = Math.min( m_view.getWidth(), m_view.getHeight() ) / 2.0f;
		float x = (event.getX() - m_view.getWidth() / 2.0f) / radius;
		float y = (m_view.getHeight() / 2.0f - event.getY()) / radius;
		float length = (float) Math.sqrt( x * x + y * y );
		if( length > MAX_PLAYER )
		{
			x *= MAX_PLAYER / length;
			y *= MAX_PLAYER / length;
		}
		m_playerX = x;
		m_playerY = y;
		return true;
	}

	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
	}

	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		AS3D.setProjection( width, height );
	}

	public void onDrawFrame( GL10 gl )
	{
		int[] request = m_request;
		if( request != null )
		{
			m_request = null;
			m_tunnel.init( request[0], request[1], this );
			m_lastTime = SystemClock.uptimeMillis();
		}

		long now = SystemClock.uptimeMillis();
		int time = (int) (now - m_lastTime);
		m_lastTime = now;
		// 10 rings span one texture repeat, so gates and walls move together.
		m_tunnel.update( time / 1000.0f, 10, time );

		ASPointF player = playerPos();
		for( int z = 0; z < TunnelPositions.length; z++ )
		{
			ASPointF p = m_tunnel.pos( z );
			TunnelPositions[z].x = p.x + player.x;
			TunnelPositions[z].y = p.y + player.y;
		}
		m_tube.updateTunnelData( this );

		GLES10.glClear( GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT );
		m_tube.drawTunnel( 1, m_tunnel.offset() );

		// Level -1 loads no gate planes, so the menu's tube shows none; the farthest gate goes first.
		int gates = m_tunnel.m_level == -1 ? 0 : m_tunnel.gateCount();
		for( int g = gates - 1; g >= 0; g-- )
		{
			ASPointF offset = m_tunnel.gateOffset( g );
			m_tube.drawGate( m_tunnel.gateId( g ) + 2, offset.x + player.x, offset.y + player.y, -m_tunnel.gatePos( g ), m_tunnel.gateRot( g ) );
		}
	}

	// The offset by which the scene is shifted for the player: minus the player's position.
	public ASPointF playerPos()
	{
		return new ASPointF( -m_playerX, -m_playerY );
	}

	public void vibrate()
	{
		((Vibrator) getSystemService( VIBRATOR_SERVICE )).vibrate( 300 );
	}

	public void playFinish()
	{
		m_sounds.play( m_finishSound, 1, 1, 1, 0, 1 );
	}

	public void playGameOver()
	{
		m_sounds.play( m_gameOverSound, 1, 1, 1, 0, 1 );
	}

	public void finishGame()
	{
		endRun( getString( R.string.level_complete ) );
	}

	public void gameOver()
	{
		// Only an endless run has points, 0 or more.
		int points = m_tunnel.points();
		endRun( points >= 0 ? getString( R.string.game_over_points, points ) : getString( R.string.game_over ) );
	}

	// On the GL thread: the menu's tube runs again from the next frame, and the menu shows.
	void endRun( final String message )
	{
		m_playerX = 0;
		m_playerY = 0;
		m_request = new int[] { m_theme.getSelectedItemPosition(), -1 };
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				m_message.setText( message );
				m_menu.setVisibility( View.VISIBLE );
			}
		} );
	}
}
