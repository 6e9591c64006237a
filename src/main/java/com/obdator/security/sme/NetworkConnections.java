package com.obdator.security.sme;

import com.obdator.security.logging.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Reads the kernel's socket tables, /proc/&lt;pid&gt;/net/tcp, tcp6, udp and udp6, for the network
 * monitor. Without a pid (below 1) the tables of this process, /proc/self/net, are read.
 */
public final class NetworkConnections {

    private static int pid = -1;

    /** TCP state names by the kernel's state number (1 to 11). */
    private static final String[] STATES = { "UNKNOWN", "ESTABLISHED", "SYN_SENT", "SYN_RECV",
            "FIN_WAIT1", "FIN_WAIT2", "TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN", "CLOSING" };

    /**
     * One socket table row. IPv6 rows carry the IPv6 text in the *6 fields and also in the plain
     * ones, e.g. "::FFFF:192.0.2.1" for an IPv4-mapped address.
     */
    public static class ConnectionInfo {
        public String protocol;
        public String localAddress;
        public String localAddress6;
        public String remoteAddress;
        public String remoteAddress6;
        public int localPort;
        public int remotePort;
        public int uid;
        public int state;
        public boolean ipv6;
    }

    private NetworkConnections() {
    }

    public static void setPid(int newPid) {
        pid = newPid;
    }

    public static LinkedList<ConnectionInfo> getConnections() {
        LinkedList<ConnectionInfo> connections = new LinkedList<ConnectionInfo>();
        String dir = (pid > 0) ? "/proc/" + pid + "/net/" : "/proc/self/net/";
        for (String table : new String[] { "tcp", "tcp6", "udp", "udp6" }) {
            readTable(dir + table, table.toUpperCase(Locale.US), connections);
        }
        return connections;
    }

    public static String formatStatus(int state) {
        return (state > 0 && state < STATES.length) ? STATES[state] : STATES[0];
    }

    /**
     * Row format: "sl local_address rem_address st tx:rx tr:when retrnsmt uid ...", addresses as
     * hex words in host byte order and ports as big-endian hex, e.g. "0100007F:0050".
     */
    private static void readTable(String path, String protocol, LinkedList<ConnectionInfo> out) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            reader.readLine(); // column headings
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 8) {
                    continue;
                }
                String[] local = fields[1].split(":");
                String[] remote = fields[2].split(":");
                ConnectionInfo info = new ConnectionInfo();
                info.protocol = protocol;
                info.ipv6 = protocol.endsWith("6");
                info.localPort = Integer.parseInt(local[1], 16);
                info.remotePort = Integer.parseInt(remote[1], 16);
                info.state = Integer.parseInt(fields[3], 16);
                info.uid = Integer.parseInt(fields[7]);
                if (info.ipv6) {
                    info.localAddress = info.localAddress6 = formatAddress6(toBytes(local[0]));
                    info.remoteAddress = info.remoteAddress6 = formatAddress6(toBytes(remote[0]));
                } else {
                    info.localAddress = formatAddress4(toBytes(local[0]), 0);
                    info.remoteAddress = formatAddress4(toBytes(remote[0]), 0);
                }
                out.add(info);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("WebrootSecurity", "Could not read socket table " + path, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }

    /** Converts the hex words to address bytes in network order. */
    private static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int word = 0; word < bytes.length / 4; word++) {
            long value = Long.parseLong(hex.substring(word * 8, word * 8 + 8), 16);
            for (int i = 0; i < 4; i++) {
                int shift = littleEndian ? 8 * i : 8 * (3 - i);
                bytes[word * 4 + i] = (byte) (value >> shift);
            }
        }
        return bytes;
    }

    private static String formatAddress4(byte[] b, int offset) {
        return (b[offset] & 0xFF) + "." + (b[offset + 1] & 0xFF) + "." + (b[offset + 2] & 0xFF) + "." + (b[offset + 3] & 0xFF);
    }

    /**
     * Upper-case hex groups with the longest run of zero groups written "::", e.g. "::1" or
     * "FE80::1"; IPv4-mapped addresses as "::FFFF:a.b.c.d".
     */
    private static String formatAddress6(byte[] b) {
        boolean mapped = true;
        for (int i = 0; i < 12; i++) {
            mapped &= b[i] == ((i < 10) ? 0 : (byte) 0xFF);
        }
        if (mapped) {
            return "::FFFF:" + formatAddress4(b, 12);
        }
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF);
        }
        int runStart = -1;
        int runLength = 1;
        for (int i = 0; i < 8; i++) {
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            if (j - i > runLength) {
                runStart = i;
                runLength = j - i;
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == runStart) {
                text.append("::");
                i += runLength - 1;
                continue;
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) != ':') {
                text.append(':');
            }
            text.append(Integer.toHexString(groups[i]).toUpperCase(Locale.US));
        }
        return text.toString();
    }
}
