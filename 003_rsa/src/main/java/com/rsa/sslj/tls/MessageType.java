/*
 * Defines a closed set of message type constants, each a single instance wrapping one integer
 * code. Because no other instances can exist, callers can compare types by reference, and getCode
 * recovers the number when it has to be written or matched.
 */
package com.rsa.sslj.tls;

public final class MessageType
{
    private final int code;

    /**
     * Private so that the constants below are the only instances that will ever exist.
     */
    private MessageType(int code)
    {
	this.code = code;
    }

    public int getCode()
    {
	return this.code;
    }

    public static final MessageType TYPE_25 = new MessageType(25);
    public static final MessageType TYPE_13 = new MessageType(13);
    public static final MessageType TYPE_14 = new MessageType(14);
    public static final MessageType TYPE_24 = new MessageType(24);
    public static final MessageType TYPE_11 = new MessageType(11);
    public static final MessageType TYPE_12 = new MessageType(12);
    public static final MessageType TYPE_23 = new MessageType(23);
    public static final MessageType TYPE_9 = new MessageType(9);
    public static final MessageType TYPE_10 = new MessageType(10);
    public static final MessageType TYPE_21 = new MessageType(21);
    public static final MessageType TYPE_6 = new MessageType(6);
    public static final MessageType TYPE_7 = new MessageType(7);
    public static final MessageType TYPE_19 = new MessageType(19);
    public static final MessageType TYPE_1 = new MessageType(1);
    public static final MessageType TYPE_3 = new MessageType(3);
}
