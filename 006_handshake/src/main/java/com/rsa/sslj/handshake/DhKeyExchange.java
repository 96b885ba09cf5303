package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Stores a Diffie-Hellman key pair and generates a shared secret.
 */
public class DhKeyExchange {
    
    /**
     * q stays null unless (p, g) matches a predefined group; a null q means peer keys are checked
     * only by range, with no subgroup test.
     */
    private BigInteger p, g, q;
    private DHPublicKey publicKey;
    private DHPrivateKey privateKey;
    private DHParameterSpec paramSpec;
    private byte[] publicValueBytes;
    private final JsafeJCE jce;
    
    private static final String ALGORITHM = "DiffieHellman";
    private static final String PEER_KEY_ERROR
            = "DH public value provided by the peer is not a valid key";
    /**
     * Maps a (p, g) pair back to its full spec so q can be recovered when only p and g are known,
     * for example from a peer's message.
     */
    private static final Map<DhGroupKey, X942DHParameterSpec> GROUPS_BY_PARAMS = new HashMap<DhGroupKey, X942DHParameterSpec>();
    /**
     * selectKeySize only ever asks for 1024 or 2048, so those two entries must always be present.
     */
    private static final Map<Integer, X942DHParameterSpec> GROUPS_BY_SIZE = new HashMap<Integer, X942DHParameterSpec>();
    
    /* 
     * Predefined DH groups, looked up by key size when generating a key
     * pair and by (p, g) to recover the subgroup order q.
     */
    static {
        BigInteger p, q, g;
        X942DHParameterSpec spec;
        /* 512 */
        p = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecb"+
                           "cd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e1"+
                           "2ed0899bcd132acd50d99151bdc43ee737592e17", 16);
        q = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
        g = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a43"+
                           "4d6486931d2d14271b9e35030b71fd73da179069b32e"+
                           "2935630e1c2062354d0da20a6c416e50be794ca4", 16);
        spec = new X942DHParameterSpec(p, g, q);
        GROUPS_BY_SIZE.put(Integer.valueOf(512), spec);
        GROUPS_BY_PARAMS.put(new DhGroupKey(p, g), spec);

        /* 768 */
        p = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf",
                        16);
        q = new BigInteger("9cdbd84c9f1ac2f38d0f80f42ab952e7338bf511", 16);
        g = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252",
                        16);
        spec = new X942DHParameterSpec(p, g, q);
        // Registered by (p, g) only, so this group is recognised when a peer sends it but never
        // chosen for our own keys.
        GROUPS_BY_PARAMS.put(new DhGroupKey(p, g), spec);

        /* 1024 */
        p = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7",
                        16);
        q = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
        g = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a",
                        16);
        spec = new X942DHParameterSpec(p, g, q);
        GROUPS_BY_PARAMS.put(new DhGroupKey(p, g), spec);

        /* 1024, from RFC 5114 */
        p = new BigInteger("b10b8f96a080e01dde92de5eae5d54ec52c99fbcfb06a3c69a6a9dca52d23b616073e28675a23d189838ef1e2ee652c013ecb4aea906112324975c3cd49b83bfaccbdd7d90c4bd7098488e9c219a73724effd6fae5644738faa31a4ff55bccc0a151af5f0dc8b4bd45bf37df365c1a65e68cfda76d4da708df1fb2bc2e4a4371",
                        16);
         
        q = new BigInteger("F518AA8781A8DF278ABA4E7D64B7CB9D49462353", 16);
        g = new BigInteger("A4D1CBD5C3FD34126765A442EFB99905F8104DD258AC507F"+
                           "D6406CFF14266D31266FEA1E5C41564B777E690F5504F213"+
                           "160217B4B01B886A5E91547F9E2749F4D7FBD7D3B9A92EE1"+
                           "909D0D2263F80A76A6A24C087A091F531DBF0A0169B6A28A"+
                           "D662A4D18E73AFA32D779D5918D08BC8858F4DCEF97C2A24"+
                           "855E6EEB22B3B2E5",
                        16);

        spec = new X942DHParameterSpec(p, g, q);
        GROUPS_BY_SIZE.put(Integer.valueOf(1024), spec);
        GROUPS_BY_PARAMS.put(new DhGroupKey(p, g), spec);
        
        /* 2048, from RFC 5114 */
        p = new BigInteger("87a8e61db4b6663cffbbd19c651959998ceef608660dd0f25d2ceed4435e3b00e00df8f1d61957d4faf7df4561b2aa3016c3d91134096faa3bf4296d830e9a7c209e0c6497517abd5a8a9d306bcf67ed91f9e6725b4758c022e0b1ef4275bf7b6c5bfc11d45f9088b941f54eb1e59bb8bc39a0bf12307f5c4fdb70c581b23f76b63acae1caa6b7902d52526735488a0ef13c6d9a51bfa4ab3ad8347796524d8ef6a167b5a41825d967e144e5140564251ccacb83e6b486f6b3ca3f7971506026c0b857f689962856ded4010abd0be621c3a3960a54e710c375f26375d7014103a4b54330c198af126116d2276e11715f693877fad7ef09cadb094ae91e1a1597",
                        16);
        q = new BigInteger("8cf83642a709a097b447997640129da299b1a47d1eb3750ba308b0fe64f5fbd3", 16);
        g = new BigInteger("3FB32C9B73134D0B2E77506660EDBD484CA7B18F21EF2054"+
                           "07F4793A1A0BA12510DBC15077BE463FFF4FED4AAC0BB555"+
                           "BE3A6C1B0C6B47B1BC3773BF7E8C6F62901228F8C28CBB18"+
                           "A55AE31341000A650196F931C77A57F2DDF463E5E9EC144B"+
                           "777DE62AAAB8A8628AC376D282D6ED3864E67982428EBC83"+
                           "1D14348F6F2F9193B5045AF2767164E1DFC967C1FB3F2E55"+
                           "A4BD1BFFE83B9C80D052B985D182EA0ADB2A3B7313D3FE14"+
                           "C8484B1E052588B9B7D2BBD2DF016199ECD06E1557CD0915"+
                           "B3353BBB64E0EC377FD028370DF92B52C7891428CDC67EB6"+
                           "184B523D1DB246C32F63078490F00EF8D647D148D4795451"+
                           "5E2327CFEF98C582664B4C0F6CC41659",
                        16);

        spec = new X942DHParameterSpec(p, g, q);
        // When the DHE key size is limited, the 1024-bit group is used for 2048.
        if (JsseSecurityProperties.isDheKeySizeLimited()) {
            // The 2048 key maps to the 1024-bit spec here, so a 2048-bit suite then gets a
            // 1024-bit p.
            GROUPS_BY_SIZE.put(Integer.valueOf(2048), GROUPS_BY_SIZE.get(1024));
        }
        else {
            GROUPS_BY_SIZE.put(Integer.valueOf(2048), spec);
        }
        // Registered by (p, g) whether or not the size is limited, so a peer offering this group
        // still gets its q.
        GROUPS_BY_PARAMS.put(new DhGroupKey(p, g), spec);
    }
    
    static final class DhGroupKey {
        private final BigInteger prime;
        private final BigInteger generator;
        
        DhGroupKey (BigInteger prime, BigInteger generator) {
            this.prime = prime;
            this.generator = generator;
        }
        
        @Override
        public int hashCode() {
            // A sum keeps the hash consistent with equals; (p, g) and (g, p) collide but equals
            // still tells them apart.
            return prime.hashCode() + generator.hashCode();
        }
        
        @Override
        public boolean equals(Object obj1) {
            if (obj1 == this) {
                return true;
            }
            // Check if the class is the same.
            if (obj1 == null || obj1.getClass() != DhGroupKey.class) {
                return false;
            }
            final DhGroupKey obj2 = (DhGroupKey) obj1;
            return (prime.equals(obj2.prime) && generator.equals(obj2.generator));
        }
    }

    DhKeyExchange(JsafeJCE jce) {
        this.jce = jce;
    }
    
    /**
     * Create a DH key exchange from the DH params and public value.
     */
    DhKeyExchange(BigInteger p, BigInteger g, byte []publicValue, 
                    JsafeJCE jce) {
        this.p = p;
        this.g = g;
        this.publicValueBytes = com.rsa.jsse.engine.util.ByteArrays.copy(publicValue);
        this.jce = jce;
        // An unknown group leaves q null, and peer values for it get only the plain range check in
        // computeSecret.
        DHParameterSpec spec = GROUPS_BY_PARAMS.get(new DhGroupKey(p, g));
        if (spec != null) {
            this.q = ((X942DHParameterSpec) spec).getQ();
        }
    }
    
    /**
     * Return the private DH key pair
     * @return the private key pair
     */
    DHPrivateKey getPrivateKey() {
        return privateKey;
    }
    
    /**
     * Return the JsafeJCE engine associated with this class.
     * @return the JsafeJCE object
     */
    JsafeJCE getJce() {
        return jce;
    }

    /**
     * Generate a new random DH key pair
     * @param rand
     * @param cipherSuite
     */
    void generateKeyPair(SecureRandom rand, CipherSuite2 cipherSuite) 
            throws GeneralSecurityException {
        
        // For example, a suite of strength 128 gets 2048, and one of strength 64 gets 1024.
        int size = selectKeySize(cipherSuite);
        
        // Never null, since both sizes selectKeySize can return are registered in the static
        // block.
        paramSpec = GROUPS_BY_SIZE.get(Integer.valueOf(size));
        KeyPair kp = KeyPairFactory.getKeyPair(size, ALGORITHM, jce, paramSpec, rand);
        privateKey = (DHPrivateKey) kp.getPrivate();
        publicKey = (DHPublicKey) kp.getPublic();
        p = paramSpec.getP();
        g = paramSpec.getG();
        if (paramSpec instanceof X942DHParameterSpec) {
            q = ((X942DHParameterSpec)paramSpec).getQ();
        }
        // Held so getPublicValueBytes can return the encoded value without re-encoding.
        publicValueBytes = com.rsa.jsse.engine.util.BigIntegers.toByteArray(publicKey.getY());
    }
    
    /**
     * 80 is the threshold: 80 and above gives 2048, anything lower gives 1024.
     */
    private int selectKeySize(CipherSuite2 cipherSuite) {
        if (cipherSuite.getStrength() >= 80) {
            return 2048;
        } else {
            return 1024;
        }
    }
    
    /**
     * Generate a DH key pair with the given DH parameters.
     * @param g
     * @param p
     * @param rand
     */
    void generateKeyPairWithParams(BigInteger g, BigInteger p, 
                                        SecureRandom rand) 
            throws GeneralSecurityException {
        
        this.g = g;
        this.p = p;
        DhGroupKey key = new DhGroupKey(p, g);
        // A known group supplies q so the peer's value can later get the subgroup check; otherwise
        // a plain spec without q is built.
        DHParameterSpec spec = GROUPS_BY_PARAMS.get(key);
        if (spec != null) {
            this.q = ((X942DHParameterSpec) spec).getQ();
        } else {
            spec = new DHParameterSpec(p, g);
        }
        KeyPair kp = KeyPairFactory.getKeyPair(key, ALGORITHM, jce, spec, rand);
        privateKey = (DHPrivateKey) kp.getPrivate();
        publicKey = (DHPublicKey) kp.getPublic();
        publicValueBytes = com.rsa.jsse.engine.util.BigIntegers.toByteArray(publicKey.getY());
    }
    
    /**
     * Compute the shared secret key between one of our DH private keys
     * and a peer's public DH key.
     * @param privateKey
     * @param publicKey
     * @return the shared secret key
     * @throws SslRuntimeException if the peer's public value is invalid or
     * the secret cannot be generated
     */
    static byte[] computeSecret(DHPrivateKey privateKey, 
                                        DHPublicKey publicKey,
                                        JsafeJCE jce) {
        
        DHParameterSpec spec = publicKey.getParams();
        // X9.42 parameters carry q, so the stronger check that y lies in the order-q subgroup
        // applies.
        if ((spec instanceof X942DHParameterSpec)
                && !isValidPublicValue((X942DHParameterSpec) spec, 
                                            publicKey.getY())) {
        
            throw new SslRuntimeException(PEER_KEY_ERROR);
        }
        BigInteger y = publicKey.getY();
        // Without q, only the range 2 <= y <= p-2 is enforced. For p = 23, y must be 2..21; 1 and
        // 22 would force the secret into {1, p-1}.
        if (!(spec instanceof X942DHParameterSpec)
                && (y.compareTo(BigInteger.valueOf(2)) < 0
                    || y.compareTo(spec.getP().subtract(BigInteger.ONE)) >= 0)) {
            throw new SslRuntimeException(PEER_KEY_ERROR);
        }
        try {
            // A new KeyAgreement per call, so no state is shared between handshakes.
            KeyAgreement ka = KeyAgreement.getInstance(ALGORITHM, jce);
            ka.init(privateKey);
            // true marks the last phase; two-party DH needs just this one.
            ka.doPhase(publicKey, true);
            return ka.generateSecret();
            
        } catch (GeneralSecurityException e) {
            // Checked exceptions are wrapped so callers see the same unchecked type as for an
            // invalid peer value.
            throw new SslRuntimeException("Error generating secret", e);
        }
    }
    
    /**
     * Checks the peer's public value y: it must satisfy 2 <= y < p and
     * y^q mod p must be 1.
     */
    private static boolean isValidPublicValue(X942DHParameterSpec spec, 
                                                    BigInteger y) {
        BigInteger p = spec.getP();
        // Unlike the plain check, y = p-1 passes the range test here but fails y^q mod p = 1,
        // because its order is 2, not q.
        if (y.compareTo(BigInteger.valueOf(2)) >= 0
        && y.compareTo(p) < 0
        && y.modPow(spec.getQ(), p).equals(BigInteger.valueOf(1))) {
            return true;
        } 
        else {
            return false;
        }
    }
        
    /**
     * Compute the shared secret between this key pair and a peer's 
     * public key provided as a byte array.
     * @param encodedKey
     * @return the shared secret key
     */
    public byte[] computeSharedSecret(byte[] encodedKey) {
        
        // The peer value is decoded with this object's p, g and q, so it must belong to the same
        // group. A key pair must be generated before this is called, or privateKey is null.
        DHPublicKey publicKey = decodePublicKey(encodedKey);
        return computeSecret(privateKey, publicKey, jce);
    }
    
    /**
     * Return the DH p parameter.
     * @return the p parameter.
     */
    BigInteger getP() {
        return p;
    }
    
    /**
     * Return the DH g parameter.
     * @return the g parameter
     */
    BigInteger getG() {
        return g;
    }
    
    /**
     * Return a byte array of the public value.
     * @return the public key byte array.
     */
    byte[] getPublicValueBytes() {
        // Returns the stored array itself; a caller that changes it changes this object's public
        // value.
        return publicValueBytes;
    }
    
    /**
     * Get the DH public key.
     * @return the public key
     */
    DHPublicKey getPublicKey() {
        // Instances built from a peer's value have no key object until the first call; the decoded
        // key is then cached.
        if (publicKey == null) {
            publicKey = decodePublicKey(publicValueBytes);
        }
        return publicKey;
    }
    
    /**
     * Return the DH public value as a DH public key.
     * @param publicValue
     * @return a DH public key.
     */
    DHPublicKey decodePublicKey(byte[] publicValue) {
        return buildPublicKey(p, g, q, publicValue, jce);
    }
    
    /**
     * Construct the DH public key.
     * @param p
     * @param g
     * @param q
     * @param publicValue
     * @param jce
     * @return a DH public key object.
     */
    static DHPublicKey buildPublicKey(BigInteger p, BigInteger g, 
                                            BigInteger q, byte []publicValue, 
                                            JsafeJCE jce) {
        try {
            KeyFactory kf = KeyFactory.getInstance(ALGORITHM, jce);
            KeySpec spec;
            if (q != null) {
                // Signum 1 reads the bytes as an unsigned big-endian number, so {0xFF} is 255, not
                // -1. An empty array gives zero, which computeSecret's range check rejects.
                spec = new X942DHPublicKeySpec(new BigInteger(1, publicValue), 
                                                    p, g, q);
            } else {
                spec = new DHPublicKeySpec(new BigInteger(1, publicValue),
                                            p, g);
            }
            return (DHPublicKey)kf.generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new SslRuntimeException("Error generating DH public key", e);
        }
    }
}
