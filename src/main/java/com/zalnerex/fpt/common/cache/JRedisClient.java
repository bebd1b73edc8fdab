/*
 * Wraps a Redis connection pool with helper calls for strings, byte arrays, lists, hashes, key
 * expiry, counters and a setnx-based lock. Every public method borrows a Jedis connection from one
 * static pool through getJedis, runs its commands, and hands the connection back in a finally
 * block through returnResource, so the connection goes back even when a command throws. The pool
 * is created lazily on the first borrow, so returnResource relies on getPool having already run.
 * Null or empty keys are mostly screened out before any connection is taken, and the method then
 * returns false, null, 0 or -1.
 */
package com.zalnerex.fpt.common.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class JRedisClient {
	/**
	 * Static, so every instance shares this one pool; it is built from the ip and port of
	 * whichever instance first reaches getPool. It is volatile so other threads see the fully
	 * built object after the double-checked creation.
	 */
	private static volatile JedisPool pool = null;
	private static final Object lock = new Object();
	/**
	 * ip and port are read only when getPool builds the pool.
	 */
	private String ip;
	private int port;

	/**
	 * Keeps callers from creating an instance without a host and port.
	 */
	@SuppressWarnings("unused")
	private JRedisClient() {

	}

	public JRedisClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	private Jedis getJedis() {
		return getPool().getResource();
	}

	/**
	 * Queues one SET per entry inside a MULTI on a pipeline, then sends exec and sync, so the
	 * whole batch runs as one transaction in a single round trip. For example, {a=1, b=2} sends
	 * MULTI, SET a 1, SET b 2, EXEC and returns true. A null or empty map returns false, and any
	 * exception triggers a discard attempt, prints the trace and returns false instead of
	 * throwing.
	 */
	public boolean maddCacheString(Map<String, String> paramMap) throws Exception {
		Jedis jedis = null;
		Pipeline pi = null;
		try {
			if (paramMap == null || paramMap.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			pi = jedis.pipelined();
			pi.multi();

			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				pi.set(entry.getKey(), entry.getValue());
			}
			pi.exec();
			pi.sync();
			return true;
		} catch (Exception ex) {
			if (pi != null) {
				pi.discard();
			}
			ex.printStackTrace();
			return false;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * Runs the same transaction as maddCacheString, but keys become bytes through getBytes in the
	 * platform default charset and values are serialized by SerializerUtil. Unlike
	 * maddCacheString, a failure is rethrown wrapped in a new Exception.
	 */
	@Deprecated
	public boolean maddCacheObject(Map<String, Object> paramMap) throws Exception {
		Jedis jedis = null;
		Pipeline pi = null;
		try {
			if (paramMap == null || paramMap.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			pi = jedis.pipelined();
			pi.multi();
			for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
				pi.set(entry.getKey().getBytes(), SerializerUtil.serialize(entry.getValue()));
			}
			pi.exec();
			pi.sync();
			return true;
		} catch (Exception ex) {
			if (pi != null) {
				pi.discard();
			}
			throw new Exception(ex);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * Makes two pipelined round trips: KEYS finds the matching names, then MGET fetches all their
	 * values into a key-to-value map. An empty prefix or no match returns null rather than an
	 * empty map.
	 */
	public Map<String, String> mgetCacheString(String prefix) throws Exception {
		Jedis jedis = null;
		try {
			if (prefix.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			Map<String, String> cacheString = new HashMap<String, String>();
			Pipeline pi = jedis.pipelined();
			// The trailing * makes this a glob match, so the prefix "user:" matches "user:1" and
			// "user:42".
			Response<Set<String>> resp_key = pi.keys(prefix + "*");
			// sync must run before resp_key.get(), since a pipeline Response holds no value until
			// the pipeline is flushed.
			pi.sync();
			if (resp_key == null) {
				return null;
			}
			Set<String> set = resp_key.get();
			if (set == null || set.size() == 0) {
				return null;
			}

			// MGET takes varargs, so the set is copied into an array in its iteration order.
			String[] keys = new String[set.size()];
			int index = 0;
			for (String key : set) {
				keys[index++] = key;
			}
			// The mget results come back in argument order, which is the set's iteration order.
			// The loop below walks the same set again so each value lines up with its key. A key
			// deleted in between maps to null.
			Response<List<String>> resp_value = pi.mget(keys);
			pi.sync();
			if (resp_value == null) {
				return null;
			}
			List<String> rs = resp_value.get();
			index = 0;
			for (String key : set) {
				cacheString.put(key, rs.get(index++));
			}
			return cacheString;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * Each element gets its own LPUSH, so elements land at the head in reverse: pushing [a, b, c]
	 * leaves the list as c, b, a. The first optional vararg sets a TTL in seconds on the whole key
	 * after the pushes, and any further varargs are ignored.
	 */
	public boolean laddCache(String key, List<String> list, int... seconds) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			for (String v : list) {
				jedis.lpush(key, v);
			}

			/**
			 * 设置缓存过期时间
			 */
			if (seconds != null && seconds.length != 0) {
				jedis.expire(key, seconds[0]);
			}
			return true;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * LPUSH returns the new list length, so rs is at least 1 after a push; the expiry is applied
	 * only after that check passes.
	 */
	public boolean laddCache(String key, String value, int... seconds) throws Exception {
		long rs = 0L;
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			rs = jedis.lpush(key, value);

			if (rs <= 0) {
				return false;
			}

			/**
			 * 设置缓存过期时间
			 */
			if (seconds != null && seconds.length != 0) {
				jedis.expire(key, seconds[0]);
			}
			return true;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * Start 0 and end -1 select the whole list, since Redis counts negative indexes from the tail.
	 */
	public List<String> lgetCache(String key) throws Exception {
		return lgetCache(key, 0, -1);
	}

	/**
	 * Both indexes are inclusive: start 0 and end 2 return up to three elements.
	 */
	public List<String> lgetCache(String key, long start, long end) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			return jedis.lrange(key, start, end);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * Returns -1 for a null or empty key so that case can be told apart from the 0 Redis reports
	 * for a missing list.
	 */
	public long llen(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return -1;
			}
			jedis = getJedis();
			return jedis.llen(key);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 根据索引设置List
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean lset(String key, String value, int index) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			// LSET replies OK on success; an error reply from Redis, such as an out-of-range
			// index, surfaces as an exception from Jedis rather than as a false return.
			String rs = jedis.lset(key, index, value);
			if (rs.equalsIgnoreCase("ok")) {
				return true;
			}
			return false;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 根据索引获取List
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String lgetCache(String key, long index) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			// index may be negative to count from the tail, with -1 as the last element; null
			// comes back when the index is out of range or the key is absent.
			return jedis.lindex(key, index);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 移除队列中值为value的元素
	 * 
	 * @param key
	 * @param count
	 *            count > 0 : 从表头开始向表尾搜索，移除与 VALUE 相等的元素，数量为 COUNT 。<br>
	 *            count < 0 : 从表尾开始向表头搜索，移除与 VALUE 相等的元素，数量为 COUNT 的绝对值。<br>
	 *            count = 0 : 移除表中所有与 VALUE 相等的元素。
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public boolean lremCache(String key, long count, String value) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			// True only when at least one matching element was removed.
			return jedis.lrem(key, count, value) > 0;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取第一个对象
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String lPop(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			// laddCache also pushes at the head, so this returns the most recently added value
			// first.
			return jedis.lpop(key);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取第一个对象，为空就阻塞
	 * 
	 * @param key
	 *            队列key
	 * @return
	 * @throws Exception
	 */
	public List<String> BlPop(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			// Timeout 0 blocks with no limit and holds the borrowed connection until an element
			// arrives; the result lists the key name followed by the popped value.
			return jedis.blpop(0, key);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String getCacheString(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			return jedis.get(key);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] getCacheByte(byte[] key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.length == 0) {
				return null;
			}
			jedis = getJedis();
			return jedis.get(key);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取指定前缀的缓存对象
	 * 
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> mgetCacheObject(String prefix) throws Exception {
		// Unlike mgetCacheString, this issues one GET per matched key over the plain connection,
		// so n matching keys cost n+1 round trips. Keys whose value is missing or empty are left
		// out of the map.
		Jedis jedis = null;
		try {
			if (prefix.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			Map<String, Object> cacheObject = new HashMap<String, Object>();
			Set<String> set = jedis.keys(prefix + "*");
			if (set == null || set.size() == 0) {
				return null;
			}

			for (String key : set) {
				byte[] bytes = jedis.get(key.getBytes());
				if (bytes != null && bytes.length > 0) {
					Object obj = SerializerUtil.unserialize(bytes);
					cacheObject.put(key, obj);
				}
			}
			return cacheObject;
		} finally {
			returnResource(jedis);
		}
	}

	@Deprecated
	public boolean addCacheObject(String key, Object value, int... seconds) throws Exception {
		Jedis jedis = null;
		try {
			if (key.isEmpty() || value == null) {
				return false;
			}
			jedis = getJedis();
			// This is the same SET as addCacheString, but the key is converted with getBytes and
			// the value bytes come from SerializerUtil.
			String rs = jedis.set(key.getBytes(), SerializerUtil.serialize(value));
			if (!rs.equalsIgnoreCase("ok")) {
				return false;
			}

			if (seconds != null && seconds.length != 0) {
				jedis.expire(key.getBytes(), seconds[0]);
			}

			return true;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * SET and EXPIRE are sent as two separate commands. A plain SET also drops any TTL the key
	 * already had, so the key has no expiry unless seconds is given.
	 */
	public boolean addCacheString(String key, String value, int... seconds) throws Exception {
		Jedis jedis = null;
		try {
			if (key.isEmpty() || value == null) {
				return false;
			}
			jedis = getJedis();
			String rs = jedis.set(key, value);

			if (!rs.equalsIgnoreCase("ok")) {
				return false;
			}

			if (seconds != null && seconds.length != 0) {
				jedis.expire(key, seconds[0]);
			}

			return true;
		} finally {
			returnResource(jedis);
		}
	}

	public boolean addCacheByte(byte[] key, byte[] value, int... seconds) throws Exception {
		Jedis jedis = null;
		try {
			// Empty arrays are rejected for both key and value, so an empty byte value cannot be
			// stored through this method.
			if (key == null || key.length == 0 || value == null || value.length == 0) {
				return false;
			}
			jedis = getJedis();
			String rs = jedis.set(key, value);

			if (!rs.equalsIgnoreCase("ok")) {
				return false;
			}

			if (seconds != null && seconds.length != 0) {
				jedis.expire(key, seconds[0]);
			}

			return true;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * HSET returns 1 only when the field is new and 0 when an existing field is overwritten.
	 * Updating a field therefore returns false and skips the expiry even though the new value was
	 * written.
	 */
	public boolean haddCache(String key, String field, String value, int... seconds) throws Exception {
		long rs = 0L;
		Jedis jedis = null;
		try {
			if (key.isEmpty() || value == null) {
				return false;
			}
			jedis = getJedis();
			rs = jedis.hset(key, field, value);

			if (rs <= 0) {
				return false;
			}

			/**
			 * 设置缓存过期时间
			 */
			if (seconds != null && seconds.length != 0) {
				jedis.expire(key, seconds[0]);
			}

			return true;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 
	 * @param key
	 * @param params
	 * @param seconds
	 *            第一个参数为过期时间，可选参数
	 * @return
	 * @throws Exception
	 */
	public boolean haddCache(String key, Map<String, String> params, int... seconds) throws Exception {
		Jedis jedis = null;
		try {
			if (params == null || params.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			Pipeline pi = jedis.pipelined();

			Set<Map.Entry<String, String>> keys = params.entrySet();
			for (Iterator<Map.Entry<String, String>> iterator = keys.iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				jedis.hset(key, entry.getKey(), entry.getValue());
			}

			/**
			 * 设置缓存过期时间
			 */
			if (seconds != null && seconds.length != 0) {
				pi.expire(key, seconds[0]);
			}

			pi.sync();
			return true;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String hgetCache(String key, String field) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			return jedis.hget(key, field);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> hgetAllCache(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			Map<String, String> rs = jedis.hgetAll(key);
			return rs;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 获取缓存对象
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public Object getCachObject(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			Object cacheObject = null;
			// The raw bytes are deserialized by SerializerUtil; a missing or empty value yields
			// null.
			byte[] bytes = jedis.get(key.getBytes());
			if (bytes != null && bytes.length > 0) {
				cacheObject = SerializerUtil.unserialize(bytes);
			}
			return cacheObject;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 删除Hash表中单个对象
	 * 
	 * @param key
	 *            Hash的key
	 * @param field
	 *            对象的key
	 * @return
	 */
	public boolean hdelOneCache(String key, String field) throws Exception {
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty() || field == null || field.isEmpty()) {
				return false;
			}

			jedis = getJedis();
			// HDEL reports how many fields it removed, so false means the field or the hash was
			// absent.
			return jedis.hdel(key, field) > 0;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 根据对象key删除缓存
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean delCache(String key) throws Exception {
		Jedis jedis = null;
		try {
			if (key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			// DEL returns how many keys it removed, so a nonzero result means the key existed.
			return jedis.del(key) != 0;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 根据key前缀删除缓存
	 * 
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public boolean mdelCache(String prefix) throws Exception {
		// Finds matches with KEYS prefix*, then deletes them all in one MULTI/EXEC pipeline. Like
		// maddCacheString, it prints any exception and returns false instead of throwing; no match
		// also returns false.
		Jedis jedis = null;
		Pipeline pl = null;
		try {
			if (prefix.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			Set<String> set = jedis.keys(prefix + "*");
			if (set == null || set.isEmpty()) {
				return false;
			}
			pl = jedis.pipelined();
			pl.multi();
			for (String key : set) {
				pl.del(key);
			}
			pl.exec();
			pl.sync();
			return true;
		} catch (Exception ex) {
			if (pl != null) {
				pl.discard();
			}
			ex.printStackTrace();
			return false;
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 辅助计数器
	 * 
	 * @param key
	 *            key
	 * @param num
	 *            计数
	 * @return long
	 */
	public long incrby(String key, long num) throws Exception {
		Jedis jedis = null;

		try {
			if (key == null || key.isEmpty()) {
				// Unlike the other methods, an empty key throws here, because any long is a
				// possible counter value and no sentinel return could be told apart from it.
				throw new RuntimeException("缓存key不能为空");
			}

			jedis = getJedis();
			// INCRBY treats a missing key as 0, so incrby("c", 5) on a fresh key returns 5, and a
			// negative num decrements.
			return jedis.incrBy(key, num);
		} finally {
			returnResource(jedis);
		}
	}
	
	/**
	 *  检查key是否存在
	 * @param key key
	 * @return boolean
	 * @throws Exception
	 */
	public boolean existsKey(String key)throws Exception{
		// This method has no empty-key check, so the key goes straight to EXISTS.
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.exists(key);
		} finally {
			returnResource(jedis);
		}
	}
	/**
	 * 获取锁
	 */
	public long getLock(String key, String value,int seconds){
		// Returns 1 when SETNX created the key and the caller now holds the lock, and 0 when
		// another holder already has it or the key is empty. The TTL is set in a second command
		// only after a win, so a held lock expires on its own after seconds.
		long rs = 0L;
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return 0;
			}
			jedis = getJedis();
			rs=jedis.setnx(key, value);
			if(rs==1){
				jedis.expire(key, seconds);
			}
			return rs;
		}finally {
			returnResource(jedis);
		}
	}
	/**
	 * 获取key的过期时间
	 * @param key key
	 * @return long
	 */
	public long getKeyExpire(String key){
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return 0;
			}
			jedis = getJedis();
			// TTL gives the remaining seconds, -1 for a key with no expiry and a negative value
			// for a missing key; an empty key returns 0 here.
			return jedis.ttl(key);
		}finally {
			returnResource(jedis);
		}
	}
	/**
	 * 设置key的过期时间
	 * @param key key
	 * @return boolean
	 */
	public boolean setKeyExpire(String key,int seconds){
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return false;
			}
			jedis = getJedis();
			// EXPIRE returns 1 when the timeout was set and 0 when the key does not exist.
			return jedis.expire(key, seconds) > 0;
		}finally {
			returnResource(jedis);
		}
	}
	/**
	 * 获取缓存值的类型
	 * @param key
	 * @return
	 */
	public String getKeyValueType(String key){
		Jedis jedis = null;
		try {
			if (key == null || key.isEmpty()) {
				return null;
			}
			jedis = getJedis();
			// TYPE answers with names such as string, list or hash, and none for a missing key.
			return jedis.type(key);
		}finally {
			returnResource(jedis);
		}
	}
	/**
	 * 获取pool参数连接池
	 */
	private JedisPool getPool() {
		// Double-checked on lock so the pool is built only once when several threads call at the
		// same time.
		if (pool == null) {
			synchronized (lock) {
				if (pool == null) {
					// The pool allows up to 300 borrowed connections and keeps 5 to 10 idle.
					// Borrowers wait up to 3000 ms for a free connection, and testOnBorrow checks
					// each connection before handing it out.
					JedisPoolConfig config = new JedisPoolConfig();
					config.setMaxWait(500);
					config.setMaxActive(300);
					config.setMaxIdle(10);
					config.setMinIdle(5);
					config.setMaxWait(3000);
					config.setTestOnBorrow(true);
					// 24000 is the socket timeout in milliseconds.
					pool = new JedisPool(config, ip, port, 24000);
				}
			}
		}
		return pool;
	}

	/**
	 * Does nothing when no connection was borrowed, as on the early-return paths that reject a key
	 * before calling getJedis.
	 */
	private void returnResource(Jedis redis) {
		if (redis != null) {
			pool.returnResource(redis);
		}
	}

}
