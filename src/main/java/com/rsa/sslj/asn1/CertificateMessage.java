/*
 * Holds a certificate chain in its wire form, a 3-byte total length followed by entries that each
 * pair a 3-byte length with one DER certificate. The certificate-array constructor builds an
 * outgoing message by encoding the chain up front and setting the body length, and writeTo then
 * copies those cached bytes. The provider constructor builds an incoming message: only its factory
 * is set, and readFrom fills the raw bytes and the decoded array. Because of this, writeTo needs
 * encodedCerts, which only the sending constructor or an earlier readFrom provides.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

class CertificateMessage extends BaseType {

    /** The raw encoded certificates */
    private byte[] encodedCerts;

    /** The actual certificates */
    private X509Certificate[] certificates;

    /**
     * Used only by decodeCertificates; it stays null in instances built from a certificate array.
     */
    private CertificateFactory certFactory;

    CertificateMessage(JsafeJCE provider) {
        try {
            certFactory =  CertificateFactory.getInstance("X.509",provider);
        } catch (CertificateException e) {
            // Wrapped as unchecked so that a provider without an X.509 factory fails at
            // construction, not at the first read.
            throw new RuntimeException(e);
        }
    }

    CertificateMessage(X509Certificate[] certs) {
        // encode the certificates into a list
        try {
            this.encodedCerts = encodeCertificates(certs);
        } catch (CertificateEncodingException e) {
            throw new CodecException("Unable to encode certificates ", e);
        }
        this.certificates = certs;
        // 3-byte total length field plus the encoded list
        setLength(3 + encodedCerts.length);
    }

    /**
     * A null chain encodes to an empty array. For example, certificates of 500 and 1000 DER bytes
     * give 3+500+3+1000 = 1506 bytes.
     */
    static byte[] encodeCertificates(X509Certificate[] certs) throws CertificateEncodingException {
        if (certs == null) { return new byte[0]; }

        // The first pass sizes the output, so it is allocated once with no resizing.
        int certsLen = 0;
        for (int i = 0; i < certs.length; i++) {
            certsLen += 3 + certs[i].getEncoded().length;
        }

        byte[] output = new byte[certsLen];
        int pos = 0;
        for (int i = 0; i < certs.length; i++) {
            byte[] der = certs[i].getEncoded();
            // write the 3-byte length of the individual certificate
            output[pos] = (byte)(der.length >> 16);
            output[pos + 1] = (byte)(der.length >> 8);
            output[pos + 2] = (byte)(der.length);
            pos += 3;

            // then write the certificate content
            System.arraycopy(der, 0, output, pos, der.length);
            pos += der.length;
        }
        return output;
    }

    private static X509Certificate[] decodeCertificates(byte[] content, CertificateFactory certFactory) {
        List decodedCerts = new ArrayList();
        try {
            for (int currentByte = 0; currentByte < content.length; ) {
                // Each entry gives a 3-byte length and then that many certificate bytes, and the
                // loop ends when the offset reaches the end of the content.
                int length = LengthCodec.readUint24(content, currentByte);
                currentByte += 3;
                decodedCerts.add((X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(content, currentByte, length)));
                currentByte += length;
            }
        } catch (CertificateException e) {
            throw new CodecException("Unable to generate certificates " + e.getMessage(), e);
        }
        return (X509Certificate[])decodedCerts.toArray(new X509Certificate[0]);
    }

    X509Certificate[] getCertificates() {
        return certificates;
    }

    @Override
    public int getUniversalTagNumber() {
        return 11;
    }

    public void readFrom(ByteBuffer buffer) {
        readHeader(buffer);
        // This total covers only the entries and not its own 3 bytes, which are counted separately
        // in the sending constructor's setLength.
        int lenTotalCerts= LengthCodec.readUint24(buffer);
        // read and cache the buffer
        this.encodedCerts = new byte[lenTotalCerts];
        buffer.get(encodedCerts, 0, lenTotalCerts);

        certificates = decodeCertificates(encodedCerts, certFactory);
        // The argument only picks the "READ" label for the debug log.
        setConstructed(true);
    }

    public void writeTo(ByteBuffer buffer) {
        writeHeader(buffer);
        LengthCodec.writeUint24(buffer, encodedCerts.length);
        buffer.put(encodedCerts, 0, encodedCerts.length);
    }

    /**
     * Write a debug log entry listing the certificate chain of this message.
     */
    @Override
    public void setConstructed(boolean received) {
        if (Debug.verbose) {
            Debug.println((received ? "***READ " : "***WRITE ") + "Certificate chain: ");
            Debug.println(certificates);
        }
    }
}
