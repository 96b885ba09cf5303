/*
 * Builds and parses the TLS ClientHello handshake body. The sending constructor copies the random
 * and session id, adds the renegotiation signalling suite when no renegotiation data is given, and
 * builds the extension block through buildExtensions. It then records the body length that
 * writeBody must produce. parseBody fills the same fields from the wire, drops unknown suites, and
 * records the signalling suite in a flag. It hands any bytes after the compression methods to
 * readResumptionData.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ArrayCopy;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ClientHello extends SessionData {
    private List cipherSuites;
    private int version;
    private byte[] extensions;
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$");
    private boolean renegotiationSuite;
	private SuiteBMode suiteBMode;

    public ClientHello() {
    }

    public ClientHello(int version, byte[] random, byte[] sessionId, List cipherSuites, String serverHostname,
			SuiteBMode mode, byte[] renegInfo) {
        this.version = version;
        this.clientRandom = ArrayCopy.copy(random);
        // The session id is kept in serverRandom, and both writeBody and the length formula below
        // read it from there.
        this.serverRandom = ArrayCopy.copy(sessionId);
		this.suiteBMode = mode;
        
		// A non-empty renegotiation payload goes out as an extension, and the caller's list is
		// kept as passed. An empty one appends RENEGOTIATION_SCSV to a copy instead, so the
		// caller's list is not changed here. renegInfo must not be null.
		if (renegInfo.length > 0) {
			this.cipherSuites = cipherSuites;
		} else {
			this.cipherSuites = new ArrayList(cipherSuites);
			this.cipherSuites.add(CipherSuite.RENEGOTIATION_SCSV);
		}

		int extensionsLength = buildExtensions(serverHostname, renegInfo);

        // 35 is 2 for the version, 32 for the random and 1 for the session id length. Then come
        // the session id, 2 for the suite list length, 2 bytes per suite, 2 for one compression
        // method with its count, and the extension block. Example: a 32-byte id and 10 suites give
        // 35+32+2+20+2 = 91, plus extensions.
        setLength(35 + serverRandom.length + 2 + this.cipherSuites.size() * 2 + 2 + extensionsLength);
    }

	/**
	 * Returns the bytes the extension block adds to the body. When no extension applies it returns
	 * 0 and extensions stays null. Otherwise it returns the sum of each extension's length plus
	 * the 2-byte block prefix. Extensions are encoded in the order they are added.
	 */
	private int buildExtensions(String serverHostname, byte[] renegInfo) {
		List extensionList = new ArrayList();

		if (FeatureFlags.isSniEnabled()) {

            if ((null != serverHostname) && isHostName(serverHostname)) {
                extensionList.add(new ServerNameExtension(serverHostname));
            }

        }

        int extensionLength = 0;


		if (FeatureFlags.isExtendedMasterSecretEnabled()) {

		    extensionList.add(new ExtendedMasterSecretExtension());

		}

		if(FeatureFlags.isSessionTicketEnabled()) {
            extensionList.add(new SessionTicketExtension(FeatureFlags.getSessionTicketValue()));
        }

		// EC point formats and supported groups are offered only when the suite list, including
		// any added SCSV, holds an elliptic curve suite.
		if (CipherSuite.containsEcSuite(cipherSuites)) {
			extensionList.add(new EcPointFormatsExtension());
			extensionList.add(new SupportedGroupsExtension(suiteBMode));
		}

		// Signature algorithms are sent only when the offered version code is at least TLS 1.2.
		if (version >= ProtocolVersion.TLS_V1_2.getCode()) {
			extensionList.add(new SignatureAlgorithmsExtension(suiteBMode));
		}

		if (renegInfo.length > 0) {
			extensionList.add(new RenegotiationInfoExtension(renegInfo));
		}

		Iterator itr = extensionList.iterator();
		if (itr.hasNext()) {
			while (itr.hasNext()) {
				HelloExtension ext = (HelloExtension) itr.next();
				extensionLength += ext.getLength();
			}
			// The buffer is sized from each getLength, so each getEncoded must yield exactly that
			// many bytes. A longer encoding throws BufferOverflowException, and a shorter one
			// leaves zero bytes at the end.
			ByteBuffer buf = ByteBuffer.allocate(extensionLength);
			itr = extensionList.iterator();
			while (itr.hasNext()) {
				HelloExtension ext = (HelloExtension) itr.next();
				buf.put(ext.getEncoded());
			}
			extensions = buf.array();
			// Counts the 2-byte length prefix that writeVector16 puts in front of the block.
			extensionLength += 2;
		}

		return extensionLength;
	}

    private boolean isHostName(String hostname) {
        return ! HOSTNAME_PATTERN.matcher(hostname).matches();
    }


    List getCipherSuites() {
        return this.cipherSuites;
    }

    @Override
    public int getHandshakeType() {
        // 1 is the TLS handshake type of ClientHello.
        return 1;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public void parseBody(ByteBuffer buffer) {
        readHeader(buffer);

        version = HandshakeIO.readUint16(buffer);

        clientRandom = new byte[32];
        buffer.get(clientRandom, 0, 32);

        // The session id length is a single byte, and the id itself is stored in serverRandom.
        int sessionIdLen = buffer.get();

        serverRandom = new byte[sessionIdLen];
        buffer.get(serverRandom, 0, sessionIdLen);

        // The suite list length is given in bytes and each suite takes 2 bytes, so 20 bytes give
        // 10 suites.
        int numSuites = HandshakeIO.readUint16(buffer) / 2;

        byte[] idBuffer = new byte[2];
        List tempCipherSuites = new ArrayList(numSuites);
        for (int i = 0; i < numSuites; i++) {
            buffer.get(idBuffer);
            CipherSuite cs = CipherSuite.fromBytes(idBuffer);
            if (cs != null) {
				// The signalling suite only sets renegotiationSuite and is not kept in the suite
				// list.
				if (cs == CipherSuite.RENEGOTIATION_SCSV) {
					this.renegotiationSuite = true;
				} else {
                    tempCipherSuites.add(cs);
				}
            } else {
                if (Debug.isVerbose()) {
                    Debug.println("Filtering out unknown cipher suite:", idBuffer, true);
                }
            }
        }
        this.cipherSuites = tempCipherSuites;

        // Compression methods are read past and discarded.
        int compressionLength = buffer.get();
        buffer.get(new byte[compressionLength], 0, compressionLength);

        // Whatever follows is handed to readResumptionData; the extensions field is not filled
        // from the wire.
        if (buffer.hasRemaining()) {
            readResumptionData(buffer);
        }

        printDebug(true);
    }

	public boolean hasRenegotiationSuite() {
		return this.renegotiationSuite;
	}

    @Override
    public void writeBody(ByteBuffer buffer) {
        writeHeader(buffer);

        HandshakeIO.writeUint16(buffer, version);

        buffer.put(clientRandom);

        buffer.put((byte) serverRandom.length);
        buffer.put(serverRandom);

        byte[] ciphers = CipherSuite.toBytes(cipherSuites);
        HandshakeIO.writeUint16(buffer, ciphers.length);
        buffer.put(ciphers);

        buffer.put((byte) 1);   // compression length
        buffer.put((byte) 0);   // compression methods

        // Without extensions the block and its length prefix are left out, which matches the zero
        // that buildExtensions returns.
        if (extensions != null) {
            HandshakeIO.writeVector16(buffer, extensions);
        }
    }

    @Override
    public void printDebug(boolean fromWire) {
        if (Debug.isVerbose()) {
            Debug.println((fromWire ? "***READ " : "***WRITE ") + "ClientHello");
            Debug.println("ProtocolVersion: " + ProtocolVersion.fromCode(version));
            Debug.println("Client Random", clientRandom, true);
            Debug.println("Session ID", serverRandom, true);
            Debug.println("Cipher Suites:");
            Debug.println(cipherSuites.toArray());
            if (extensions != null) {
                Debug.println("Extensions", extensions, true);
            }
        }
    }
}
