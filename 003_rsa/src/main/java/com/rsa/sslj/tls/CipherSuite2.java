/*
 * Builds one process-wide table of TLS/SSL cipher suites in a static initializer, then answers
 * lookups and filtering over it. The private constructor stores each entry's fields and adds it to
 * the per-protocol-level lists that match its mask bits. register then indexes the entry by code
 * and by upper-cased name, and adds it to the all, enabled, standard, primary and secondary lists.
 * Suites that need elliptic-curve support are built only when EcSupport.isAvailable() is true, and
 * the Suite B lists are filled last by name lookup. The static methods intersect these lists by
 * FIPS or Suite B mode, enabled state and protocol versions, sort by descending priority, and
 * convert between suites, two-byte codes and names.
 */
package com.rsa.sslj.tls;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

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
 * No shown method changes an instance's fields after construction. Identity rests on the code
 * alone: equals and hashCode use only codeKey, so two objects built from the same code bytes count
 * as the same suite in lists, sets and maps. The alias handling in register and the duplicate
 * checks in the constructor depend on this. The raw Comparable orders suites by descending
 * priority.
 */
public final class CipherSuite2 implements Comparable {
    /**
     * These are the bits of protocolMask. getSuitesForVersions and getRequiredVersion link bit 1
     * to SSL_V3, 2 to TLS_V1_0, 4 to TLS_V1_1 and 8 to TLS_V1_2. So a mask of 14 means TLS 1.0
     * through 1.2 but not SSL 3.0, and a mask of 15 means all four.
     */
    private static final int VERSION_BIT_1 = 1;
    private static final int VERSION_BIT_2 = 2;
    private static final int VERSION_BIT_3 = 4;
    private static final int VERSION_BIT_4 = 8;
    /**
     * Sizes the collections and also serves as the base for priorities: each entry gets
     * SUITE_CAPACITY minus a running counter, so the first registered suite gets 119. With every
     * EC suite present the counter ends at 110, leaving the lowest table priority at 10, still
     * above NULL_SUITE's 0. The counter must stay below 120 for table priorities to stay positive.
     */
    private static final int SUITE_CAPACITY = 120;
    /**
     * Maps the Integer that ByteUtil2.toInteger builds from a suite's code to the first suite
     * registered with that code. fromCode reads it, and register checks it to detect alias
     * entries.
     */
    private static final Map BY_CODE = new HashMap(SUITE_CAPACITY);
    /**
     * Keys are upper-cased names, including alternate spellings that share a code and so point at
     * the earlier object. fromName also upper-cases its argument, so matching ignores case.
     */
    private static final Map BY_NAME = new HashMap(SUITE_CAPACITY);
    /**
     * Holds every suite that owns its code, in registration order. Because the counter only grows,
     * that order is also descending priority, ending with NULL_SUITE. getSuitesForMode returns
     * this list itself when neither FIPS nor Suite B mode is on.
     */
    private static final List ALL_SUITES = new ArrayList(SUITE_CAPACITY);
    /**
     * Holds suites registered with enabled set. getAllowedSuites intersects every mode list with
     * it, so a suite missing here is never offered by that path, though fromCode and fromName can
     * still resolve it.
     */
    private static final List ENABLED_SUITES = new ArrayList(SUITE_CAPACITY/2);

    /**
     * Filled by the constructor, not by register, according to the protocolMask bits. An entry is
     * skipped when an equal suite (same code) is already in the list. getSuitesForVersions unions
     * these four lists.
     */
    private static final List PROTOCOL_LEVEL_1_SUITES = new ArrayList(SUITE_CAPACITY);
    private static final List PROTOCOL_LEVEL_2_SUITES = new ArrayList(SUITE_CAPACITY);
    private static final List PROTOCOL_LEVEL_3_SUITES = new ArrayList(SUITE_CAPACITY);
    private static final List PROTOCOL_LEVEL_4_SUITES = new ArrayList(SUITE_CAPACITY);

    /**
     * Placeholder suite with mask 0, so the constructor adds it to no protocol-level list, and
     * priority 0, so it sorts after every table entry. It is registered at the end of the static
     * block as neither standard nor enabled. Code and name lookups therefore find it, but only
     * ALL_SUITES includes it among the lists.
     */
    public static final CipherSuite2 NULL_SUITE = new CipherSuite2(0, 0, new byte[] { 0x00, 0x00 },
            "SSL_NULL_WITH_NULL_NULL", KeyExchange.NULL, null, BulkCipher.NULL, HashAlgorithm.NULL, false, false, false,
            false, false);

    /**
     * Holds suites whose primary flag is set. In this table that is exactly the anonymous entries,
     * the ones passed a null authAlgorithm.
     */
    public static final List PRIMARY_SUITES = new ArrayList(SUITE_CAPACITY/6);

    /**
     * Holds suites whose secondary flag is set. In this table those are the AES GCM entries.
     */
    public static final List SECONDARY_SUITES = new ArrayList(SUITE_CAPACITY/6);

    /**
     * Holds suites registered with standard set. getSuitesForMode returns this list in FIPS mode
     * when no Suite B level is chosen.
     */
    public static final List STANDARD_SUITES = new ArrayList();

    /**
     * Filled only at the end of the static block, and only when EC support exists. Without it,
     * this list and the 128 and 192 lists stay empty, and a Suite B mode then yields no suites at
     * all.
     */
    public static final List SUITE_B_SUITES = new ArrayList();

    public static final List SUITE_B_128_SUITES = new ArrayList();

    public static final List SUITE_B_192_SUITES = new ArrayList();

    /**
     * A higher value sorts earlier in compareTo. Each table entry gets its own value because every
     * registration step advances the counter.
     */
    private int priority;
    /**
     * The only input to equals and hashCode, and the key into BY_CODE.
     */
    private Integer codeKey;
    private byte[] code;
    private String name;
    private KeyExchange keyExchange;
    /**
     * Null for anonymous key exchanges and for NULL_SUITE.
     */
    private String authAlgorithm;
    /**
     * In this table, set for the DHE and ECDHE key exchanges.
     */
    private boolean ephemeral;
    /**
     * Read by findFirstSupported, which skips suites with this flag when a client certificate is
     * involved.
     */
    private boolean primary;
    /**
     * In this table, set only on the EXPORT-named entries, all of which have mask 3.
     */
    private boolean export;
    private BulkCipher bulkCipher;
    private HashAlgorithm macAlgorithm;
    private boolean secondary;
    /**
     * In this table, set exactly on the suites created inside the EcSupport.isAvailable() blocks.
     * containsStrongSuite reads it.
     */
    private boolean strong;
    /**
     * Combination of the VERSION_BIT values, read by the constructor and the isProtocolLevel
     * methods.
     */
    private int protocolMask;

    /**
     * Both lists are assigned at the end of the static block as fixed-size Arrays.asList lists of
     * two suites looked up by code, ECDHE first and ECDH second. Without EC support those codes
     * were never registered, so each list holds two nulls.
     */
    public static final List ECDSA_AES256_GCM_SUITES;

    public static final List ECDSA_AES128_GCM_SUITES;

    static
    {
        // Running counter shared by every entry below. It is advanced before each priority is
        // computed, so the first suite gets 120 - 1 = 119. The order of the register calls
        // therefore sets the preference order.
        int i = 0;
        
        // The EC suites come first, so when they are available they take the top priorities. When
        // they are not, no counter steps are spent and the first DHE entry below becomes the 119
        // suite.
        if(EcSupport.isAvailable())
        {
            // i becomes 1, giving priority 119. The mask is bit 8 alone, so the suite joins only
            // the TLS 1.2 list. It is standard and enabled, its GCM cipher sets secondary, and
            // being in the EC block sets strong.
            register(
                    new CipherSuite2
                    (VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2C },
                            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_GCM,
                            HashAlgorithm.SHA384, true,
                            false, false,
                            true,
                            true),
                            true, true);
            // Priority 118. CBC with SHA384 leaves secondary false; the suite is otherwise flagged
            // like the GCM entry above.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x24 },
                            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA384,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            // Mask 8|4|2 = 14 puts this SHA-1 suite in the TLS 1.0, 1.1 and 1.2 lists but not SSL
            // 3.0. The SHA256 and SHA384 entries use mask 8 alone.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x0A },
                            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x30 },
                            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_256_GCM,
                            HashAlgorithm.SHA384,
                            true,
                            false,
                            false,
                            true,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x28 },
                            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA384,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x14 },
                            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            // The non-ephemeral ECDH entries pass ephemeral false and are registered as standard
            // but not enabled. getAllowedSuites therefore drops them, while fromCode still
            // resolves them when a peer lists them.
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2E },
                            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_GCM,
                            HashAlgorithm.SHA384,
                            false,
                            false,
                            false,
                            true,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x26 },
                            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA384,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x05 },
                            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x32 },
                            "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_256_GCM,
                            HashAlgorithm.SHA384,
                            false,
                            false,
                            false,
                            true,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2A },
                            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA384,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x0F },
                            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            // i reaches 13 here, giving priority 107. Every AES-256 EC variant comes before the
            // AES-128 ones, so sorting prefers the larger key within the EC group.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2B },
                            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_GCM,
                            HashAlgorithm.SHA256,
                            true,
                            false,
                            false,
                            true,
                            true), true, true);

            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x23 },
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA256,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);

            // Same mask-14 pattern as the AES-256 SHA-1 entries, so these AES-128 SHA-1 suites are
            // also offered for TLS 1.0 and 1.1.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] {(byte) 0xC0, (byte) 0x09},
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2F },
                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_128_GCM,
                            HashAlgorithm.SHA256,
                            true,
                            false,
                            false,
                            true,
                            true), true, true);

            register(
                    new CipherSuite2(
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x27 },
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA256,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);

            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x13 },
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x2D },
                            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_GCM,
                            HashAlgorithm.SHA256,
                            false,
                            false,
                            false,
                            true,
                            true
                    ),
                    true, false
            );
            register(
                    new CipherSuite2(VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x25 },
                            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA256,
                            false,
                            false,
                            false,
                            false,
                            true), true, false
            );
            register(
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x04 },
                            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x31 },
                            "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_128_GCM,
                            HashAlgorithm.SHA256,
                            false,
                            false,
                            false,
                            true,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x29 },
                            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA256,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x0E },
                            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ),
                    true, false
            );
            // The EC 3DES suites follow every EC AES suite: i is 25 here, giving priority 95.
            register(new CipherSuite2(

                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x08 },
                            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.TRIPLE_DES_EDE_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x12 },
                            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.TRIPLE_DES_EDE_CBC,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x03 },
                            "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.TRIPLE_DES_EDE_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true), true, false);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x0D },
                            "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.TRIPLE_DES_EDE_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true), true, false);
            // The EC RC4 suites with ephemeral exchange are enabled but not standard. FIPS and
            // Suite B modes never include them, because STANDARD_SUITES and the Suite B lists lack
            // them.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x07 },
                            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.RC4,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), false, true);
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x11 },
                            "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.RC4,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), false, true);
            // Neither standard nor enabled. The suite sits in ALL_SUITES and both lookup maps, but
            // getAllowedSuites and filterAllowedSuites never return it.
            register(new CipherSuite2(
                    VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                    SUITE_CAPACITY - ++i,
                    new byte[] { (byte) 0xC0, 0x02 },
                    "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
                    KeyExchange.ECDH_ECDSA,
                    "ECDSA",
                    BulkCipher.RC4,
                    HashAlgorithm.SHA1,
                    false,
                    false,
                    false,
                    false,
                    true), false, false);
            register(new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - ++i,
                            new byte[] { (byte) 0xC0, 0x0C },
                            "TLS_ECDH_RSA_WITH_RC4_128_SHA",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.RC4,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true), false, false);
        }
        // First entry outside the EC block. i is 33 here with EC support (priority 87) and 1
        // without it (priority 119).
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x9F },
                        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        true,
                        false,
                        false,
                        true,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA3 },
                        "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        true,
                        false,
                        false,
                        true,
                        false), true, true);

        // The DHE CBC SHA256 entries are standard but not enabled, unlike the GCM and SHA-1 DHE
        // entries around them.
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x6B },
                        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x6A },
                        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        false,
                        false), true, false);
        // Mask 15 sets all four bits, so the DHE SHA-1 AES suites are also returned for SSL_V3.
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x39 },
                        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x38 },
                        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        // Plain RSA key exchange passes ephemeral false. The GCM and SHA-1 variants are enabled;
        // the SHA256 CBC variant below is not.
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x9D },
                        "TLS_RSA_WITH_AES_256_GCM_SHA384",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        false,
                        false,
                        false,
                        true,
                        false), true, true);
        // The static DH suites, with both DSA and RSA authentication, are registered as standard
        // but never enabled.
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA5 },
                        "TLS_DH_DSS_WITH_AES_256_GCM_SHA384",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        false,
                        false,
                        false,
                        true,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x3D },
                        "TLS_RSA_WITH_AES_256_CBC_SHA256",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA1 },
                        "TLS_DH_RSA_WITH_AES_256_GCM_SHA384",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        false,
                        false,
                        false,
                        true,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x68 },
                        "TLS_DH_DSS_WITH_AES_256_CBC_SHA256",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x35 },
                        "TLS_RSA_WITH_AES_256_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x69 },
                        "TLS_DH_RSA_WITH_AES_256_CBC_SHA256",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x37 },
                        "TLS_DH_RSA_WITH_AES_256_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);

        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x36 },
                        "TLS_DH_DSS_WITH_AES_256_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        // The AES-128 entries without EC repeat the AES-256 layout one step lower in priority:
        // DHE, then RSA, then static DH.
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x9E },
                        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        true,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA2 },
                        "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        true,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x67 },
                        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x40 },
                        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        true,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x33 },
                        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x32 },
                        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x9C },
                        "TLS_RSA_WITH_AES_128_GCM_SHA256",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        true,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x3C },
                        "TLS_RSA_WITH_AES_128_CBC_SHA256",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x2F },
                        "TLS_RSA_WITH_AES_128_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA0 },
                        "TLS_DH_RSA_WITH_AES_128_GCM_SHA256",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        true,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0xA4 },
                        "TLS_DH_DSS_WITH_AES_128_GCM_SHA256",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        true,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x3f },
                        "TLS_DH_RSA_WITH_AES_128_CBC_SHA256",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x3E },
                        "TLS_DH_DSS_WITH_AES_128_CBC_SHA256",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x31 },
                        "TLS_DH_RSA_WITH_AES_128_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x30 },
                        "TLS_DH_DSS_WITH_AES_128_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        // 3DES entries without EC. DHE and RSA key exchange are enabled; static DH is standard
        // only.
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x16 },
                        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x13 },
                        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0A },
                        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x10 },
                        "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0D },
                        "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        // RC4 without EC follows the EC rule: enabled but not standard, so it is offered only
        // outside FIPS and Suite B modes.
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x05 },
                        "SSL_RSA_WITH_RC4_128_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.RC4,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), false, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x04 },
                        "SSL_RSA_WITH_RC4_128_MD5",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.RC4,
                        HashAlgorithm.MD5,
                        false,
                        false,
                        false,
                        false,
                        false), false, true);
        // Single-DES suites use mask 4|2|1 = 7, which leaves out TLS 1.2. getSuitesForVersions
        // with only TLS_V1_2 never returns them.
        register(
                new CipherSuite2(
                        VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x15 },
                        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x12 },
                        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x09 },
                        "SSL_RSA_WITH_DES_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, true);
        register(
                new CipherSuite2(
                        VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0C },
                        "SSL_DH_DSS_WITH_DES_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        register(
                new CipherSuite2(
                        VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0F },
                        "SSL_DH_RSA_WITH_DES_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);
        // Export suites use mask 2|1 = 3, so they are offered only for SSL 3.0 and TLS 1.0. They
        // have export set and are neither standard nor enabled. Without EC support i is 43 here
        // (priority 77); with it, 75 (priority 45).
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x14 },
                        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        true,
                        false,
                        false), false, false);
        // Same code bytes as the entry above, under an alternate spelling. The constructor finds
        // an equal suite already in the level lists and skips it. register finds the code in
        // BY_CODE, maps this name to the earlier object and returns, so this object is dropped and
        // its counter step leaves a gap in priorities.
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x14 },
                        "SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.DHE_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        true,
                        false,
                        false), false, false);
        // Each DES40 export spelling is paired with a DES_40 alias that has the same code, and
        // each pair is resolved the same way as the one above.
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x11 },
                        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x11 },
                        "SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.DHE_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        true,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x08 },
                        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x08 },
                        "SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0E },
                        "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0E },
                        "SSL_DH_RSA_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.DH_RSA,
                        "RSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0B },
                        "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x0B },
                        "SSL_DH_DSS_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.DH_DSS,
                        "DSA",
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        // The RC4 and RC2 export suites have no alias partner, so each one owns its code.
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x03 },
                        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.RC4,
                        HashAlgorithm.MD5,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        register(
                new CipherSuite2(VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x06 },
                        "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.RC2_CBC,
                        HashAlgorithm.MD5,
                        false,
                        false,
                        true,
                        false,
                        false), false, false);
        // First anonymous suite: authAlgorithm is null and primary is set, so findFirstSupported
        // skips it when clientCert is true. It is standard but not enabled. i is 87 here with EC
        // support (priority 33) and 55 without it (priority 65).
        register(
                new CipherSuite2(VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - ++i,
                        new byte[] { (byte) 0x00, (byte) 0x1A },
                        "SSL_DH_anon_WITH_DES_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        // Anonymous EC and DH suites are interleaved by cipher. Each EC counter step sits inside
        // its if block, so without EC support the DH entries keep consecutive priorities.
        if(EcSupport.isAvailable())
        {
            // The counter is advanced on its own line before the constructor call. The priority it
            // gives is the same as the inline ++i form used above.
            i++;

            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x19 },
                            "TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
                            KeyExchange.ECDH_ANON,
                            null,
                            BulkCipher.AES_256_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            true,
                            false,
                            false,
                            true), true, false);
        }

        // With EC support i is 89 here (priority 31); without it, 56 (priority 64).
        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0xA7 },
                        "TLS_DH_anon_WITH_AES_256_GCM_SHA384",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_256_GCM,
                        HashAlgorithm.SHA384,
                        false,
                        true,
                        false,
                        true,
                        false), true, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x6D },
                        "TLS_DH_anon_WITH_AES_256_CBC_SHA256",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x3A },
                        "TLS_DH_anon_WITH_AES_256_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_256_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        if(EcSupport.isAvailable())
        {
            i++;

            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x18 },
                            "TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
                            KeyExchange.ECDH_ANON,
                            null,
                            BulkCipher.AES_128_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            true,
                            false,
                            false,
                            true), true, false);
        }
        i++;

        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0xA6 },
                        "TLS_DH_anon_WITH_AES_128_GCM_SHA256",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_128_GCM,
                        HashAlgorithm.SHA256,
                        false,
                        true,
                        false,
                        true,
                        false), true, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x6C },
                        "TLS_DH_anon_WITH_AES_128_CBC_SHA256",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA256,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x34 },
                        "TLS_DH_anon_WITH_AES_128_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.AES_128_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        if(EcSupport.isAvailable())
        {
            i++;

            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x17 },
                            "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
                            KeyExchange.ECDH_ANON,
                            null,
                            BulkCipher.TRIPLE_DES_EDE_CBC,
                            HashAlgorithm.SHA1,
                            false,
                            true,
                            false,
                            false,
                            true), true, false);
        }

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x1B },
                        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.TRIPLE_DES_EDE_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        false,
                        false,
                        false), true, false);

        if(EcSupport.isAvailable())
        {
            i++;

            // Anonymous RC4 suites are neither standard nor enabled.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x16 },
                            "TLS_ECDH_anon_WITH_RC4_128_SHA",
                            KeyExchange.ECDH_ANON,
                            null,
                            BulkCipher.RC4,
                            HashAlgorithm.SHA1,
                            false,
                            true,
                            false,
                            false,
                            true), false, false);
        }

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x18 },
                        "SSL_DH_anon_WITH_RC4_128_MD5",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.RC4,
                        HashAlgorithm.MD5,
                        false,
                        true,
                        false,
                        false,
                        false), false, false);

        i++;
        // The anonymous export suites also come in DES40/DES_40 alias pairs that share one code.
        // Only the first of each pair is listed.
        register(
                new CipherSuite2(
                        VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x19 },
                        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        true,
                        false,
                        false), false, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x19 },
                        "SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.DES_CBC,
                        HashAlgorithm.SHA1,
                        false,
                        true,
                        true,
                        false,
                        false), false, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x17 },
                        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
                        KeyExchange.DH_ANON,
                        null,
                        BulkCipher.RC4,
                        HashAlgorithm.MD5,
                        false,
                        true,
                        true,
                        false,
                        false), false, false);

        // Suites with the NULL bulk cipher rank below every anonymous suite. Most are standard but
        // none are enabled.
        if(EcSupport.isAvailable())
        {
            i++;

            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x06 },
                            "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
                            KeyExchange.ECDHE_ECDSA,
                            "ECDSA",
                            BulkCipher.NULL,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, false);

            i++;
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x10 },
                            "TLS_ECDHE_RSA_WITH_NULL_SHA",
                            KeyExchange.ECDHE_RSA,
                            "RSA",
                            BulkCipher.NULL,
                            HashAlgorithm.SHA1,
                            true,
                            false,
                            false,
                            false,
                            true), true, false);

            i++;
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xC0, 0x01 },
                            "TLS_ECDH_ECDSA_WITH_NULL_SHA",
                            KeyExchange.ECDH_ECDSA,
                            "ECDSA",
                            BulkCipher.NULL,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ), true, false
            );

            i++;
            register
            (
                    new CipherSuite2
                    (
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xC0, 0x0B },
                            "TLS_ECDH_RSA_WITH_NULL_SHA",
                            KeyExchange.ECDH_RSA,
                            "RSA",
                            BulkCipher.NULL,
                            HashAlgorithm.SHA1,
                            false,
                            false,
                            false,
                            false,
                            true
                    ), true, false
            );
        }

        // Mask 8, so the SHA256 variant is offered only for TLS 1.2.
        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x3B },
                        "TLS_RSA_WITH_NULL_SHA256",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.NULL,
                        HashAlgorithm.SHA256,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);

        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x02 },
                        "SSL_RSA_WITH_NULL_SHA",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.NULL,
                        HashAlgorithm.SHA1,
                        false,
                        false,
                        false,
                        false,
                        false), true, false);

        // Neither standard nor enabled. This is the last entry without EC support: i becomes 69,
        // giving priority 51.
        i++;
        register(
                new CipherSuite2(
                        VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2 | VERSION_BIT_1,
                        SUITE_CAPACITY - i,
                        new byte[] { (byte) 0x00, (byte) 0x01 },
                        "SSL_RSA_WITH_NULL_MD5",
                        KeyExchange.RSA,
                        "RSA",
                        BulkCipher.NULL,
                        HashAlgorithm.MD5,
                        false,
                        false,
                        false,
                        false,
                        false), false, false);

        if(EcSupport.isAvailable())
        {
            i++;

            // Last table entry when EC is available: i becomes 110, giving priority 10.
            register(
                    new CipherSuite2(
                            VERSION_BIT_4 | VERSION_BIT_3 | VERSION_BIT_2,
                            SUITE_CAPACITY - i,
                            new byte[] { (byte) 0xc0, (byte) 0x15 },
                            "TLS_ECDH_anon_WITH_NULL_SHA",
                            KeyExchange.ECDH_ANON,
                            null,
                            BulkCipher.NULL,
                            HashAlgorithm.SHA1,
                            false,
                            true,
                            false,
                            false,
                            true), true, false);
        }

        // Registered only after the whole table. Because its mask was 0, getSuitesForVersions and
        // filterAllowedSuites never return it. With standard and enabled false, its only list is
        // ALL_SUITES, where it sits last.
        register(NULL_SUITE, false, false);

        // The Suite B lists are built by name lookup, so this has to run after every registration.
        // Each lookup returns the object stored in BY_NAME.
        if(EcSupport.isAvailable())
        {
            CipherSuite2 gcm384Impl = fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
            CipherSuite2 gcm128Impl = fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
            CipherSuite2 gcm128Impl2 = fromName("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
            CipherSuite2 gcm384Impl2 = fromName("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");

            // Each suite goes into the combined list and into the list for its strength: the
            // AES-256/SHA384 pair goes to the 192 list and the AES-128/SHA256 pair to the 128
            // list.
            SUITE_B_SUITES.add(gcm384Impl);
            SUITE_B_192_SUITES.add(gcm384Impl);

            SUITE_B_SUITES.add(gcm128Impl);
            SUITE_B_128_SUITES.add(gcm128Impl);

            // The ECDH_ECDSA entries were registered with enabled false. After getAllowedSuites
            // intersects with ENABLED_SUITES, SUITEB_MODE_128 keeps only
            // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 and SUITEB_MODE_192 keeps only the ECDHE
            // AES_256 suite.
            SUITE_B_SUITES.add(gcm128Impl2);
            SUITE_B_128_SUITES.add(gcm128Impl2);

            SUITE_B_SUITES.add(gcm384Impl2);
            SUITE_B_192_SUITES.add(gcm384Impl2);
        }

        // Looked up by code, not name. These fromCode calls return null when EC support is absent,
        // because no such code was registered.
        ECDSA_AES256_GCM_SUITES = Arrays.asList(new CipherSuite2[] { fromCode(new byte[] { (byte) 0xC0, 0x2C }),
                fromCode(new byte[] { (byte) 0xC0, 0x2E }) });
        ECDSA_AES128_GCM_SUITES = Arrays.asList(new CipherSuite2[] { fromCode(new byte[] { (byte) 0xC0, 0x2B }),
                fromCode(new byte[] { (byte) 0xC0, 0x2D }) });
    }

    /**
     * Stores the fields and adds the new object to the protocol-level lists whose bits are set in
     * protocolMask. It touches no other static collection, so register must follow for the suite
     * to be found by code, by name or in the remaining lists.
     */
    private CipherSuite2(int protocolMask, int priority, byte[] code, String name, KeyExchange keyExchange,
            String authAlgorithm, BulkCipher bulkCipher, HashAlgorithm macAlgorithm, boolean ephemeral, boolean primary,
            boolean export, boolean secondary, boolean strong)
    {
        this.protocolMask = protocolMask;
        this.priority = priority;
        // codeKey is set before the list checks below, because contains relies on equals, which
        // compares codeKey.
        this.codeKey = ByteUtil2.toInteger(code);
        this.code = ArrayCopies.cloneBytes(code);
        this.name = name;
        this.keyExchange = keyExchange;
        this.authAlgorithm = authAlgorithm;
        this.macAlgorithm = macAlgorithm;
        this.ephemeral = ephemeral;
        this.primary = primary;
        this.export = export;
        this.bulkCipher = bulkCipher;
        this.secondary = secondary;
        this.strong = strong;

        // contains compares by code, so an alias built with a code already seen is not added a
        // second time.
        if(((protocolMask & VERSION_BIT_1) == VERSION_BIT_1) && !PROTOCOL_LEVEL_1_SUITES.contains(this))
        {
            PROTOCOL_LEVEL_1_SUITES.add(this);
        }

        // The shift happens before the mask, so (protocolMask >> 1) & 1 is 1 exactly when bit 2 is
        // set. For mask 14 it gives 7 & 1 = 1; for mask 8 it gives 4 & 1 = 0.
        if(((protocolMask >> 1 & 1) == VERSION_BIT_1) && !PROTOCOL_LEVEL_2_SUITES.contains(this))
        {
            PROTOCOL_LEVEL_2_SUITES.add(this);

        }

        if(((protocolMask >> 2 & VERSION_BIT_1) == VERSION_BIT_1) && !PROTOCOL_LEVEL_3_SUITES.contains(this))
        {
            PROTOCOL_LEVEL_3_SUITES.add(this);
        }

        // For mask 3, as on the export suites, 3 >> 3 is 0, so those suites stay out of the TLS
        // 1.2 list.
        if(((protocolMask >> 3 & VERSION_BIT_1) == VERSION_BIT_1) && !PROTOCOL_LEVEL_4_SUITES.contains(this))
        {
            PROTOCOL_LEVEL_4_SUITES.add(this);
        }
    }

    /**
     * Reads the length from the HashAlgorithm given at construction. NULL_SUITE has
     * HashAlgorithm.NULL, not a null reference.
     */
    public int getMacLength()
    {
        return macAlgorithm.getLength();
    }

    public int getKeySize()
    {
        return bulkCipher.getKeySize();
    }

    public byte[] getCodeBytes()
    {
        return ArrayCopies.cloneBytes(this.code);
    }

    public String getName()
    {
        return name;
    }

    public KeyExchange getKeyExchange()
    {
        return keyExchange;
    }

    /**
     * Returns null for anonymous suites and for NULL_SUITE, so callers must handle that case.
     */
    public String getAuthAlgorithm()
    {
        return authAlgorithm;
    }

    public String getBulkName()
    {
        return bulkCipher.getName();
    }

    public int getBulkBlockSize()
    {
        return bulkCipher.getBlockSize();
    }

    public String getMacName()
    {
        return macAlgorithm.getName();
    }

    /**
     * Puts Hmac in front of the MAC name, so a MAC name of SHA256 yields HmacSHA256, the form that
     * javax.crypto Mac names take.
     */
    public String getHmacName()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Hmac");
        sb.append(macAlgorithm.getName());

        return sb.toString();
    }

    public boolean isEphemeral()
    {
        return ephemeral;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public boolean isExport()
    {
        return export;
    }

    public boolean isSecondary()
    {
        return secondary;
    }

    public boolean isStrong()
    {
        return strong;
    }

    /**
     * Tests the same bit the constructor used for PROTOCOL_LEVEL_1_SUITES. Masks are small and
     * non-negative, so > 0 is the same as a nonzero test.
     */
    public boolean isProtocolLevel1()
    {
        return (protocolMask & VERSION_BIT_1) > 0;
    }

    public boolean isProtocolLevel2()
    {
        return (protocolMask & VERSION_BIT_2) > 0;
    }

    public boolean isProtocolLevel3()
    {
        return (protocolMask & VERSION_BIT_3) > 0;
    }

    public boolean isProtocolLevel4()
    {
        return (protocolMask & VERSION_BIT_4) > 0;
    }

    /**
     * Orders by descending priority. Comparing the 119 suite with the 118 one gives 118 - 119 =
     * -1, so the 119 suite sorts first. Priorities stay within 0..119, so the subtraction cannot
     * overflow. A non-CipherSuite2 argument throws ClassCastException.
     */
    public int compareTo(Object o)
    {
        CipherSuite2 c = (CipherSuite2) o;
        return c.priority - priority;
    }

    /**
     * Returns the name given at construction. For an alias, fromName yields the first object, so
     * this prints the first spelling.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Maps wire codes to suites in input order and keeps duplicates. Codes missing from BY_CODE
     * are dropped, and logged when handshake tracing is on. A null codes array fails at
     * codes.length.
     */
    public static List parseCodes(byte[][] codes)
    {
        List suites = new ArrayList(codes.length);

        for(int i = 0; i < codes.length; i++)
        {
            // fromCode returns null both for an unregistered code and for a null element, and
            // either leads to the else branch.
            CipherSuite2 suite = fromCode(codes[i]);

            if(suite != null)
            {
                suites.add(suite);
            } else
            {
                if(SslDebug.handshakeTrace)
                    SslDebug.logBytes("Filtering out unknown cipher suite:", codes[i], true);
            }
        }

        return suites;
    }

    /**
     * Resolves names through fromName, ignoring case, and keeps only the first occurrence of each
     * suite. Equality is by code, so an alias name that follows its main spelling adds nothing. A
     * null element throws in toUpperCase.
     */
    public static List parseNames(String[] names)
    {
        List suites = new ArrayList(names.length);

        for(int i = 0; i < names.length; i++)
        {
            CipherSuite2 suite = fromName(names[i]);

            if(suite != null && !suites.contains(suite))
            {
                suites.add(suite);
            }
        }

        return suites;
    }

    /**
     * Walks allowedSuites in its own order, so the caller's preference order picks the winner.
     * Returns the first entry that is also in suites, or null when none matches.
     */
    public static CipherSuite2 findFirstSupported(List allowedSuites, List suites, boolean clientCert)
    {
        CipherSuite2 suite = null;

        Iterator i = allowedSuites.iterator();

        while(i.hasNext())
        {
            CipherSuite2 nextSuite = (CipherSuite2) i.next();

            // Null entries are skipped, for example those in the EC GCM lists when EC support is
            // absent.
            if(nextSuite == null)
                continue;

            // if clientCert == true, then report the first non-primary
            // suite, and disregard primary cipher suites altogether
            if(suites.contains(nextSuite) && (!clientCert || !nextSuite.isPrimary()))
            {
                suite = nextSuite;
                break;
            }
        }

        return suite;
    }

    /**
     * Produces one two-byte array per list position. A null entry keeps its fresh array with
     * default zero bytes, so positions still line up with the input list.
     */
    public static byte[][] toByteArrays(List suites)
    {
        byte[][] codes = new byte[suites.size()][];

        for(int i = 0; i < suites.size(); i++)
        {
            codes[i] = new byte[2];

            if(suites.get(i) == null)
            {
                continue;
            } else
            {
                // Copies exactly two bytes, so every code must be at least two long; each table
                // entry's code has two bytes.
                System.arraycopy(((CipherSuite2) suites.get(i)).getCodeBytes(), 0, codes[i], 0, 2);
            }
        }

        return codes;
    }

    /**
     * Stops at the first entry with strong set and skips nulls. Returns false for an empty list.
     * In this table, strong marks the suites from the EC blocks.
     */
    public static boolean containsStrongSuite(List suites)
    {
        boolean contains = false;

        for(int i = 0; i < suites.size(); i++)
        {
            if(suites.get(i) == null)
                continue;

            if(((CipherSuite2) suites.get(i)).strong)
            {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Indexes a newly built suite. If its code is already registered, only the name is added,
     * pointing at the earlier object, and the new object goes into no other list. Otherwise the
     * suite becomes the code's owner and joins ALL_SUITES, plus the enabled, standard, primary and
     * secondary lists as its flags direct. Registration order therefore fixes the order of every
     * list.
     */
    private static void register(CipherSuite2 suite, boolean standard, boolean enabled)
    {
        // The name is read before suite may be swapped for the earlier object, so the alias
        // spelling is the one that gets mapped.
        String name = suite.name;

        if(BY_CODE.containsKey(suite.codeKey))
        {
            suite = (CipherSuite2) BY_CODE.get(suite.codeKey);

            // Upper-casing here matches fromName, so lookups ignore case.
            BY_NAME.put(name.toUpperCase(), suite);

            return;
        } else
        {
            BY_NAME.put(name.toUpperCase(), suite);
        }

        if(!BY_CODE.containsKey(suite.codeKey))
        {
            BY_CODE.put(suite.codeKey, suite);

            // Only the first owner of a code gets this far, so each list holds at most one suite
            // per code.
            if(enabled)
                ENABLED_SUITES.add(suite);

            if(standard)
                STANDARD_SUITES.add(suite);

            ALL_SUITES.add(suite);

            if(suite.primary)
                PRIMARY_SUITES.add(suite);

            if(suite.secondary)
                SECONDARY_SUITES.add(suite);
        }
    }

    /**
     * Unions the level lists for each ProtocolVersion constant in versions, matched by identity;
     * any other object adds nothing. An empty list gives an empty result. For example, SSL_V3 plus
     * TLS_V1_2 yields every suite with bit 1 or bit 8 set, each once.
     */
    public static List getSuitesForVersions(List versions)
    {
        // Use a set to remove duplicate entries when suites for multiple versions are added
        Set suites = new HashSet(SUITE_CAPACITY);
        Iterator versionsIterator = versions.iterator();
        Object currentVersion;
        while(versionsIterator.hasNext())
        {
            currentVersion = versionsIterator.next();

            // Reference comparison against the shared ProtocolVersion constants, so only those
            // exact instances match.
            if(currentVersion == ProtocolVersion.SSL_V3)
            {
                suites.addAll(PROTOCOL_LEVEL_1_SUITES);
            } else if(currentVersion == ProtocolVersion.TLS_V1_0)
            {
                suites.addAll(PROTOCOL_LEVEL_2_SUITES);
                
            } else if(currentVersion == ProtocolVersion.TLS_V1_1)
            {
                suites.addAll(PROTOCOL_LEVEL_3_SUITES);
               
            } else if(currentVersion == ProtocolVersion.TLS_V1_2)
            {
                suites.addAll(PROTOCOL_LEVEL_4_SUITES);
            }
        }

        // HashSet iteration has no defined order, so sorting by compareTo restores descending
        // priority.
        ArrayList studs = new ArrayList(suites);
        Collections.sort(studs);
        return studs;
    }

    /**
     * The mode's list is copied before retainAll because getSuitesForMode returns the shared
     * static list, and trimming it in place would change it for every later caller. The result
     * keeps the mode list's order.
     */
    public static List getAllowedSuites(FIPS140Mode fips140Mode, SuiteBMode suiteBMode)
    {
        List allowedSuites = new ArrayList(getSuitesForMode(fips140Mode, suiteBMode));
        // retain all suites that are both allowed and enabled
        allowedSuites.retainAll(ENABLED_SUITES);

        return allowedSuites;
    }

    /**
     * The result keeps getSuitesForVersions' descending-priority order. A suite must be in the
     * version lists, the mode list and ENABLED_SUITES. For example, FIPS mode without Suite B and
     * versions [TLS_V1_2] give the enabled standard suites whose mask has bit 8.
     */
    public static List filterAllowedSuites(FIPS140Mode fips140Mode, SuiteBMode suiteBMode, List versions)
    {
        // start with all allowed suites
        List allowedSuites = getAllowedSuites(fips140Mode, suiteBMode);
        // Use the suites of the given versions as mask
        List copy = new ArrayList(CipherSuite2.getSuitesForVersions(versions));
        // retain all suites that are both allowed and enabled
        copy.retainAll(allowedSuites);

        return copy;
    }

    /**
     * A null code returns null instead of failing. An unregistered code also returns null, which
     * parseCodes uses to filter.
     */
    public static CipherSuite2 fromCode(byte[] code)
    {
        if (code == null) return null;
        Integer key = ByteUtil2.toInteger(code);
        return (CipherSuite2) BY_CODE.get(key);
    }

    /**
     * Ignores case. A null name throws from toUpperCase. Alias spellings resolve to the suite
     * first registered for that code.
     */
    public static CipherSuite2 fromName(String name)
    {
        return (CipherSuite2) BY_NAME.get(name.toUpperCase());
    }

    /**
     * Returns one of the shared static lists, not a new one, so callers must not modify it. The
     * Suite B level is checked first, so it wins even when FIPS mode is also on. FIPS mode alone,
     * or any other suiteBMode value in this branch, gives STANDARD_SUITES.
     */
    public static List getSuitesForMode(FIPS140Mode fipsMode, SuiteBMode suiteBMode)
    {
        if(FIPS140Mode.isFIPSMode(fipsMode) || SuiteBMode.isSuiteBMode(suiteBMode))
        {
            if(suiteBMode == SuiteBMode.SUITEB_MODE_128)
            {
                return SUITE_B_128_SUITES;
            }
            else if(suiteBMode == SuiteBMode.SUITEB_MODE_192)
            {
                return SUITE_B_192_SUITES;
            }
            else if(suiteBMode == SuiteBMode.SUITEB_MODE)
            {
                return SUITE_B_SUITES;
            }
            else
            {
                return STANDARD_SUITES;
            }
        } else
        {
            return ALL_SUITES;
        }
    }

    /**
     * Builds a new list with set1's order and duplicates, keeping the elements that equal, by
     * code, some element of set2. Neither argument is modified.
     */
    public static List intersect(List set1, List set2)
    {
        List retainedSuites = new ArrayList(set1);
        retainedSuites.retainAll(set2);

        return retainedSuites;
    }

    /**
     * Checks levels from highest to lowest and returns the first whose bit is set and whose
     * ProtocolVersion code is not above version. For example, a mask-14 suite with TLS_V1_2's code
     * gives TLS_V1_2, and a mask-3 export suite with TLS_V1_0's code skips levels 4 and 3 and
     * gives TLS_V1_0. Mask 0, as on NULL_SUITE, always gives null.
     */
    public static ProtocolVersion getRequiredVersion(CipherSuite2 suite, int version)
    {
        if(suite.isProtocolLevel4() && version >= ProtocolVersion.TLS_V1_2.getCode())
        {
            return ProtocolVersion.TLS_V1_2;
        }
        else if(suite.isProtocolLevel3() && version >= ProtocolVersion.TLS_V1_1.getCode())
        {
            return ProtocolVersion.TLS_V1_1;
        }
        else if(suite.isProtocolLevel2() && version >= ProtocolVersion.TLS_V1_0.getCode())
        {
            return ProtocolVersion.TLS_V1_0;
        }
        else if(suite.isProtocolLevel1() && version >= ProtocolVersion.SSL_V3.getCode())
        {
            return ProtocolVersion.SSL_V3;
        }
        return null;
    }

    /**
     * Depends only on codeKey, which keeps it consistent with equals, so aliases with the same
     * code hash alike in HashSet and HashMap. The result is 31 + codeKey.hashCode(), or 31 when
     * codeKey is null.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((codeKey == null) ? 0 : codeKey.hashCode());
        return result;
    }

    /**
     * Equality is by code alone: name, priority and flags are ignored. So contains, retainAll and
     * the HashSet in getSuitesForVersions treat an alias and its first registration as one suite.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CipherSuite2 other = (CipherSuite2) obj;
        if (codeKey == null) {
            if (other.codeKey != null)
                return false;
        } else if (!codeKey.equals(other.codeKey))
            return false;
        return true;
    }
}
