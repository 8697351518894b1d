/*
 * Rebuilds the list of balancing hosts and the allowed connection targets from an srv.ini file
 * fetched over HTTP from the primary host. Each "ip=" line adds a host to
 * NSIOServer.balanceServers and a block of host:port entries to NSIOServer.allowedTargets. That
 * block replaces the one written by the previous round, which tempPath remembers. Hosts are then
 * probed at /w0jw/, and the first one whose reply equals the instance id is moved to the front.
 * All of this runs under NSIOServer.sessionLock2 and ends by handing this task back to
 * BufferUtils.scheduleRefresh.
 */
package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;

import com.Logger;

public final class BalanceThread implements Runnable {
    
    /**
     * Only refreshes the TLS flag; no server list is fetched until run() is called.
     */
    public BalanceThread() {
        NSIOServer.refreshTlsFlag();

    }

    /**
     * Runs one refresh at once on the calling thread, without the SSL init and five-second delay
     * that run() adds; the flag argument is not read.
     */
    public BalanceThread(boolean flag) {
        refreshServers(false);
    }
    

    public final void run() { 
        refreshServers(true);
    }
    
    /**
     * When flag is true, SSL is initialised and the thread waits five seconds before fetching; an
     * interrupt during that wait is swallowed and the refresh goes on.
     */
    private void refreshServers(boolean flag) {
        if (flag) {
            NSIOServer.initSsl();
            try {
                Thread.sleep(5000L);
            } catch (Exception ex2) {
                // ignored
            }
        }
        synchronized (NSIOServer.sessionLock2) {
            boolean refreshed = false;
            String str = "";
            // Read once for this round; an empty id means no host can count as local.
            String ownId = NSIOServer.instanceId;
            // Cleared up front, so a failed fetch leaves no balancing hosts until a later round
            // succeeds.
            NSIOServer.balanceServers = "";
            String url = "http://" + NSIOServer.primaryHost + ":" + NSIOServer.primaryPort + "/" + NSIOServer.webFolder + "/java/img/srv/srv.ini";
            ByteArrayOutputStream response = BufferUtils.fetchUrl(url);
            if (response != null) {
                // str is empty, so this is true only for a zero-length body; the task is
                // rescheduled and returns without touching allowedTargets or tempPath.
                if (str.length() == response.toString().length()) { // empty response
                    BufferUtils.scheduleRefresh(BalanceThread.this, false, "third.bin");
                    return;
                }
                String[] arr;
                // Splits on newline when one is present, otherwise on carriage return; lines split
                // on newline may keep a trailing carriage return, which is stripped below.
                if (response.toString().indexOf('\n') >= 0) { // unix
                    arr = BufferUtils.split(response.toString(), '\n');
                } else {
                    arr = BufferUtils.split(response.toString(), '\r');
                }
                String newStr = "";
                // Entries are read only when the split gives more than one line; otherwise
                // balanceServers stays empty and allowedTargets and tempPath keep their old
                // values.
                if (arr.length > 1) {
                    for (int i = 0; i < arr.length; i++) {
                        String line = arr[i];
                        if (line.startsWith("ip=")) {
                            String line2;
                            if (line.endsWith("" + '\r')) { // strip trailing
                                                           // carriage return
                                line2 = line.substring(3, line.length() - 1);
                            } else {
                                line2 = line.substring(3);
                            }
                            // Prefixing newStr with a semicolon makes each test match whole
                            // entries: a plain host is skipped once any host:port entry for it
                            // exists, and a host:port value once that exact entry exists.
                            if ((";" + newStr).indexOf(";" + line2 + ";") >= 0 || (";" + newStr).indexOf(";" + line2 + ":") >= 0) { // do not have
                                                              // duplicate hosts
                                continue;
                            }
                            // Example: ip=hostA:8080 adds hostA:8080; here, and the rest of this
                            // pass adds hostA with the standard port list.
                            if (line2.indexOf(":") >= 0) { // host with port
                                String[] list = BufferUtils.split(line2, ':');
                                line2 = list[0];
                                newStr += line2 + ":" + list[1] + ";";
                            }
                            // Each accepted host gets a leading comma, so balanceServers reads
                            // like ,hostA,hostB.
                            NSIOServer.balanceServers += "," + line2;
                            // At least eleven host:port entries are added per host, plus two
                            // bindHost entries when bindHost is set.
                            newStr += line2 + ":" + 80 + ";";
                            newStr += line2 + ":" + NSIOServer.httpPorts[0] + ";";
                            newStr += line2 + ":" + NSIOServer.httpPorts[1] + ";";
                            if (NSIOServer.bindHost.length() > 0) { // include
                                                                    // localhost
                                                                    // binding
                                                                    // address
                                newStr += NSIOServer.bindHost + ":" + NSIOServer.httpPorts[0] + ";";
                                newStr += NSIOServer.bindHost + ":" + NSIOServer.httpPorts[1] + ";";
                            }
                            newStr += line2 + ":" + 81 + ";";
                            newStr += line2 + ":" + 3389 + ";";
                            newStr += line2 + ":" + NSIOServer.primaryPort + ";";
                            // connectCount is used as a port value and listed only when positive.
                            if (NSIOServer.connectCount > 0) {
                                newStr += line2 + ":" + NSIOServer.connectCount + ";";
                            }
                            // The secondary port is listed only when positive and different from
                            // the primary, so it does not appear twice.
                            if (NSIOServer.primaryPort != NSIOServer.secondaryPort && NSIOServer.secondaryPort > 0) {
                                newStr += line2 + ":" + NSIOServer.secondaryPort + ";";
                            }
                            newStr += line2 + ":" + NSIOServer.gatewayPort + ";";
                            newStr += line2 + ":" + NSIOServer.rdpPort + ";";
                            newStr += line2 + ":" + NSIOServer.relayPortAlt + ";";
                            newStr += line2 + ":" + NSIOServer.httpsPort + ";";
                            newStr += line2 + ":" + NSIOServer.flashPort + ";";
                        }
                    }
                    // On the first round the block is appended to allowedTargets. Later rounds
                    // swap the previous block for the new one through replaceSegment, leaving
                    // other entries in allowedTargets in place, and set refreshed for the log
                    // text.
                    if (NSIOServer.tempPath.length() == 0) { // first round
                        NSIOServer.allowedTargets += newStr;
                        NSIOServer.tempPath = newStr;
                    } else { // update string
                        NSIOServer.allowedTargets = BufferUtils.replaceSegment(NSIOServer.allowedTargets, NSIOServer.tempPath, newStr);
                        NSIOServer.tempPath = newStr;
                        refreshed = true;
                    }
                    // A length above one means at least one host after the leading comma, which
                    // substring(1) drops before splitting.
                    if (NSIOServer.balanceServers.length() > 1) {
                        String[] hosts = BufferUtils.split(NSIOServer.balanceServers.substring(1), ',');
                        String localServers = "";
                        String otherServers = "";
                        for (int i = 0; i < hosts.length; i++) {
                            // Only hosts up to and including the first local match are probed;
                            // every later host goes straight to otherServers without a request.
                            if (localServers.length() == 0) {
                                // Tries HTTPS on the first HTTP port, then plain HTTP on the same
                                // port if no reply came back; the reply body is compared with the
                                // instance id.
                                String turl = "https://" + hosts[i] + ":" + NSIOServer.httpPorts[0] + "/w0jw/";
                                ByteArrayOutputStream idReply = BufferUtils.fetchUrl(turl);
                                if (idReply == null) {
                                    turl = "http://" + hosts[i] + ":" + NSIOServer.httpPorts[0] + "/w0jw/";
                                    idReply = BufferUtils.fetchUrl(turl);
                                }
                                if (idReply != null) {
                                    String serverId = idReply.toString();
                                    if (serverId.equals(ownId) && ownId.length() > 0) { // prefer
                                                                              // that
                                                                              // server
                                        localServers += "," + hosts[i];
                                        Logger.log((refreshed ? "Refreshed server" : "Server") + " matching localhost for balancing: " + hosts[i]);
                                    } else {
                                        otherServers += "," + hosts[i];
                                    }
                                } else {
                                    otherServers += "," + hosts[i];
                                }
                            } else { // skip unnecessary connect step
                                otherServers += "," + hosts[i];
                            }
                        }
                        // Example: hosts A,B,C where only B answers with the instance id give
                        // ,B,A,C.
                        NSIOServer.balanceServers = localServers + otherServers; // move
                                                                  // localhost
                                                                  // servers to
                                                                  // front of
                                                                  // list to be
                                                                  // picked first
                        Logger.log((refreshed ? "Refreshed servers" : "Servers") + " for balancing: " + NSIOServer.balanceServers.substring(1));
                    }
                }
            }
            // Also reached when the fetch returned null, so the next round is scheduled even after
            // a failed request.
            BufferUtils.scheduleRefresh(BalanceThread.this, false, "third.bin");
        }
    }
}
