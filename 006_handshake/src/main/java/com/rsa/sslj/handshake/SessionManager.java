package com.rsa.sslj.handshake;

import com.rsa.jsafe.JSAFE_PKCS11SessionSpec;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_SessionSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

/**
 * This class supports access to a set of PKCS #11 (JSAFE) sessions that
 * may be in use.  It allows the configuration of the set of sessions
 * to be stored and read.  
 * 
 */
public class SessionManager
{
    private JSAFE_Session[] sessions;
    private PKCS11SessionParameterSpec[] specs;
    private boolean specsValid;

    public SessionManager() {
        // Starting with an empty array lets closeSessions and refreshSpecs run before any
        // setSessions call. A valid null specs matches what refreshSpecs yields for zero sessions.
        sessions = new JSAFE_Session[0];
        specsValid = true;
    }
    
    /**
     * Returns the set of PKCS #11 JSAFE sessions known to an application.
     * @return an array of currently stored sessions.
     */
    public synchronized JSAFE_Session[] getSessions()
    {
        // The stored array itself is returned. Changes made through it are not reflected in the
        // cached specs.
        return sessions;
    }

    /**
     * Identifies a list of PKCS #11 JSAFE sessions that an application 
     * may make use of whilst interacting with PKCS #11 devices.
     * @param newSessions the array of sessions for with corresponding operations
     * may  be performed.  May not be null.
     */
    public synchronized void setSessions(JSAFE_Session[] newSessions)
    {
        if (newSessions == null) {
            throw new IllegalArgumentException("Null parameter value is not allowed");
        }
        // The copy is shallow. Later changes to the caller's array do not reach the manager, but
        // the session objects are shared. Clearing specsValid makes the next getPkcs11Specs
        // rebuild.
        sessions = (JSAFE_Session[])newSessions.clone();
        specsValid = false;
    }
    
    /**
     * Closes all PKCS #11 JSAFE sessions that are currently held by the
     * session manager.  This method does <b>not</b> remove the closed
     * sessions from the manager.
     */
    public synchronized void closeSessions() {
        for (int i = 0; i < sessions.length; i++) {
            // An exception from one session ends the loop. Later sessions are not reached.
            sessions[i].closeSession();
        }
    }

    /**
     * Fetch the set of PKCS #11 JCE sessions specs that are equivalent to the
     * set of PKCS11 JSAFE sessions held by the manager.
     * @return array of parameter specs
     */
    public synchronized PKCS11SessionParameterSpec[] getPkcs11Specs() {
        if (!specsValid) {
            refreshSpecs();
        }
        // Null, not an empty array, when no sessions are held.
        return specs;
    }
    
    private void refreshSpecs() {
        int len = sessions.length;
        if (len == 0) {
            specs = null;
        } else {
            PKCS11SessionParameterSpec[] toReturn =
                new PKCS11SessionParameterSpec[len];
            for (int i = 0; i < toReturn.length; i++) {
                JSAFE_SessionSpec spec = sessions[i].getSessionSpec();
                if (!(spec instanceof JSAFE_PKCS11SessionSpec)) {
                    // One non-PKCS #11 session aborts the whole rebuild. specsValid stays false,
                    // so the next call tries again.
                    throw new RuntimeException(
                        "Unexpectedly, device session not a PKCS #11 session");
                }
                JSAFE_PKCS11SessionSpec pkcs11Spec =
                    (JSAFE_PKCS11SessionSpec)spec;

                byte[] tmpPassPhrase = pkcs11Spec.getPassPhrase();
                char[] newPassPhrase = new char[tmpPassPhrase.length];
                for (int j = 0; j < tmpPassPhrase.length; j++)
                    newPassPhrase[j] = (char)tmpPassPhrase[j];

                toReturn[i] = new PKCS11SessionParameterSpec(
                    pkcs11Spec.getLibraryName(),
                    pkcs11Spec.getTokenLabel(),
                    newPassPhrase);
            }
            specs = toReturn;
        }
        specsValid = true;
    }

}
