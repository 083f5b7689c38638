/*
 * Runs one tunnel game session: init loads the gate masks for a theme, sets difficulty for a level
 * and lays out nine gates ahead of the player in shuffled order. Each update moves the gates
 * toward the player, spins them and recycles any gate that has been reached to the back of the
 * row. Recycling first tests the player against that gate's opaque pixels. A hit or the last gate
 * starts a timed animation that ends in a callback on the App. pos gives the curved tunnel centre
 * between gates, seeded by a hash-based generator.
 */
package com.bririmex.tunnel;

import com.bririmex.core.ASCore;
import com.bririmex.core.ASPoint3F;
import com.bririmex.core.ASPointF;
import com.bririmex.core.ASRawTexture;

import java.util.ArrayList;

public class Tunnel
{
	/**
	 * One ring of the tunnel, reused again and again as gates are passed.
	 */
	class Gate
	{
		/**
		 * Distance ahead of the player along z; it shrinks in update and is reset behind the last
		 * gate when recycled.
		 */
		public float pos;
		/**
		 * Angle in degrees; checkCollision turns it into radians to undo the spin.
		 */
		public float rotation;
		/**
		 * Degrees of rotation per unit of z travelled; always even, and its sign picks the
		 * direction.
		 */
		public float rotSpeed;
		/**
		 * Sideways offset of the gate centre (with mY), produced by getShift.
		 */
		public float mX;
		public float mY;
		/**
		 * Index into m_planes choosing which mask this gate uses.
		 */
		public int gID;
	}

	/**
	 * Per gate-id textures whose alpha channel marks the solid part of a gate; init fills slots 0
	 * to 8.
	 */
	ASRawTexture[] m_planes = new ASRawTexture[10];
	/**
	 * gID of the gate last tested for collision, or -1 after init.
	 */
	public int lastPlane;
	static final int GATES = 9;
	/**
	 * Holds the point from the App, then the texture pixel it mapped to, after each collision
	 * test.
	 */
	public ASPointF playerPos = new ASPointF();
	/**
	 * Ordered nearest first; shiftGates rotates the array so index 0 stays the next gate to pass.
	 */
	Gate[] m_gates = new Gate[GATES];
	/**
	 * Tunnel centre at z = 0; pos and gateOffset return positions relative to it.
	 */
	ASPointF m_pos = new ASPointF(); // center aktuell

	/**
	 * Scroll amount kept in [0, 1) by update as the player moves forward.
	 */
	float m_offset;
	float m_speed, m_orgSpeed;
	float m_rotSpeed;
	float m_gateDist;

	/**
	 * Gates left to pass in a normal level; in endless mode it starts at 0 and goes negative, so
	 * its negation counts gates passed.
	 */
	int m_gateCount;
	/**
	 * State of random(); the same theme and level give the same layout.
	 */
	int m_rnd;
	int m_level;
	boolean m_endlessMode;
	double m_playTime;

	/**
	 * Position of the gate just passed, used by pos as the start of the first curve segment.
	 */
	float m_lastPosZ, m_lastPosX, m_lastPosY;
	int m_maxShift;
	
	App mp_menu = null;
	
	int FINISH_ANIMATION_TIME;
	/**
	 * Time left in the finish or game-over animation, in the units of update's time argument; 0
	 * means play is running.
	 */
	int m_finishTime;
	boolean m_isGameOver;

	/**
	 * Bonus points; -1 outside endless mode and 0 at the start of it.
	 */
	int m_points;
	
	/**
	 * m_level stays -1 until init is called.
	 */
	Tunnel()
	{
		mp_menu = null;
		for( int i = 0; i < GATES; i++ )
			m_gates[i] = new Gate();
		for( int i = 0; i < 10; i++ )
			m_planes[i] = new ASRawTexture();

		m_gateCount = 0;
		m_level = -1;
	}

	void init( int theme, int level, App menu )
	{
		m_finishTime = 0;
		FINISH_ANIMATION_TIME = 3000;
		m_isGameOver = false;
		
		m_points = -1;
		mp_menu = menu;
		
		ASCore core = ASCore.core;

		m_pos.x = 0;
		m_pos.y = 0;
		
		m_level = level;
		// Only levels 19, 39, 59 and so on are endless, since level + 1 must be a multiple of 20.
		m_endlessMode = ((m_level + 1) % 20) == 0 && m_level > 0;
		m_playTime = 0; 
		m_rnd = theme + level;
		
		switch( theme )
		{
		case 1:
			// Level -1 loads just an image layer, so m_planes keep the empty textures from the
			// constructor; checkCollision never reads them at that level.
			if( level == -1 )
				core.loadImageLayer( "l2", 1 );
			else
			{
				m_planes[0] = core.loadTexture( "l2g3", 2, true );
				m_planes[1] = core.loadTexture( "l2g7", 3, true );
				m_planes[2] = core.loadTexture( "l2g11", 4, true );
				m_planes[3] = core.loadTexture( "l2g12", 5, true );
				m_planes[4] = core.loadTexture( "l2g13", 6, true );
				m_planes[5] = core.loadTexture( "l2g14", 7, true );
				m_planes[6] = core.loadTexture( "l2g17", 8, true );
				m_planes[7] = core.loadTexture( "l2g18", 9, true );
				m_planes[8] = core.loadTexture( "l2g19", 10, true ); 
			}
			break;
		case 2:
			if( level == -1 )
				core.loadImageLayer( "l5", 1 );
			else
			{
				m_planes[0] = core.loadTexture( "l5g2", 2, true );
				m_planes[1] = core.loadTexture( "l5g4", 3, true );
				m_planes[2] = core.loadTexture( "l5g7", 4, true );
				m_planes[3] = core.loadTexture( "l5g8", 5, true );
				m_planes[4] = core.loadTexture( "l5g9", 6, true );
				m_planes[5] = core.loadTexture( "l5g15", 7, true );
				m_planes[6] = core.loadTexture( "l5g16", 8, true );
				m_planes[7] = core.loadTexture( "l5g20", 9, true );
				m_planes[8] = core.loadTexture( "l5g23", 10, true ); 
			}
			break;
		case 3:
			if( level == -1 )
				core.loadImageLayer( "l4", 1 );
			else
			{
				m_planes[0] = core.loadTexture( "l4g1", 2, true );
				m_planes[1] = core.loadTexture( "l4g2", 3, true );
				m_planes[2] = core.loadTexture( "l4g4", 4, true );
				m_planes[3] = core.loadTexture( "l4g8", 5, true );
				m_planes[4] = core.loadTexture( "l4g13", 6, true );
				m_planes[5] = core.loadTexture( "l4g17", 7, true );
				m_planes[6] = core.loadTexture( "l4g18", 8, true );
				m_planes[7] = core.loadTexture( "l4g20", 9, true );
				m_planes[8] = core.loadTexture( "l4g21", 10, true ); 
			}
			break;
		case 4:
			if( level == -1 )
				core.loadImageLayer( "l3", 1 );
			else
			{
				m_planes[0] = core.loadTexture( "l3g1", 2, true );
				m_planes[1] = core.loadTexture( "l3g2", 3, true );
				m_planes[2] = core.loadTexture( "l3g3", 4, true );
				m_planes[3] = core.loadTexture( "l3g8", 5, true );
				m_planes[4] = core.loadTexture( "l3g13", 6, true );
				m_planes[5] = core.loadTexture( "l3g15", 7, true );
				m_planes[6] = core.loadTexture( "l3g19", 8, true );
				m_planes[7] = core.loadTexture( "l3g22", 9, true );
				m_planes[8] = core.loadTexture( "l3g23", 10, true ); 
			}
			break;
		default:
			if( level == -1 )
				core.loadImageLayer( "l1", 1 );
			else
			{
				m_planes[0] = core.loadTexture( "l1g4", 2, true );
				m_planes[1] = core.loadTexture( "l1g6", 3, true );
				m_planes[2] = core.loadTexture( "l1g9", 4, true );
				m_planes[3] = core.loadTexture( "l1g5", 5, true );
				m_planes[4] = core.loadTexture( "l1g22", 6, true );
				m_planes[5] = core.loadTexture( "l1g21", 7, true );
				m_planes[6] = core.loadTexture( "l1g24", 8, true );
				m_planes[7] = core.loadTexture( "l1g25", 9, true );
				m_planes[8] = core.loadTexture( "l1g10", 10, true ); 
			}
			break;
		}

		// Defaults, overwritten by each branch below except the endless speed settings it repeats.
		m_gateCount = 2;
		m_gateDist = 10;
		m_speed = 1.5f;
		m_maxShift = 0;
		m_rotSpeed = 10;
		
		if( m_endlessMode )
		{
			m_points = 0;
			m_gateCount = 0;
			m_gateDist = 10;
			m_speed = 3;
			m_maxShift = 0;
			m_rotSpeed = 10;
			// Endless runs are reseeded from the clock, so their layout differs each time.
			m_rnd = (int) (core.currentMilliSecond() % 10000);
		}
		else if( m_level < 0 )
		{
			// Level -1 gets ten gates and a strong curve but never collides or finishes.
			m_gateCount = 10;
			m_gateDist = 10;
			m_speed = 1.5f;
			m_maxShift = 35;
		}
		else
		{
			switch( m_level )
			{
			case 0:
				// Arguments are gate count, gate spacing, base speed, maximum spin speed and curve
				// strength.
				setLevel( 10, 10, 1, 10, 0 );
				break;
			case 1:
				setLevel( 10, 10, 1.5f, 10, 0 );
				break;
			case 2:
				setLevel( 10, 9.5f, 2, 10, 0 );
				break;
			case 3:
				setLevel( 10, 9.5f, 2, 15, 0 );
				break;
			case 4:
				setLevel( 10, 9.5f, 2.5f, 15, 2 );
				break;
			case 5:
				setLevel( 15, 9.5f, 2.5f, 15, 2 );
				break;
			case 6:
				setLevel( 15,9, 3, 20, 2 );
				break;
			case 7:
				setLevel( 15,9, 3, 20, 2 );
				break;
			case 8:
				setLevel( 15, 9, 3, 20, 4 );
				break;
			case 9:
				setLevel( 15, 9, 2.0f, 25, 4 );
				break;
			case 10:
				setLevel( 15, 8.5f, 2.0f, 25, 4 );
				break;
			case 11:
				setLevel( 15, 8.5f, 2.0f, 25, 6 );
				break;
			case 12:
				setLevel( 15, 8.5f, 3, 30, 6 );
				break;
			case 13:
				setLevel( 20, 8.5f, 3, 30, 6 );
				break;
			case 14:
				setLevel( 20, 8, 3, 30, 8 );
				break;
			case 15:
				setLevel( 20, 8, 3, 30, 8 );
				break;
			case 16:
				setLevel( 20, 8, 3, 30, 8 );
				break;
			case 17:
				setLevel( 25, 8.0f, 3.5f, 30, 10 );
				break;
			case 18:
				setLevel( 30, 8.0f, 3.5f, 30, 10 );
			}
		}
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<Integer> idsS = new ArrayList<Integer>();
		
		for( int i = 0; i < GATES; i++ )
			ids.add( i );
		
		// shuffle the gate ids
		int i;
		while( ids.size() > 0 )
		{
			// random() can return a negative value when its hash is Integer.MIN_VALUE, so both
			// guards keep the index within the list.
			i = random() % ids.size();
			if( i < 0 )
				i *= -1;
			if( i >= ids.size() )
				i = ids.size() - 1;
			idsS.add( ids.get( i ) );
			ids.remove( i );
		}
		
		m_offset = 0;
		
		for( i = 0; i < GATES; i++ )
		{
			m_gates[i].gID = idsS.get(i);
			// With a spacing of 10, gates start at z = 20, 30, up to 100.
			m_gates[i].pos = i * m_gateDist + 20;
			float r = (random() % 100) / 100f;
			// Rounds up and then down to an even value: m_rotSpeed 15 with r 0.37 gives ceil 5.55
			// = 6, and r 0.30 gives ceil 4.5 = 5, so 4.
			m_gates[i].rotSpeed = ((int) Math.ceil( m_rotSpeed * r) / 2) * 2;
			m_gates[i].mX = getShift();
			m_gates[i].mY = getShift();

			// Remainders 0 to 49 flip the spin direction, which gives about half the gates a
			// negative spin.
			if( ((random() % 100) - 50) < 0 )
				m_gates[i].rotSpeed *= -1;
			
	        m_gates[i].rotation = 0;
		}
			
		// The first curve segment starts from the origin at z = 0.
		lastPlane = -1;
		m_lastPosX = 0;
		m_lastPosY = 0;
		m_lastPosZ = 0;
	}

	void setLevel( int gates, float dist, float speed, float rotation, int curve )
	{
		m_gateCount = gates;
		m_gateDist = dist;
		// Speeds are scaled by 1.5, so level 4's 2.5 becomes 3.75.
		m_speed = 1.5f * speed;
		m_maxShift = curve;
		m_rotSpeed = rotation;
	}

	/**
	 * Call once per frame; time is the elapsed frame time and drives the finish countdown.
	 */
	void update( float move, float movePos, int time )
	{
		float scale = 1;
		
		if( m_finishTime > 0 )
		{
			m_finishTime -= time;
			if( m_finishTime <= 0 )
			{
				// When the countdown runs out, the App gets finishGame or gameOver, and this frame
				// moves nothing.
				if( !m_isGameOver )
					mp_menu.finishGame();
				else
					mp_menu.gameOver();
				m_finishTime = 0;
				return;
			}
			else if( m_isGameOver )
			{
				// After a hit the gates move back, and scale keeps their spin running in the same
				// direction.
				scale = -1;
				move = -move;
			}
			else
			{
				// On a level finish speed decays each frame: time 16 multiplies it by about 0.983.
				float factor = -time / 950.f;
				m_speed *= 1 + factor;
			}
		}
		
		move = move * m_speed;
		m_offset -= move;
		float stepZ = movePos * move;
		if( m_endlessMode && !m_isGameOver && m_gateCount != 0 )
			m_playTime += m_speed * move;
		m_lastPosZ -= stepZ;
		
		// m_pos must be zero before calling pos(0), because pos subtracts it; this stores the
		// absolute centre.
		m_pos.x = 0;
		m_pos.y = 0;
		m_pos = pos(0);
		
		while( m_offset < 0 )
			m_offset += 1;
	
		for( int i = 0; i < GATES; i++ )
		{
			m_gates[i].pos -= stepZ;
			m_gates[i].rotation += m_gates[i].rotSpeed * (stepZ * scale);
		}
		
		boolean check = false;
		if( m_finishTime == 0 )
		{
			check = true;
			// Recycles the front gate while the gate at index i has come within 0.1, at most GATES
			// times per frame; this is skipped during the animation.
			for( int i = 0; i < GATES && m_gates[i].pos < 0.1; i++ )
				shiftGates();
		}
		
		if( m_isGameOver && check )
		{
			// If a collision started game over this frame, the step is undone so the gates stop at
			// the hit.
			for( int i = 0; i < GATES; i++ )
				m_gates[i].pos += stepZ;
		}
	}

	float offset()
	{
		return( m_offset );
	}

	int gateCount()
	{
		// Limits how many gates are reported when fewer than nine remain in a normal level.
		if( m_gateCount < GATES && !m_endlessMode )
			return( m_gateCount );
		return( GATES );
	}

	int gateId( int g )
	{
		return( m_gates[g].gID );
	}

	float gatePos( int g )
	{
		return( m_gates[g].pos );
	}

	float gateRot( int g )
	{
		return( m_gates[g].rotation );
	}

	/**
	 * Returns the tunnel centre at depth posZ as a cubic Bezier between the two gates around it,
	 * relative to m_pos; straight tunnels give (0, 0).
	 */
	ASPointF pos( float posZ )
	{
		if( m_maxShift != 0 )
		{
			ASPoint3F last = new ASPoint3F( m_lastPosX, m_lastPosY, m_lastPosZ );
			ASPoint3F next = new ASPoint3F( m_gates[0].mX, m_gates[0].mY, m_gates[0].pos );
			
			// Ends with last as the final gate at or behind posZ and next as the one after; past
			// gate 8 it keeps gates 7 and 8, and p exceeds 1.
			for( int i = 0; i < GATES - 1; i++ )
			{
				Gate g = m_gates[i];
				if( posZ < g.pos )
					break;
				Gate ng = m_gates[i+1];
				last.x = g.mX;
				last.y = g.mY;
				next.x = ng.mX;
				next.y = ng.mY;
				
				last.z = g.pos;
				next.z = ng.pos;
			}
			
			float len = next.z - last.z;
			// Fraction along the segment: last.z 0, next.z 10 and posZ 5 give p = 0.5.
			float p = (posZ - last.z) / len;
	
			// Control points sit halfway along z at each end's own x and y, so the curve leaves
			// and enters each gate along z.
			len /= 2;
			ASPoint3F lastP = new ASPoint3F( last.x, last.y, last.z + len);
			ASPoint3F nextP = new ASPoint3F( next.x, next.y, next.z - len);
			
			ASPoint3F ret = ASPoint3F.calcBezierPoint( last, lastP, next, nextP, p );
			return( new ASPointF( ret.x - m_pos.x, ret.y - m_pos.y ) );
		}
		else
			return( new ASPointF( 0, 0 ) );
	}

	ASPointF gateOffset( int g )
	{
		// Gate centre relative to the current tunnel centre.
		return( new ASPointF( m_gates[g].mX - m_pos.x, m_gates[g].mY - m_pos.y ) );
	}
	
	int points()
	{
		// playTime counts double, so 100 units of play time add 200 points.
		return( m_points + (int) (2.f * m_playTime));
	}
	
	boolean finish()
	{
		return( m_finishTime != 0 );
	}
	
	float finishDiff()
	{
		// Rises from 0 toward 1: 3000 left of 4000 gives 0.25.
		return( 1.0f - (float) m_finishTime / FINISH_ANIMATION_TIME );
	}

	// integer hash of the last value, used as a deterministic pseudo random generator
	int random()
	{
		int hash = m_rnd;
		hash = (hash ^ 61) ^ (hash >> 16);
		hash += (hash << 3);
		hash ^= (hash >> 4);
		hash *= 0x27d4eb2d;
		hash ^= (hash >> 15);
		// Negating Integer.MIN_VALUE leaves it negative, which is why callers check the sign.
		if( hash < 0 )
			hash = -hash;
		m_rnd = hash;
		
		return( hash);
	}

	void shiftGates()
	{
		// On a hit the front gate is not recycled.
		if( checkCollision() ) // GAME Over
			return;

		Gate g = m_gates[0];
		
		// The gate being passed becomes the start of the first curve segment.
		m_lastPosX = g.mX;
		m_lastPosY = g.mY;
		m_lastPosZ = g.pos;
		
		if( m_endlessMode )
		{
			// Points per gate depend on gates passed so far: 10 for the first 5, then 50, 100 and
			// 200, and none from the 50th on.
			if( -m_gateCount < 5 )
				m_points += 10;
			else if( -m_gateCount < 10 )
				m_points += 50;
			else if( -m_gateCount < 25 )
				m_points += 100;
			else if( -m_gateCount < 50 )
				m_points += 200;
			
			// From 3, speed reaches its cap of 7 after 80 gates.
			m_speed += 0.05f;
			if( m_speed > 7.0f )
				m_speed = 7.0f;
			
			if( g.rotation < 0 )
			{
				g.rotation -= 0.5;
				if( g.rotation < -30 )
					g.rotation = -30;
			}
			else
			{
				g.rotation += 0.5;
				if( g.rotation > 30 )
					g.rotation = 30;
			}
			
			// Spacing shrinks from 10 to its floor of 7.5 after 50 gates.
			m_gateDist -= 0.05f;
			if( m_gateDist < 7.5f )
				m_gateDist = 7.5f;
			
			m_maxShift += 1;
			if( m_maxShift > 12 )
				m_maxShift = 12;
		}
		
		// Places the recycled gate one spacing behind the current last gate.
		g.pos = m_gates[GATES-1].pos + m_gateDist;
		g.mX = getShift();
		g.mY = getShift();
		
		if( m_endlessMode )
		{
			float r = (random() % 100) / 100f;
			g.rotSpeed = ((int) Math.ceil( m_rotSpeed * r)  / 2) * 2;
			if( ((random() % 100) - 50) < 0 )
				g.rotSpeed *= -1;
			g.rotation = 0;
		}

		// Moves every gate up one slot before the recycled one goes to the end.
		for( int i = 1; i < GATES; i++ )
			m_gates[i-1] = m_gates[i];
		
		m_gates[GATES-1] = g;
		m_gateCount--;

		// Passing the last gate in a normal level starts a 4000-unit finish and zeroes every
		// offset so the tunnel straightens.
		if( !m_endlessMode && m_gateCount <= 0 )
		{
			if( m_level != -1 )
			{
				FINISH_ANIMATION_TIME = 4000;
				m_finishTime = FINISH_ANIMATION_TIME;
				mp_menu.playFinish();
				m_orgSpeed = m_speed;
				m_isGameOver = false;
				for( int i = 0; i < GATES; i++ )
				{
					m_gates[i].mX = 0;
					m_gates[i].mY = 0;
				}
			}
		}
	}
	
	/**
	 * Returns true only when the player is on an opaque pixel of the front gate's mask, and then
	 * also starts the game-over animation.
	 */
	boolean checkCollision()
	{
		boolean collided = true;
		
		if( mp_menu == null || m_level == -1 )
			collided = false;
		else
		{
			lastPlane = m_gates[0].gID;
			
			playerPos = mp_menu.playerPos();
			
			// Rotates the negated player point by the gate's reverse spin into the mask's own
			// frame.
			float angle = (float) Math.toRadians( -m_gates[0].rotation );
			float s = (float) Math.sin(angle);
			float c = (float) Math.cos(angle);
	
			float x = -playerPos.x;
		    float y = -playerPos.y;
			float xnew = x * c - y * s;
			float ynew = x * s + y * c;
	
			x = xnew;
			y = ynew;
	
			int w = m_planes[lastPlane].Width / 2;
			int h = m_planes[lastPlane].Height / 2;
	
			// Maps [-1, 1] onto pixels: width 256 gives w = 128, and x = 0.5 lands on column 192.
			playerPos.x = (int)(w * x) + w;
			playerPos.y = (int)(h * y) + h;
	
			// A point outside the texture counts as clear.
			if( playerPos.x < 0 || playerPos.y < 0 || 
			    playerPos.x >= w*2 || playerPos.y >= h*2 )
				collided = false;
			else
			{
				// Reads the top byte of the row-major pixel, the alpha; above 250 is solid.
				int col = ((m_planes[lastPlane].Data[ (int) (playerPos.y * (w*2) + playerPos.x)] >> 24) & 0xFF );
						
				if( col > 250 )
				{
					mp_menu.vibrate();
					mp_menu.playGameOver();
					m_finishTime = FINISH_ANIMATION_TIME;
					m_isGameOver = true;
				}
				else
					collided = false;
			}
		}
		
		return( collided );
	}
	
	/**
	 * Returns an offset from 0 up to just under maxShift / 10: maxShift 35 with r 500 gives 1.75.
	 */
	float getShift()
	{
		if( m_maxShift > 0 )
		{
			int r = random() % 1000;
			return( (r * m_maxShift / 10000.f) );
		}
		else
			return( 0 );
	}
}
