/*
 * Exercises the GL layer of Main through the page's bridge calls, with a GL11 that records every
 * call so each test can count what a frame does. The test calls the renderer's surface and frame
 * callbacks itself, while work the bridge queues runs on Main's own GL thread, so tests use glIdle
 * or a held GL thread to tell which thread did what. Each test starts from an 800 by 480 surface
 * holding one uploaded texture. The page's numbers are fixed point, a million to one unit, as the
 * matrix and texture checks show.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlTest {
	/**
	 * A 4x4 identity matrix in the page's fixed point; 1000000 reads as 1.0, just as a moved[12]
	 * of 2500000 reads back as 2.5.
	 */
	private static final int[] IDENTITY = { 1000000, 0, 0, 0, 0, 1000000, 0, 0, 0, 0, 1000000, 0, 0, 0, 0, 1000000 };

	private Main main;
	private JavascriptInterface page;
	private GlRenderer renderer;
	/**
	 * Every call the recorder sees, as name plus arguments, in the order made; frame() clears it.
	 */
	private final List<String> calls = new ArrayList<String>();
	private GL11 gl;

	/**
	 * The texture is queued, and glIdle waits for the GL thread to take it, before
	 * onSurfaceCreated runs with the recorder, so the upload lands in calls for the first test to
	 * read.
	 */
	@Before
	public void startTheSurfaceWithATexture() throws Exception {
		main = AppHarness.start();
		page = AppHarness.page(main);
		renderer = main.glRenderer;
		gl = AppHarness.recordingGl(calls);
		page.glTextureLoad(new String[] { "texture.png" });
		AppHarness.glIdle(main);
		renderer.onSurfaceCreated(gl, null);
		// Called on the test's own thread, the page hears of the new surface at once; called from
		// another thread, it must wait for the looper, as the new-context test shows.
		assertEquals("javascript:glSurfaceCreated();", AppHarness.lastUrl(main));
		renderer.onSurfaceChanged(gl, 800, 480);
		assertEquals("javascript:glScreenSize(800, 480);", AppHarness.lastUrl(main));
	}

	/**
	 * Matches by prefix, so count("glDrawElements") takes every draw whatever its arguments, while
	 * a full string such as "glDrawElements[4, 3, 5123, 0]" matches only that call.
	 */
	private int count(String call) {
		int n = 0;
		for (String c : calls) {
			if (c.startsWith(call)) {
				n++;
			}
		}
		return n;
	}

	/** Keeps Main's GL thread busy until the returned gate is counted down. */
	private static CountDownLatch holdGlThread(Main main) {
		// The queued task blocks on the gate, so everything queued after it waits and the test can
		// check what the UI thread did alone.
		final CountDownLatch gate = new CountDownLatch(1);
		main.glSurface.queueEvent(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return gate;
	}

	private void frame() {
		// Cleared first so that counts cover this frame only.
		calls.clear();
		renderer.onDrawFrame(gl);
	}

	private void addObjects() {
		page.glWorldMatrix(IDENTITY);
		// Object 0 brings its own triangle: nine vertex ints for three vertices, three indices and
		// six texture coordinates.
		page.glObjAdd(0, -1, new int[] { 0, 0, 0, 1000000, 0, 0, 0, 1000000, 0 }, new short[] { 0, 1, 2 }, IDENTITY, 0,
				new int[] { 0, 0, 1000000, 0, 0, 1000000 }, 1, 0);
		// Object 1 sends one-element arrays, yet ends with six indices and the renderer's
		// floats[1] as its texture buffer.
		page.glObjAdd(1, -1, new int[] { 0 }, new short[] { 0 }, IDENTITY, 0, new int[] { 1000000 }, 1, 0);
		AppHarness.idle();
	}

	@Test
	public void texturesUploadAndObjectsFromThePageOrPreloadedDataDraw() {
		// The recorder numbers names from 1, so the setup's upload shows one name, array [1],
		// offset 0, bound under name 1.
		assertTrue(calls.contains("glGenTextures[1, [1], 0]"));
		assertTrue(calls.contains("glBindTexture[3553, 1]"));
		addObjects();
		assertEquals("javascript:glTic();", AppHarness.lastUrl(main));
		assertEquals(3, renderer.objList[0].indexSize);
		assertTrue(renderer.objList[0].dataFromJs);
		assertEquals("the preloaded quad", 6, renderer.objList[1].indexSize);
		assertFalse(renderer.objList[1].dataFromJs);
		assertEquals(renderer.floats[1], renderer.objList[1].textureBuffer);

		frame();
		// The second draw argument is the index count: 3 for the triangle, 6 for the quad, one
		// draw each.
		assertEquals(2, count("glDrawElements[4, 3, 5123, 0]") + count("glDrawElements[4, 6, 5123, 0]"));
		assertEquals("each object uploads its three buffers once", 6, count("glGenBuffers"));
		frame();
		assertEquals(0, count("glGenBuffers"));
	}

	@Test
	public void thePageMayStartTheLayerBeforeSendingTexturesWhichTheGlThreadUploads() throws Exception {
		Main second = AppHarness.start();
		JavascriptInterface secondPage = AppHarness.page(second);
		calls.clear();
		// glStart comes before any texture, so the surface calls find none to upload.
		secondPage.glStart();
		AppHarness.idle();
		second.glRenderer.onSurfaceCreated(gl, null);
		second.glRenderer.onSurfaceChanged(gl, 800, 480);
		assertEquals(0, count("glGenTextures"));
		// Holding the GL thread keeps the texture upload queued while the UI thread idles.
		CountDownLatch gate = holdGlThread(second);
		secondPage.glTextureLoad(new String[] { "texture.png" });
		AppHarness.idle();
		assertEquals("nothing uploaded on the UI thread", 0, count("glGenTextures"));
		gate.countDown();
		AppHarness.glIdle(second);
		// Only after the held thread drains its queue and the surface changes again is one texture
		// generated and given its parameters.
		second.glRenderer.onSurfaceChanged(gl, 800, 480);
		assertEquals(1, count("glGenTextures"));
		assertTrue(count("glTexParameterf") > 0);
	}

	@Test
	public void aNewGlContextGetsTheTexturesAgainAndThePageHearsOfItOnTheUiThread() throws Exception {
		final List<String> second = new ArrayList<String>();
		// A fresh recorder numbers from 1 again, so the new context's texture also gets name 1;
		// running on its own thread makes the page's notice wait for the UI looper.
		Thread glThread = new Thread(() -> renderer.onSurfaceCreated(AppHarness.recordingGl(second), null));
		glThread.start();
		glThread.join();
		assertTrue(second.contains("glGenTextures[1, [1], 0]"));
		assertTrue(second.contains("glBindTexture[3553, 1]"));
		assertEquals("not from the GL thread", "javascript:glScreenSize(800, 480);", AppHarness.lastUrl(main));
		AppHarness.idle();
		assertEquals("javascript:glSurfaceCreated();", AppHarness.lastUrl(main));
	}

	@Test
	public void glRestartPutsANewRendererOnANewSurface() {
		View old = main.glSurface;
		// The new surface view takes the old one's id, and the old view is detached.
		main.glRestart();
		assertNotSame(renderer, main.glRenderer);
		assertNull(old.getParent());
		assertSame(main.glSurface, main.findViewById(R.id.surface_view));
		page.glStart();
		AppHarness.idle();
		assertEquals(View.VISIBLE, main.glSurface.getVisibility());
	}

	@Test
	public void matricesVisibilityParentAndTextureMapChangeWhatIsDrawn() {
		addObjects();
		int[] moved = IDENTITY.clone();
		// Element 12 of a column-major GL matrix is the x translation.
		moved[12] = 2500000;
		page.glObjTransform(0, moved);
		page.glObjAttachParent(1, 0);
		page.glObjTextureMap(0, 0, new int[] { 0, 0, 500000, 0, 0, 500000 });
		page.glObjPosTransform(0, moved);
		AppHarness.idle();
		assertEquals(2.5f, renderer.objList[0].matrixBuffer.get(12), 0f);
		// A texture map sent as data sets the preloaded-map index to -1, and 500000 lands as 0.5
		// in the third coordinate.
		assertEquals(-1, renderer.objList[0].textureBufferIdx);
		assertEquals(0.5f, renderer.objList[0].textureBuffer.get(2), 0f);
		frame();
		assertEquals("own matrix, parent's and parent's position", 4, count("glMultMatrixf"));

		// Visibility 0 hides object 1, leaving one draw for the triangle.
		page.glObjSetVisibility(1, 0);
		AppHarness.idle();
		frame();
		assertEquals(1, count("glDrawElements"));
		assertFalse(renderer.objList[1].visible);
	}

	@Test
	public void twoUpdateListsBeforeAFrameReplayAllTheirRecords() {
		addObjects();
		// The two lists differ only in their second number, the ids 0 and 1, and both objects end
		// hidden, so both records ran; batchUpdateSize2 back at 0 shows the second list was used
		// up.
		page.glObjUpdateList(new int[0], new int[] { -2000000, 0, 0 });
		page.glObjUpdateList(new int[0], new int[] { -2000000, 1000000, 0 });
		AppHarness.idle();
		frame();
		assertFalse(renderer.objList[0].visible);
		assertFalse(renderer.objList[1].visible);
		assertEquals(0, count("glDrawElements"));
		assertEquals(0, renderer.batchUpdateSize2);
	}

	@Test
	public void theBatchListMovesObjectsAndTheWorld() {
		addObjects();
		// Two 17-int records, each a number then a 16-int matrix: records[14] and records[31] land
		// at element 13 of their matrices (14-1 and 31-18), read back as 3 for object 1 and -4 for
		// the world.
		int[] records = new int[34];
		records[0] = 1000000;
		System.arraycopy(IDENTITY, 0, records, 1, 16);
		records[14] = 3000000;
		records[17] = -1000000;
		System.arraycopy(IDENTITY, 0, records, 18, 16);
		records[31] = -4000000;
		// The second list's record for object 0 sets texture 0 and ends with 250000 and 750000;
		// the texture buffer's second value reads 0.75.
		page.glObjUpdateList(records, new int[] { -3000000, 0, 0, 2000000, 250000, 750000 });
		AppHarness.idle();
		frame();
		assertEquals(3f, renderer.objList[1].matrixBuffer.get(13), 0f);
		assertEquals(-4f, renderer.worldMatrixBuffer.get(13), 0f);
		assertEquals(0, renderer.objList[0].texture);
		assertEquals(0.75f, renderer.objList[0].textureBuffer.get(1), 0f);
	}

	@Test
	public void theRenderFlagTellsThePageOnceAFrameIsDrawn() {
		// The flag makes the next frame tell the page it was drawn, and is then cleared.
		page.glRenderFlag();
		AppHarness.idle();
		frame();
		assertEquals("javascript:glDrawn();", AppHarness.lastUrl(main));
		assertFalse(renderer.renderFlag);
	}

	@Test
	public void glCleanWithOneTextureFreesEverythingOnTheNextFrame() {
		addObjects();
		frame();
		// The clean takes effect on the next frame: texture name 1 is deleted, glDeleteBuffers is
		// called three times, the object list is emptied and the layer disabled.
		page.glClean();
		AppHarness.idle();
		frame();
		assertTrue(calls.contains("glDeleteTextures[1, [1], 0]"));
		assertEquals(3, count("glDeleteBuffers"));
		assertNull(renderer.objList[0]);
		assertTrue(renderer.disabled);
		frame();
		assertEquals("a disabled layer only clears", 1, calls.size());
	}

	@Test
	public void glStartShowHideAndEcho() throws Exception {
		addObjects();
		frame();
		page.glStart();
		AppHarness.idle();
		assertEquals(View.VISIBLE, main.glSurface.getVisibility());
		assertSame(main.glSurface, ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
		page.glHide();
		AppHarness.idle();
		assertEquals(View.INVISIBLE, main.glSurface.getVisibility());
		assertEquals(View.VISIBLE, main.wvBrowser.getVisibility());
		// glShow makes the surface visible at once on the UI thread, while freeing the buffers
		// waits behind the held GL thread; the web view's state is checked after that.
		CountDownLatch gate = holdGlThread(main);
		page.glShow();
		AppHarness.idle();
		assertEquals(View.VISIBLE, main.glSurface.getVisibility());
		assertEquals("no buffer freed on the UI thread", 0, count("glDeleteBuffers"));
		gate.countDown();
		AppHarness.glIdle(main);
		assertEquals(3, count("glDeleteBuffers"));
		assertEquals(View.INVISIBLE, main.wvBrowser.getVisibility());
		// Echo turns fixed point back into numbers: 1000000 and 2500000 reach the page as 1 and
		// 2.5.
		page.glEcho(new int[] { 1000000, 2500000 });
		AppHarness.idle();
		assertEquals("javascript:debug(1,2.5);", AppHarness.lastUrl(main));
	}
}
