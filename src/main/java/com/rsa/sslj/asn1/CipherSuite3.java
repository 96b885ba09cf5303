package com.rsa.sslj.asn1;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides definitions for SSL cipher suites.
 * <p>
 * This class defines the known cipher suites for SSL & TLS protocols, as well as their
 * version-specific (e.g.: which ones are valid for SSLv3, TLSv1, etc...) and FIPS140 compliant variants. Each
 * cipher suite provides an implementation that specific the cipher transformation to use, the cipher key size, the
 * hash algorithm to use, the key exchange algorithm to use for this suite, and the authentication method for this
 * suite (e.g.: anonymous, using RSA certificates, using DSA certificates).
 * </p>
 */
public final class CipherSuite3 implements Comparable {
	/** Flag indicating that a suite is in tier 1. */
	private static final int TIER_1_FLAG = 0x01;

	/** Flag indicating that a suite is in tier 2. */
	private static final int TIER_2_FLAG = 0x02;

	/** Flag indicating that a suite is in tier 3. */
	private static final int TIER_3_FLAG = 0x04;

	/** Flag indicating that a suite is in tier 4. */
	private static final int TIER_4_FLAG = 0x08;

	/** Initial capacity of the suite collections. */
	private static final int SUITE_CAPACITY = 120;

	/** Map of all cipher suites by wire code. */
	private static final Map BY_ID = new HashMap(SUITE_CAPACITY);

	/** Map of all cipher suites by name. */
	private static final Map BY_NAME = new HashMap(SUITE_CAPACITY);

	/** List of all supported cipher suites. */
	private static final List ALL_SUITES = new ArrayList(SUITE_CAPACITY);

	/** List of cipher suites registered as eligible for the supported lists. */
	private static final List SUITE_B_ELIGIBLE = new ArrayList(SUITE_CAPACITY / 2);

	/**
	 * One list per tier, filled by the constructor from the tier flags. expandGroups maps SSLV3,
	 * TLS_V1, TLS_V1_1 and TLS_V1_2 to tiers 1 to 4 in that order.
	 */
	private static final List TIER_1_SUITES = new ArrayList(SUITE_CAPACITY);
	private static final List TIER_2_SUITES = new ArrayList(SUITE_CAPACITY);
	private static final List TIER_3_SUITES = new ArrayList(SUITE_CAPACITY);
	private static final List TIER_4_SUITES = new ArrayList(SUITE_CAPACITY);

	/**
	 * Built with tier flags 0, so it is in no tier list and expandGroups never offers it.
	 */
	public static final CipherSuite3 NULL_SUITE;

	public static final CipherSuite3 RENEGOTIATION_SUITE;

	/** List of anonymous cipher suites. */
	public static final List ANONYMOUS_SUITES = new ArrayList(SUITE_CAPACITY / 6);

	/** List of FIPS 140 compliant suites. */
	private static final List FIPS_SUITES = new ArrayList();

	/**
	 * The Suite B lists are filled at the end of the static block from six ECDHE_ECDSA suites.
	 * Each name gives the level order and the enforcement level.
	 */
	private static final List SUITE_B_192_128_STRICT = new ArrayList();

	private static final List SUITE_B_128_192_STRICT = new ArrayList();

	private static final List SUITE_B_128_192_PREFERRED = new ArrayList();

	private static final List SUITE_B_192_128_PREFERRED = new ArrayList();

	private static final List SUITE_B_128_PREFERRED = new ArrayList();

	private static final List SUITE_B_192_PREFERRED = new ArrayList();

	private static final List SUITE_B_128_STRICT = new ArrayList();

	private static final List SUITE_B_192_STRICT = new ArrayList();

	private static final List SUITE_B_192_128_LENIENT = new ArrayList();

	private static final List SUITE_B_128_192_LENIENT = new ArrayList();

	private static final List SUITE_B_128_LENIENT = new ArrayList();

	private static final List SUITE_B_192_LENIENT = new ArrayList();

	/**
	 * Each holds one suite, filled in the static block, and is used by isEcdsaAes128CbcSha and
	 * isEcdsaAes256CbcSha.
	 */
	private static final List ECDSA_AES128_CBC_SHA_SUITES = new ArrayList();

	private static final List ECDSA_AES256_CBC_SHA_SUITES = new ArrayList();

	/** List of cipher suites requiring TLS 1.2. */
	private static final List TLS12_SUITES = new ArrayList(SUITE_CAPACITY / 6);

	/** The priority ordering of cipher suites. */
	private int PRIORITY;

	/** The wire code of this cipher suite as an integer lookup key. */
	private Integer ID;

	/** The SSL v3 wire code of this cipher suite (2 bytes). */
	private byte[] WIRE_CODE;

	/** The SSL v3 name of this cipher suite. */
	private String NAME;

	/** The key exchange algorithm used with this cipher suite. */
	private CipherSuite2 KEY_EXCHANGE;

	/** The authentication algorithm of this cipher suite (e.g.: RSA, DSA, ECDSA), or null for anonymous suites. */
	private String AUTHENTICATION;

	/** Whether the key exchange algorithm this cipher suite uses is ephemeral (e.g.: DH, EDH) or not (e.g.: RSA). */
	private boolean EPHEMERAL;

	/** Whether the key exchange algorithm this cipher suite uses is anonymous or not. */
	private boolean ANONYMOUS;

	/** Whether the key exchange algorithm this cipher suite uses is for export or not. */
	private boolean EXPORT;

	/** The cipher transform & parameters that make up this suite's bulk cipher. */
	private BulkCipherSpec BULK_CIPHER;

	/** The hash algorithm used by this cipher suite when used in MAC calculations. */
	private HashAlgorithm MAC;

	/** Whether this cipher suite requires TLS 1.2. */
	private boolean requiresTls12;

	/** The legacy flag of this cipher suite. */
	private boolean LEGACY;

	/** Flags indicating which tiers this suite is a member of. */
	private int TIER_FLAGS;

	/**
	 * Private constructor.
	 * <p>
	 * This constructor initializes all the fields for this class and adds the suite to the tier lists given by
	 * <code>tierFlags</code>.
	 * </p>
	 */
	private CipherSuite3(int tierFlags, int priority, byte[] wireCode, String name, CipherSuite2 keyExchange, String authentication, BulkCipherSpec bulkCipher, HashAlgorithm mac, boolean ephemeral, boolean anonymous, boolean export,
			boolean requiresTls12, boolean legacy) {
		// Fields are set first, then tier membership. The contains checks compare by wire code
		// through equals, so a second suite built with a wire code already in use never enters a
		// tier list twice.
		TIER_FLAGS = tierFlags;
		this.PRIORITY = priority;
		this.ID = ByteUtil.toInteger(wireCode);
		// The wire code is copied in and again in getWireCode, so callers cannot change the stored
		// bytes.
		this.WIRE_CODE = ArrayCopies.cloneBytes(wireCode);
		this.NAME = name;
		this.KEY_EXCHANGE = keyExchange;
		this.AUTHENTICATION = authentication;
		this.MAC = mac;
		this.EPHEMERAL = ephemeral;
		this.ANONYMOUS = anonymous;
		this.EXPORT = export;
		this.BULK_CIPHER = bulkCipher;
		this.requiresTls12 = requiresTls12;
		this.LEGACY = legacy;

		if ((tierFlags & TIER_1_FLAG) == TIER_1_FLAG && !TIER_1_SUITES.contains(this)) {
			TIER_1_SUITES.add(this);
		}

		// (tierFlags >> 1) & TIER_1_FLAG tests the same bit as tierFlags & TIER_2_FLAG, and
		// likewise >> 2 tests tier 3 and >> 3 tests tier 4. Example: 0x0E puts a suite in lists 2,
		// 3 and 4 but not in list 1.
		if (((tierFlags >> 1) & TIER_1_FLAG) != 0 && !CipherSuite3.TIER_2_SUITES.contains(this)) {
			CipherSuite3.TIER_2_SUITES.add(this);
		}

		if (((tierFlags >> 2) & TIER_1_FLAG) != 0 && !TIER_3_SUITES.contains(this)) {
			TIER_3_SUITES.add(this);
		}

		if (((tierFlags >> 3) & TIER_1_FLAG) != 0 && !TIER_4_SUITES.contains(this)) {
			TIER_4_SUITES.add(this);
		}
	}

	/**
	 * Returns the MAC length of this algorithm.
	 * 
	 * @return The MAC length of this cipher suite.
	 */
	public int getMacLength() {
		return MAC.getDigestLength();
	}

	/**
	 * Return the IV length of this cipher suite in bytes.
	 * 
	 * @return The IV length of this cipher suite in bytes.
	 */
	public int getIvLength() {
		return BULK_CIPHER.getIvSize();
	}

	/**
	 * Return a copy of the wire code (cipher suite ID) of this ciphersuite in bytes.
	 * 
	 * @return The wire code (cipher suite ID) of this ciphersuite in bytes.
	 */
	public byte[] getWireCode() {
		return ArrayCopies.cloneBytes(WIRE_CODE);
	}

	/**
	 * Return the name of this cipher suite.
	 * 
	 * @return The name of this cipher suite.
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Return the key exchange algorithm used by this cipher suite. For the NULL suites, the NULL value is returned.
	 * 
	 * @return The key exchange algorithm used by this cipher suite.
	 */
	public CipherSuite2 getKeyExchange() {
		return KEY_EXCHANGE;
	}

	/**
	 * Return the type of authentication this cipher suite uses, or null for anonymous suites.
	 * 
	 * @return The type of authentication this cipher suite supports.
	 */
	public String getAuthentication() {
		return AUTHENTICATION;
	}

	/**
	 * Return the (bulk) cipher transformation used by this cipher suite.
	 * 
	 * @return The (bulk) cipher transformation used by this cipher suite.
	 */
	public String getCipherName() {
		return BULK_CIPHER.getTransformation();
	}

	public int getKeyBits() {
		return BULK_CIPHER.getKeyBits();
	}

	public int getKeyLength() {
		return BULK_CIPHER.getKeySize();
	}

	/**
	 * Return the name of the MAC algorithm used by this cipher suite.
	 * 
	 * @return The name of the MAC algorithm used by this cipher suite.
	 */
	public String getMacName() {
		return MAC.getName();
	}

	/**
	 * Return the name of the HMAC algorithm used by this cipher suite.
	 * 
	 * @return The MAC algorithm name prefixed with "Hmac".
	 */
	public String getHmacName() {
		return "Hmac" + MAC.getName();
	}

	/**
	 * Get whether this cipher suite uses ephemeral key exchange algorithms or not (e.g.: DSA, RSA versus EDH, DHE etc...)
	 * 
	 * @return true if the key exchange algorithm used by this cipher suite is ephemeral in nature.
	 */
	public boolean isEphemeral() {
		return EPHEMERAL;
	}

	/**
	 * Get whether this is an ANONYMOUS cipher suite, using unauthenticated key agreement.
	 * 
	 * @return true if the key exchange algorithm used by this cipher suite is anonymous in nature.
	 */
	public boolean isAnonymous() {
		return ANONYMOUS;
	}

	/**
	 * Get whether this is an EXPORT cipher suite, using 40 bit keys
	 * 
	 * @return true if the key exchange algorithm used by this cipher suite is export in nature.
	 */
	public boolean isExport() {
		return EXPORT;
	}

	/**
	 * Set only for the GCM suites in the table. register also adds these suites to TLS12_SUITES.
	 */
	public boolean requiresTls12() {
		return requiresTls12;
	}

	/**
	 * Returns the legacy flag of this cipher suite.
	 * 
	 * @return true if this cipher suite is flagged as legacy.
	 */
	public boolean isLegacy() {
		// Legacy is true for the elliptic-curve suites in the table and false for the finite-field
		// DH and RSA suites. containsLegacy relies on this flag.
		return LEGACY;
	}

	public boolean isInTier1() {
		// Example: TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG is 0x0E, and 0x0E & 0x01 is 0, so such
		// a suite is not in tier 1.
		return (TIER_FLAGS & TIER_1_FLAG) > 0;
	}

	public boolean isInTier2() {
		return (TIER_FLAGS & TIER_2_FLAG) > 0;
	}

	public boolean isInTier3() {
		return (TIER_FLAGS & TIER_3_FLAG) > 0;
	}

	public boolean isInTier4() {
		return (TIER_FLAGS & TIER_4_FLAG) > 0;
	}

	/**
	 * Returns whether this suite is in the preferred Suite B list for 128 and 192 bit security.
	 * 
	 * @return boolean
	 */
	public boolean isSuiteB128And192Preferred() {
		// Membership goes through equals, so any suite with the same wire code matches. This list
		// holds all six Suite B suites.
		return SUITE_B_128_192_PREFERRED.contains(this);
	}

	public boolean isSuiteB128Preferred() {
		return SUITE_B_128_PREFERRED.contains(this);
	}

	public boolean isSuiteB192Preferred() {
		return SUITE_B_192_PREFERRED.contains(this);
	}

	public boolean isEcdsaAes128CbcSha() {
		return ECDSA_AES128_CBC_SHA_SUITES.contains(this);
	}

	public boolean isEcdsaAes256CbcSha() {
		return ECDSA_AES256_CBC_SHA_SUITES.contains(this);
	}

	public boolean isSuiteB128Strict() {
		return SUITE_B_128_STRICT.contains(this);
	}

	public boolean isSuiteB192Strict() {
		return SUITE_B_192_STRICT.contains(this);
	}
	/**
	 * Compare two cipher suites by their priority ordering; suites with a higher priority sort first.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Returns the other priority minus this one, so sorting puts the higher priority first.
		// Example: this 119 against other 118 gives -1, so this sorts ahead. Priorities are
		// counted down from SUITE_CAPACITY, so the difference stays small.
		return ((CipherSuite3) o).PRIORITY - PRIORITY;
	}

	/**
	 * Returns the short name of the cipher suite, which is identical to {@link #getName()}.
	 * 
	 * @return The short name of the cipher suite, which is identical to {@link #getName()}.
	 */
	@Override
	public String toString() {
		return NAME;
	}

	/**
	 * Convert a list of wire codes (byte arrays) to cipher suites (object instances). Unknown wire codes are not added
	 * to the return list; no errors will be thrown.
	 * 
	 * @param wireCodes
	 *            The wire codes to convert to list of cipher suites
	 * @return The list of converted cipher suites, in the order specified by wireCodes. Unknown suites are ignored.
	 */
	public static List fromWireCodes(byte[][] wireCodes) {

		// The result keeps the order of wireCodes and keeps duplicates, unlike fromNames. Null and
		// unknown codes are dropped.
		List list = new ArrayList(wireCodes.length);

		for (int i = 0; i < wireCodes.length; i++) {
			CipherSuite3 cs = fromWireCode(wireCodes[i]);
			if (cs != null) {
				list.add(cs);
			} else if (Debug.verbose) {
				Debug.println("Filtering out unknown cipher suite:", wireCodes[i], true);
			}
		}

		return list;
	}

	/**
	 * Converts a list of cipher suite names into a List of cipher suite objects based on the names that are known to
	 * this provider. Unknown names are ignored.
	 * 
	 * @param suiteNames
	 *            The cipher suite names for which corresponding CipherSuite objects shall be returned.
	 * @return The list of constructed {@link CipherSuite3} objects. The order of the resulting list corresponds exactly
	 *         the order of the names in <code>suiteNames</code>, duplicates are removed.
	 */
	public static List fromNames(String[] suiteNames) {
		// Names are matched ignoring case. A null entry in suiteNames fails with
		// NullPointerException from fromName.
		List list = new ArrayList(suiteNames.length);
		for (int i = 0; i < suiteNames.length; i++) {
			CipherSuite3 cs = CipherSuite3.fromName(suiteNames[i]);
			if (cs == null) {
				continue;
			}
			// Duplicates are found by wire code, so two names registered for one code, such as the
			// DES40 and DES_40 spellings, give one entry.
			if (!list.contains(cs)) {
				list.add(cs);
			}
		}
		return list;
	}

	/**
	 * Returns the first cipher suite from <code>list1</code> that is also contained in <code>list2</code>. Anonymous
	 * suites can optionally be filtered out.
	 * 
	 * @param list1
	 *            the suites to search, in order of preference.
	 * @param list2
	 *            the suites that are accepted.
	 * @param filterAnonymous
	 *            whether anonymous suites shall be skipped.
	 * @return <code>null</code> in case no intersection is existing.
	 */
	public static CipherSuite3 selectFirstSupported(List list1, List list2, boolean filterAnonymous) {
		// The first match in list1's order wins, so list1 sets the preference. Null entries are
		// skipped.
		for (Iterator iter = list1.iterator(); iter.hasNext();) {
			CipherSuite3 toCheck = (CipherSuite3) iter.next();
			if (toCheck == null) {
				continue;
			}
			if (list2.contains(toCheck) && (!filterAnonymous || !toCheck.isAnonymous())) {
				return toCheck;
			}
		}
		return null;
	}

	/**
	 * Convert a list of cipher suites into a byte array of wire codes. The byte array returned will always be 2 times
	 * larger than the list.
	 * 
	 * @param list
	 *            The cipher suites to convert to byte array.
	 * @return The converted byte array.
	 */
	public static byte[] toWireCodes(List list) {
		// Each suite takes two bytes at index 2*i. A null entry leaves its two bytes zero.
		// Example: three suites give 6 bytes.
		byte[] wireCodes = new byte[2 * list.size()];
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null) {
				System.arraycopy(((CipherSuite3) list.get(i)).WIRE_CODE, 0, wireCodes, 2 * i, 2);
			}
		}
		return wireCodes;
	}

	/**
	 * Determine if the list contains at least one legacy cipher suite.
	 * 
	 * @param list
	 *            the list of cipher suites.
	 * @return true if the list contains at least one legacy cipher suite.
	 */
	public static boolean containsLegacy(List list) {

		// Null entries are skipped, and one legacy suite is enough to return true.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null && ((CipherSuite3) list.get(i)).isLegacy()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Registers a cipher suite.
	 * <p>
	 * If a suite with the same wire code is already registered, only the name is mapped to the existing suite.
	 * </p>
	 * 
	 * @param suite
	 *            the suite to register.
	 * @param isFipsEligible
	 *            whether or not the suite is to be registered as FIPS eligible.
	 * @param isBEligible
	 *            whether or not the suite is to be added to the eligible list.
	 */
	private static void register(CipherSuite3 suite, boolean isFipsEligible, boolean isBEligible) {
		// The first registration of a wire code wins. A later suite with the same code only adds
		// its upper-cased name as an alias and joins none of the lists below. Its priority from
		// --n is still used up.
		CipherSuite3 previous = (CipherSuite3) BY_ID.get(suite.ID);
		if (previous != null) {
			BY_NAME.put(suite.NAME.toUpperCase(), previous);
			return;
		}

		// Names are stored upper-cased so that fromName can match any case.
		BY_NAME.put(suite.NAME.toUpperCase(), suite);
		BY_ID.put(suite.ID, suite);

		if (isBEligible) {
			SUITE_B_ELIGIBLE.add(suite);
		}

		if (isFipsEligible) {
			FIPS_SUITES.add(suite);
		}

		ALL_SUITES.add(suite);
		if (suite.ANONYMOUS) {
			ANONYMOUS_SUITES.add(suite);
		}

		if (suite.requiresTls12) {
			TLS12_SUITES.add(suite);
		}
	}

	/**
	 * Collects the suites of all tiers contained in <code>allowed</code>, sorted by priority.
	 */
	public static List expandGroups(List allowed) {
		// The set removes suites that belong to several tiers, with equality by wire code.
		// Elements other than the four protocol versions are ignored. Sorting then puts the
		// highest priority first.
		Set set = new HashSet(SUITE_CAPACITY);
		// accumulate
		for (Iterator it = allowed.iterator(); it.hasNext();) {
			Object next = it.next();
			if (next == ProtocolVersion.SSLV3) {
				set.addAll(TIER_1_SUITES);
			} else if (next == ProtocolVersion.TLS_V1) {
				set.addAll(TIER_2_SUITES);
			} else if (next == ProtocolVersion.TLS_V1_1) {
				set.addAll(TIER_3_SUITES);
			} else if (next == ProtocolVersion.TLS_V1_2) {
				set.addAll(TIER_4_SUITES);
			}
		}
		// create final list
		ArrayList cs = new ArrayList(set);
		Collections.sort(cs);
		return cs;
	}

	/**
	 * Returns the supported suites for the given modes; in preferred Suite B mode only the preferred Suite B list.
	 */
	public static List getSupportedForMode(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
		// suiteBMode must be non-null, since its enforcement level is read before anything else.
		boolean preferred = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED;
		// In preferred Suite B mode, the shared static list itself is returned rather than a copy,
		// so callers must not change it.
		if (SuiteBSupport.isActive(suiteBMode) && preferred) {
			SuiteBMode.SecurityLevel minBits = suiteBMode.getSecurityLevel();
			if (minBits == SuiteBMode.SecurityLevel.LEVEL_128) {
				return SUITE_B_128_PREFERRED;
			} else if (minBits == SuiteBMode.SecurityLevel.LEVEL_192) {
				return SUITE_B_192_PREFERRED;
			} else if (minBits == SuiteBMode.SecurityLevel.LEVEL_128_AND_192) {
				return SUITE_B_128_192_PREFERRED;
			} else {
				return SUITE_B_192_128_PREFERRED;
			}
		} else {
			// This branch runs whenever preferred Suite B is not active. Suites registered with
			// isBEligible false therefore never appear in the result. The order follows the
			// candidate list.
			List r = new ArrayList(getCandidates(fipsMode, suiteBMode));
			r.retainAll(SUITE_B_ELIGIBLE);
			return r;
		}
	}

	/**
	 * Returns the suites of the allowed tiers that are supported for the given modes.
	 */
	public static List filterSupported(FIPS140Mode fipsMode, SuiteBMode suiteBMode, List allowed) {
		// The result keeps the priority order from expandGroups and holds only the suites that are
		// also candidates for the modes.
		List candidates = getSupportedForMode(fipsMode, suiteBMode);
		List ecsSuites = new ArrayList(expandGroups(allowed));
		ecsSuites.retainAll(candidates);
		return ecsSuites;
	}

	/**
	 * Returns the cipher suite with matching wire code.
	 * 
	 * @param code
	 *            the wire code.
	 * @return the suite or null.
	 */
	public static CipherSuite3 fromWireCode(byte[] code) {
		if (code == null) {
			return null;
		}
		// An unknown code gives null, just as a null code does.
		return (CipherSuite3) BY_ID.get(ByteUtil.toInteger(code));
	}

	/**
	 * Returns the cipher suite with matching name.
	 * 
	 * @param name
	 *            the suite name.
	 * @return the suite or null.
	 */
	public static CipherSuite3 fromName(String name) {
		// name must be non-null. Aliases map to the suite first registered with that wire code.
		return (CipherSuite3) BY_NAME.get(name.toUpperCase());
	}

	/**
	 * Returns the list of suite candidates. Depending on the set FIPS140 and Suite B mode, the returned list will be a
	 * subset of all supported cipher suites defined by this class.
	 * 
	 * @return the list of {@link CipherSuite3} objects.
	 */
	public static List getCandidates(FIPS140Mode fipsMode, SuiteBMode bMode) {
		boolean isFipsMode = FIPS140Mode.isFIPSMode(fipsMode);
		// Without a Suite B mode, only the FIPS setting decides between the two lists.
		if (bMode == null) {
			return isFipsMode ? FIPS_SUITES : ALL_SUITES;
		}
		// Each Suite B level picks its strict or lenient list, and the FIPS setting plays no part
		// there. Any other level, such as NONE, falls through to the FIPS choice below.
		switch (bMode.getSecurityLevel()) {
		case LEVEL_128_AND_192:
			return bMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_192_STRICT : SUITE_B_128_192_LENIENT;
		case LEVEL_192_AND_128:
			return bMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_128_STRICT : SUITE_B_192_128_LENIENT;
		case LEVEL_128:
			return bMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT : SUITE_B_128_LENIENT;
		case LEVEL_192:
			return bMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT : SUITE_B_192_LENIENT;
		}
		return isFipsMode ? FIPS_SUITES : ALL_SUITES;
	}

	/**
	 * Returns the intersection of the cipher suites in both lists. Resulting instances are a reference subset (by
	 * identity) of the suites in <code>one</code> and <code>two</code>. The order of cipher suites in the result remains
	 * as in <code>one</code>.
	 * 
	 * @param one
	 *            for example, the proposals of the client.
	 * @param two
	 *            for example list of available server suites.
	 * @return intersection, might be empty but never <code>null</code>
	 */
	public static List intersect(List one, List two) {
		// retainAll works on a copy, so the order of one is kept and both arguments are left
		// unchanged.
		List intersection = new ArrayList(one);
		intersection.retainAll(two);
		return intersection;
	}

	/**
	 * Returns the highest tier of the suite whose level is not above <code>version</code>.
	 * 
	 * @param suite
	 *            the cipher suite.
	 * @param version
	 *            the level to compare the tiers against.
	 * @return the tier, or null if none matches.
	 */
	public static ProtocolVersion getRequiredTier(CipherSuite3 suite, int version) {
		// Tiers are checked from highest down, and the first whose version code is not above
		// version is returned. Example: a suite in tiers 1 to 3 never returns TLS_V1_2, since it
		// lacks tier 4, so TLS_V1_1 is checked next.
		if (suite.isInTier4() && version >= ProtocolVersion.TLS_V1_2.getCode()) {
			return ProtocolVersion.TLS_V1_2;
		} else if (suite.isInTier3() && version >= ProtocolVersion.TLS_V1_1.getCode()) {
			return ProtocolVersion.TLS_V1_1;
		} else if (suite.isInTier2() && version >= ProtocolVersion.TLS_V1.getCode()) {
			return ProtocolVersion.TLS_V1;
		} else if (suite.isInTier1() && version >= ProtocolVersion.SSLV3.getCode()) {
			return ProtocolVersion.SSLV3;
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Equality and hash rest only on the wire code, so suites sharing a code are
		// interchangeable in sets, maps and list lookups.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CipherSuite3 other = (CipherSuite3) obj;
		if (ID == null) {
			if (other.ID != null)
				return false;
		} else if (!ID.equals(other.ID))
			return false;
		return true;
	}

	/**
	 * Checks that the allowed suites match the Suite B list of the given mode; throws IllegalArgumentException if not.
	 */
	public static void validateSuiteB(SuiteBMode suiteBMode, List allowed) {
		// A null mode or level NONE accepts any list.
		if (suiteBMode != null && suiteBMode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE) {
			List compName = null;
			// i is the length of the prefix compared in preferred mode. It is 3 for a single level
			// and 6 for combined levels, the sizes of the preferred lists. Strict mode compares
			// whole lists, so i is not used there.
			int i = 0;
			switch (suiteBMode.getSecurityLevel()) {
			case LEVEL_128:
				compName = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT : SUITE_B_128_PREFERRED;
				i = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;
				break;
			case LEVEL_192:
				compName = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT : SUITE_B_192_PREFERRED;
				i = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;
				break;
			case LEVEL_128_AND_192:
				compName = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_192_STRICT : SUITE_B_128_192_PREFERRED;
				i = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;
				break;
			case LEVEL_192_AND_128:
				compName = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_128_STRICT : SUITE_B_192_128_PREFERRED;
				i = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;
				break;
			}
			if (compName != null) {
				if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
					// Strict mode requires allowed to equal the list exactly, in the same order.
					if (!compName.equals(allowed)) {
						throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
					}
				} else {
					// Preferred mode requires only that allowed starts with the preferred list in
					// its order, and more suites may follow. A null or shorter list fails.
					List suite = (allowed == null) || (allowed.size() < i) ? null : allowed.subList(0, i);
					if (!compName.equals(suite)) {
						throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
					}
				}
			}
		}
	}

	static {

		// Tier flags 0 and priority 0 put these two suites in no tier and after every counted-down
		// suite in sort order.
		NULL_SUITE = new CipherSuite3(0, 0, new byte[] { 0x00, 0x00 }, "SSL_NULL_WITH_NULL_NULL", CipherSuite2.NULL, null, BulkCipherSpec.NULL_CIPHER, HashAlgorithm.NULL_HASH, false, false, false, false, false);

		RENEGOTIATION_SUITE = new CipherSuite3(0, 0, new byte[] { 0x00, (byte) 0xFF }, "TLS_RENEGO_PROTECTION_REQUEST", CipherSuite2.NULL, null, BulkCipherSpec.NULL_CIPHER, HashAlgorithm.NULL_HASH, false, false, false, false, false);
		
		// Priorities count down from SUITE_CAPACITY: the first --n gives 119, the next 118, and so
		// on. Registration order is therefore preference order, and all stay above 0 as long as
		// fewer than 120 suites are registered.
		int n = SUITE_CAPACITY;

		// The last five constructor flags are ephemeral, anonymous, export, requiresTls12 and
		// legacy. The two register flags are FIPS eligibility and Suite B list eligibility.
		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2C }, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, true, false, false, true, true),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x24 }, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA384_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0A }, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x30 }, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, true, false, false, true, true),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x28 }, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA384_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x14 }, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true), true,
				true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2E }, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, false, false, true, true), true,
				false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x26 }, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA384_HASH, false, false, false, false, true), true,
				false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x05 }, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true), true,
				false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x32 }, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, false, false, true, true), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2A }, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA384_HASH, false, false, false, false, true), true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0F }, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true), true,
				false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2B }, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, true, false, false, true, true), true,
				true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x23 }, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x09 }, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2F }, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, true, false, false, true, true), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x27 }, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, true), true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x13 }, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x2D }, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, false, false, true, true), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x25 }, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x04 }, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x31 }, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, false, false, true, true), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x29 }, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, true), true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0E }, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true), true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x08 }, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x12 }, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x03 }, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0D }, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, true), true,
				false);

		// RC4, export and MD5-based suites are all registered as not FIPS eligible, so FIPS_SUITES
		// never holds them.
		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x07 }, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				false, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x11 }, "TLS_ECDHE_RSA_WITH_RC4_128_SHA", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				false, true);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x02 }, "TLS_ECDH_ECDSA_WITH_RC4_128_SHA", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, false, false, false, false, true),
				false, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0C }, "TLS_ECDH_RSA_WITH_RC4_128_SHA", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, false, false, false, false, true), false,
				false);

		// From here on come the finite-field DH and RSA suites, all with legacy false.
		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x9F }, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, true, false, false, true, false), true,
				true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA3 }, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, true, false, false, true, false), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x6B }, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x6A }, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x39 }, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x38 }, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x9D }, "TLS_RSA_WITH_AES_256_GCM_SHA384", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, false, false, true, false), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA5 }, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, false, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3D }, "TLS_RSA_WITH_AES_256_CBC_SHA256", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA1 }, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, false, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x68 }, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x35 }, "TLS_RSA_WITH_AES_256_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x69 }, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x37 }, "TLS_DH_RSA_WITH_AES_256_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x36 }, "TLS_DH_DSS_WITH_AES_256_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x9E }, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, true, false, false, true, false), true,
				true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA2 }, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, true, false, false, true, false), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x67 }, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x40 }, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, true, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x33 }, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x32 }, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x9C }, "TLS_RSA_WITH_AES_128_GCM_SHA256", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, false, false, true, false), true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3C }, "TLS_RSA_WITH_AES_128_CBC_SHA256", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x2F }, "TLS_RSA_WITH_AES_128_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA0 }, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, false, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA4 }, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, false, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3F }, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3E }, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x31 }, "TLS_DH_RSA_WITH_AES_128_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x30 }, "TLS_DH_DSS_WITH_AES_128_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x16 }, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x13 }, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0A }, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x10 }, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0D }, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x05 }, "SSL_RSA_WITH_RC4_128_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, false, false, false, false, false), false, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x04 }, "SSL_RSA_WITH_RC4_128_MD5", CipherSuite2.RSA, "RSA", BulkCipherSpec.RC4_128, HashAlgorithm.MD5_HASH, false, false, false, false, false), false, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x15 }, "SSL_DHE_RSA_WITH_DES_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false), true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x12 }, "SSL_DHE_DSS_WITH_DES_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, false, false, false), true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x09 }, "SSL_RSA_WITH_DES_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false), true, true);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0C }, "SSL_DH_DSS_WITH_DES_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0F }, "SSL_DH_RSA_WITH_DES_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, false, false, false), true, false);

		// This suite and the next share a wire code. Only the first is registered, and the second
		// name becomes an alias for it. The same holds for each DES40 and DES_40 pair below.
		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x14 }, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x14 }, "SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.DHE_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x11 }, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x11 }, "SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.DHE_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, true, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x08 }, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x08 }, "SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0E }, "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0E }, "SSL_DH_RSA_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.DH_RSA, "RSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0B }, "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x0B }, "SSL_DH_DSS_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.DH_DSS, "DSA", BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x03 }, "SSL_RSA_EXPORT_WITH_RC4_40_MD5", CipherSuite2.RSA, "RSA", BulkCipherSpec.RC4_128, HashAlgorithm.MD5_HASH, false, false, true, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x06 }, "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", CipherSuite2.RSA, "RSA", BulkCipherSpec.RC2_CBC, HashAlgorithm.MD5_HASH, false, false, true, false, false), false, false);

		// Anonymous suites have null authentication and the anonymous flag set, so register also
		// adds them to ANONYMOUS_SUITES.
		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x19 }, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA", CipherSuite2.ECDH_ANON, null, BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA7 }, "TLS_DH_anon_WITH_AES_256_GCM_SHA384", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_256_GCM, HashAlgorithm.SHA384_HASH, false, true, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x6D }, "TLS_DH_anon_WITH_AES_256_CBC_SHA256", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA256_HASH, false, true, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3A }, "TLS_DH_anon_WITH_AES_256_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_256_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x18 }, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", CipherSuite2.ECDH_ANON, null, BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0xA6 }, "TLS_DH_anon_WITH_AES_128_GCM_SHA256", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_128_GCM, HashAlgorithm.SHA256_HASH, false, true, false, true, false), true, false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x6C }, "TLS_DH_anon_WITH_AES_128_CBC_SHA256", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA256_HASH, false, true, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x34 }, "TLS_DH_anon_WITH_AES_128_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.AES_128_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, false),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x17 }, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", CipherSuite2.ECDH_ANON, null, BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x1B }, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.DESEDE_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, false), true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x16 }, "TLS_ECDH_anon_WITH_RC4_128_SHA", CipherSuite2.ECDH_ANON, null, BulkCipherSpec.RC4_128, HashAlgorithm.SHA1_HASH, false, true, false, false, true), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x18 }, "SSL_DH_anon_WITH_RC4_128_MD5", CipherSuite2.DH_ANON, null, BulkCipherSpec.RC4_128, HashAlgorithm.MD5_HASH, false, true, false, false, false), false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x1A }, "SSL_DH_anon_WITH_DES_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, true, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x19 }, "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, true, true, false, false),
				false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x19 }, "SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA", CipherSuite2.DH_ANON, null, BulkCipherSpec.DES_CBC, HashAlgorithm.SHA1_HASH, false, true, true, false, false),
				false, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x17 }, "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", CipherSuite2.DH_ANON, null, BulkCipherSpec.RC4_128, HashAlgorithm.MD5_HASH, false, true, true, false, false),
				false, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x06 }, "TLS_ECDHE_ECDSA_WITH_NULL_SHA", CipherSuite2.ECDHE_ECDSA, "ECDSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x10 }, "TLS_ECDHE_RSA_WITH_NULL_SHA", CipherSuite2.ECDHE_RSA, "RSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, true, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x01 }, "TLS_ECDH_ECDSA_WITH_NULL_SHA", CipherSuite2.ECDH_ECDSA, "ECDSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, false, false, false, false, true),
				true, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x0B }, "TLS_ECDH_RSA_WITH_NULL_SHA", CipherSuite2.ECDH_RSA, "RSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, false, false, false, false, true), true,
				false);

		register(new CipherSuite3(TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x3B }, "TLS_RSA_WITH_NULL_SHA256", CipherSuite2.RSA, "RSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA256_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x02 }, "SSL_RSA_WITH_NULL_SHA", CipherSuite2.RSA, "RSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, false, false, false, false, false), true, false);

		register(new CipherSuite3(TIER_1_FLAG | TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0x00, (byte) 0x01 }, "SSL_RSA_WITH_NULL_MD5", CipherSuite2.RSA, "RSA", BulkCipherSpec.NULL_CIPHER, HashAlgorithm.MD5_HASH, false, false, false, false, false), false, false);

		register(new CipherSuite3(TIER_2_FLAG | TIER_3_FLAG | TIER_4_FLAG, --n, new byte[] { (byte) 0xC0, (byte) 0x15 }, "TLS_ECDH_anon_WITH_NULL_SHA", CipherSuite2.ECDH_ANON, null, BulkCipherSpec.NULL_CIPHER, HashAlgorithm.SHA1_HASH, false, true, false, false, true),
				true, false);

		// Registered last, so these two sit at the end of ALL_SUITES and of every lenient list
		// built from it.
		register(NULL_SUITE, false, false);

		register(RENEGOTIATION_SUITE, false, false);

		// Suite B lists, built from the ECDHE_ECDSA suites
		CipherSuite3 e384 = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
		// These lookups rely on every suite above being registered already. Run any earlier, they
		// would return null.
		CipherSuite3 ec384 = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
		CipherSuite3 e256 = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
		CipherSuite3 ec256 = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
		CipherSuite3 ec226a = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
		CipherSuite3 ec216a = CipherSuite3.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");

		ECDSA_AES256_CBC_SHA_SUITES.add(ec226a);
		ECDSA_AES128_CBC_SHA_SUITES.add(ec216a);

		// The 192/128 strict list leads with the SHA384 suites and the 128/192 list with the
		// SHA256 suites. The preferred lists add the matching AES CBC SHA suite after each pair.
		CipherSuite3[] eusb_192_128 = { e384, ec384, e256, ec256 };
		CipherSuite3[] eusb_strict_128_192 = { e256, ec256, e384, ec384 };

		CipherSuite3[] eusb_128_192 = { e256, ec256, ec216a };
		CipherSuite3[] eusb_192_128_2 = { e384, ec384, ec226a };

		CipherSuite3[] eusb_128_2 = { e256, ec256, ec216a, e384, ec384, ec226a };
		CipherSuite3[] eusb_192_2 = { e384, ec384, ec226a, e256, ec256, ec216a };
		CipherSuite3[] eusb_128 = new CipherSuite3[] { e256, ec256 };
		CipherSuite3[] eusb_192 = new CipherSuite3[] { e384, ec384 };

		SUITE_B_192_128_STRICT.addAll(Arrays.asList(eusb_192_128));
		SUITE_B_128_192_STRICT.addAll(Arrays.asList(eusb_strict_128_192));
		SUITE_B_128_STRICT.addAll(Arrays.asList(eusb_128));
		SUITE_B_192_STRICT.addAll(Arrays.asList(eusb_192));
		// The array names cross over: eusb_128_2 fills SUITE_B_128_192_PREFERRED, and eusb_128_192
		// fills SUITE_B_128_PREFERRED.
		SUITE_B_128_192_PREFERRED.addAll(Arrays.asList(eusb_128_2));
		SUITE_B_192_128_PREFERRED.addAll(Arrays.asList(eusb_192_2));
		SUITE_B_128_PREFERRED.addAll(Arrays.asList(eusb_128_192));
		SUITE_B_192_PREFERRED.addAll(Arrays.asList(eusb_192_128_2));

		// Each lenient list puts its preferred suites first, then every other registered suite in
		// ALL_SUITES order, so no suite is left out and none appears twice.
		List cs = new ArrayList(ALL_SUITES);
		SUITE_B_128_LENIENT.addAll(SUITE_B_128_PREFERRED);
		cs.removeAll(SUITE_B_128_PREFERRED);
		SUITE_B_128_LENIENT.addAll(cs);
		SUITE_B_192_LENIENT.addAll(SUITE_B_192_PREFERRED);
		List rest = new ArrayList(ALL_SUITES);
		rest.removeAll(SUITE_B_192_PREFERRED);
		// SUITE_B_192_LENIENT must take rest before the next line also removes the 128 preferred
		// suites. The combined lenient lists then use the reduced rest, since their preferred part
		// already holds all six.
		SUITE_B_192_LENIENT.addAll(rest);
		rest.removeAll(SUITE_B_128_PREFERRED);
		SUITE_B_192_128_LENIENT.addAll(SUITE_B_192_128_PREFERRED);
		SUITE_B_192_128_LENIENT.addAll(rest);
		SUITE_B_128_192_LENIENT.addAll(SUITE_B_128_192_PREFERRED);
		SUITE_B_128_192_LENIENT.addAll(rest);
	}
}
