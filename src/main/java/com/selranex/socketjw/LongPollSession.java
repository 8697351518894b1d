/*
 * Runs an HTTP long-poll session. Outgoing text waits in pendingMessages, and each held poll
 * request is answered with one queued message. enqueue adds text, splitting long messages into
 * ';'-terminated chunks. If a poll was being held (responsePending), enqueue calls drainQueue,
 * which either holds the poll when the queue is empty or pops the head and passes it to
 * sendMessage. sendMessage answers on primaryCtx's channel and needs that channel's attachment to
 * be the poll's HttpRequest; its failure paths put the message back at the head. stateLock guards
 * the flags and context fields, the queue's own monitor guards the queue, and closeChannels,
 * resetSession and dispose tear down the channels.
 */
package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.LinkedList;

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

public final class LongPollSession extends AbstractSession {

    /**
     * Guards responsePending, sending, request and the context fields; the methods below hold it
     * only for short sections and never while holding the queue's lock, apart from resetSession's
     * final wait.
     */
    protected Object stateLock = new Object();

    private volatile boolean stoppedFlag = false;
    private volatile boolean closedFlag = false;

    /**
     * Time of the last reset that actually ran; it starts at construction, so a non-forced
     * resetSession within 3500 ms of creating the session returns at once.
     */
    private volatile long lastPollTime = System.currentTimeMillis();

    public boolean flushingFlag = false;
    public boolean autoFlush = true;

    private LinkedList<String> pendingMessages;
    private HttpRequest request;

    /**
     * True while a poll request is held open with nothing to send. drainQueue sets it on an empty
     * queue, and enqueue reads and clears it to decide whether to drain.
     */
    private volatile boolean responsePending = false;

    /**
     * primaryCtx is the context sendMessage answers on; lastCtx is the context most recently
     * written to, and it is what getOutputContext, isWritableNow and isActive inspect.
     */
    public ChannelHandlerContext primaryCtx = null;
    public ChannelHandlerContext secondaryCtx = null;
    public ChannelHandlerContext lastCtx = null;

    /**
     * pollAgain only increments this on its first call and forces a drain on every later call.
     */
    private int reinitCount = 0;

    private Object unusedLock = new Object();
    private Object pollLock = new Object();
    private Object cleanupLock = new Object();
    private Object closeLock = new Object();

    /**
     * Closes whichever of the four contexts' channels are still open, all under stateLock, and
     * clears responsePending because no held poll is left to answer. The context fields stay set,
     * so later isOpen checks on them see closed channels.
     */
    public final void closeChannels() {
        synchronized (stateLock) {
            if (tertiaryCtx != null) {
                if (tertiaryCtx.getChannel().isOpen()) {
                    tertiaryCtx.getChannel().close();
                }
            }
            if (primaryCtx != null) {
                if (primaryCtx.getChannel().isOpen()) {
                    primaryCtx.getChannel().close();
                }
            }
            if (secondaryCtx != null) {
                if (secondaryCtx.getChannel().isOpen()) {
                    secondaryCtx.getChannel().close();
                }
            }

            if (lastCtx != null) {
                if (lastCtx.getChannel().isOpen()) {
                    lastCtx.getChannel().close();
                }
            }
            responsePending = false;
        }
    }

    /**
     * The queue starts with one filler entry, so the first poll is answered at once instead of
     * being held.
     */
    public LongPollSession(ChannelHandlerContext ctx, String sessionId, HttpRequest req) {
        super(ctx, sessionId);

        primaryCtx = ctx;
        // The creating context becomes primaryCtx and carries this session as its context
        // attachment; sendMessage instead reads the channel's attachment for the request.
        primaryCtx.setAttachment(this);

        monitor = new SessionMonitor(this);
        pendingMessages = new LinkedList<String>();
        pendingMessages.add("W.dummy();");
        request = req;
    }

    @Override
    public final int queueSize() {
        synchronized (pendingMessages) {
            return pendingMessages.size();
        }
    }

    public final void clearQueue() {
        synchronized (pendingMessages) {
            if (!pendingMessages.isEmpty()) {
                pendingMessages.clear();
            }
        }
    }

    /**
     * Points both tertiaryCtx and primaryCtx at a newly arrived poll, so drainQueue's open check
     * and sendMessage's write both use it. The monitor is updated after stateLock is released.
     */
    public final void bindChannel(ChannelHandlerContext ctx, HttpRequest req) {
        synchronized (stateLock) {
            tertiaryCtx = ctx;
            primaryCtx = ctx;
            request = req;
        }
        if (monitor != null) {
            monitor.update(this);
        }
    }

    /**
     * pollLock serialises drains, and each call sends at most one message. An unforced call holds
     * the poll when the queue is empty, or skips while a send is in flight. A forced call proceeds
     * only when a poll is already held and the queue has data.
     */
    public final void drainQueue(boolean forced, boolean fromMonitor) {

        synchronized (pollLock) {
            if (!forced) {

                if (pendingMessages.isEmpty()) {
                    // Nothing to send: keep the poll request open until a message arrives
                    synchronized (stateLock) {
                        // With no open poll channel there is nothing to hold, so the flag is
                        // cleared and the call ends.
                        if (tertiaryCtx == null || !tertiaryCtx.getChannel().isOpen()) {
                            responsePending = false;
                            return;
                        }
                        responsePending = true;
                    }
                    try {
                        // Failures from the state notification are swallowed, so holding a poll
                        // never throws to the enqueuing caller.
                        protocolHandler.notifyState(2);
                    } catch (Exception ne) {
                    }
                    return;
                } else {
                    synchronized (stateLock) {
                        // sending stays true from sendMessage until its write is issued or the
                        // message is requeued; returning here leaves the message queued for a
                        // later drain.
                        if (sending) {
                            return;
                        }
                        responsePending = false;
                    }
                }
            } else {
                synchronized (stateLock) {
                    // Forced drains (from pollAgain) only answer a poll that is already held.
                    if (responsePending == false || pendingMessages.isEmpty()) {
                        return;
                    }
                    if (sending) {
                        return;
                    }
                    responsePending = false;
                }
            }

            String strMessage;

            synchronized (pendingMessages) {
                strMessage = pendingMessages.poll();
            }
            // null when the queue was cleared since the emptiness check
            if (strMessage != null) {
                sendMessage(strMessage);
            }
        }
    }

    /**
     * Returns true only when the response write was issued. Every failure path requeues the
     * message, which also clears sending; a write that fails after the return puts the message
     * back at the head of the queue.
     */
    private boolean sendMessage(String strMessage) {
        HttpRequest oldRequest = null;
        Channel channel = null;

        synchronized (stateLock) {
            // An inactive session returns before sending is set, and the message, already removed
            // from the queue, is not requeued.
            if (active == false) {
                return false;
            }
            int len = strMessage.length();
            // Pad very short payloads with a no-op call
            if (len < 3) {
                strMessage = strMessage + "W.dummy();";
            }
            sending = true;
        }

        try {
            // Any exception here, such as a null primaryCtx, leaves oldRequest null and routes to
            // the branch that checks secondaryCtx.
            oldRequest = (HttpRequest) primaryCtx.getChannel().getAttachment();
        } catch (Exception e) {
        }

        if (oldRequest != null) {
            // Only GET polls are answered with data; any other method closes all channels and
            // requeues the message.
            if (oldRequest.getMethod() != HttpMethod.GET) {
                this.closeChannels();
                requeueMessage(strMessage);
                return false;
            }

            try {
                // Clearing the attachment marks this poll as answered, so a second send on the
                // same channel finds no request and takes the other branch.
                primaryCtx.getChannel().setAttachment(null);
            } catch (Exception e) {
            }

            ChannelHandlerContext ctx = primaryCtx;

            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            // The response keeps the connection alive only if the request asked for it.
            boolean keepAlive = HttpHeaders.isKeepAlive(oldRequest);
            response.headers().add("Content-Type", "text/plain; charset=UTF-8");

            ChannelUtils.addCorsHeaders(oldRequest, ctx, response);

            response.headers().add("Access-Control-Allow-Credentials", "true");
            HttpHeaders.setKeepAlive(response, keepAlive);
            response.setContent(ChannelBuffers.copiedBuffer(strMessage, CharsetUtil.UTF_8));
            // Content-Length counts the UTF-8 bytes, not the chars; for example "é" is one char
            // but two bytes.
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());

            synchronized (stateLock) {
                try {
                    channel = ctx.getChannel();
                    // From here lastCtx is the answered context, which isWritableNow and isActive
                    // then inspect.
                    lastCtx = ctx;
                } catch (Exception e) {
                    Logger.log("Send error getting channel");
                    synchronized (stateLock) {
                        responsePending = false;
                    }
                    requeueMessage(strMessage);
                    return false;
                }
            }

            if (channel.isOpen()) {
                try {
                    // Kept as text so the catch block can log what failed to write.
                    lastResponse = response.toString();

                    // Takes only the queue's lock: a thread that closes this channel may hold
                    // stateLock.
                    final String sent = strMessage;
                    ChannelFutureListener requeueOnFailure = new ChannelFutureListener() {
                        public void operationComplete(ChannelFuture future) {
                            // A filler message is never put back, matching requeueMessage.
                            if (!future.isSuccess() && !sent.equals("W.dummy();")) {
                                synchronized (pendingMessages) {
                                    pendingMessages.addFirst(sent);
                                }
                            }
                        }
                    };
                    // With keep-alive the connection stays open for the next poll and
                    // responsePending is left as is; otherwise the channel closes after the write
                    // and the flag is cleared.
                    if (keepAlive) {
                        channel.write(response).addListener(requeueOnFailure);
                    } else {
                        ChannelFuture future = channel.write(response);
                        future.addListener(requeueOnFailure);
                        future.addListener(ChannelFutureListener.CLOSE);
                        synchronized (stateLock) {
                            responsePending = false;
                        }
                    }
                } catch (Exception e) {
                    Logger.log("ERROR WHILE WRITING: " + lastResponse);
                    synchronized (stateLock) {
                        responsePending = false;
                    }
                    requeueMessage(strMessage);
                    if (channel.isConnected()) {
                        try {
                            channel.close();
                        } catch (Exception ce) {
                        }
                    }
                    return false;
                }

                synchronized (stateLock) {
                    // Cleared only after the write is issued, which lets the next drainQueue send.
                    sending = false;
                }
                return true;

            } else {
                synchronized (stateLock) {
                    responsePending = false;
                }
                requeueMessage(strMessage);
                if (channel.isConnected()) {
                    try {
                        channel.close();
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        } else {
            // Without a request on primaryCtx's channel, secondaryCtx's attachment is checked.
            // Every outcome of this branch closes all channels, requeues the message and returns
            // false.
            oldRequest = null;
            try {
                oldRequest = (HttpRequest) secondaryCtx.getChannel().getAttachment();
            } catch (Exception e) {
            }

            if (oldRequest == null) {
                this.closeChannels();
                requeueMessage(strMessage);
                return false;
            }

            if (oldRequest.getMethod() != HttpMethod.GET) {
                this.closeChannels();
                requeueMessage(strMessage);
                return false;
            }

            this.closeChannels();
            requeueMessage(strMessage);
            return false;
        }
    }

    /**
     * Puts the message back at the head so queue order is kept, except for the filler, which is
     * dropped. Either way sending is cleared, and the queue lock is released before stateLock is
     * taken.
     */
    private void requeueMessage(String strMessage) {

        if (strMessage.equals("W.dummy();")) {
            synchronized (stateLock) {
                sending = false;
            }
            return;
        }

        synchronized (pendingMessages) {
            pendingMessages.addFirst(strMessage);
        }
        synchronized (stateLock) {
            sending = false;
        }
    }

    /**
     * Always answers on tertiaryCtx and closes the connection after the write. ctx is used only to
     * clear its attachment.
     */
    public final void sendAndClose(HttpRequest req, String strMessage, ChannelHandlerContext ctx) {

        // Clearing the attachment marks the request on ctx's channel as answered.
        ctx.getChannel().setAttachment(null);

        synchronized (stateLock) {
            responsePending = false;
            request = req;
        }
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        response.headers().add("Content-Type", "text/plain; charset=UTF-8");
        ChannelUtils.addCorsHeaders(req, tertiaryCtx, response);
        response.headers().add("Access-Control-Allow-Credentials", "true");
        // Keep-alive is always off here, and the write listener closes the channel once the
        // response is flushed.
        HttpHeaders.setKeepAlive(response, false);
        response.setContent(ChannelBuffers.copiedBuffer(strMessage, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());

        Channel channel = null;

        synchronized (stateLock) {
            try {
                channel = tertiaryCtx.getChannel();
                lastCtx = tertiaryCtx;
            } catch (Exception e) {
                synchronized (stateLock) {
                    responsePending = false;
                }
                // A failure to get the channel puts strMessage at the head of the queue, where a
                // later drain can send it.
                requeueMessage(strMessage);
                Logger.log("Send extra error getting channel");
                return;
            }
        }

        if (channel.isOpen()) {
            try {
                lastResponse = response.toString();
                channel.write(response).addListener(ChannelFutureListener.CLOSE);
                synchronized (stateLock) {
                    responsePending = false;
                }
                return;
            } catch (Exception e) {
                Logger.log("ERROR WHILE WRITING: " + lastResponse);
                synchronized (stateLock) {
                    responsePending = false;
                }
                requeueMessage(strMessage);
                if (channel.isConnected()) {
                    try {
                        channel.close();
                    } catch (Exception ce) {
                    }
                }
                return;
            }
        } else {
            synchronized (stateLock) {
                responsePending = false;
            }
            requeueMessage(strMessage);
            if (channel.isConnected()) {
                try {
                    channel.close();
                } catch (Exception e) {
                }
            }
            return;
        }

    }

    /**
     * Example with maxChunkLength 10: "a=1;b=2;c=333;" (14 chars) splits into a=1, b=2, c=333.
     * "a=1;" (4) and "a=1;b=2;" (8) stay below 10 and are carried forward. Adding "c=333;" makes
     * 14, so all three go out as one 14-char chunk. A chunk can therefore exceed the limit,
     * because the statement that crosses it is emitted together with the carried text.
     */
    @Override
    public final void enqueue(String msg, boolean polling) {
        String[] parts;
        String tmpStr = "";
        int partLength = 0;

        int length = msg.length();

        synchronized (pendingMessages) {
            // An empty message enqueues the filler, so a held poll still gets an answer.
            if (length > 0) {
                if (length > maxChunkLength) {
                    // Split at ';' and regroup the statements into chunks below maxChunkLength
                    parts = msg.split(";");
                    int cnt = parts.length;
                    for (int i = 0; i < cnt; i++) {
                        int len = parts[i].length();
                        if (len > 0) {
                            if (!parts[i].endsWith(";")) {
                                parts[i] = parts[i] + ";";
                                len++;
                            }
                            if (partLength > 0) {
                                parts[i] = tmpStr + parts[i];
                                len += partLength;
                            }
                            if (len < maxChunkLength) {
                                tmpStr = parts[i];
                                partLength = len;
                            } else {
                                tmpStr = "";
                                partLength = 0;
                                pendingMessages.add(parts[i]);
                            }
                        }
                    }
                    // Whatever text is still carried below the limit at the end becomes the last
                    // chunk.
                    if (partLength > 0) {
                        pendingMessages.add(tmpStr);
                    }
                } else {
                    pendingMessages.add(msg);
                }
            } else {
                pendingMessages.add("W.dummy();");
            }
        }

        // The flag is read and cleared together, so only one enqueuer drains a given held poll.
        // The drain must be unforced, because a forced drain returns when responsePending is
        // false, and it was just cleared.
        boolean drainNeeded = false;
        synchronized (stateLock) {
            drainNeeded = responsePending;
            responsePending = false;
        }
        if (drainNeeded) {
            drainQueue(false, polling);
        }
    }

    /**
     * Rate-limited: unless force is set, calls within 3500 ms of the last reset return at once.
     * For example, a reset at 0 ms skips a call at 2000 ms but runs one at 3600 ms.
     */
    public final void resetSession(boolean force) {

        synchronized (stateLock) {
            long now = System.currentTimeMillis();
            long timeDelta = now - lastPollTime;
            if (timeDelta < 3500L && !force) {
                return;
            } else {
                lastPollTime = now;
            }

            try {
                // Each context is closed only if it differs from those checked after it, so a
                // channel shared by several fields is closed once, by the last check. Each step
                // swallows its own exceptions, such as a null context, so later steps still run.
                if (!lastCtx.equals(tertiaryCtx) && !lastCtx.equals(primaryCtx) && !lastCtx.equals(secondaryCtx)) {
                    if (lastCtx.getChannel().isConnected()) {
                        lastCtx.getChannel().close();
                    }
                }
            } catch (Exception e) {
            }

            try {
                if (!secondaryCtx.equals(tertiaryCtx) && !secondaryCtx.equals(primaryCtx)) {
                    if (secondaryCtx.getChannel().isConnected()) {
                        secondaryCtx.getChannel().close();
                    }
                }
            } catch (Exception e) {
            }

            try {
                if (!primaryCtx.equals(tertiaryCtx)) {
                    if (primaryCtx.getChannel().isConnected()) {
                        primaryCtx.getChannel().close();
                    }
                }
            } catch (Exception e) {
            }

            try {
                if (tertiaryCtx.getChannel().isConnected()) {
                    tertiaryCtx.getChannel().close();
                }
            } catch (Exception e) {
            }
            // Waits up to 300 ms on the queue's monitor while still holding stateLock, so callers
            // that need stateLock block for that time.
            synchronized (pendingMessages) {
                try {
                    pendingMessages.wait(300);
                } catch (Exception e) {
                }
            }
            Logger.log("Reset objects failed, retry polling!");
            return;
        }
    }

    @Override
    public final void enqueueParts(Object[] dataBytes, int[] frameNums, String[] dividers, int msgCount, String frameHeader, boolean commandCall) {
        String data;
        for (int i = 0; i < msgCount; i++) {
            try {
                data = new String((byte[]) dataBytes[frameNums[i]], "Cp1252");
            } catch (UnsupportedEncodingException e) {
                data = new String((byte[]) dataBytes[frameNums[i]]);
            }
            enqueue(data + dividers[frameNums[i]], commandCall);
        }
        enqueue(frameHeader, commandCall);
    }

    @Override
    public final ChannelBuffer toBuffer(byte[] data, String divider) {
        ChannelBuffer result = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data);
        return result;
    }

    @Override
    public final ChannelBuffer toBufferChain(byte[][] dataChunks, String divider) {
        ChannelBuffer result = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, dataChunks[0]);
        for (int i = 1; i < dataChunks.length; i++) {
            result = ChannelBuffers.wrappedBuffer(result, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, dataChunks[i]));
        }
        return result;
    }

    @Override
    public final ChannelFuture writeBuffer(ChannelBuffer buf) {
        return null;
    }

    /**
     * Stops the monitor and empties the queue under cleanupLock; active and the channels are left
     * unchanged.
     */
    public final void releaseResources() {
        synchronized (cleanupLock) {
            if (monitor != null) {
                monitor.stop();
                monitor = null;
            }
            clearQueue();
        }
    }

    @Override
    public final void dispose() {

        synchronized (closeLock) {
            synchronized (stateLock) {
                if (active == false) {
                    return;
                }
                active = false;
            }

            Channel channel1 = null;
            Channel channel2 = null;

            try {
                channel1 = primaryCtx.getChannel();
            } catch (Exception e) {
            }

            try {
                channel2 = secondaryCtx.getChannel();
            } catch (Exception e) {
            }

            if (channel1 != null) {
                primaryCtx = null;
            }

            if (channel2 != null) {
                secondaryCtx = null;
            }

            if (monitor != null) {
                monitor.stop();
                monitor = null;
            }

            clearQueue();
            WebSocketServerHandler.removeSession(this);
        }
    }

    /**
     * From the second call on, a filler is queued and a forced drain is run, which answers a poll
     * only if one is held. Exceptions are swallowed.
     */
    public final void pollAgain() {
        try {
            if (reinitCount > 0) {
                synchronized (pendingMessages) {
                    pendingMessages.add("W.dummy();");
                }
                drainQueue(true, false);
            } else {
                reinitCount++;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final ChannelHandlerContext getOutputContext() {
        return lastCtx;
    }

    @Override
    public final boolean isWritableNow() {
        boolean pollHeld;
        synchronized (stateLock) {
            pollHeld = responsePending;
        }

        try {
            if (lastCtx.getChannel().isWritable() && lastCtx.getChannel().isOpen() && queueSize() < 2 && pollHeld) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public final boolean isActive() {
        boolean pollHeld = false;
        synchronized (stateLock) {
            pollHeld = responsePending;
        }
        try {
            if (lastCtx.getChannel().isOpen() && pollHeld) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
