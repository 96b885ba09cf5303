/*
 * Holds one side's Diffie-Hellman parameters, key pair and encoded public value, and computes the
 * shared secret with a peer key. A static table maps bit sizes 512, 768 and 1024 to fixed
 * prime/generator pairs: generateKeyPair draws from it, while generateKeyPairWithParams uses a
 * pair from the caller. An instance built from a received prime, generator and public value holds
 * only those until getPublicKey turns them into a key. All key work goes through the provider
 * passed in, and provider failures in the static helpers become HandshakeException.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Store common ( to client and server ) Diffie-Hellman key data.
 * 
 */
public class DiffieHellmanKeys
{

    /**
     * Keys are Integer bit sizes and values are DHParameterSpec objects; filled once in the static
     * block and only read afterwards.
     */
    private static final Map dhParameterSpecs = new HashMap();
    
	/**
	 * Each entry pairs a hex prime p with its generator g, stored under the bit size.
	 */
	static
    {
		BigInteger p, g;

		p = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd" +
				"1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12e" +
				"d0899bcd132acd50d99151bdc43ee737592e17", 16);
		g = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d" +
				"6486931d2d14271b9e35030b71fd73da179069b32e29" +
				"35630e1c2062354d0da20a6c416e50be794ca4", 16);
		
		dhParameterSpecs.put(new Integer(512), new DHParameterSpec(p, g));
		
    	p = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a" +
    			"9670fbec5d890141922d2c3b3ad2480093799869d1e846a" +
    			"ab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c27" +
    			"0b57f607002f3cef8393694cf45ee3688c11a8c56ab127a" +
    			"3daf", 16);
		g = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecb" +
				"e95f190aa7a31d23c4dbbcbe06174544401a5b2c0209" +
				"65d8c2bd2171d3668445771f74ba084d2029d83c1c15" +
				"8547f3a9f1a2715be23d51ae4d3e5a1f6a7064f31693" +
				"3a346d3f529252", 16);
		
		dhParameterSpecs.put(new Integer(768), new DHParameterSpec(p, g));
    	
		p = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400" +
				"c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba3" +
				"0f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9f" +
				"e8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f0" +
				"4fb83f6d3c51ec3023554135a169132f675f3ae2b61d72a" +
				"eff22203199dd14801c7", 16);
		g = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea8" +
				"2f9574c0b3d0782675159578ebad4594fe671071081" +
				"80b449167123e84c281613b7cf09328cc8a6e13c167" +
				"a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa2135" +
				"62f1fb627a01243bcca4f1bea8519089a883dfe15ae" +
				"59f06928b665e807b552564014c3bfecf492a", 16);
	
		dhParameterSpecs.put(new Integer(1024), new DHParameterSpec(p, g));		
    }

    /**
     * prime, generator and publicKeyBytes describe the public side; the generate methods set both
     * keys, and getPublicKey can also set publicKey lazily.
     */
    private BigInteger prime;
    private BigInteger generator;
    private byte[] publicKeyBytes;
    private DHPublicKey publicKey;
	private DHPrivateKey privateKey;
	private JsafeJCE provider;

    /**
     * Local-side constructor: everything except the provider stays null until a generate method
     * runs.
     */
    DiffieHellmanKeys(JsafeJCE provider)
    {
        this.provider = provider;
    }

    /**
     * Params are big endian bytes.
     * 
     * @param sKey -
     *            the public value
     */
    DiffieHellmanKeys(BigInteger prime, BigInteger generator, byte[] sKey, JsafeJCE provider)
    {
        // Received-side constructor: privateKey stays null, and publicKey is built on the first
        // getPublicKey call.
        this.prime = prime;
        this.generator = generator;
        publicKeyBytes = ArrayCopies.cloneBytes(sKey);
        this.provider = provider;
    }

    /**
     * Null until generateKeyPair or generateKeyPairWithParams has run.
     */
    DHPrivateKey getPrivateKey()
    {
    	return privateKey;
    }
    
    JsafeJCE getProvider()
    {
    	return provider;
    }
    
    void generateKeyPair(SecureRandom random, boolean useSmallKey)
            throws GeneralSecurityException
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DiffieHellman", provider);

        // useSmallKey true picks the 512 entry from the table; false picks the 1024 entry.
        int keySize = useSmallKey ? 512 : 1024;

        DHParameterSpec dhParams =
            (DHParameterSpec) dhParameterSpecs.get(new Integer(keySize));
		g.initialize(dhParams, random);
		KeyPair kp = g.genKeyPair();
		privateKey = (DHPrivateKey) kp.getPrivate();
		publicKey = (DHPublicKey) kp.getPublic();

        // Update public values.
        prime = dhParams.getP();
        generator = dhParams.getG();
        // Y is stored as bytes via toUnsignedBytes; createDhPublicKey reads such bytes back with
        // new BigInteger(1, ...).
        publicKeyBytes = ByteUtil2.toUnsignedBytes(publicKey.getY());
    }

    /**
     * Replaces any stored prime and generator with the caller's pair before generating.
     */
    void generateKeyPairWithParams(BigInteger g, BigInteger prime, SecureRandom random) throws GeneralSecurityException
    {
        this.generator = g;
        this.prime = prime;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DiffieHellman", provider);
        keyGen.initialize(new DHParameterSpec(this.prime, this.generator), random);
        KeyPair kp = keyGen.genKeyPair();
		privateKey = (DHPrivateKey) kp.getPrivate();
		publicKey = (DHPublicKey) kp.getPublic();
        publicKeyBytes = ByteUtil2.toUnsignedBytes(publicKey.getY());
    }
    
    static byte[] computeSharedSecret(
    		DHPrivateKey privateKey,
    		DHPublicKey remotePublicKey,
    		JsafeJCE jsafeJCE)
    {
		// Accepts the peer value only if 1 < y < p−1, where p comes from the peer key's own
		// parameters. With p = 23, only 2 to 21 pass; 1 and 22 are refused before key agreement
		// starts.
		BigInteger y = remotePublicKey.getY();
		if (y.compareTo(BigInteger.ONE) <= 0
				|| y.compareTo(remotePublicKey.getParams().getP().subtract(BigInteger.ONE)) >= 0)
		{
			throw new HandshakeException("Invalid DH public key");
		}
		byte secret[] = null;
		try
		{
			KeyAgreement keyAgree = KeyAgreement.getInstance("DiffieHellman", jsafeJCE);
			keyAgree.init(privateKey);
			// lastPhase is true because two-party Diffie-Hellman has a single phase;
			// generateSecret then returns the agreed bytes.
			keyAgree.doPhase(remotePublicKey, true);
			secret = keyAgree.generateSecret();
		}
		catch (GeneralSecurityException e)
		{
			// Provider failures are wrapped so that callers see a single exception type.
			throw new HandshakeException("Error generating secret", e);
		}
		return secret;
    }

    BigInteger getPrime()
    {
        return prime;
    }

    BigInteger getGenerator()
    {
        return generator;
    }

    byte[] getPublicKeyBytes()
    {
        return publicKeyBytes;
    }

    /** 
     * Returns the PublicKey, creating it from the byte array, if necessary.
     **/
    DHPublicKey getPublicKey()
    {
        // Lazy path for instances built from received bytes; it needs prime, generator and
        // publicKeyBytes to be set.
        if(publicKey == null)
        	publicKey = createPublicKey(publicKeyBytes);
        
        return publicKey;
    }

    /**
     * Creates a public key from this instance's prime and generator and the given
     * DH public value.
     **/
    DHPublicKey createPublicKey(byte[] dhPublic)
    {
        return createDhPublicKey(prime, generator, dhPublic, provider);
    }
    
    static DHPublicKey createDhPublicKey(BigInteger prime, BigInteger generator, byte[] dhPublic, JsafeJCE provider)
    {
        KeyFactory keyFactory;
        DHPublicKey publicKey;

        try
        {
            // new BigInteger(1, dhPublic) reads the bytes as an unsigned big-endian magnitude, so
            // a leading byte with its top bit set still gives a positive Y.
            keyFactory = KeyFactory.getInstance("DiffieHellman", provider);
            publicKey =
                (DHPublicKey) keyFactory.generatePublic(
                    new DHPublicKeySpec(
                        new BigInteger(1, dhPublic),
                        prime,
                        generator));
        }
        catch (GeneralSecurityException e)
        {
            throw new HandshakeException("Error generating DH public key", e);
        }

        return publicKey;
    }



}
