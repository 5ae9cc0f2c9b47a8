/*
 * Starts a local HttpServer on a free port whose one handler records each request body and replies
 * by path. It then drives the engine's download, upload and background-upload callbacks against it
 * and checks the notifications, files and log they produce. /utf returns a long non-ASCII body,
 * /echo returns the method, the X-Token header and the body, /file returns fixed text, and any
 * other path returns "ok". /missing answers 404, and a body containing "refuse" answers 500. The
 * first request, if it is to /bg, is held until the background test counts down
 * firstBackgroundUpload, so the in-progress variable can be read meanwhile.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download, upload and the background folder upload, against a server on 127.0.0.1. */
public class HttpTest extends EngineTestBase {
	HttpServer server;
	String url;
	/**
	 * Copy-on-write because handler threads append while the test thread reads by index; index 0
	 * is the first request received.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	final CountDownLatch firstBackgroundUpload = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url is then built from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(body);
			String path = exchange.getRequestURI().getPath();
			// Only the very first request is held, and only if it is to /bg. The ten-second cap
			// lets a test that never counts down still go on.
			if (path.equals("/bg") && requests.size() == 1) {
				try {
					firstBackgroundUpload.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			String reply = path.equals("/utf") ? "a" + "é".repeat(3000) : path.equals("/echo")
					? exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body
					: (path.equals("/file") ? "hello file" : "ok");
			// 404 takes precedence over "refuse". For example, body "refuse=1" sent to /upload
			// gets 500 with the reply "ok".
			int code = path.equals("/missing") ? 404 : (body.contains("refuse") ? 500 : 200);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() throws Exception {
		// Cleared before the join below, so a background upload thread left by a test is asked to
		// stop before the server goes away.
		GoDBVMActivity.shouldMonitorBgFolder = false;
		if (GoDBVMActivity.GoDBHandler.bgUploadThread != null) {
			GoDBVMActivity.GoDBHandler.bgUploadThread.join();
		}
		server.stop(0);
	}

	File appFile(String name) {
		return new File(new File(GoDBVMActivity.appPath).getParentFile(), name);
	}

	@Test
	public void downloadsReportSuccessWithTheBodyOrFailureWithTheStatus() throws Exception {
		// Only the URL, an empty body of length 0 and the target name got.txt are given, so the
		// reply is written to got.txt beside the app file.
		engine("nativeDownloadHTTPFileCB", url + "/file", "", 0, "got.txt", 0, 0, null, 0, null, 0, null, 0);
		waitFor("godb: postNotify 0 41 0 httpdownload ");
		assertEquals("hello file", new String(Files.readAllBytes(appFile("got.txt").toPath()), StandardCharsets.UTF_8));
		// 7 is the length of "a=1&b=2". With a body the request arrives as POST, and the header
		// string sets X-Token to abc, so /echo answers "POST abc a=1&b=2".
		engine("nativeDownloadHTTPFileCB", url + "/echo", "a=1&b=2", 7, null, 0, 0, "X-Token: abc\r\n", 0, null, 0, null, 0);
		waitFor("godb: postNotify 0 41 0 httpdownload POST abc a=1&b=2");
		engine("nativeDownloadHTTPFileCB", url + "/utf", "", 0, null, 0, 0, null, 0, null, 0, null, 0);
		// 3001 characters, 6001 UTF-8 bytes; the posted text must hold the whole multibyte reply.
		waitFor("godb: postNotify 0 41 0 httpdownload a" + "é".repeat(3000));
		engine("nativeDownloadHTTPFileCB", url + "/missing", "", 0, null, 0, 0, null, 0, null, 0, null, 0);
		// A failed status arrives as a different notify line, with the status code and message in
		// place of a body.
		waitFor("godb: postNotify 0 40 0  HTTP STATUS CODE 404, HTTP STATUS MESSAGE Not Found");
	}

	@Test
	public void uploadsSendTheFieldsAndTheFileOrTheBuffer() throws Exception {
		Files.write(appFile("up.txt").toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		// "shift=2&line=A" becomes two form parts, and up.txt is read from the app folder and sent
		// under that filename.
		engine("nativeUploadHTTPFileCB", url + "/upload", "shift=2&line=A", "up.txt", "up.txt", null, 0, 0, 0, null, null, 0);
		waitFor("godb: postNotify 0 41 0 httpupload ok");
		String body = requests.get(0);
		assertTrue(body.contains("name=\"shift\"\r\n\r\n2\r\n"));
		assertTrue(body.contains("name=\"line\"\r\n\r\nA\r\n"));
		assertTrue(body.contains("filename=\"up.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile body\r\n"));
		// With no file named, the 3 bytes of "raw" are sent as buf.bin. "refuse=1" makes the
		// server answer 500, and the posted text carries both the status and the reply "ok".
		engine("nativeUploadHTTPFileCB", url + "/upload", "refuse=1", null, "buf.bin", "raw".getBytes(), 3, 0, 0, null, null, 0);
		waitFor("godb: postNotify 0 40 0  HTTP STATUS CODE 500, HTTP STATUS MESSAGE Internal Server Error ok");
		assertTrue(requests.get(1).contains("filename=\"buf.bin\"\r\nContent-Type: application/octet-stream\r\n\r\nraw\r\n"));
	}

	@Test
	public void backgroundPassUploadsAndDeletesFilesAndKeepsARefusedOne() throws Exception {
		File folder = appFile("outbox");
		folder.mkdirs();
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			Files.write(new File(folder, name).toPath(), (name.equals("c.txt") ? "refuse me" : name).getBytes());
		}
		setOsVar("bguploadurl", url + "/bg?site=7");
		// Pointing the folder at a file rather than a directory; the assertion below then requires
		// the thread to still be alive 200 ms later.
		setOsVar("bguploadfolder", new File(folder, "a.txt").getPath());
		setOsVar("bguploadinterval", "50");
		setOsVar("bgupload", "1");
		Thread.sleep(200);
		assertTrue(GoDBVMActivity.GoDBHandler.bgUploadThread.isAlive());
		setOsVar("bguploadfolder", folder.getPath());
		String uploading = "";
		// Polls up to 500 times, 10 ms apart. The first /bg request is held by the server, so the
		// file-in-flight variable stays set long enough to read.
		for (int i = 0; i < 500 && uploading.isEmpty(); i++, Thread.sleep(10)) {
			uploading = (String) engine("getOsVarCB", "bguploadfile");
		}
		// The value is the file's path followed by its place among the three, e.g.
		// outbox/b.txt(2/3); which file goes first is not assumed.
		assertTrue(uploading, uploading.matches(folder + "/[abc].txt\\([123]/3\\)"));
		// Releases the held request so the pass can go on to the remaining files.
		firstBackgroundUpload.countDown();
		File log = appFile("bgupld.log");
		// Waits up to about ten seconds for the log to mention c.txt, the file whose body makes
		// the server refuse it.
		for (int i = 0; i < 500 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("c.txt")); i++) {
			Thread.sleep(20);
		}
		setOsVar("bgupload", "0");
		GoDBVMActivity.GoDBHandler.bgUploadThread.join();
		// Uploaded files are deleted; c.txt got 500 and must remain.
		assertFalse(new File(folder, "a.txt").exists());
		assertFalse(new File(folder, "b.txt").exists());
		assertTrue(new File(folder, "c.txt").exists());
		// The site=7 query on the upload URL was sent as a form field.
		assertTrue(requests.get(0).contains("name=\"site\"\r\n\r\n7\r\n"));
		String lines = new String(Files.readAllBytes(log.toPath()));
		// Each log line is quoted fields ending in CRLF: the path, a date-time, the status and
		// message, and a number for successes.
		assertTrue(lines.matches("(?s).*\"" + folder + "/a.txt\" \"[-0-9: ]+\" \"success\" \"success\" \"\\d+\"\r\n.*"));
		assertTrue(lines.matches("(?s).*\"" + folder + "/b.txt\" \"[-0-9: ]+\" \"success\" \"success\" \"\\d+\"\r\n.*"));
		assertTrue(lines.matches("(?s).*\"" + folder + "/c.txt\" \"[^\"]+\" \"error\" \"HTTP STATUS CODE 500\\| .*"));
	}
}
