/*
 * Turns an object into a byte array with standard Java serialization and rebuilds it from such an
 * array. The two methods share no state, and each closes its stream in finally, even when writing
 * or reading throws.
 */
package com.zalnerex.fpt.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化工具类，使用Java自带的序列化，供JRedisClient存取对象缓存
 */
public class SerializerUtil {

	/**
	 * 序列化对象
	 * 
	 * @param object
	 *            须实现Serializable
	 * @return
	 * @throws Exception
	 */
	public static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(object);
			// flush pushes out what the object stream still buffers, so toByteArray sees the whole
			// serialized form.
			oos.flush();
			return baos.toByteArray();
		} finally {
			oos.close();
		}
	}

	/**
	 * 反序列化对象
	 * 
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public static Object unserialize(byte[] bytes) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
