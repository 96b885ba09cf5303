/*
 * Stand-in for Crypto-J's "PKIX-SuiteB" and "PKIX-SuiteBTLS" CertPathValidators of JsafeJCE (the maker's
 * other product, not available here): PKIX validation, then the Suite B rules (RFC 5759) on every
 * certificate: EC keys on P-256 or P-384, signed with ECDSA and SHA-256 by a P-256 key or SHA-384 by a
 * P-384 key. The TLS variant (RFC 5430) also keeps the chain at one level: a P-384 certificate is only
 * signed by a P-384 key.
 */
package com.rsa.jsafe.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.List;

public class SuiteBCertPathValidator extends CertPathValidatorSpi {

    /** The "PKIX-SuiteBTLS" service. */
    public static final class Tls extends SuiteBCertPathValidator {
        public Tls() {
            super(true);
        }
    }

    private final boolean tls;

    public SuiteBCertPathValidator() {
        this(false);
    }

    SuiteBCertPathValidator(boolean tls) {
        this.tls = tls;
    }

    @Override
    public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
        throws CertPathValidatorException, InvalidAlgorithmParameterException {
        PKIXCertPathValidatorResult result =
            (PKIXCertPathValidatorResult) new PkixCertPathValidator().engineValidate(path, params);
        TrustAnchor anchor = result.getTrustAnchor();
        List<? extends java.security.cert.Certificate> certs = path.getCertificates();
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = (X509Certificate) certs.get(i);
            PublicKey signer = i + 1 < certs.size() ? certs.get(i + 1).getPublicKey()
                : anchor.getTrustedCert() != null ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
            int bits = curveBits(cert.getPublicKey());
            int signerBits = curveBits(signer);
            String expected = signerBits == 256 ? "SHA256withECDSA" : "SHA384withECDSA";
            if (bits == 0 || signerBits == 0) {
                throw new CertPathValidatorException("Suite B: key is not on P-256 or P-384", null, path, i);
            }
            if (!expected.equalsIgnoreCase(cert.getSigAlgName())) {
                throw new CertPathValidatorException("Suite B: signature must be " + expected, null, path, i);
            }
            if (tls && bits == 384 && signerBits != 384) {
                throw new CertPathValidatorException("Suite B TLS: P-384 certificate signed by a P-256 key", null, path, i);
            }
        }
        return result;
    }

    /** 256 or 384 for keys on P-256 or P-384, else 0. */
    private static int curveBits(PublicKey key) {
        if (!(key instanceof ECPublicKey)) {
            return 0;
        }
        String oid;
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(((ECPublicKey) key).getParams());
            oid = ap.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (Exception e) {
            return 0;
        }
        return oid.equals("1.2.840.10045.3.1.7") ? 256 : oid.equals("1.3.132.0.34") ? 384 : 0;
    }
}
