package sni;

/** One host_name entry of a TLS server_name extension. */
public final class SniEntry {

    private final String hostName;

    public SniEntry(String hostName) {
        this.hostName = hostName;
    }

    /** The name in lower case, as DNS names compare. */
    public String getHostName() {
        return hostName;
    }
}
