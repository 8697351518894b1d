package com.selranex.socketjw;

/**
 * Route of a client session kept in NSIOServer.protocolMap under "<type><client ip><local
 * address>" (type 1: RDP): later connections of that client go to the same target. The session
 * it belongs to reports its state (2: a poll is held with nothing to send).
 */
public final class ProtocolHandler {

    private final Object[] route;
    private volatile int state = 0;
    private volatile long stateTime = System.currentTimeMillis();

    /** route: {host, int[]{port}}. */
    public ProtocolHandler(Object[] route) {
        this.route = route;
    }

    public Object[] getRoute() {
        return route;
    }

    public void notifyState(int state) {
        this.state = state;
        this.stateTime = System.currentTimeMillis();
    }
}
