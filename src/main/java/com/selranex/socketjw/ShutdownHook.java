/*
 * Logs the stop, closes the Logger, then sleeps two seconds before this thread ends.
 */
package com.selranex.socketjw;

import com.Logger;

final class ShutdownHook extends Thread {

    @Override
    public final void run() {
        Logger.log("Stop server called!");
        Logger.close();
        try {
            Thread.sleep(2000L);
        } catch (Exception ex) {
            // ignored
        }
    }
}
