/*
 * Wraps a TLS extension type number in a fixed set of shared constants, from 0 for SERVER_NAME to
 * 65281 for RENEGOTIATION_INFO. Instances compare and hash by their number, so two objects with
 * the same value are equal even when they are different references, as after deserialization.
 */
package com.rsa.sslj.asn1;

import java.io.Serializable;

public final class ExtensionType implements Serializable {

    private static final long serialVersionUID = 1720034702524748830L;
    /**
     * Never null for the constants here, though equals and hashCode still handle null.
     */
    private final Integer value;

    public static final ExtensionType SERVER_NAME =
            new ExtensionType(new Integer(0));

    public static final ExtensionType MAX_FRAGMENT_LENGTH =
            new ExtensionType(new Integer(1));
    
    public static final ExtensionType CLIENT_CERTIFICATE_URL =
            new ExtensionType(new Integer(2));
    
    public static final ExtensionType TRUSTED_CA_KEYS =
            new ExtensionType(new Integer(3));
    
    public static final ExtensionType TRUNCATED_HMAC =
            new ExtensionType(new Integer(4));
    
    public static final ExtensionType STATUS_REQUEST =
            new ExtensionType(new Integer(5));
    
    public static final ExtensionType SUPPORTED_GROUPS =
            new ExtensionType(new Integer(10));

    public static final ExtensionType EC_POINT_FORMATS =
            new ExtensionType(new Integer(11));
    
    public static final ExtensionType SIGNATURE_ALGORITHMS =
            new ExtensionType(new Integer(13));

    public static final ExtensionType EXTENSION_40 =
            new ExtensionType(new Integer(40));

    public static final ExtensionType RENEGOTIATION_INFO =
            new ExtensionType(new Integer(65281));

    /**
     * Private, so the constants below are the only instances that code creates; deserialization
     * can still produce copies.
     */
    private ExtensionType(final Integer value){
        this.value = value;
    }

    public Integer getValue(){
        return value;
    }
    
    public int getIntValue(){
        return value.intValue();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // With prime 31 and a start of 1, SERVER_NAME hashes to 31 * 1 + 0 = 31 and
        // EC_POINT_FORMATS to 31 + 11 = 42.
        result = (prime * result) + ((value == null) ? 0 : value.hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match; because the class is final, this behaves like instanceof
        // apart from null.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExtensionType other = (ExtensionType) obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }

        return true;
    }
}
