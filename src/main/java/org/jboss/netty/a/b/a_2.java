package org.jboss.netty.a.b;

/**
 * Key material of the gateway's TLS certificate: a key password, b store password (third and
 * fourth start arguments, changed by a cert.jks reload with the old passwords), c the bytes of
 * cert.jks from the base folder, one short per byte. No key is built in: without cert.jks, c
 * stays empty and TLS connections are refused.
 */
public final class a_2
{
  public static String a = "secret";
  public static String b = "secret";
  public static short[] c = new short[0];
}
