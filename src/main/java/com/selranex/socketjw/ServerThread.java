package com.selranex.socketjw;

/** Shutdown hook of one server instance: stops it. */
final class ServerThread extends Thread {

    private final NSIOServer server;

    ServerThread(NSIOServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.stop();
    }
}
