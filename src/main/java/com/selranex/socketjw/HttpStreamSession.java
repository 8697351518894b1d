package com.selranex.socketjw;

import java.util.LinkedList;
import java.util.List;

import com.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Session whose outbound messages go out as HTTP response bodies, one concatenated payload per
 * response on the primary channel. The flags ready, sending, active and retrying are read and
 * written under stateLock.
 */
public final class HttpStreamSession extends AbstractSession {

    private HttpRequest request;
    public ChannelHandlerContext primaryContext = null;
    public ChannelHandlerContext secondaryContext = null;
    public ChannelHandlerContext lastContext = null;
    /**
     * Held for a whole flush, so draining messageBuffer and sending happen as one step per flush.
     */
    private Object bufferLock = new Object();
    public Object sendLock = new Object();
    // Several threads can attempt to close at once. This lock ensures full execution of a close handler,
    // and duplicates will do nothing since the active flag is cleared on the first run.
    private Object closeLock = new Object();

    public HttpStreamSession(ChannelHandlerContext ctx, String sessionId, HttpRequest req)
    {
        super(ctx, sessionId);
        ctx.setAttachment(this);
        primaryContext = ctx;
        // messageBuffer is also used as its own lock for adds, drains and requeues.
        messageBuffer = new LinkedList<String>();
        sendQueue = new SendQueue(this);
        stats = new ChannelStats(this);
        currentChannel = ctx.getChannel();
        request = req;
        monitor = new SessionMonitor(this);
    }

    /** Opens the backend connection the session relays to. */
    public ChannelFuture connect(String host, int port) {
        OutboundHandler handler = new OutboundHandler(this);
        ChannelFuture f = handler.connect(host, port);
        channel = f.getChannel();
        keepAlive = KeepAliveTimer.schedule(this, 20000L);
        keepAliveActive = true;
        return f;
    }

    @Override
    public Channel getBackendChannel() {
        return channel;
    }

    @Override
    public int queueSize() {
        synchronized (messageBuffer) {
            return messageBuffer.size();
        }
    }

    /** Messages waiting for a poll. */
    public int pendingCount() {
        return queueSize();
    }

    /** After removal: stops the senders and the keep-alive and closes the backend connection. */
    @Override
    public void markFinished() {
        sendQueue.stopped = true;
        pause();
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
        super.markFinished();
    }

    public SendQueue sendQueue = null;

    public ChannelStats stats = null;
    public LinkedList<ChannelBuffer> pendingBuffers = null;
    public List<String> messageBuffer;

    protected Object stateLock = new Object();
    // locked when primary/secondary/lastContext are assigned
    public Channel channel = null;

    /**
     * Runs under stateLock so contexts can't be swapped midway. ready ends false, so
     * appendAndFlush won't start a send until something sets it again.
     */
    public final void closeAllChannels() {
        synchronized (stateLock) {
            if (tertiaryCtx != null && tertiaryCtx.getChannel().isOpen())
                tertiaryCtx.getChannel().close();
            if (primaryContext != null && primaryContext.getChannel().isOpen())
                primaryContext.getChannel().close();
            if (secondaryContext != null && secondaryContext.getChannel().isOpen())
                secondaryContext.getChannel().close();
            if (lastContext != null && lastContext.getChannel().isOpen())
                lastContext.getChannel().close();

            ready = false;
        }
    }

    public final void resumeSending() {
        // Reads are turned back on only while fewer than 50000 messages are pending. At 50000 or
        // more, the channel's readable state is left untouched.
        if (keepAlive != null && channel.isOpen()) {
            // reopen the connection.
            if (stats.pendingBytes < 50000)
                ChannelUtils.setReadable(channel, true, ioLock);
        }

        // ready is set even when reads were not re-enabled, so the next appendAndFlush may send.
        synchronized (stateLock) {
            ready = true;
        }

        if (sendQueue != null && stats != null)
        {
            sendQueue.start();
            stats.start();
        }
    }

    final public void attachChannel(ChannelHandlerContext c, HttpRequest req)
    {
        // Active and primary context, request and channel change together, so readers holding
        // stateLock never see a mixed set.
        synchronized (stateLock) {
            tertiaryCtx = c;
            primaryContext = c;
            lastContext = c;
            request = req;
            this.currentChannel = c.getChannel();
        }

        if (monitor != null)
            monitor.update(this);
        if (sendQueue != null)
            sendQueue.attach(this);
    }

    final public void retryWithMessage(String m) {
        synchronized (stateLock) {
            // retrying enables the keep-alive dummy messages in sendKeepAlivePing.
            retrying = true;
        }
        appendAndFlush(m, false);
        if (stats.running) {
            // try sleeping and then testing connection and verify
            try {
                // Short pause before rechecking the outbound connection. An interrupt is swallowed
                // and the check runs early.
                Thread.sleep(50);
            } catch (Exception ex) {
            }
            // reopen the connection.
            if (keepAlive != null && channel.isOpen()) {
                if (stats.pendingBytes < 50000) {
                    Logger.log("Outbound still connected, restored connection!");
                    ChannelUtils.setReadable(channel, true, ioLock);
                }
            }
            // always restart the timers
            sendQueue.start();
            stats.start();
        }
    }

    /**
     * With forceSend false, an empty buffer only rechecks the active channel and restarts the
     * timers; otherwise it yields to a send already in progress. With forceSend true, ready must
     * already be set. Both paths clear ready before draining.
     */
    private void flushBuffered(boolean forceSend, boolean isResumingFromBuffered) {
        synchronized (bufferLock) {
            // special flush command
            if (!forceSend) {
                // this should return and ignore if it's not new messages
                if (messageBuffer.isEmpty()) {
                    // check if the outbound socket just opened, and kick back off the send if true
                    synchronized (stateLock) {
                        // An empty buffer is the flush-pending signal; ready then reflects whether
                        // tertiaryCtx can take a write.
                        if (tertiaryCtx != null && tertiaryCtx.getChannel().isOpen()) {
                            ready = true;
                        } else {
                            ready = false;
                            return;
                        }
                    }
                    sendQueue.start();
                    stats.start();
                    return;
                } else {
                    synchronized (stateLock) {
                        if (sending) {
                            // abort
                            return;
                        } else {
                            ready = false;
                        }
                    }
                }
            } else {
                // make sure the request was set up OK
                synchronized (stateLock) {
                    if (!ready || messageBuffer.isEmpty())
                        return;
                    else if (sending)
                        return;
                    ready = false;
                }
            }

            // All buffered items go out concatenated as one response body, e.g. ["a;","b;"] sends
            // "a;b;".
            StringBuilder m = new StringBuilder();
            synchronized (messageBuffer) {
                for (String item : messageBuffer) {
                    m.append(item);
                }
                messageBuffer.clear();
            }

            sendBufferedResponse(m.toString());
        }
    }

    /**
     * Returns true only once a write is issued on the primary channel; delivery is not awaited,
     * but a write that fails later puts m back at the head of messageBuffer. Every false return
     * after sending is set passes through requeueBuffered, which clears sending again.
     */
    private boolean sendBufferedResponse(String m) {
        synchronized (stateLock) {
            // don't send if the session was closed
            if (!active)
                return false;
            // Bodies shorter than 3 chars get a dummy call appended: "" becomes "W.dummy();", "ab"
            // becomes "abW.dummy();".
            if (m.length() < 3)
                m += "W.dummy();"; // pad short payloads with a dummy call
            sending = true;
        }

        HttpRequest r = null;
        try {
            // The primary channel's attachment holds the pending request. A null context or
            // attachment leaves r null and falls through to the secondary check.
            r = (HttpRequest)(primaryContext.getChannel().getAttachment());
        }
        catch (Exception ex2) {
            // wait and see if maybe we'll find it on the other channel?
        }

        // find the current active request object
        // favor the primary so that the secondary can act as a scratch device
        if (r != null) {
            // Only a pending GET can carry the reply. Clearing the attachment consumes it, so the
            // next flush won't find the same request.
            if (r.getMethod() == HttpMethod.GET) {
                // clear the attachment
                try {
                    primaryContext.getChannel().setAttachment(null);
                } catch (Exception ex3) {
                }
            } else {
                // the primary has failed; requeue the messages for later use.
                requeueBuffered(m);
                // clean up the channel if it's still open and we ran into an error
                if (primaryContext != null && primaryContext.getChannel().isConnected())
                    primaryContext.getChannel().close();
                synchronized (stateLock) {
                    ready = false;
                }
                return false;
            }
        } else {
            // see if we still have the secondary.
            HttpRequest r2 = null;
            try {
                r2 = (HttpRequest)(secondaryContext.getChannel().getAttachment());
            }
            catch (Exception ex3) {
            }

            // Without a usable primary request nothing is sent on any branch; the payload is
            // requeued in each.
            if (r2 == null) {
                // it's been taken. close both channels.
                requeueBuffered(m);
                closeAllChannels();
                return false;
            } else {
                if (r2.getMethod() != HttpMethod.GET) {
                    // the secondary is the scratch/verify device, it can't go away.
                    requeueBuffered(m);
                    synchronized (stateLock) {
                        ready = false;
                    }
                    return false;
                } else {
                    // the secondary has been stolen. close both channels.
                    requeueBuffered(m);
                    closeAllChannels();
                    return false;
                }
            }
        }

        ChannelHandlerContext ctx = primaryContext;
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        // The reply keeps the connection alive only if the request asked for it.
        boolean closeAfterWrite = !HttpHeaders.isKeepAlive(r);

        response.headers().add("Content-Type", "text/plain; charset=UTF-8");

        // add the session cookie if it was set up
        ChannelUtils.addCorsHeaders(r, ctx, response);
        // set cors
        response.headers().add("Access-Control-Allow-Credentials", "true");
        HttpHeaders.setKeepAlive(response, !closeAfterWrite);
        // set the contents
        response.setContent(ChannelBuffers.copiedBuffer(m, CharsetUtil.UTF_8));
        // set content-length
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        boolean gotChannel = true;
        Channel outSock = null;
        // lastContext is recorded because keep-alive pings, isBackpressured and isReadyToSend all
        // test its channel.
        synchronized (stateLock) {
            try {
                outSock = ctx.getChannel();
                lastContext = ctx;
            } catch (Exception ex4) {
                gotChannel = false;
            }

            if (!gotChannel) {
                // shouldn't get here
                Logger.log("Send error getting channel");
                synchronized (stateLock) {
                    ready = false;
                }
                requeueBuffered(m);
                return false;
            }
        }

        if (outSock.isOpen()) {
            try {
                lastResponse = response.toString();
                // Takes only messageBuffer's lock: a thread that closes this channel may hold
                // stateLock.
                final String sent = m;
                ChannelFutureListener requeueOnFailure = new ChannelFutureListener() {
                    public void operationComplete(ChannelFuture future) {
                        if (!future.isSuccess() && !sent.equals("W.dummy();")) {
                            synchronized (messageBuffer) {
                                messageBuffer.add(0, sent);
                            }
                        }
                    }
                };
                if (!closeAfterWrite) {
                    outSock.write(response).addListener(requeueOnFailure);
                } else {
                    // The channel closes once this write completes, so ready is cleared until a
                    // new request arrives.
                    ChannelFuture ws = outSock.write(response);
                    ws.addListener(requeueOnFailure);
                    ws.addListener(ChannelFutureListener.CLOSE);
                    synchronized (stateLock) {
                        ready = false;
                    }
                }
            } catch (Exception socketEx) {
                synchronized (stateLock) {
                    ready = false;
                }
                requeueBuffered(m);
                if (outSock.isConnected()) {
                    try {
                        outSock.close();
                    } catch (Exception ex2) {
                    }
                }
                return false;
            }
            // sending is cleared only after the write was issued; a later flush may now proceed.
            synchronized (stateLock) {
                sending = false;
            }
            return true;
        }
        else
        {
            // connection has been closed. so requeue the buffered messages.
            synchronized (stateLock) {
                ready = false;
            }
            requeueBuffered(m);
            if (outSock.isConnected()) {
                try {
                    outSock.close();
                }
                catch (Exception ex5) {
                }
            }
            return false;
        }
    }

    private void requeueBuffered(String m) {
        // The bare padding payload is dropped rather than requeued; only sending is cleared.
        if (m.equals("W.dummy();")) {
            synchronized (stateLock) {
                sending = false;
            }
            return;
        }
        // For example, m "A" with buffer ["B","C"] leaves ["ABC"]. An empty result adds nothing.
        synchronized (messageBuffer) {
            // put the failed payload in front of anything queued since, as a single entry
            StringBuilder sb = new StringBuilder();
            for (String q : messageBuffer) {
                sb.append(q);
            }
            messageBuffer.clear();
            String x = m + sb.toString();
            if (x.length() > 0)
            {
                messageBuffer.add(x);
            }
        }

        synchronized (stateLock) {
            sending = false;
        }
    }

    /**
     * Writes c as a one-off reply that always closes the connection afterwards. It goes out on
     * tertiaryCtx; the passed context only has its attachment cleared. A successful write sets
     * retrying, enabling keep-alive pings.
     */
    final public void writeExtraResponse(HttpRequest r, String c, ChannelHandlerContext ctx) {
        ctx.getChannel().setAttachment(null);

        synchronized (stateLock) {
            ready = false;
            request = r;
        }

        // this is designed to create a temporary reply over the middle of any existing/incoming data operation on the give channel pair.
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        response.headers().add("Content-Type", "text/plain; charset=UTF-8");
        // add the session cookie if it was set up
        ChannelUtils.addCorsHeaders(r, tertiaryCtx, response);
        // set cors
        response.headers().add("Access-Control-Allow-Credentials", "true");
        // close the connection after this response
        HttpHeaders.setKeepAlive(response, false);
        // set the contents
        response.setContent(ChannelBuffers.copiedBuffer(c, CharsetUtil.UTF_8));
        // set content-length
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        boolean gotChannel = true;
        Channel outSock = null;
        synchronized (stateLock) {
            try {
                outSock = tertiaryCtx.getChannel();
                lastContext = tertiaryCtx;
            } catch (Exception ex4) {
                gotChannel = false;
            }

            if (!gotChannel) {
                // shouldn't get here
                Logger.log("Send extra error getting channel");
                synchronized (stateLock) {
                    ready = false;
                }
                // On failure c is requeued like a normal payload and goes out with the next
                // buffered send.
                requeueBuffered(c);
                return;
            }
        }

        if (outSock.isOpen()) {
            try {
                lastResponse = response.toString();
                ChannelFuture ws = outSock.write(response);
                ws.addListener(ChannelFutureListener.CLOSE);
                synchronized (stateLock) {
                    ready = false;
                }
            } catch (Exception socketEx) {
                Logger.log("ERROR WHILE WRITING: " + lastResponse);
                synchronized (stateLock) {
                    ready = false;
                }
                requeueBuffered(c);
                return;
            }
            synchronized (stateLock) {
                retrying = true;
            }
        }
        else
        {
            // connection has been closed. so requeue the buffered messages.
            synchronized (stateLock) {
                ready = false;
            }
            requeueBuffered(c);
            if (outSock.isConnected()) {
                try {
                    outSock.close();
                }
                catch (Exception ex5) {
                }
            }
        }
    }

    //
    // entry point for outgoing messages.
    //
    @Override
    final public void appendAndFlush(String a, boolean isResumingFromBuffered){
        boolean send = false;
        synchronized (messageBuffer) {
            // flush pending flag is sent in as a blank message with an empty string
            if (a.length() > 0)
                messageBuffer.add(a);
        }

        synchronized (stateLock) {
            send = ready;
            ready = false;
        }

        if (send) {
            flushBuffered(false, isResumingFromBuffered);
        }
    }

    @Override
    final public ChannelFuture encodeBuffer(ChannelBuffer payload)
    {
        return null;
    }

    @Override
    final public ChannelBuffer encodeBytes(byte[] payload, String descTag)
    {
        return null;
    }

    @Override
    final public ChannelBuffer encodeByteChunks(byte[][] payload, String descTag)
    {
        return null;
    }


    @Override
    final public void close2() {
        synchronized (closeLock) {
            if (keepAlive != null && keepAliveActive)
                keepAlive.cancel();

            Channel c1 = null;
            Channel c2 = null;

            synchronized (stateLock) {
                // prevent duplicate close handling, close can be triggered from several places
                if (!active)
                    return;
                else
                    active = false;
            }

            // A context is nulled only if its channel could be read; the channels themselves are
            // not closed here.
            try {
                c1 = primaryContext.getChannel();
            } catch (Exception ex) {
            }
            try {
                c2 = secondaryContext.getChannel();
            } catch (Exception ex) {
            }

            if (c1 != null)
                primaryContext = null;
            if (c2 != null)
                secondaryContext = null;

            if (scheduledTask != null)
            {
                scheduledTask.cancel();
                scheduledTask = null;
            }

            synchronized (messageBuffer) {
                messageBuffer.clear();
            }

            WebSocketServerHandler.removeSession(this);
            finishClose();
        }
    }

    public Object ioLock = new Object();

    /**
     * Stops the timers and cancels keep-alive and the scheduled task. Channels and ready are
     * untouched; resumeSending restarts the queue and stats.
     */
    public void pause() {
        if (sendQueue != null)
        {
            sendQueue.stop();
        }
        if (stats != null) {
            stats.stop();
        }
        if (keepAlive != null)
        {
            keepAlive.cancel();
        }
        if (scheduledTask != null)
        {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    @Override
    final public void handleBatch(final Object[] dataBytes, final int[] frameNums, final String[] dividers, final int msgCount, final String frameHeader, boolean commandCall)
    {

    }

    public boolean keepAliveActive = false;
    public boolean closing = false;
    public KeepAliveTimer keepAlive = null;
    public int counter = 0;
    // set after a retry, an extra response or a new poll; enables keep-alive dummy messages
    public boolean retrying = false;
    // set while the session may send on its current outbound channel
    public boolean ready = false;
    public boolean suspended = false;

    /**
     * Acts only while retrying. With the last outbound channel down, it clears retrying and turns
     * reads off. Otherwise it queues a dummy call and force-flushes, which sends only if ready is
     * set.
     */
    final public void sendKeepAlivePing() {
        if (retrying) {
            if (lastContext == null || !lastContext.getChannel().isOpen()) {
                // the outbound channel is not up, don't even try it. re-up the connections instead.
                synchronized (stateLock) {
                    retrying = false;
                }
                ChannelUtils.setReadable(channel, false, ioLock);
                try {
                    ChannelUtils.setReadable(lastContext.getChannel(), false, ioLock);
                } catch (Exception ex4) {
                }
            } else {
                try {
                    synchronized (messageBuffer) {
                        messageBuffer.add("W.dummy();");
                    }
                    flushBuffered(true, false);
                } catch (Exception rex) {
                }
            }
        }
    }

    @Override
    final public void enqueueMessage(String s) {
        try {
            // Exceptions from enqueue are swallowed; callers get no signal.
            sendQueue.enqueue(s);
        }
        catch (Exception ex) {
        }
    }

    @Override
    final public ChannelHandlerContext getLastContext() {
        return lastContext;
    }

    /**
     * True only when the last outbound channel is open, not writable, and ready is set. A null
     * lastContext yields false.
     */
    @Override
    final public boolean isBackpressured() {
        boolean isReady = false;
        synchronized (stateLock) {
            isReady = ready;
        }

        try {
            if (lastContext.getChannel().isOpen() && !lastContext.getChannel().isWritable() && isReady)
                return true;
        }
        catch (Exception ex) {
        }

        return false;
    }

    /**
     * True when ready is set and the last outbound channel is open. A null lastContext yields
     * false.
     */
    @Override
    final public boolean isReadyToSend() {
        boolean isReady = false;
        synchronized (stateLock) {
            isReady = ready;
        }

        try {
            if (lastContext.getChannel().isOpen() && isReady)
                return true;
        }
        catch (Exception ex) {
        }

        return false;
    }
}
