package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 *  Superclass of hello messages. Keeps the raw extension data by type until it is parsed.
 */
public abstract class BaseHelloMessage
	extends HandshakeMessage
{
	/**
	 *  Fixed size of the random value.
	 */
	protected static final int RANDOM_LENGTH = 32;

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
	protected void generateRandom(SecureRandom rng)
	{
		random = new byte[RANDOM_LENGTH];
		long timestamp = System.currentTimeMillis() / 1000;
		random[0] = (byte)(timestamp>>24);
		random[1] = (byte)(timestamp>>16);
		random[2] = (byte)(timestamp>>8);
		random[3] = (byte)timestamp;

		byte[] temp = new byte[RANDOM_LENGTH - 4];
		rng.nextBytes(temp);
		System.arraycopy(temp, 0, random, 4, temp.length);
	}

	/** Parses and returns the TlsMessage which corresponds to handshakeType
	    namespace, or null if no such key is stored */
	public TlsMessage getKey(Integer handshakeType)
	{
		byte[] messageBytes = (byte[])keyMap.get(handshakeType);
		if (messageBytes == null)
		{
			return null;
		}
		TlsMessage newHelloExtension = HandshakeMessageFactory.create(handshakeType);
		if (newHelloExtension != null)
		{
			newHelloExtension.parse(messageBytes);
		}
		return newHelloExtension;
	}
	
	protected void readKeyMap(ByteBuffer msgData)
	{
		int bytesLeft = TlsCodec.readUint16(msgData);
		int offset = 0;
		while (offset < bytesLeft)
		{
			int handshakeType = TlsCodec.readUint16(msgData);
			byte[] namespaceBytes = TlsCodec.readVector16(msgData);
			offset += (2 + 2 + namespaceBytes.length);
			keyMap.put(new Integer(handshakeType), namespaceBytes);
		}		
	}
}
