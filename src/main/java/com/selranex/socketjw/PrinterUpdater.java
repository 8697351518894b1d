package com.selranex.socketjw;

import java.io.File;

import com.Logger;

/** At start: creates the "printer" folder of the base folder that holds the print jobs. */
public final class PrinterUpdater implements Runnable {

    @Override
    public void run() {
        String path = NSIOServer.getBaseDir() + "printer" + File.separator;
        if (!NSIOServer.ensureDirectory(path)) {
            Logger.log("Creating folder failed: " + path);
        }
    }
}
