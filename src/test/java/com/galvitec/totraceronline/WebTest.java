/*
 * Checks the bridge's network and file calls against a loopback LocalServer: ajax answers and
 * failures, saved text files, downloaded images, and pictures fetched from the graph URL and saved
 * as JPEG. Results arrive off the UI thread, so tests poll with awaitUrl or join the download
 * thread. GRAPH_URL is static, so each test that uses it points it at its own server first.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;

import android.os.Environment;

import com.galvitec.tools.ajaxrequest.FBImageDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/** A 1x1 GIF. */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0,
			0x21, (byte) 0xf9, 4, 0, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b };

	private LocalServer server;
	private Main main;
	private JavascriptInterface page;

	@Before
	public void start() throws Exception {
		// Set before Main is built, so Main sees storage as mounted from its start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new LocalServer();
		main = AppHarness.start();
		page = AppHarness.page(main);
	}

	@After
	public void stop() {
		// Each test has its own server; stopping it frees the port.
		server.stop();
	}

	@Test
	public void ajaxCallsThePagesCallbackWithTheResponseOrJserror() {
		// A served body reaches the callback as written; the missing path's 404 calls jserror()
		// instead.
		server.serve("/best", "{\"lap\":61.5}");
		page.ajax(server.url("/best"), "gotBest");
		assertEquals("javascript:gotBest({\"lap\":61.5});", AppHarness.awaitUrl(main, "gotBest"));
		page.ajax(server.url("/missing"), "gotBest");
		assertEquals("javascript:jserror();", AppHarness.awaitUrl(main, "jserror"));
	}

	@Test
	public void savedFilesComeBackAndUnknownOnesAreEmpty() {
		page.saveFile("best.txt", "61.5");
		AppHarness.idle();
		assertEquals("61.5", page.getFile("best.txt"));
		// An unknown name reads as an empty string.
		assertEquals("", page.getFile("none.txt"));
	}

	@Test
	public void imagesAreSavedAndReportedToTheirCallback() throws Exception {
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/logo.png").toPath());
		server.serve("/car.png", "image/png", png);
		// The argument joins the link, the file name and the callback with the separator
		// "@asd@123@".
		page.imageDownload(server.url("/car.png") + "@asd@123@car.png@asd@123@carLoaded");
		String url = AppHarness.awaitUrl(main, "carLoaded");
		// The callback reads javascript:carLoaded('<path>');, so the path is cut after the opening
		// quote and before the last three characters, "');".
		File saved = new File(url.substring("javascript:carLoaded('".length(), url.length() - 3));
		assertTrue(saved.getPath().endsWith("downloadedimages/car.png"));
		// The saved file holds the served bytes unchanged.
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void facebookPicturesAreSavedAsJpegAndFoundAgain() throws Exception {
		// The graph root now points at this server, so picture 42 is fetched from /42/picture.
		FBImageDownloader.GRAPH_URL = server.url("/");
		server.serve("/42/picture", "image/gif", GIF);
		// FBImageExists gives 0 before the download and 1 after it.
		assertEquals(0, page.FBImageExists("42"));
		page.FBImageDownload("42@asd@123@faceLoaded");
		assertEquals("javascript:faceLoaded(42);", AppHarness.awaitUrl(main, "faceLoaded"));
		assertEquals(1, page.FBImageExists("42"));
		File saved = new File(page.getFBImgPath("42"));
		assertEquals("fbphoto_42.jpg", saved.getName());
		assertTrue(server.requests.contains("/42/picture?type=square"));
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		assertEquals("re-encoded as JPEG", (byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
	}

	@Test
	public void aGifThatDoesNotDecodeLeavesNoPictureAndNoCrash() throws Exception {
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Uncaught throwables on any thread are collected, so a crash on the download thread fails
		// the test instead of passing unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// as on a device, bytes that are no image decode to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FBImageDownloader.GRAPH_URL = server.url("/");
		server.serve("/43/picture", "image/gif", new byte[] { 'G', 'I', 'F', 1, 2, 3 });
		page.FBImageDownload("43@asd@123@faceLoaded");
		// The download thread's name starts with its argument, so the test joins each such thread
		// before checking.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("43@")) {
				t.join();
			}
		}
		// The default handler is cleared so that later tests see uncaught exceptions as usual.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("the download thread ends cleanly", 0, crashes.size());
		assertEquals(0, page.FBImageExists("43"));
	}
}
