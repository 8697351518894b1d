package com.selranex.socketjw;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.Logger;
import com.selranex.socketjw.codec.Base64Codec;

/**
 * STAND-IN for the server-side remote-desktop client (the RDP protocol engine with its drawing
 * and input), which this build does not have. It only connects to the RDP host given in the
 * session's arguments ("host port ...", else NSIOServer.rdpHost:rdpPort), reports its state to
 * the browser as W.status("connecting" / "connected" / "error" / "disconnected"), passes each
 * message of the browser to the host as a UTF-8 line and the host's bytes to the browser as
 * W.rS("<Base64>"), and removes the session when either side ends.
 */
public final class RdpStarter implements Runnable {
    private final ClientSession sess;
    private final String[] args;
    private final String conLoc;

    public RdpStarter(ClientSession sess, String[] args, String conLoc) {
        this.sess = sess;
        this.args = args;
        this.conLoc = conLoc;
    }

    public void run() {
        String host = args.length > 0 && args[0].length() > 0 ? args[0] : NSIOServer.rdpHost;
        int port = NSIOServer.rdpPort;
        try {
            if (args.length > 1) {
                port = Integer.parseInt(args[1]);
            }
        } catch (NumberFormatException exc) {
        }
        final Socket socket = new Socket();
        try {
            status("connecting");
            socket.connect(new InetSocketAddress(host, port), 15000);
            Logger.log("RDP stand-in connected to " + host + ":" + port + " for " + sess.getKey() + " (" + conLoc + ")");
            status("connected");
            final InputStream in = socket.getInputStream();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[16384];
                    try {
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            byte[] data = new byte[len];
                            System.arraycopy(buf, 0, data, 0, len);
                            send("W.rS(\"" + Base64Codec.encode(data) + "\");");
                        }
                    } catch (Exception exc) {
                    }
                    try {
                        socket.close();
                    } catch (Exception exc) {
                    }
                }
            }, "RDP stand-in reader");
            reader.start();
            OutputStream out = socket.getOutputStream();
            while (!sess.closed && !socket.isClosed()) {
                String msg = sess.takeMessage(1000);
                if (msg != null) {
                    out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (Exception exc) {
            Logger.log("RDP stand-in error for " + sess.getKey() + ": " + exc.getMessage());
            status("error");
        } finally {
            try {
                socket.close();
            } catch (Exception exc) {
            }
            status("disconnected");
            WebSocketServerHandler.removeSession(sess);
        }
    }

    private void status(String state) {
        send("W.status(\"" + state + "\");");
    }

    private void send(String msg) {
        if (!sess.closed) {
            sess.enqueue(msg, sess instanceof LongPollSession);
        }
    }
}
