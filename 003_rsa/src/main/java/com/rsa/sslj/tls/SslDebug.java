/*
 * Holds process-wide trace switches and the streams that trace lines go to. The static initializer
 * calls initLogging, which clears every flag, sets flags from javax.net.debug, then sends output
 * to standard output, an appended log file, or one file per thread. Callers test a flag such as
 * handshakeTrace before calling log or logBytes; log and initLogging synchronize on the class, so
 * re-initialization cannot interleave with writing.
 */
package com.rsa.sslj.tls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a general utility for consolidating SSL protocol and Crypto trace features.
 * For each protocol feature, one must use the static flags to allow tracing.
 * 
 * The trace output stream may be setup via the system property "com.rsa.jsse.logFile" which sends
 * output to the filepath assigned to the property. If none is provided, the default System.out
 * is used.
 *
 */
public abstract class SslDebug {

	// A single log stream is used
	private static PrintStream logStream;
	private static boolean multithreaded = false;
	private static boolean splitLogs = false;
	private static String logFileName;

	/**
	 * Maps each thread name to its own stream, used only when logs are split; it must be
	 * initialized above the static block because initLogging reads it.
	 */
	private static Map threadLogs = new HashMap();

	static {
		// The flag fields below have no initializers, so the values initLogging sets here are not
		// overwritten afterwards.
		initLogging();
	}

	public static boolean keyGenTrace;
	public static boolean sessionTrace;
	public static boolean plaintextTrace;
	public static boolean packetTrace;
	public static boolean defaultContextTrace;
	public static boolean sslContextTrace;
	public static boolean sessionCacheTrace;
	public static boolean keyManagerTrace;
	public static boolean trustManagerTrace;
	public static boolean pluggabilityTrace;
	public static boolean dataTrace;
	public static boolean traceAll;
	public static boolean handshakeTrace;

	// For other JSSE trace properties, see javax.net.debug System property

	/**
	 * Enables all trace items
	 */
	private static void enableAllTrace(){
		keyGenTrace = true;
		handshakeTrace = true;
		sessionTrace = true;
		dataTrace = true;
		plaintextTrace = true;
		packetTrace = true;

		defaultContextTrace = true;
		sslContextTrace = true;
		sessionCacheTrace = true;
		keyManagerTrace = true;
		trustManagerTrace = true; 
		pluggabilityTrace = true;

		traceAll = true;
	}

	/**
	 * Resets all the static flags/variables
	 */
	private static  void resetTraceFlags(){
		keyGenTrace = false;
		handshakeTrace = false;
		sessionTrace = false;
		dataTrace = false;
		plaintextTrace = false;
		packetTrace = false;
		defaultContextTrace = false;
		sslContextTrace = false;
		sessionCacheTrace = false;
		keyManagerTrace = false;
		trustManagerTrace = false;
		pluggabilityTrace = false;
		traceAll = false;
		multithreaded = false;
		splitLogs = false;
		logFileName = null;
	}

	/**
	 * Initializes log streams and reads JSSE debug properties
	 */
	public static synchronized void initLogging() {
		// Clearing first makes a repeated call start from defaults instead of adding to earlier
		// settings.
		resetTraceFlags();
		readTraceProperty();

		// Per-thread files from an earlier initialization are closed and forgotten;
		// threadLogStream reopens them without append, so they start empty.
		for (PrintStream log : (Collection<PrintStream>) threadLogs.values()) {
			log.close();
		}
		threadLogs.clear();

		String prop = System.getProperty("com.rsa.jsse.multithreaded","");
		if (prop.equalsIgnoreCase("true")) {
			multithreaded = true;
		}

		prop = System.getProperty("com.rsa.jsse.split","");
		if (prop.equalsIgnoreCase("true")) {
			splitLogs = true;
		}

		// Splitting is keyed by thread name, so it only applies together with multithreaded
		// logging.
		if (!multithreaded) {
			splitLogs = false;
		} 

		FileOutputStream fout;
		logFileName = System.getProperty("com.rsa.jsse.logFile"); 

		logStream = new PrintStream(System.out);

		// A named file replaces standard output and is appended to; if it cannot be opened,
		// initialization fails with a RuntimeException.
		if (!splitLogs) {
			if (logFileName != null) {
				try {
					System.out.println("Opening file "+logFileName+" in append mode.");
					fout = new FileOutputStream(logFileName, true);
					logStream = new PrintStream(fout);
				} catch (FileNotFoundException fnf) {
					throw new RuntimeException("Could not open log file " +logFileName+" . Reason: "+fnf.getMessage());
				}
			} 
		} else {
			// With splitting, the file name is the prefix of every per-thread file, so it is
			// required.
			if (logFileName == null) {
				throw new RuntimeException("No file name present for multithreaded logging.");
			}
		}
	}

	
	/**
	 * initializes the static flags based on the type of logging set through the "javax.net.debug"
	 * property. 
	 */
	private static void readTraceProperty() {

		String prop = System.getProperty("javax.net.debug"); 
		if (prop == null){
			return;
		}

		prop = prop.toLowerCase(); // will match both all and ALL or All
		// Matching ignores case; only the exact values all or ssl turn every switch on.
		if (prop.equals("all") || prop.equals("ssl")) {
			// coming here means that all possible trace items are to be enabled.
			enableAllTrace();
			return;
		}

		int index;
		// Options count only after the first ssl in the value: ssl:handshake:data sets
		// handshakeTrace and dataTrace, while handshake alone sets nothing.
		if ((index = prop.indexOf("ssl")) != -1) {
			if (prop.indexOf("keygen", index) != -1) {
				keyGenTrace = true;
			}
			if (prop.indexOf("session", index) != -1) {
				sessionTrace = true;
			}
			if (prop.indexOf("verbose", index) != -1 
					|| prop.indexOf("handshake",index) != -1) {
				handshakeTrace = true;
			}	
			if (prop.indexOf("data", index) != -1) {
				dataTrace = true;
			}
			if (prop.indexOf("plaintext", index) != -1) {
				plaintextTrace = true;
				packetTrace = true;
			}
			if (prop.indexOf("packet", index) != -1 
					|| prop.indexOf("record", index) != -1) {
				packetTrace = true;
			}
			if (prop.indexOf("defaultctx", index) != -1) {
				defaultContextTrace = true;
				sslContextTrace = true;
				keyManagerTrace = true;
				trustManagerTrace = true; 
			}
			if (prop.indexOf("sslctx", index) != -1) {
				sslContextTrace = true;
				keyManagerTrace = true;
				trustManagerTrace = true; 
			}
			if (prop.indexOf("sessioncache", index) != -1) {
				sessionCacheTrace = true;
				sessionTrace = true;
			}
			if (prop.indexOf("keymanager", index) != -1) {
				keyManagerTrace = true;
			}
			if (prop.indexOf("trustmanager", index) != -1) {
				trustManagerTrace = true;
			}
			if (prop.indexOf("pluggability", index) != -1) {
				pluggabilityTrace = true;
			}
		}
	}

	public static synchronized void log(String trace) {
		PrintStream out = logStream;

		// In multithreaded mode each line is tagged with the thread name, or written to that
		// thread's own file when logs are split.
		if (multithreaded){
			String threadName = Thread.currentThread().getName();
			if (splitLogs && logFileName != null) {
				threadLogStream(threadName).println(trace); 
			} else {
				out.println(threadName+" : "+trace);
			}
		} else {
			out.println(trace);
		}

	}

	public static synchronized void log(String[] traces) {
		if (traces != null) {
			for (int i=0; i<traces.length; i++) {
				log(traces[i]);
			}
		}
	}

	public static synchronized void log(Object[] traces) {
		if (traces != null && traces.length > 0) {
			for (int i=0; i<traces.length; i++) {
				// Items are numbered from 1; a null or empty array logs one placeholder line.
				log((i+1)+". "+traces[i].toString());
			}
		} else { 
			log("[ Empty ]");
		}
	}

	private static PrintStream threadLogStream(String threadName) {
		PrintStream log = (PrintStream)threadLogs.get(threadName);
		if (log == null) {
			FileOutputStream fout;
			try {
				// The name is the configured name plus the thread name plus .txt, so trace and
				// main give tracemain.txt.
				File file = new File(logFileName+threadName+".txt");
				fout = new FileOutputStream(file);
				log = new PrintStream(fout);
				System.out.println("Log File created: "+file.getAbsolutePath());
				threadLogs.put(threadName, log);
			} catch (FileNotFoundException fnf) {
				System.err.println("Could not open log file dedicated to thread "+Thread.currentThread().getName()+
						". Reason: "+fnf.getMessage());
				// On failure the line goes to the shared stream, and the thread's next call tries
				// to open the file again.
				return logStream;
			}
		}
		return log;
	}

	
	public static void logBytes(String description, byte[] data, boolean offset) {
		String bytes;
		// Null and zero-length data both print Empty; offset picks the range form of the hex
		// output.
		if (data != null && data.length != 0) {
			if (offset) {
				bytes = ByteFormatter.toHexRange(data, 0, data.length);
			} else {
				bytes = ByteFormatter.toHex(data);
			}
		} else {
			bytes = "Empty";
		}
		log(description+": "+"[ "+bytes+" ]");
	}
}
