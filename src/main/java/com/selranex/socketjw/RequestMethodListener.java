package com.selranex.socketjw;

/**
 * Told the HTTP method that ProtocolDetectHandler recognised ("" when none).
 */
public interface RequestMethodListener {
    public void setRequestMethod(String requestMethod);
}
