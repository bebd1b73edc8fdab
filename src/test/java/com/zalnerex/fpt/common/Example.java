/*
 * Writes a string and a one-field hash to Redis through JRedisClient, each with a 60-second
 * expiry, then reads both back and prints them.
 */
package com.zalnerex.fpt.common;

import java.util.Collections;

import com.zalnerex.fpt.common.cache.JRedisClient;

/**
 * 示例：向Redis写入一个字符串和一个Hash，再读出并打印。参数为Redis的host和port，默认127.0.0.1 6379
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		// A non-numeric second argument makes parseInt throw NumberFormatException, and the run
		// ends before any connection is made.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 6379;
		JRedisClient client = new JRedisClient(host, port);
		client.addCacheString("example:greeting", "hello", 60);
		client.haddCache("example:user", Collections.singletonMap("name", "zhang"), 60);
		System.out.println(new StringBuilder("example:greeting = ").append(client.getCacheString("example:greeting")));
		System.out.println(new StringBuilder("example:user = ").append(client.hgetAllCache("example:user")));
	}
}
