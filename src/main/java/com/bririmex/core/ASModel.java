/*
 * Loads a compressed little-endian model file and turns it into direct native-order buffers for
 * vertex positions, normals, UVs and 16-bit indices, which it draws as indexed triangles through
 * AS3D. importModel reads the name and texture name, then calls setTexture, setCoordNormalUv and
 * setIndexBuffer in that order. draw does nothing until both the vertex and index buffers exist,
 * and it textures only when both the UVs and a texture are set.
 */
package com.bririmex.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ASModel
{
	static final String TAG = "ASModel";

	private int m_count = 0;
	private FloatBuffer   m_vertexBuffer;
	private FloatBuffer   m_normalBuffer;
	private FloatBuffer   m_uvBuffer;
	private ShortBuffer   m_indexBuffer;
	private ASGenImage    m_texture = null;
	
	private String m_name = "";


	public void setCoordNormalUv(float [] data, int size)
	{
		// Each vertex takes 8 floats: position xyz, normal xyz, then uv. A size of 20 gives 2
		// vertices, and the 4 leftover floats are logged and dropped.
		int vNb = (size / 8);

		if(size % 8 != 0)
		{
			ASCore.logE(TAG ,"wrong buffer size");
		}

	    float [] vert = new float[vNb*3];
		float [] norm = new float[vNb*3];
		float []   uv = new float[vNb*2];

		for( int i=0; i<vNb;i++)
        {
			int item = i*8;

            vert[i*3+0] = data[item+0];
            // The second and third components swap, so an input (x, y, z) is stored as (x, z, y).
            // Normals get the same swap.
            vert[i*3+2] = data[item+1];
            vert[i*3+1] = data[item+2];

            norm[i*3+0] = data[item+3];
            norm[i*3+2] = data[item+4];
            norm[i*3+1] = data[item+5];			

            uv[i*2+0] = data[item+6];
            uv[i*2+1] = data[item+7];
        }
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(vert.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		m_vertexBuffer = vbb.asFloatBuffer();
		m_vertexBuffer.put(vert);
		// Rewinding puts the position back to the start so the buffer is read from its first
		// float.
		m_vertexBuffer.position(0);

		ByteBuffer nbb = ByteBuffer.allocateDirect(norm.length * 4);
		nbb.order(ByteOrder.nativeOrder());
		m_normalBuffer = nbb.asFloatBuffer();
		m_normalBuffer.put(norm);
		m_normalBuffer.position(0);
		
		ByteBuffer uvbb = ByteBuffer.allocateDirect(uv.length * 4);
		uvbb.order(ByteOrder.nativeOrder());
		m_uvBuffer = uvbb.asFloatBuffer();
		m_uvBuffer.put(uv);
		m_uvBuffer.position(0);
	}
	
	public void setIndexBuffer(short [] data, int count)
	{
		ByteBuffer ibb = ByteBuffer.allocateDirect(data.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		m_indexBuffer = ibb.asShortBuffer();
		m_indexBuffer.put(data);
		m_indexBuffer.position(0);

        // drawTriangles is given m_count, which comes from the caller and may differ from
        // data.length.
        m_count = count;
	}

    public void setTexture(ASGenImage image)
    {
        m_texture = image;
    }

    public void setTexture(String fileName)
    {
        m_texture = new ASGenImage(fileName);
    }
	
	public void draw()
	{
		if(m_vertexBuffer == null || m_indexBuffer == null)
		{
			return;
		}
		
		AS3D.setVertexData(m_vertexBuffer);
		
		if(m_uvBuffer != null && m_texture != null)
		{
			AS3D.enableTexture();
			AS3D.setTextureData(m_uvBuffer);			
			AS3D.bindTexture(m_texture);
		}
		else
		{
			AS3D.disableTexture();
		}

			AS3D.drawTriangles(m_count, m_indexBuffer);

	}

	public void importModel(final String fileName)
	{
		byte [] data = ASCore.core.readBinFile(fileName);
		
		try
		{
			data = ASCore.decompress(data);
		}
		catch(Exception ex)
		{
			ASCore.log(TAG,"Error while loading " + fileName);
			return;
		}



		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// The header holds an int version and an int model count. A version other than 1 is only
		// logged, and parsing goes on.
		int ver = bb.getInt();
		
		if(ver != 1)
		{
			ASCore.logE(TAG,"Unsuported file format");
		}

		int count = bb.getInt();
		ASCore.log(TAG, "Count" + String.valueOf(count));
		
		for(int i=0;i<count;i++)
		{
			if(i > 0 )
			{
				// we currently only support one model per file
				ASCore.logE(TAG,"we currently only support one model per file");
				break;
			}

			// model name
			int len = bb.get() & 0xFF;
			byte [] name = new byte[len];
			
			for(int y=0; y<len; y++)
			{
				name[y] = bb.get();
			}

			m_name = new String(name);

			// texture name
			len = bb.get() & 0xFF;
			name = new byte[len];
			
			for(int y=0; y<len; y++)
			{
				name[y] = bb.get();
			}
			
			String textureName = new String(name);
			// Extensions are removed before loading, so "wall.png" becomes "wall".
			textureName = textureName.replace(".png", "");
			textureName = textureName.replace(".jpg", "");
            textureName = textureName.replace(".bmp", "");

            setTexture(textureName);
            // The vertex block is an int float count followed by that many floats. The index block
            // after it is an int count followed by shorts.
            len = bb.getInt();

			float [] vertexBuffer = new float[len];

			for(int x=0; x<len; x++)
			{
				vertexBuffer[x] = bb.getFloat();
			}

            setCoordNormalUv(vertexBuffer, vertexBuffer.length);

            len = bb.getInt();

			short [] indices = new short[len];
			
			for(int y=0; y<len; y++)
			{
				indices[y] = bb.getShort();
			}

            setIndexBuffer(indices,indices.length);
		}
	}

}
