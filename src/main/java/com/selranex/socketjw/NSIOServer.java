package com.selranex.socketjw;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.Security;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;

import com.Logger;

public class NSIOServer
{

  public static String disabledSslv3Prefix = "";
  public static volatile int connectionCount = 0;

  // Removes SSLv3 from the JDK's disabled TLS algorithms so it can be used again
  static
  {
    try
    {
      String disabledSslv3 = Security.getProperty("jdk.tls.disabledAlgorithms");
      if (disabledSslv3.indexOf("SSLv3, ") >= 0)
      {
        disabledSslv3 = disabledSslv3.replace("SSLv3, ", "");
        disabledSslv3Prefix = "SSLv3, ";
        connectionCount = 1;
      }
      else if (disabledSslv3.indexOf(", SSLv3") >= 0)
      {
        disabledSslv3 = disabledSslv3.replace(", SSLv3", "");
        disabledSslv3Prefix = "SSLv3, ";
        connectionCount = 1;
      }

      if (connectionCount == 1)
        Security.setProperty("jdk.tls.disabledAlgorithms", disabledSslv3);
    }
    catch (Exception cx)
    {}
  }

  static public Object sessionLock = new Object();
  public static String cgiPath = "/cgi-bin/";
  static public String pcl6Printer = "";
  public static String certFolder = "multicerts";
  public static BufferedImage logoImage;
  private static final Object tlsFileLock = new Object();
  public static final Object cacheLock = new Object();
  private static String installDir = System.getProperty("user.dir");
  static final Object sessionLock2 = new Object();
  protected static final Object ioLock = new Object();
  private static final Object pageLock = new Object();
  private static final Object sslLock = new Object();
  private static final Object rdgLock = new Object();
  private static final Object channelLock = new Object();
  static final Object clientLock = new Object();
  static final Object serverLock = new Object();
  public static final Object configLock = new Object();

  public static Object[] extraArgs = null;
  public static boolean enabled = false;

  public static String copyName = "";
  public static long bytesIn = 0;
  public static long bytesOut = 0;
  public static long bytesTotal = 0;
  public static byte[] buffer = null;
  public static String copyPattern = "%source% %target%";
  public static String label = "";
  public static long connectTimeout = 0;
  public static long idleTimeout = 0;
  public static long readTimeout = 0;
  public static byte[] keyBytes = null;
  public static String movePattern = "%source% %target%";
  public static String folder = "";
  public static long expiryA = 0;
  public static long expiryB = 0;
  public static long expiryC = 0;
  public static byte[] dataBytes = null;
  public static String deletePattern = "%source% %target%";

  public static volatile boolean balanceEnabled = true;
  public static volatile boolean proxyMode = false;
  public static volatile boolean authRequired = true;
  public static volatile boolean hstsOff = true;
  public static volatile HashMap<String, int[]> clientStats = new HashMap<String, int[]>();
  public static volatile boolean lockPrintConverters = true;
  public static volatile boolean compressed = false;
  public static volatile boolean lockedOut = false;
  public static volatile boolean proxyAuth = false;
  public static volatile boolean channelEvalDisabled = false;
  public static volatile boolean logChannelZeroData = false;
  public static volatile boolean browserCompressionDisabled = false;
  public static volatile boolean offscreenCacheDisabled = false;
  public static volatile boolean pollingEnabled = false;
  public static volatile int bufferSizeLimit = 102400;
  public static volatile boolean vncDisabled = false;
  public static volatile String subtitleText = "";
  public static volatile String lockedRemoteApp = "";
  public static volatile boolean flushOnWrite = false;
  public static volatile boolean cgiChunkEncoding = true;
  public static volatile boolean tlsOnly = false;
  public static volatile boolean exitOnError = false;
  public static volatile boolean connectLogEnabled = false;
  public static volatile int logLevel = 2;
  public static volatile boolean noFileListing = false;
  public static volatile boolean proxyOnly = false;
  private static volatile boolean noDelay = false;
  public static volatile boolean throttled = false;
  public static volatile boolean cacheHeaders = true;
  public static volatile boolean etagEnabled = true;
  public static volatile boolean cursorHotspotAdjust = true;
  public static volatile int compressionLevel = 1;
  public static volatile boolean hostCheckDisabled = false;
  public static volatile boolean keepAliveOn = true;
  public static volatile int localSendBuffer = 0;
  public static volatile int localReceiveBuffer = 0;
  public static volatile int remoteSendBuffer = 0;
  public static volatile int remoteReceiveBuffer = 0;
  public static volatile boolean uploadEnabled = true;
  public static volatile boolean authenticated = false;
  public static volatile boolean downloadEnabled = true;
  public static volatile boolean clipboardDisabled = false;
  public static volatile boolean printingDisabled = false;
  public static volatile boolean audioDisabled = false;
  public static volatile int sessionCount = 0;
  public static volatile String statusText = "";
  public static volatile String lastClient = "";
  public static volatile boolean debugMode = false;
  public static volatile boolean traceMode = false;
  public static volatile boolean verboseLog = false;
  public static volatile boolean readOnly = false;
  public static volatile boolean overwriteFiles = true;
  public static volatile String uploadFolder = "";
  public static volatile String blockedExtensions = "|*.exe|";
  public static volatile String allowedExtensions = "";
  public static volatile boolean extensionCheck = true;
  public static volatile boolean hiddenFilesVisible = false;
  public static volatile int maxUploadSize = 5242880;
  public static volatile boolean uploadLimitDisabled = false;
  public static volatile int fileEventTimeout = 5000;
  public static volatile boolean fileEventsEnabled = true;
  public static volatile String fileEventTarget = "";
  public static volatile boolean allowCopy = true;
  public static volatile boolean allowMove = true;
  public static volatile boolean allowDelete = true;
  public static volatile boolean allowExecute = false;
  public static volatile boolean allowRename = true;
  public static volatile boolean allowCreateFolder = true;
  public static volatile long lastModified = 0;
  public static volatile String contentType = "";
  public static volatile long quotaBytes = -1;
  public static volatile long maxLogSize = 52428800;
  public static volatile boolean gzipSkip = false;
  private static volatile boolean shutDownHook = true;
  public static volatile boolean webFileMode = false;
  public static volatile String webFileName = "WebFile";
  public static volatile boolean dropTcpAfterHttp = true;

  public static String socketWord = "socket";
  public static String ioWord = "io";
  public static String socketIoName = "socket.io";
  public static String socketIoCommaName = "socket,io";
  public static char[] socketIoChars = new char[] { 's', 'o', 'c', 'k', 'e', 't', '.', 'i', 'o' };
  public static byte[] socketIoBytes = new byte[] { 115, 111, 99, 107, 101, 116, 46, 105, 111 };
  public static byte[] socketIoCommaBytes = new byte[] { 115, 111, 99, 107, 101, 116, 44, 105, 111 };
  public static byte[] socketIoUnderscoreBytes = new byte[] { 115, 111, 99, 107, 101, 116, 95, 105, 111 };
  public static boolean socketIoEnabled = true;
  private static String serverName = "";
  private static String serverVersion = "";
  public static String productName = "";
  public static String productVersion = "";
  public static double protocolVersion = 1.6;
  public static boolean demoMode = false;
  public static boolean expired = false;
  public static String[] allowedHosts = null;
  static String hostFilter = "";
  protected static String originFilter = "";
  public static int maxFrameSize = 65536;
  public static int chunkSize = 32768;
  public static boolean gatewayMode = false;
  public static boolean bindLocal = false;
  public static boolean bindAny = false;
  public static String bindHost = "";
  public static int connectCount = 0;
  public static boolean relayFlag = false;
  static public Object[] endpointA = new Object[2];
  static private Object[] endpointB = new Object[2];
  public static WebSocketServerHandler sessionManager = null;
  public static long lastSeen = -1;
  public static String lastError = "";
  public static String cachedBaseDir = "";
  public static String renderMode = "software";
  private static String defaultRenderMode = "software";
  public static String rendererName = "";
  public static String rendererOptions = "";
  public static boolean shuttingDown = false;
  public static boolean stopped = false;
  public static boolean paused = false;
  public static boolean maintenanceMode = false;
  public static boolean updatePending = false;
  public static String updateVersion = "";
  public static BufferedImage[] cursorImages = null;
  public static ExecutorService executor = null;
  public static String sslProtocol = "";
  public static String sslCipherSuites = "";
  public static int[] allowedPorts = null;
  public static String httpHost = "127.0.0.1";
  public static int httpPort = 81;
  public static String webHost = "127.0.0.1";
  public static int webPort = 81;
  public static String sshHost = "127.0.0.1";
  public static int sshPort = 22;
  public static String sftpHost = "127.0.0.1";
  public static int sftpPort = 22;
  public static String rdpHost = "127.0.0.1";
  public static int rdpPort = 3389;
  public static int hyperVPort = 2179;
  public static boolean hyperVEnabled = false;
  public static String httpsHost = "127.0.0.1";
  public static int httpsPort = 443;
  public static String vncHost = "127.0.0.1";
  public static int vncPort = 5900;
  private static String policyHost = "127.0.0.1";
  public static int policyPort = 843;
  public static String vpnHost = "127.0.0.1";
  public static int vpnPort = 1194;
  private static Object poolLock = new Object();
  public static int defaultHttpPort = 80;
  public static int defaultHttpsPort = 443;
  public static boolean httpEnabled = true;
  public static boolean tlsNeeded = true;
  private static boolean tlsChecked = false;

  private ServerBootstrap serverBootstrap = null;

  private ExecutorService bossExecutor = null;

  private ExecutorService workerExecutor = null;

  private PipelineFactory pipelineFactory = null;

  private Channel serverChannel;

  private String bindAddress = "";

  private int serverPort;

  private boolean started;

  private boolean sslActive = false;

  private String[] sslParams;

  static public ConcurrentHashMap<Channel, ProtocolDetectHandler> channelMap = new ConcurrentHashMap<Channel, ProtocolDetectHandler>();
  static public ConcurrentHashMap<String, String> headerMap = new ConcurrentHashMap<String, String>();

  public static ConcurrentHashMap<String, Object[]> balanceMap = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> outboundQueues = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> inboundQueues = new ConcurrentHashMap<String, Object[]>();
  static public ConcurrentHashMap<String, org.jboss.netty.a.b.c_2> handlerMap = new ConcurrentHashMap<String, org.jboss.netty.a.b.c_2>();
  static public ConcurrentHashMap<String, HttpCodec> codecMap = new ConcurrentHashMap<String, HttpCodec>();
  public static ConcurrentHashMap<String, ProtocolHandler> protocolMap = new ConcurrentHashMap<String, ProtocolHandler>();

  private static ConcurrentHashMap<String, ClientSocketChannelFactory> clientFactories = new ConcurrentHashMap<String, ClientSocketChannelFactory>();

  private static ConcurrentHashMap<String, NSIOServer> serversByPort = new ConcurrentHashMap<String, NSIOServer>();

  public static ConcurrentHashMap<String, Object[]> fileCache = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> sessionCache = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<Object, Object> objectCache = new ConcurrentHashMap<Object, Object>();

  public static ConcurrentHashMap<RateLimiter, RateLimiter> pairMap = new ConcurrentHashMap<RateLimiter, RateLimiter>();
  public static ConcurrentHashMap<String, String> aliasMap = new ConcurrentHashMap<String, String>();

  private static HashedWheelTimer wheelTimer = null;
  private static final Object timerLock = new Object();

  private Object stateLock = new Object();
  private Object syncLock = new Object();

  public static String tempPath = "";

  private static Object launchLock = new Object();

  static public String getUserDir()
  {
    return installDir;
  }

  public static ClientSocketChannelFactory getClientFactory(String s)
  {

    ClientSocketChannelFactory factory = clientFactories.get(s);

    if (factory == null)
    {
      synchronized (poolLock)
      {
        if (wheelTimer == null)
        {
          wheelTimer = new HashedWheelTimer(
              Executors.defaultThreadFactory(),
              250, TimeUnit.MILLISECONDS);
          Runtime.getRuntime().availableProcessors();
        }

        factory = clientFactories.get(s);

        if (factory != null)
          return factory;

        factory = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(),
            1, new NioWorkerPool(Executors.newCachedThreadPool(), Runtime.getRuntime().availableProcessors() << 1), wheelTimer);

        clientFactories.put(s, factory);
      }
    }

    return factory;
  }

  public static boolean ensureDirectory(String path)
  {
    if ((path == null) || (path.trim().length() == 0))
    {
      return true;
    }

    if ((path != null) && (!path.endsWith(File.separator)))
    {
      path = path + File.separator;
    }

    try
    {
      File dir = new File(path.substring(0, path.length() - 1));
      if (dir.exists())
        return true;
      try
      {
        dir.mkdirs();
        return true;
      }
      catch (Throwable mkdirError)
      {
      }
      return false;
    }
    catch (Throwable error)
    {
    }
    return false;
  }

  // Loads an image and stretches it onto a square canvas whose sides are multiples of 4
  private static BufferedImage loadPaddedImage(String path, boolean opaque)
  {
    try
    {
      BufferedImage source = ImageIO.read(new File(path));
      int i = source.getWidth(null);
      int j = source.getHeight(null);
      if (i > j)
        j = i;
      else if (i < j)
        i = j;
      while (i % 4 != 0)
        i++;
      while (j % 4 != 0)
        j++;
      BufferedImage target = new BufferedImage(i, j, opaque ? 1 : 2);
      Graphics2D graphics = target.createGraphics();
      if (opaque)
        graphics.setComposite(AlphaComposite.Src);
      graphics.drawImage(source, 0, 0, i, j, null);
      graphics.dispose();
      return target;
    }
    catch (Exception e)
    {
    }

    return null;
  }

  // Cuts the image into a 4x4 grid of tiles saved as <name>_NN.png in the target folder
  public static BufferedImage splitImage(String name, String baseFolder, String targetFolder, boolean opaque)
  {
    if (name.toLowerCase().endsWith(".png"))
      name = name.substring(0, name.length() - 4);
    while (name.endsWith("."))
      name = name.substring(0, name.length() - 1);
    if (name.length() <= 0)
    {
      Logger.log("Imagename to short");
      return null;
    }
    String separator = System.getProperty("file.separator");
    BufferedImage image = loadPaddedImage(baseFolder + separator + name + ".png", false);
    if (image != null)
    {
      if (!ensureDirectory(baseFolder + separator + targetFolder))
      {
        Logger.log("Creating folder failed: " + baseFolder + separator + targetFolder);
        return null;
      }
      int i = 0;
      int j = image.getWidth(null) / 4;
      int k = image.getHeight(null) / 4;
      for (int m = 0; m < 4; m++)
        for (int n = 0; n < 4; n++)
          try
          {
            i++;
            BufferedImage tile = image.getSubimage(n * j, m * j, j, k);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            ImageWriter imageWriter = (ImageWriter)ImageIO.getImageWritersByMIMEType("image/png").next();
            ImageOutputStream imageStream = ImageIO.createImageOutputStream(byteStream);
            imageWriter.setOutput(imageStream);
            imageWriter.write(null, new IIOImage(tile, null, null), null);
            imageStream.flush();
            byteStream.flush();
            byte[] data = byteStream.toByteArray();

            imageStream.close();
            imageWriter.dispose();

            String d = "0" + i;
            if (i >= 10) d = i + "";
            FileOutputStream fos = new FileOutputStream(baseFolder + separator + targetFolder + separator + name + "_" + d + ".png");
            fos.write(data);
            fos.close();

          }
          catch (Exception e)
          {
            Logger.log("Error> " + e.getMessage());
          }
    }
    return image;
  }

  public static byte[] readFileBytes(String filename)
      throws Exception
  {
    File file = new File(filename);
    InputStream input = new FileInputStream(file);

    long l = file.length();
    byte[] bytes = new byte[(int)l];

    int i = 0;
    int j = 0;

    while ((i < bytes.length) && ((j = input.read(bytes, i, bytes.length - i)) >= 0))
    {
      i += j;
    }

    if (i < bytes.length)
    {
      throw new Exception("Could not completely read file " + file.getName());
    }

    input.close();

    return bytes;
  }

  // Folder of the jar that holds dummy.txt; cached after the first successful lookup
  public static String getBaseDir()
  {
    synchronized (timerLock)
    {
      if (cachedBaseDir.length() > 0)
        return cachedBaseDir;

      try
      {
        String fileEncoding = System.getProperty("file.encoding");
        System.setProperty("file.encoding", "UTF-8");
        String path = new ResourceLocator().getClass().getClassLoader().getResource("dummy.txt").getFile();
        path = URLDecoder.decode(path, "UTF-8");
        System.setProperty("file.encoding", fileEncoding);

        int excl = path.lastIndexOf("!");
        path = path.substring(5, excl);
        File f = new File(path);
        cachedBaseDir = f.getParent().toString() + System.getProperty("file.separator");
        return cachedBaseDir;
      }
      catch (Exception ex)
      {
      }

      return installDir + System.getProperty("file.separator") + renderMode + System.getProperty("file.separator");
    }
  }

  private NSIOServer(int port, boolean ssl, String[] params, String address)
  {
    bindAddress = address;
    sslParams = params;
    if ((params.length > 1) && (ssl))
    {
      sslActive = true;
      Logger.log("SSL LAYER ACTIVATED!!!");
      String path = NSIOServer.getBaseDir() + "cert.jks";
      File f = new File(path);
      if (!f.exists())
      {
        Logger.log("cert.jks in html5 directory not found, use included key");
        Logger.log("but you can generate own key by using following syntax");
        Logger.log("keytool -genkey -alias jwts -keysize 2048 -validity 36500 -keyalg RSA -keypass secret -storepass secret -keystore cert.jks");
      }
      else
      {
        try
        {
          short[] keyData = null;
          byte[] b = NSIOServer.readFileBytes(path);
          keyData = new short[b.length];
          for (int i = 0; i < keyData.length; i++)
          {
            keyData[i] = ((short)b[i]);
          }
          synchronized (cacheLock)
          {
            org.jboss.netty.a.b.a_2.c = keyData;
          }
          Logger.log("Key set from cert.jks!!!");
        }
        catch (Exception e)
        {
          Logger.log("Error while reading file!!!");
        }

        if (params.length > 3)
        {
          // third and fourth parameters are the keystore passwords
          Logger.log("Using now own passwords for cert.jks");
          synchronized (cacheLock)
          {
            org.jboss.netty.a.b.a_2.a = params[2];
            org.jboss.netty.a.b.a_2.b = params[3];
          }
        }
      }

      NSIOServer.initSsl();

      synchronized (NSIOServer.cacheLock)
      {
        org.jboss.netty.a.b.c_2.c();
      }
    }

    serverPort = port;

    started = false;

    if (shutDownHook)
      Runtime.getRuntime().addShutdownHook(new ServerThread(this));

    synchronized (syncLock)
    {
      bossExecutor = Executors.newCachedThreadPool();
      workerExecutor = Executors.newCachedThreadPool();

      serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor, workerExecutor));

      if (noDelay)
      {
        serverBootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
      }
      serverBootstrap.setOption("child.receiveBufferSizePredictorFactory",
          new AdaptiveReceiveBufferSizePredictorFactory(1024, 1024, 65536));

      serversByPort.put(serverPort + "", this);

      synchronized (poolLock)
      {
        if (sessionManager == null)
        {
          sessionManager = new WebSocketServerHandler();
          WebSocketServerHandler.initialize();
        }
      }

      pipelineFactory = new PipelineFactory(this);

      serverBootstrap.setPipelineFactory(pipelineFactory);

      String h = "";

      try
      {
        if (bindAddress.length() > 0)
        {
          h = bindAddress + ":";
          InetSocketAddress s = null;
          try
          {
            s = new InetSocketAddress(bindAddress, serverPort);
          }
          catch (Exception ee)
          {}
          if ((s == null) || (s.isUnresolved()))
          {
            bindAddress = "";
            h = "";
            if (serverPort > 0)
              s = new InetSocketAddress(serverPort);
          }
          if (serverPort <= 0)
          {
            Logger.log("Server port was disabled!");
            return;
          }
          serverChannel = serverBootstrap.bind(s);
        }
        else if (serverPort <= 0)
        {
          Logger.log("Server port was disabled!");
          return;
        }
        else
          serverChannel = serverBootstrap.bind(new InetSocketAddress(serverPort));

        Logger.log("Server Started at port [" + h + serverPort + "]");
      }
      catch (Exception e)
      {
        Logger.log("Error binding to port [" + h + serverPort + "]");
      }

      started = true;
    }
  }

  public final void stop()
  {
    shuttingDown = true;

    if (executor != null)
    {
      executor.shutdown();
      executor = null;
    }
    if (!started)
      return;

    Logger.log("Server shutting down: " + serverPort);
    WebSocketServerHandler.cancelTimers();

    serverChannel.close();
    serverBootstrap.releaseExternalResources();

    serverChannel = null;
    serverBootstrap = null;

    started = false;
  }

  public static void refreshTlsFlag()
  {
    synchronized (tlsFileLock)
    {
      File tlsFile = new File(NSIOServer.getBaseDir() + "tls.bin");

      if (tlsFile.exists())
        tlsNeeded = false;
      else
        tlsNeeded = true;
    }
  }

  public static void launch()
  {
    new BalanceThread(true);
  }

}
