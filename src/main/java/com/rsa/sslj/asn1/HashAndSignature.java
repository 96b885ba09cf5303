/*
 * Pairs a hash algorithm with a signature type, and keeps a registry of every pair built as a
 * constant, keyed by their two one-byte codes. Each constant's constructor registers itself in
 * BY_CODE during class initialization. fromCodes and parseSchemes read that registry to turn
 * two-byte wire pairs back into constants, and encodeSchemes writes the same codes out again.
 * fromAlgorithmName maps a textual algorithm name onto a constant by trying regular expressions in
 * a fixed order.
 */
package com.rsa.sslj.asn1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A hash and signature algorithm pair, identified by the code of the hash algorithm and the code
 * of the signature algorithm.
 * 
 */
public final class HashAndSignature {

    private HashAlgorithm hash;
    private SignatureType signature;

    /**
     * Filled only by the constructor as each constant below is created. It must stay declared
     * before those constants: static fields initialize in textual order, so a map declared later
     * would still be null when the first constructor runs.
     */
    private static final Map BY_CODE          = new HashMap(32, 1.0f);

    private final static Pattern MD5_RSA      = Pattern.compile("MD5(?:/|with)RSA");
    /**
     * Both the dash and the 1 are optional, so SHAwithRSA, SHA1withRSA and SHA-1/RSA all match.
     * Because matches() needs the whole string, SHA256withRSA does not.
     */
    private final static Pattern SHA1_RSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)RSA");
    private final static Pattern SHA224_RSA_PATTERN = Pattern.compile("SHA-?224(?:/|with)RSA");
    private final static Pattern SHA256_RSA_PATTERN = Pattern.compile("SHA-?256(?:/|with)RSA");
    private final static Pattern SHA384_RSA_PATTERN = Pattern.compile("SHA-?384(?:/|with)RSA");
    private final static Pattern SHA512_RSA_PATTERN = Pattern.compile("SHA-?512(?:/|with)RSA");

    /**
     * A bare ECDSA, with no hash named, resolves to the SHA-1 pair.
     */
    private final static Pattern SHA1_ECDSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");
    private final static Pattern SHA224_ECDSA_PATTERN = Pattern.compile("SHA-?224(?:/|with)ECDSA");
    private final static Pattern SHA256_ECDSA_PATTERN = Pattern.compile("SHA-?256(?:/|with)ECDSA");
    private final static Pattern SHA384_ECDSA_PATTERN = Pattern.compile("SHA-?384(?:/|with)ECDSA");
    private final static Pattern SHA512_ECDSA_PATTERN = Pattern.compile("SHA-?512(?:/|with)ECDSA");

    /**
     * A bare DSA, with no hash named, resolves to the SHA-1 pair.
     */
    private final static Pattern SHA1_DSA_PATTERN = Pattern.compile("SHA-?1?(?:/|with)DSA|DSA");
    private final static Pattern SHA256_DSA_PATTERN = Pattern.compile("SHA-?256(?:/|with)DSA|2.16.840.1.101.3.4.3.2");

    public static final HashAndSignature SHA1_DSA         = new HashAndSignature(HashAlgorithm.SHA1_HASH, SignatureType.DSA);
    public static final HashAndSignature SHA256_DSA       = new HashAndSignature(HashAlgorithm.SHA256_HASH, SignatureType.DSA);
    public static final HashAndSignature MD5_RSA_SCHEME   = new HashAndSignature(HashAlgorithm.MD5_HASH, SignatureType.RSA);
    public static final HashAndSignature SHA1_RSA         = new HashAndSignature(HashAlgorithm.SHA1_HASH, SignatureType.RSA);
    public static final HashAndSignature SHA224_RSA         = new HashAndSignature(HashAlgorithm.SHA224_HASH, SignatureType.RSA);
    public static final HashAndSignature SHA256_RSA         = new HashAndSignature(HashAlgorithm.SHA256_HASH, SignatureType.RSA);
    public static final HashAndSignature SHA384_RSA         = new HashAndSignature(HashAlgorithm.SHA384_HASH, SignatureType.RSA);
    public static final HashAndSignature SHA512_RSA         = new HashAndSignature(HashAlgorithm.SHA512_HASH, SignatureType.RSA);
    
    public static final HashAndSignature SHA1_ECDSA         = new HashAndSignature(HashAlgorithm.SHA1_HASH, SignatureType.ECDSA);
    public static final HashAndSignature SHA224_ECDSA         = new HashAndSignature(HashAlgorithm.SHA224_HASH, SignatureType.ECDSA);
    public static final HashAndSignature SHA256_ECDSA         = new HashAndSignature(HashAlgorithm.SHA256_HASH, SignatureType.ECDSA);
    public static final HashAndSignature SHA384_ECDSA         = new HashAndSignature(HashAlgorithm.SHA384_HASH, SignatureType.ECDSA);
    public static final HashAndSignature SHA512_ECDSA         = new HashAndSignature(HashAlgorithm.SHA512_HASH, SignatureType.ECDSA);

    public final static HashAndSignature[] SHA1_SCHEMES = 
        new HashAndSignature[] { 
            SHA1_ECDSA, SHA1_RSA, SHA1_DSA };
    
    /**
     * Listed from the largest hash down, with ECDSA before RSA for the same hash, and DSA and MD5
     * at the end.
     */
    public final static HashAndSignature[] ALL_SCHEMES =
        new HashAndSignature[] {
            SHA512_ECDSA, SHA384_ECDSA, SHA256_ECDSA, SHA224_ECDSA,
            SHA512_RSA, SHA384_RSA, SHA256_RSA, SHA224_RSA, SHA1_ECDSA, SHA1_RSA, SHA256_DSA, SHA1_DSA, MD5_RSA_SCHEME };

    private HashAndSignature(HashAlgorithm hash, SignatureType signature) {
        this.hash = hash;
        this.signature = signature;
        // The key packs the hash code into the high byte and the signature code into the low one.
        // For hash code 2 and signature code 3 the key is 2*256+3 = 515. A later pair with the
        // same two codes would replace the earlier entry.
        int codes = ((hash.getCode() << 8) + signature.getTypeCode());
        BY_CODE.put(new Integer(codes), this);
    }

    /** Get the numeric code of the hash algorithm. */
    public byte getHashCode() {
        return hash.getCode();
    }

    /** Get the signature type */
    public SignatureType getSignature() {
        return signature;
    }

    /** Get the numeric code of the signature algorithm. */
    public byte getSignatureCode() {
        return signature.getTypeCode();
    }

    public String getHashName() {
        return hash.getName();
    }

    public String getSignatureName() {
        return signature.getName();

    }

    /** Whether a key of this JCA algorithm ("RSA", "DSA", "EC") can make this signature. */
    public boolean supportsKeyType(String keyType) {
        // Only RSA and DSA share their name with the JCA key algorithm. ECDSA needs an EC key, and
        // any other signature type accepts no key at all.
        if (!signature.getName().equals("RSA") && !signature.getName().equals("DSA")) {
            return signature.getName().equals("ECDSA") ? keyType.equals("EC") : false;
        } else {
            return keyType.equals(signature.getName());
        }
    }

    @Override
    public String toString() {
        return hash.getName() + "with" + signature.getName();
    }

    /** get the signature scheme from algorithm name stored in the certificate */
    public static HashAndSignature fromAlgorithmName(String algorithm) {
        // SHA256_DSA is tried before SHA1_DSA, and the SHA-1 rules with optional digits come
        // early. Each pattern must match the whole name, so a longer hash name never falls into a
        // SHA-1 rule. A name that matches no pattern gives null.
        if (SHA1_RSA_PATTERN.matcher(algorithm).matches()) { return SHA1_RSA; }
        if (SHA256_DSA_PATTERN.matcher(algorithm).matches()) { return SHA256_DSA; }
        if (SHA1_DSA_PATTERN.matcher(algorithm).matches()) { return SHA1_DSA; }
        if (SHA1_ECDSA_PATTERN.matcher(algorithm).matches()) { return SHA1_ECDSA; }
        if (MD5_RSA.matcher(algorithm).matches()) { return MD5_RSA_SCHEME; }
        if (SHA224_RSA_PATTERN.matcher(algorithm).matches()) { return SHA224_RSA; }
        if (SHA256_RSA_PATTERN.matcher(algorithm).matches()) { return SHA256_RSA; }
        if (SHA384_RSA_PATTERN.matcher(algorithm).matches()) { return SHA384_RSA; }
        if (SHA512_RSA_PATTERN.matcher(algorithm).matches()) { return SHA512_RSA; }
        if (SHA224_ECDSA_PATTERN.matcher(algorithm).matches()) { return SHA224_ECDSA; }
        if (SHA256_ECDSA_PATTERN.matcher(algorithm).matches()) { return SHA256_ECDSA; }
        if (SHA384_ECDSA_PATTERN.matcher(algorithm).matches()) { return SHA384_ECDSA; }
        if (SHA512_ECDSA_PATTERN.matcher(algorithm).matches()) { return SHA512_ECDSA; }

        return null;
    }

    /** Look up a scheme from the two codes representing it */
    public static HashAndSignature fromCodes(byte hashCode, byte sigCode) {
        // Rebuilds the key the same way the constructor does, so a pair of codes that no constant
        // registered returns null.
        return (HashAndSignature)BY_CODE.get(new Integer((hashCode << 8) + sigCode));
    }

    public static HashAndSignature[] parseSchemes(byte[] schemes) {
        if (schemes == null) return null;
        return parseSchemes(schemes, 0, schemes.length);
    }

    /**
     * parse hash and signature schemes
     */
    public static HashAndSignature[] parseSchemes(byte[] schemes, int position, int length) {
        if (schemes == null) return null;
        List list = new ArrayList();
        int top = position + length;
        // Reads bytes in pairs from position up to position+length, and an odd trailing byte is
        // ignored. For example, length 5 yields pairs at offsets 0 and 2 only. i bounds the loop
        // while j indexes the bytes; both advance by two each pass.
        for (int i = position, j = position; i + 1 < top ; i += 2) {
            HashAndSignature s = fromCodes(schemes[j++], schemes[j++]);
            // Unknown pairs are skipped, and a repeated pair is kept once, where it first appears,
            // so the result follows input order.
            if (s != null && !list.contains(s)) list.add(s);
        }
        return (HashAndSignature[])list.toArray(new HashAndSignature[] {});
    }


    public static byte[] encodeSchemes(HashAndSignature[] schemes) {
        // Inverse of parseSchemes: two bytes per scheme, hash code first, so n schemes give 2n
        // bytes.
        byte[] result = new byte[schemes.length * 2];
        int ptr = 0;
        for (int i = 0; i < schemes.length; i++ ) {
            result[ptr++] = schemes[i].getHashCode();
            result[ptr++] = schemes[i].getSignatureCode();
        }
        return result;
    }
}
