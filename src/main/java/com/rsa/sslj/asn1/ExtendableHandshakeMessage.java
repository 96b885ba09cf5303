package com.rsa.sslj.asn1;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 *  Superclass of hello messages. Keeps the raw extension data by type until it is parsed.
 */
public abstract class ExtendableHandshakeMessage
	extends BaseType
{
	/**
	 *  Fixed size of the random value.
	 */
	protected static final int RANDOM_LENGTH = 32;

	/** Watermark bytes of the server random and session id */
	static final byte[] PAD_SUFFIX;

	static final int EXTENDED_RANDOM_LENGTH;

	static {
		try {
			PAD_SUFFIX = "RSA SSLJ    ".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		EXTENDED_RANDOM_LENGTH = PAD_SUFFIX.length;
	}

	/** The maximum length allowed for an SSL/TLS hello message */
	static final int MAX_LENGTH = 65535;

	protected byte[] random;
	protected byte[] sessionId;
		
	// used to store keys until they are parsed
	Map keyMap = new HashMap(8, 1.0f);


	/**
	 *  Get the random value
	 */
	byte[] getRandom()
	{
		return random;
	}


	/**
	 *  Gets the session id
	 */
	byte[] getSessionId()
	{
		return sessionId;
	}


	/**
	 *  Generate the random value
	 */
	static byte[] createRandom(SecureRandom rng)
	{
		byte[] temp = new byte[RANDOM_LENGTH - 4];
		rng.nextBytes(temp);
		return expandRandom(temp);
	}

	/*
	 * Four bytes of seconds since the epoch followed by 28 random bytes.
	 */
	static byte[] expandRandom(byte[] rand)
	{
		byte[] random = new byte[RANDOM_LENGTH];
		long timestamp = System.currentTimeMillis() / 1000;
		random[0] = (byte)(timestamp>>24);
		random[1] = (byte)(timestamp>>16);
		random[2] = (byte)(timestamp>>8);
		random[3] = (byte)timestamp;

		System.arraycopy(rand, 0, random, 4, RANDOM_LENGTH - 4);
		return random;
	}

	/** Parses and returns the TlsMessage which corresponds to handshakeType
	    namespace, or null if no such key is stored */
	public TlsExtension getExtension(Integer handshakeType)
	{
		byte[] messageBytes = (byte[])keyMap.get(handshakeType);
		if (messageBytes == null)
		{
			return null;
		}
		TlsExtension newHelloExtension = ExtensionFactory.create(handshakeType);
		if (newHelloExtension != null)
		{
			newHelloExtension.read(messageBytes);
		}
		return newHelloExtension;
	}
	
	protected void readExtensions(ByteBuffer msgData)
	{
		int bytesLeft = LengthCodec.readUint16(msgData);
		int offset = 0;
		while (offset < bytesLeft)
		{
			int handshakeType = LengthCodec.readUint16(msgData);
			byte[] namespaceBytes = LengthCodec.readBytes16(msgData);
			offset += (2 + 2 + namespaceBytes.length);
			keyMap.put(Integer.valueOf(handshakeType), namespaceBytes);
		}		
	}
}
