package cmc.ecg.driver.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Utils {

    /**
     * Log files older than this are deleted at start.
     */
    private static final long LOG_RETENTION_MILLIS = TimeUnit.DAYS.toMillis(30);

    private Utils() {
    }

    /**
     * Deletes the files in the folder that were last modified before the retention period; a
     * missing folder has nothing to delete.
     */
    public static void checkOldLogs(String folder) {
        // listFiles gives null for a missing or unreadable folder; only plain files are listed, so
        // subfolders stay.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) {
            return;
        }
        // 30 days is 2,592,000,000 ms back from now.
        long oldest = System.currentTimeMillis() - LOG_RETENTION_MILLIS;
        for (File file : files) {
            if (file.lastModified() < oldest) {
                // A failed delete is ignored, and the file is tried again on the next call.
                file.delete();
            }
        }
    }

    /**
     * @return true when a TCP connection to the host opens within the timeout.
     */
    public static boolean pingHost(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Rounds to 3 decimals; null stays null.
     */
    public static Double round3(Double value) {
        // Halves round up; e.g. 2.71828 becomes 2.718.
        return value == null ? null : Math.round(value * 1000) / 1000d;
    }

    public static void concat(List<Byte> buffer, byte[] data) {
        // Appends in order; a null array throws.
        for (byte b : data) {
            buffer.add(b);
        }
    }

    /**
     * @return the index of the first of two adjacent negative bytes, or -1.
     */
    public static int indexOfTwoNegativeBytes(List<Byte> buffer) {
        // Stops one short so that i + 1 stays in range; fewer than two bytes give -1.
        for (int i = 0; i + 1 < buffer.size(); i++) {
            // Bytes are signed, so negative means 0x80 or above; e.g. in 01 90 85 the answer is 1.
            if (buffer.get(i) < 0 && buffer.get(i + 1) < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return a copy of the bytes from index from, inclusive, to index to, exclusive.
     */
    public static List<Byte> slice(List<Byte> list, int from, int to) {
        // Copied, so the result is unaffected by later changes to list.
        return new ArrayList<>(list.subList(from, to));
    }

    public static String byteListToString(List<Byte> bytes, Charset charset) {
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bytes.get(i);
        }
        return new String(array, charset);
    }
}
