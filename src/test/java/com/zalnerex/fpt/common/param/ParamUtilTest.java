/*
 * Sends requests through HttpUtil to a servlet in embedded Jetty, which replies with what
 * ParamUtil read from each request. Each assertion therefore compares a sent request with
 * ParamUtil's reading of it. The request path selects which reader runs, and the server starts
 * once before the class and stops after it.
 */
package com.zalnerex.fpt.common.param;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalnerex.fpt.common.http.HttpUtil;

/**
 * ParamUtil inside embedded Jetty on loopback: a servlet answers what ParamUtil read from the
 * request, /params the sorted parameters, /stream the body as text and /bytes the raw body.
 */
public class ParamUtilTest {

	private static Server server;
	private static String url;

	@SuppressWarnings("serial")
	private static class ParamServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String answer;
			if (request.getPathInfo().equals("/params")) {
				// Copying into a TreeMap makes toString list keys in sorted order, so the expected
				// string is fixed.
				answer = new TreeMap<String, String>(ParamUtil.getRequestParam(request)).toString();
			} else if (request.getPathInfo().equals("/stream")) {
				answer = ParamUtil.getStreamParam(request);
			} else {
				// Arrays.toString prints each signed byte, so the raw body can be compared as
				// text.
				answer = Arrays.toString(ParamUtil.getByteParam(request));
			}
			// The charset is set before getWriter, so the Chinese in the answer goes out as UTF-8.
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().write(answer);
		}
	}

	@BeforeClass
	public static void startJetty() throws Exception {
		server = new Server();
		// With no port set, the connector binds a free one, which is read back after start with
		// getLocalPort.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ParamServlet()), "/*");
		server.setHandler(context);
		server.start();
		url = new StringBuilder("http://127.0.0.1:").append(connector.getLocalPort()).toString();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	@Test
	public void queryAndFormFieldsKeepTheFirstValue() throws Exception {
		// a appears twice in the query and the first value, 1, is kept; empty has no = and reads
		// as an empty string; the form field joins the query ones.
		assertEquals("{a=1, empty=, form=值}",
				HttpUtil.execute(url + "/params?a=1&a=2&empty", Collections.singletonMap("form", "值")));
	}

	@Test
	public void bodyAsUtf8TextAndAsRawBytes() throws Exception {
		assertEquals("{\"名\":\"值\"}", HttpUtil.executeAsStream(url + "/stream", "{\"名\":\"值\"}"));
		// The negative, CR and LF bytes must come back as sent, which a read through text could
		// change.
		assertEquals("[0, -1, 13, 10, 127]", HttpUtil.executeAsStream(url + "/bytes", new byte[] { 0, -1, 13, 10, 127 }));
	}
}
