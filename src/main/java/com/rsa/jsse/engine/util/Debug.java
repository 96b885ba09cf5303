/*
 * Holds process-wide SSL debug switches and routes log lines to standard output, an appended log
 * file, or one file per thread. The static initializer calls debugInitialize, which rebuilds every
 * flag from the javax.net.debug property and from the com.rsa.jsse.multithreaded, split and
 * logFile properties, then reopens the streams. All println variants funnel into println(String),
 * which picks the target stream from multiThreaded and split. Most methods are synchronized on the
 * class, so flag reads, stream switching and per-thread file creation share one lock.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.asn1.SecretWiper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public abstract class Debug
{
    private static PrintStream logStream;
    private static boolean multiThreaded = false;
    private static boolean split = false;
    private static String fileName = null;

    /**
     * These flags are public and mutable; the synchronized getters read the same fields, and
     * debugInitialize overwrites any value set directly.
     */
    public static boolean keyGen, session, plainText, packet, defaultCtx, sslCtx, sessionCache;
    public static boolean keyManager, trustManager, pluggability;
    public static boolean data, ssl, verbose;

    /**
     * Per-thread streams keyed by thread name, filled lazily by getThreadStream when logging is
     * split.
     */
    public static Map<String, PrintStream> printStreams;

    static {
        // The map must exist before debugInitialize runs, because that method closes and clears
        // its streams.
        printStreams = new HashMap<String, PrintStream>();
        debugInitialize();
    }

    /**
     * Whether logging is set up for multiple threads
     */
    public synchronized static boolean isMultiThreaded() {
        return multiThreaded;
    }

    /**
     * Splits log to separate file per thread
     */
    public synchronized static boolean isSplit() {
        return split;
    }

    /**
     * Name of the file, to which log is going to be written
     */
    public synchronized static String getFileName() {
        return fileName;
    }

    /**
     * Logs key generation info
     */
    public synchronized static boolean isKeyGen() {
        return keyGen;
    }

    /**
     * Logs session info
     */
    public synchronized static boolean isSession() {
        return session;
    }

    /**
     * Logs SSL messages in plain text
     */
    public synchronized static boolean isPlainText() {
        return plainText;
    }

    /**
     * Logs SSL packets (records)
     */
    public synchronized static boolean isPacket() {
        return packet;
    }

    /**
     *  Logs default context info
     */
    public synchronized static boolean isDefaultCtx() {
        return defaultCtx;
    }

    /**
     * Logs SSL context info
     */
    public synchronized static boolean isSslCtx() {
        return sslCtx;
    }

    /**
     * Logs session cache info
     */
    public synchronized static boolean isSessionCache() {
        return sessionCache;
    }

    /**
     * Logs keymanager activity
     */
    public synchronized static boolean isKeyManager() {
        return keyManager;
    }

    /**
     * Logs trustmanager activity
     */
    public synchronized static boolean isTrustManager() {
        return trustManager;
    }

    /**
     * Logs service provider interface details
     */
    public synchronized static boolean isPluggability() {
        return pluggability;
    }

    /**
     * Logs application data
     */
    public synchronized static boolean isData() {
        return data;
    }

    /**
     * Logs ssl activity in general
     */
    public synchronized static boolean isSsl() {
        return ssl;
    }

    /**
     * Logs verbose handshake details
     */
    public synchronized static boolean isVerbose() {
        return verbose;
    }

    public synchronized static Map getPrintStreams() {
        return printStreams;
    }

    /**
     * Used for the javax.net.debug values all or ssl; multiThreaded, split and fileName are left
     * as they are.
     */
    private static void enableAll() {
        keyGen = true;
        verbose = true;
        session = true;
        data = true;
        plainText = true;
        packet = true;
        defaultCtx = true;
        sslCtx = true;
        sessionCache = true;
        keyManager = true;
        trustManager = true;
        pluggability = true;
        ssl = true;
    }

    /**
     * Also clears the output settings, so each debugInitialize starts from defaults before reading
     * properties.
     */
    private static void resetFlags() {
        keyGen = false;
        verbose = false;
        session = false;
        data = false;
        plainText = false;
        packet = false;
        defaultCtx = false;
        sslCtx = false;
        sessionCache = false;
        keyManager = false;
        trustManager = false;
        pluggability = false;
        ssl = false;
        multiThreaded = false;
        split = false;
        fileName = null;
    }

    /**
     * Initializes Debug configuration settings from specified system properties.
     */
    public synchronized static void debugInitialize() {

        // Resetting first means flags absent from the current properties turn off rather than keep
        // their older values.
        resetFlags();

        readDebugProperty();

        // Close all previous PrintStreams.
        for (java.io.PrintStream ps : printStreams.values()) {
            ps.close();
        }
        printStreams.clear();

        // Only a case-insensitive true enables the mode; a missing property reads as an empty
        // string.
        String aux = System.getProperty("com.rsa.jsse.multithreaded", "");
        if (aux.equalsIgnoreCase("true")) {
            multiThreaded = true;
        }

        aux = System.getProperty("com.rsa.jsse.split", "");
        if (aux.equalsIgnoreCase("true")) {
            split = true;
        }

        // Split output needs multithreaded mode, so split=true on its own is ignored.
        if (!multiThreaded) {
            split = false;
        }
        fileName = System.getProperty("com.rsa.jsse.logFile");

        // Closes the previous log file; standard output and error are left open by closeStream.
        closeStream(logStream);

        logStream = System.out;

        // Without split, a set logFile receives all output, appended to existing content. With
        // split, per-thread files are opened later, so only the base name is required here.
        if (!split) {
            if (fileName != null) {
                try {
                    logStream = new PrintStream(new FileOutputStream(fileName, true));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException("Could not open log file " + fileName +
                                    " . Reason: " + e.getMessage());

                }
            }

        } else if (fileName == null ){
            throw new RuntimeException("No file name present for multithreaded logging.");
        }

    }

    /**
     * Keywords are matched case-insensitively and only at or after the first occurrence of ssl.
     * For ssl:handshake:data, idx is 0 and both verbose and data turn on. A value that contains no
     * ssl and is not all turns nothing on.
     */
    private static void readDebugProperty() {
        String aux = System.getProperty("javax.net.debug");
        if (aux != null) {
            aux = aux.toLowerCase();
            if(aux.equals(("all")) || aux.equals("ssl")) {
                enableAll();
            } else {
                int idx;
                if ((idx = aux.indexOf("ssl")) != -1) {
                    if (aux.indexOf("keygen", idx) != -1) {
                        keyGen = true;
                    }
                    if (aux.indexOf("session", idx) != -1) {
                        session = true;
                    }
                    // handshake is accepted as an alias for verbose.
                    if (aux.indexOf("verbose", idx) != -1 || aux.indexOf("handshake", idx) != -1) {
                        verbose = true;
                    }
                    if (aux.indexOf("data", idx) != -1) {
                        data = true;
                    }
                    // plaintext implies packet logging as well.
                    if (aux.indexOf("plaintext", idx) != -1) {
                        plainText = true;
                        packet = true;
                    }
                    if (aux.indexOf("packet", idx) != -1 || aux.indexOf("record", idx) != -1) {
                        packet = true;
                    }
                    if(aux.indexOf("defaultctx", idx) != -1) {
                        defaultCtx = true;
                        sslCtx = true;
                        keyManager = true;
                        trustManager = true;
                    }
                    if(aux.indexOf("sslctx", idx) != -1) {
                        sslCtx = true;
                        keyManager = true;
                        trustManager = true;
                    }
                    // Because matching is by substring, sessioncache also satisfies the session
                    // check above, so session is already set by this point.
                    if(aux.indexOf("sessioncache", idx) != -1) {
                        sessionCache = true;
                        session = true;
                    }
                    if(aux.indexOf("keymanager", idx) != -1) {
                        keyManager = true;
                    }
                    if(aux.indexOf("trustmanager", idx) != -1) {
                        trustManager = true;
                    }
                    if(aux.indexOf("pluggability", idx) != -1) {
                        pluggability = true;
                    }
                }
            }

        }
    }

    /**
     * Prints the specified String data on a new line.
     */
    public synchronized static void println(String data) {
        PrintStream ps = logStream;

        // Without split, lines from different threads share one stream, so each line is prefixed
        // with the thread name, for example main : text.
        if (multiThreaded) {

            String threadName = Thread.currentThread().getName();

            if (!split || fileName == null) {
                ps.println(threadName + " : " + data);

            } else {
                // Retrieve a log file PrintStream for this thread.
                ps = getThreadStream(threadName);
                // A per-thread file holds only one thread's output, so no prefix is written.
                ps.println(data);
            }
        } else {
            ps.println(data);
        }
    }

    public synchronized static void println(String[] arr) {
         if (arr!=null) {
            for (int i=0 ; i<arr.length ; i++) {
                println(arr[i]);
            }
        }
    }

    public synchronized static void println(Object[] arr) {
        if (arr!=null && arr.length>0) {
            for (int i=0 ; i<arr.length ; i++) {
                // Elements are numbered from 1, for example 1. first, 2. second.
                println((i+1)+ ". " + arr[i].toString());
            }
        } else {
            // Null and zero-length arrays print the same marker.
            println("[ Empty ]");
        }
    }

    /**
     * Called only from println(String), which holds the class lock, so the check-then-put on the
     * map happens under that lock.
     */
    private static PrintStream getThreadStream(String threadName) {

        PrintStream ps = printStreams.get(threadName);
        if (ps == null) {

            try {
                // The file name is the logFile value with the thread name and .txt appended
                // directly, so logs/run- plus main gives logs/run-main.txt. The file is
                // overwritten, not appended.
                File traceFile = new File(fileName + threadName + ".txt");
                ps = new PrintStream(new FileOutputStream(traceFile));
                System.out.println("Log File created: " + traceFile.getAbsolutePath());
                printStreams.put(threadName, ps);
            } catch (FileNotFoundException e){
                System.err.println("Could not open log file dedicated to thread "
                        + Thread.currentThread().getName() + ". Reason: " + e.getMessage());
                // The fallback stream is not stored, so the next call for this thread tries to
                // open the file again.
                ps = logStream;
            }
        }
        return ps;
    }

    /**
     * Prints the specified byte array of data in a hexdump or hexcomma format.
     */
    public static void println(String type, byte[] data, boolean hexDump) {
        String output;
        if (data == null || data.length == 0 ) {
            output = "Empty";
        } else {
            // HexDump.dump output starts with a newline, so a dump lands below the type label.
            output = hexDump ? HexDump.dump(data, 0, data.length) : HexDump.toCommaString(data);
        }
        println(type + ": " + "[ " + output  + " ]");
    }

    /**
     * The key bytes are printed as lowercase hex right after s with no separator, and then the
     * array from getEncoded is wiped.
     */
    public static void println(String s, SecretKey key) {
        if (key!=null) {
            byte[] arr = key.getEncoded();
            println(s + ByteUtil.toHex(arr));
            SecretWiper.wipe(arr);
        } else {
            println(s);
        }
    }

    public static void println(String s, SecretKey key, boolean hexDump) {
        // A null key yields a null array, which println reports as Empty.
        byte[] arr = (key != null) ? key.getEncoded() : null;
        println(s, arr, hexDump);
        SecretWiper.wipe(arr);
    }
    /**
     *  Closes the debug streams.
     */
    public synchronized static void close() {

        // Only the calling thread's own per-thread file is closed and removed, while other
        // threads' files stay open. The shared log stream is closed too unless it is standard
        // output or error.
        String threadName = Thread.currentThread().getName();
        PrintStream ps = printStreams.remove(threadName);
        if (ps != null) {
            ps.close();
        }
        closeStream(logStream);

    }

    /**
     * System.out and System.err are process-wide, so they are never closed here.
     */
    private static void closeStream(PrintStream ps) {
        if (ps != null) {
            if (ps != System.err && ps != System.out) {
                ps.close();
            }
        }
    }

}
