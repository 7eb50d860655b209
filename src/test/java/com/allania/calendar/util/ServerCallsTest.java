/*
 * Checks ServerCalls against a local HttpServer whose three contexts echo a POST, return non-JSON
 * text, or serve fixed bytes, under Robolectric's application and storage. getData tests cover
 * form encoding, a non-JSON body and a refused connection. errorLog tests read back the log file
 * under TimeSheet. downloadFile tests point the static Constant.URL at the server before each
 * call.
 */
package com.allania.calendar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	/**
	 * Mixes high bytes, a newline and a zero, so a copy that decodes text or rewrites line endings
	 * fails assertArrayEquals.
	 */
	private static final byte[] IMAGE = { 1, (byte) 200, '\n', (byte) 255, 0, 'A' };
	private HttpServer server;
	private String base;
	private final List<NameValuePair> pairs = Arrays.<NameValuePair>asList(
			new BasicNameValuePair("user", "a b"), new BasicNameValuePair("id", "7"));

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers each POST with its method and body, as JSON.
		server.createContext("/echo", x -> reply(x, "{\"method\":\"" + x.getRequestMethod() + "\",\"body\":\""
				+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\"}"));
		server.createContext("/text", x -> reply(x, "<html>down</html>"));
		server.createContext("/files/image.bin", x -> reply(x, IMAGE));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		// A delay of zero stops the server at once, so each test gets its own server and port.
		server.stop(0);
	}

	private static void reply(HttpExchange x, String body) throws IOException {
		reply(x, body.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void reply(HttpExchange x, byte[] bytes) throws IOException {
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	private static ServerCalls calls() {
		return new ServerCalls(RuntimeEnvironment.getApplication());
	}

	@Test
	public void getDataPostsPairsAndParsesBody() throws Exception {
		JSONObject response = calls().getData(base + "echo", pairs);
		assertEquals("POST", response.getString("method"));
		assertEquals("user=a+b&id=7", response.getString("body"));
	}

	@Test
	public void getDataGivesPreviousResponseWhenBodyIsNoJson() throws Exception {
		// A fresh instance gives null for a non-JSON body, while one that already parsed a
		// response gives back that same object.
		assertNull(calls().getData(base + "text", pairs));
		ServerCalls calls = calls();
		JSONObject first = calls.getData(base + "echo", pairs);
		assertNotNull(first);
		assertSame(first, calls.getData(base + "text", pairs));
	}

	@Test
	public void getDataGivesFallbackOnClosedPort() throws Exception {
		// Closing the socket frees the port with nothing listening, so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		JSONObject response = calls().getData("http://127.0.0.1:" + socket.getLocalPort() + "/", pairs);
		// The fallback is compared as the exact JSON text shown.
		assertEquals("{\"status\":\"\\t\"}", response.toString());
	}

	@Test
	public void errorLogAppendsOneEntryPerCall() throws Exception {
		ServerCalls.errorLog("first failure", base + "a");
		ServerCalls.errorLog("second failure", base + "b");
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"TimeSheet/logfile.txt").toPath()), StandardCharsets.UTF_8);
		// Entries are counted by the runs of fourteen asterisks in the log.
		assertEquals(2, log.split("\\*{14}").length - 1);
		// Offset 0 means the first entry opens the file, with CRLF line endings.
		assertEquals(0, log.indexOf("Exception :first failure\r\nTime :"));
		assertTrue(log.contains("Exception :second failure\r\n"));
		assertTrue(log.contains("URL :" + base + "b\r\n"));
	}

	@Test
	public void downloadFileSavesBodyUnderImgFile() throws Exception {
		// URL is static and the port changes per test, so each download test sets it first.
		Constant.URL = base + "files/";
		assertTrue(calls().downloadFile("image.bin"));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(Constant.imgFile, "image.bin").toPath()));
	}

	@Test
	public void downloadFileFailureKeepsExistingFile() throws Exception {
		// The server has no context for this name, so the request fails while the existing
		// one-byte file must stay unchanged.
		File old = new File(Constant.imgFile, "missing.bin");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] { 9 });
		Constant.URL = base + "files/";
		assertFalse(calls().downloadFile("missing.bin"));
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(old.toPath()));
	}
}
