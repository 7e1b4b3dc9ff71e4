package com.zenvivio.Log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to m2m.log in the cache folder of the context given to init. Before
 * init nothing is written.
 */
public class LogObject {
	private static final LogObject instance = new LogObject();
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static File logFile = null;

	public static LogObject getInstance() {
		return instance;
	}

	public void init(Context context) {
		logFile = new File(context.getCacheDir(), "m2m.log");
	}

	public static void L(String msg, Object... args) {
		write(String.format(msg, args));
	}

	/** Records one connect attempt: device, time taken, result code and types. */
	public static void P2PConnectInfo(String sid, long connectTime, int result, int p2pType, int connectType) {
		write("P2PConnectInfo sid " + sid + ", connect time " + connectTime + " ms, result " + result
				+ ", p2p type " + p2pType + ", connect type " + connectType);
	}

	private static synchronized void write(String line) {
		if (logFile == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(TIME.format(new Date()) + " " + line + "\n");
		} catch (IOException e) {
			// logging must never stop a connect
		}
	}
}
