/*
 * Fixed set of key exchange and authentication pairings, each with a one-byte id that the private
 * constructor registers in BY_ID as the static constants are built. fromId maps an id back to its
 * constant, fromIds drops ids it doesn't know, and getKeyExchangeNames returns each algorithm's
 * key exchange name. SUPPORTED_IDS lists the seven ids in the order ECDSA, RSA, DSA, ECDH_ECDSA,
 * ECDH_RSA, DIFFIE_HELLMAN_RSA, DIFFIE_HELLMAN_DSA.
 */
package com.rsa.sslj.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyExchangeAlgorithm {

	private byte id;

	private String name;

	private String keyExchange;

	private String authentication;

	/**
	 * Must be declared above the constants: static fields are set top-down, so a later declaration
	 * would leave the map null when the constructors call put.
	 */
	private static final Map BY_ID = new HashMap(10);

	static final KeyExchangeAlgorithm RSA = new KeyExchangeAlgorithm(0x01,
			"RSA",
			"RSA",
			"RSA");

	static final KeyExchangeAlgorithm DSA = new KeyExchangeAlgorithm(0x02,
			"DSA",
			"DSA",
			"DSA");

	static final KeyExchangeAlgorithm DIFFIE_HELLMAN_RSA = new KeyExchangeAlgorithm(
			0x03, "DiffieHellman_RSA",
			"DiffieHellman",
			"RSA");

	static final KeyExchangeAlgorithm DIFFIE_HELLMAN_DSA = new KeyExchangeAlgorithm(
			0x04, "DiffieHellman_DSA",
			"DiffieHellman",
			"DSA");

	static final KeyExchangeAlgorithm ECDSA = new KeyExchangeAlgorithm(0x40,
			"ECDSA",
			"ECDSA",
			"ECDSA");

	static final KeyExchangeAlgorithm ECDH_RSA = new KeyExchangeAlgorithm(0x41,
			"ECDH_RSA",
			"ECDH",
			"RSA");

	static final KeyExchangeAlgorithm ECDH_ECDSA = new KeyExchangeAlgorithm(
			0x42, "ECDH_ECDSA",
			"ECDH",
			"ECDSA");

	/**
	 * Built after every constant exists, so each getId call here returns its set value.
	 */
	static final byte[] SUPPORTED_IDS = new byte[] { ECDSA.getId(), RSA.getId(),
			DSA.getId(), ECDH_ECDSA.getId(), ECDH_RSA.getId(),
			DIFFIE_HELLMAN_RSA.getId(), DIFFIE_HELLMAN_DSA.getId() };

	private KeyExchangeAlgorithm(int id, String name, String keyExchange,
			String authentication) {
		// The id is cast to a byte; fromId looks up with the same byte key, so lookups match. All
		// ids here are below 0x80.
		this.id = (byte) id;
		this.name = name;
		this.keyExchange = keyExchange;
		this.authentication = authentication;
		BY_ID.put(new Byte(this.id), this);
	}

	String getName() {
		return name;
	}

	byte getId() {
		return id;
	}

	String getAuthentication() {
		return authentication;
	}

	String getKeyExchange() {
		return keyExchange;
	}

	/**
	 * Null in gives null out; e.g. {0x01, 0x7F, 0x40} gives [RSA, ECDSA], since 0x7F is not
	 * registered.
	 */
	static KeyExchangeAlgorithm[] fromIds(byte[] ids) {
		if (ids == null)
			return null;
		List list = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			KeyExchangeAlgorithm a = fromId(ids[i]);
			if (a != null)
				list.add(a);
		}
		return (KeyExchangeAlgorithm[]) list
				.toArray(new KeyExchangeAlgorithm[0]);
	}

	public static KeyExchangeAlgorithm fromId(byte id) {
		return (KeyExchangeAlgorithm) BY_ID.get(new Byte(id));
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * A null array gives an empty array; e.g. [ECDH_RSA, RSA] gives ["ECDH", "RSA"].
	 */
	public static String[] getKeyExchangeNames(KeyExchangeAlgorithm[] ids) {
		List list = new ArrayList();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++)
				list.add(ids[i].keyExchange);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
}
