/*
 * Wraps commons-httpclient to send POST requests and return the response as text, as bytes, or as
 * text plus cookies. Most methods share one pooled HttpClient built once in the static block.
 * getCookie and the Cookie[] overload of execute instead build a private client per call and close
 * its idle connections afterwards. The Cookie[] array that getCookie returns fits that overload of
 * execute, which seeds a new client's state with it. Every method treats any status other than 200
 * as failure: it logs the URL and the response body, then throws HttpException carrying the status
 * code.
 */
package com.zalnerex.fpt.common.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * http请求工具类，对commons-httpclient的封装
 * 
 */
public class HttpUtil {

	private static final Logger log = Logger.getLogger(HttpUtil.class);

	private static MultiThreadedHttpConnectionManager httpConnectionManager = null;
	/**
	 * Used by every method except getCookie and the Cookie[] overload of execute, which each
	 * create their own client.
	 */
	private static HttpClient httpClient = null;

	private static final Object lock = new Object();

	// 初始化连接池
	static {
		// Class initialisation runs this block once, so httpClient is set before any public method
		// can use it.
		if (httpClient == null) {
			synchronized (lock) {
				if (httpClient == null) {
					httpConnectionManager = new MultiThreadedHttpConnectionManager();
				}
				// The client is built on the pooled manager, so the limits and timeouts set on the
				// manager's params below apply to every request made through httpClient.
				httpClient = new HttpClient(httpConnectionManager);
				// Allows up to 50 connections to one host and 100 in total; a request that needs
				// more waits for a connection to be released.
				httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(50); // 单个地址连接池大小
				httpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(100); // 总连接池大小
				httpClient.getHttpConnectionManager().getParams()
						.setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
				// Cookies in responses are not stored in the shared client state, so cookies from
				// one caller's response are not sent with another caller's request.
				httpClient.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES); // cookie策略
				// Timeouts are in milliseconds: 5 seconds to connect, and 30 seconds without data
				// while reading before the read fails.
				httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000); // 连接超时时间
				httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000); // 读取数据超时
				// Form parameters added with setParameter are encoded in this charset.
				httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8"); // 请求内容编码
			}
		}
	}

	/**
	 * 不带jsessionid的http请求
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public static String execute(String url, Map<String, String> params) throws HttpException, IOException {
		// Sends params as a form-encoded POST through the shared client and returns the body as
		// one UTF-8 string with its line breaks removed, so a two-line body "a\nb" comes back as
		// "ab".
		PostMethod post = null;
		BufferedReader reader = null;
		try {
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			// Set on the method as well as on the client, so Set-Cookie headers in the response
			// are ignored for this request.
			post.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES); // 忽略cookie
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				// Null or empty params send a POST with no form fields; fields are added in the
				// map's iteration order.
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			// The body is read as ISO-8859-1 because that charset maps each byte to exactly one
			// char. The return below turns the text back into the same bytes and decodes them as
			// UTF-8. readLine drops line separators, so the returned text has no line breaks.
			reader = new BufferedReader(
					new InputStreamReader(post.getResponseBodyAsStream(), "ISO-8859-1"));
			String tmp = null;
			StringBuilder htmlRet = new StringBuilder();
			while ((tmp = reader.readLine()) != null) {
				htmlRet.append(tmp);
			}
			// 输出返回值
			if (rs != HttpStatus.SC_OK) {
				// The body is returned only for status 200; any other code, including other 2xx
				// codes such as 204, ends in HttpException.
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return new String(htmlRet.toString().getBytes("ISO-8859-1"), "UTF-8");
			}
		} finally {
			if (post != null) {
				// Returns the connection to the pool on success and on the exception paths alike.
				post.releaseConnection(); // 释放连接
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * 带jsessionid的http请求
	 * 
	 * @param url
	 * @param params
	 * @param jsessionid
	 * @throws IOException
	 * @throws HttpException
	 */
	public static String execute(String url, Map<String, String> params, String jsessionid)
			throws HttpException, IOException {
		// Follows the same flow as the overload without a session, but sends the session id by
		// hand as a Cookie header, because the shared client ignores cookies and keeps no session
		// state; a null jsessionid is sent as the text JSESSIONID=null.
		PostMethod post = null;
		BufferedReader reader = null;
		try {
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			post.addRequestHeader("Cookie", new StringBuilder("JSESSIONID=").append(jsessionid).toString()); // 设置cookie,jsessionid
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			// Decoded the same way as in the first execute: ISO-8859-1 keeps each byte, and the
			// return line rebuilds the bytes and decodes them as UTF-8.
			reader = new BufferedReader(
					new InputStreamReader(post.getResponseBodyAsStream(), "ISO-8859-1"));
			String tmp = null;
			StringBuilder htmlRet = new StringBuilder();
			while ((tmp = reader.readLine()) != null) {
				htmlRet.append(tmp);
			}
			// 输出返回值
			if (rs != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return new String(htmlRet.toString().getBytes("ISO-8859-1"), "UTF-8");
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * 数据流传输，请求中仅有一个参数，且为二进制数据<br>
	 * 例如：使用POST方式直接传递二进制文件时，需要使用该方法
	 * 
	 * @param url
	 * @param bytes
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public static String executeAsStream(String url, byte[] bytes) throws HttpException, IOException {
		// Posts bytes as the raw request body instead of form fields and returns the response text
		// as the library decodes it.
		PostMethod post = null;
		RequestEntity requestEntity = null;
		try {
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			// 设置post参数
			if ((bytes != null) && (bytes.length > 0)) {
				// Null or empty bytes skip this block, so the POST goes out with no request
				// entity; the debug line decodes the payload as UTF-8 even when it is binary.
				log.debug(new StringBuilder("请求url:").append(url).append(";请求参数：").append(new String(bytes, "UTF-8"))
						.toString());
				requestEntity = new ByteArrayRequestEntity(bytes);
				post.setRequestEntity(requestEntity);
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			if (rs != HttpStatus.SC_OK) { // 200
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return post.getResponseBodyAsString();
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
		}
	}
	
	/**
	 * Converts the string to bytes and delegates to the byte version, so the status check and the
	 * connection release happen there.
	 */
	public static String executeAsStream(String url, String param)
			throws HttpException, IOException {
		// Blank covers null, empty and whitespace-only text, so a param of three spaces is sent as
		// an empty body rather than as three space bytes.
		log.debug(new StringBuilder("请求url:").append(url).append(";请求参数：").append(param).toString());
		if (StringUtils.isBlank(param)) {
			return executeAsStream(url, new byte[] {});
		} else {
			// Non-blank text goes out as its UTF-8 bytes; for example "é" becomes two bytes.
			return executeAsStream(url, param.getBytes("UTF-8"));
		}
	}

	/**
	 * Sends the same form POST as execute without a session but returns the body as raw bytes, so
	 * binary content such as an image passes through no charset conversion.
	 */
	public static byte[] getPic(String url, Map<String, String> params) throws HttpException, IOException {
		PostMethod post = null;
		try {
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			post.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES); // 忽略cookie
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			if (rs != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return post.getResponseBody();
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
		}
	}

	/**
	 * Sends the same request as getPic but returns the body as a string decoded by the library,
	 * keeping the line breaks that execute removes.
	 */
	public static String getAppJson(String url, Map<String, String> params) throws HttpException, IOException {
		PostMethod post = null;
		try {
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			post.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES); // 忽略cookie
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			if (rs != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return post.getResponseBodyAsString();
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
		}
	}

	/**
	 * Sends the form POST through a new client with the library's default cookie policy, so
	 * cookies set by the response stay in that client's state; the returned map holds them as
	 * Cookie[] under "cookie" and the body text under "rsStr".
	 */
	public static Map<String, Object> getCookie(String url, Map<String, String> params)
			throws HttpException, IOException {
		HttpClient httpClient = null;
		PostMethod post = null;
		try {
			// A fresh client for each call keeps these cookies apart from the shared client and
			// its pool.
			httpClient = new HttpClient();
			httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8"); // 请求内容编码
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			if (rs != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				// Read after executeMethod so the state holds the cookies from this response; the
				// array has no entries if the server set none.
				Cookie[] c = httpClient.getState().getCookies();
				String rsStr = post.getResponseBodyAsString();
				Map<String, Object> rsMap = new HashMap<>();
				rsMap.put("cookie", c);
				rsMap.put("rsStr", rsStr);
				return rsMap;
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
			if (httpClient != null) {
				// Runs after releaseConnection, so the just-released connection is idle and an
				// idle time of zero closes it; this client is not used again after the call.
				httpClient.getHttpConnectionManager().closeIdleConnections(0);
			}
		}
	}

	/**
	 * Sends the given cookies with a form POST through a new client whose state starts with them,
	 * and returns the body text.
	 */
	public static String execute(String url, Map<String, String> params, Cookie[] cookie) throws IOException {
		HttpClient httpClient = null;
		PostMethod post = null;
		try {
			httpClient = new HttpClient();
			// The state is seeded before the request so that matching cookies are added to the
			// request's Cookie header.
			httpClient.getState().addCookies(cookie);
			httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8"); // 请求内容编码
			log.debug(new StringBuilder("http请求URL:").append(url).toString());
			post = new PostMethod(url);
			// 设置post参数
			if ((params != null) && (!params.isEmpty())) {
				Set<String> set = params.keySet();
				for (String key : set) {
					post.setParameter(key, params.get(key));
				}
			}
			// 执行
			int rs = httpClient.executeMethod(post); // 返回执行结果
			if (rs != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(rs).toString());
			} else {
				return post.getResponseBodyAsString();
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
			if (httpClient != null) {
				httpClient.getHttpConnectionManager().closeIdleConnections(0);
			}
		}
	}

	/**
	 * Posts json as the request body through the shared pooled client and returns the response
	 * text.
	 */
	public static String sendJson(String url, String json) throws IOException {
		PostMethod post = null;
		try {
			post = new PostMethod(url);
			post.addRequestHeader("Content-Type", "application/json; charset=utf-8");
			// The entity encodes json as UTF-8 bytes; both its content type and the header set
			// above declare JSON.
			RequestEntity re = new StringRequestEntity(json,"application/json","UTF-8");
			post.setRequestEntity(re);
			int code = httpClient.executeMethod(post);
			if (code != HttpStatus.SC_OK) {
				log.error(new StringBuilder("http请求返回异常，请求的URL是：").append(url).append(";请求返回的内容是：")
						.append(post.getResponseBodyAsString()).toString());
				throw new HttpException(new StringBuilder("http请求状态异常，异常代码：").append(code).toString());
			} else {
				return post.getResponseBodyAsString();
			}
		} finally {
			if (post != null) {
				post.releaseConnection(); // 释放连接
			}
		}
	}

}
