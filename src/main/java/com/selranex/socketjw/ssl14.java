package com.selranex.socketjw;

import com.Logger;

import org.jboss.netty.a.b.SslContexts;

/**
 * Loaded by name from NSIOServer.initSsl on runtimes with JSSE: builds the server SSL context
 * once so the first TLS client does not wait for the keystore to be read.
 */
public final class ssl14 {

    public static void main(String[] args) {
        synchronized (SslContexts.lock()) {
            if (SslContexts.server() != null) {
                Logger.log("SSL context ready");
            }
        }
    }
}
