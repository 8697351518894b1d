/*
 * Holds the inclusive start and end byte offsets of a range, both -1 by default.
 */
package org.jboss.netty.transfer;

public final class ByteRange
{
  long start = -1L;
  long end = -1L;
}
