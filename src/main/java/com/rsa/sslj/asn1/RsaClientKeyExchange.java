/*
 * Creates and reads the RSA client key exchange, which carries a 48-byte pre-master secret
 * encrypted with the server's RSA public key. A client builds it with the encrypting constructor
 * and writes it. A server builds it with the provider constructor, calls readFrom and then
 * decrypt, which fills in the pre-master secret. From TLS 1.0 on, the ciphertext has a two-byte
 * length prefix; earlier versions send it bare, so protocolVersion must match on both paths.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11KeyUtil;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public class RsaClientKeyExchange extends SequenceBase {

	private static final int PREMASTER_LENGTH = 48;

	private int protocolVersion;

	private int clientVersionNumber;

	private byte[] encryptedPreMaster;

	private byte[] preMasterSecret;

	private JsafeJCE jsafeProvider;

	private AlgorithmParameterSpec[] algorithmParams;

	byte[] getPremasterSecret() {
		return preMasterSecret;
	}

	RsaClientKeyExchange(int clientVersion, SecureRandom preMasterSecretRandom,
			byte[] randomWeak, PublicKey keyPublic, JsafeJCE jsafeProvider,
			int protocolVersion) {
		this.jsafeProvider = jsafeProvider;
		this.clientVersionNumber = clientVersion;
		this.protocolVersion = protocolVersion;
		// Weak entropy, with randomWeak in front when it is given, is mixed into the generator
		// before the secret is drawn.
		byte[] rand = JsafeJCE.getWeakEntropy();
		if (randomWeak != null) {
			rand = ByteUtil.concat(randomWeak, rand);
		}
		preMasterSecretRandom.setSeed(rand);
		preMasterSecret = new byte[PREMASTER_LENGTH];
		preMasterSecretRandom.nextBytes(preMasterSecret);
		// The first two bytes hold the client version big-endian; a version code of 0x0303 would
		// give the bytes 0x03 0x03.
		preMasterSecret[0] = (byte) (clientVersionNumber >> 8);
		preMasterSecret[1] = (byte) (clientVersionNumber);

		try {
			Cipher encryptCipher = Cipher.getInstance("RSA", this.jsafeProvider);
			encryptCipher.init(Cipher.ENCRYPT_MODE, keyPublic,
					preMasterSecretRandom);
			encryptedPreMaster = new byte[encryptCipher
					.getOutputSize(preMasterSecret.length)];
			int enc_len = encryptCipher.update(preMasterSecret, 0,
					preMasterSecret.length, encryptedPreMaster, 0);

			enc_len = encryptCipher.doFinal(encryptedPreMaster, enc_len);

			// since SSLv3.1 is there a two bytes header from the length of the
			// encrypted key
			if (this.protocolVersion >= ProtocolVersion.TLS_1_0.getCode()) {
				// With a 2048-bit key the ciphertext is 256 bytes, so the body length is 258 here
				// and 256 for SSLv3.
				setLength(enc_len + 2);
			} else {
				setLength(enc_len);
			}
		} catch (Exception e) {
			throw new CodecException("Error creating premaster secret. ", e);
		}
	}

	RsaClientKeyExchange(JsafeJCE jsafeProvider, int protocolVersion,
			AlgorithmParameterSpec[] algorithmParams) {
		this.jsafeProvider = jsafeProvider;
		this.protocolVersion = protocolVersion;
		this.algorithmParams = algorithmParams;
	}

	byte[] getEncryptedPreMaster() {
		return encryptedPreMaster;
	}

	@Override
	public void readFrom(ByteBuffer buf) {
		readHeader(buf);
		if (protocolVersion >= ProtocolVersion.TLS_1_0.getCode()) {
			encryptedPreMaster = LengthCodec.readBytes16(buf);
		} else {
			// Before TLS 1.0 the ciphertext fills the whole body, so its size comes from the
			// header length.
			encryptedPreMaster = new byte[getLength()];
			buf.get(encryptedPreMaster, 0, getLength());
		}
		// Drops any earlier secret, so decrypt must run before getPremasterSecret returns a value.
		preMasterSecret = null;
		setConstructed(true);
	}

	@Override
	public void writeTo(ByteBuffer buf) {
		writeHeader(buf);
		if (protocolVersion >= ProtocolVersion.TLS_1_0.getCode()) {
			LengthCodec.writeBytes16(buf, encryptedPreMaster);
		} else {
			buf.put(encryptedPreMaster, 0, encryptedPreMaster.length);
		}
	}

	void decrypt(PrivateKey privateKey, SecureRandom random, int protocolVersion) {
		// The version passed in, not one read from the message, sets the first two bytes for
		// versions above TLS 1.0, and a fallback secret carries it too.
		this.clientVersionNumber = protocolVersion;
		try {
			Cipher decryptCipher;
			if (Pkcs11KeyUtil.isPkcs11Key(privateKey)) {
				decryptCipher = Cipher.getInstance("RSAWithPKCS11",
						jsafeProvider);
				// PKCS #11 keys take their parameters from the first entry of algorithmParams, so
				// the server-side constructor needs a non-empty array for them.
				decryptCipher.init(Cipher.DECRYPT_MODE, privateKey,
						algorithmParams[0]);
			} else {
				decryptCipher = Cipher.getInstance("RSA", jsafeProvider);
				decryptCipher.init(Cipher.DECRYPT_MODE, privateKey, random);
			}
			preMasterSecret = new byte[PREMASTER_LENGTH];

			// This is the modulus size in bytes, rounded up. A shorter ciphertext is left-padded
			// by feeding zeros first; a 2048-bit modulus and a 255-byte ciphertext get one zero
			// byte.
			int keyLen = (((RSAPrivateKey) privateKey).getModulus().bitLength() + 7) / 8;
			if (encryptedPreMaster.length < keyLen) {
				byte[] zeroes = new byte[keyLen - encryptedPreMaster.length];
				decryptCipher.update(zeroes, 0, zeroes.length);
			}
			decryptCipher.update(encryptedPreMaster, 0,
					encryptedPreMaster.length);
			byte[] decrypted = decryptCipher.doFinal();
			if (decrypted.length != PREMASTER_LENGTH) {
				throw new Exception("Pre-master length not correct");
			}
			System.arraycopy(decrypted, 0, preMasterSecret, 0, PREMASTER_LENGTH);
			if (clientVersionNumber > ProtocolVersion.TLS_1_0.getCode()) {
				// put the expected client version into the first two bytes
				preMasterSecret[0] = (byte) (clientVersionNumber >> 8);
				preMasterSecret[1] = (byte) (clientVersionNumber);
			}
		} catch (Exception e) {
			if (Debug.verbose) {
				Debug.println("Error generating premaster " + e.getMessage());
				Debug.println("Creating random pre-master secret");
			}
			// Nothing is thrown here: any failure, including a wrong length, is replaced by a
			// random secret, and decrypt returns normally.
			generateRandomPreMaster(random);
		}
	}

	void generateRandomPreMaster(SecureRandom bsafeRandom) {
		// These 46 random bytes and the two version bytes make up the 48-byte secret.
		byte[] rand = new byte[46];
		bsafeRandom.nextBytes(rand);
		preMasterSecret = new byte[PREMASTER_LENGTH];
		preMasterSecret[0] = (byte) (clientVersionNumber >> 8);
		preMasterSecret[1] = (byte) (clientVersionNumber);
		System.arraycopy(rand, 0, preMasterSecret, 2, rand.length);
	}

	@Override
	public void setConstructed(boolean readMsg) {
		if (Debug.verbose) {
			if (readMsg) {
				Debug.println("*** READ ClientKeyExchange RSA PreMasterSecret");
			} else {
				Debug.println("*** WRITE ClientKeyExchange RSA PreMasterSecret");
			}
		}
	}

}
