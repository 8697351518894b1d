package org.jboss.netty.a.b;

import java.io.File;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import com.Logger;
import com.selranex.socketjw.NSIOServer;

/**
 * Certificate for one host name, chosen by the SNI name of a TLS hello. loadAll() loads the keystores
 * of the multicerts folder in the base folder into NSIOServer.hostCertificates: "<host>.jks" (or .p12,
 * .pfx) serves host, and "_.<domain>.jks" or "*.<domain>.jks" serves "*.<domain>". They open with
 * the passwords of cert.jks (a_2).
 */
public final class HostCertificate
{
  private final String host;
  private final KeyManager[] keys;
  private SSLContext context = null;

  private HostCertificate(String host, KeyManager[] keys)
  {
    this.host = host;
    this.keys = keys;
  }

  /** Server context with this host's certificate. */
  public synchronized SSLContext context()
  {
    if (context == null)
    {
      try
      {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keys, null, null);
        context = ctx;
      }
      catch (Exception e)
      {
        Logger.log("SSL context failed for " + host + ": " + e);
      }
    }
    return context;
  }

  /** Replaces the entries of hostCertificates with the keystores now in the multicerts folder. */
  public static void loadAll()
  {
    File dir = new File(NSIOServer.getBaseDir() + NSIOServer.certFolder);
    String[] names = dir.list();
    NSIOServer.hostCertificates.clear();
    if (names == null)
      return;
    for (int i = 0; i < names.length; i++)
    {
      String name = names[i];
      String lower = name.toLowerCase();
      int dot = lower.lastIndexOf('.');
      if (dot <= 0 || !(lower.endsWith(".jks") || lower.endsWith(".p12") || lower.endsWith(".pfx")))
        continue;
      String host = lower.substring(0, dot);
      if (host.startsWith("_."))
        host = "*" + host.substring(1);
      try
      {
        byte[] b = NSIOServer.readFileBytes(dir.getPath() + File.separator + name);
        KeyManager[] keys = SslContexts.keyManagers(b, a_2.a, a_2.b);
        if (keys == null)
        {
          Logger.log("Certificate " + name + " could not be opened, wrong password?");
          continue;
        }
        NSIOServer.hostCertificates.put(host, new HostCertificate(host, keys));
        Logger.log("Certificate for " + host + " from " + name);
      }
      catch (Exception e)
      {
        Logger.log("Error while reading " + name + ": " + e.getMessage());
      }
    }
  }
}
