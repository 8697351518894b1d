package com.selranex.socketjw;

/**
 * Value type of WebSocketServerHandler.handlersByName; nothing reads its members.
 */
public final class FileUtils {
}
