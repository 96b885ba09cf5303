/*
 * Defines the four SSL/TLS protocol versions as singletons. Each one registers itself by wire code
 * and by name in two lookup maps while the class initializes. Lookups turn codes or names back
 * into those instances. fromNames turns a configured name array into a deduplicated list, filtered
 * by the shared read-only list that supportedForMode picks from the FIPS 140 and Suite B settings.
 * Instances order, compare and hash by their code alone.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProtocolVersion implements Comparable {

    /**
     * These maps must be declared before the version constants. Static initializers run in text
     * order, and each constructor call puts itself into both maps, so moving the maps below the
     * constants would leave them null during class initialization.
     */
    private static final Map BY_CODE = new HashMap();
    private static final Map BY_NAME = new HashMap();

    private final String name;
    public final int code;

    public static final ProtocolVersion SSL_V3 = new ProtocolVersion("SSLv3", 0x0300);
    public static final ProtocolVersion TLS_V1 = new ProtocolVersion("TLSv1", 0x0301);
    public static final ProtocolVersion TLS_V1_1 = new ProtocolVersion("TLSv1.1", 0x0302);
    public static final ProtocolVersion TLS_V1_2 = new ProtocolVersion("TLSv1.2", 0x0303);
    
    /**
     * Each list is in ascending code order and is returned as is, so every caller shares one
     * unmodifiable instance.
     */
    private static final List ALL_VERSIONS = listOf(new ProtocolVersion[] {
            SSL_V3, TLS_V1, TLS_V1_1, TLS_V1_2});
    private static final List TLS_V1_PLUS = listOf(new ProtocolVersion[] { TLS_V1, TLS_V1_1,
            TLS_V1_2});
    private static final List TLS_V1_2_ONLY = listOf(new ProtocolVersion[] { TLS_V1_2 });

    private ProtocolVersion(String name, int code) {
        this.name = name;
        this.code = code;
        BY_CODE.put(new Integer(code), this);
        BY_NAME.put(name, this);
    }

    private static List listOf(ProtocolVersion[] versions) {
        return Collections.unmodifiableList(Arrays.asList(versions));
    }

    /**
     * Returns an unmodifiable list of {@code ProtocolVersion} that the
     * SSL/TLS implementation supports for the given {@code FIPS140Mode}.
     * 
     * @param fipsMode
     *            {@link FIPS140Mode}.
     * @param suiteBMode
     *            {@link SuiteBMode}
     * @return List of supported ProtocolVersions.
     */
    @SuppressWarnings("unchecked")
    public static List supportedForMode(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        boolean sm = SuiteBSupport.isSuiteB(suiteBMode);
        // With neither FIPS mode nor Suite B, all four versions are allowed. FIPS mode alone falls
        // through to the final return, giving TLSv1 and above. Suite B with STRICT enforcement
        // narrows the list to TLSv1.2 only.
        if (!FIPS140Mode.isFIPSMode(fipsMode) && !sm) {
            return ALL_VERSIONS;
        } else {
            if (sm) {
                if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
                    return TLS_V1_2_ONLY;
                } else {
                    // Other enforcement levels allow TLSv1 and above.
                    return TLS_V1_PLUS;
                }
            }
            return TLS_V1_PLUS;
        }
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return name;
    }

    public static ProtocolVersion fromCode(int code) {
        return (ProtocolVersion) BY_CODE.get(new Integer(code));
    }

    /**
     * An unknown name returns null; only a null name is rejected.
     */
    public static ProtocolVersion fromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Enable protocol cannot be null.");
        }

        return (ProtocolVersion) BY_NAME.get(name);
    }

    public static List fromNames(String[] names, FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        if (names == null) {
            throw new IllegalArgumentException("Array of enabled protocols is null.");
        }
        if (names.length == 0) {
            throw new IllegalArgumentException("Array of enabled protocols is empty.");
        }

        List<ProtocolVersion> result = new ArrayList<ProtocolVersion>(names.length);
        List supported = ProtocolVersion.supportedForMode(fipsMode, suiteBMode);
        for (int i = 0; i < names.length; i++) {
            ProtocolVersion protocol = fromName(names[i]);
            if (protocol == null) {
                // An unknown name is fatal except "SSLv2" outside FIPS mode, which is skipped
                // silently. For example, {"SSLv2", "TLSv1", "TLSv1"} with FIPS and Suite B off
                // yields [TLSv1], while with FIPS on the SSLv2 entry throws.
                if (!names[i].equals("SSLv2") || FIPS140Mode.isFIPSMode(fipsMode)) {
                    throw new IllegalArgumentException("Unsupported protocol " + names[i]);
                }
            } else if (!result.contains(protocol)) {
                result.add(protocol);
            }
        }
        // Filtering keeps the caller's order. For example, in FIPS mode {"SSLv3"} is reduced to an
        // empty list and rejected below.
        result.retainAll(supported);
        if (result.isEmpty()) {
        	throw new IllegalArgumentException(
        			"No protocols enabled after filtering based on FIPS 140 and SuiteB mode " +
        			"and removing unsupported protocols");
        }
        // Non-strict Suite B accepts TLSv1 and above, yet TLSv1.2 itself must still be in the
        // result.
        if (SuiteBSupport.isSuiteB(suiteBMode) && !result.contains(TLS_V1_2)) {
        	throw new IllegalArgumentException("TLSv1.2 has to be enabled for all Suite B modes");
        }
        return result;
    }

    public int hashCode() {
        return code;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        final ProtocolVersion other = (ProtocolVersion) o;
        if (code != other.code) {
            return false;
        }
        return true;
    }

    public int compareTo(Object o) {
        // The subtraction cannot overflow, because the private constructor only ever produces
        // codes 0x0300 to 0x0303. A non-ProtocolVersion argument fails with ClassCastException.
        return this.code - ((ProtocolVersion) o).code;
    }
}
