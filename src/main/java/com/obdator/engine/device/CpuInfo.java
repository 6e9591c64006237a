package com.obdator.engine.device;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads processor, memory, process and socket figures from /proc.
 */
public final class CpuInfo {

	private static final String[] NET_FILES = { "tcp", "tcp6", "udp", "udp6" };

	/**
	 * The text of a /proc file, or null when it cannot be read.
	 */
	private static String readFile(String path) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = in.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	public static String getCpuInfo() {
		return readFile("/proc/cpuinfo");
	}

	public static String readProcDump(int pid) {
		return readFile("/proc/" + pid + "/status");
	}

	/**
	 * MemTotal, MemFree and Cached of /proc/meminfo as JSON keys totalKb, freeKb and cachedKb.
	 */
	public static String getMemInfo() {
		JSONObject obj = new JSONObject();
		String text = readFile("/proc/meminfo");
		if (text != null) {
			try {
				for (String line : text.split("\n")) {
					String[] parts = line.split("\\s+");
					if (parts.length < 2) {
						continue;
					}
					if (parts[0].equals("MemTotal:")) {
						obj.put("totalKb", Integer.parseInt(parts[1]));
					} else if (parts[0].equals("MemFree:")) {
						obj.put("freeKb", Integer.parseInt(parts[1]));
					} else if (parts[0].equals("Cached:")) {
						obj.put("cachedKb", Integer.parseInt(parts[1]));
					}
				}
			} catch (JSONException | NumberFormatException e) {
				Log.e("Sdk.CpuInfo", "Error thrown: ", e);
			}
		}
		return obj.toString();
	}

	/**
	 * The sockets of /proc/net/{tcp,tcp6,udp,udp6}, grouped by owner uid.
	 */
	public static HashMap<Integer, JSONArray> readNetDump() {
		HashMap<Integer, JSONArray> dumps = new HashMap<>();
		for (String proto : NET_FILES) {
			String text = readFile("/proc/net/" + proto);
			if (text == null) {
				continue;
			}
			String[] lines = text.split("\n");
			// The first line holds the column titles.
			for (int i = 1; i < lines.length; i++) {
				// sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
				String[] parts = lines[i].trim().split("\\s+");
				if (parts.length < 8) {
					continue;
				}
				try {
					int uid = Integer.parseInt(parts[7]);
					JSONObject socket = new JSONObject();
					socket.put("proto", proto);
					socket.put("local", parts[1]);
					socket.put("remote", parts[2]);
					socket.put("state", parts[3]);
					JSONArray array = dumps.get(uid);
					if (array == null) {
						array = new JSONArray();
						dumps.put(uid, array);
					}
					array.put(socket);
				} catch (JSONException | NumberFormatException e) {
					Log.e("Sdk.CpuInfo", "Error thrown: ", e);
				}
			}
		}
		return dumps;
	}
}
