/*
 * Returns the textual address that InetAddress gives for a null host name, which is the loopback
 * address, and rethrows a lookup failure as an unchecked exception.
 */
package com.rsa.sslj.asn1;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class LocalAddress {
    private LocalAddress() {
    }

    public static String getLocalAddress() {
        try {
            return InetAddress.getByName(null).getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
