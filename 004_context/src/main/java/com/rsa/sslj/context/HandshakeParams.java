/*
 * Base for hello-style handshake messages: keeps the client and server randoms, builds a fresh
 * 32-byte random, and reads a length-prefixed list of (id, bytes) entries into a map keyed by id.
 * findEntry later pairs the stored bytes with the SessionEntry that the SessionRegistry holds for
 * the same id. A fixed UTF-8 prefix and its length are shared with subclasses.
 */
package com.rsa.sslj.context;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class HandshakeParams extends HelloBase {

	protected static final int RANDOM_SIZE = 32;

	static final int MAX_UNSIGNED_SHORT = 65535;

	static final int ENCODING_UTF32 = 0x1C;

	static final int PREFIX_LENGTH;

	static {
		try {
			PREFIX_BYTES = "RSA SSLJ    ".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 should be supported by all real implementations
			throw new RuntimeException(e);
		}
		PREFIX_LENGTH = HandshakeParams.PREFIX_BYTES.length;
	}

	protected byte[] clientRandom;
	protected byte[] serverRandom;
	/**
	 * Keys are Integer ids and values the raw byte arrays stored by readEntries.
	 */
	Map entries = new HashMap(12);

	protected static final byte[] PREFIX_BYTES;

	byte[] getClientRandom() {
		return clientRandom;
	}

	byte[] getServerRandom() {
		return serverRandom;
	}

	/*
	 * Four bytes of seconds since the epoch followed by 28 random bytes.
	 */
	protected static byte[] buildRandom(byte[] rand) {
		byte[] clientRandom = new byte[RANDOM_SIZE];
		// Seconds are cut to 32 bits and written big-endian; e.g. 0x5F5E1000 becomes 5F 5E 10 00.
		long now = System.currentTimeMillis() / 1000L;
		clientRandom[0] = (byte) (now >> 24);
		clientRandom[1] = (byte) (now >> 16);
		clientRandom[2] = (byte) (now >> 8);
		clientRandom[3] = (byte) now;
		// Only the first 28 bytes of rand are used, so it must hold at least that many.
		System.arraycopy(rand, 0, clientRandom, 4, RANDOM_SIZE - 4);
		return clientRandom;
	}

	public SessionEntry findEntry(Integer id) {

		byte[] contextData = (byte[]) entries.get(id);

		if (contextData == null)
			return null;

		// Returns null if no bytes were read for the id or the registry has no entry; a found
		// entry has its data replaced in place.
		SessionEntry result = SessionRegistry.find(id);
		if (result != null)
			result.setData(contextData);

		return result;
	}

	protected void readEntries(ByteBuffer buf) {
		int total = WireFormat.readLength(buf);
		int length = 0;
		while (length < total) {
			int id = WireFormat.readLength(buf);
			byte[] sessData = WireFormat.readBytes(buf);

			entries.put(new Integer(id), sessData);
			// Each entry counts 4 bytes of framing plus its data; e.g. total 10 and one 6-byte
			// entry gives 10 and ends the loop.
			length += 4 + sessData.length;
		}
	}
}
