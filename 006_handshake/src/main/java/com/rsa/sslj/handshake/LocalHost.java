package com.rsa.sslj.handshake;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Access to the local host address.
 */
public final class LocalHost
{

    /**
     * No need for an instance of LocalHost.
     */
    private LocalHost()
    {
        // Empty
    }

    /**
     * @return the textual address of the loopback interface.
     */
    public static String localHostAddress()
    {
        try
        {
            // getByName(null) yields the loopback address
            return InetAddress.getByName(null).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // Unchecked, so callers need no handler.
            throw new RuntimeException(e);
        }
    }

}
