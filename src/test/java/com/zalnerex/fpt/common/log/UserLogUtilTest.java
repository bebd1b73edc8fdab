/*
 * Exercises both pushLog forms of UserLogUtil against a local HTTP server. The handler parses each
 * form-encoded body into a sorted map and queues it by path. The pushes are posted by workers, so
 * the tests wait on these queues with a timeout. The expected maps, built with fields, show how
 * each log line is assembled, how often a failing URL is tried and which arguments are refused.
 */
package com.zalnerex.fpt.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * UserLogUtil against a log collection URL on the JDK's HttpServer: /log answers 200 and /down 503.
 * Each request's form fields are queued per path, once it is answered, for the test to read.
 */
public class UserLogUtilTest {

	/**
	 * Requests to /down land in refused and every other path in logged; blocking queues let the
	 * test thread wait for the server's thread.
	 */
	private static final BlockingQueue<Map<String, String>> logged = new LinkedBlockingQueue<Map<String, String>>();
	private static final BlockingQueue<Map<String, String>> refused = new LinkedBlockingQueue<Map<String, String>>();
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			Map<String, String> fields = new TreeMap<String, String>();
			for (String pair : body.split("&")) {
				// The split happens at the first = only, and the value is URL-decoded as UTF-8, so
				// the map holds the text as the client had it.
				String[] nameValue = pair.split("=", 2);
				fields.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			boolean down = exchange.getRequestURI().getPath().equals("/down");
			// -1 means no response body; the fields are queued after close, so a map seen by the
			// test belongs to a request whose status was already sent.
			exchange.sendResponseHeaders(down ? 503 : 200, -1);
			exchange.close();
			(down ? refused : logged).add(fields);
		});
		server.start();
		url = new StringBuilder("http://127.0.0.1:").append(server.getAddress().getPort()).toString();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Arguments alternate name and value; the TreeMap makes failure messages list fields in the
	 * same sorted order as the handler's maps.
	 */
	private static Map<String, String> fields(String... namesAndValues) {
		Map<String, String> fields = new TreeMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return fields;
	}

	@Test
	public void bothFormsArePostedByTheWorkers() throws Exception {
		UserLogUtil.pushLog(url + "/log", "YW\t01", new String[] { "a\tb", "line\r\nbreak\n", " ", null });
		// The expected line shows the rules: the prefix UserBusinessLog==>, then the code and each
		// log joined by tabs. Tab, CR and LF inside a value are removed, so "line\r\nbreak\n"
		// becomes linebreak, and a blank or null entry becomes 0.
		assertEquals(fields("log1", "UserBusinessLog==>YW01\tab\tlinebreak\t0\t0"), logged.poll(10, TimeUnit.SECONDS));

		Map<String, String[]> twoCodes = new TreeMap<String, String[]>();
		twoCodes.put("YW02", new String[] { "x" });
		twoCodes.put("YW05", new String[] { "w" });
		// In the list form, each entry becomes the next numbered field, in list order and each
		// map's own order: log1 YW02, log2 YW05 and log3 YW03. The empty log in YW03 becomes 0.
		List<Map<String, String[]>> list = Arrays.asList(twoCodes, Collections.singletonMap("YW03", new String[] { "y", "" }));
		UserLogUtil.pushLog(url + "/log", list);
		assertEquals(fields("log1", "UserBusinessLog==>YW02\tx", "log2", "UserBusinessLog==>YW05\tw", "log3",
				"UserBusinessLog==>YW03\ty\t0"), logged.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aFailingUrlIsTriedThreeTimesThenDropped() throws Exception {
		UserLogUtil.pushLog(url + "/down", "YW04", new String[] { "z" });
		// The same body reaching /down three times, and no fourth within a second, shows that a
		// failing URL gets three attempts before the log is dropped.
		for (int i = 0; i < 3; i++) {
			assertEquals(fields("log1", "UserBusinessLog==>YW04\tz"), refused.poll(10, TimeUnit.SECONDS));
		}
		assertNull(refused.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void badArgumentsThrow() {
		String[] logs = { "a" };
		List<Map<String, String[]>> list = Collections.singletonList(Collections.singletonMap("YW", logs));
		// A blank URL, an empty code, null or empty logs, and a null or empty list each throw from
		// pushLog itself.
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(" ", "YW", logs));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(url, "", logs));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(url, "YW", null));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(url, "YW", new String[0]));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(null, list));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(url, (List<Map<String, String[]>>) null));
		assertThrows(Exception.class, () -> UserLogUtil.pushLog(url, Collections.<Map<String, String[]>> emptyList()));
	}
}
