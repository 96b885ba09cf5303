package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SecretBytes;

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
public final class SuiteBClientHandshake extends HandshakeState{
    private X509Certificate[] serverCertificates;
    private boolean certificateRequested;
    private ProtocolVersion negotiatedVersion;
    private final SuiteBMode suiteBMode;
    private final boolean suiteBSupported;   /* true if the ssl Context supports SuiteB, doesn't mean that
                                    the suiteBActive is true. It is determined in the beginning of the handshake.*/
    private boolean suiteBActive; /* specifies if suiteB is active for current connection */
    /**
     * Constructs a client handshake for use with only SuiteB cipher suites
     *
     * @param sid Session Id
     */
    public SuiteBClientHandshake(ConnectionControl group,
             ConnectionContext engineSslContext,
             	String host, int port, byte[] sid)
    {
        super(group, engineSslContext, host, port, sid, false);
        this.suiteBMode = engineSslContext.getSettings().suiteBMode;
        this.suiteBSupported = SuiteBUtil.isEnabled(this.suiteBMode);
    }


   @Override
   public void setFlags(boolean fipsMode, boolean keyManMode)
   {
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
        resetState();
        handshaking = true;
        this.supportedProtocols = new ArrayList<>(supportedProtocols);

        enabledSuites = new ArrayList<>(allowedSuites);

        sessionCreationAllowed = sessionReuse;

        if( clientVerifyData.length > 0){
            renegotiationPending = true;
        }

        sendClientHello();

    }

    /** resetState
     * Resets the state of the handshake protocol
     */
    @Override
    void resetState()
    {
        super.resetState();
        certificateRequested = false;
        serverCertificates = null;
        negotiatedVersion = null;
    }

    /**
     * A warning no_renegotiation alert during a pending renegotiation
     * abandons the renegotiation instead of failing the connection.
     */
    @Override
    public void processAlert(int level, int description)
    {
        if (level == 1 && description == 100 && renegotiationPending)
        {
            state = 0;
            handshaking = false;
            handshakeMessages = null;
            session = null;
            return;
        }
        super.processAlert(level, description);
    }

    /**
     * send client hello
     */
    private void sendClientHello()
    {
        byte[] sid = new byte[0];
        if (host != null
            && port != -1)
        {
            SslSessionImpl cached =
                ((EngineSessionContext) sslContext.getSessionContext())
                    .getSessionByPeer(host, port);
            if (cached != null && cached.isValid()
                && supportedProtocols.contains(cached.getProtocolVersion())
                && enabledSuites.contains(cached.getCipherSuite()))
            {
                session = cached;
                resumingSession = true;
                sid = session.getId();
            }  
        }

        negotiatedVersion = (ProtocolVersion)supportedProtocols.get(supportedProtocols.size() - 1);

        clientRandom = ClientHello.createRandom(sslContext.getSecureRandom());
        sendMessage(new ClientHello(negotiatedVersion.getCode(),
                          clientRandom,
                          sid,
                          enabledSuites,
                          host,
                          this.suiteBMode,
                          clientVerifyData));
        state = 2;
    }

    /** processServerHello
    * process the server hello response
    */
    @Override
    void processServerHello(ServerHello m)
    {
        /* If the server supplies the right renegotiation_info extension in
        * its ServerHello, initial and renegotiation handshakes are complete.
        * If the server does not supply the extension, legacy renegotiation
        * handshake is performed (unless prohibited by property). */
        renegotiationPending = false;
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
        versionCode = m.getVersion();
        activeVersion = ProtocolVersion.fromCode(versionCode);

        /*
         * Make sure the version chosen by the server is supported.
         */
        if (!supportedProtocols.contains(activeVersion))
        {
            throw new CodedException(
                "Client does not support server chosen protocol: "
                    + activeVersion,
                    40);
        }

            // Set up for new version
            connection.changeProtocolVersion(activeVersion);
        
        /*
         * Negotiate the cipher suite, if necessary.
         */
        cipherSuite =
            CipherSuite2.fromBytes(
                m.getCipherSuiteBytes());
        if(cipherSuite == null) {
           throw new CodedException(
                "No shared ciphers", 40);
        }

        /*
         * Reject GCM cipher suites if protocol version is prior to TLSv1.2.
         */
        if (cipherSuite.isGcm() && activeVersion.compareTo(ProtocolVersion.TLSV1_2) < 0) {
            throw new CodedException(
                    "GCM ciphers not valid for protocol versions less than TLSv1.2",
                    47);
        }


        keyExchangeAlgorithm = cipherSuite.getKeyExchange().getAlgorithm();
        fixedDhAllowed = cipherSuite.getKeyExchange().allowsFixedDh();
        /* For ECC keys */
        fixedEcdhAllowed = cipherSuite.getKeyExchange().allowsFixedEcdh();

        // Make sure we also have the agreed upon value in our list.
        if( !enabledSuites.contains(cipherSuite) ) {
            throw new CodedException("Client does not support server chosen cipher suite.", 
                    40);
        }

        /*
         * If the session_id sent by the server differs from the one sent
         * at the beginning of this handshake, this is a new session.
         */
        if (session != null
                && !Arrays.equals(
                            session.getId(), saveSessionID))
        {
            resumingSession = false;
        }

        if (resumingSession)
        {
            if (Debug.isSession())
            {
                Debug.println("***Existing session Session Id",
                              session.getId(), true);
                Debug.println("Protocol: " + activeVersion);
                Debug.println(
                    "Cipher Suite: "
                        + cipherSuite.getName());
            }

            /*
             * Restore the extensions saved with the session.
             */

            ExtensionValue ext = session.getExtension(ExtensionType.FLAG_EXTENSION);
            if( ext != null ) {
                sessionFlagExtension = (TlsEmptyExtension)ext;
            }
            TlsMaxFragmentLengthExtension mfExt = (TlsMaxFragmentLengthExtension)session.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH);
            if( mfExt != null ) {
                connection.setMaxFragmentSize(mfExt.getMaxFragmentLength());
            }

            masterSecret = session.getMasterSecret();
            deriveKeys();
            state = 100;
        } else {
            /*
             * A new session has been established on the server.
             */
            if (!sessionCreationAllowed)
            {
                throw new CodedException(
                    new SSLException(
                        "Handshake cannot be completed, as new session "
                            + "cannot be started"),
                    47);
            }

            SslSessionImpl tmpSession =
                SslSessionImpl.createSessionWithId(
                    versionCode,
                    cipherSuite,
                    saveSessionID,
                    host,
                    this.port);

            session =
                tmpSession;
            suiteBActive = SuiteBUtil.isSuiteBCipher(suiteBMode, cipherSuite);
            if(suiteBActive) {
                //set the status of suiteB to connection status finally attained.
                if(cipherSuite.isStrictSuiteB128()) {
                    session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128);
                }   else if(cipherSuite.isStrictSuiteB192()) {
                    session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192);
                }   else if(cipherSuite.isTransitionalSuiteB128()) {
                    session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
                }   else if(cipherSuite.isTransitionalSuiteB192()) {
                    session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
                }
            } else {
                session.setSuiteBStatus(SuiteBMode.ConnectionStatus.NOT_SUITEB);
            }

            //   add extensions to current session from ServerHello
            ExtensionValue ext = m.getExtension(ExtensionType.FLAG_EXTENSION.getCode());
            if( ext != null ){
                sessionFlagExtension = new TlsEmptyExtension();
                session.putExtension(
                        ExtensionType.FLAG_EXTENSION, sessionFlagExtension);
            }
            TlsMaxFragmentLengthExtension mfExt = (TlsMaxFragmentLengthExtension)m.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH.getCode());
            if( mfExt != null ) {
                session.putExtension(
                        ExtensionType.MAX_FRAGMENT_LENGTH, mfExt);
                connection.setMaxFragmentSize(mfExt.getMaxFragmentLength());
            }

            /*
            * Now we need to figure out what to expect next.
            */

            if (!cipherSuite.isAnonymous())
            {
                state = 11;
            }
            else
            {
                state = 12;
            }
        }
    }



    private void checkRenegotiationInfo(ServerHello m) {
        TlsRenegotiationInfoExtension renegotiationInfo = (TlsRenegotiationInfoExtension)m.getExtension(ExtensionType.RENEGOTIATION_INFO.getCode());
        if(renegotiationInfo != null){
            /* If this is a renegotiation handshake and no secure renegotiation
            * was in place before, the server must not supply the extension. */
            if(clientVerifyData.length > 0 && !secureRenegotiation ){
                throw new CodedException(
                        "Legacy renegotiation handshake failed due to server supplying unexpected renegotiation_info extension",
                        40);
            }
            secureRenegotiation = true;
            /* Validate that the received value is valid. Failing of which the
            * handshake should fail. */
            byte[] raw = renegotiationInfo.getRenegotiatedConnection();

            byte[] expectedRaw = new byte[clientVerifyData.length
                + serverVerifyData.length];
            System.arraycopy(clientVerifyData, 0, expectedRaw, 0,
                clientVerifyData.length);
            System.arraycopy(
                serverVerifyData,
                0,
                expectedRaw,
                clientVerifyData.length,
                serverVerifyData.length);

            if (!Arrays.equals(raw, expectedRaw)) {
                throw new CodedException(
                    "Received renegotiation_info extension with incorrect value",
                    40);
            }

            if (Debug.packet) {
                Debug.println("Received valid renegotiation_info extension from server");
            }

//  If server's extension doesn't contain a renegotiation_info extension, this could also be a downgrade attack.
        }   else if( this.clientVerifyData.length == 0 ) {   /* doing initial handshake */
                if( JsseSecurityProperties.isClientRequireUpdatedPeer() ){
                    throw new CodedException(
                            "Initial handshake failed due to server not supplying required renegotiation_info extension",
                            40);
                }
            }   else if( this.secureRenegotiation ){    //  doing secure renegotiation and server did not supply renegotiation info.
                throw new CodedException(
                        "Secure renegotiation handshake failed due to server not supplying required renegotiation_info extension",
                        40);
            }
    }

    /**
     * Called after we've processed an Extensions message from the server
     * Note that this might come during resume or normal processing
     */
    @Override
    void processAfterHello()
    {
        connection.addDelegatedTask(new Runnable()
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
        if (serverKeyExchange != null)
        {
            if (keyExchangeAlgorithm == KeyExchangeType.Algorithm.DH)
            {
                DhPublicKeyInfo dhSpec;

                dhSpec = (DhPublicKeyInfo)serverKeyExchange;
                dhGenerator  = dhSpec.getDhParams().getG();
                dhPrime = dhSpec.getDhParams().getP();
            }
            else if(keyExchangeAlgorithm == KeyExchangeType.Algorithm.ECDH){
                EcPublicKeyInfo ecPkey = (EcPublicKeyInfo)serverKeyExchange;
                /* For SuiteB modes, check if the combination of key exchange algorithm and peer certificate meets
                * the requirements of the suiteBMode specified. */
                ecCurveClass = ecPkey.getCurveClass();
                if(suiteBActive){
                    SuiteBMode.SecurityLevel level = suiteBMode.getSecurityLevel();
                    EcCurveClass peerCurve = EcCurveClass.fromKey(serverPublicKey);
                    if(cipherSuite.isSuiteB128()){
                        if(level != SuiteBMode.SecurityLevel.LEVEL_128 && !isDualLevel(level)
                                || ecCurveClass != EcCurveClass.P256 || peerCurve != EcCurveClass.P256){
                            throw new CodedException(
                                    "ECDH key exchange or peer certificate does not comply to SuiteBMode " +
                                            SuiteBMode.SUITEB_MODE_128.toString() , 40);
                        }
                    }   else {
                        if(!cipherSuite.isSuiteB192()) {
                            throw new CodedException(
                                    "ECDH key exchange does not comply to SuiteBMode" + this.suiteBMode.toString(),
                                    40);
                        }
                        if(level != SuiteBMode.SecurityLevel.LEVEL_192 && !isDualLevel(level)
                                || ecCurveClass != EcCurveClass.P384 || peerCurve != EcCurveClass.P384){
                            throw new CodedException(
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
                if (!serverKeyExchange.verifySignature(serverPublicKey,
                   clientRandom,
                    serverRandom))
                {
                    throw new CodedException("Server signature is not valid",
                            42);
                }

                serverPublicKey = serverKeyExchange.getPublicKey();

                if (keyExchangeAlgorithm == KeyExchangeType.Algorithm.DH &&
                		dhPrime.bitLength() < JsseSecurityProperties.getMinDheKeySize())
                	{
                	   throw new CodedException("Ephemeral DH public key size is less than the required minimum",
                                   71);
                	}

            }
            catch (GeneralSecurityException e)
            {
                throw new CodedException(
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
    void processCertificateRequest(CertificateRequestMessage m)
    {
        ClientCertificateType[] clientCertificateTypes =
            ClientCertificateType.fromCodes(
                m.getCertificateTypes());

        Principal[] trustedIssuers = m.getCertificateAuthorities();
        SignatureScheme[] clientSigSchemes = m.getSignatureSchemes();
        if(clientSigSchemes == null) {
            clientSigSchemes = SignatureScheme.ALL_SCHEMES;
        }


        if (clientCertificateTypes ==
            null)
        {
            throw new CodedException(
                "Certificate acceptable type list empty",
                40);
        }

        // If we are doing suiteB then the certificate has to be ECDSA.
        if(suiteBActive){
            /* If we are doing suitB128, we could accept both SHA256 and SHA384 signatures for ECDSA
            * based cipher suite. */
            List schemes = Arrays.asList(clientSigSchemes);

            boolean isSHA256Present = schemes.contains(SignatureScheme.SHA256_ECDSA_SCHEME);
            boolean isSHA384Present = schemes.contains(SignatureScheme.SHA384_ECDSA_SCHEME);
            if(cipherSuite.isSuiteB192()) {
                if(!isSHA384Present){
                    throw new CodedException(
                            "For Suite B mode, signatures-hash algorithms accepted by the server doesn't match required algorithms.",
                            40);
                }
                clientSigSchemes = new SignatureScheme[]{SignatureScheme.SHA384_ECDSA_SCHEME};
                this.requireEcdsaCertificate(
                        clientCertificateTypes);
                clientCertificateTypes =       //changing clientCertificateTypes as it is used in selectClientCertificate() for constructing cert
                        new ClientCertificateType[]{ClientCertificateType.ECDSA_SIGN};
            }   else if(cipherSuite.isSuiteB128()){
                List schemeList = new ArrayList();

                if(isSHA256Present || isSHA384Present){
                    if(isSHA256Present && isSHA384Present) {
                        /* We can send either */
                        schemeList.add(SignatureScheme.SHA256_ECDSA_SCHEME);
                        schemeList.add(SignatureScheme.SHA384_ECDSA_SCHEME);
                    }   else if(isSHA256Present) {
                        schemeList.add(SignatureScheme.SHA256_ECDSA_SCHEME);
                    }   else {  //  isSHA384Present is true
                        schemeList.add(SignatureScheme.SHA384_ECDSA_SCHEME);
                    }
                }   else {
                    throw new CodedException(
                            "For Suite B mode, signatures-hash algorithms accepted by the server doesn't match required algorithms.",
                            40);
                }

                clientSigSchemes = (SignatureScheme[])schemeList.toArray(new SignatureScheme[schemeList.size()]);
                this.requireEcdsaCertificate(
                        clientCertificateTypes);
                clientCertificateTypes =       //changing clientCertificateTypes as it is used in selectClientCertificate() for constructing cert
                        new ClientCertificateType[]{ClientCertificateType.ECDSA_SIGN};
            }
        }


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
            ClientCertificateType[] clientCertificateTypes) {
        if(!Arrays.asList(clientCertificateTypes).contains(ClientCertificateType.ECDSA_SIGN)){
            throw new CodedException("For Suite B mode, ECDSA certificates are required",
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
        		sendSuiteBClientCertificate();
        }

        /*
         * Send the Client Key Exchange message and
         * Now we can create the Pre-Master Secret
         */
        computePreMasterSecret();

        String peerHost = null;
        if (useCipherSuitePrf())
            peerHost = cipherSuite.getPrfAlgorithm();

        masterSecret = MasterSecretDeriver
                .derive(preMasterSecret, clientRandom, serverRandom, jsafeJCE, versionCode, peerHost);
        // Set new session's master secret 
        session.setMasterSecret(masterSecret);
        //  Erase information.
        Arrays.fill(preMasterSecret, (byte) 0);
        deriveKeys();

        /*
         * If client authentication is used,
         * we should send an explicit verification message.
         * Else it is implicitly verified by the Finished message
         */
        if (serverCertificates != null
            && serverCertificates.length > 0)
        {
           // Fixed DH and key-agreement EC certificates are verified through the key exchange
           if( !serverCertificates[0].getPublicKey().getAlgorithm().startsWith("Diffie") && 
                   ( !serverCertificates[0].getPublicKey().getAlgorithm().equals("EC") ||
                           !CertPathTrustManager.hasKeyUsage( serverCertificates[0].getKeyUsage(), 4 )) )   {
              sendCertificateVerify();
          }
        }

        sendChangeCipherSpec();

        sendFinished(handshakeMessages.getBytes(), false);
    }

    /**
     * Sends the certificate verify message signed with the client's private key.
     */
    private void sendCertificateVerify()
    {
        CertificateVerifyMessage verifyMessage;
        try
        {
            verifyMessage= new CertificateVerifyMessage(
                            localPrivateKey,
                            sslContext.getSecureRandom(),
                            handshakeMessages.getBytes(),
                            activeVersion, masterSecret, certVerifyScheme, jsafeJCE,
                            sslContext.getSignatureParameterSpecs());
            sendMessage(verifyMessage);
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException(
                "Error signing certificate for verification ", e, 42);
        }

    }

    private void computePreMasterSecret()
    {
        ClientKeyExchange m;

        SecureRandom rand = sslContext.getSecureRandom();

        if (keyExchangeAlgorithm == KeyExchangeType.Algorithm.RSA)
        {
            RsaPreMasterSecret pms;
            pms = new RsaPreMasterSecret(
                    negotiatedVersion.getCode(),
                    rand,
                    rsaPremasterParams,
                    serverPublicKey,
                    jsafeJCE,
                    versionCode);

            m = pms;

            preMasterSecret = pms.getPreMasterSecret();
        }
        else if (keyExchangeAlgorithm == KeyExchangeType.Algorithm.DH)
        {
            if (serverCertificates != null && serverCertificates.length != 0 && fixedDhAllowed &&
                    (!fixedDhAllowed || (serverCertificates[0].getPublicKey().getAlgorithm().startsWith("Diffie") && 
                            (((DHPublicKey)sslContext.getPublicKey(localAlias)).getParams().getG().equals(dhGenerator) || 
                                    !((DHPublicKey)serverCertificates[0].getPublicKey()).getParams().getP().equals(dhPrime))))  )	
            {
                /*
                * Fixed DH: the secret comes from the certificate keys, so we
                * do the simpler key-exchange
                */
                ClientKeyExchangeDh dh;
                dh = new ClientKeyExchangeDh(jsafeJCE);

                m = dh;

                preMasterSecret = DhKeyExchange
                    .computeSecret(
                        (DHPrivateKey)localPrivateKey,
                        (DHPublicKey)serverPublicKey,
                        jsafeJCE);
            }
            else
            {
                prepareEphemeralKeys(rand);
                ClientKeyExchangeDh dh = new ClientKeyExchangeDh(
                    dhGenerator,
                    dhPrime,
                    rand,
                    jsafeJCE);
                m = dh;

                preMasterSecret = dh
                    .computeSecretFromKey((DHPublicKey)serverPublicKey);
            }

            preMasterSecret = SecretBytes.stripLeadingZeros(preMasterSecret);
        }
        else if( keyExchangeAlgorithm == KeyExchangeType.Algorithm.ECDH ){
        	
        	 if (serverCertificates != null && serverCertificates.length != 0 && fixedEcdhAllowed && (!fixedEcdhAllowed ||
                     (serverCertificates[0].getPublicKey().getAlgorithm().equals("EC") &&
                            ecCurveClass == EcCurveClass.fromKey(sslContext.getPublicKey(localAlias))))) 
             {
                 /*
                 * Fixed ECDH: the secret comes from the certificate keys, so we
                 * do the simpler key-exchange.
                 * Follows the same steps as in DH.
                 */
                 EcdhKeyExchange ecdh;
                 ecdh = new EcdhKeyExchange(jsafeJCE);

                 m = ecdh;

                 preMasterSecret = EcSecretAgreement
                     .computeSecret(serverPublicKey, localPrivateKey, jsafeJCE);
             }
             else
             {
                 prepareEphemeralKeys(rand);
                 EcdhKeyExchange ecdh = new EcdhKeyExchange(ecCurveClass, 
                		 rand, jsafeJCE);
                 m = ecdh;

                 preMasterSecret = ecdh
                     .computeSecretFromKey(serverPublicKey);
             }
		}
        else
        {
            throw new CodedException("Unknown/unsupported key exchange algorithm",
                                     40);
        }

        sendMessage(m);
    }

    private void selectClientCertificate(ClientCertificateType[] clientCertificateTypes, Principal[] trustedIssuers, SignatureScheme[] clientSigSchemes) {
        localAlias = selectClientAlias(
                clientCertificateTypes, trustedIssuers, clientSigSchemes, versionCode);

        if (localAlias != null)
        {
            localCertificates = sslContext
                    .getCertificateChain(localAlias);
            localPublicKey = sslContext
                    .getPublicKey(localAlias);
            localPrivateKey = sslContext
                    .getPrivateKey(localAlias);
            session.setLocalCertificates(localCertificates);
        }
    }

    /**
     * sendSuiteBCertificate, send client certificate
     * regardless of the resumption state, so we can
     * verify the client later on.
     */
    private void sendSuiteBClientCertificate()
    {
        serverCertificates = localCertificates;

        if (serverCertificates != null
                && serverCertificates.length != 0
                || activeVersion != ProtocolVersion.SSLV3)
        {
            sendMessage(new CertificateMessage(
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
        ClientCertificateType[] clientCertificateTypes,
        Principal[] trustedIssuers, SignatureScheme[] clientSigSchemes, int protocolVersion)
    {
        for (int i = 0; i < clientCertificateTypes.length; i++)
        {
            ClientCertificateType certType =
                clientCertificateTypes[i];

            if (!fixedDhAllowed
                && (certType == ClientCertificateType.DSS_FIXED_DH ||
                    certType ==
                    ClientCertificateType.RSA_FIXED_DH))
                continue;
            if (!fixedEcdhAllowed
                && (certType == ClientCertificateType.ECDSA_FIXED_ECDH ||
                    certType ==
                    ClientCertificateType.RSA_FIXED_ECDH))
                continue;
            String[] aliases =
                sslContext
                    .getKeyManager()
                    .getClientAliases(
                        certType.getKeyType(),
                        trustedIssuers);
            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; j++)
                {

                    X509Certificate[] certs =
                        sslContext
                            .getCertificateChain(
                                aliases[j]);
                    if (certs != null)
                    {
                    	
                    	/* In Suite B mode : If the certificate is not of the strength of the cipher suite
                    	 * then continue search. */
                    	if(suiteBActive){
                    	    EcCurveClass certCurveClass = EcCurveClass.fromParams(
                    	            EcSecretAgreement.getParams(certs[0].getPublicKey(), jsafeJCE));
                    	    if(cipherSuite.isSuiteB128())  { // we are looking for suiteB128_cipher so use 128 bit EC certificate
                    	        if( certCurveClass != EcCurveClass.P256 )  continue;
                    	    } else //we are looking for suiteB192 cipher so use 192 bit EC certificate
                    	        if( certCurveClass != EcCurveClass.P384 ) {
                                continue;
                            }
                        }

                        String sigAlgName = SignatureNameMapper
                            .toStandardName(
                                certs[0].getSigAlgName());
                        String keyAlgorithm = certs[0].getPublicKey().getAlgorithm();
                        int sigSchemeIndex = -1;

                        if(certs[0].getPublicKey().getAlgorithm().startsWith("Diffie") || 
                       (certs[0].getPublicKey().getAlgorithm().equals("EC")
                       && CertPathTrustManager.hasKeyUsage( certs[0].getKeyUsage(), 4 )) ) {   //   not going to need sig    
                               return aliases[j];
                           }
                        
                        SignatureScheme clientSigScheme = SignatureScheme.fromSignatureName(sigAlgName);
                        sigSchemeIndex = Arrays.asList(clientSigSchemes).indexOf(clientSigScheme);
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
                            if (protocolVersion > ProtocolVersion.TLSV1_1.getCode()) {
                                certVerifyScheme = clientSigSchemes[sigSchemeIndex];
                            }

                            return aliases[j];
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * processHelloRequest
     */
    @Override
    void processHelloRequest(ClientHello m)
    {
        unexpectedMessage(m.getHandshakeType());
    }

    @Override
    void processRenegotiationRequest(FinishedMessage m) {
        if( !handshaking ) {
            if( !connection.isRecordSplitEnabled() ) {
                if( versionCode > ProtocolVersion.SSLV3.getCode() )   // newer than SSL3
                    connection.sendAlert( 1, 100 );
                return;
            }

            if( this.secureRenegotiation ) { //  previously created using secure renegotiation
                this.startHandshake( supportedProtocols, enabledSuites, sessionCreationAllowed );
            }   else { //  previous connection was not secure renegotiation
                if( versionCode == ProtocolVersion.SSLV3.getCode() ) 
                    throw new CodedException(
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
    void processServerHelloDone()
    {
        if( queuedMessage != null ) {
            unexpectedMessage(queuedMessage.getHandshakeType());
        }   else if( earlyMessage != null ) {
            unexpectedMessage(earlyMessage.getHandshakeType());
        }
    }
    
    @Override
    public void sendHelloMessage(ByteBuffer blockedData) {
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
