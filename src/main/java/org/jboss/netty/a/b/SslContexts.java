package org.jboss.netty.a.b;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.Logger;
import com.selranex.socketjw.NSIOServer;

/**
 * SSL contexts of the gateway: server() the server context from cert.jks (a_2), client() and
 * clientWithKey() client contexts for relays to TLS targets. Backend certificates are not checked:
 * targets are the ones configured for the gateway, often with self-signed certificates.
 */
public final class SslContexts
{
  private static final Object lock = new Object();
  private static SSLContext server = null;
  private static SSLContext client = null;
  private static SSLContext clientWithKey = null;

  private static final TrustManager[] trustAll = new TrustManager[] { new X509TrustManager()
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  } };

  /** Server context from cert.jks, built on first use; null (logged) without a usable key. */
  public static SSLContext server()
  {
    synchronized (lock)
    {
      if (server == null)
      {
        KeyManager[] keys = keyManagers();
        if (keys == null)
          return null;
        try
        {
          SSLContext ctx = SSLContext.getInstance("TLS");
          ctx.init(keys, null, null);
          server = ctx;
        }
        catch (Exception e)
        {
          Logger.log("SSL context failed: " + e);
        }
      }
      return server;
    }
  }

  /** Sets the server context; null drops it so the next server() builds it again from a_2. */
  public static void setServer(Object context)
  {
    synchronized (lock)
    {
      server = (SSLContext)context;
    }
  }

  /** Client context without a client certificate. */
  public static SSLContext client()
  {
    synchronized (lock)
    {
      if (client == null)
        client = clientContext(null);
      return client;
    }
  }

  /** Client context that offers the gateway's certificate (cert.jks) to the target. */
  public static SSLContext clientWithKey()
  {
    synchronized (lock)
    {
      if (clientWithKey == null)
      {
        KeyManager[] keys = keyManagers();
        if (keys == null)
          return null;
        clientWithKey = clientContext(keys);
      }
      return clientWithKey;
    }
  }

  /** Lock held while the TLS engine settings are first worked out. */
  public static Object lock()
  {
    return lock;
  }

  /**
   * Reads cert.jks from the base folder again and drops the contexts built from the old one, unless
   * the new one cannot be opened.
   */
  public static void reload()
  {
    String path = NSIOServer.getBaseDir() + "cert.jks";
    if (!new File(path).exists())
    {
      Logger.log("cert.jks not found for reload: " + path);
      return;
    }
    try
    {
      byte[] b = NSIOServer.readFileBytes(path);
      short[] keyData = new short[b.length];
      for (int i = 0; i < b.length; i++)
        keyData[i] = b[i];
      synchronized (NSIOServer.cacheLock)
      {
        // a keystore that cannot be opened leaves the working contexts in use
        if (keyManagers(b, a_2.a, a_2.b) == null)
        {
          Logger.log("cert.jks could not be opened, wrong key or store password? The old key stays in use.");
          return;
        }
        a_2.c = keyData;
      }
    }
    catch (Exception e)
    {
      Logger.log("Error while reading cert.jks: " + e.getMessage());
      return;
    }
    synchronized (lock)
    {
      server = null;
      clientWithKey = null;
    }
    if (server() != null)
      Logger.log("Key reloaded from cert.jks");
  }

  private static SSLContext clientContext(KeyManager[] keys)
  {
    try
    {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(keys, trustAll, null);
      return ctx;
    }
    catch (Exception e)
    {
      Logger.log("Client SSL context failed: " + e);
      return null;
    }
  }

  private static KeyManager[] keyManagers()
  {
    short[] data;
    String keyPass;
    String storePass;
    synchronized (NSIOServer.cacheLock)
    {
      data = a_2.c;
      keyPass = a_2.a;
      storePass = a_2.b;
    }
    if (data == null || data.length == 0)
    {
      Logger.log("No TLS key: cert.jks missing in " + NSIOServer.getBaseDir());
      return null;
    }
    byte[] b = new byte[data.length];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)data[i];
    KeyManager[] keys = keyManagers(b, keyPass, storePass);
    if (keys == null)
      Logger.log("cert.jks could not be opened, wrong key or store password?");
    return keys;
  }

  /** Key managers of a JKS or PKCS12 keystore, null when it cannot be opened. */
  static KeyManager[] keyManagers(byte[] b, String keyPass, String storePass)
  {
    String[] types = { "JKS", "PKCS12" };
    for (int i = 0; i < types.length; i++)
    {
      try
      {
        KeyStore ks = KeyStore.getInstance(types[i]);
        ks.load(new ByteArrayInputStream(b), storePass.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyPass.toCharArray());
        return kmf.getKeyManagers();
      }
      catch (Exception e)
      {
      }
    }
    return null;
  }
}
