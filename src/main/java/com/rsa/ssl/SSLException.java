package com.rsa.ssl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Signals that an <em>SSL</em> exception has occurred.
 */
public class SSLException extends IOException
{

    /**
     * Constructs an SSLException with no detail message.
     */
    public SSLException()
    {
        super();
    }

    /**
     * Constructs an SSLException with a detail message.
     *
     * @param s detail message
     */
    public SSLException(String s)
    {
        super(s);
    }

    public SSLException(Throwable e)
    {
        // The cause is not attached; its full printed stack trace becomes the detail message.
        super(createStackTraceMessage(e));
    }

    public SSLException(String explanation, Throwable e)
    {
        // Three spaces separate the explanation from the trace.
        super(explanation + "   " + createStackTraceMessage(e));
    }

    private static String createStackTraceMessage(Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // A null throwable throws NullPointerException here.
        e.printStackTrace(pw);

        return sw.toString();
    }
}
