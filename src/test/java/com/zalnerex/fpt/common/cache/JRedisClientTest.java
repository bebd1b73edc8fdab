/*
 * Checks each group of JRedisClient calls by calling the client and then reading Redis directly to
 * compare: strings, prefix batches, lists, hashes, serialized objects and bytes, counters, locks
 * and expiry. The server is launched once for the class and flushed before every test, so each
 * test starts from an empty store. Each test ends with blank-key and empty-input calls that must
 * return false, null or -1, and some tests then check which keys remain.
 */
package com.zalnerex.fpt.common.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * JRedisClient against a real redis-server that this class starts on a free loopback port. The
 * pool of JRedisClient is static, so every test shares that one server. What Redis holds is read
 * through a separate plain Jedis connection.
 */
public class JRedisClientTest {

	private static Process server;
	private static Jedis redis;
	private static JRedisClient client;

	@BeforeClass
	public static void startRedis() throws Exception {
		// Binding port 0 lets the system pick a free loopback port, and the socket is closed at
		// once so redis-server can bind that number.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// An empty --save turns off snapshots, so nothing is written to disk; redis-server must be
		// on the PATH.
		server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--logfile", "/dev/null").start();
		redis = new Jedis("127.0.0.1", port);
		// The server needs a moment before it accepts connections, so ping is retried every 50 ms;
		// the 101st failure is rethrown, after about 100 × 50 ms = 5 seconds of waiting.
		for (int i = 0;; i++) {
			try {
				redis.ping();
				break;
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		client = new JRedisClient("127.0.0.1", port);
	}

	@AfterClass
	public static void stopRedis() throws Exception {
		redis.disconnect();
		// waitFor blocks until the process has exited, so the server is gone before the JVM moves
		// on.
		server.destroy();
		server.waitFor();
	}

	@Before
	public void flush() {
		// Clearing every key before each test keeps one test's keys out of another's assertions,
		// such as the exact redis.keys("*") sets.
		redis.flushAll();
	}

	/**
	 * Passes when the key has an expiry between 1 and seconds; a missing key (-2) or a key without
	 * expiry (-1) fails, and the message shows the key and its TTL.
	 */
	private static void assertTtl(String key, long seconds) {
		long ttl = redis.ttl(key);
		assertTrue(new StringBuilder(key).append(" ttl ").append(ttl).toString(), ttl > 0 && ttl <= seconds);
	}

	@Test
	public void strings() throws Exception {
		assertTrue(client.addCacheString("s", "值"));
		// A TTL of -1 means s exists with no expiry, so the two-argument addCacheString sets none.
		assertEquals(-1L, redis.ttl("s").longValue());
		assertTrue(client.addCacheString("t", "v", 100));
		assertTtl("t", 100);
		assertEquals("值", client.getCacheString("s"));
		assertTrue(client.existsKey("s"));
		assertTrue(client.delCache("s"));
		assertFalse(client.existsKey("s"));
		assertFalse(client.delCache("s"));

		// A blank key or a null value returns false; the closing keys check shows that only t is
		// left.
		assertFalse(client.addCacheString("", "v"));
		assertFalse(client.addCacheString("k", null));
		assertNull(client.getCacheString(""));
		assertFalse(client.delCache(""));
		assertEquals(Collections.singleton("t"), redis.keys("*"));
	}

	@Test
	public void stringsByPrefixAreInRedisWhenTheCallReturns() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("p:a", "1");
		values.put("p:b", "2");
		// q:c lies outside the p: prefix, so it must survive mdelCache("p:").
		redis.set("q:c", "3");
		assertTrue(client.maddCacheString(values));
		assertEquals(values.keySet(), redis.keys("p:*"));
		assertEquals("2", redis.get("p:b"));

		assertEquals(values, client.mgetCacheString("p:"));
		assertTrue(client.mdelCache("p:"));
		assertEquals(Collections.emptySet(), redis.keys("p:*"));
		assertEquals("3", redis.get("q:c"));

		// Once nothing matches the prefix, the get returns null rather than an empty map and the
		// delete returns false.
		assertNull(client.mgetCacheString("p:"));
		assertFalse(client.mdelCache("p:"));
		assertFalse(client.maddCacheString(new HashMap<String, String>()));
		assertNull(client.mgetCacheString(""));
		assertFalse(client.mdelCache(""));
	}

	@Test
	public void lists() throws Exception {
		assertTrue(client.laddCache("l", Arrays.asList("a", "b", "c"), 100));
		assertTtl("l", 100);
		// The expected order shows that laddCache adds at the head: after a, b, c the list reads
		// c, b, a.
		assertEquals(Arrays.asList("c", "b", "a"), client.lgetCache("l"));
		assertTrue(client.laddCache("one", "v", 50));
		assertTtl("one", 50);
		assertTrue(client.laddCache("l", "d"));
		// After d is added the list is d, c, b, a, so the range 0 to 1 gives d, c and index 2
		// gives b.
		assertEquals(Arrays.asList("d", "c"), client.lgetCache("l", 0, 1));
		assertEquals("b", client.lgetCache("l", 2L));
		assertEquals(4L, client.llen("l"));
		assertTrue(client.lset("l", "x", 0));
		assertEquals("x", redis.lindex("l", 0));
		// Count 0 removes every x; the second call finds none and returns false, leaving c, b, a.
		assertTrue(client.lremCache("l", 0, "x"));
		assertFalse(client.lremCache("l", 0, "x"));
		assertEquals("c", client.lPop("l"));
		// BlPop answers with the key and then the popped element, so after c and b are gone only a
		// remains.
		assertEquals(Arrays.asList("l", "b"), client.BlPop("l"));
		assertEquals(Arrays.asList("a"), redis.lrange("l", 0, -1));

		assertFalse(client.laddCache("", Arrays.asList("a")));
		assertFalse(client.laddCache("", "a"));
		assertNull(client.lgetCache(""));
		assertNull(client.lgetCache("", 0L));
		// For a blank key llen reports -1 rather than a length.
		assertEquals(-1L, client.llen(""));
		assertFalse(client.lset("", "v", 0));
		assertFalse(client.lremCache("", 0, "v"));
		assertNull(client.lPop(""));
		assertNull(client.BlPop(""));
	}

	@Test
	public void hashes() throws Exception {
		assertTrue(client.haddCache("h", "f1", "v1"));
		// An overwritten field reports false, yet holds the new value.
		assertFalse(client.haddCache("h", "f1", "v2"));
		assertEquals("v2", client.hgetCache("h", "f1"));
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("f2", "v3");
		fields.put("f3", "v4");
		assertTrue(client.haddCache("h", fields, 100));
		assertTtl("h", 100);
		// Adding f1 with v2 to the same map makes it the expected content of h: the earlier single
		// field plus the two from the map.
		fields.put("f1", "v2");
		assertEquals(fields, client.hgetAllCache("h"));
		assertTrue(client.hdelOneCache("h", "f1"));
		assertFalse(client.hdelOneCache("h", "f1"));
		assertFalse(redis.hexists("h", "f1"));

		assertFalse(client.haddCache("", "f", "v"));
		assertFalse(client.haddCache("h", new HashMap<String, String>()));
		assertNull(client.hgetCache("", "f"));
		assertNull(client.hgetAllCache(""));
		assertFalse(client.hdelOneCache("", "f"));
		// A blank field is refused just like a blank key.
		assertFalse(client.hdelOneCache("h", ""));
	}

	@Test
	public void objectsAndBytes() throws Exception {
		HashMap<String, Integer> object = new HashMap<String, Integer>();
		object.put("a", 1);
		assertTrue(client.addCacheObject("o", object, 100));
		assertTtl("o", 100);
		// The stored bytes are unserialized here directly, which shows that addCacheObject stores
		// SerializerUtil output under the key's bytes.
		assertEquals(object, SerializerUtil.unserialize(redis.get("o".getBytes())));
		assertEquals(object, client.getCachObject("o"));

		Map<String, Object> objects = new HashMap<String, Object>();
		objects.put("m:1", "one");
		objects.put("m:2", 2L);
		assertTrue(client.maddCacheObject(objects));
		// 2L comes back equal only as a Long, so serialization keeps the boxed type and not just
		// the number.
		assertEquals(2L, SerializerUtil.unserialize(redis.get("m:2".getBytes())));
		assertEquals(objects, client.mgetCacheObject("m:"));

		// Zero and negative bytes show that keys and values pass through unchanged, with no text
		// conversion.
		byte[] key = { 1, 2 };
		byte[] value = { 0, -1, 2 };
		assertTrue(client.addCacheByte(key, value, 100));
		assertArrayEquals(value, redis.get(key));
		assertArrayEquals(value, client.getCacheByte(key));

		assertFalse(client.addCacheObject("", object));
		assertFalse(client.addCacheObject("o", null));
		assertNull(client.getCachObject(""));
		assertNull(client.getCachObject("absent"));
		assertFalse(client.maddCacheObject(new HashMap<String, Object>()));
		assertNull(client.mgetCacheObject(""));
		assertNull(client.mgetCacheObject("none:"));
		// An empty byte array counts as blank for both the key and the value.
		assertFalse(client.addCacheByte(new byte[0], value));
		assertFalse(client.addCacheByte(key, new byte[0]));
		assertNull(client.getCacheByte(new byte[0]));
	}

	@Test
	public void counterLockAndExpiry() throws Exception {
		// incrby on a missing key starts from 0: 0 + 5 = 5, then 5 − 2 = 3.
		assertEquals(5L, client.incrby("c", 5));
		assertEquals(3L, client.incrby("c", -2));
		assertEquals("string", client.getKeyValueType("c"));
		assertEquals("none", client.getKeyValueType("absent"));

		// getLock returns 1 when it sets the key and 0 when the key is already held.
		assertEquals(1L, client.getLock("lock", "me", 100));
		// A held lock is neither taken over nor given a longer expiry.
		assertEquals(0L, client.getLock("lock", "other", 1000));
		assertEquals("me", redis.get("lock"));
		long ttl = client.getKeyExpire("lock");
		assertTrue(ttl > 0 && ttl <= 100);

		// -1 means c has no expiry yet; setKeyExpire then gives it 50 seconds, and it returns
		// false for an absent key.
		assertEquals(-1L, client.getKeyExpire("c"));
		assertTrue(client.setKeyExpire("c", 50));
		assertTtl("c", 50);
		assertFalse(client.setKeyExpire("absent", 50));

		// incrby is the one call here that throws on a blank key instead of returning a default.
		assertThrows(RuntimeException.class, () -> client.incrby("", 1));
		assertEquals(0L, client.getLock("", "v", 1));
		assertEquals(0L, client.getKeyExpire(""));
		assertFalse(client.setKeyExpire("", 1));
		assertNull(client.getKeyValueType(""));
		// Only c and lock remain, so none of the blank-key calls created a key.
		assertEquals(new HashSet<String>(Arrays.asList("c", "lock")), redis.keys("*"));
	}
}
