package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ByteUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.SSLException;

/**
 * SSL client handshake implementation for Suite B
 *
 */
public final class ClientHandshaker extends SslHandshake{
    private X509Certificate[] serverCertificates;
    private boolean certificateRequested;
    private ProtocolVersion negotiatedVersion;
    private final SuiteBMode suiteBMode;
    private final boolean suiteBSupported;   /* true if the ssl Context supports SuiteB, doesn't mean that
                                    the suiteBActive is true. It is determined in the beginning of the handshake.*/
    private boolean suiteBActive; /* specifies if suiteB is active for current connection */
    private String localAlias;
    private boolean renegotiationPending;
    /**
     * Constructs a client handshake; Suite B checks apply when the context runs a Suite B mode
     */
    public ClientHandshaker(HandshakeListener group,
             SslContextImpl engineSslContext,
             	String host, int port)
    {
        super(group, engineSslContext, host, port, false);
        this.suiteBMode = engineSslContext.getConfig().suiteBMode;
        this.suiteBSupported = SuiteBSupport.isActive(this.suiteBMode);
    }


   @Override
   public void setAuthFlags(boolean fipsMode, boolean keyManMode)
   {
		// Auth flags cannot be set on this handshaker; every call fails.
		throw new IllegalStateException();
   }
   
    /**
     * This method is never useful as the allowed ciphersuite list
     * is set equal to that specified for the suite Mode.
     * Added for completeness.
     */
    public void setAllowedSuites(Set set)
    {
    	throw new IllegalStateException();
    }
   

    /**
     * startHandshake
     */
    @Override
    public void startHandshake(List supportedProtocols,
                               List allowedSuites,
                               boolean sessionReuse)
    {
        // Clears certificate and version state left from an earlier handshake on the same object.
        reset();
        handshaking = true;
        // Copies the caller's lists so later changes to them do not affect this handshake.
        this.enabledProtocols = new ArrayList<>(supportedProtocols);

        enabledSuites = new ArrayList<>(allowedSuites);

        sessionResumed = sessionReuse;

        // Non-empty serverVerifyData means a previous handshake completed, so this is a
        // renegotiation that the server may decline with a warning.
        if( serverVerifyData.length > 0){
            renegotiationPending = true;
        }

        sendClientHello();

    }

    /** resetState
     * Resets the state of the handshake protocol
     */
    @Override
    void reset()
    {
        super.reset();
        certificateRequested = false;
        serverCertificates = null;
        negotiatedVersion = null;
    }

    /**
     * A warning no_renegotiation alert during a pending renegotiation
     * abandons the renegotiation instead of failing the connection.
     */
    @Override
    public void handleAlert(int level, int description)
    {
        // Warning level (1) with no_renegotiation (100) while a renegotiation is pending drops the
        // new handshake's hash and pending session; any other alert goes to the normal handling.
        if (level == 1 && description == 100 && renegotiationPending)
        {
            state = 0;
            handshaking = false;
            handshakeHash = null;
            pendingSession = null;
            return;
        }
        super.handleAlert(level, description);
    }

    /**
     * send client hello
     */
    private void sendClientHello()
    {
        byte[] sid = new byte[0];
        if (peerHost != null
            && peerPort != -1)
        {
            SslSession cached =
                ((SessionCache) context.getClientSessionContext())
                    .getSessionByAddress(peerHost, peerPort);
            // A cached session is offered only if its version and suite are still enabled;
            // otherwise a resumed hello would fail the checks in handleServerHello.
            if (cached != null && cached.isValid()
                && enabledProtocols.contains(cached.getProtocolVersion())
                && enabledSuites.contains(cached.getSuite()))
            {
                pendingSession = cached;
                resuming = true;
                sid = pendingSession.getId();
            }  
        }

        // enabledProtocols must not be empty; its last entry is the version offered, so the list
        // order decides what is offered.
        negotiatedVersion = (ProtocolVersion)enabledProtocols.get(enabledProtocols.size() - 1);

        clientRandom = ClientHello.createRandom(context.getSecureRandom());
        sendHandshakeMessage(new ClientHello(negotiatedVersion.getCode(),
                          clientRandom,
                          sid,
                          enabledSuites,
                          peerHost,
                          this.suiteBMode,
                          serverVerifyData));
        state = 2;
    }

    /** processServerHello
    * process the server hello response
    */
    @Override
    void handleServerHello(ServerHello m)
    {
        /* If the server supplies the right renegotiation_info extension in
        * its ServerHello, initial and renegotiation handshakes are complete.
        * If the server does not supply the extension, legacy renegotiation
        * handshake is performed (unless prohibited by property). */
        renegotiationPending = false;
        // Runs before any ServerHello field is used, so a wrong renegotiation_info aborts before
        // version, suite or session state change. renegotiationPending is cleared first, so from
        // now on a no_renegotiation alert fails the connection instead of being ignored.
        checkRenegotiationInfo(m);

        /*
         * Save the server random.
         */
        serverRandom = m.getRandom();

        /*
         * Save a copy of the session ID chosen by the server.
         */
        byte[] saveSessionID = m.getSessionId();

        /*
         * Save the server's preferred version number
         */
        cipherSuite = m.getVersion();
        // From here on cipherSuite holds the server's protocol version code, not a suite; it is
        // later passed to session creation and master secret derivation, and compared with the
        // SSLv3 code in handleHelloRequest.
        protocolVersion = ProtocolVersion.fromCode(cipherSuite);

        /*
         * Make sure the version chosen by the server is supported.
         */
        if (!enabledProtocols.contains(protocolVersion))
        {
            throw new AlertException(
                "Client does not support server chosen protocol: "
                    + protocolVersion,
                    40);
        }

            // Set up for new version
            connection.setProtocolVersion(protocolVersion);
        
        /*
         * Negotiate the cipher suite, if necessary.
         */
        securityParams =
            CipherSuite3.fromWireCode(
                m.getCipherSuite());
        // A wire code with no known suite gives null and ends the handshake.
        if(securityParams == null) {
           throw new AlertException(
                "No shared ciphers", 40);
        }

        /*
         * Reject GCM cipher suites if protocol version is prior to TLSv1.2.
         */
        if (securityParams.requiresTls12() && protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
            throw new AlertException(
                    "GCM ciphers not valid for protocol versions less than TLSv1.2",
                    47);
        }


        keyExchangeType = securityParams.getKeyExchange().getType();
        fixedDh = securityParams.getKeyExchange().isFixedDh();
        /* For ECC keys */
        fixedEcdh = securityParams.getKeyExchange().isFixedEcdh();

        // Make sure we also have the agreed upon value in our list.
        if( !enabledSuites.contains(securityParams) ) {
            // The server may pick a suite this client knows but did not offer.
            throw new AlertException("Client does not support server chosen cipher suite.", 
                    40);
        }

        /*
         * If the session_id sent by the server differs from the one sent
         * at the beginning of this handshake, this is a new session.
         */
        if (pendingSession != null
                && !Arrays.equals(
                            pendingSession.getId(), saveSessionID))
        {
            // Resumption holds only when the server echoes the offered session ID; any other ID
            // starts a full handshake.
            resuming = false;
        }

        if (resuming)
        {
            // A resumed session must keep both its version and its suite; a mismatch is
            // illegal_parameter (47).
            if (!protocolVersion.equals(pendingSession.getProtocolVersion())
                || !securityParams.equals(pendingSession.getSuite()))
            {
                throw new AlertException(
                    "Server resumed session with different protocol or cipher suite",
                    47);
            }
            if (Debug.session)
            {
                Debug.println("***Existing session Session Id",
                              pendingSession.getId(), true);
                Debug.println("Protocol: " + protocolVersion);
                Debug.println(
                    "Cipher Suite: "
                        + securityParams.getName());
            }

            /*
             * Restore the extensions saved with the session.
             */

            TlsExtension ext = pendingSession.getAttribute(ExtensionType.TRUNCATED_HMAC);
            // On resumption the truncated HMAC and fragment length come from the stored session,
            // not from this ServerHello.
            if( ext != null ) {
                truncatedHmacExtension = (EmptyExtension)ext;
            }
            MaxFragmentLengthExtension mfExt = (MaxFragmentLengthExtension)pendingSession.getAttribute(ExtensionType.MAX_FRAGMENT_LENGTH);
            if( mfExt != null ) {
                connection.setMaxFragmentLength(mfExt.getMaxFragmentLength());
            }

            // The master secret comes from the cached session, so no key exchange messages are
            // built.
            masterSecret = pendingSession.getMasterSecret();
            computeSessionKeys();
            state = 100;
        } else {
            /*
             * A new session has been established on the server.
             */
            if (!sessionResumed)
            {
                // When startHandshake was called with sessionReuse false, a full handshake is
                // refused and only resumption can succeed.
                throw new AlertException(
                    new SSLException(
                        "Handshake cannot be completed, as new session "
                            + "cannot be started"),
                    47);
            }

            SslSession tmpSession =
                SslSession.createWithId(
                    cipherSuite,
                    securityParams,
                    saveSessionID,
                    peerHost,
                    this.peerPort);

            pendingSession =
                tmpSession;
            // Suite B is decided per connection from the mode and the server's suite; only new
            // sessions reach this, and the recorded status follows the suite.
            suiteBActive = SuiteBSupport.isSuiteBEnforced(suiteBMode, securityParams);
            if(suiteBActive) {
                //set the status of suiteB to connection status finally attained.
                if(securityParams.isSuiteB128Strict()) {
                    // Strict suites are tested before the transitional CBC ones; a suite matching
                    // none of the four leaves the status unset here.
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128);
                }   else if(securityParams.isSuiteB192Strict()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192);
                }   else if(securityParams.isEcdsaAes128CbcSha()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
                }   else if(securityParams.isEcdsaAes256CbcSha()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
                }
            } else {
                pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.NOT_SUITEB);
            }

            //   add extensions to current session from ServerHello
            TlsExtension ext = m.getExtension(ExtensionType.TRUNCATED_HMAC.getValue());
            if( ext != null ){
                // Stored in the session so a later resumption restores it.
                truncatedHmacExtension = new EmptyExtension();
                pendingSession.putAttribute(
                        ExtensionType.TRUNCATED_HMAC, truncatedHmacExtension);
            }
            MaxFragmentLengthExtension mfExt = (MaxFragmentLengthExtension)m.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH.getValue());
            if( mfExt != null ) {
                pendingSession.putAttribute(
                        ExtensionType.MAX_FRAGMENT_LENGTH, mfExt);
                // Applied to the connection at once and kept in the session for resumption.
                connection.setMaxFragmentLength(mfExt.getMaxFragmentLength());
            }

            /*
            * Now we need to figure out what to expect next.
            */

            if (!securityParams.isAnonymous())
            {
                // Non-anonymous suites expect the server certificate next.
                state = 11;
            }
            else
            {
                state = 12;
            }
        }
    }



    /**
     * Checks renegotiation_info against serverVerifyData followed by clientVerifyData. On an
     * initial handshake both arrays are empty, so the expected value is empty; with two 12-byte
     * values it is 24 bytes, serverVerifyData at 0..11 and clientVerifyData at 12..23.
     */
    private void checkRenegotiationInfo(ServerHello m) {
        RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension)m.getExtension(ExtensionType.RENEGOTIATION_INFO.getValue());
        if(renegotiationInfo != null){
            /* If this is a renegotiation handshake and no secure renegotiation
            * was in place before, the server must not supply the extension. */
            if(serverVerifyData.length > 0 && !handshakeStarted ){
                throw new AlertException(
                        "Legacy renegotiation handshake failed due to server supplying unexpected renegotiation_info extension",
                        40);
            }
            // Once set, every later renegotiation must carry the extension, and handleHelloRequest
            // uses this flag to allow renegotiation.
            handshakeStarted = true;
            /* Validate that the received value is valid. Failing of which the
            * handshake should fail. */
            byte[] raw = renegotiationInfo.getRenegotiatedConnection();

            byte[] expectedRaw = new byte[serverVerifyData.length
                + clientVerifyData.length];
            System.arraycopy(serverVerifyData, 0, expectedRaw, 0,
                serverVerifyData.length);
            System.arraycopy(
                clientVerifyData,
                0,
                expectedRaw,
                serverVerifyData.length,
                clientVerifyData.length);

            if (!Arrays.equals(raw, expectedRaw)) {
                throw new AlertException(
                    "Received renegotiation_info extension with incorrect value",
                    40);
            }

            if (Debug.packet) {
                Debug.println("Received valid renegotiation_info extension from server");
            }

//  If server's extension doesn't contain a renegotiation_info extension, this could also be a downgrade attack.
        }   else if( this.serverVerifyData.length == 0 ) {   /* doing initial handshake */
                // An initial handshake without the extension is accepted as legacy unless the
                // configuration requires an updated peer.
                if( TlsConfig.isClientRequireUpdatedPeer() ){
                    throw new AlertException(
                            "Initial handshake failed due to server not supplying required renegotiation_info extension",
                            40);
                }
            }   else if( this.handshakeStarted ){    //  doing secure renegotiation and server did not supply renegotiation info.
                throw new AlertException(
                        "Secure renegotiation handshake failed due to server not supplying required renegotiation_info extension",
                        40);
            }
    }

    /**
     * Called after we've processed an Extensions message from the server
     * Note that this might come during resume or normal processing
     */
    @Override
    void handleServerHelloDone()
    {
        // Verification and responses run together as one posted task, and verification goes first
        // so the premaster secret uses only a checked key and group.
        connection.post(new Runnable()
        {
            @Override
            public void run()
            {
                verifyServerKeyExchange();
                sendClientResponses();
            }
        });
    }

    /**
     * Called by engine's delegated task thread
     */
    void verifyServerKeyExchange()
    {
        // Without a ServerKeyExchange, peerPublicKey stays the certificate key, as the RSA and
        // fixed DH/ECDH paths need.
        if (serverKeyExchange != null)
        {
            if (keyExchangeType == CipherSuite2.KeyExchangeType.DH)
            {
                DHServerKeyExchange dhSpec;

                dhSpec = (DHServerKeyExchange)serverKeyExchange;
                // Saved so the client key pair can be generated on the server's group, and so
                // fixed DH can compare the certificate parameters with it.
                dhGenerator  = dhSpec.getDhParams().getGenerator();
                dhPrime = dhSpec.getDhParams().getModulus();
            }
            else if(keyExchangeType == CipherSuite2.KeyExchangeType.ECDH){
                ServerEcdhKeyExchange ecPkey = (ServerEcdhKeyExchange)serverKeyExchange;
                /* For SuiteB modes, check if the combination of key exchange algorithm and peer certificate meets
                * the requirements of the suiteBMode specified. */
                namedCurve = ecPkey.getNamedCurve();
                if(suiteBActive){
                    SuiteBMode.SecurityLevel level = suiteBMode.getSecurityLevel();
                    // peerPublicKey still holds the server certificate's key here, because it is
                    // replaced by the ephemeral key only after the signature check below; the
                    // certificate curve and the ServerKeyExchange curve must both match the level.
                    NamedCurve peerCurve = NamedCurve.fromPublicKey(peerPublicKey);
                    if(securityParams.isSuiteB128Preferred()){
                        if(level != SuiteBMode.SecurityLevel.LEVEL_128 && !isDualLevel(level)
                                || namedCurve != NamedCurve.P256 || peerCurve != NamedCurve.P256){
                            throw new AlertException(
                                    "ECDH key exchange or peer certificate does not comply to SuiteBMode " +
                                            SuiteBMode.SUITEB_MODE_128.toString() , 40);
                        }
                    }   else {
                        if(!securityParams.isSuiteB192Preferred()) {
                            throw new AlertException(
                                    "ECDH key exchange does not comply to SuiteBMode" + this.suiteBMode.toString(),
                                    40);
                        }
                        if(level != SuiteBMode.SecurityLevel.LEVEL_192 && !isDualLevel(level)
                                || namedCurve != NamedCurve.P384 || peerCurve != NamedCurve.P384){
                            throw new AlertException(
                                    "ECDH key exchange or peer certificate does not comply to SuiteBMode " +
                                            SuiteBMode.SUITEB_MODE_192.toString() , 40);
                        }
                    }
                }
            }
            try
            {
                /*
                 *  Verify the server's signature.
                 */
                if (!serverKeyExchange.verifySignature(peerPublicKey,
                   clientRandom,
                    serverRandom))
                {
                    throw new AlertException("Server signature is not valid",
                            42);
                }

                // The swap must follow verifySignature: the signature is checked with the
                // certificate key, and only then does the signed ephemeral key become the peer key
                // used for the premaster secret.
                peerPublicKey = serverKeyExchange.getPublicKey();

                // The DHE minimum is measured on the prime's bit length and fails with
                // insufficient_security (71); it is checked only after the signature passed.
                if (keyExchangeType == CipherSuite2.KeyExchangeType.DH &&
                		dhPrime.bitLength() < TlsConfig.getMinDheKeySize())
                	{
                	   throw new AlertException("Ephemeral DH public key size is less than the required minimum",
                                   71);
                	}

            }
            catch (GeneralSecurityException e)
            {
                throw new AlertException(
                    "Error verifying server signature",
                    e,
                    40);
            }
        }
    }

    /**
     * processCertificateRequest
     * Only the certificate request can set the next state, so this happens
     * after we've done all the work to see if we'll receive a certrequest
     */
    @Override
    void handleCertificateRequest(CertificateRequestMessage m)
    {
        KeyAlgorithm[] clientCertificateTypes =
            KeyAlgorithm.fromIds(
                m.getCertificateTypes());

        Principal[] trustedIssuers = m.getAuthorities();
        HashAndSignature[] clientSigSchemes = m.getSignatureAlgorithms();
        // A request without a signature algorithm list is treated as allowing every scheme.
        if(clientSigSchemes == null) {
            clientSigSchemes = HashAndSignature.ALL_SCHEMES;
        }


        if (clientCertificateTypes ==
            null)
        {
            throw new AlertException(
                "Certificate acceptable type list empty",
                40);
        }

        // If we are doing suiteB then the certificate has to be ECDSA.
        if(suiteBActive){
            /* If we are doing suitB128, we could accept both SHA256 and SHA384 signatures for ECDSA
            * based cipher suite. */
            List schemes = Arrays.asList(clientSigSchemes);

            boolean isSHA256Present = schemes.contains(HashAndSignature.SHA256_ECDSA);
            boolean isSHA384Present = schemes.contains(HashAndSignature.SHA384_ECDSA);
            // Suite B 192 needs SHA384 with ECDSA and narrows the list to that one scheme.
            if(securityParams.isSuiteB192Preferred()) {
                if(!isSHA384Present){
                    throw new AlertException(
                            "For Suite B mode, signatures-hash algorithms accepted by the server doesn't match required algorithms.",
                            40);
                }
                clientSigSchemes = new HashAndSignature[]{HashAndSignature.SHA384_ECDSA};
                this.requireEcdsaCertificate(
                        clientCertificateTypes);
                clientCertificateTypes =       //changing clientCertificateTypes as it is used in selectClientCertificate() for constructing cert
                        new KeyAlgorithm[]{KeyAlgorithm.ECDSA};
            }   else if(securityParams.isSuiteB128Preferred()){
                List schemeList = new ArrayList();

                // SHA256 is put first because selectClientAlias falls back to the first scheme
                // fitting the key type, so the order sets the preference.
                if(isSHA256Present || isSHA384Present){
                    if(isSHA256Present && isSHA384Present) {
                        /* We can send either */
                        schemeList.add(HashAndSignature.SHA256_ECDSA);
                        schemeList.add(HashAndSignature.SHA384_ECDSA);
                    }   else if(isSHA256Present) {
                        schemeList.add(HashAndSignature.SHA256_ECDSA);
                    }   else {  //  isSHA384Present is true
                        schemeList.add(HashAndSignature.SHA384_ECDSA);
                    }
                }   else {
                    throw new AlertException(
                            "For Suite B mode, signatures-hash algorithms accepted by the server doesn't match required algorithms.",
                            40);
                }

                clientSigSchemes = (HashAndSignature[])schemeList.toArray(new HashAndSignature[schemeList.size()]);
                this.requireEcdsaCertificate(
                        clientCertificateTypes);
                clientCertificateTypes =       //changing clientCertificateTypes as it is used in selectClientCertificate() for constructing cert
                        new KeyAlgorithm[]{KeyAlgorithm.ECDSA};
            }
        }


        // May leave localAlias null; the client then answers with an empty certificate message (or
        // the SSLv3 alert).
        selectClientCertificate(clientCertificateTypes,
                     trustedIssuers, clientSigSchemes);

        certificateRequested = true;

        // always go to send client cert, since we have to send
        // some certificate message back, if there is no certificate,
        // we send an empty message.
        state =
            14;
    }

    private void requireEcdsaCertificate(
            KeyAlgorithm[] clientCertificateTypes) {
        // Suite B requires the server to list ECDSA among acceptable certificate types.
        if(!Arrays.asList(clientCertificateTypes).contains(KeyAlgorithm.ECDSA)){
            throw new AlertException("For Suite B mode, ECDSA certificates are required",
                    40);
        }
    }


    /**
     * sendClientResponses
     * create client response messages based on the state of the handshake
     */
    void sendClientResponses()
    {
        /*
         * The server asked for a certificate.
         */
        if (certificateRequested)
        {
        		// The Certificate message must go before ClientKeyExchange.
        		sendSuiteBClientCertificate();
        }

        /*
         * Send the Client Key Exchange message and
         * Now we can create the Pre-Master Secret
         */
        computePreMasterSecret();

        // This local shadows the peerHost field; for TLS 1.2 it carries the suite's MAC name into
        // master secret derivation, otherwise null.
        String peerHost = null;
        if (isTls12())
            peerHost = securityParams.getMacName();

        // The master secret is stored in the pending session before the premaster secret is
        // zeroed, because that session is what a later resumption reads.
        masterSecret = KeyDerivation
                .computeMasterSecret(premasterSecret, clientRandom, serverRandom, provider, cipherSuite, peerHost, null, null);
        // Set new session's master secret 
        pendingSession.setMasterSecret(masterSecret);
        //  Erase information.
        Arrays.fill(premasterSecret, (byte) 0);
        computeSessionKeys();

        /*
         * If client authentication is used,
         * we should send an explicit verification message.
         * Else it is implicitly verified by the Finished message
         */
        if (serverCertificates != null
            && serverCertificates.length > 0)
        {
           // Fixed DH and key-agreement EC certificates are verified through the key exchange
           if( !AlgorithmNames.normalize(serverCertificates[0].getPublicKey().getAlgorithm()).startsWith("Diffie") && 
                   ( !serverCertificates[0].getPublicKey().getAlgorithm().equals("EC") ||
                           !CertTrustManager.isKeyUsageSet( serverCertificates[0].getKeyUsage(), 4 )) )   {
              sendCertificateVerify();
          }
        }

        // ChangeCipherSpec follows CertificateVerify, and the Finished data is computed from the
        // hash including every message sent so far.
        sendChangeCipherSpec();

        computeFinishedData(handshakeHash.digest());
    }

    /**
     * Sends the certificate verify message signed with the client's private key.
     */
    private void sendCertificateVerify()
    {
        CertificateVerify verifyMessage;
        try
        {
            // serverSignatureScheme is the scheme chosen in selectClientAlias for TLS 1.2; for
            // older versions it is not set there.
            verifyMessage= new CertificateVerify(
                            localPrivateKey,
                            context.getSecureRandom(),
                            handshakeHash.digest(),
                            protocolVersion, masterSecret, serverSignatureScheme, provider,
                            context.getPkcs11Params());
            sendHandshakeMessage(verifyMessage);
        }
        catch (GeneralSecurityException e)
        {
            throw new AlertException(
                "Error signing certificate for verification ", e, 42);
        }

    }

    private void computePreMasterSecret()
    {
        SequenceBase m;

        SecureRandom rand = context.getSecureRandom();

        if (keyExchangeType == CipherSuite2.KeyExchangeType.RSA)
        {
            RsaClientKeyExchange pms;
            // negotiatedVersion holds the version offered in ClientHello, not the server's choice,
            // so the RSA premaster secret carries the client's offered version.
            pms = new RsaClientKeyExchange(
                    negotiatedVersion.getCode(),
                    rand,
                    null,
                    peerPublicKey,
                    provider,
                    cipherSuite);

            m = pms;

            premasterSecret = pms.getPremasterSecret();
        }
        else if (keyExchangeType == CipherSuite2.KeyExchangeType.DH)
        {
            // Fixed DH needs a DH client certificate whose generator matches the server's and a
            // prime equal to the server's; otherwise an ephemeral key pair is generated.
            if (serverCertificates != null && serverCertificates.length != 0 && fixedDh &&
                    (!fixedDh || (AlgorithmNames.normalize(serverCertificates[0].getPublicKey().getAlgorithm()).startsWith("Diffie") && 
                            (((DHPublicKey)context.getPublicKey(localAlias)).getParams().getG().equals(dhGenerator) && 
                                    ((DHPublicKey)serverCertificates[0].getPublicKey()).getParams().getP().equals(dhPrime))))  )	
            {
                /*
                * Fixed DH: the secret comes from the certificate keys, so we
                * do the simpler key-exchange
                */
                DhClientKeyExchange dh;
                dh = new DhClientKeyExchange(provider);

                m = dh;

                // Both keys are static certificate keys, so ClientKeyExchange carries no public
                // value.
                premasterSecret = DHKeyParams
                    .computeSharedSecret(
                        (DHPrivateKey)localPrivateKey,
                        (DHPublicKey)peerPublicKey,
                        provider);
            }
            else
            {
                DhClientKeyExchange dh = new DhClientKeyExchange(
                    dhGenerator,
                    dhPrime,
                    rand,
                    provider);
                m = dh;

                premasterSecret = dh
                    .computeSecretFromKey((DHPublicKey)peerPublicKey);
            }

            // Leading zero bytes are removed from the DH shared secret, as TLS requires for DH
            // premaster secrets; the ECDH branches keep theirs.
            premasterSecret = ByteUtil.stripLeadingZeros(premasterSecret);
        }
        else if( keyExchangeType == CipherSuite2.KeyExchangeType.ECDH ){
        	
        	 // Fixed ECDH needs an EC client certificate on the same named curve as the server's
        	 // key exchange.
        	 if (serverCertificates != null && serverCertificates.length != 0 && fixedEcdh && (!fixedEcdh ||
                     (serverCertificates[0].getPublicKey().getAlgorithm().equals("EC") &&
                            namedCurve == NamedCurve.fromPublicKey(context.getPublicKey(localAlias))))) 
             {
                 /*
                 * Fixed ECDH: the secret comes from the certificate keys, so we
                 * do the simpler key-exchange.
                 * Follows the same steps as in DH.
                 */
                 EcdhClientKeyExchange ecdh;
                 ecdh = new EcdhClientKeyExchange(provider);

                 m = ecdh;

                 premasterSecret = ECKeyUtils
                     .deriveEcSharedSecret(peerPublicKey, localPrivateKey, provider);
             }
             else
             {
                 EcdhClientKeyExchange ecdh = new EcdhClientKeyExchange(namedCurve, 
                		 rand, provider);
                 m = ecdh;

                 premasterSecret = ecdh
                     .computeSecretFromKey(peerPublicKey);
             }
		}
        else
        {
            // Any other key exchange type ends the handshake with handshake_failure (40).
            throw new AlertException("Unknown/unsupported key exchange algorithm",
                                     40);
        }

        // Sent only after the premaster secret is computed, since the ephemeral public value is
        // created with it.
        sendHandshakeMessage(m);
    }

    private void selectClientCertificate(KeyAlgorithm[] clientCertificateTypes, Principal[] trustedIssuers, HashAndSignature[] clientSigSchemes) {
        localAlias = selectClientAlias(
                clientCertificateTypes, trustedIssuers, clientSigSchemes, cipherSuite);

        if (localAlias != null)
        {
            certificateChain = context
                    .getCertificateChain(localAlias);
            localPublicKey = context
                    .getPublicKey(localAlias);
            localPrivateKey = context
                    .getPrivateKey(localAlias);
            pendingSession.setLocalCertificates(certificateChain);
        }
    }

    /**
     * sendSuiteBCertificate, send client certificate
     * regardless of the resumption state, so we can
     * verify the client later on.
     */
    private void sendSuiteBClientCertificate()
    {
        // serverCertificates receives the client's own chain; sendClientResponses and
        // computePreMasterSecret read it as the local certificate, and it is null when no alias
        // was selected.
        serverCertificates = certificateChain;

        // Precedence makes this (non-empty chain) OR (not SSLv3), so any TLS version sends a
        // Certificate message even when empty; only SSLv3 without a chain sends the warning
        // no_certificate alert (41).
        if (serverCertificates != null
                && serverCertificates.length != 0
                || protocolVersion != ProtocolVersion.SSLV3)
        {
            sendHandshakeMessage(new CertificateMessage(
                serverCertificates));
        }

        else
        {
            /*
             * A client that is capable of client authentication
             * will respond
             *
             * If not capable, it will send an empty response
             * NO_CERTIFICATE.
             *
             * SSLv3 gives an alert, not an empty cert message; so we
             * send an Alert instead in SSLv3 mode.
             */
            connection.sendAlert(1,
                        41);
        }
    }

    /**
     * Selects the alias of a client certificate that fits the server's request
     *
     * @param clientCertificateTypes Client certificate types
     * @param trustedIssuers Array of issuers who can verify certificate
     * @return Alias of the client cert
     */
    String selectClientAlias(
        KeyAlgorithm[] clientCertificateTypes,
        Principal[] trustedIssuers, HashAndSignature[] clientSigSchemes, int protocolVersion)
    {
        // Certificate types are tried in the server's order after any Suite B narrowing, and the
        // first fitting alias wins.
        for (int i = 0; i < clientCertificateTypes.length; i++)
        {
            KeyAlgorithm certType =
                clientCertificateTypes[i];

            // DH and ECDH certificate types are only of use when the suite uses the fixed variant.
            if (!fixedDh
                && (certType == KeyAlgorithm.DIFFIE_HELLMAN_DSA ||
                    certType ==
                    KeyAlgorithm.DIFFIE_HELLMAN_RSA))
                continue;
            if (!fixedEcdh
                && (certType == KeyAlgorithm.ECDH_ECDSA ||
                    certType ==
                    KeyAlgorithm.ECDH_RSA))
                continue;
            String[] aliases =
                context
                    .getKeyManager()
                    .getClientAliases(
                        certType.getName(),
                        trustedIssuers);
            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; j++)
                {

                    X509Certificate[] certs =
                        context
                            .getCertificateChain(
                                aliases[j]);
                    if (certs != null)
                    {
                    	
                    	/* In Suite B mode : If the certificate is not of the strength of the cipher suite
                    	 * then continue search. */
                    	if(suiteBActive){
                    	    // In Suite B the certificate curve must match the suite's level: P-256
                    	    // for 128, P-384 otherwise.
                    	    NamedCurve certCurveClass = NamedCurve.fromPublicKey(certs[0].getPublicKey());
                    	    if(securityParams.isSuiteB128Preferred())  { // we are looking for suiteB128_cipher so use 128 bit EC certificate
                    	        if( certCurveClass != NamedCurve.P256 )  continue;
                    	    } else //we are looking for suiteB192 cipher so use 192 bit EC certificate
                    	        if( certCurveClass != NamedCurve.P384 ) {
                                continue;
                            }
                        }

                        String sigAlgName = certs[0].getSigAlgName();
                        String keyAlgorithm = certs[0].getPublicKey().getAlgorithm();
                        int sigSchemeIndex = -1;

                        // Key agreement certificates return without a signature scheme, since no
                        // CertificateVerify will be sent.
                        if(AlgorithmNames.normalize(certs[0].getPublicKey().getAlgorithm()).startsWith("Diffie") || 
                       (certs[0].getPublicKey().getAlgorithm().equals("EC")
                       && CertTrustManager.isKeyUsageSet( certs[0].getKeyUsage(), 4 )) ) {   //   not going to need sig    
                               return aliases[j];
                           }
                        
                        HashAndSignature clientSigScheme = HashAndSignature.fromAlgorithmName(sigAlgName);
                        sigSchemeIndex = Arrays.asList(clientSigSchemes).indexOf(clientSigScheme);
                        // If the certificate's own signature algorithm is not allowed or does not
                        // fit its key type, the first allowed scheme fitting the key type is used.
                        if(sigSchemeIndex <= -1 || !clientSigSchemes[sigSchemeIndex].supportsKeyType(keyAlgorithm)){
                            // Without a matching scheme, use the first scheme that supports the key type.
                            sigSchemeIndex = -1;
                            for (int k = 0; k < clientSigSchemes.length; ++k) {
                                if (clientSigSchemes[k].supportsKeyType(keyAlgorithm)) {
                                    sigSchemeIndex = k;
                                    break;
                                }
                            }
                        }
                        if (sigSchemeIndex != -1)
                        {
                            /*
                             * Save the scheme for the certificate verify
                             * message if this is TLSv1.2
                             */
                            if (protocolVersion > ProtocolVersion.TLS_V1_1.getCode()) {
                                serverSignatureScheme = clientSigSchemes[sigSchemeIndex];
                            }

                            return aliases[j];
                        }
                    }
                }
            }
        }

        // Null means no certificate fits; the caller sends an empty response.
        return null;
    }

    /**
     * processHelloRequest
     */
    @Override
    void handleClientHello(ClientHello m)
    {
        // A client never accepts a ClientHello.
        unexpectedMessage(m.getUniversalTagNumber());
    }

    @Override
    void handleHelloRequest(HelloRequest m) {
        // A HelloRequest during a handshake is ignored.
        if( !handshaking ) {
            if( !connection.isRenegotiationAllowed() ) {
                // When renegotiation is not allowed, versions newer than SSLv3 get a warning
                // no_renegotiation alert; SSLv3 requests are dropped without reply.
                if( cipherSuite > ProtocolVersion.SSLV3.getCode() )   // newer than SSL3
                    connection.sendAlert( 1, 100 );
                return;
            }

            if( this.handshakeStarted ) { //  previously created using secure renegotiation
                // Renegotiates with the same protocols, suites and reuse flag as the previous
                // handshake.
                this.startHandshake( enabledProtocols, enabledSuites, sessionResumed );
            }   else { //  previous connection was not secure renegotiation
                // Without secure renegotiation, SSLv3 fails with handshake_failure and newer
                // versions decline with a warning.
                if( cipherSuite == ProtocolVersion.SSLV3.getCode() ) 
                    throw new AlertException(
                            "Legacy (Insecure) Renegotiation is not permitted",
                            40);
                connection.sendAlert( 1, 100 );
            }
        }
    }

    /**
     * Reports a pending message as unexpected.
     */
    @Override
    void sendClientCertificate()
    {
        // A pending ClientKeyExchange is reported before a pending CertificateVerify.
        if( clientKeyExchange != null ) {
            unexpectedMessage(clientKeyExchange.getUniversalTagNumber());
        }   else if( certificateVerify != null ) {
            unexpectedMessage(certificateVerify.getUniversalTagNumber());
        }
    }
    
    public void processV2ClientHello(ByteBuffer blockedData) {
        unexpectedMessage(1);
    }
    
    /**
     * Checks if the requested security level is either of correct combined suites.
     */
    public static boolean isDualLevel(SuiteBMode.SecurityLevel requiredLevel){
        return ( requiredLevel == SuiteBMode.SecurityLevel.LEVEL_128_AND_192 || 
                requiredLevel == SuiteBMode.SecurityLevel.LEVEL_192_AND_128 );
    }

}
