/*
 * Measures a host's average round-trip time with the system ping binary and picks the fastest of
 * several hosts. Each host is pinged once, one after another, on the calling thread.
 */
package cj.youdao.ydasr.asrengine.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class Utils {

    public static double ping(String host) {
        Process process = null;
        try {
            String command = "/system/bin/ping -c 1 " + host;
            process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String str = bufferedReader.readLine();
            // Reads until the first non-empty line that contains "avg". If no such line arrives,
            // str ends up null and the next step throws into the catch.
            while (str != null) {
                if (str.length() > 0 && str.contains("avg")) {
                    break;
                } else {
                    str = bufferedReader.readLine();
                }
            }
            // summary line looks like "... = min/avg/max/mdev ms"; take the avg value
            str = str.substring(str.indexOf("="), str.length());
            str = str.trim();
            // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/0.5 ms", the text after the first '/' is
            // "12.3/15.0/0.5 ms", and the text before the next '/' is "12.3".
            str = str.substring(str.indexOf('/') + 1, str.length());
            str = str.trim();
            return Double.valueOf(str.substring(0, str.indexOf('/')));
        } catch (Throwable throwable) {
            // Any failure, such as an unreachable host, unexpected output or a failed exec, scores
            // as the largest double, so that host loses every comparison.
            return Double.MAX_VALUE;
        } finally {
            // Ends the process and closes its streams, the reader's too.
            if (process != null) process.destroy();
        }
    }

    public static String getFasterHost(List<String> addresses) {
        if (addresses == null || addresses.size() == 0) {
            return null;
        } else if (addresses.size() == 1) {
            return addresses.get(0);
        }
        String faster = addresses.get(0);
        double fastDelay = ping(faster);
        for (int i = 1; i < addresses.size(); i++) {
            double delay = ping(addresses.get(i));
            // The comparison is strict, so ties keep the earlier address. If every ping fails, the
            // first address is returned.
            if (delay < fastDelay) {
                faster = addresses.get(i);
                fastDelay = delay;
            }
        }
        return faster;
    }

}
