/*
 * Builds a fixed registry of SSL and TLS cipher suites when the class loads, then answers lookups
 * and policy questions over it. The static block creates each suite with a descending order value.
 * The constructor files each suite into per-protocol lists from its flag bits. register then
 * indexes it by code and by upper-cased name, and adds it to the all, default, FIPS, anonymous and
 * AEAD lists. After registration, the block builds the Suite B strict, preferred and lenient lists
 * from six suites it looks up by name. Callers turn wire codes or names into suites, pick the
 * allowed suites for a FIPS and Suite B mode and protocol set, choose a protocol, and check a
 * configured Suite B list.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteArrays;
import com.rsa.jsse.engine.util.ByteConversion;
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
 * The instance fields are all final, and equals and hashCode look only at the two-byte code, so
 * suites with the same code are interchangeable in lists and sets. compareTo sorts by descending
 * order value.
 */
public final class CipherSuite2 implements Comparable {
    /**
     * Protocol bits of the flags field. The constructor and the supports methods test these same
     * values as the literals 1, 2, 4 and 8, so flags 14 (2|4|8) means TLS 1.0 through 1.2 but not
     * SSL 3.0.
     */
    private static final int SSL3_FLAG = 1;
    private static final int TLS10_FLAG = 2;
    private static final int TLS11_FLAG = 4;
    private static final int TLS12_FLAG = 8;
    /**
     * Starting point of the order countdown in the static block: the first registered suite gets
     * 119, the next 118, and so on. Registration position therefore decides sort priority.
     */
    private static final int SUITE_COUNT = 120;
    /**
     * Maps the Integer form of a suite's two code bytes to the first suite registered with that
     * code; fromCode reads it.
     */
    private static final Map BY_CODE = new HashMap(120);
    /**
     * Maps upper-cased names to suites. A name whose code was already registered maps to the
     * earlier suite, so lookups ignore case and aliases resolve to one instance.
     */
    private static final Map BY_NAME = new HashMap(120);
    /**
     * Every suite whose code was new when registered, in registration order. candidates returns it
     * outside FIPS and Suite B, and the lenient lists are built from it.
     */
    private static final List ALL_SUITES = new ArrayList(120);
    /**
     * Suites registered with isDefault true. allowedSuites keeps only these unless Suite B
     * preferred enforcement applies.
     */
    private static final List DEFAULT_SUITES = new ArrayList(60);
    /**
     * Per-protocol lists that the constructor fills from the flag bits, in construction order.
     * getSuitesFor merges them and sorts the result again.
     */
    private static final List SSL3_SUITES = new ArrayList(120);
    private static final List TLS10_SUITES = new ArrayList(120);
    private static final List TLS11_SUITES = new ArrayList(120);
    private static final List TLS12_SUITES = new ArrayList(120);
    /**
     * Static fields initialize in textual order, so the per-protocol lists already exist when
     * these two constants run the constructor. With flags 0 and order 0 they join no protocol
     * list. The static block registers them last.
     */
    public static final CipherSuite2 NULL_WITH_NULL_NULL = new CipherSuite2(0, 0, new byte[]{(byte) 0, (byte) 0}, "SSL_NULL_WITH_NULL_NULL", KeyExchangeType.NULL, null, CipherSuite.NULL_SUITE, DigestAlgorithm.NULL, false, false, false, false);
    public static final CipherSuite2 RENEGO_PROTECTION_REQUEST = new CipherSuite2(0, 0, new byte[]{(byte) 0, (byte) -1}, "TLS_RENEGO_PROTECTION_REQUEST", KeyExchangeType.NULL, null, CipherSuite.NULL_SUITE, DigestAlgorithm.NULL, false, false, false, false);
    /**
     * Filled by register with every newly coded suite that has the anonymous flag.
     */
    public static final List ANONYMOUS_SUITES = new ArrayList(20);
    private static final List AEAD_SUITES = new ArrayList(20);
    /**
     * Suites registered with fips true. candidates returns this list in FIPS mode when no Suite B
     * level applies.
     */
    private static final List FIPS_SUITES = new ArrayList();
    /**
     * Suite B lists, filled at the end of the static block from six ECDHE_ECDSA AES suites. The
     * strict lists hold only the GCM and SHA-2 CBC suites; the preferred lists add the SHA-1 CBC
     * ones. The _192_128 lists put the AES-256 suites first, the _128_192 lists the AES-128 ones.
     */
    private static final List STRICT_192_128 = new ArrayList();
    private static final List STRICT_128_192 = new ArrayList();
    private static final List PREFERRED_128_192 = new ArrayList();
    private static final List PREFERRED_192_128 = new ArrayList();
    private static final List PREFERRED_128 = new ArrayList();
    private static final List PREFERRED_192 = new ArrayList();
    private static final List STRICT_128 = new ArrayList();
    private static final List STRICT_192 = new ArrayList();
    /**
     * Each lenient list starts with the matching preferred list, followed by every other
     * registered suite in registration order. candidates returns these for non-strict Suite B
     * enforcement.
     */
    private static final List LENIENT_192_128 = new ArrayList();
    private static final List LENIENT_128_192 = new ArrayList();
    private static final List LENIENT_128 = new ArrayList();
    private static final List LENIENT_192 = new ArrayList();
    /**
     * One-element lists: the ECDHE_ECDSA AES-128 CBC SHA-1 suite here, and the AES-256 one in
     * SHA1_ECDSA_256.
     */
    private static final List SHA1_ECDSA_128 = new ArrayList();
    private static final List SHA1_ECDSA_256 = new ArrayList();
    /**
     * Protocol bit set built from the four flag values above.
     */
    private final int flags;
    /**
     * Integer form of the code bytes. equals, hashCode and the BY_CODE key all depend on this
     * alone.
     */
    private final Integer code;
    private final byte[] codeBytes;
    private final String name;
    private final KeyExchangeType keyExchange;
    private final String authName;
    private final boolean forwardSecret;
    private final boolean anonymous;
    private final CipherSuite cipher;
    private final DigestAlgorithm digest;
    private final boolean aead;
    private final boolean ellipticCurve;
    /**
     * Sort priority; compareTo puts larger values first.
     */
    private final int order;

    /**
     * Private, so every instance comes from the constants or the static block. The constructor
     * only updates the per-protocol lists; the code and name maps and the other lists are filled
     * by register.
     */
    private CipherSuite2(int flags, int order, byte[] code, String name, KeyExchangeType keyExchange, String authName, CipherSuite cipher, DigestAlgorithm digest, boolean forwardSecret, boolean anonymous, boolean aead, boolean ellipticCurve) {
        this.flags = flags;
        this.order = order;
        this.code = ByteConversion.toInteger(code);
        this.codeBytes = ByteArrays.copy(code);
        this.name = name;
        this.keyExchange = keyExchange;
        this.authName = authName;
        this.digest = digest;
        this.forwardSecret = forwardSecret;
        this.anonymous = anonymous;
        this.cipher = cipher;
        this.aead = aead;
        this.ellipticCurve = ellipticCurve;
        // contains calls equals, which compares code, so code is assigned above before these
        // checks run. A suite whose code is already listed for a protocol is not added to that
        // list again.
        if ((flags & 1) != 0 && !SSL3_SUITES.contains(this)) {
            SSL3_SUITES.add(this);
        }

        if ((flags & 2) != 0 && !TLS10_SUITES.contains(this)) {
            TLS10_SUITES.add(this);
        }

        if ((flags & 4) != 0 && !TLS11_SUITES.contains(this)) {
            TLS11_SUITES.add(this);
        }

        if ((flags & 8) != 0 && !TLS12_SUITES.contains(this)) {
            TLS12_SUITES.add(this);
        }

    }

    /**
     * The MAC length, IV size, transformation and key sizes all delegate to the digest or cipher
     * constant given at construction.
     */
    public int getMacLength() {
        return this.digest.getSize();
    }

    public int getIvSize() {
        return this.cipher.getIvSize();
    }

    /**
     * Returns what ByteArrays.copy gives for the stored bytes, not the field itself.
     */
    public byte[] getBytes() {
        return ByteArrays.copy(this.codeBytes);
    }

    public String getName() {
        return this.name;
    }

    public KeyExchangeType getKeyExchange() {
        return this.keyExchange;
    }

    /**
     * Null for the anonymous suites and for the two constants, since they are built with a null
     * authentication name.
     */
    public String getAuthName() {
        return this.authName;
    }

    public String getTransformation() {
        return this.cipher.getTransformation();
    }

    public int getKeyBits() {
        return this.cipher.getKeyBits();
    }

    public int getKeySize() {
        return this.cipher.getKeySize();
    }

    public String getDigestName() {
        return this.digest.getName();
    }

    /**
     * Puts "Hmac" in front of the digest name, which is the form of JCA Mac algorithm names; for
     * example, a digest named SHA256 gives HmacSHA256.
     */
    public String getHmacName() {
        return "Hmac" + this.digest.getName();
    }

    public boolean isForwardSecret() {
        return this.forwardSecret;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public boolean isAead() {
        return this.aead;
    }

    public boolean isEllipticCurve() {
        return this.ellipticCurve;
    }

    /**
     * Each supports method tests one protocol bit. Flags 3, for example, makes supportsSsl3 and
     * supportsTls10 true and the other two false.
     */
    public boolean supportsSsl3() {
        return (this.flags & 1) > 0;
    }

    public boolean supportsTls10() {
        return (this.flags & 2) > 0;
    }

    public boolean supportsTls11() {
        return (this.flags & 4) > 0;
    }

    public boolean supportsTls12() {
        return (this.flags & 8) > 0;
    }

    /**
     * These membership checks use equals, so they compare codes. They only give meaningful answers
     * after the static block has filled the Suite B lists.
     */
    public boolean isPreferred128And192() {
        return PREFERRED_128_192.contains(this);
    }

    public boolean isPreferred128() {
        return PREFERRED_128.contains(this);
    }

    public boolean isPreferred192() {
        return PREFERRED_192.contains(this);
    }

    public boolean isSha1Ecdsa128() {
        return SHA1_ECDSA_128.contains(this);
    }

    public boolean isSha1Ecdsa256() {
        return SHA1_ECDSA_256.contains(this);
    }

    public boolean isStrict128() {
        return STRICT_128.contains(this);
    }

    public boolean isStrict192() {
        return STRICT_192.contains(this);
    }

    /**
     * Reversed ordering: the result is the other suite's order minus this one's. A suite with
     * order 119 therefore sorts before one with 118 (118 - 119 = -1). Orders lie between 0 and
     * 119, so the subtraction cannot overflow. Passing an object of another type throws
     * ClassCastException.
     */
    public int compareTo(Object obj) {
        return ((CipherSuite2) obj).order - this.order;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Maps wire codes to suites in input order and drops codes not in BY_CODE, logging them when
     * verbose. A null entry also maps to null and goes to the same branch. Unlike fromNames,
     * repeated codes are kept.
     */
    public static List fromCodes(byte[][] codes) {
        List suites = new ArrayList(codes.length);

        for (int i = 0; i < codes.length; ++i) {
            CipherSuite2 cs = fromCode(codes[i]);
            if (cs != null) {
                suites.add(cs);
            } else if (Debug.isVerbose()) {
                Debug.println("Filtering out unknown cipher suite:", codes[i], true);
            }
        }

        return suites;
    }

    /**
     * Matches names case-insensitively and keeps only the first occurrence of each suite, so two
     * aliases of one code collapse into one entry. Unknown names are skipped silently. A null name
     * throws NullPointerException inside fromName.
     */
    public static List fromNames(String[] names) {
        List suites = new ArrayList(names.length);

        for (int i = 0; i < names.length; ++i) {
            CipherSuite2 cs = fromName(names[i]);
            if (cs != null && !suites.contains(cs)) {
                suites.add(cs);
            }
        }

        return suites;
    }

    /**
     * Walks suites in the caller's preference order. The inner loop skips null entries; the outer
     * loop skips suites not in allowed, and also anonymous ones when excludeAnonymous is set.
     * Returns the first suite that passes both, or null when none does or suites is empty.
     */
    public static CipherSuite2 selectFirst(List suites, List allowed, boolean excludeAnonymous) {
        Iterator iter = suites.iterator();

        CipherSuite2 cs;
        do {
            do {
                if (!iter.hasNext()) {
                    return null;
                }

                cs = (CipherSuite2) iter.next();
            } while (cs == null);
        } while (!allowed.contains(cs) || excludeAnonymous && cs.isAnonymous());

        return cs;
    }

    /**
     * Writes two bytes per suite at offset 2*i, so list positions are kept: three suites give 6
     * bytes, and the second suite fills bytes 2 and 3. A null entry leaves its two bytes zero
     * instead of shortening the array.
     */
    public static byte[] toCodeBytes(List suites) {
        byte[] codeBytes = new byte[suites.size() * 2];

        for (int i = 0; i < suites.size(); ++i) {
            if (suites.get(i) != null) {
                System.arraycopy(((CipherSuite2) suites.get(i)).codeBytes, 0, codeBytes, i * 2, 2);
            }
        }

        return codeBytes;
    }

    /**
     * Returns true at the first non-null suite with the elliptic-curve flag; an empty or all-null
     * list gives false.
     */
    public static boolean containsEllipticCurve(List suites) {
        for (int i = 0; i < suites.size(); ++i) {
            if (suites.get(i) != null && ((CipherSuite2) suites.get(i)).ellipticCurve) {
                return true;
            }
        }

        return false;
    }

    /**
     * If the code is already in BY_CODE, only the name is added, pointing to the earlier suite,
     * and no list changes. Otherwise the suite becomes the canonical one for its code and joins
     * ALL_SUITES, plus the default, FIPS, anonymous and AEAD lists as its arguments and flags say.
     * The constructor has already placed it in the per-protocol lists.
     */
    private static void register(CipherSuite2 sstCs, boolean fips, boolean isDefault) {
        CipherSuite2 other = (CipherSuite2) BY_CODE.get(sstCs.code);
        if (other != null) {
            BY_NAME.put(sstCs.name.toUpperCase(), other);
        } else {
            BY_NAME.put(sstCs.name.toUpperCase(), sstCs);
            BY_CODE.put(sstCs.code, sstCs);
            if (isDefault) {
                DEFAULT_SUITES.add(sstCs);
            }

            if (fips) {
                FIPS_SUITES.add(sstCs);
            }

            ALL_SUITES.add(sstCs);
            if (sstCs.anonymous) {
                ANONYMOUS_SUITES.add(sstCs);
            }

            if (sstCs.aead) {
                AEAD_SUITES.add(sstCs);
            }

        }
    }

    /**
     * Merges the per-protocol lists for each recognised protocol in pacts and ignores any other
     * entries. The HashSet removes suites shared by several protocols. An empty pacts gives an
     * empty list, and the two constants with flags 0 never appear.
     */
    public static List getSuitesFor(List pacts) {
        Set suites = new HashSet(120);
        Iterator iterator = pacts.iterator();

        while (iterator.hasNext()) {
            Object pact = iterator.next();
            if (pact == ProtocolSelector.SSL3) {
                suites.addAll(SSL3_SUITES);
            } else if (pact == ProtocolSelector.TLS10) {
                suites.addAll(TLS10_SUITES);
            } else if (pact == ProtocolSelector.TLS11) {
                suites.addAll(TLS11_SUITES);
            } else if (pact == ProtocolSelector.TLS12) {
                suites.addAll(TLS12_SUITES);
            }
        }

        // HashSet iteration order is unspecified, so the copy is sorted with compareTo, highest
        // order value first.
        List l = new ArrayList(suites);
        Collections.sort(l);
        return l;
    }

    /**
     * sstMode must not be null, because its enforcement level is read before anything else. Unless
     * Suite B is active with PREFERRED enforcement, the candidate list for the two modes is copied
     * and cut down to default suites, keeping candidate order.
     */
    public static List allowedSuites(FIPS140Mode sslMode, SuiteBMode sstMode) {
        boolean preferred = sstMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED;
        List candidates;
        if (!SuiteBUtil.isActive(sstMode) || !preferred) {
            candidates = candidates(sslMode, sstMode);
            List suites = new ArrayList(candidates);
            suites.retainAll(DEFAULT_SUITES);
            return suites;
        } else {
            SuiteBMode.SecurityLevel level = sstMode.getSecurityLevel();
            if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
                return PREFERRED_128;
            } else if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
                return PREFERRED_192;
            } else {
                return (List) (level == SuiteBMode.SecurityLevel.LEVEL_128_AND_192 ? PREFERRED_128_192 : PREFERRED_192_128);
            }
        }
    }

    /**
     * The result follows getSuitesFor's sort by order value, not the order of the allowed list.
     * For example, with PREFERRED_128_192 allowed and TLS 1.2 requested, the result alternates
     * AES-128 and AES-256 suites (orders 118, 116, 114, 112, 110, 108) instead of listing all
     * AES-128 suites first.
     */
    public static List allowedSuites(FIPS140Mode sslMode, SuiteBMode sstMode, List pacts) {
        List allowed = allowedSuites(sslMode, sstMode);
        List suites = new ArrayList(getSuitesFor(pacts));
        suites.retainAll(allowed);
        return suites;
    }

    /**
     * A null code gives null. Otherwise the bytes are converted to the same Integer key the
     * constructor stores, and an unregistered code gives null.
     */
    public static CipherSuite2 fromCode(byte[] code) {
        return code == null ? null : (CipherSuite2) BY_CODE.get(ByteConversion.toInteger(code));
    }

    /**
     * Keys are stored upper-cased, so the lookup ignores case. An unknown name gives null; a null
     * name throws NullPointerException.
     */
    public static CipherSuite2 fromName(String name) {
        return (CipherSuite2) BY_NAME.get(name.toUpperCase());
    }

    /**
     * With no Suite B mode, or a level not listed below, this returns FIPS_SUITES in FIPS mode and
     * ALL_SUITES otherwise. For a listed Suite B level the FIPS setting is not consulted: STRICT
     * enforcement gives the strict list, and any other enforcement gives the lenient one. All
     * results are the shared static lists.
     */
    public static List candidates(FIPS140Mode sslMode, SuiteBMode sstMode) {
        boolean fips = FIPS140Mode.isFIPSMode(sslMode);
        if (sstMode == null) {
            return fips ? FIPS_SUITES : ALL_SUITES;
        } else {
            switch (sstMode.getSecurityLevel()) {
                case LEVEL_128_AND_192:
                    return sstMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_128_192 : LENIENT_128_192;
                case LEVEL_192_AND_128:
                    return sstMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_192_128 : LENIENT_192_128;
                case LEVEL_128:
                    return sstMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_128 : LENIENT_128;
                case LEVEL_192:
                    return sstMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_192 : LENIENT_192;
                default:
                    return fips ? FIPS_SUITES : ALL_SUITES;
            }
        }
    }

    /**
     * Keeps the entries of lcss, in lcss order and including repeats, that have an equal element
     * in rcss. Neither input list is changed.
     */
    public static List intersect(List lcss, List rcss) {
        List common = new ArrayList(lcss);
        common.retainAll(rcss);
        return common;
    }

    /**
     * Tries TLS 1.2 down to SSL 3.0 and returns the first protocol the suite supports whose
     * version number does not exceed version, or null if there is none. With flags 14 and a
     * version equal to TLS11's, TLS 1.2 fails the version test and TLS 1.1 is returned. With flags
     * 8 and that same version, the result is null.
     */
    public static ProtocolSelector selectProtocol(CipherSuite2 cs, int version) {
        if (cs.supportsTls12() && version >= ProtocolSelector.TLS12.getVersion()) {
            return ProtocolSelector.TLS12;
        } else if (cs.supportsTls11() && version >= ProtocolSelector.TLS11.getVersion()) {
            return ProtocolSelector.TLS11;
        } else if (cs.supportsTls10() && version >= ProtocolSelector.TLS10.getVersion()) {
            return ProtocolSelector.TLS10;
        } else {
            return cs.supportsSsl3() && version >= ProtocolSelector.SSL3.getVersion() ? ProtocolSelector.SSL3 : null;
        }
    }

    /**
     * Depends only on code, to match equals: the result is 31 + code.hashCode(), or 31 when code
     * is null.
     */
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + (this.code == null ? 0 : this.code.hashCode());
        return result;
    }

    /**
     * Two suites are equal when they have the same class and equal code Integers. The name and the
     * other fields are ignored, so a suite built under an alias name equals the canonical one.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            CipherSuite2 other = (CipherSuite2) obj;
            if (this.code == null) {
                if (other.code != null) {
                    return false;
                }
            } else if (!this.code.equals(other.code)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Checks a configured suite list against the Suite B mode and throws IllegalArgumentException
     * on any mismatch. A null mode or level NONE skips every check.
     */
    public static void checkSuiteB(SuiteBMode mode, List cipherSuitePrivilege) {
        List suiteBPrivilege = null;
        if (mode != null && mode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE) {
            int firstCipherNumber = 0;
            // Under non-strict enforcement, firstCipherNumber equals the length of the chosen
            // preferred list: 6 for the two-level orders and 3 for a single level. The prefix
            // compared below therefore has exactly that length.
            switch (mode.getSecurityLevel()) {
                case LEVEL_128_AND_192:
                    suiteBPrivilege = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_128_192 : PREFERRED_128_192;
                    firstCipherNumber = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;
                    break;
                case LEVEL_192_AND_128:
                    suiteBPrivilege = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_192_128 : PREFERRED_192_128;
                    firstCipherNumber = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6;
                    break;
                case LEVEL_128:
                    suiteBPrivilege = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_128 : PREFERRED_128;
                    firstCipherNumber = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;
                    break;
                case LEVEL_192:
                    suiteBPrivilege = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_192 : PREFERRED_192;
                    firstCipherNumber = mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3;
            }

            // A level not handled by the switch leaves the list null, and nothing is checked.
            if (suiteBPrivilege != null) {
                // Under STRICT enforcement the whole list must equal the strict list element by
                // element, in the same order. One extra, missing or reordered suite fails.
                if (mode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
                    if (!suiteBPrivilege.equals(cipherSuitePrivilege)) {
                        throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
                    }
                } else {
                    // Under other enforcement, only the first firstCipherNumber entries must match
                    // the preferred list in order, and anything may follow. A null or shorter list
                    // gives null here, which never equals the list, so the method throws. For
                    // LEVEL_128, a list starting with the ECDHE_ECDSA AES-128 GCM, SHA256 CBC and
                    // SHA CBC suites, in that order, passes.
                    List firstCiphers = cipherSuitePrivilege != null && cipherSuitePrivilege.size() >= firstCipherNumber ? cipherSuitePrivilege.subList(0, firstCipherNumber) : null;
                    if (!suiteBPrivilege.equals(firstCiphers)) {
                        throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
                    }
                }

            }
        }
    }

    static {
        // Suites are registered in priority order. nextOrder is decremented before each one, so
        // the first gets 119 and each later suite a lower value, and getSuitesFor sorts by these
        // values. The flag values used are 8 for TLS 1.2 only, 14 for TLS 1.0 to 1.2, 15 for all
        // four protocols, 3 for SSL 3.0 and TLS 1.0, and 2 for TLS 1.0 only. The two register
        // arguments are the FIPS and default markers.
        int nextOrder = SUITE_COUNT;
        --nextOrder;
        // Forward-secret ECDHE AES suites: GCM first, then SHA-2 CBC for TLS 1.2 only, then SHA-1
        // CBC for TLS 1.0 to 1.2. All are FIPS and default.
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 47}, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, true, false, true, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 43}, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, true, false, true, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 48}, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, true, false, true, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 44}, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, true, false, true, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 39}, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 35}, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 40}, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA384, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 36}, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA384, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 19}, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 9}, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 20}, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 10}, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        // DHE suites follow the same GCM, SHA-2 CBC, SHA-1 CBC pattern. The SHA-1 ones (flags 15)
        // are also offered for SSL 3.0.
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -98}, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, true, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -94}, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, true, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -97}, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, true, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -93}, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, true, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 103}, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 64}, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 107}, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 106}, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 51}, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 50}, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 57}, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 56}, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        // Static RSA key exchange: not forward secret, but still FIPS and default.
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -100}, "TLS_RSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.RSA, "RSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -99}, "TLS_RSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.RSA, "RSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, false, true, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 60}, "TLS_RSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 61}, "TLS_RSA_WITH_AES_256_CBC_SHA256", KeyExchangeType.RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 47}, "TLS_RSA_WITH_AES_128_CBC_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 53}, "TLS_RSA_WITH_AES_256_CBC_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, true);
        --nextOrder;
        // Static ECDH and DH suites are FIPS but not default. allowedSuites therefore never
        // returns them, although candidates, fromName and fromCode can.
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 49}, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, false, true, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 45}, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, false, true, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 50}, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, false, true, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 46}, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, false, true, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 41}, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 37}, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 42}, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA384, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{-64, 38}, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA384, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 14}, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 4}, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 15}, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 5}, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -96}, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, false, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -92}, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, false, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -95}, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, false, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -91}, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, false, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 63}, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 62}, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 105}, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 104}, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 49}, "TLS_DH_RSA_WITH_AES_128_CBC_SHA", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 48}, "TLS_DH_DSS_WITH_AES_128_CBC_SHA", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 55}, "TLS_DH_RSA_WITH_AES_256_CBC_SHA", KeyExchangeType.DH_RSA, "RSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 54}, "TLS_DH_DSS_WITH_AES_256_CBC_SHA", KeyExchangeType.DH_DSS, "DSA", CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        // Triple-DES suites: the ECDHE, DHE and RSA ones are default, while the static ECDH and DH
        // ones are only FIPS.
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 18}, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 8}, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, true, false, false, true), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 22}, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 19}, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, true, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 10}, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, true);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 13}, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 3}, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 16}, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.DH_RSA, "RSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 13}, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.DH_DSS, "DSA", CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        // Single-DES suites are limited to SSL 3.0 and TLS 1.0 and are neither FIPS nor default.
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 21}, "SSL_DHE_RSA_WITH_DES_CBC_SHA", KeyExchangeType.DHE_RSA, "RSA", CipherSuite.DES_CBC, DigestAlgorithm.SHA1, true, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 18}, "SSL_DHE_DSS_WITH_DES_CBC_SHA", KeyExchangeType.DHE_DSS, "DSA", CipherSuite.DES_CBC, DigestAlgorithm.SHA1, true, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 9}, "SSL_RSA_WITH_DES_CBC_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.DES_CBC, DigestAlgorithm.SHA1, false, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 15}, "SSL_DH_RSA_WITH_DES_CBC_SHA", KeyExchangeType.DH_RSA, "RSA", CipherSuite.DES_CBC, DigestAlgorithm.SHA1, false, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 12}, "SSL_DH_DSS_WITH_DES_CBC_SHA", KeyExchangeType.DH_DSS, "DSA", CipherSuite.DES_CBC, DigestAlgorithm.SHA1, false, false, false, false), false, false);
        --nextOrder;
        // Anonymous suites have a null authentication name and set the anonymous flag, so they
        // enter ANONYMOUS_SUITES. All are FIPS except SSL_DH_anon_WITH_DES_CBC_SHA, and none is
        // default.
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 24}, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", KeyExchangeType.ECDH_ANON, null, CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, true, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 25}, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA", KeyExchangeType.ECDH_ANON, null, CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, true, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -90}, "TLS_DH_anon_WITH_AES_128_GCM_SHA256", KeyExchangeType.DH_ANON, null, CipherSuite.AES_128_GCM, DigestAlgorithm.SHA256, false, true, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, -89}, "TLS_DH_anon_WITH_AES_256_GCM_SHA384", KeyExchangeType.DH_ANON, null, CipherSuite.AES_256_GCM, DigestAlgorithm.SHA384, false, true, true, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 108}, "TLS_DH_anon_WITH_AES_128_CBC_SHA256", KeyExchangeType.DH_ANON, null, CipherSuite.AES_128_CBC, DigestAlgorithm.SHA256, false, true, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 109}, "TLS_DH_anon_WITH_AES_256_CBC_SHA256", KeyExchangeType.DH_ANON, null, CipherSuite.AES_256_CBC, DigestAlgorithm.SHA256, false, true, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 52}, "TLS_DH_anon_WITH_AES_128_CBC_SHA", KeyExchangeType.DH_ANON, null, CipherSuite.AES_128_CBC, DigestAlgorithm.SHA1, false, true, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 58}, "TLS_DH_anon_WITH_AES_256_CBC_SHA", KeyExchangeType.DH_ANON, null, CipherSuite.AES_256_CBC, DigestAlgorithm.SHA1, false, true, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 23}, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.ECDH_ANON, null, CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, true, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 27}, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", KeyExchangeType.DH_ANON, null, CipherSuite.DESEDE_CBC, DigestAlgorithm.SHA1, false, true, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 26}, "SSL_DH_anon_WITH_DES_CBC_SHA", KeyExchangeType.DH_ANON, null, CipherSuite.DES_CBC, DigestAlgorithm.SHA1, false, true, false, false), false, false);
        --nextOrder;
        // RC4 suites are neither FIPS nor default. The ECDHE and ECDH ones are limited to TLS 1.0
        // (flags 2).
        register(new CipherSuite2(2, nextOrder, new byte[]{-64, 17}, "TLS_ECDHE_RSA_WITH_RC4_128_SHA", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.RC4_128, DigestAlgorithm.SHA1, true, false, false, true), false, false);
        --nextOrder;
        register(new CipherSuite2(2, nextOrder, new byte[]{-64, 7}, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.RC4_128, DigestAlgorithm.SHA1, true, false, false, true), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 5}, "SSL_RSA_WITH_RC4_128_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.RC4_128, DigestAlgorithm.SHA1, false, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 4}, "SSL_RSA_WITH_RC4_128_MD5", KeyExchangeType.RSA, "RSA", CipherSuite.RC4_128, DigestAlgorithm.MD5, false, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(2, nextOrder, new byte[]{-64, 12}, "TLS_ECDH_RSA_WITH_RC4_128_SHA", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.RC4_128, DigestAlgorithm.SHA1, false, false, false, true), false, false);
        --nextOrder;
        register(new CipherSuite2(2, nextOrder, new byte[]{-64, 2}, "TLS_ECDH_ECDSA_WITH_RC4_128_SHA", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.RC4_128, DigestAlgorithm.SHA1, false, false, false, true), false, false);
        --nextOrder;
        register(new CipherSuite2(2, nextOrder, new byte[]{-64, 22}, "TLS_ECDH_anon_WITH_RC4_128_SHA", KeyExchangeType.ECDH_ANON, null, CipherSuite.RC4_128, DigestAlgorithm.SHA1, false, true, false, true), false, false);
        --nextOrder;
        register(new CipherSuite2(3, nextOrder, new byte[]{0, 24}, "SSL_DH_anon_WITH_RC4_128_MD5", KeyExchangeType.DH_ANON, null, CipherSuite.RC4_128, DigestAlgorithm.MD5, false, true, false, false), false, false);
        --nextOrder;
        // Null-cipher suites keep a digest but use CipherSuite.NULL_SUITE for encryption. All are
        // FIPS except SSL_RSA_WITH_NULL_MD5, and none is default.
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 16}, "TLS_ECDHE_RSA_WITH_NULL_SHA", KeyExchangeType.ECDHE_RSA, "RSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, true, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 6}, "TLS_ECDHE_ECDSA_WITH_NULL_SHA", KeyExchangeType.ECDHE_ECDSA, "ECDSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, true, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(8, nextOrder, new byte[]{0, 59}, "TLS_RSA_WITH_NULL_SHA256", KeyExchangeType.RSA, "RSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA256, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 2}, "SSL_RSA_WITH_NULL_SHA", KeyExchangeType.RSA, "RSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, false, false, false, false), true, false);
        --nextOrder;
        register(new CipherSuite2(15, nextOrder, new byte[]{0, 1}, "SSL_RSA_WITH_NULL_MD5", KeyExchangeType.RSA, "RSA", CipherSuite.NULL_SUITE, DigestAlgorithm.MD5, false, false, false, false), false, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 11}, "TLS_ECDH_RSA_WITH_NULL_SHA", KeyExchangeType.ECDH_RSA, "RSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 1}, "TLS_ECDH_ECDSA_WITH_NULL_SHA", KeyExchangeType.ECDH_ECDSA, "ECDSA", CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, false, false, false, true), true, false);
        --nextOrder;
        register(new CipherSuite2(14, nextOrder, new byte[]{-64, 21}, "TLS_ECDH_anon_WITH_NULL_SHA", KeyExchangeType.ECDH_ANON, null, CipherSuite.NULL_SUITE, DigestAlgorithm.SHA1, false, true, false, true), true, false);
        // The two constants join BY_CODE, BY_NAME and the end of ALL_SUITES. With both markers
        // false they stay out of the default and FIPS lists, and with flags 0 they stay out of
        // every protocol list.
        register(NULL_WITH_NULL_NULL, false, false);
        register(RENEGO_PROTECTION_REQUEST, false, false);
        // These lookups need the registration above to have run first; fromName returns null for a
        // name not yet registered.
        CipherSuite2 cs_383 = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        CipherSuite2 cs_383b = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        CipherSuite2 cs_256 = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        CipherSuite2 cs_256b = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        CipherSuite2 cs_256c = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        CipherSuite2 cs_256d = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        // SHA1_ECDSA_256 gets the AES-256 SHA-1 CBC suite, and SHA1_ECDSA_128 the AES-128 one.
        SHA1_ECDSA_256.add(cs_256c);
        SHA1_ECDSA_128.add(cs_256d);
        // Each array fixes the exact order that checkSuiteB compares against. The strict arrays
        // hold 4 or 2 suites, and the preferred arrays 6 or 3, which matches the non-strict prefix
        // length used there.
        CipherSuite2[] strict192And128 = new CipherSuite2[]{cs_383, cs_383b, cs_256, cs_256b};
        CipherSuite2[] strict128And192 = new CipherSuite2[]{cs_256, cs_256b, cs_383, cs_383b};
        CipherSuite2[] strict128 = new CipherSuite2[]{cs_256, cs_256b};
        CipherSuite2[] strict192 = new CipherSuite2[]{cs_383, cs_383b};
        CipherSuite2[] preferred128And192 = new CipherSuite2[]{cs_256, cs_256b, cs_256d, cs_383, cs_383b, cs_256c};
        CipherSuite2[] preferred192And128 = new CipherSuite2[]{cs_383, cs_383b, cs_256c, cs_256, cs_256b, cs_256d};
        CipherSuite2[] preferred128 = new CipherSuite2[]{cs_256, cs_256b, cs_256d};
        CipherSuite2[] preferred192 = new CipherSuite2[]{cs_383, cs_383b, cs_256c};
        STRICT_192_128.addAll(Arrays.asList(strict192And128));
        STRICT_128_192.addAll(Arrays.asList(strict128And192));
        STRICT_128.addAll(Arrays.asList(strict128));
        STRICT_192.addAll(Arrays.asList(strict192));
        PREFERRED_128_192.addAll(Arrays.asList(preferred128And192));
        PREFERRED_192_128.addAll(Arrays.asList(preferred192And128));
        PREFERRED_128.addAll(Arrays.asList(preferred128));
        PREFERRED_192.addAll(Arrays.asList(preferred192));
        // Lenient lists: the preferred Suite B suites first, followed by all remaining suites.
        List temp = new ArrayList(ALL_SUITES);
        // LENIENT_128 becomes PREFERRED_128 followed by ALL_SUITES without those three suites, in
        // registration order.
        LENIENT_128.addAll(PREFERRED_128);
        temp.removeAll(PREFERRED_128);
        LENIENT_128.addAll(temp);
        LENIENT_192.addAll(PREFERRED_192);
        temp = new ArrayList(ALL_SUITES);
        temp.removeAll(PREFERRED_192);
        LENIENT_192.addAll(temp);
        // temp still holds ALL_SUITES without PREFERRED_192. Removing PREFERRED_128 as well leaves
        // every suite outside the six preferred ones, and both two-level lenient lists append this
        // after their preferred list.
        temp.removeAll(PREFERRED_128);
        LENIENT_192_128.addAll(PREFERRED_192_128);
        LENIENT_192_128.addAll(temp);
        LENIENT_128_192.addAll(PREFERRED_128_192);
        LENIENT_128_192.addAll(temp);
    }
}
