/*
 * Drives every public HttpUtil call against a local HTTP server whose handler echoes back what it
 * received. An assertion can therefore compare the path, Content-Type, Cookie header and body the
 * server saw with what the call sent. Expected strings are built with the same echo helper the
 * handler uses. Form calls send PARAMS and must arrive as FORM, while every call to the 503 path
 * must throw HttpException.
 */
package com.zalnerex.fpt.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HttpUtil against the JDK's HttpServer on loopback. /status/503 answers 503, /login sets
 * a cookie, /pic answers raw bytes, and any other path echoes "你好|path|Content-Type|Cookie|body".
 */
public class HttpUtilTest {

	/**
	 * Zero, negative and CR LF bytes would be altered if the picture response were handled as
	 * text.
	 */
	private static final byte[] PIC = { 0, -1, 13, 10, 2 };
	private static final Map<String, String> PARAMS = Collections.singletonMap("name", "中文");
	/**
	 * FORM is PARAMS in UTF-8 form encoding: each of the two characters takes three UTF-8 bytes,
	 * giving six percent escapes.
	 */
	private static final String FORM = "name=%E4%B8%AD%E6%96%87";
	private static final String FORM_TYPE = "application/x-www-form-urlencoded";
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpUtilTest::handle);
		server.start();
		url = new StringBuilder("http://127.0.0.1:").append(server.getAddress().getPort()).toString();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
		int status = 200;
		byte[] response;
		if (path.startsWith("/status/")) {
			// The text after "/status/" (8 characters) becomes the status, so /status/503 answers
			// 503 with the body "error".
			status = Integer.parseInt(path.substring(8));
			response = "error".getBytes("UTF-8");
		} else if (path.equals("/pic")) {
			response = PIC;
		} else {
			if (path.equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			}
			response = echo(path, exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestHeaders().getFirst("Cookie"), body).getBytes("UTF-8");
			// Only echo replies declare a UTF-8 charset, so the Chinese in the echo decodes
			// correctly on the client.
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		}
		// Passing the exact byte length sends a fixed-length body rather than a chunked one.
		exchange.sendResponseHeaders(status, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	/**
	 * A missing header appends as the word null, so a request without Content-Type or Cookie
	 * echoes null in that slot.
	 */
	private static String echo(String path, String contentType, String cookie, String body) {
		return new StringBuilder("你好|").append(path).append('|').append(contentType).append('|').append(cookie)
				.append('|').append(body).toString();
	}

	@Test
	public void formPostsAreUtf8BothWays() throws Exception {
		assertEquals(echo("/form", FORM_TYPE, null, FORM), HttpUtil.execute(url + "/form", PARAMS));
		// getAppJson is expected to send the same form body and form Content-Type as execute.
		assertEquals(echo("/json", FORM_TYPE, null, FORM), HttpUtil.getAppJson(url + "/json", PARAMS));
		assertArrayEquals(PIC, HttpUtil.getPic(url + "/pic", PARAMS));
	}

	@Test
	public void sessionsAndCookies() throws Exception {
		// The string form of execute must send its third argument as the JSESSIONID cookie.
		assertEquals(echo("/session", FORM_TYPE, "JSESSIONID=s1", FORM), HttpUtil.execute(url + "/session", PARAMS, "s1"));
		Map<String, Object> login = HttpUtil.getCookie(url + "/login", PARAMS);
		assertEquals(echo("/login", FORM_TYPE, null, FORM), login.get("rsStr"));
		Cookie[] cookies = (Cookie[]) login.get("cookie");
		assertEquals(1, cookies.length);
		// The cookie's string form keeps only name=value, without the Path attribute.
		assertEquals("sid=abc", cookies[0].toString());
		String again = HttpUtil.execute(url + "/again", PARAMS, cookies);
		// Only the presence of sid=abc is checked, because the exact Cookie header the client
		// writes is not fixed here.
		assertTrue(again, again.contains("sid=abc") && again.endsWith(FORM));
	}

	@Test
	public void rawBodies() throws Exception {
		assertEquals(echo("/bytes", null, null, "ab"), HttpUtil.executeAsStream(url + "/bytes", new byte[] { 'a', 'b' }));
		assertEquals(echo("/text", null, null, "文本"), HttpUtil.executeAsStream(url + "/text", "文本"));
		// A body of a single space echoes as empty, so a blank string is expected to be sent as no
		// body.
		assertEquals(echo("/blank", null, null, ""), HttpUtil.executeAsStream(url + "/blank", " "));
		// sendJson must set its own JSON content type and keep the Chinese key intact as UTF-8.
		assertEquals(echo("/send", "application/json; charset=utf-8", null, "{\"名\":1}"),
				HttpUtil.sendJson(url + "/send", "{\"名\":1}"));
	}

	@Test
	public void statusOtherThan200ThrowsWithTheCode() {
		String bad = url + "/status/503";
		// Every public call is listed, so each one must fail the same way on a 503.
		ThrowingRunnable[] calls = { () -> HttpUtil.execute(bad, PARAMS), () -> HttpUtil.execute(bad, PARAMS, "s1"),
				() -> HttpUtil.execute(bad, PARAMS, new Cookie[0]), () -> HttpUtil.executeAsStream(bad, "x"),
				() -> HttpUtil.getPic(bad, PARAMS), () -> HttpUtil.getAppJson(bad, PARAMS),
				() -> HttpUtil.getCookie(bad, PARAMS), () -> HttpUtil.sendJson(bad, "{}") };
		for (ThrowingRunnable call : calls) {
			HttpException e = assertThrows(HttpException.class, call);
			// The message must end with the status code, so a caller can tell which status failed.
			assertTrue(e.getMessage(), e.getMessage().endsWith("503"));
		}
	}
}
