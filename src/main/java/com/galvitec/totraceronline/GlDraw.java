/*
 * Holds one drawable object and draws it as indexed, textured triangles with OpenGL ES 1.1 buffer
 * objects. The constructor builds direct native-order buffers either from the arrays passed in or,
 * when an array has one element, from the renderer's preloaded floats and shorts. draw composes
 * world, parent and own matrices, uploads the buffers to the GPU on its first call, and shares the
 * renderer's depthTest and currentTexture fields, so the GL state is changed only when it differs
 * from that of the previous object drawn.
 */
package com.galvitec.totraceronline;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GlDraw {
  public  int idx;
  private float[] vertices;
  private short[] indices;
  private float[] matrix;
  private float[] textureMap;
  public  int      texture;
  public  FloatBuffer       vertexBuffer;
  public  ShortBuffer       indexBuffer;
  public  FloatBuffer       textureBuffer;
  public  FloatBuffer       matrixBuffer;
  public  FloatBuffer       posMatrixBuffer;
  public  int              indexSize;

  public  int vertexBufferIdx =-1;
  public  int indexBufferIdx  =-1;
  public  int textureBufferIdx=-1;

  /**
   * An empty vertex array makes this a container: draw renders nothing, but children can still
   * apply its matrixBuffer through parent.
   */
  private Boolean container=false;
  private GlDraw parent=null;
  public  boolean visible =true;
  private GL10 gl10=null;
  private GlRenderer rend;
  public  boolean alpha;
  public  boolean depthTest;
  public  boolean orthographic;
  private Main mainClass;
  /**
   * False when the vertices came from the renderer's preloaded buffers and not from passed data.
   */
  boolean dataFromJs = true;

  public GlDraw(int _idx, int _parentIdx, float[] _vertices, short[] _indices, float[] _matrix, 
                int _texture, float[] _textureMap, boolean _depthTest, boolean _orthographic, 
                Main mainClass) {
    this.mainClass = mainClass;
    rend = mainClass.glRenderer;
    idx = _idx;
    if(_parentIdx>=0)
      parent = rend.objList[_parentIdx];
    if(_vertices.length==0) {
      container=true;
    }

    vertices = _vertices;
    indices = _indices;
    matrix = _matrix;
    texture = _texture;
    textureMap = _textureMap;
    Log.d("resetFunc", "hello GlDrawwww " + vertices.length + ", " + textureMap.length 
      + ", " + indices.length);
    // A single-element array is an index into the renderer's preloaded buffers
    vertexBuffer = (vertices.length==1)?  rend.floats[(int)vertices[0]]:fBuffer(vertices);
    textureBuffer = (textureMap.length==1)?  rend.floats[(int)textureMap[0]]:fBuffer(textureMap);
    matrixBuffer  = fBuffer(matrix);

    if (vertices.length == 1) {
      dataFromJs = false;
    }
    vertices = null;
    textureMap = null;
    matrix = null;
    posMatrixBuffer = null;
    // A one-element index array selects a preloaded ShortBuffer, and its capacity gives the index
    // count.
    if (indices.length == 1) {
      indexBuffer   = rend.shorts[indices[0]];
      indexSize     = rend.shorts[indices[0]].capacity();
    } else {
      // Two bytes per short, in native order as GL expects.
      ByteBuffer byteBuf = ByteBuffer.allocateDirect(_indices.length*2);
      byteBuf.order(ByteOrder.nativeOrder());
      indexBuffer    = byteBuf.asShortBuffer();
      indexBuffer.put(_indices);
      indexBuffer.position(0);
      indexSize      =_indices.length;
      indices = null;
    }
    depthTest=_depthTest;
    orthographic=_orthographic;
    // Tells the page in the web view once each object is built.
    this.mainClass.wvBrowser.loadUrl("javascript:glTic();");
  }
  private FloatBuffer fBuffer(float[] dataPass) {
    ByteBuffer byteBuf = ByteBuffer.allocateDirect(dataPass.length*4);
    byteBuf.order(ByteOrder.nativeOrder());
    FloatBuffer floatBuffer = byteBuf.asFloatBuffer();
    floatBuffer.put(dataPass);
    floatBuffer.position(0);
    return(floatBuffer);
  }
  private IntBuffer iBuffer(int[] dataPass) {
    ByteBuffer byteBuf = ByteBuffer.allocateDirect(dataPass.length*4);
    byteBuf.order(ByteOrder.nativeOrder());
    IntBuffer theBuffer = byteBuf.asIntBuffer();
    theBuffer.put(dataPass);
    theBuffer.position(0);
    return(theBuffer);
  }
  /**
   * Size is in bytes, so 12 floats give 48; the new buffer stays bound when this returns.
   */
  private int glArrayBuffer(GL11 gl11, FloatBuffer buffer) {
    int[]  bufferIdx = new int[1];
    int    size  = buffer.capacity()*4;
    gl11.glGenBuffers(1,bufferIdx,0);
    int idx = bufferIdx[0];
    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, idx);
    gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, buffer, GL11.GL_STATIC_DRAW);
    return(idx);
  }
  private int glElementBuffer(GL11 gl11, ShortBuffer buffer) {
    int[]  bufferIdx = new int[1];
    int    size  = buffer.capacity()*2;
    gl11.glGenBuffers(1,bufferIdx,0);
    int idx = bufferIdx[0];
    gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, idx);
    gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, size, buffer, GL11.GL_STATIC_DRAW);
    return(idx);
  }
  public void draw(GL10 gl) {
    gl10=gl;
    if(container!=true) {
      // Objects without depth testing are drawn alpha-blended with depth test off. GL is switched
      // only when the renderer's cached flag differs, so a run of objects with the same setting
      // skips these calls.
      if(depthTest==false) {
        if(rend.depthTest==true) {
          gl.glEnable(GL10.GL_BLEND);
          gl.glDisable(GL10.GL_DEPTH_TEST);
          gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
          rend.depthTest=false;
        }
      } else {
        if(rend.depthTest==false) {
          gl.glDisable(GL10.GL_BLEND);
          gl.glEnable(GL10.GL_DEPTH_TEST);
          rend.depthTest=true;
        }
      }

      // A negative texture skips binding, leaving whatever texture was bound last.
      if(texture>=0) {
        if(texture!=rend.currentTexture) {
          rend.glTextures.bind(texture);
          rend.currentTexture=texture;
        }
      }

      // Order matters: world matrix, then the parent's matrix, then this object's, then the
      // parent's position matrix if it has one.
      gl.glLoadMatrixf(rend.worldMatrixBuffer);
      if(parent!=null) {
        gl.glMultMatrixf(parent.matrixBuffer);
      }
      gl.glMultMatrixf(matrixBuffer);
      if(parent!=null&&parent.posMatrixBuffer!=null) {
        gl.glMultMatrixf(parent.posMatrixBuffer);
      }

      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      GL11 gl11 = (GL11)gl;
      // Upload buffers to the GPU on first draw
      if (vertexBufferIdx < 0) {
        vertexBufferIdx = glArrayBuffer(gl11, vertexBuffer);
        Log.d("resetFunc", "hello vertexBufferIdx " + vertexBufferIdx);
      }
      if (textureBufferIdx < 0) {
        textureBufferIdx = glArrayBuffer(gl11, textureBuffer);
      }
      if (indexBufferIdx < 0) {
        indexBufferIdx     = glElementBuffer(gl11, indexBuffer);
      }

      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferIdx);
      // Stride and offset 0 read tightly packed data from the bound buffer: 3 floats per vertex, 2
      // per texture coordinate.
      gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureBufferIdx);
      gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

      gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferIdx);
      // indexSize counts shorts, so 36 indices draw 12 triangles.
      gl11.glDrawElements(GL10.GL_TRIANGLES, indexSize, GL10.GL_UNSIGNED_SHORT, 0);

      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY );
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY );
    }
  }
  public void textureReMap() {
    // Re-uploads textureBuffer into the existing texture buffer object, using the GL saved by the
    // last draw; before the first draw it does nothing.
    if(gl10!=null&&textureBufferIdx>=0) {
      int size=textureBuffer.capacity()*4;
      GL11 gl11 = (GL11)gl10;
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureBufferIdx);
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, textureBuffer, GL11.GL_STATIC_DRAW);
    }
  }
  public void attachParent(int idx) {
    // A negative index leaves the current parent unchanged.
    if (idx >= 0) {
      parent = rend.objList[idx];
    }
  }

  public void glCkErr(GL11 gl, String inTag) {
    rend.glCkErr(gl, inTag);
  }
}
