package org.town;

// Opaque worker pool slot the WebSocket handler creates at start; nothing else uses it
public class penc {
    public final int size;

    public penc(int size) {
        this.size = size;
    }
}
