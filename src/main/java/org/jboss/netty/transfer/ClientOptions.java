/*
 * Plain holder for a numeric code and a text label, with defaults.
 */
package org.jboss.netty.transfer;

public final class ClientOptions
{
  public int code = 81;
  public String label = "";
}
