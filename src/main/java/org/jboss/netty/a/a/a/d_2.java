package org.jboss.netty.a.a.a;

import org.jboss.netty.transfer.ProtocolSniffHandler;

/**
 * End marker "(#)" of the client-info record a front node sends first.
 */
public final class d_2
{
  public static final byte[] a = ProtocolSniffHandler.END_MARKER;
}
