package com.selranex.socketjw;

/**
 * Channel attachment wrapped by a front node; WebSocketServerHandler puts the wrapped object back
 * and then also accepts the "/~~" path form.
 */
public final class AttachmentWrapper {
    private final Object attachment;

    public AttachmentWrapper(Object attachment) {
        this.attachment = attachment;
    }

    public Object unwrap() {
        return attachment;
    }
}
