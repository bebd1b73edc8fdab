/*
 * Static helpers that read servlet request input: the raw body as UTF-8 text or as bytes, or the
 * parsed query and form parameters as a flat map.
 */
package com.zalnerex.fpt.common.param;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ParamUtil {
	
	private static final Logger log = Logger.getLogger(ParamUtil.class);
	
	/**
	 * 以UTF-8字符串形式读取请求体中的参数
	 * @param request 
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static String getStreamParam(HttpServletRequest request) throws UnsupportedEncodingException, IOException{
		InputStream in = null;
		try {
			in = request.getInputStream();
			// Reads the whole body into memory; after this the body is consumed, so form
			// parameters from a POST body may no longer be available to getParameter.
			String rs = IOUtils.toString(in, "UTF-8");
			log.debug(new StringBuilder("本次请求获取到的参数是：").append(rs).toString());
			return rs;
		} finally {
			if (in != null) {
				// The stream is closed whether the read succeeds or throws.
				in.close();
			}
		}
	}
	
	/**
	 * get提交的参数，或者post提交的表单形式（key=value&key1=value1）的参数
	 * @param request
	 * @return
	 */
	public static Map<String, String> getRequestParam(HttpServletRequest request){
		Map <String, String> rsMap = new HashMap <String, String> ();      
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
			String paraName = e.nextElement();
		    // getParameter returns only the first value of a repeated name, so a=1&a=2 puts a=1 in
		    // the map.
		    String paraStrval=request.getParameter(paraName);    
		    
		    /*利用 Map 的 put() 的方法把 paraName 作为key，把 paraStrval 作为值放入 Map 。     
		     * 遍历 Map 可利用get的返回值作键。    
			 */        
		    rsMap.put(paraName, paraStrval);        
		}    
		return rsMap;
	}
	
	/**
	 * 以字节数组形式读取请求体
	 * @param request
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static byte[] getByteParam(HttpServletRequest request) throws UnsupportedEncodingException, IOException{
		InputStream in = null;
		try {
			in = request.getInputStream();
			// Follows the same single-read rule as getStreamParam but does no charset decoding, so
			// binary bodies come back unchanged.
			return IOUtils.toByteArray(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
