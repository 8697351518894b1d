package tcp;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN for the RDP, SSH, OpenVPN or gateway host behind a raw relay: a TCP server that
 * sends every byte back. Run: java -cp target/socketjw.jar tcp.EchoHost <port>
 */
public class EchoHost {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true) {
            final Socket client = server.accept();
            new Thread(() -> {
                try (Socket c = client) {
                    byte[] b = new byte[8192];
                    for (int n; (n = c.getInputStream().read(b)) > 0;) c.getOutputStream().write(b, 0, n);
                } catch (Exception ex) {
                }
            }).start();
        }
    }
}
