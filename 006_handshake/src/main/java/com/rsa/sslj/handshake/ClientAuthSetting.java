package com.rsa.sslj.handshake;

import com.rsa.ssl.SSLException;

/**
 * Holds the client authentication mode: 0 (none), 1 (requested)
 * or 2 (required).
 */
public final class ClientAuthSetting
{

    /**
     * Holds only 0, 1 or 2. Starts at 0, so no client authentication until set.
     */
    private int clientAuthMode = 0;

    /**
     * Set the client authentication mode.
     * Throws an exception if clientAuthMode is out of range.
     * @param clientAuthMode
     * @throws SSLException
     */
    public void setClientAuthMode(int clientAuthMode) throws SSLException
    {
        // Checked before assignment, so a rejected value leaves the previous mode in place.
        if (clientAuthMode != 0
            && clientAuthMode != 1
            && clientAuthMode != 2)
        {

            throw new SSLException("The value must be either SSLParams.CLIENT_AUTH_NONE, "
                + "SSLParams.CLIENT_AUTH_REQUESTED or SSLParams.CLIENT_AUTH_REQUIRED, "
                + "but the value passed was<" + clientAuthMode + ">");
        }
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * @return the client authentication mode.
     */
    public int getClientAuthMode()
    {
        return clientAuthMode;
    }

    /**
     * @return true if client authentication is required.
     */
    boolean isClientAuthRequired()
    {
        // For mode 0 both this and isClientAuthRequested are false; for 1 or 2 exactly one is
        // true.
        return clientAuthMode == 2;
    }


    /**
     * @return true if client authentication is requested.
     */
    boolean isClientAuthRequested()
    {
        return clientAuthMode == 1;
    }

}
