/*
 * Sends application messages to java.util.logging through one logger named after AppLog, mapping
 * the class's own integer levels to JUL levels. Every message passes through sanitizeLog before it
 * is logged, and exceptions are reduced to their message text. loadLogConfig can reconfigure the
 * global LogManager from a properties file, using StreamCloser to release the file. A separate
 * path, getCallerClass, inspects the call stack through a lazily created SecurityManager subclass
 * that is cached in static fields.
 */
package powerpanel.business.cloud.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * log utility class
 */
public class AppLog {
	private static final boolean DEBUG = false;

	/**
	 * Relative path, so it resolves against the process's working directory at the time
	 * loadLogConfig runs.
	 */
	private static final String PROPERTIES_PATH = "./jul.properties";

	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_DETAIL = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_SEVERE = 4;

	public static int logLevel = LEVEL_INFO;

	/**
	 * put infomation log
	 */
	public static void logInfo(String addstr) {
		log(LEVEL_INFO, addstr);
	}

	/**
	 * put Exception information
	 */
	public static void logException(Exception e) {
		logThrowable(e);
	}

    public static void logThrowable(final Throwable e) {
        // An exception without a message, such as a NullPointerException, is logged by its name.
        log(LEVEL_SEVERE, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

	/**
	 * Actual log processing
	 */
    public static void log(int curLevel, String addstr) {
        logRaw(curLevel, addstr);
    }

    /**
     * Passing the text as the {0} parameter instead of as the pattern keeps braces or quotes
     * inside the message from being read as format syntax.
     */
    private static void logRaw(int curLevel, String addstr) {
        // Any Exception raised while mapping, sanitizing or logging is swallowed, so a logging
        // call does not throw an Exception into its caller.
        try {
            Level lvl = Level.OFF;
            Logger jul = Logger.getLogger(AppLog.class.getName());

            // LEVEL_DETAIL shares Level.INFO with LEVEL_INFO; any unknown number keeps the initial
            // Level.OFF.
            switch (curLevel) {
                case LEVEL_ALL:
                    lvl = Level.ALL;
                    break;
                case LEVEL_INFO:
                    lvl = Level.INFO;
                    break;
                case LEVEL_DETAIL:
                    lvl = Level.INFO;
                    break;
                case LEVEL_WARNING:
                    lvl = Level.WARNING;
                    break;
                case LEVEL_SEVERE:
                    lvl = Level.SEVERE;
                    break;
                default:
                    break;
            }
            // MessageFormatを利用
            jul.log(lvl, "{0}", sanitizeLog(addstr));
        } catch (Exception ex) {
        }
    }

	/**
	 * load settings for logger
	 */
	public static void loadLogConfig() {
		// read log config file from local
		File propsFile = new File(PROPERTIES_PATH);
		// A missing file is not an error; the JUL settings already in effect stay as they are.
		if (propsFile.exists()) {
			// read settings
			applyLogConfig(propsFile);
		}
	}

	/**
	 * Apply Log File Settings
	 */
	public static void applyLogConfig(File file) {
		FileInputStream fis = null;
		StreamCloser streamClose = new StreamCloser();
		try {
			// read settings
			fis = new FileInputStream(file.getAbsolutePath());
			// readConfiguration replaces the global LogManager settings; every failure is ignored,
			// and the finally block closes the stream whether or not loading worked.
			LogManager.getLogManager().readConfiguration(fis);
		} catch (SecurityException | FileNotFoundException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		} finally {
			streamClose.closeFileInputStream(fis);
		}
	}

	/**
	 * sanitize Log
	 */
	public static String sanitizeLog(final String data) {
		List<String> characters = new ArrayList<String>();
		characters.add(CRLF);
		characters.add(LF);
		characters.add(CRLFURLENC);
		characters.add(LFURLENC);
		// String.valueOf turns null into "null". NFKC runs before removal, so compatibility forms
		// fold first: a full-width "％０ａ" becomes "%0a" and is then stripped, and "a\r\nb%0ac"
		// yields "abc". Matching is case-sensitive, so only the lowercase encodings listed are
		// removed.
		String columData = Normalizer.normalize(String.valueOf(data), Normalizer.Form.NFKC); // Unicode
																	// normalize

		for (String line : characters) {
			columData = columData.replace(line, ""); // CRLF
		}
		return columData;
	}

	private static final String CRLF = "\r";
	private static final String LF = "\n";
	private static final String CRLFURLENC = "%0d";
	private static final String LFURLENC = "%0a";

	private static boolean callerResolverFailed = false;

	private static CallerStackProbe newCallerProbe() {
		try {
			return new CallerStackProbe();
		} catch (final SecurityException e) {
			return null;
		}
	}

	/**
	 * Creation is tried once. The failed flag is set after the first attempt, so a null probe is
	 * never retried, while a non-null probe is returned from callerResolver on every later call.
	 */
	private static CallerStackProbe getCallerProbe() {
		if (callerResolver != null) {
			return callerResolver;
		}

		if (callerResolverFailed) {
			return null;
		}

		callerResolver = newCallerProbe();
		callerResolverFailed = true;
		return callerResolver;
	}

	private static CallerStackProbe callerResolver;

	/**
	 * Subclasses SecurityManager only to expose its protected getClassContext, which lists the
	 * classes on the current call stack with index 0 the innermost.
	 */
	private static final class CallerStackProbe extends SecurityManager {
		@Override
		protected Class<?>[] getClassContext() {
			return super.getClassContext();
		}
	}

	public static Class<?> getCallerClass() {
		final CallerStackProbe probe = getCallerProbe();
		if (probe == null) {
			// Without a probe the caller can't be found, and AppLog itself is reported.
			return AppLog.class;
		}
		final Class<?>[] stack = probe.getClassContext();
		final String appLogName = AppLog.class.getName();
		Class<?> caller = AppLog.class;
		if (stack != null) {
			// Scans from the outermost frame inward and stops at the outermost AppLog entry; the
			// class at the next higher index is the one that called into AppLog. If no AppLog
			// frame is found, the loop stops at index 0 and stack[1] is taken.
			int ix = stack.length - 1;
			while (ix > 0) {
				if (appLogName.equals(stack[ix].getName())) {
					break;
				}
				ix--;
			}
			if (ix >= stack.length || (ix + 1) >= stack.length) {
				caller = AppLog.class;
			}
			caller = stack[ix + 1];
		}

		return caller;
	}

}
