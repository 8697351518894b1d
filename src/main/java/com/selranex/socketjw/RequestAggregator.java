package com.selranex.socketjw;

/**
 * The "aggregator" of the socket pipeline: a ChunkAggregator for requests up to maxContentLength.
 */
public final class RequestAggregator extends ChunkAggregator {

    public RequestAggregator(int maxContentLength) {
        super(maxContentLength);
    }
}
