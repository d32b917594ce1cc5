/* Stand-in for CityEngine's org.corebounce.util.BufferUtilities (host API, not published). */
package org.corebounce.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BufferUtilities {
	/** @return the SHA-1 digest of the buffer's remaining bytes (its position is kept). */
	public static byte[] sha1(ByteBuffer buffer) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(buffer.duplicate());
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void arraycopy(ByteBuffer src, int srcPos, byte[] dst, int dstPos, int length) {
		for (int i = 0; i < length; i++)
			dst[dstPos + i] = src.get(srcPos + i);
	}

	public static void arraycopy(ByteBuffer src, int srcPos, ByteBuffer dst, int dstPos, int length) {
		for (int i = 0; i < length; i++)
			dst.put(dstPos + i, src.get(srcPos + i));
	}
}
