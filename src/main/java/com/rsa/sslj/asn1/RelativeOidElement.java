package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * The value of an ASN.1 RELATIVE-OID.  The sub-identifiers contained in
 * this value are accessible through the getSubIdentifiers method, and can,
 * if required, be converted to a string representation using the toDotted
 * method (in dotted notation).
 *
 * <p>The following example shows how to create an RelativeOidElement to hold
 * an RelativeOid, and how to extract the OID from the RelativeOidElement:
 * <pre>
 *     long[] inputOid = new long[] { 1, 3 };    // Input Relative OID value
 *     RelativeOidElement oid = new RelativeOidElement(inputOid);
 *
 *     long[] outputOid = oid.getSubIdentifiers();    // Retrieve OID
 * </pre>
 */
public final class RelativeOidElement extends Asn1Value {

	private static final int CONTINUE_FLAG = 0x80, VALUE_MASK = 0x7F;
	private static final int INITIAL_CAPACITY = 20;
	/*
		The encoded OID is stored in a ByteBuffer. The OID's sub-identifiers
		are extracted only when first requested by getSubIdentifiers.
		Any further calls to getSubIdentifiers then return the previously
		extracted values.

		Note that the encoded ByteBuffer is not always synchronized
		with the sub-identifiers - i.e., if the returned array is edited
		we cannot be sure that the getEncoded method will return a value
		corresponding to the updated OID.
	*/
	private ByteBuffer encoded;
	private long[] subIds = null;
	private boolean encodingValid = false;

	/**
	 * Create a new instance, constructed from a RelativeOid string in
	 * dotted notation.
	 * 
	 * @param strRelativeOid The RelativeOid string in dotted numeric
	 * notation, e.g., "1.3.6.1.5.5".
	 */
	public RelativeOidElement(String strRelativeOid) {
		this(RelativeOidType.INSTANCE, strRelativeOid);
	}

	/**
	 * Create a new instance from a RelativeOid in integer array format.
	 * 
	 * @param subIdentifiers the sub-identifiers of the OID represented by
	 * this instance, one value each.
	 */
	public RelativeOidElement(int[] subIdentifiers) {
		this(BytesUtil.toLongArray(subIdentifiers));
	}

	/**
	 * Create a new instance from a RelativeOid in long integer array format.
	 * 
	 * @param subIdentifiers the sub-identifiers of the OID represented by
	 * this instance, one value each.
	 */
	public RelativeOidElement(long[] subIdentifiers) {
		this(RelativeOidType.INSTANCE, subIdentifiers);
	}

	/**
	 * Create a new instance, constructed from a RelativeOid string in
	 * dotted notation.
	 * 
	 * @param type The ASN.1 type for the new value.
	 * @param strRelativeOid The RelativeOid string in dotted numeric
	 * notation, e.g., "1.3.6.1.5.5".
	 */
	public RelativeOidElement(
			RelativeOidType type,
			String strRelativeOid) {
		this(type, parseSubIds(strRelativeOid));
	}

	/**
	 * Create a new instance from a RelativeOid in integer array format.
	 * 
	 * @param type The ASN.1 type for the new value.
	 * @param subIdentifiers the sub-identifiers of the OID represented by
	 * this instance, one value each.
	 */
	public RelativeOidElement(RelativeOidType type, int[] subIdentifiers) {
		this(type, BytesUtil.toLongArray(subIdentifiers));
	}

	/**
	 * Create a new instance from a RelativeOid in long integer array format.
	 * 
	 * @param type The ASN.1 type for the new value.
	 * @param subIdentifiers the sub-identifiers of the OID represented by
	 * this instance, one value each.
	 */
	public RelativeOidElement(RelativeOidType type, long[] subIdentifiers) {
		this(type, encodeSubIds(subIdentifiers));

		this.subIds = subIdentifiers;
		encodingValid = true;
	}

	/**
	 * Create a new instance from a RelativeOid encoded in DER.
	 * 
	 * @param type The ASN.1 type for the new value.
	 * @param encodedRelativeOid OID encoded in DER, with tag and length
	 * already stripped off.
	 */
	RelativeOidElement(RelativeOidType type, ByteBuffer encodedRelativeOid) {
		super(type, encodedRelativeOid.remaining(), true);

		encoded = encodedRelativeOid;
	}

	@Override
	Asn1Value retag(AsnType newType) {
		return new RelativeOidElement((RelativeOidType)newType, encoded);
	}

	@Override
	void writeValue(TlvWriter w) {
		writeDerContent(w);
	}

	@Override
	void writeDerContent(TlvWriter w) {
		ensureEncoded();

		w.primitive(type.getImplicitTag(), encoded.duplicate());
	}

	/**
	 * Get the OID encoded in DER as a content octets array (i.e., without
	 * the tag and length headers).
	 * @return the byte array.
	 */
	public byte[] getEncoded() {
		ensureEncoded();

		ByteBuffer buf = encoded.duplicate();
		byte[] encodedRaw = new byte[buf.capacity()];
		buf.get(encodedRaw);
		return encodedRaw;
	}

	private void ensureEncoded() {
		if (!encodingValid) {
			encoded = encodeSubIds(getSubIdentifiers());
			encodingValid = true;
		}
	}

	/**
	 * Get the object identifier represented by this value in packed
	 * integer array format, where each sub-identifier field is allocated
	 * 1 integer value.
	 * 
	 * @return the object identifier represented by this
	 * value in packed integer array format.
	 */
	public int[] getIntIds() {
		long[] identifiers = getSubIdentifiers();
		int[] results = new int[identifiers.length];
		for (int i = 0; i < identifiers.length; i++) {
			results[i] = (int)identifiers[i];
		}
		return results;
	}

	/**
	 * Get the object identifier represented by this value in packed
	 * long integer array format, where each sub-identifier field is
	 * allocated 1 long value.
	 * 
	 * <p>The following example shows how to obtain the sub-identifiers of an
	 * RelativeOidElement:
	 * <pre>
	 *     long[] inputOid = new long[] { 1, 3 };    // Input Relative OID value
	 *     RelativeOidElement oid = new RelativeOidElement(inputOid);
	 *
	 *     long[] outputOid = oid.getSubIdentifiers();    // Retrieve OID
	 * </pre>
	 * @return the object identifier represented by this
	 * value in packed long integer array format.
	 */
	public long[] getSubIdentifiers() {
		if (subIds == null) {
			subIds = decodeSubIds(encoded.duplicate());
		}

		return subIds;
	}

	/**
	 * Extract the sub-identifiers of an object identifier from its
	 * DER-encoded form.
	 * @param encoded the DER-encoded OID.
	 * @return the extracted sub-identifiers.
	 * @throws CodecException if the content ends inside a sub-identifier.
	 */
	private static long[] decodeSubIds(ByteBuffer encoded) {
		long[] sids = new long[INITIAL_CAPACITY]; // initial size
		int sidi = 0; // index of next sub-identifier
		long sid = 0;
		for (; encoded.hasRemaining();) {
			// get the next sub-identifier value
			final int b = encoded.get();
			sid = ((sid << 7) | (b & VALUE_MASK));
			if ((b & CONTINUE_FLAG) == 0) {
				if (sidi == sids.length) {
					// expand the array
					long[] tmp = new long[sids.length * 2];
					System.arraycopy(sids, 0, tmp, 0, sidi);
					sids = tmp;
				}
				sids[sidi] = sid;
				sidi++;
				sid = 0;
			}
		}

		if (sid > 0) {
			throw new CodecException(
				"Relative-OID has invalid content.");
		}
		// Trim to minimum required size and return.
		final long[] subIds = new long[sidi];
		System.arraycopy(sids, 0, subIds, 0, sidi);
		return subIds;
	}

	/**
	 * Convert an RelativeOid in dotted notation to its sub-identifiers in
	 * long integer array format.
	 * 
	 * @param strRelativeOid RelativeOid in dotted notation,
	 * e.g., "1.0.31.0.2".
	 */
	private static long[] parseSubIds(String strRelativeOid) {
		String[] segments = strRelativeOid.split("\\.", -1);
		long[] values = new long[segments.length];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Long.parseLong(segments[i]);
			}
		} catch (NumberFormatException e) {
			throw new CodecException(
					"Incorrecly formatted Relative-OID string.");
		}
		return values;
	}

	/**
	 * Convert an RelativeOid in long integer array format to
	 * an OID in DER format.
	 * 
	 * @param subIds the OID
	 * @return the OID in DER format, stored in a read-only ByteBuffer with
	 * position 0 and remaining() returning the length of the encoded value.
	 */
	private static ByteBuffer encodeSubIds(long[] subIds) {
		if (subIds == null) {
			throw new IllegalArgumentException(
					"The subIdentifiers parameter is null.");
		} else if (subIds.length == 0) {
			throw new CodecException(
					"No sub-identifiers specified for Relative-OID.");
		}

		final ByteBuffer bb = ByteBuffer.allocate(encodedLength(subIds));
		for (int i = 0; i < subIds.length; i++) {
			writeSubId(bb, subIds[i]);
		}

		bb.rewind();

		return bb.asReadOnlyBuffer();
	}

	/**
	 * Encode the specified sub-identifier of an object identifier
	 * into the specified ByteBuffer.
	 * @param bb the ByteBuffer to store the encoded sub-identifier.
	 * @param subId the sub-identifier
	 */
	private static void writeSubId(ByteBuffer bb, long subId) {
		int shift = (subId == 0 ? 0 : BytesUtil.log2(subId) / 7) * 7;
		for (; shift > 0; shift -= 7) {
			bb.put((byte) (CONTINUE_FLAG | (subId >>> shift)));
		}
		bb.put((byte) (subId >>> shift & VALUE_MASK));
	}

	/**
	 * Find the length of the DER encoding of
	 * the specified object identifier.
	 * @param subIds the object identifier.
	 * @return the length of the DER encoding of the object identifier.
	 */
	private static int encodedLength(long[] subIds) {
		int length = 0;
		for (int i = 0; i < subIds.length; i++) {
			length += subIdLength(subIds[i]);
		}

		return length;
	}

	/**
	 * The number of bytes required by the DER encoding of a
	 * sub-identifier of an object identifier.
	 * @param subId the sub-identifier
	 * @return the number of bytes required by the DER encoding of the
	 * sub-identifier.
	 */
	private static int subIdLength(long subId) {
		if (subId < 0) {
			throw new CodecException(
					"Negative sub-identifier specified for Relative-OID: "
							+ subId);
		}
		if (subId == 0) {
			return 1;
		}
		// One byte for each started group of 7 bits.
		return (BytesUtil.log2(subId) / 7) + 1;
	}

	@Override
	public int hashCode() {
		ensureEncoded();
		return encoded.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof RelativeOidElement)) {
			if (o == this) {
				return true;
			}
			RelativeOidElement rhs = (RelativeOidElement) o;
			ensureEncoded();
			return encoded.equals(rhs.encoded);
		} else {
			return false;
		}
	}

	/**
	 * Get the object identifier represented by this value, as a string
	 * in dotted notation, e.g, "1.3.6.1.5.5.7".
	 * 
	 * @return the object identifier represented by this value, as a string
	 * in dotted notation.
	 */
	@Override
	public String toString() {
		return toDotted(getSubIdentifiers());
	}

	/**
	 * Convert an OID in long integer array format to a string
	 * in dotted notation.
	 * 
	 * @param subIds the OID to convert
	 * @return String the OID, in dotted notation.
	 */
	public static String toDotted(long[] subIds) {
		String result = "";
		for (int i = 0; i < subIds.length; i++) {
			if (i > 0) {
				result += ".";
			}
			result += subIds[i];
		}

		return result;
	}
}
