package com.zenvivio.Log;

import java.net.InetAddress;

/**
 * Measures the round trip to one address every few seconds on a daemon thread and keeps the
 * average, in whole milliseconds rounded up, in mAvg.
 */
public class PingTool {
	/** average round trip in ms, 0 until measured */
	public static int mAvg = 0;

	public static void StartPing(final String ip) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				long total = 0;
				int count = 0;
				while (true) {
					try {
						InetAddress address = InetAddress.getByName(ip);
						long t1 = System.nanoTime();
						if (address.isReachable(3000)) {
							total += (System.nanoTime() - t1 + 999999) / 1000000;
							count++;
							mAvg = (int) (total / count);
						}
						Thread.sleep(5000);
					} catch (Exception e) {
						return;
					}
				}
			}
		}, "PingTool " + ip);
		thread.setDaemon(true);
		thread.start();
	}
}
