package com.rsa.sslj.context;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class CertificateUtil {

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

	public static X509Certificate copyCertificate(X509Certificate cert,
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

	public static X509Certificate[] copyCertificates(X509Certificate[] chain,
			CertificateFactory cf) {
		X509Certificate[] result = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; ++i) {
			result[i] = copyCertificate(chain[i], cf);
			if (result[i] == null) {
				throw new RuntimeException("Unable to process certificate");
			}
		}
		return result;
	}

	public static PublicKey decodePublicKey(PublicKey key, String algorithmName,
			JsafeJCE jsafe) {
		try {
			return KeyFactory.getInstance(algorithmName, jsafe)
					.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
		} catch (Exception ex) {
			throw new RuntimeException("Could not create " + algorithmName
					+ " key.");
		}
	}

	public static PrivateKey decodePrivateKey(PrivateKey key, String algorithmName,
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
