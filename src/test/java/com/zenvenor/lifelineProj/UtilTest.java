/*
 * Tests of the util helpers against a GameServer started before and stopped after each test. They
 * cover FileStreamUtils uploading and downloading with a ProgressBar, resuming a download, TimeMgr
 * timers added from inside a callback, IpMgr's stored address, host lookup and page fetch, and the
 * Constant paths.
 */
package com.zenvenor.lifelineProj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.Constant;
import util.FileStreamUtils;
import util.IpMgr;
import util.TimeMgr;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = new GameServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void postFileSendsMultipartAndLoadFileDownloadsWithProgress() throws Exception {
		// This extra context echoes the request body, so the multipart text sent by the upload can
		// be checked in the reply.
		server.server.createContext("/upload", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			byte[] echo = body.toByteArray();
			exchange.sendResponseHeaders(200, echo.length);
			exchange.getResponseBody().write(echo);
			exchange.close();
		});
		File file = File.createTempFile("save", ".dat");
		Files.write(file.toPath(), "level=7".getBytes());
		ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication(), null,
				android.R.attr.progressBarStyleHorizontal);
		String echo = FileStreamUtils.postFile("http://127.0.0.1:11080/upload", file, "fileName", null, null, 0, progress);
		// The echoed body must name the file in its part header and carry the file's bytes between
		// the blank line and the closing CRLF.
		assertTrue(echo, echo.contains("filename=\"" + file.getName() + "\"") && echo.contains("\r\n\r\nlevel=7\r\n"));
		assertEquals(100, progress.getProgress());

		server.files.put("/google/pack.bin", "0123456789");
		progress.setProgress(0);
		File target = new File(file.getParent(), "pack.bin");
		// The 10-byte file must load in full, and the bar must end at 100.
		assertEquals(10, FileStreamUtils.loadFile("http://127.0.0.1:11080/google/pack.bin", target, progress));
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath())));
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void loadFileResumesAfterTheBytesAlreadyLoaded() throws Exception {
		server.files.put("/google/pack.bin", "0123456789");
		File target = File.createTempFile("pack", ".bin");
		// The target already holds the first 5 bytes. With offset 5, a "Range: bytes=5-" request
		// gets 206 and "56789" from GameServer; the 5 returned is the count of bytes added, and
		// the file ends whole.
		Files.write(target.toPath(), "01234".getBytes());
		assertEquals(5, FileStreamUtils.loadFile("http://127.0.0.1:11080/google/pack.bin", target, 5,
				new ProgressBar(RuntimeEnvironment.getApplication())));
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void timerCallbackCanAddAnotherTimer() throws Exception {
		CountDownLatch fired = new CountDownLatch(2);
		// The first callback adds a second timer from inside a timer callback; the latch reaches 0
		// only if that nested timer and the other timer both fire within 2 s.
		TimeMgr.instance().addTimer(0L, () -> TimeMgr.instance().addTimer(0L, fired::countDown));
		TimeMgr.instance().addTimer(0L, fired::countDown);
		assertTrue(fired.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void ipMgrKeepsAddressResolvesAndFetches() {
		IpMgr.setLastConnectIp("127.0.0.1");
		assertEquals("127.0.0.1", IpMgr.getLastConnectIp());
		assertEquals("127.0.0.1", IpMgr.getIp("localhost"));
		server.files.put("/google/notice2.html", "<p>公告</p>");
		assertEquals("<p>公告</p>", IpMgr.getHtml("http://127.0.0.1:11080/google/notice2.html"));
		// With a charset declared in Content-Type, the same page must decode to the same text.
		server.contentType = "text/html; charset=utf-8";
		assertEquals("<p>公告</p>", IpMgr.getHtml("http://127.0.0.1:11080/google/notice2.html"));
		// A 404 must give an empty string, not an exception.
		assertEquals("", IpMgr.getHtml("http://127.0.0.1:11080/google/missing.html"));
	}

	@Test
	public void constantPaths() {
		// DEFAULT_DATABASE_PATH places the package name between the data directory's /data/ and
		// /databases/.
		assertTrue(new File(Constant.TMP_DIR()).isDirectory());
		assertEquals(Environment.getDataDirectory() + "/data/com.zenvenor.lifelineProj/databases/",
				Constant.DEFAULT_DATABASE_PATH("com.zenvenor.lifelineProj"));
	}
}
