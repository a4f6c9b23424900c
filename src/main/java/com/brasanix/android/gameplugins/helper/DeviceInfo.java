/*
 * Reads device facts for the game: core count and maximum CPU frequency from sysfs, total memory
 * from /proc/meminfo, brand, model and OS release from Build, and the Wi-Fi MAC address. Most
 * readers catch their own I/O failures and return a fallback value instead of throwing. The MAC
 * lookup keeps its result in a static field, which a background thread may fill after the first
 * call has already returned.
 */
package com.brasanix.android.gameplugins.helper;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class DeviceInfo {

	public static void main(String[] args) { 
	}
	
	/**
	 * Only cpu0's limit is read, and that single value is what InternalGetMaxCpuFreq returns.
	 */
	private static final String kCpuInfoMaxFreqFilePath =
		      "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	public static int InternalGetNumCores() {
		int cores = 1;
		try {
			// Count the "cpuN" entries in /sys/devices/system/cpu; falls back to 1 on failure.
			File cpuInfo = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					/* Check if filename is "cpu", followed by a number */

					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}

					return false;
				}
			}
			CpuFilter cpuFilter = new CpuFilter();
			// cpu0 and cpu7 match the pattern, while cpufreq and cpuidle do not; if listFiles
			// returns null, the length access throws, is caught, and cores stays 1, but a
			// directory with no matches gives 0.
			File[] cpuFiles = cpuInfo.listFiles(cpuFilter);
			cores = cpuFiles.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cores;
	}
	
	public static int InternalGetMaxCpuFreq() {
		int result = 0;

		FileReader fr = null;
		BufferedReader br = null;
		try {
			// Only I/O errors are caught and give 0; an empty file or a non-numeric line throws
			// out of this method.
			fr = new FileReader(kCpuInfoMaxFreqFilePath);

			if (fr != null) {
				br = new BufferedReader(fr);

				if (br != null) {
					String aLine = br.readLine();

					// Most devices will report the max frequency in KHz.
					result = Integer.parseInt(aLine.trim());
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return result;
	}
	
	public static String InternalGetDeviceModel() {
		// Brand X and model Y give "X Y".
		return Build.BRAND + " " + Build.MODEL;
	}

	public static String InternalGetSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static long InternalGetValidateMemory() {
		String firstLine;
		String[] fields;
		long totalMemory = -1;

		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();// meminfo
			// The first line has the form "MemTotal: 2048000 kB", so fields[1] is the size in kB;
			// 2048000 becomes 2097152000 bytes, and the multiply runs in long so large totals do
			// not overflow.
			fields = firstLine.split("\\s+");
			totalMemory = Integer.valueOf(fields[1]).longValue() * 1024;
			reader.close();
		} catch (IOException e) {
		}

		return totalMemory;
	}
	
	/**
	 * Cached across calls and written by the thread started in _InternalGetMAC; null means no
	 * address found yet.
	 */
	static String macAddr = null;
	
	/**
	 * Returns the cached address; otherwise starts a lookup and returns "unknown" if that found
	 * none at once.
	 */
	public static String InternalGetMAC() {
		if (macAddr != null) {
			return macAddr;
		}
		
		// When Wi-Fi is off, this returns while the lookup thread is still polling.
		_InternalGetMAC();
		
		return macAddr != null ? macAddr : "unknown";
	}
	
	static void _InternalGetMAC() {
		final Activity activity = UnityPlayer.currentActivity;
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null)
		{
			return;
		}

		WifiInfo info = wifi.getConnectionInfo();
		macAddr = info.getMacAddress();

		// With Wi-Fi on but no address reported, nothing more is tried; macAddr stays null and the
		// next call repeats the lookup.
		if (macAddr != null)
			return;

		if (!wifi.isWifiEnabled()) {
			// Temporarily enable wifi to read the MAC address, then turn it off again.
			final WifiManager _wifi = wifi;
			new Thread() {
				public void run() {
					_wifi.setWifiEnabled(true);
					// Polls up to 10 times, 500 ms apart, so about 5 seconds at most before giving
					// up.
					for (int i = 0; i < 10; ++i) {
						WifiInfo info = _wifi.getConnectionInfo();
						macAddr = info.getMacAddress();

						if (macAddr != null)
							break;

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Runs whether or not an address was found, returning Wi-Fi to the off state
					// it had before.
					_wifi.setWifiEnabled(false);
				}
			}.start();
		}
	}
}
