package com;

import com.selranex.socketjw.NSIOServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// Writes each line, with its time, to log.txt in the base folder (up to maxLogSize, -1 none) and,
// with log_to_output, to standard output
public class Logger {
    private static PrintStream out;
    private static File file;

    public static synchronized void init() {
        if (out != null) return;
        open(true);
    }

    private static void open(boolean append) {
        try {
            file = new File(NSIOServer.getBaseDir() + "log.txt");
            out = new PrintStream(new FileOutputStream(file, append), true, "UTF-8");
        } catch (Exception ex) {
            System.out.println("Log file not opened: " + ex);
        }
    }

    public static synchronized void log(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text;
        if (NSIOServer.logToOutput) System.out.println(line);
        long limit = NSIOServer.maxLogSize;
        if (out == null || limit < 0L) return;
        // a full log starts over
        if (limit > 0L && file.length() >= limit) {
            out.close();
            open(false);
        }
        if (out != null) out.println(line);
    }

    public static synchronized void close() {
        if (out != null) out.close();
        out = null;
    }
}
