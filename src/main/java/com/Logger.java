package com;

import com.selranex.socketjw.NSIOServer;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// Writes each line, with its time, to log.txt in the base folder and to standard output
public class Logger {
    private static PrintStream out;

    public static synchronized void init() {
        if (out != null) return;
        try {
            out = new PrintStream(new FileOutputStream(NSIOServer.getBaseDir() + "log.txt", true), true, "UTF-8");
        } catch (Exception ex) {
            System.out.println("Log file not opened: " + ex);
        }
    }

    public static synchronized void log(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text;
        System.out.println(line);
        if (out != null) out.println(line);
    }

    public static synchronized void close() {
        if (out != null) out.close();
        out = null;
    }
}
