/*
 * Rebuilds certificates and keys through a given factory or provider. Certificates are re-parsed
 * from their encoded bytes unless their class already lies in the com.rsa.certj packages. Keys are
 * regenerated from their encoded form with a KeyFactory.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class CertChainUtil {

	private static X509Certificate reparse(X509Certificate cert,
			CertificateFactory cf) throws Exception {
		ByteArrayInputStream bis = null;
		X509Certificate parsed = null;
		try {
			byte[] blob = cert.getEncoded();
			bis = new ByteArrayInputStream(blob);
			parsed = (X509Certificate) cf.generateCertificate(bis);
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
		return parsed;
	}

	/**
	 * Any exception from reparse, whether from getting the encoding or from parsing it, is
	 * swallowed and gives null.
	 */
	public static X509Certificate convertCertificate(X509Certificate cert,
			CertificateFactory cf) {
		X509Certificate result = null;
		if (cert.getClass().getName().startsWith("com.rsa.certj")) {
			result = cert;
		} else {
			try {
				result = reparse(cert, cf);
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}

	public static X509Certificate[] normalizeChain(X509Certificate[] chain,
			CertificateFactory cf) {
		// The result is a new array of the same length; a null conversion at any position stops
		// the loop with a RuntimeException.
		X509Certificate[] result = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; ++i) {
			result[i] = convertCertificate(chain[i], cf);
			if (result[i] == null) {
				throw new RuntimeException("Unable to process certificate");
			}
		}
		return result;
	}

	public static PublicKey convertKey(PublicKey key, String algorithmName,
			JsafeJCE jsafe) {
		try {
			// Public keys go through their X.509 SubjectPublicKeyInfo encoding and private keys
			// through PKCS#8. Any failure becomes a RuntimeException that names only the
			// algorithm.
			return KeyFactory.getInstance(algorithmName, jsafe)
					.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
		} catch (Exception ex) {
			throw new RuntimeException("Could not create " + algorithmName
					+ " key.");
		}
	}

	public static PrivateKey convertKey(PrivateKey key, String algorithmName,
			JsafeJCE jsafe) {
		try {
			return KeyFactory.getInstance(algorithmName, jsafe)
					.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
		} catch (Exception ex) {
			throw new RuntimeException("Could not create " + algorithmName
					+ " key.");
		}
	}
}
