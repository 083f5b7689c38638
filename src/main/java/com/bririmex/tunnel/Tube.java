package com.bririmex.tunnel;

import com.bririmex.core.AS3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Tunnel of RINGS rings, each with SEGMENTS points on a unit circle. Rings are 1 unit apart along
 * -Z, and each pair of neighbouring rings is drawn as two triangles per segment.
 */
public class Tube
{
	final int RINGS = 20;
	final int SEGMENTS = 32; 
	final int RINGS_PER_UVY = 10;
	
	float[][][] tunnelCoords; // X Y Z U V
	float[][][] tunnelCoordsTemp; // X Y Z U V
	float[] tunnelBuffer; // 6 vertices per quad, 5 floats per vertex
	float[] tunnelVerts; // 6 vertices per quad, 3 floats per vertex xyz
	float[] texCoords; // 6 vertices per quad, 2 floats per vertex uv
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	
	private FloatBuffer vertexBufferPlane;
	private FloatBuffer textureBufferPlane;
	
	public Tube()
	{
        tunnelCoords = new float[RINGS][SEGMENTS][5];// X Y Z U V
        tunnelCoordsTemp = new float[RINGS][SEGMENTS][5];// X Y Z U V
        tunnelBuffer = new float[RINGS*SEGMENTS*6*5]; // 6 vertices per quad, 5 floats per vertex
        tunnelVerts = new float[RINGS*SEGMENTS*6*3]; // 6 vertices per quad, 3 floats per vertex xyz
        texCoords = new float[RINGS*SEGMENTS*6*2]; // 6 vertices per quad, 2 floats per vertex uv


		float d  = 0.19634938f; // angle step per segment, about 2*PI/SEGMENTS

		final float UVX_OFFSET = 1.0f/SEGMENTS;

        // Starting at 90 degrees puts segment 0 at the top, at (0, 1).
        double a=Math.toRadians(90.0);
		float uvx = 0;
		
		for(int x=0; x < SEGMENTS; x++)
		{
			float cosA = (float)Math.cos(a);
			float sinA = (float)Math.sin(a);
			a+=d;

			for(int z=0; z<RINGS; z++)
			{
                tunnelCoords[z][x][0] = cosA; // X
                tunnelCoords[z][x][1] = sinA; // Y
                tunnelCoords[z][x][2] = -z * 1.0f; // Z

				// U runs from 0 to 31/32 around the ring, so 1.0 is never stored here; the seam
				// wrap below supplies it.
				tunnelCoords[z][x][3] = uvx;
				// V repeats every 10 rings with a shift of 7: z=0 gives 0.7, z=3 gives 0.0 and
				// z=12 gives 0.9.
				tunnelCoords[z][x][4] = ((float) ((z+7)%RINGS_PER_UVY))/ RINGS_PER_UVY;
			}
			
			uvx +=  UVX_OFFSET;
		}

		updateAllTunnelData();


		// Split the interleaved XYZUV data (stride 5) into separate xyz and uv arrays.
		int j = 0;
		for(int i=0; i<tunnelBuffer.length;)
		{
			tunnelVerts[j] = tunnelBuffer[i]; j++; i++;
			tunnelVerts[j] = tunnelBuffer[i]; j++; i++;
			tunnelVerts[j] = tunnelBuffer[i]; j++; i++;

			i+=2;
		}

		j = 0;
		// Starting at 3 skips the first vertex's xyz; each pass reads U and V, then jumps 3 to the
		// next U.
		for(int i=3; i<tunnelBuffer.length;)
		{
			texCoords[j] = tunnelBuffer[i]; j++; i++;
			texCoords[j] = tunnelBuffer[i]; j++; i++;


			i+=3;
		}		
		
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(tunnelVerts.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(tunnelVerts);
		vertexBuffer.position(0);
		
		ByteBuffer vtc = ByteBuffer.allocateDirect(texCoords.length * 4);
		vtc.order(ByteOrder.nativeOrder());
		textureBuffer = vtc.asFloatBuffer();
		textureBuffer.put(texCoords);
		textureBuffer.position(0);
		
		
	    // Unit quad as two triangles, drawn by drawGate.
	    float[] vertices = {
	             -1.0f,  1.0f,  0.0f,  // 0. left-top
	             -1.0f, -1.0f,  0.0f,  // 1. left-bottom
	              1.0f, -1.0f,  0.0f,  // 2. right-bottom
	             -1.0f,  1.0f,  0.0f,  // 0. left-top
	              1.0f, -1.0f,  0.0f,   // 2. right-bottom
	              1.0f,  1.0f,  0.0f   // 3. right-top
	        };
 
	    
		float[] texture = {    
		        // Mapping coordinates for the vertices
		            0.0f, 1.0f, // top left
		            0.0f, 0.0f, // bottom left
		            1.0f, 0.0f, // bottom right

		            0.0f, 1.0f, // top left
		            1.0f, 0.0f, // bottom right
		            1.0f, 1.0f // top right
		    };		
		
		ByteBuffer vbbp = ByteBuffer.allocateDirect(vertices.length * 4);
		vbbp.order(ByteOrder.nativeOrder());
		vertexBufferPlane = vbbp.asFloatBuffer();
		vertexBufferPlane.put(vertices);
		vertexBufferPlane.position(0);
		
		
		ByteBuffer vtbp = ByteBuffer.allocateDirect(texture.length * 4);
		vtbp.order(ByteOrder.nativeOrder());
		textureBufferPlane = vtbp.asFloatBuffer();
		textureBufferPlane.put(texture);
		textureBufferPlane.position(0);
	}
	
	/**
	 * Rebuilds tunnelBuffer from the undisplaced coordinates. For each of the RINGS-1 ring pairs
	 * and each segment it writes triangles p1,p3,p2 and p2,p3,p4.
	 */
	void updateAllTunnelData()
	{
		for(int z=0; z<RINGS; z++)
		{
			for(int x=0; x < SEGMENTS; x++)
			{
				tunnelCoordsTemp[z][x][0] = tunnelCoords[z][x][0]; // X
				tunnelCoordsTemp[z][x][1] = tunnelCoords[z][x][1]; // Y
				tunnelCoordsTemp[z][x][2] = tunnelCoords[z][x][2]; // Z
				tunnelCoordsTemp[z][x][3] = tunnelCoords[z][x][3]; // U
				tunnelCoordsTemp[z][x][4] = tunnelCoords[z][x][4]; // V

			}
		}	


		int k=0;
		
		for(int z=0; z<RINGS-1; z++)
		{
			for(int x=0; x < SEGMENTS; x++)
			{
				float [] p1 = tunnelCoordsTemp[z][x];
				float [] p2 = tunnelCoordsTemp[z][(x+1) % SEGMENTS ];
				
				
				float [] p3 = tunnelCoordsTemp[z+1][x];
				float [] p4 = tunnelCoordsTemp[z+1][(x+1)% SEGMENTS ];
				
				
				
				float uvy1 = p1[4];
				float uvy2 = p3[4];
				
				// wrap the texture at the end of a repetition
				if (uvy2 < uvy1)
              	{
					// When the next ring restarts at 0.0, using 1.0 ends the quad at the texture's
					// edge instead of stretching it back over a whole repetition.
					uvy2 = 1.0f;
              	}
				
				// V is flipped only after the wrap test, so the test compares unflipped values.
				uvy2 = 1.0f - uvy2;
				uvy1 = 1.0f - uvy1;

				
				float uvx1 = p1[3];
				float uvx2 = p2[3];
				
				// wrap the texture at the seam of the ring
				if (uvx2 < uvx1)
              	{
					// The last segment's neighbour is segment 0, whose U is 0; using 1.0 closes
					// the ring.
					uvx2 = 1.0f;
              	}				
				
				// The texture repeats 3 times around the ring.
				uvx1*=3f;
				uvx2*=3f;
				
				tunnelBuffer[k] = p1[0]; k++; // x
				tunnelBuffer[k] = p1[1]; k++; // y
				tunnelBuffer[k] = p1[2]; k++; // z
				tunnelBuffer[k] = uvx1; k++; // u
				tunnelBuffer[k] = uvy1; k++; // v
				tunnelBuffer[k] = p3[0]; k++; // x
				tunnelBuffer[k] = p3[1]; k++; // y
				tunnelBuffer[k] = p3[2]; k++; // z
				tunnelBuffer[k] = uvx1; k++; // u
				tunnelBuffer[k] = uvy2; k++; // v
				tunnelBuffer[k] = p2[0]; k++; // x
				tunnelBuffer[k] = p2[1]; k++; // y
				tunnelBuffer[k] = p2[2]; k++; // z
				tunnelBuffer[k] = uvx2; k++; // u
				tunnelBuffer[k] = uvy1; k++; // v
				
				
				// 2nd triangle
				tunnelBuffer[k] = p2[0]; k++; // x
				tunnelBuffer[k] = p2[1]; k++; // y
				tunnelBuffer[k] = p2[2]; k++; // z
				tunnelBuffer[k] = uvx2; k++; // u
				tunnelBuffer[k] = uvy1; k++; // v
				tunnelBuffer[k] = p3[0]; k++; // x
				tunnelBuffer[k] = p3[1]; k++; // y
				tunnelBuffer[k] = p3[2]; k++; // z
				tunnelBuffer[k] = uvx1; k++; // u
				tunnelBuffer[k] = uvy2; k++; // v
				tunnelBuffer[k] = p4[0]; k++; // x
				tunnelBuffer[k] = p4[1]; k++; // y
				tunnelBuffer[k] = p4[2]; k++; // z
				tunnelBuffer[k] = uvx2; k++; // u
				tunnelBuffer[k] = uvy2; k++; // v
			}
		}
	}
		
	/**
	 * Shifts each ring by app.TunnelPositions[z] and rewrites only x and y of vertexBuffer in
	 * place; z and the UV buffer stay as built. The vertex order must match updateAllTunnelData,
	 * or the UVs no longer line up.
	 */
	void updateTunnelData(App app)
	{
		for(int z=0; z<RINGS; z++)
		{
			for(int x=0; x < SEGMENTS; x++)
			{
				tunnelCoordsTemp[z][x][0] = tunnelCoords[z][x][0]+app.TunnelPositions[z].x; // X
				tunnelCoordsTemp[z][x][1] = tunnelCoords[z][x][1]+app.TunnelPositions[z].y; // Y
			}
		}	


		int j=0;
		
		for(int z=0; z<RINGS-1; z++)
		{	
			int z2 = z+1;

			for(int x=0; x < SEGMENTS; x++)
			{
				// 1st triangle
				
				float [] p1 = tunnelCoordsTemp[z][x];
				float [] p2 = tunnelCoordsTemp[z][(x+1) % SEGMENTS ];
				
				float [] p3 = tunnelCoordsTemp[z2][x];
				float [] p4 = tunnelCoordsTemp[z2][(x+1)% SEGMENTS ];
				
				vertexBuffer.put(j, p1[0]); j++; // x
				vertexBuffer.put(j, p1[1]); j+=2; // y, skip z
				
				vertexBuffer.put(j, p3[0]); j++; // x
				vertexBuffer.put(j, p3[1]); j+=2; // y, skip z
				
				vertexBuffer.put(j, p2[0]); j++; // x
				vertexBuffer.put(j, p2[1]); j+=2; // y, skip z
				
				// 2nd triangle

				vertexBuffer.put(j, p2[0]); j++; // x
				vertexBuffer.put(j, p2[1]); j+=2; // y, skip z
				
				vertexBuffer.put(j, p3[0]); j++; // x
				vertexBuffer.put(j, p3[1]); j+=2; // y, skip z
				
				vertexBuffer.put(j, p4[0]); j++; // x
				vertexBuffer.put(j, p4[1]); j+=2; // y, skip z

			}
		}
	}
	
	/**
	 * Draws the tunnel with back-face culling and clockwise fronts. It then leaves the plane
	 * buffers bound, blending on and fronts counter-clockwise for drawGate.
	 */
	void drawTunnel(int texture, float textureY)
	{
		// textureY scrolls the texture along the tunnel; the offset is reset to 0 before
		// returning.
		AS3D.setTextureOffset(0.0f, textureY, 0.0f);

        AS3D.setVertexData(vertexBuffer);
		AS3D.enableTexture();
		AS3D.setTextureData(textureBuffer);
		
		AS3D.setFrontFace(AS3D.CLOCK_WISE);
		AS3D.enableCullFace();
		AS3D.setCullFace(AS3D.BACK);
		AS3D.enableDepthTest();
		AS3D.disableBlend();
		AS3D.disableAlpha();

		AS3D.enableTexture();
		AS3D.bindTexture(texture);

		AS3D.loadIdentity();
		AS3D.setColor(1.0f, 1.0f, 1.0f, 1.0f);

		// 20*32*18 = 11520 floats give 1280 triangles.
		AS3D.drawTriangles(tunnelVerts.length/3/3); //  /3 (3floats per point)  /3 (3points 1poly) = polys count


		AS3D.enableBlend();
		AS3D.enableAlpha();		
		AS3D.setFrontFace(AS3D.COUNTER_CLOCK_WISE);
		AS3D.setTextureOffset(0.0f, 0.0f, 0.0f);
        AS3D.setVertexData(vertexBufferPlane);
        AS3D.enableTexture();
		AS3D.setTextureData(textureBufferPlane);
		
	}
	
	/**
	 * Draws the plane quad bound at the end of drawTunnel, so it relies on that call coming first;
	 * angle rotates the quad about the Z axis.
	 */
	void drawGate(int texture, float x, float y, float z, float angle)
	{
		AS3D.bindTexture(texture);
		AS3D.loadIdentity();
		
		AS3D.translate(x, y, z);
		AS3D.rotate(angle, 0.0f, 0.0f, 1f);
		AS3D.drawTriangles(2);
	}
}
