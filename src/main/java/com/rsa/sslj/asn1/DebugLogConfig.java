package com.rsa.sslj.asn1;

import com.rsa.jsse.SSLJVersion;
import com.rsa.jsse.engine.util.Debug;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A class for configuring SSL/TLS debug logging.  The settings are
 * passed on as the system properties "com.rsa.jsse.logFile",
 * "com.rsa.jsse.split", "com.rsa.jsse.multithreaded" and
 * "javax.net.debug", after which {@link SSLJVersion} rereads them.
 * <p>
 * Bit 8 of the log level turns on multi-threaded logging.  Of the
 * remaining bits, a value of 1 selects handshake tracing and any other
 * nonzero value selects full SSL tracing.
 */
public final class DebugLogConfig
{
    private static int logLevel = 0;
    private static boolean splitLog = false;
    private static String logFile = null;

    /**
     * Sets the log level and applies it to the logging properties.
     * 
     * @param newLogLevel new value for log level.
     * 
     */
    public static synchronized void setLogLevel(int newLogLevel)
    {
        logLevel = newLogLevel;
        applyLogProperties();
    }

    /**
     * Gets the current log level.
     * 
     * @return current value for log level
     * 
     */
    public static synchronized int getLogLevel()
    {
        return logLevel;
    }

    /**
     * Closes the logging stream, if open, e.g. when debugging logging
     * messages to a file.
     */
    public static void closeLogStream()
    {
        Debug.close();
    }

    /**
     * Configures both the log file that is used and whether separate log
     * files should be used for logging data from independent threads.
     * <p>
     * The log file parameter must point to a path on the system for which
     * the application has write access, and any directories indicated in
     * the path must exist.
     * 
     * @param freshLogFile name of logfile to which to send debugging
     *   messages or <code>null</code> to return to direct logging
     * @param splitByThread boolean specifying whether separate files
     *   should be used for each thread.
     * @throws FileNotFoundException when the log file cannot be opened
     * for writing.
     */
    public static synchronized void configureLogFile(String freshLogFile,
        boolean splitByThread)
        throws FileNotFoundException
    {
        if (freshLogFile != null) {
            // This will make sure that we can open the file, and it
            // will throw an exception if we can't.
            FileOutputStream probe = new FileOutputStream(freshLogFile, true);
            try {
                probe.close();
            } catch (IOException e) {
                // Nothing was written, so a failed close is harmless.
            }
        }
        logFile = freshLogFile;
        splitLog = splitByThread;
        applyLogProperties();
    }

    private static void applyLogProperties()
    {
        Properties props = System.getProperties();
        props.remove("com.rsa.jsse.logFile");
        props.remove("com.rsa.jsse.split");
        props.remove("com.rsa.jsse.multithreaded");
        props.remove("javax.net.debug");
        System.setProperties(props);
        if (logFile != null) {
            System.setProperty("com.rsa.jsse.logFile", logFile);
        }
        if (splitLog) {
            System.setProperty("com.rsa.jsse.split", "true");
        }
        if ((logLevel & 8) != 0) {
            System.setProperty("com.rsa.jsse.multithreaded", "true");
        }
        // javax.net.debug: collect the ssl (or ssl handshake) settings.
        int trimmedLogLevel = logLevel & ~8;
        switch (trimmedLogLevel) {
        case 1:
            System.setProperty("javax.net.debug", "ssl handshake");
            break;
        case 0:
            // This leaves the javax.net.debug log-level unset.
            break;
        default:
            System.setProperty("javax.net.debug", "ssl");
            break;
        }
        SSLJVersion.reInitializeLogProperties();
    }
}
