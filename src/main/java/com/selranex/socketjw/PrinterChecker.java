package com.selranex.socketjw;

import java.io.File;

import com.Logger;

/**
 * Reads printer.bin from the base folder, after the settings and on reload. One "key=value" a
 * line: "printers=<list>" is the custom printer list (NSIOServer.parseCustomPrinters); "xps=",
 * "pcl6=" and "ps=" set the print converters (NSIOServer.folder, pcl6Printer, label) unless the
 * settings lock them (lock_print_converters).
 */
public final class PrinterChecker implements Runnable {

    // {name, type} pairs of the custom printers, null when none
    public static volatile Object[] customPrinters = null;

    @Override
    public void run() {
        String path = NSIOServer.getBaseDir() + "printer.bin";
        if (!new File(path).exists()) {
            customPrinters = null;
            return;
        }
        String text = BufferUtils.readFile(path);
        if (text.startsWith("\u00ef\u00bb\u00bf")) {
            text = BufferUtils.readFileUtf8(path);
            while (text.startsWith("\ufeff") || text.startsWith("\u00ef\u00bb\u00bf")) {
                text = text.substring(text.charAt(0) == '\ufeff' ? 1 : 3);
            }
        }
        String printers = "";
        String[] lines = text.replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = lines[i].substring(0, eq).trim().toLowerCase();
            String value = lines[i].substring(eq + 1).trim();
            if (key.equals("printers")) {
                printers = value;
            } else if (key.equals("xps") || key.equals("pcl6") || key.equals("ps")) {
                if (NSIOServer.lockPrintConverters) {
                    Logger.log("Print converters locked, ignored in printer.bin: " + key);
                } else if (key.equals("xps")) {
                    NSIOServer.folder = value;
                } else if (key.equals("pcl6")) {
                    NSIOServer.pcl6Printer = value;
                } else {
                    NSIOServer.label = value;
                }
            }
        }
        // after the converters: a printer type counts only with its converter
        customPrinters = NSIOServer.parseCustomPrinters(printers);
    }
}
