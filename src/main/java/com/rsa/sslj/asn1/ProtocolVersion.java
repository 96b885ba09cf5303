package com.rsa.sslj.asn1;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   This class represents an internal implementation of an SSL/TLS protocol
 *   version. All defined protocol versions are unique objects, i.e. if two
 *   protocol versions are equal, they are the same object.  Note that
 *   <code>==</code> can be used to compare two protocol versions.
 */
public final class ProtocolVersion
    implements Comparable
{

    private static final Map VERSIONS_BY_CODE = new HashMap();
    private static final Map VERSIONS_BY_NAME = new HashMap();

    private final String name;
    /**
     *   The SSL/TLS protocol version code.
     */
    public final int code;

    /**
     *   The SSL version 3.0 protocol version.
     */
    public static final ProtocolVersion SSLV3 =
        new ProtocolVersion("SSLv3", 0x0300);

    /**
     *   The TLS version 1.0 protocol version.
     */
    public static final ProtocolVersion TLS_V1 =
        new ProtocolVersion("TLSv1", 0x0301);

    /**
     *   The TLS version 1.1 protocol version.
     */
    public static final ProtocolVersion TLS_V1_1 =
        new ProtocolVersion("TLSv1.1", 0x0302);

    /**
     *   The TLS version 1.2 protocol version.
     */
    public static final ProtocolVersion TLS_V1_2 =
        new ProtocolVersion("TLSv1.2", 0x0303);

    /* Other names the callers use for the versions above. */
    public static final ProtocolVersion SSL3 = SSLV3;
    public static final ProtocolVersion TLS_1_0 = TLS_V1;
    public static final ProtocolVersion TLS_1_1 = TLS_V1_1;
    public static final ProtocolVersion TLS_1_2 = TLS_V1_2;
    public static final ProtocolVersion TLS12 = TLS_V1_2;

    private static final List DEFAULT_PROTOCOLS = toUnmodifiableList(new ProtocolVersion[] { SSLV3, TLS_V1,
        TLS_V1_1, TLS_V1_2 });

    private static final List TLS_PROTOCOLS = toUnmodifiableList(new ProtocolVersion[] { TLS_V1,
        TLS_V1_1, TLS_V1_2 });

    private static final List FIPS_PROTOCOLS = toUnmodifiableList(new ProtocolVersion[] { TLS_V1, TLS_V1_1,
        TLS_V1_2 });
    private static final List FIPS_TLS_PROTOCOLS = FIPS_PROTOCOLS;

    private static final List SUITE_B_PROTOCOLS =
        toUnmodifiableList(new ProtocolVersion[] { TLS_V1_2 });
    private static final List SUITE_B_STRICT_PROTOCOLS = SUITE_B_PROTOCOLS;
    
    private ProtocolVersion(String name, int code) {
        this.name = name;
        this.code = code;
        VERSIONS_BY_CODE.put(new Integer(code), this);
        VERSIONS_BY_NAME.put(name, this);
    }

    private static List toUnmodifiableList(ProtocolVersion[] protocols) {
        return Collections.unmodifiableList(Arrays.asList(protocols));
    }
    
    public static List getSupportedProtocols(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
    	boolean suiteB = SuiteBSupport.isActive(suiteBMode);
    	if (!FIPS140Mode.isFIPSMode(fipsMode) && !suiteB) {
    		return DEFAULT_PROTOCOLS;
    	} else {
    		if (suiteB) {
    			if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
    				return SUITE_B_PROTOCOLS;
    			} else {
    				return FIPS_PROTOCOLS;
    			}
    		} else {
    			return FIPS_PROTOCOLS;
    		}
    	}
    }
    
    /**
     * Returns the supported protocols, leaving out SSL 3.0.
     */
    public static List getSupportedProtocolsNoSsl3(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
    	boolean suiteB = SuiteBSupport.isActive(suiteBMode);
    	if (!FIPS140Mode.isFIPSMode(fipsMode) && !suiteB) {
    		return TLS_PROTOCOLS;
    	} else {
    		if (suiteB) {
    			if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
    				return SUITE_B_STRICT_PROTOCOLS;
    			} else {
    				return FIPS_TLS_PROTOCOLS;
    			}
    		} else {
    			return FIPS_TLS_PROTOCOLS;
    		}
    	}
    }
    
    /**
     *   Retrieves the SSL/TLS protocol version code.
     */
    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public int getVersionNumber() {
        return code;
    }

    public int getId() {
        return code;
    }

    public static List fromNames(String[] names, FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        return resolveEnabled(names, fipsMode, suiteBMode);
    }

    public static String nameOf(int code) {
        return String.valueOf(fromCode(code));
    }
    
    /**
     *   This method returns a string containing the name of this protocol
     *   version.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * This method returns the protocol version object for a particular protocol code,
     * or <code>null</code> if there is no such protocol version.
     */
    public static ProtocolVersion fromCode(int code) {
        return (ProtocolVersion) VERSIONS_BY_CODE.get(new Integer(code));
    }

    /**
     * This method returns the protocol version object for a particular protocol name,
     * or <code>null</code> if there is no such protocol version.
     */
    public static ProtocolVersion fromName(String enableProtocol) {
        if (enableProtocol == null) {
            throw new IllegalArgumentException("Enable protocol cannot be null.");
        }
        return (ProtocolVersion) VERSIONS_BY_NAME.get(enableProtocol);
    }
    
    /**
     * Returns a list of enabled protocols upon the filtering 
     * based on <code>FIPS 140</code> and <code>Suite B</code> mode
     * and removing unsupported protocols in the list.
     * "SSLv2" is ignored unless FIPS 140 mode is on.
     * 
     * @param enabledProtocols The specified enabled protocol(s) 
     * @param fipsMode the FIPS 140 mode
     * @param suiteBMode the Suite B mode
     * @return A list of enabled protocols upon the filtering based on <code>FIPS 140</code> and <code>Suite B</code> mode
     * 			 and removing unsupported protocols in the list.
     */
    public static List resolveEnabled(String[] enabledProtocols, FIPS140Mode fipsMode, SuiteBMode suiteBMode)
    {
        if (enabledProtocols == null) {
            throw new IllegalArgumentException("Array of enabled protocols is null.");
        }
        if(enabledProtocols.length == 0) {
            throw new IllegalArgumentException("Array of enabled protocols is empty.");
        }
        List enabled = new ArrayList(enabledProtocols.length);
        List supportedProtocols = getSupportedProtocols(fipsMode, suiteBMode);
        
        for (int i = 0; i < enabledProtocols.length; i++) {
            ProtocolVersion pv = fromName(enabledProtocols[i]);
            if (pv == null) {
                if (!enabledProtocols[i].equals("SSLv2") 
                        || FIPS140Mode.isFIPSMode(fipsMode)) {

                    throw new IllegalArgumentException("Unsupported protocol " + enabledProtocols[i]);
                    
                }
            }
            else if (!enabled.contains(pv)) {
                enabled.add(pv);
            }
        }
        enabled.retainAll(supportedProtocols); // will only keep elements present in the given collection
        if (enabled.isEmpty()) {
            throw new IllegalArgumentException("No protocols enabled after filtering " +
                    "based on FIPS 140 and SuiteB mode and removing unsupported protocols");
        } else if (SuiteBSupport.isActive(suiteBMode)) {
            if (!enabled.contains(TLS_V1_2)) {
                throw new IllegalArgumentException("TLSv1.2 has to be enabled for all Suite B modes");
            }
        }
        return enabled;
    }
    

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ProtocolVersion other = (ProtocolVersion) obj;
        if (code != other.code)
            return false;
        return true;
    }

    @Override
    public int compareTo(Object arg) {
        return this.code - ((ProtocolVersion)arg).code;
    }
}
