package com.rsa.jsse.engine.util;

/**
 * Traces key material read into the key stores, when key manager debugging is on.
 */
public final class DebugTrace {

    private DebugTrace() {
    }

    public static void trace(String text) {
        if (Debug.keyManager) {
            Debug.println(text);
        }
    }

    public static void trace(byte[] data) {
        if (Debug.keyManager) {
            Debug.println("key data", data, true);
        }
    }
}
