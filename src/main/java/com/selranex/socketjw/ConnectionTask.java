/*
 * Maps a changed configuration file name to the NSIOServer call that reloads it. Each known name
 * is checked in a fixed order, so one name string can trigger several reloads. Each name matches
 * in both its underscore and dot forms, and a reload is skipped and logged as locked when
 * NSIOServer.lockConfigPath contains that name. For cert.jks, new key and store passwords are
 * applied under NSIOServer.cacheLock before the SSL contexts are reloaded.
 */
package com.selranex.socketjw;

import com.Logger;

import org.jboss.netty.a.b.SslContexts;

/**
 * Rereads the configuration files named in the given file name.
 */
public final class ConnectionTask implements Runnable {
    /**
     * Matched with indexOf, so any name containing, for example, rdgp.bin triggers that reload.
     */
    private String fileName = "";
    private String certPass = "";
    private String storePass = "";
    /**
     * Each old password must equal the current value before the new one is stored; a null old
     * password skips both the change and the mismatch log.
     */
    private String oldCertPass = "";
    private String oldStorePass = "";

    /**
     * Save the file name and the new and old passwords.
     */
    public ConnectionTask(String fileName, String certPass, String storePass, String oldCertPass, String oldStorePass) {
        this.fileName = fileName;
        this.certPass = certPass;
        this.storePass = storePass;
        this.oldCertPass = oldCertPass;
        this.oldStorePass = oldStorePass;
    }

    public final void run() {
        // Both headers_bin and headers.bin select this reload, and the same pairing holds for
        // every name below.
        if (fileName.indexOf("headers_bin") >= 0 || fileName.indexOf("headers.bin") >= 0) {
            // lockConfigPath is searched as plain text; an occurrence of the name in either form
            // blocks the reload.
            if (NSIOServer.lockConfigPath.indexOf("headers_bin") < 0 && NSIOServer.lockConfigPath.indexOf("headers.bin") < 0) {
                Logger.log("Reread headers.bin configuration.");
                NSIOServer.loadHeaders();
            } else {
                Logger.log("Rereading headers.bin configuration locked!");
            }
        }
        if (fileName.indexOf("rdgp_bin") >= 0 || fileName.indexOf("rdgp.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("rdgp_bin") < 0 && NSIOServer.lockConfigPath.indexOf("rdgp.bin") < 0) {
                Logger.log("Reread rdgp.bin configuration.");
                NSIOServer.loadRdgForward();
            } else {
                Logger.log("Rereading rdgp.bin configuration locked!");
            }
        }
        // Reload calls do not follow the file names: balance.bin calls startBalancing, third.bin
        // calls launch and printer.bin calls startWorker.
        if (fileName.indexOf("balance_bin") >= 0 || fileName.indexOf("balance.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("balance_bin") < 0 && NSIOServer.lockConfigPath.indexOf("balance.bin") < 0) {
                Logger.log("Reread balance.bin configuration.");
                NSIOServer.startBalancing();
            } else {
                Logger.log("Rereading balance.bin configuration locked!");
            }
        }
        if (fileName.indexOf("rdplist_bin") >= 0 || fileName.indexOf("rdplist.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("rdplist_bin") < 0 && NSIOServer.lockConfigPath.indexOf("rdplist.bin") < 0) {
                Logger.log("Reread rdplist.bin configuration.");
                NSIOServer.loadRdpList();
            } else {
                Logger.log("Rereading rdplist.bin configuration locked!");
            }
        }
        if (fileName.indexOf("third_bin") >= 0 || fileName.indexOf("third.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("third_bin") < 0 && NSIOServer.lockConfigPath.indexOf("third.bin") < 0) {
                Logger.log("Reread third.bin configuration.");
                NSIOServer.launch();
            } else {
                Logger.log("Rereading third.bin configuration locked!");
            }
        }
        if (fileName.indexOf("settings_bin") >= 0 || fileName.indexOf("settings.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("settings_bin") < 0 && NSIOServer.lockConfigPath.indexOf("settings.bin") < 0) {
                Logger.log("Reread settings.bin configuration.");
                NSIOServer.loadSettings(false);
            } else {
                Logger.log("Rereading settings.bin configuration locked!");
            }
        }
        if (fileName.indexOf("printer_bin") >= 0 || fileName.indexOf("printer.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("printer_bin") < 0 && NSIOServer.lockConfigPath.indexOf("printer.bin") < 0) {
                Logger.log("Reread printer.bin configuration.");
                NSIOServer.startWorker();
            } else {
                Logger.log("Rereading printer.bin configuration locked!");
            }
        }
        if (fileName.indexOf("cert_jks") >= 0 || fileName.indexOf("cert.jks") >= 0) {
            // The password step runs only when at least one new password is non-empty; the two
            // passwords are then handled separately.
            if ((certPass != null && certPass.length() > 0) || (storePass != null && storePass.length() > 0)) {
                // The comparison and the assignment both happen under cacheLock, so two
                // ConnectionTask runs cannot interleave them.
                synchronized (NSIOServer.cacheLock) {
                    // a password is only replaced when the old one matches
                    if (oldCertPass != null && org.jboss.netty.a.b.a_2.a.equals(oldCertPass) && certPass != null && certPass.length() > 0 && NSIOServer.lockConfigPath.indexOf("lock_key_pass") < 0) {
                        org.jboss.netty.a.b.a_2.a = certPass;
                        Logger.log("New cert pass set!");
                    } else if (oldCertPass != null && !org.jboss.netty.a.b.a_2.a.equals(oldCertPass)) {
                        Logger.log("Cert pass does not match with old!");
                    }
                    // Same rule for the store password, with lock_store_pass as its lock word.
                    if (oldStorePass != null && org.jboss.netty.a.b.a_2.b.equals(oldStorePass) && storePass != null && storePass.length() > 0 && NSIOServer.lockConfigPath.indexOf("lock_store_pass") < 0) {
                        org.jboss.netty.a.b.a_2.b = storePass;
                        Logger.log("New store pass set!");
                    } else if (oldStorePass != null && !org.jboss.netty.a.b.a_2.b.equals(oldStorePass)) {
                        Logger.log("Store pass does not match with old!");
                    }
                }
            }
            // The SSL contexts are reloaded whether or not a password changed; only a cert.jks
            // lock word stops it.
            if (NSIOServer.lockConfigPath.indexOf("cert_jks") < 0 && NSIOServer.lockConfigPath.indexOf("cert.jks") < 0) {
                SslContexts.reload();
            } else {
                Logger.log("Rereading cert.jks locked!");
            }
        }
    }
}
