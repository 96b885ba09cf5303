/*
 * Stand-in for Crypto-J's "PKIX" CertPathValidator of JsafeJCE (the maker's other product, not available
 * here). Hands the path on to the JDK's PKIX validator; CertPathWithOCSPParameters become PKIX
 * parameters with the JDK's PKIXRevocationChecker, pointed at the first configured responder.
 */
package com.rsa.jsafe.provider;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;

import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.List;

public class PkixCertPathValidator extends CertPathValidatorSpi {

    @Override
    public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
        throws CertPathValidatorException, InvalidAlgorithmParameterException {
        CertPathValidator jdk;
        try {
            jdk = CertPathValidator.getInstance("PKIX", Security.getProvider("SUN"));
        } catch (NoSuchAlgorithmException e) {
            throw new CertPathValidatorException(e);
        }
        if (params instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters ocsp = (CertPathWithOCSPParameters) params;
            PKIXParameters pkix = (PKIXParameters) ocsp.getCertPathParameters().clone();
            PKIXRevocationChecker checker = (PKIXRevocationChecker) jdk.getRevocationChecker();
            if (ocsp.getOCSPParameters() instanceof OCSPWithRespondersParameters) {
                List<OCSPResponderConfig> responders =
                    ((OCSPWithRespondersParameters) ocsp.getOCSPParameters()).getResponders();
                if (!responders.isEmpty()) {
                    OCSPResponderConfig responder = responders.get(0);
                    if (responder.getResponderURL() != null) {
                        checker.setOcspResponder(URI.create(responder.getResponderURL()));
                    }
                    checker.setOcspResponderCert(responder.getTrustedResponderCert());
                }
            }
            pkix.setRevocationEnabled(true);
            pkix.addCertPathChecker(checker);
            params = pkix;
        }
        return jdk.validate(path, params);
    }
}
