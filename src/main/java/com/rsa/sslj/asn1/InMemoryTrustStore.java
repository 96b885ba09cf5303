package com.rsa.sslj.asn1;

import com.rsa.ssl.SSLException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class InMemoryTrustStore
{
    private KeyStore keyStore;

    private final CertificateFactory certFactory;

    private SSLConfiguration settings;

    InMemoryTrustStore(SSLConfiguration settings) {
        this.settings = settings;
        // keyStore is built before certFactory, and a failure in either surfaces as a
        // RuntimeException.
        keyStore = createEmptyKeyStore();

        try
        {
            certFactory = CertificateFactory.getInstance("X.509",
                this.settings.jceProvider);
        }
        catch (CertificateException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    KeyStore createEmptyKeyStore()
    {
        try
        {
            KeyStore result = KeyStore.getInstance("PKCS12",
                settings.jceProvider);
            // Loading with null stream and password initialises an empty store. Without it,
            // setCertificateEntry throws KeyStoreException.
            result.load(null, null);
            return result;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Failure to create in-memory keystore",
                ex);
        }
    }

    /**
     * Replaces the certificates contained in the trust store with the provided
     * certificates.
     *
     * @param certs
     *            certificates to add to trust store
     *
     * @throws SSLException
     */
    public void replaceCertificates(byte[][] certs)
        throws SSLException {
        // The old store is dropped first. If one certificate fails to parse or store, the new
        // store keeps only those added before it, and the final resetContext is skipped.
        keyStore = createEmptyKeyStore();

        for (int i = 0; i < certs.length; i++) {
            addCertificate(certs[i]);
        }

        settings.resetContext();
    }

    /**
     * Add one certificate to the trust store.
     *
     * @param certBytes
     *            ASN.1 DER encoded certificate to be added
     * @throws SSLException
     */
    public void addCertificate(byte[] certBytes)
        throws SSLException {
        X509Certificate x509Cert = CertificateUtil.parseCertificate(
            certBytes, certFactory);
        // Entries are keyed by issuer plus serial, so a second certificate with the same pair
        // overwrites the first.
        String alias = aliasOf(x509Cert);
        try {
            keyStore.setCertificateEntry(alias, x509Cert);
        } catch (KeyStoreException e) {
            throw new SSLException(e);
        }

        settings.resetContext();
    }

    /**
     * Remove the corresponding existing certificate from the trust store.
     *
     * @param certBytes
     *            ASN.1 DER encoded certificate to be removed
     * @throws SSLException
     */
    public void removeCertificate(byte[] certBytes)
        throws SSLException {
        X509Certificate x509Cert = CertificateUtil.parseCertificate(
            certBytes, certFactory);
        // Removal matches by alias only, so any certificate with the same issuer and serial
        // removes the stored entry.
        String alias = aliasOf(x509Cert);
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new SSLException(e);
        }

        settings.resetContext();
    }

    /**
     * List all the certificates in the trust store.
     *
     * @return the certificate array in DER encoded format.
     */
    public byte[][] listCertificates()
        throws KeyStoreException, CertificateException
    {
        // The array is sized before the aliases are enumerated.
        byte[][] certificates = new byte[keyStore.size()][];

        Enumeration enumeration = keyStore.aliases();

        int i = 0;

        while (enumeration.hasMoreElements())
        {
            String alias = (String) enumeration.nextElement();
            certificates[i++] = keyStore.getCertificate(alias).getEncoded();
        }

        return certificates;
    }

    KeyStore getKeyStore()
    {
        return keyStore;
    }

    static String aliasOf(X509Certificate cert)
    {
        // The issuer DN and serial are joined with no separator.
        return cert.getIssuerDN().getName() + cert.getSerialNumber().toString();
    }
}
