package org.welrivel.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
	public final static String LOG_FILE_FOLDER = "log_file_folder";

	private static int logLevel = 4;
	private static boolean useFile = true;

	private static File log;
	private static Context mContext;

	/**
	 * Empty the log file (it starts again with the build line)
	 */
	public static synchronized void clearLogFile() {
		File file = PreferencesWrapper.getLogsFile(mContext, false);
		if (file != null) {
			file.delete();
		}
		log = null;
		createlogFile();
	}

	/**
	 * Resolve the log file and create it if needed
	 */
	private static synchronized void createlogFile() {
	  log = PreferencesWrapper.getLogsFile(mContext,false);
		if(log == null){
	    return;
    }

		if (log.getParentFile().getParentFile().canRead()
				&& !log.getParentFile().exists()) {
			log.getParentFile().mkdirs();
		}
		// delete empty files (none to list when the folder could not be made)
		File[] files = log.getParentFile().listFiles();
		for (File file : files != null ? files : new File[0]) {
			if(file.length() == 0L){
				file.delete();
			}
		}


		if (!log.exists()) {
			try {
				log.createNewFile();
			} catch (IOException e) {
				android.util.Log.e("Log create", log.getName() + " : "
						+ e.getMessage());
				return;
			}
		}
		d("AbtoSDK", "build: 20180515");
	}

	/**
	 * Write a DEBUG information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 */
	public static void d(String tag, String msg) {
		if (logLevel >= 4) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.d(tag, msg);
			if (useFile) {
				writeLog('d', tag, msg);
			}
		}
	}

	/**
	 * Write a DEBUG information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 * @param tr the throwable to log
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (logLevel >= 4) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.d(tag, msg, tr);
			if (useFile) {
				writeLog('d', tag, msg, tr);
			}
		}
	}

	/**
	 * Write a ERROR information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 */
	public static void e(String tag, String msg) {
		if (logLevel >= 1) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.e(tag, msg);
			if (useFile) {
				writeLog('e', tag, msg);
			}
		}
	}

	/**
	 * Write a ERROR information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 * @param tr the throwable to log
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (logLevel >= 1) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.e(tag, msg, tr);
			if (useFile) {
				writeLog('e', tag, msg, tr);
			}
		}
	}

	/**
	 * Get current log level
	 * @return the current log level
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Write an INFORMATION message
	 * @param tag the caller tag
	 * @param msg the message to write
	 */
	public static void i(String tag, String msg) {
		if (logLevel >= 3) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.i(tag, msg);
			if (useFile) {
				writeLog('i', tag, msg);
			}
		}
	}

	/**
	 * Write an INFORMATION message
	 * @param tag the caller tag
	 * @param msg the message to write
	 * @param tr the throwable to log
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (logLevel >= 3) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.i(tag, msg, tr);
			if (useFile) {
				writeLog('i', tag, msg, tr);
			}
		}
	}

	public static void init(Context ctxt) {
		mContext = ctxt;
		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(mContext);
		logLevel = preferencesWrapper.getPreferenceIntegerValue(PreferencesWrapper.LOG_LEVEL);
		useFile = preferencesWrapper.getPreferenceBooleanValue(PreferencesWrapper.LOG_USE_DIRECT_FILE);
	}

	/** 
	 * Set log level
	 * @param level the desired log level
	 */
	public static void setLogLevel(int level) {
		PreferencesWrapper prefsWr = new PreferencesWrapper(mContext);
		prefsWr.setPreferenceStringValue(PreferencesWrapper.LOG_LEVEL, String.valueOf(level));
		Log.logLevel = level;
	}

	/**
	 * Set the use of detailed file for logging
	 * @param use whether messages are also written to the log file
	 */
	public static void setUseFile(boolean use) {
		PreferencesWrapper prefsWr = new PreferencesWrapper(mContext);
		prefsWr.setPreferenceBooleanValue(PreferencesWrapper.LOG_USE_DIRECT_FILE, use);
		useFile = use;
	}

	/**
	 * Write a VERBOSE information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 */
	public static void v(String tag, String msg) {
		if (logLevel >= 5) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.v(tag, msg);
			if (useFile) {
				writeLog('v', tag, msg);
			}
		}
	}

	/**
	 * Write a VERBOSE information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 * @param tr the throwable to log
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (logLevel >= 5) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.v(tag, msg, tr);
			if (useFile) {
				writeLog('v', tag, msg, tr);
			}
		}
	}

	/**
	 * Write a WARNING information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 */
	public static void w(String tag, String msg) {
		if (logLevel >= 2) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.w(tag, msg);
			if (useFile) {
				writeLog('w', tag, msg);
			}
		}
	}

	/**
	 * Write a WARNING information message
	 * @param tag the caller tag
	 * @param msg the message to write
	 * @param tr the throwable to log
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (logLevel >= 2) {
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.w(tag, msg, tr);
			if (useFile) {
				writeLog('w', tag, msg, tr);
			}
		}
	}

	private static synchronized void writeLog(char level, String tag, String msg) {
		try {
			if (log == null) {
				createlogFile();
			}
			if (log == null) {
				return;
			}

			FileWriter fileWriter = new FileWriter(log, true);
			BufferedWriter out = new BufferedWriter(fileWriter);
			DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SS", Locale.UK);
			try {
				out.write(level + "|" + df.format(new Date()) + "|" + tag + "\t|" + msg + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			android.util.Log.e("Log write", e.getMessage());
		}
	}

	private static synchronized void writeLog(char level, String tag, String msg, Throwable tr) {
		try {
			if (log == null) {
				createlogFile();
			}
			if (log == null) {
				return;
			}

			FileWriter fileWriter = new FileWriter(log, true);
			BufferedWriter out = new BufferedWriter(fileWriter);
			DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SS",
					Locale.getDefault());
			try {
				out.write(level + "|" + df.format(new Date(System.currentTimeMillis())) + "|" + tag
						+ "\t|" + msg + "\n" + tr.getLocalizedMessage() + "\n");
			} finally {
				out.close();
			}
		} catch (IOException fileException) {
			fileException.printStackTrace();
		}
	}


}
