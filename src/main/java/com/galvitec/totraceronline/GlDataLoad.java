package com.galvitec.totraceronline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlDataLoad {
  private Context context;

  public GlDataLoad(Context context) {
    this.context = context;
  }
  // Each record: 2-byte big-endian count, then that many little-endian floats
  public FloatBuffer[] loadFloatBuffers(String fileName) {
    ByteBuffer vbb;
    FloatBuffer[] tmpFoos;
    FloatBuffer fb;
    int idx = 0;
    int len;
    int i;
    int x;
    float[] floats;
    byte[] tmpBytes;

    // At most 100 records fit here; a 101st throws ArrayIndexOutOfBoundsException, which the
    // IOException handler does not catch.
    tmpFoos = new FloatBuffer[100];
    // The stream is closed however reading ends.
    try (DataInputStream dis = new DataInputStream(context.getAssets().open(fileName))) {
        tmpBytes = new byte[2];
        // Reading stops when the stream ends; a lone trailing byte is no header. Each header byte
        // is read on its own, as one read may return fewer bytes than asked.
        while(dis.read(tmpBytes, 0, 1)>0 && dis.read(tmpBytes, 1, 1)>0) {
          x        =tmpBytes[0]&0xFF;
          // Count is big-endian: bytes 0x01 0x02 give 258 floats.
          len      =x<<8;
          x        =tmpBytes[1]&0xFF;
          len     +=x;

          tmpBytes =new byte[len*4];
          // One read call may return fewer bytes than asked, so the record is read in full; a
          // record cut short by the end of the stream ends loading.
          dis.readFully(tmpBytes, 0, len*4);
          floats   = new float[len];
          for(i=0; i<len; i++) {
            // Bytes 00 00 80 3F build bits 0x3F800000, which is 1.0f.
            x=(tmpBytes[i*4+3]&0xFF)<<24;
            x=x|(((tmpBytes[i*4+2]&0xFF)<<16));
            x=x|(((tmpBytes[i*4+1]&0xFF)<<8));
            x=x|((tmpBytes[i*4+0]&0xFF));
            floats[i]=Float.intBitsToFloat(x);
          }
          vbb = ByteBuffer.allocateDirect(len*4);
          // Native order is needed because OpenGL reads direct buffers in platform byte order.
          vbb.order(ByteOrder.nativeOrder());
          fb = vbb.asFloatBuffer();
          fb.put(floats);
          fb.position(0);
          tmpFoos[idx] = fb;
          idx++;
        }
    } catch(IOException e) { e.printStackTrace(); }
    // The result is trimmed to exactly the records read; an empty file gives a zero-length array.
    FloatBuffer[] fbs = new FloatBuffer[idx];
    for(i=0; i<idx; i++) {
      fbs[i] = tmpFoos[i];
    }
    tmpFoos = null;
    return (fbs);
  }

  // Each record: 2-byte big-endian count, then that many big-endian shorts
  public ShortBuffer[] loadShortBuffers(String fileName) {
    ByteBuffer   vbb;
    ShortBuffer[] tmpShos;
    ShortBuffer  sb;
    int idx = 0;
    int len, x, i;
    short[] shorts;
    byte[] tmpBytes;

    // The same 100-record cap as the float loader applies here.
    tmpShos = new ShortBuffer[100];
    try (DataInputStream dis = new DataInputStream(context.getAssets().open(fileName))) {
      tmpBytes = new byte[2];
      while(dis.read(tmpBytes, 0, 1)>0 && dis.read(tmpBytes, 1, 1)>0) {
        x        =tmpBytes[0]&0xFF;
        len      =x<<8;
        x        =tmpBytes[1]&0xFF;
        len     +=x;

        tmpBytes =new byte[len*2];
        dis.readFully(tmpBytes, 0, len*2);
        shorts   = new short[len];
        for(i=0; i<len; i++) {
          // Unlike the float data, index values are big-endian: 0x01 0x02 gives 258.
          x=(tmpBytes[i*2+0]&0xFF)<<8;
          x=x|((tmpBytes[i*2+1]&0xFF));
          x=x&0xFFFF;
          // Values above 32767 wrap negative in Java, but GL_UNSIGNED_SHORT reads the same bits as
          // 0 to 65535.
          shorts[i]=(short)x;
        }

        vbb = ByteBuffer.allocateDirect(len*2);
        vbb.order(ByteOrder.nativeOrder());
        sb = vbb.asShortBuffer();
        sb.put(shorts);
        sb.position(0);
        tmpShos[idx] = sb;
        idx++;
      }
    } catch(IOException e) { e.printStackTrace(); }
    ShortBuffer[] sbs = new ShortBuffer[idx];
    for(i=0; i<idx; i++) {
      sbs[i] = tmpShos[i];
    }
    tmpShos = null;
    return(sbs);
  }
}
