/*
 * Draws up to ten GlDraw objects with fixed-function OpenGL ES 1.x on an Android surface, and
 * tells a web page, through the Main activity's web view, when the surface is created, what the
 * screen size is and when a frame is done. Between frames, other code fills two float arrays with
 * packed commands. Each onDrawFrame first replays them to set object and world matrices,
 * visibility, texture coordinates and sound calls, then draws every visible object. The inner
 * GlTextures class holds a list of asset file names and keeps it until a GL context exists, then
 * uploads the images when the surface is created or changed. Setting hide makes the next frame
 * release textures, object buffers and slots, and frames stay empty until GlTextures.load is
 * called again.
 */
package com.galvitec.totraceronline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GlRenderer extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Set from the GL10 handed to each onDrawFrame before the batch replay, whose -3 commands
     * delete buffers through it; it stays null until the first frame.
     */
    GL11 gl11;

    /**
     * When true, the next frame calls glDrawn() on the page once and then clears the flag.
     */
    public Boolean renderFlag = false;
    /**
     * Receives the 16 values of a -1 batch command, so it must be assigned before such a command
     * arrives.
     */
    public FloatBuffer worldMatrixBuffer = null;
    /**
     * Fixed slots addressed by index from batch commands; the loops skip null slots, but a command
     * that names an empty slot or an index of 10 or more fails.
     */
    public GlDraw[] objList = new GlDraw[10];
    public GlTextures glTextures = new GlTextures();

    /**
     * Read at the end of each frame: false re-enables depth testing, disables blending and is set
     * back to true, so the change it marks lasts one frame.
     */
    public boolean depthTest = true;
    /**
     * When true, the end of the frame pops the projection matrix, so whatever sets it must have
     * pushed one first; it is then cleared.
     */
    public boolean orthographic = false;
    public int width = 427;
    public int height = 320;

    public int baseCounter = 300;
    public int counter = 0;

    /**
     * Command streams replayed each frame, the first before the second; each size counts the used
     * entries and is reset to 0 after replay, so a command is applied on one frame only.
     */
    public float[] batchUpdateArray = new float[65536];
    public float[] batchUpdateArray2 = new float[65536];
    public int batchUpdateSize = 0;
    public int batchUpdateSize2 = 0;

    boolean render = true;

    public int currentTexture = -1;

    /**
     * disabled makes frames only clear the screen; hide becomes disabled on the next frame, after
     * everything is released.
     */
    public boolean disabled = false;
    public boolean hide = false;

    private int cctt = 100;

    private Main mainClass;
    public FloatBuffer[] floats = null;
    public ShortBuffer[] shorts = null;
    private Context context;

    /**
     * The context must be the Main activity, because it is cast to it; the float and short buffer
     * arrays come from the assets floats.data and shorts.data.
     */
    public GlRenderer(Context context) {
        super(context);
        //A data loader of binary files
        GlDataLoad dataLoader = new GlDataLoad(context);
        //Request the focus for the view
        requestFocus();
        //Request focus to be responsible for the touch inputs
        setFocusableInTouchMode(true);
        //Set context
        this.context = context;
        //Load float buffers
        floats = dataLoader.loadFloatBuffers("floats.data");
        //Load short buffers
        shorts = dataLoader.loadShortBuffers("shorts.data");
        //Set reference to the Main activity
        mainClass = (Main)context;
        //Sanity check
        Log.d("resetFunc", "hello renderer floats = " + floats.length + ", shorts = " + shorts.length);
        // Clear object slots
        for(int i=0;i<objList.length;i++){
            objList[i] = null;
        }
    }

    /**
     * Reads one pending GL error flag; returns true and logs the code with its GLU text if there
     * was one, false otherwise.
     */
    public boolean glCkErr(GL10 gl, String inTag) {
        boolean res = false;
        int error = gl.glGetError();
        if( error != GL10.GL_NO_ERROR ) {
            res = true;
            Log.d("resetFunc", "hello error: " + error + ", " + GLU.gluErrorString(error));
        }

        return res;
    }

    /**
     * Textures and buffers are released before the slots are emptied, since freeBuffers finds
     * buffer ids through objList; it makes GL calls, so it has to run on the GL thread, as
     * onDrawFrame does.
     */
    public void cleanAll() {
        Log.d("resetFunc", "hello will delete textures");
        glTextures.delete();
        freeBuffers();
        Log.d("resetFunc", "hello free buffers");
        // Clean objects
        for(int i=0;i<objList.length;i++){
            objList[i] = null;
        }
    }

    /**
     * Negative ids mean no buffer and are ignored; glIsBuffer is read before the delete only for
     * the log line. It needs gl11, so a frame must already have run.
     */
    public void freeBuffer(int idx) {
        if (idx >= 0) {
            int[] bufTmp = new int[1];
            bufTmp[0] = idx;
            boolean isB = gl11.glIsBuffer(idx);
            gl11.glDeleteBuffers(1, bufTmp, 0);
            Log.d("resetFunc", "hello freebuffer " + bufTmp[0] + ", " + isB);
            glCkErr(gl11, "xxx");
        }
    }

    /**
     * Only objects with dataFromJs lose their vertex, index and texture buffers; the ids are set
     * to -1 so a second call deletes nothing.
     */
    public void freeBuffers() {
        for (int cr=0; cr < objList.length; cr++) {
            if (objList[cr] != null) {
                if (objList[cr].dataFromJs) {
                    freeBuffer(objList[cr].vertexBufferIdx);
                    freeBuffer(objList[cr].indexBufferIdx);
                    freeBuffer(objList[cr].textureBufferIdx);
                    objList[cr].vertexBufferIdx = -1;
                    objList[cr].indexBufferIdx = -1;
                    objList[cr].textureBufferIdx = -1;
                }
            }
        }
    }

    /**
     * GLSurfaceView.Renderer has no such callback; this only logs.
     */
    public void onSurfaceDeleted(GL10 gl) {
        Log.d("resetFunc", "hello surface deleted");
    }

    /**
     * Fixed state for the new context: textures on, depth test with LEQUAL so equal depths pass,
     * face culling, black clear colour, no dithering.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("resetFunc", "hello onSurfaceCreated");

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glDisable(GL10.GL_DITHER);

        // The page is told, through the web view's own thread, so it can send the texture list; a
        // list it sent earlier is loaded by init below.
        sendToPage("javascript:glSurfaceCreated();");

        // An IOException, such as from a missing asset, is dropped here, which leaves the textures
        // unloaded.
        try {
            // A new surface comes with a new GL context, in which no texture is loaded yet.
            glTextures.loaded = false;
            glTextures.init(gl, context);
        } catch (IOException e) {
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The clear comes before the disabled check, so a disabled renderer shows an empty frame
        // rather than old content.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        if (disabled) {
            return;
        }
        // hide is turned into disabled here, on the GL thread, because cleanAll deletes GL
        // objects; later frames return at the check above.
        if (hide) {
            disabled = true;
            cleanAll();
            return;
        }

        if (renderFlag) {
            sendToPage("javascript:glDrawn();");
            renderFlag = false;
        }

        gl11 = (GL11) gl;

        // Apply pending batched updates
        batchUpdate(batchUpdateArray, batchUpdateSize);
        batchUpdate(batchUpdateArray2, batchUpdateSize2);

        batchUpdateSize = 0;
        batchUpdateSize2 = 0;

        // Each frame starts from an identity modelview matrix, with vertex and texture-coordinate
        // arrays enabled.
        gl.glLoadIdentity();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Draw objects
        for(int cr=0;cr<objList.length;cr++){
            if (objList[cr] == null) {
                continue;
            }

            if(objList[cr].visible){
                objList[cr].draw(gl);
            }
        }

        if (depthTest == false) {
            gl.glDisable(GL10.GL_BLEND);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            depthTest = true;
        }

        if (orthographic) {
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            orthographic = false;
        }
    }

    // The GL thread may not touch the web view, so its messages to the page go through the UI thread.
    private void sendToPage(final String js) {
        mainClass.runOnUiThread(new Runnable() {
            public void run() {
                mainClass.wvBrowser.loadUrl(js);
            }
        });
    }

    /**
     * Walks the commands from index 0 up to the given size and returns true; a size of 0 returns
     * at once. Values are floats cast to int for indices, so they must hold exact whole numbers.
     * The index moves on by each command's length, for example [3, sixteen values, -2, 3, 1] with
     * size 20: i goes 0, 17, 20, setting object 3's matrix and then making it visible.
     */
    public boolean batchUpdate(float[] batchUpdateArrayParam, int batchUpdateSizeParam) {
        if (batchUpdateSizeParam == 0) {
            return true;
        }
        int i = 0;
        int idx;
        int sndIdx;
        float vol, rate;
        int looping;
        GlDraw myObj;
        FloatBuffer myBuf = null;

        while (i < batchUpdateSizeParam) {
            // Non-negative values are object indices, negative values are control codes
            idx = (int)batchUpdateArrayParam[i];
            if (idx >= 0) {
                // nnn nnn nnn nnn nnn...(x16) - object matrix values
                fBuffer2Offset(objList[idx].matrixBuffer, batchUpdateArrayParam, i + 1, 16);
                i += 17;
            } else if(idx == -1) {
                // -1
                // nnn nnn nnn nnn nnn...(x16) - world matrix values
                fBuffer2Offset(worldMatrixBuffer, batchUpdateArrayParam, i + 1, 16);
                i += 17;
            } else if (idx == -2) {
                // -2
                // nnn nnn - object index, visible flag
                objList[(int)batchUpdateArrayParam[i + 1]].visible = (int)batchUpdateArrayParam[i + 2] == 1;
                i += 3;
            }
            // -3
            else if (idx == -3) {
                // object index, texture, size, then size texture coordinate values
                myObj = objList[(int)batchUpdateArrayParam[i + 1]];
                myObj.texture = (int) batchUpdateArrayParam[i + 2];

                myBuf = myObj.textureBuffer;
                // The GL buffer holding the old coordinates is deleted and its id is left at -1,
                // so no stale id outlives the new values written to textureBuffer.
                if (myObj.textureBufferIdx >= 0) {
                    int[] bufTmp = new int[1];
                    bufTmp[0] = myObj.textureBufferIdx;
                    gl11.glDeleteBuffers(1, bufTmp, 0);
                }

                fBuffer2Offset(myObj.textureBuffer, batchUpdateArrayParam, i + 4, (int)batchUpdateArrayParam[i + 3]);
                myObj.textureBufferIdx = -1;
                // The length varies: a count of 8 at i+3 makes the command span 4 + 8 = 12
                // entries.
                i += (4 + (int)batchUpdateArrayParam[i + 3]);
            }
            // -4
            else if (idx == -4) {
                // sound index, volume, rate
                sndIdx = (int)batchUpdateArrayParam[i + 1];
                vol = batchUpdateArrayParam[i + 2];
                rate = batchUpdateArrayParam[i + 3];
                // Volume and rate go to sndManager unchanged, as floats.
                mainClass.sndManager.setSound(sndIdx, vol, rate);
                i += 4;
            }
            // -5
            else if (idx == -5) {
                // sound index, volume, loop
                sndIdx = (int)batchUpdateArrayParam[i + 1];
                vol = batchUpdateArrayParam[i + 2];
                looping = (int)batchUpdateArrayParam[i + 3];
                mainClass.sndManager.play(sndIdx, vol, looping);
                i += 4;
            }
            // -6
            else if (idx == -6) {
                // sound index
                sndIdx = (int)batchUpdateArrayParam[i + 1];
                mainClass.sndManager.stop(sndIdx);
                i += 2;
            }
        }
        batchUpdateArrayParam = null;
        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("resetFunc", "hello onSurfaceChanged");
        // The width and height parameters shadow the fields of the same names, which this method
        // does not change.
        if (height == 0) {                          //Prevent A Divide By Zero By
            height = 1;                             //Making Height Equal One
        }

        gl.glViewport(0, 0, width, height);         //Reset The Current Viewport
        gl.glMatrixMode(GL10.GL_PROJECTION);        //Select The Projection Matrix
        gl.glLoadIdentity();                        //Reset The Projection Matrix

        // A 45 degree vertical view with the real aspect ratio, for example 854 by 480 gives about
        // 1.78; depth runs from 0.1 to 1500.
        GLU.gluPerspective(gl, 45.0f, (float)width / height, 0.1f, 1500.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);         //Select The Modelview Matrix
        gl.glLoadIdentity();

        sendToPage("javascript:glScreenSize(" + width + ", " + height + ");");
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glFrontFace(GL11.GL_CCW);

        Log.d("resetFunc", "hello changed");
        try {
            // After onSurfaceCreated has already uploaded, load finds loaded true and returns
            // without a second upload.
            glTextures.init(gl, context);
        } catch (IOException e) {
        }
    }

    /**
     * Holds the texture file list and the GL names made for it; the list can arrive before a
     * context exists, and init uploads it once one does.
     */
    public class GlTextures {

        private int[] textures = null;
        public String[] textureFileList = null;
        private GL10 gl = null;
        private boolean loaded = false;

        Context context = null;

        /**
         * Does nothing until a load has finished; cur follows the order of textureFileList.
         */
        public void bind(int cur) {
            if (loaded ) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[cur]);
            }
        }

        /**
         * Keeps the GL handle and context that load needs; with no list, or an empty one, nothing
         * is uploaded.
         */
        public void init( GL10 glRef, Context cont ) throws IOException {
            Log.d("resetFunc", "hello init " + (null == textureFileList ? 0 : textureFileList.length));
            gl = glRef;
            context = cont;
            // A list not yet sent is treated like an empty one: loading is skipped.
            if (null != textureFileList && textureFileList.length > 0) {
                load(textureFileList);
            }
        }

        /**
         * Frees the texture names and forgets the list and the GL handle, so a later load only
         * stores its list until init supplies a context again; on a GL error the delete is tried
         * once more.
         */
        public void delete() {
            loaded = false;
            Log.d("resetFunc", "hello delete " + java.util.Arrays.toString(textures));
            if (null != textureFileList) {
                gl.glDeleteTextures(
                        textures.length, textures, 0);
                if (glCkErr(gl, "xxx")) {
                    Log.d("resetFunc", "hello delete retry");
                    gl.glDeleteTextures(
                        textures.length, textures, 0);
                }
                glCkErr(gl, "xxx");
            }
            textureFileList = null;
            textures = null;
            gl = null;
            loaded = false;
            Log.d("resetFunc", "hello delte done");
        }

        /**
         * The list is copied, so later changes by the caller do not reach it. Clearing hide and
         * disabled lets frames draw again. With no context yet, or textures already loaded, it
         * only stores the list.
         */
        public void load(String[] textureList) throws IOException {

            GlRenderer.this.hide = false;
            GlRenderer.this.disabled = false;
            textureFileList = new String[textureList.length];
            System.arraycopy(textureList, 0, textureFileList, 0, textureList.length);

            if (gl == null) {
                return;
            }

            if (loaded) {
                return;
            }

            float wrapMode = GL10.GL_REPEAT;
            Log.d("resetFunc", "hello textureload " + textureList.length);

            // Names made by a load that failed midway are freed before new ones are made.
            if (textures != null) {
                gl.glDeleteTextures(textures.length, textures, 0);
            }
            textures = new int[textureFileList.length];
            Log.d("resetFunc", "hello textureload gen " + textureFileList.length + ", " + textures.length);

            gl.glGenTextures(
                    textureFileList.length,
                    textures, 0);
            glCkErr(gl, "xxx");

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            for (int cur = 0; cur < textureFileList.length; ++cur) {

                    String fileName = textureFileList[cur];

                    // A leading '*' selects clamped instead of repeated wrapping
                    if (fileName.charAt(0) == '*') {
                        wrapMode = GL10.GL_CLAMP_TO_EDGE;
                        fileName = fileName.substring(1);
                    } else {
                        wrapMode = GL10.GL_REPEAT;
                    }

                // A missing asset throws IOException out of load, leaving loaded false.
                InputStream ins = context.getAssets().open(fileName);

                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(ins);
                } finally {
                    try {
                        ins.close();
                    } catch (IOException e) {
                    }
                }

                // Bind the texture and set its parameters
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[cur]);

                // Minification uses nearest filtering and magnification linear; no mipmap chain is
                // built.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER,
                        GL10.GL_NEAREST);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER,
                        GL10.GL_LINEAR);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_WRAP_S,
                        wrapMode);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_WRAP_T,
                        wrapMode);

                // Only the width is limited, and the height is halved with it to keep the aspect:
                // 3000 by 2000 becomes 1500 by 1000, then 750 by 500.
                int MAX_TEXTURE_WIDTH = 1024;

                BitmapFactory.Options opt =
                        new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;

                int mipmapLevel = 0;
                int imWidth = bitmap.getWidth();
                int imHeight = bitmap.getHeight();

                // Halve the bitmap until its width fits the maximum
                for (; ; --mipmapLevel) {
                    gl.glActiveTexture(GL10.GL_TEXTURE0);
                    if (imWidth <= MAX_TEXTURE_WIDTH) {
                        break;
                    }
                    imWidth = imWidth >> 1;
                    imHeight = imHeight >> 1;
                    if (imWidth < 1) {
                        imWidth = 1;
                    }
                    if (imHeight < 1) {
                        imHeight = 1;
                    }
                    Bitmap bitmap2;

                    bitmap2 = Bitmap.createScaledBitmap(bitmap, imWidth, imHeight, true);
                    // Each scaled copy replaces the bitmap before it, whose memory is freed at
                    // once.
                    bitmap.recycle();
                    bitmap = bitmap2;
                    // This increment and the loop step's decrement cancel, so mipmapLevel is still
                    // 0 at the upload and the scaled image becomes level 0.
                    ++mipmapLevel;
                }

                // Load the bitmap into the bound texture.
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, mipmapLevel,
                        GLUtils.getInternalFormat(bitmap), bitmap, 0);

                Log.d("resetFunc", "hello textureload " + cur + ", " + textures[cur] + ", " + imWidth + ", " + imHeight);

                // We are done
                bitmap.recycle();

            }
            // Set only after every file has been uploaded.
            loaded = true;
            Log.d("resetFunc", "hello textureload end");
        }
    }

    /**
     * Writes the whole array at the current position, then rewinds to 0 so GL reads from the
     * start; the cast calls the position method that Buffer itself declares.
     */
    public void fBuffer2(FloatBuffer myBuf, float[] inBuf) {
        myBuf.put(inBuf); //dump array into buffer
        ((Buffer) myBuf).position( 0 );
    }

    /**
     * Writes len values starting at offset in the array; it throws BufferOverflowException if len
     * exceeds the room left in the buffer.
     */
    public void fBuffer2Offset(FloatBuffer myBuf, float[] inBuf, int offset, int len) {
        myBuf.put(inBuf, offset, len); //dump array into buffer
        ((Buffer) myBuf).position( 0 );
    }
}
