/*
 * Holds a TLS CertificateRequest handshake body: the accepted certificate types, the TLS 1.2
 * signature_algorithms list and the acceptable certificate authorities as length-prefixed DER
 * names. A sender builds it from root certificates and serializes it with writeTo. A receiver
 * creates it with the negotiated version and parses it with readFrom, so version must be set
 * before reading. Both paths keep the raw authority bytes next to the parsed principals.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class CertificateRequestMessage extends BaseType {
	// certificate types the server accepts:
	//    rsa_sign (1),	
	//    dss_sign (2),	
	//    rsa_fixed_dh (3),	
	//    dss_fixed_dh (4),	
	//    rsa_ephemeral_dh (5),	
	//    dss_ephemeral_dh (6),	
	private byte certificateTypes[];
	private byte authoritiesBytes[];
    private Principal authorities[];
    
    private byte signatureAlgorithms[];
    
    private HashAndSignature[] signatureAlgorithmList;
	
    // protocol version
    private int version;
    
	
	/**
	 * For parsing: readFrom reads signature algorithms only when this version is TLS 1.2 or later.
	 */
	CertificateRequestMessage(int version) {
		this.version = version;
	}

	// whole set of args
	CertificateRequestMessage(byte certificateTypes[], 
			X509Certificate[] rootCerts, 
			HashAndSignature[] signatureAlgorithmList
			) {
		
		this.certificateTypes = certificateTypes;
		int totalLength = 0;
		// Each authority entry is a 2-byte length plus the DER subject name; for example, roots
		// with 90- and 110-byte names give 2+90+2+110 = 204 bytes.
		for (int i = 0; i < rootCerts.length; ++i)
			totalLength += 2 + rootCerts[i].getSubjectX500Principal().getEncoded().length;
		authoritiesBytes = new byte[totalLength];
		
        int authoritiesIndex = 0;
        authorities = new Principal[rootCerts.length];
        for (int i = 0; i < rootCerts.length; i++) {
            Principal p = rootCerts[i].getSubjectX500Principal();
            authorities[i] = p;
            byte entry[] = ((X500Principal)p).getEncoded();
            // The entry length is written big-endian in two bytes, high byte first.
            authoritiesBytes[authoritiesIndex++] = (byte)(entry.length >> 8);
            authoritiesBytes[authoritiesIndex++] = (byte)(entry.length);
            System.arraycopy(entry, 0, authoritiesBytes, authoritiesIndex, entry.length);
            authoritiesIndex += entry.length;
        }
        
        // A non-null scheme list marks the message as TLS 1.2, and writeTo uses the same list to
        // decide whether to emit the extra field.
        if(signatureAlgorithmList != null) {
        	version = ProtocolVersion.TLS_1_2.getCode();
        	this.signatureAlgorithmList = signatureAlgorithmList;
        }
        
        
        // Body length is the count byte plus the types, a 2-byte length plus the authorities, and,
        // when present, a 2-byte length plus 2 bytes per scheme. For example, 2 types, 204
        // authority bytes and 3 schemes give 3 + 206 + 8 = 217.
        int tagLength = 1 + this.certificateTypes.length; 
        tagLength += 2 + this.authoritiesBytes.length;
        
        if(this.signatureAlgorithmList != null) {
        	tagLength += 2 + (this.signatureAlgorithmList.length * 2 );
        	signatureAlgorithms = HashAndSignature.encodeSchemes(signatureAlgorithmList);
        }
        		
		setLength(tagLength);
	}

	byte[] getCertificateTypes() {
		return this.certificateTypes;
	}
	
	HashAndSignature[] getSignatureAlgorithms() {
		return signatureAlgorithmList;
	}

	Principal[] getAuthorities() {
		return this.authorities;
	}

	/**
	 * Walks 2-byte length-prefixed entries; an entry that is not a valid DER name is dropped, and
	 * parsing continues after it.
	 */
	private static Principal[] parseAuthorities(final byte[] authorities) {
		List/* <Principal> */list = new ArrayList();
		for (int i = 0; i < authorities.length;) {
			int entryLength = LengthCodec.readUint16(authorities, i);
			byte[] entryData = new byte[entryLength];

			i = i + 2;
			System.arraycopy(authorities, i, entryData, 0, entryLength);
			try {
				list.add(new X500Principal(entryData));
			}
			catch (java.lang.IllegalArgumentException e) {
				// we just don't add it. 
			}
			i += entryLength;
		}
		return (Principal[]) list.toArray(new Principal[0]);
	}

	@Override
	public int getUniversalTagNumber() {
		// 13 is the TLS handshake type of certificate_request.
		return 13;
	}

	/**
	 * Fields are read in TLS wire order: types, then signature algorithms for TLS 1.2 and later,
	 * then authorities.
	 */
	public void readFrom(final ByteBuffer buffer) {
		
		// TLS 1.2 adds the signature algorithms to the format
		
		readHeader(buffer);
		
		byte ctlen = buffer.get();
		certificateTypes = new byte[ctlen];
		buffer.get(certificateTypes, 0, ctlen);
		
		
		// Only read Signature Algorithms if we support TLS 1.2
        if(this.version >= ProtocolVersion.TLS_1_2.getCode()) {
            int schemesLen = LengthCodec.readUint16(buffer);
            signatureAlgorithms = new byte[schemesLen];
            buffer.get(signatureAlgorithms);
            
            signatureAlgorithmList = HashAndSignature.parseSchemes(signatureAlgorithms);
        }
		
		int authLen = LengthCodec.readUint16(buffer);
		this.authoritiesBytes = new byte[authLen];
		buffer.get(this.authoritiesBytes, 0, authoritiesBytes.length);
		
		this.authorities = parseAuthorities(this.authoritiesBytes);
		
		setConstructed(true);
	}

	public void writeTo(final ByteBuffer buffer) {
		writeHeader(buffer);
		
		buffer.put((byte)certificateTypes.length);
		buffer.put(certificateTypes, 0, certificateTypes.length);
		
		// The HashSignature Sequence is omitted if there is no support for TLS1.2
		if(signatureAlgorithmList != null) {
			LengthCodec.writeUint16(buffer, signatureAlgorithms.length);
			buffer.put(signatureAlgorithms, 0, signatureAlgorithms.length);
		}
		LengthCodec.writeUint16(buffer, authoritiesBytes.length);
		buffer.put(authoritiesBytes, 0, authoritiesBytes.length);

	}

	/**
	 * Only prints the message contents when Debug.verbose is on; fromNetwork picks the READ or
	 * WRITE label.
	 */
	@Override
	public void setConstructed(boolean fromNetwork) {
		if ( Debug.verbose ) {
			Debug.println((fromNetwork?"***READ ":"***WRITE ")+"CertificateRequest");
			Debug.println("Certificate Types: ");
			Debug.println(KeyAlgorithm.fromIds(certificateTypes));
			Debug.println("Certificate Authorties: ");
			Debug.println(authorities);
			
			if(this.version >= ProtocolVersion.TLS_1_2.getCode()) {
				Debug.println("Supported signature and hash algorithms: ");
				Debug.println(signatureAlgorithmList);
			}
		}
	}
}
