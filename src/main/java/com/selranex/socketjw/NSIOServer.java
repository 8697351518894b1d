/*
 * Runs a Netty-based HTTP and HTTPS front end and keeps the process-wide configuration that the
 * rest of the gateway reads from static fields. main detects the platform and Java version,
 * resolves folders and calls loadSettings to read settings.bin. It then repairs settings.js and
 * language.js, parses positional arguments, starts a helper web server on a free local port and
 * builds allowedTargets. After that it constructs one server per port and bind address; each
 * constructor sets up SSL once, binds and registers itself in serversByPort. loadSettings must run
 * before construction because constructors read its flags, and initSsl depends on javaVersion.
 */
package com.selranex.socketjw;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.a.a.a.RawReply;
import org.jboss.netty.a.a.b.SnoopServer;
import org.jboss.netty.a.b.HostCertificate;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;
import com.Logger;

/**
 * Each instance owns one Netty ServerBootstrap bound to a single port and an optional address,
 * plus its own boss and worker thread pools. All other state is static and shared by every
 * instance and by other classes, which read the volatile settings without taking a lock.
 */
public class NSIOServer
{

  /**
   * Set to "SSLv3, " by the static block when the JDK's jdk.tls.disabledAlgorithms lists SSLv3 in
   * either form it checks. loadSettings tests this string to choose sslv3Mode, so it is the marker
   * that decides whether ie6_ssl_workaround can have any effect.
   */
  public static String disabledSslv3Prefix = "";
  /**
   * 1 once the static block has found SSLv3 in the disabled list and removed it from its working
   * copy, otherwise 0.
   */
  public static volatile int sslv3Disabled = 0;
  // the JDK's disabled TLS algorithms without SSLv3, put in force by ie6_ssl_workaround=true
  static String disabledWithoutSslv3;

  // Notes whether the JDK disables SSLv3 and what the list is without it
  static
  {
    // Security.getProperty returns null when the property is unset. The following indexOf then
    // throws, and the empty catch leaves all three fields at their initial values.
    try
    {
      String disabledSslv3 = Security.getProperty("jdk.tls.disabledAlgorithms");
      // The "SSLv3, " form is tried first, so "SSLv3, RC4, DES" becomes "RC4, DES". String.replace
      // removes every copy of that exact form, not just the first.
      if (disabledSslv3.indexOf("SSLv3, ") >= 0)
      {
        disabledSslv3 = disabledSslv3.replace("SSLv3, ", "");
        disabledSslv3Prefix = "SSLv3, ";
        sslv3Disabled = 1;
      }
      else if (disabledSslv3.indexOf(", SSLv3") >= 0)
      {
        // Reached when SSLv3 is last or is not followed by a comma and space, so "RC4, SSLv3"
        // becomes "RC4". The prefix is still recorded as "SSLv3, ", so loadSettings sees the same
        // marker in both cases.
        disabledSslv3 = disabledSslv3.replace(", SSLv3", "");
        disabledSslv3Prefix = "SSLv3, ";
        sslv3Disabled = 1;
      }

      // disabledWithoutSslv3 stays null when SSLv3 was absent. loadSettings installs it only in
      // sslv3Mode 1, and that mode requires the prefix that is set together with this flag.
      if (sslv3Disabled == 1)
        disabledWithoutSslv3 = disabledSslv3;
    }
    catch (Exception cx)
    {}
  }

  static public Object sessionLock = new Object();
  public static String cgiPath = "/cgi-bin/";
  static public String pcl6Printer = "";
  public static String certFolder = "multicerts";
  public static BufferedImage logoImage;
  /**
   * Held by refreshTlsFlag while it tests for tls.bin and updates tlsNeeded, so two refreshes
   * cannot interleave.
   */
  private static final Object tlsFileLock = new Object();
  /**
   * Held by the constructor while it stores the key data read from cert.jks and the optional
   * passwords into static fields of another class, and while HostCertificate.loadAll runs. Two SSL
   * instances built at the same time therefore cannot interleave those writes.
   */
  public static final Object cacheLock = new Object();
  /**
   * Starts as the JVM's user.dir. main collapses doubled separators, removes trailing ones and,
   * with the wwwroot property, cuts off trailing folders. getUserDir, cleanPrintDirs and the
   * getBaseDir fallback read whatever value it holds at the moment they run.
   */
  private static String installDir = System.getProperty("user.dir");
  static final Object sessionLock2 = new Object();
  /**
   * Held for the whole of loadSettings, so two reloads cannot run at the same time.
   */
  protected static final Object ioLock = new Object();
  /**
   * Held by main while it builds allowedTargets from the hosts and ports parsed earlier.
   */
  private static final Object pageLock = new Object();
  /**
   * Held by main around the HTTPS self-test, while mutualAuthForced is briefly cleared and then
   * restored.
   */
  private static final Object sslLock = new Object();
  /**
   * Held by loadRdgForward while it reads rdgp.bin and updates httpHost and httpsPort.
   */
  private static final Object rdgLock = new Object();
  /**
   * Held by loadRdpList while it clears and rebuilds rdpList.
   */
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
  /**
   * loadSettings assigns a new empty map on every call, which is why this field is volatile rather
   * than final.
   */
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
  /**
   * 0 means the system default for all four buffer sizes. Only positive configured values are
   * stored.
   */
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
  /**
   * Bytes; 0 is the default and the value for negative or unparseable input.
   */
  public static volatile long maxUploadSize = 5242880;
  public static volatile boolean uploadLimitDisabled = false;
  /**
   * Milliseconds, at least 1000 after a load; smaller values become 5000.
   */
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
  /**
   * -1 means logging is off, 0 means unlimited, and 2000 or more is a byte limit. It is not
   * reset by loadSettings.
   */
  public static volatile long maxLogSize = 52428800;
  public static volatile boolean gzipSkip = false;
  /**
   * Each constructor reads this to decide whether to register a ServerThread shutdown hook.
   * loadSettings resets it to true, and shut_down_hook=false clears it, so the setting only
   * affects instances constructed after a load.
   */
  private static volatile boolean shutDownHook = true;
  public static volatile boolean webFileMode = false;
  public static volatile String webFileName = "WebFile";
  public static volatile boolean dropTcpAfterHttp = true;

  public static String socketWord = "socket";
  public static String ioWord = "io";
  public static String socketIoName = "socket.io";
  public static String socketIoCommaName = "socket,io";
  /**
   * socketPathChars and the other socketPath arrays below start out as these same array objects.
   * loadSettings assigns fresh arrays to the socketPath fields instead of writing into these, so
   * the socketIo originals keep their initial contents.
   */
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
  /**
   * A comma-joined list of toAsciiHost results from bind_nic. Once non-empty, it blocks bind_nic
   * on later loads.
   */
  public static String bindHost = "";
  public static int connectCount = 0;
  public static boolean relayFlag = false;
  /**
   * Two-slot array that main fills with rdpHost in slot 0 and an int array holding rdpPort in slot
   * 1. endpointB gets the same host with relayPortAlt.
   */
  static public Object[] endpointA = new Object[2];
  static private Object[] endpointB = new Object[2];
  /**
   * Created once, under poolLock, by the first constructor that reaches that point, followed by
   * WebSocketServerHandler.initialize. Later instances reuse the same object.
   */
  public static WebSocketServerHandler sessionManager = null;
  public static long lastSeen = -1;
  public static String lastError = "";
  /**
   * Filled by getBaseDir the first time the jar folder is found. While it is empty, every
   * getBaseDir call repeats the lookup.
   */
  public static String cachedBaseDir = "";
  /**
   * Relative web folder under the user directory. main overrides it from dirpath.bin and the
   * wwwroot property before settings.js is checked, and from positional argument d + 10 only after
   * that check.
   */
  public static String webFolder = "software";
  /**
   * webFolder with backslashes turned into forward slashes, which main writes into the startfolder
   * value of settings.js. It is updated alongside webFolder for dirpath.bin and wwwroot, but not
   * for the positional argument.
   */
  private static String webFolderUrl = "software";
  public static String rendererName = "";
  public static String rendererOptions = "";
  public static boolean shuttingDown = false;
  public static boolean stopped = false;
  public static boolean paused = false;
  public static boolean maintenanceMode = false;
  public static boolean updatePending = false;
  public static String updateVersion = "";
  public static BufferedImage[] cursorImages = null;
  /**
   * Cached thread pool created by main. stop shuts it down and sets the field to null, so only the
   * first stop among all instances affects it.
   */
  public static ExecutorService executor = null;
  public static String sslProtocol = "";
  public static String sslCipherSuites = "";
  public static int[] allowedPorts = null;
  /**
   * httpHost and httpsPort can be replaced by loadRdgForward from the first line of rdgp.bin, and
   * their pair is listed in allowedTargets.
   */
  public static String httpHost = "127.0.0.1";
  public static int httpPort = 81;
  public static String webHost = "127.0.0.1";
  public static int webPort = 81;
  public static String sshHost = "127.0.0.1";
  public static int sshPort = 22;
  public static String sftpHost = "127.0.0.1";
  public static int sftpPort = 22;
  /**
   * Set in main from positional argument d + 8, with rdpPort from d + 9. Both feed allowedTargets,
   * endpointA and endpointB.
   */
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
  /**
   * Guards creation of wheelTimer and of client factories in getClientFactory, and the one-time
   * creation of sessionManager in the constructor.
   */
  private static Object poolLock = new Object();
  public static int defaultHttpPort = 80;
  public static int defaultHttpsPort = 443;
  public static boolean httpEnabled = true;
  /**
   * true unless tls.bin existed in the base folder at the last refreshTlsFlag call.
   */
  public static boolean tlsNeeded = true;
  private static boolean tlsChecked = false;

  /**
   * Created by the constructor. stop releases its external resources and sets it back to null.
   */
  private ServerBootstrap serverBootstrap = null;

  /**
   * The boss and worker pools are handed to the NioServerSocketChannelFactory, so
   * releaseExternalResources on the bootstrap in stop is what ends them.
   */
  private ExecutorService bossExecutor = null;

  private ExecutorService workerExecutor = null;

  private PipelineFactory pipelineFactory = null;

  /**
   * Assigned only when bind succeeds. stop closes it and sets it back to null.
   */
  private Channel serverChannel;

  /**
   * Address given to the constructor. It is cleared to "" when it does not resolve, and the
   * instance then binds on all interfaces.
   */
  private String bindAddress = "";

  /**
   * A value of 0 or below makes the constructor log that the port is disabled and return without
   * binding.
   */
  private int serverPort;

  /**
   * true only after a successful bind. When it is false, stop does nothing beyond shutting down
   * the shared executor.
   */
  private boolean started;

  /**
   * true when the constructor received ssl = true together with at least two params.
   */
  private boolean sslActive = false;

  /**
   * The params passed to the constructor: port text first and, for the SSL instance main builds, a
   * flag entry and two keystore passwords.
   */
  private String[] sslParams;

  /**
   * Maps each channel to the handler that is still deciding its protocol. main's watchdog timer
   * scans this map every second and closes channels whose expiryTime lies more than 5000 ms in the
   * past.
   */
  static public ConcurrentHashMap<Channel, ProtocolDetectHandler> channelMap = new ConcurrentHashMap<Channel, ProtocolDetectHandler>();
  static public ConcurrentHashMap<String, String> headerMap = new ConcurrentHashMap<String, String>();

  /**
   * registerCgiBalance adds entries keyed "localhost/~~name" whose value is {host String,
   * int[]{port}}.
   */
  public static ConcurrentHashMap<String, Object[]> balanceMap = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> outboundQueues = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> inboundQueues = new ConcurrentHashMap<String, Object[]>();
  static public ConcurrentHashMap<String, HostCertificate> hostCertificates = new ConcurrentHashMap<String, HostCertificate>();
  static public ConcurrentHashMap<String, HttpCodec> codecMap = new ConcurrentHashMap<String, HttpCodec>();
  public static ConcurrentHashMap<String, ProtocolHandler> protocolMap = new ConcurrentHashMap<String, ProtocolHandler>();

  /**
   * One NioClientSocketChannelFactory per key string, created on demand by getClientFactory and
   * not removed by any method here.
   */
  private static ConcurrentHashMap<String, ClientSocketChannelFactory> clientFactories = new ConcurrentHashMap<String, ClientSocketChannelFactory>();

  /**
   * Keyed by the port as text. Several instances bind the same port on different addresses, and
   * each put replaces the previous one, so the map holds the last instance constructed for each
   * port.
   */
  private static ConcurrentHashMap<String, NSIOServer> serversByPort = new ConcurrentHashMap<String, NSIOServer>();

  public static ConcurrentHashMap<String, Object[]> fileCache = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<String, Object[]> sessionCache = new ConcurrentHashMap<String, Object[]>();
  public static ConcurrentHashMap<Object, Object> objectCache = new ConcurrentHashMap<Object, Object>();

  public static ConcurrentHashMap<RateLimiter, RateLimiter> pairMap = new ConcurrentHashMap<RateLimiter, RateLimiter>();
  public static ConcurrentHashMap<String, String> aliasMap = new ConcurrentHashMap<String, String>();

  /**
   * One timer with a 250 ms tick, shared by every client factory and created lazily under
   * poolLock.
   */
  private static HashedWheelTimer wheelTimer = null;
  /**
   * Held by getBaseDir around its cache check and jar lookup. getClientFactory guards wheelTimer
   * with poolLock instead.
   */
  private static final Object timerLock = new Object();

  private Object stateLock = new Object();
  /**
   * Per-instance lock that the constructor holds during bootstrap setup and binding.
   */
  private Object syncLock = new Object();

  public static String tempPath = "";

  private static Object launchLock = new Object();

  /**
   * Returns installDir as it stands. Before main normalises it, this is the raw user.dir.
   */
  static public String getUserDir()
  {
    return installDir;
  }

  /**
   * Returns the client channel factory cached under key s and creates it on first use. Each new
   * factory gets a fresh cached boss pool with one boss, a worker pool of twice the available
   * processors (8 workers on a 4-processor machine) and the shared wheelTimer. A null key makes
   * ConcurrentHashMap.get throw.
   */
  public static ClientSocketChannelFactory getClientFactory(String s)
  {

    // Lock-free fast path. Once the factory for a key exists, calls return without touching
    // poolLock.
    ClientSocketChannelFactory factory = clientFactories.get(s);

    if (factory == null)
    {
      synchronized (poolLock)
      {
        // The timer is created on the first miss for any key and is then reused by every later
        // factory.
        if (wheelTimer == null)
        {
          wheelTimer = new HashedWheelTimer(
              Executors.defaultThreadFactory(),
              250, TimeUnit.MILLISECONDS);
          Runtime.getRuntime().availableProcessors();
        }

        // Second lookup inside poolLock. Another thread may have created the factory between the
        // first get and acquiring the lock, and returning it here keeps one factory per key.
        factory = clientFactories.get(s);

        if (factory != null)
          return factory;

        // The second argument is the boss count. availableProcessors() << 1 doubles the processor
        // count for the worker pool.
        factory = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(),
            1, new NioWorkerPool(Executors.newCachedThreadPool(), Runtime.getRuntime().availableProcessors() << 1), wheelTimer);

        clientFactories.put(s, factory);
      }
    }

    return factory;
  }

  /**
   * Makes sure a folder exists, creating missing parents with mkdirs. Returns true for a null or
   * blank path and true when the path already exists; otherwise returns the mkdirs result, and
   * false if anything throws. An existing plain file with that name also counts as present.
   */
  public static boolean ensureDirectory(String path)
  {
    if ((path == null) || (path.trim().length() == 0))
    {
      return true;
    }

    if ((path != null) && (!path.endsWith(File.separator)))
    {
      // A separator is appended here and cut off again below, so "logs" and "logs/" (with "/" as
      // separator) both end up checking "logs".
      path = path + File.separator;
    }

    try
    {
      // Only the final character is removed, so a path that already ended in two separators keeps
      // one of them.
      File dir = new File(path.substring(0, path.length() - 1));
      if (dir.exists())
        return true;
      try
      {
        return dir.mkdirs();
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
    // Any failure ends in the catch and yields null. That includes a file ImageIO cannot decode,
    // where read returns null and getWidth then throws.
    try
    {
      BufferedImage source = ImageIO.read(new File(path));
      int i = source.getWidth(null);
      int j = source.getHeight(null);
      // Both sides become the larger one, so the canvas is square: a 30 x 50 image gives 50 x 50.
      if (i > j)
        j = i;
      else if (i < j)
        i = j;
      // Sides are rounded up to the next multiple of 4 so that splitImage can cut exact quarters,
      // and 50 becomes 52. Because the sides are already equal, both loops end on the same value.
      while (i % 4 != 0)
        i++;
      while (j % 4 != 0)
        j++;
      // Opaque targets use TYPE_INT_RGB and drop alpha. Others keep alpha with TYPE_INT_ARGB.
      BufferedImage target = new BufferedImage(i, j, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = target.createGraphics();
      // AlphaComposite.Src makes the draw replace destination pixels instead of blending with
      // them.
      if (opaque)
        graphics.setComposite(AlphaComposite.Src);
      // The source is scaled to fill the whole square, so a non-square image is stretched rather
      // than padded with empty space.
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
    // A case-insensitive ".png" suffix and then any trailing dots are removed, so "logo.PNG" and
    // "logo..png" both become "logo". The source path is rebuilt below with a lower-case ".png".
    if (name.toLowerCase().endsWith(".png"))
      name = name.substring(0, name.length() - 4);
    while (name.endsWith("."))
      name = name.substring(0, name.length() - 1);
    // A name that is empty after stripping, such as ".png", is rejected before any file is
    // touched.
    if (name.length() <= 0)
    {
      Logger.log("Imagename to short");
      return null;
    }
    String separator = System.getProperty("file.separator");
    // The source is always read from baseFolder with the lower-case ".png" extension, whatever
    // case the caller used.
    BufferedImage image = loadPaddedImage(baseFolder + separator + name + ".png", opaque);
    if (image != null)
    {
      // The tile folder is created under baseFolder. If that fails, the method returns null
      // instead of the padded image.
      if (!ensureDirectory(baseFolder + separator + targetFolder))
      {
        Logger.log("Creating folder failed: " + baseFolder + separator + targetFolder);
        return null;
      }
      // i numbers the tiles 1 to 16 in row-major order. It is incremented before each attempt, so
      // a failed tile still uses up its number.
      int i = 0;
      // Tile width and height are a quarter of each side. Since the padded image is square with
      // sides divisible by 4, j equals k and both are exact: a 52 x 52 image gives 13 x 13 tiles.
      int j = image.getWidth(null) / 4;
      int k = image.getHeight(null) / 4;
      // m picks the row and n the column, so tile 5 is the first tile of the second row.
      for (int m = 0; m < 4; m++)
        for (int n = 0; n < 4; n++)
          try
          {
            i++;
            BufferedImage tile = image.getSubimage(n * j, m * j, j, k);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // The first registered PNG writer encodes into a memory buffer first. A write failure
            // therefore throws before any tile file is opened and leaves no partial file.
            ImageWriter imageWriter = ImageIO.getImageWritersByMIMEType("image/png").next();
            ImageOutputStream imageStream = ImageIO.createImageOutputStream(byteStream);
            imageWriter.setOutput(imageStream);
            imageWriter.write(null, new IIOImage(tile, null, null), null);
            imageStream.flush();
            byteStream.flush();
            byte[] data = byteStream.toByteArray();

            imageStream.close();
            imageWriter.dispose();

            // Numbers below 10 get a leading zero, which gives names from name_01.png to
            // name_16.png.
            String d = "0" + i;
            if (i >= 10) d = i + "";
            FileOutputStream fos = new FileOutputStream(baseFolder + separator + targetFolder + separator + name + "_" + d + ".png");
            fos.write(data);
            fos.close();

          }
          catch (Exception e)
          {
            // A failure on one tile is logged, and the loop goes on with the next tile.
            Logger.log("Error> " + e.getMessage());
          }
    }
    // Returns the padded image even when some tiles failed. null comes back for an empty name, an
    // unreadable image or a folder that could not be created.
    return image;
  }

  /**
   * Reads a whole file into a new array sized from File.length. The length is cast to int, so the
   * file must be under 2 GiB. A missing file throws from the FileInputStream constructor.
   */
  public static byte[] readFileBytes(String filename)
      throws Exception
  {
    File file = new File(filename);
    InputStream input = new FileInputStream(file);

    long l = file.length();
    byte[] bytes = new byte[(int)l];

    int i = 0;
    int j = 0;

    // read may return fewer bytes than asked for, so the loop keeps filling from offset i until
    // the array is full or read returns -1 at end of file.
    while ((i < bytes.length) && ((j = input.read(bytes, i, bytes.length - i)) >= 0))
    {
      i += j;
    }

    // A file that shrank after its length was taken leaves the array short, and that is reported
    // as an exception.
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
    // timerLock serialises callers, so only one thread performs the lookup and fills
    // cachedBaseDir.
    synchronized (timerLock)
    {
      if (cachedBaseDir.length() > 0)
        return cachedBaseDir;

      try
      {
        // file.encoding is switched to UTF-8 for the resource lookup and put back right after
        // decoding.
        String fileEncoding = System.getProperty("file.encoding");
        System.setProperty("file.encoding", "UTF-8");
        // For a class loaded from a jar, the resource URL's file part looks like
        // "file:/opt/app/app.jar!/dummy.txt". URLDecoder then turns escapes such as %20 back into
        // characters.
        String path = new ResourceLocator().getClass().getClassLoader().getResource("dummy.txt").getFile();
        path = URLDecoder.decode(path, "UTF-8");
        System.setProperty("file.encoding", fileEncoding);

        // Starting at index 5 drops the "file:" prefix, and cutting at the last "!" drops the
        // entry name, leaving "/opt/app/app.jar". Its parent plus a separator, "/opt/app/", is
        // cached. Outside a jar there is no "!", substring throws and the fallback below is used.
        int excl = path.lastIndexOf("!");
        path = path.substring(5, excl);
        File f = new File(path);
        cachedBaseDir = f.getParent().toString() + System.getProperty("file.separator");
        return cachedBaseDir;
      }
      catch (Exception ex)
      {
      }

      // The fallback is not cached, so each call recomputes it from the current installDir and
      // webFolder, which main changes during startup.
      return installDir + System.getProperty("file.separator") + webFolder + System.getProperty("file.separator");
    }
  }

  /**
   * Builds and binds one server. params[0] is the port text. SSL is set up only when ssl is true
   * and params has at least two entries, and params[2] and params[3], when present, replace the
   * keystore passwords. An empty address binds all interfaces. tcpNoDelayServer and shutDownHook
   * are read here, so loadSettings must have run first. A bind failure is logged and leaves
   * started false instead of throwing.
   */
  private NSIOServer(int port, boolean ssl, String[] params, String address)
  {
    bindAddress = address;
    sslParams = params;
    // Both conditions are needed. A one-element params array skips SSL even when ssl is true.
    if ((params.length > 1) && (ssl))
    {
      sslActive = true;
      Logger.log("SSL LAYER ACTIVATED!!!");
      // cert.jks is looked up in the folder returned by getBaseDir, which is the jar's folder when
      // that can be found.
      String path = NSIOServer.getBaseDir() + "cert.jks";
      File f = new File(path);
      // Without the file only advice is logged. Key data and passwords already held elsewhere stay
      // as they are, and the password parameters are not applied.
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
          // Each byte is widened to a short with its sign, so bytes 0x80 to 0xFF become the values
          // -128 to -1.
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
          // A read failure is only logged, and construction continues with whatever key data was
          // set before.
          Logger.log("Error while reading file!!!");
        }

        // Passwords are replaced only when cert.jks exists and at least four params were given.
        // The SSL instance that main builds always passes four.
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

      // initSsl does its work only once per process and returns at once for later SSL instances.
      NSIOServer.initSsl();

      synchronized (NSIOServer.cacheLock)
      {
        // HostCertificate.loadAll runs under cacheLock for every SSL instance, not just the first
        // one.
        HostCertificate.loadAll();
      }
    }

    serverPort = port;

    started = false;

    // Each instance registers its own ServerThread hook, so a process with several instances has
    // several hooks, plus the ShutdownHook that main adds.
    if (shutDownHook)
      Runtime.getRuntime().addShutdownHook(new ServerThread(this));

    synchronized (syncLock)
    {
      // Two cached pools per instance: Netty uses the first for boss threads that accept
      // connections and the second for worker threads that do the socket I/O.
      bossExecutor = Executors.newCachedThreadPool();
      workerExecutor = Executors.newCachedThreadPool();

      serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor, workerExecutor));

      // Read once here. A later loadSettings that changes tcpNoDelayServer does not reach the
      // sockets accepted by instances that were already built.
      if (tcpNoDelayServer)
      {
        serverBootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
      }
      // Receive buffers adapt between 1024 and 65536 bytes and start at 1024.
      serverBootstrap.setOption("child.receiveBufferSizePredictorFactory",
          new AdaptiveReceiveBufferSizePredictorFactory(1024, 1024, 65536));

      // Registration happens before binding, so the map also holds instances whose bind fails or
      // whose port is disabled.
      serversByPort.put(serverPort + "", this);

      synchronized (poolLock)
      {
        if (sessionManager == null)
        {
          sessionManager = new WebSocketServerHandler();
          WebSocketServerHandler.initialize();
        }
      }

      // Every accepted channel gets its pipeline from this factory, which receives the owning
      // instance.
      pipelineFactory = new PipelineFactory(this);

      serverBootstrap.setPipelineFactory(pipelineFactory);

      // h is the "address:" prefix shown in log lines. It stays empty when binding all interfaces.
      String h = "";

      try
      {
        if (bindAddress.length() > 0)
        {
          h = bindAddress + ":";
          InetSocketAddress s = null;
          try
          {
            // The InetSocketAddress constructor resolves the name at once. It throws for a port
            // outside 0 to 65535, which leaves s null.
            s = new InetSocketAddress(bindAddress, serverPort);
          }
          catch (Exception ee)
          {}
          // An unresolvable or invalid address falls back to all interfaces on the same port, and
          // bindAddress is cleared so later reads see no address. For "nosuchhost" the log then
          // shows only the port.
          if ((s == null) || (s.isUnresolved()))
          {
            bindAddress = "";
            h = "";
            if (serverPort > 0)
              s = new InetSocketAddress(serverPort);
          }
          // The port check comes after the fallback, so a disabled port returns without binding
          // even when an address was given, and started stays false.
          if (serverPort <= 0)
          {
            Logger.log("Server port was disabled!");
            return;
          }
          // bind throws when the address or port cannot be bound, and the catch below logs it with
          // the same host prefix.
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
        return;
      }

      started = true;
    }
  }

  /**
   * Stops this instance and, as a side effect, marks the whole process as shutting down and shuts
   * down the shared executor. Only the channel and bootstrap of this instance are released; other
   * instances keep running. A second call returns at the started check.
   */
  public final void stop()
  {
    // shuttingDown is static, so stopping any one instance sets it for all of them.
    shuttingDown = true;

    if (executor != null)
    {
      executor.shutdown();
      executor = null;
    }
    if (!started)
      return;

    Logger.log("Server shutting down: " + serverPort);
    // cancelTimers is static and is called by every started instance that stops.
    WebSocketServerHandler.cancelTimers();

    // The channel is closed before releaseExternalResources, which also ends the boss and worker
    // pools handed to the channel factory.
    serverChannel.close();
    serverBootstrap.releaseExternalResources();

    serverChannel = null;
    serverBootstrap = null;

    started = false;
  }

  /**
   * Recomputes tlsNeeded from the presence of tls.bin in the base folder: it is false exactly when
   * the file exists.
   */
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

  /**
   * Only constructs a BalanceThread with true. The object is neither kept nor started here, unlike
   * main, which runs one on a new thread.
   */
  public static void launch()
  {
    new BalanceThread(true);
  }
    public static String sslProtocols;
    /**
     * 0 when disabledSslv3Prefix lacks "SSLv3", 1 when it has it, and 2 when the IE6
     * workaround is also enabled.
     */
    public static volatile int sslv3Mode;
    public static String title;
    public static volatile boolean printerPollingDisabled;
    public static volatile boolean cgiDisabled;
    public static volatile boolean rdpSslEnabled;
    public static volatile boolean rdpCredSspEnabled;
    public static volatile boolean httpOnFlash;
    public static volatile boolean httpOnHttpsDisabled;
    public static volatile boolean mutualAuthForced;
    public static volatile boolean rdpCompressionDisabled;
    public static volatile boolean xhrDisabled;
    public static volatile boolean nonNativeClientsDisabled;
    /**
     * The default is 102400. Any negative configured value is stored as -1.
     */
    public static volatile int clipSendLimit;
    public static volatile boolean httpOnlyDisabled;
    public static volatile String forwardDomain;
    public static volatile String forwardPort;
    public static volatile boolean sharedFolderDisabled;
    public static volatile boolean internetServersDisabled;
    public static volatile boolean balancedIpCheckDisabled;
    public static volatile boolean freeMemoryCheckDisabled;
    /**
     * 0 filters failed connects, 1 closes them, and 2 is the default when neither form appears.
     */
    public static volatile int dropFailedConnect;
    public static volatile boolean tcpNoDelayClient;
    public static volatile boolean tcpNoDelayLocalhostClient;
    /**
     * Read only by the constructor when it sets child.tcpNoDelay. Each loadSettings resets it, and
     * tcp_no_delay_server=true sets it.
     */
    private static volatile boolean tcpNoDelayServer;
    public static volatile boolean frameMarkersDisabled;
    public static volatile boolean webLogonDisabled;
    public static volatile boolean tcpKeepAlive;
    public static volatile boolean storePrinterBlob;
    /**
     * 0 disables default printer settings loading; a positive value is the loading mode, 1 by
     * default.
     */
    public static volatile int defaultPrinterLoadMode;
    public static volatile boolean hybridExFirst;
    public static volatile boolean firstClipMessage;
    public static volatile boolean openOnClient;
    public static volatile boolean certPassChangeAllowed = true;
    public static volatile boolean multiplePrintAdminChange;
    public static volatile boolean socketTracePrint;
    public static volatile String clipOrigin;
    public static volatile String webOrigin;
    public static volatile boolean fileThreadReading;
    public static volatile boolean hyperVDisabled;
    public static volatile boolean vpnDisabled;
    public static volatile String cgiPreprocessor;
    /**
     * Bar-wrapped list such as "|*.exe|". The empty string means the wildcard was configured.
     */
    public static volatile String cgiFilter;
    public static volatile String unknownPrintProtocol;
    public static volatile boolean checkPrintFormat;
    public static volatile boolean fileAccessDisabled;
    /**
     * This is never negative after a load; negative values clamp to 0.
     */
    public static volatile int maxWebSocketFrameSize;
    public static volatile boolean randomLocalRdp;
    public static volatile boolean remoteAppAllowed;
    public static volatile boolean ssh2Enabled;
    public static volatile boolean rdpEnabled;
    public static volatile boolean sslOnHttpDisabled;
    public static volatile boolean sendRegeditTime;
    public static volatile boolean webdavRecognition;
    /**
     * Either "" or a bar-wrapped list such as "|exe|zip|".
     */
    public static volatile String uploadExtensions;
    /**
     * -1 means off, 0 means unlimited, and values above 1000 are a byte limit.
     */
    public static volatile long rdpIpLogSize;
    public static volatile boolean logToOutput;
    /**
     * The default path "socket.io" has its dot at index 6, the same position loadSettings requires
     * for a configured socket_io_path. The prefix and suffix are the parts before and after that
     * dot.
     */
    public static String socketPathPrefix = "socket";
    public static String socketPathSuffix = "io";
    public static String socketPath = socketIoName;
    public static String socketPathWithComma = socketIoCommaName;
    /**
     * These four arrays always have the same length. They differ only at index 6, which holds '.',
     * ',' and '_' respectively.
     */
    public static char[] socketPathChars = socketIoChars;
    public static byte[] socketPathBytes = socketIoBytes;
    public static byte[] socketPathCommaBytes = socketIoCommaBytes;
    public static byte[] socketPathUnderscoreBytes = socketIoUnderscoreBytes;
    public static boolean clipTimingCheck;
    private static String defaultVncSecret = "";
    private static String defaultRdpSecret = "";
    /**
     * null until main finishes parsing arguments, after which it always holds an array.
     * loadSettings reads bind_nic only while this is null, so only the load made before argument
     * parsing can apply bind_nic.
     */
    public static String[] bindNicList;
    /**
     * Once non-empty, it is never replaced by loadSettings.
     */
    protected static String defaultConfigPassword = "";
    public static int count;
    public static boolean ipBalanceHeaderDisabled;
    public static boolean xForwardDisabled;
    public static boolean thirdPermMovedDisabled;

    /**
     * This does nothing for an empty ip, and ip must be non-null because its length is read first.
     * Empty or null secrets fall back to the configured defaults and then to the literal "secret".
     * The connection runs on a new thread and this method returns at once. Any error from creating
     * or starting that thread is swallowed.
     */
    public static void startConnection(String ip,String rdpUser,String rdpDomain,String rdpClear,String vncClear)
    {
        if(ip.length()>0)
        {
            // defaultRdpSecret must be non-null whenever rdpClear is empty, because its length is
            // read on the next line. defaultVncSecret below has the same requirement.
            if(rdpClear==null||rdpClear.length()<=0)rdpClear=defaultRdpSecret;
            if(rdpClear.length()<=0)rdpClear="secret";
            if(vncClear==null||vncClear.length()<=0)vncClear=defaultVncSecret;
            if(vncClear.length()<=0)vncClear="secret";
            try
            {
                // Each call starts its own thread, so repeated calls for the same ip run in
                // parallel.
                ConnectionTask task=new ConnectionTask(ip,rdpUser,rdpDomain,rdpClear,vncClear);
                // The thread is created without a name and inherits the daemon status of the
                // calling thread. A non-daemon caller therefore leaves a thread that keeps the JVM
                // alive until the task ends.
                Thread t = new Thread(task);
                t.start();
            }
            catch(final Throwable e)
            {
            }
        }
    }

    /**
     * This resets the settings listed at the top to their defaults and then applies settings.bin
     * and the system property. Flags move only in the direction their key spells out, and values
     * are read from the file alone. purgeOldLog allows deleting rdp_log.txt when unlimited rdp ip
     * logging is configured.
     */
    public static void loadSettings(final boolean purgeOldLog) {
        // Holding ioLock keeps two loads from interleaving. Readers of the volatile fields do not
        // take the lock, so during a reload they can see the reset defaults before the file's
        // values are applied again.
        synchronized (NSIOServer.ioLock) {
            // Each setting listed here returns to its default on every call. Removing a key from
            // the file and reloading therefore restores this value. Fields not listed keep
            // whatever an earlier load set.
            NSIOServer.printerPollingDisabled = true;
            NSIOServer.cgiDisabled = false;
            NSIOServer.rdpSslEnabled = true;
            NSIOServer.rdpCredSspEnabled = true;
            // A fresh map on every load drops all previously collected client stats. Code holding
            // the old map keeps the old reference.
            NSIOServer.clientStats = new HashMap<String, int[]>();
            // hstsOff returns to true on every load, so HSTS stays off unless the current text
            // contains enable_hsts_https=true.
            NSIOServer.hstsOff = true;
            NSIOServer.httpOnFlash = false;
            NSIOServer.httpOnHttpsDisabled = false;
            NSIOServer.mutualAuthForced = false;
            NSIOServer.rdpCompressionDisabled = false;
            NSIOServer.browserCompressionDisabled = false;
            NSIOServer.offscreenCacheDisabled = false;
            NSIOServer.xhrDisabled = false;
            NSIOServer.nonNativeClientsDisabled = false;
            NSIOServer.httpOnlyDisabled = false;
            NSIOServer.forwardDomain = "";
            NSIOServer.forwardPort = "";
            NSIOServer.sharedFolderDisabled = false;
            // 102400 is restored on every load. Only a quoted set_clip_send_limit value changes
            // it.
            NSIOServer.clipSendLimit = 102400;
            // Reset to true, so disable_internet_servers=false must be in the current text on
            // every load to keep internet servers enabled.
            NSIOServer.internetServersDisabled = true;
            NSIOServer.balancedIpCheckDisabled = false;
            NSIOServer.freeMemoryCheckDisabled = false;
            NSIOServer.connectLogEnabled = false;
            NSIOServer.dropFailedConnect = 2;
            NSIOServer.clipTimingCheck = true;
            NSIOServer.tcpNoDelayClient = false;
            NSIOServer.tcpNoDelayLocalhostClient = false;
            NSIOServer.tcpNoDelayServer = false;
            NSIOServer.frameMarkersDisabled = false;
            NSIOServer.storePrinterBlob = true;
            // Mode 1 is restored on every load. Only load_default_printer_settings can change it
            // to 0 or to another positive mode.
            NSIOServer.defaultPrinterLoadMode = 1;
            NSIOServer.hybridExFirst = false;
            NSIOServer.firstClipMessage = true;
            // webLogonDisabled starts true after every reset. Only disable_web_logon=false in the
            // current text turns web logon back on.
            NSIOServer.webLogonDisabled = true;
            NSIOServer.tcpKeepAlive = true;
            // All four buffer sizes go back to 0, the system default. A reload whose text no
            // longer has an enable_*_low_* key therefore returns that buffer to the default.
            NSIOServer.localReceiveBuffer = 0;
            NSIOServer.remoteReceiveBuffer = 0;
            NSIOServer.localSendBuffer = 0;
            NSIOServer.remoteSendBuffer = 0;
            NSIOServer.openOnClient = true;
            NSIOServer.channelEvalDisabled = false;
            NSIOServer.multiplePrintAdminChange = false;
            NSIOServer.logChannelZeroData = false;
            NSIOServer.socketTracePrint = false;
            // clipOrigin and webOrigin return to empty and stay that way unless the current text
            // sets them.
            NSIOServer.clipOrigin = "";
            NSIOServer.webOrigin = "";
            NSIOServer.fileThreadReading = false;
            NSIOServer.vncDisabled = false;
            NSIOServer.hyperVDisabled = false;
            NSIOServer.vpnDisabled = false;
            NSIOServer.cgiChunkEncoding = true;
            // Cleared before the file is read, so a preprocessor that is deleted or removed from
            // the text stops being used after a reload, because its existence is checked again.
            NSIOServer.cgiPreprocessor = "";
            NSIOServer.checkPrintFormat = true;
            NSIOServer.unknownPrintProtocol = "";
            NSIOServer.fileAccessDisabled = false;
            // Reset to the one-entry default filter. A cgi_filter value replaces it, and a
            // wildcard empties it.
            NSIOServer.cgiFilter = "|*.exe|";
            NSIOServer.maxWebSocketFrameSize = 5242880;
            NSIOServer.randomLocalRdp = false;
            NSIOServer.fileEventTimeout = 5000;
            NSIOServer.remoteAppAllowed = true;
            NSIOServer.lockedRemoteApp = "";
            NSIOServer.ssh2Enabled = true;
            NSIOServer.rdpEnabled = true;
            NSIOServer.cursorHotspotAdjust = true;
            NSIOServer.sslOnHttpDisabled = false;
            NSIOServer.sendRegeditTime = true;
            NSIOServer.webdavRecognition = true;
            // 0 is the upload default after any load, although the field initializer holds 5242880
            // until the first load runs.
            NSIOServer.maxUploadSize = 0L;
            NSIOServer.uploadExtensions = "";
            NSIOServer.webFileName = "WebFile";
            // -1 leaves rdp ip logging off unless the text configures log_rdp_ip.
            NSIOServer.rdpIpLogSize = -1L;
            NSIOServer.logToOutput = false;
            // Restored to true, so removing shut_down_hook=false from the text re-enables hooks
            // for instances constructed after the reload.
            NSIOServer.shutDownHook = true;
            NSIOServer.noFileListing = false;
            // sslv3Mode is 1 when disabledSslv3Prefix, set in the static block, contains "SSLv3",
            // and 0 otherwise. Only mode 1 can be raised to 2 below.
            NSIOServer.sslv3Mode = NSIOServer.disabledSslv3Prefix.indexOf("SSLv3") >= 0 ? 1 : 0;
            NSIOServer.lockPrintConverters = true;
            // The file name is appended directly to getBaseDir(), with no separator added in
            // between.
            final File file = new File(getBaseDir() + "settings.bin");
            // Stays empty when settings.bin is missing, so the first pass of the loop below skips
            // every key check.
            String lines = "";
            if (file.exists()) {
                lines = BufferUtils.readFile(getBaseDir() + "settings.bin");
                // If the decoded text starts with these three characters, the file is read again
                // through readFileUtf8, and every leading copy is stripped so key matching
                // never sees them.
                if (lines.startsWith("\u00ef\u00bb\u00bf")) // BOM
                {
                    lines = BufferUtils.readFileUtf8(getBaseDir() + "settings.bin");
                    while (lines.startsWith("\u00ef\u00bb\u00bf")) lines = lines.substring(3);
                }
            } else {
                // A missing settings file is created through writeFile with the three BOM
                // bytes. lines stays empty, so this call applies only the defaults and the system
                // property.
                final byte[] data = new byte[3];
                data[0] = (byte) 0xef;
                data[1] = (byte) 0xbb;
                data[2] = (byte) 0xbf;
                BufferUtils.writeFile(getBaseDir() + "settings.bin", "\r\n", data, true);
            }
            // false while the settings file is parsed, true for the system property pass
            boolean configLoaded = false;
            // Set when cgi_filter either cleared the filter with a wildcard or stored a usable
            // list. When it is still false after the loop, the default filter is logged.
            boolean cgiFilterSet = false;
            // The loop runs at most twice: first on the file text, then on the system property.
            while (true) {
                if (lines.length() > 0) {
                    String origLines = lines;
                    // Every key is found as a substring of the whole lowercased text, not line by
                    // line. A key inside a comment line or inside a longer value still matches.
                    // The flag forms need exactly "key=value" with no spaces around the equals
                    // sign, so "disable_vnc = true" is not seen. origLines keeps the original
                    // case, and values are cut from it at the indices found in lines.
                    lines = lines.toLowerCase();
                    if (lines.indexOf("log_to_output=true") >= 0) {
                        NSIOServer.logToOutput = true;
                        Logger.log("Log data to output enabled!");
                    }
                    // Only the "=false" spelling is checked because the reset value is true, so
                    // lock_print_converters=true changes nothing.
                    if (lines.indexOf("lock_print_converters=false") >= 0) {
                        NSIOServer.lockPrintConverters = false;
                        Logger.log("Locking print converters disabled!");
                    }
                    if (lines.indexOf("no_file_listing=true") >= 0) {
                        NSIOServer.noFileListing = true;
                        // webFileName still holds the reset value "WebFile" at this point.
                        // web_file_string is applied further down, so this message never shows a
                        // configured name.
                        Logger.log("Avoid file listing in: " + NSIOServer.webFileName);
                    }
                    // Takes effect only for instances constructed after this load, because the
                    // constructor is what reads shutDownHook.
                    if (lines.indexOf("shut_down_hook=false") >= 0) {
                        NSIOServer.shutDownHook = false;
                        Logger.log("Shut down hook disabled!");
                    }
                    // The workaround applies only in mode 1. In mode 0 this line in the file has no
                    // effect.
                    if (NSIOServer.sslv3Mode == 1 && lines.indexOf("ie6_ssl_workaround=true") >= 0) {
                        NSIOServer.sslv3Mode = 2;
                        // The disabled-algorithms list without SSLv3 is installed for the whole
                        // JVM. If the key is later removed, a reload drops sslv3Mode back to 1 but
                        // does not put back the original security property.
                        Security.setProperty("jdk.tls.disabledAlgorithms", NSIOServer.disabledWithoutSslv3);
                        Logger.log("Enable IE6 SSLv3 workaround!");
                    }
                    // webdavRecognition is true after every reset, so only the "=false" spelling
                    // is looked for, and "webdav_recognition = false" with spaces is not seen.
                    if (lines.indexOf("webdav_recognition=false") >= 0) {
                        NSIOServer.webdavRecognition = false;
                        Logger.log("Webdav recognition disabled!");
                    }
                    // sendRegeditTime defaults to true at the reset, so this is the only spelling
                    // that changes it.
                    if (lines.indexOf("send_regedit_time=false") >= 0) {
                        NSIOServer.sendRegeditTime = false;
                        Logger.log("Sending regedit time zone disabled!");
                    }
                    // As with the other default-true flags, "adjust_cursor_hotspot=true" in the
                    // text has no effect.
                    if (lines.indexOf("adjust_cursor_hotspot=false") >= 0) {
                        NSIOServer.cursorHotspotAdjust = false;
                        Logger.log("Cursor hot-spot adjusting disabled!");
                    }
                    // disable_rdp=true does not match "disable_rdp_compression=true", because that
                    // key continues with "_" rather than "=" after "disable_rdp".
                    if (lines.indexOf("disable_rdp=true") >= 0) {
                        NSIOServer.rdpEnabled = false;
                        Logger.log("RDP forwarding disabled!");
                    }
                    if (lines.indexOf("disable_ssh2=true") >= 0) {
                        NSIOServer.ssh2Enabled = false;
                        Logger.log("SSH2 forwarding disabled!");
                    }
                    // remoteAppAllowed is true after every reset, so RemoteApp stays allowed
                    // unless this exact text is present.
                    if (lines.indexOf("allow_remote_app=false") >= 0) {
                        NSIOServer.remoteAppAllowed = false;
                        Logger.log("RemoteApp disabled!");
                    }
                    if (lines.indexOf("random_local_rdp=true") >= 0) {
                        NSIOServer.randomLocalRdp = true;
                        Logger.log("Randomized HTML5 localhost/127.*.*.* enabled!");
                    }
                    // checkPrintFormat is reset to true, so format checking is on unless this
                    // spelling appears.
                    if (lines.indexOf("check_print_format=false") >= 0) {
                        NSIOServer.checkPrintFormat = false;
                        Logger.log("No print format checking!");
                    }
                    // cgiChunkEncoding is reset to true on every load, so removing this key from
                    // the text turns chunk encoding back on.
                    if (lines.indexOf("cgi_chunk_encoding=false") >= 0) {
                        NSIOServer.cgiChunkEncoding = false;
                        Logger.log("CGI chunk encoding disabled!");
                    }
                    // vncDisabled, hyperVDisabled and vpnDisabled are all reset to false at the
                    // top, so each reload recomputes them from the current text.
                    if (lines.indexOf("disable_vnc=true") >= 0) {
                        NSIOServer.vncDisabled = true;
                        Logger.log("VNC access disabled!");
                    }
                    if (lines.indexOf("disable_hyperv=true") >= 0) {
                        NSIOServer.hyperVDisabled = true;
                        Logger.log("HyperV access disabled!");
                    }
                    if (lines.indexOf("disable_vpn=true") >= 0) {
                        NSIOServer.vpnDisabled = true;
                        Logger.log("VPN forwarding disabled!");
                    }
                    // This sets sharedFolderDisabled too, so disable_shared_folder need not be
                    // given as well.
                    if (lines.indexOf("disable_file_access=true") >= 0) {
                        NSIOServer.sharedFolderDisabled = true;
                        NSIOServer.fileAccessDisabled = true;
                        Logger.log("File access disabled!");
                    }
                    if (lines.indexOf("file_thread_reading=true") >= 0) {
                        NSIOServer.fileThreadReading = true;
                        Logger.log("Use old file thread reading for webserver!");
                    }
                    if (lines.indexOf("socket_trace_print=true") >= 0) {
                        NSIOServer.socketTracePrint = true;
                        Logger.log("Print log socket trace!");
                    }
                    if (lines.indexOf("log_channel_zero_data=true") >= 0) {
                        NSIOServer.logChannelZeroData = true;
                        Logger.log("Log channel zero data!");
                    }
                    if (lines.indexOf("allow_multiple_print_admin_change=true") >= 0) {
                        NSIOServer.multiplePrintAdminChange = true;
                        Logger.log("Allow multiple print admin changes!");
                    }
                    // certPassChangeAllowed starts true and is not reset in this method. It only
                    // ever moves to false here and stays false across reloads.
                    if (lines.indexOf("allow_cert_pass_change=false") >= 0) {
                        NSIOServer.certPassChangeAllowed = false;
                        Logger.log("Cert pass changing disabled!");
                    }
                    // firstClipMessage is reset to true, so only the "=false" spelling turns the
                    // message off.
                    if (lines.indexOf("enable_first_clip_message=false") >= 0) {
                        NSIOServer.firstClipMessage = false;
                        Logger.log("First clip message disabled!");
                    }
                    // tcpKeepAlive is reset to true, so only the "=false" spelling turns
                    // keep-alive off.
                    if (lines.indexOf("tcp_keep_alive=false") >= 0) {
                        NSIOServer.tcpKeepAlive = false;
                        Logger.log("TCP to RDP keep alive disabled!");
                    }
                    // The key says disable, but the field holds the positive sense, so a match
                    // stores false in openOnClient.
                    if (lines.indexOf("disable_open_on_client=true") >= 0) {
                        NSIOServer.openOnClient = false;
                        Logger.log("Open on client diabled!");
                    }
                    if (lines.indexOf("disable_channel_eval=true") >= 0) {
                        NSIOServer.channelEvalDisabled = true;
                        Logger.log("Disable channel eval from webime!");
                    }
                    if (lines.indexOf("disable_ssl_on_http=true") >= 0) {
                        NSIOServer.sslOnHttpDisabled = true;
                        Logger.log("Disable ssl data on http port!");
                    }
                    // Here "=false" turns web logon back on. disable_print_polling and
                    // disable_internet_servers below work the same way, because their defaults are
                    // already true.
                    if (lines.indexOf("disable_web_logon=false") >= 0) {
                        NSIOServer.webLogonDisabled = false;
                        Logger.log("Weblogon via Web retrieving reenabled!");
                    }
                    if (lines.indexOf("try_hybrid_ex_firstly=true") >= 0) {
                        NSIOServer.hybridExFirst = true;
                        Logger.log("Try Hybrid Extended firstly!");
                    }
                    // storePrinterBlob is reset to true, so only the "=false" spelling changes it.
                    if (lines.indexOf("store_printer_blob=false") >= 0) {
                        NSIOServer.storePrinterBlob = false;
                        Logger.log("Printer blob storing disabled!");
                    }
                    if (lines.indexOf("disable_frame_marker=true") >= 0) {
                        NSIOServer.frameMarkersDisabled = true;
                        Logger.log("Frame markers disabled!");
                    }
                    // tcp_no_delay_client wins. With it set, the localhost-only variant is forced
                    // off and not even checked, on both passes.
                    if (lines.indexOf("tcp_no_delay_client=true") >= 0) {
                        NSIOServer.tcpNoDelayClient = true;
                        NSIOServer.tcpNoDelayLocalhostClient = false;
                        Logger.log("TCP no delay rdp client enabled!");
                    }
                    if (!NSIOServer.tcpNoDelayClient)
                    {
                        if (lines.indexOf("tcp_no_delay_localhost_client=true") >= 0) {
                            NSIOServer.tcpNoDelayLocalhostClient = true;
                            Logger.log("TCP no delay localhost only rdp client!");
                        }
                    }
                    if (lines.indexOf("tcp_no_delay_server=true") >= 0) {
                        NSIOServer.tcpNoDelayServer = true;
                        Logger.log("TCP no delay server!");
                    }
                    // Both drop_failed_connect checks run, and the later one wins when both match.
                    // Because these are substring tests, "drop_failed_connect=10" also contains
                    // "=1" and gives 1, and "=0" also matches "=00". When neither matches, the
                    // default 2 stays.
                    if (lines.indexOf("drop_failed_connect=false") >= 0 || lines.indexOf("drop_failed_connect=0") >= 0) {
                        NSIOServer.dropFailedConnect = 0;
                        Logger.log("Filter out failed http connect!");
                    }
                    if (lines.indexOf("drop_failed_connect=true") >= 0 || lines.indexOf("drop_failed_connect=1") >= 0) {
                        NSIOServer.dropFailedConnect = 1;
                        Logger.log("Close failed http connect!");
                    }
                    if (lines.indexOf("enable_connect_log=true") >= 0) {
                        NSIOServer.connectLogEnabled = true;
                        Logger.log("Enable connect log!");
                    }
                    if (lines.indexOf("disable_clip_timing=true") >= 0) {
                        NSIOServer.clipTimingCheck = false;
                        Logger.log("Disable timing check for last clipboard data!");
                    }
                    if (lines.indexOf("disable_free_memory_check=true") >= 0) {
                        NSIOServer.freeMemoryCheckDisabled = true;
                        Logger.log("Disable free memory check!");
                    }
                    if (lines.indexOf("disable_balanced_ip_check=true") >= 0) {
                        NSIOServer.balancedIpCheckDisabled = true;
                        Logger.log("Disable balanced server IP check!");
                    }
                    if (lines.indexOf("disable_internet_servers=false") >= 0) {
                        NSIOServer.internetServersDisabled = false;
                        Logger.log("Reenable internet RDP/VNC servers!");
                    }
                    // Has the same effect on sharedFolderDisabled as disable_file_access=true, but
                    // leaves file access itself enabled.
                    if (lines.indexOf("disable_shared_folder=true") >= 0) {
                        NSIOServer.sharedFolderDisabled = true;
                        Logger.log("Disable shared folder forcibly!");
                    }
                    // Printer polling starts disabled; only "=false" changes it.
                    if (lines.indexOf("disable_print_polling=false") >= 0) {
                        NSIOServer.printerPollingDisabled = false;
                        Logger.log("Enabled printer polling for Universal Printer.");
                    }
                    // xForwardDisabled, ipBalanceHeaderDisabled and thirdPermMovedDisabled are not
                    // reset at the top, so once turned on they stay on through later reloads.
                    if (lines.indexOf("disable_x_forward=true") >= 0) {
                        NSIOServer.xForwardDisabled = true;
                        Logger.log("Disable X-for header auto attaching when using third web server.");
                    }
                    if (lines.indexOf("disable_ip_balance_header=true") >= 0) {
                        NSIOServer.ipBalanceHeaderDisabled = true;
                        Logger.log("Disable IP-balance.bin headers!");
                    }
                    if (lines.indexOf("disable_third_perm_moved=true") >= 0) {
                        NSIOServer.thirdPermMovedDisabled = true;
                        Logger.log("Disable subserver root slash handling!");
                    }
                    // The log line shows httpsPort. During main's first load that is still the
                    // default, because loadRdgForward runs later in main.
                    if (lines.indexOf("force_mutual_auth_on_https=true") >= 0) {
                        NSIOServer.mutualAuthForced = true;
                        Logger.log("Enabled mutual https authentication on port: " + NSIOServer.httpsPort);
                    }
                    if (lines.indexOf("disable_http_on_https=true") >= 0) {
                        NSIOServer.httpOnHttpsDisabled = true;
                        Logger.log("Disabled http on https port: " + NSIOServer.httpsPort);
                    }
                    if (lines.indexOf("allow_http_on_flash=true") >= 0) {
                        NSIOServer.httpOnFlash = true;
                        Logger.log("Http on flash port allowed!");
                    }
                    // Turning off RDP SSL also turns off CredSSP. enabled_rdp_credssp=false turns
                    // off CredSSP only.
                    if (lines.indexOf("enabled_rdp_ssl=false") >= 0) {
                        NSIOServer.rdpSslEnabled = false;
                        NSIOServer.rdpCredSspEnabled = false;
                        Logger.log("Disabled RDP SSL + CredSSP!");
                    }
                    if (lines.indexOf("enabled_rdp_credssp=false") >= 0) {
                        NSIOServer.rdpCredSspEnabled = false;
                        Logger.log("Disabled RDP CredSSP only!");
                    }
                    // hstsOff starts true after the reset, and this key is the only one that
                    // clears it.
                    if (lines.indexOf("enable_hsts_https=true") >= 0) {
                        NSIOServer.hstsOff = false;
                        Logger.log("Enabled HSTS HTTPS header!");
                    }
                    if (lines.indexOf("disable_cgi=true") >= 0) {
                        NSIOServer.cgiDisabled = true;
                        Logger.log("Disabled internal webserver CGI!");
                    }
                    // Disabling RDP compression does not set browserCompressionDisabled. The two
                    // flags are independent here, and each key sets only its own flag.
                    if (lines.indexOf("disable_rdp_compression=true") >= 0) {
                        NSIOServer.rdpCompressionDisabled = true;
                        Logger.log("Disabled compression ncrush/mppc for browser and server!");
                    }
                    if (lines.indexOf("disable_browser_rdp_compression=true") >= 0) {
                        NSIOServer.browserCompressionDisabled = true;
                        Logger.log("Disabled compression ncrush/mppc for browser only!");
                    }
                    if (lines.indexOf("disable_offscreen_cache=true") >= 0) {
                        NSIOServer.offscreenCacheDisabled = true;
                        Logger.log("Disabled offscreen caching!");
                    }
                    if (lines.indexOf("disable_xhr=true") >= 0) {
                        NSIOServer.xhrDisabled = true;
                        Logger.log("Disabled xhr!");
                    }

                    // Disabling non-native clients also disables xhr, whether or not disable_xhr
                    // is present.
                    if (lines.indexOf("disable_non_native_clients=true") >= 0) {
                        NSIOServer.nonNativeClientsDisabled = true;
                        NSIOServer.xhrDisabled = true;
                        Logger.log("Disabled non native clients!");
                    }
                    // This sets unlimited size (0) and also makes the quoted log_rdp_ip block
                    // below skip.
                    if (lines.indexOf("log_rdp_ip=true") >= 0) {
                        NSIOServer.rdpIpLogSize = 0L;
                        Logger.log("Log rdp ip enabled > rdp_log.txt with unlimited size");
                    }
                    if (!configLoaded && NSIOServer.rdpIpLogSize != 0L) {
                        // The number added to ix is the key length: "log_rdp_ip" has 10
                        // characters. Every value block below follows the same pattern, so
                        // renaming a key means changing its offset as well. Only the first
                        // occurrence of the key is read. The block is skipped when log_rdp_ip=true
                        // has already chosen unlimited size (0).
                        final int ix = lines.indexOf("log_rdp_ip");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 10);
                            // Only "\r\n" ends the value. In text with bare "\n" line ends, the
                            // segment runs to the end of the text, and the closing quote found
                            // next is then the last double quote anywhere after the key.
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            // The value is everything between the first and the last double quote
                            // of the segment. A segment without two quotes leaves the setting at
                            // its default.
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    // Trimming runs in a fixed order: spaces, slashes, spaces,
                                    // backslashes, spaces. So " / 20mb \ " and "20mb" give the
                                    // same value. Slashes or backslashes inside the value are
                                    // kept.
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        String lowerCase = groundZero.toLowerCase();
                                        long bytes = 1L;
                                        // A unit is recognised only with a trailing "b". "kb",
                                        // "mb" and "gb" multiply by 1024, 1048576 and 1073741824,
                                        // and a bare "b" means bytes. "20mb" gives 20 * 1048576 =
                                        // 20971520. "20m" fails to parse and becomes -1.
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                bytes = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                bytes = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                bytes = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        long size = -1L;
                                        try {
                                            // The product is not range checked, so a large enough
                                            // number with a "gb" suffix wraps around in long
                                            // arithmetic. Any text left over that is not a plain
                                            // integer lands in the catch and gives -1.
                                            bytes *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            bytes = size;
                                        }
                                        // Results above 1000 become a byte limit, and 0 means
                                        // unlimited. Values from 1 to 1000, negatives and parse
                                        // failures all end as -1. "1kb" is 1024 and is accepted;
                                        // "1000" is rejected.
                                        if (bytes > 1000L) {
                                            Logger.log("Log rdp ip enabled > rdp_log.txt with size limit: " + bytes);
                                        } else if (bytes == 0L) {
                                            Logger.log("Log rdp ip enabled > rdp_log.txt with unlimited size");
                                        } else {
                                            Logger.log("Log rdp ip failed, size was set incorrectly: " + bytes);
                                            bytes = size;
                                        }
                                        // A quoted "0" stores 0, the same as log_rdp_ip=true. It
                                        // therefore also allows the purge of rdp_log.txt at the
                                        // end of this method when purgeOldLog is set.
                                        NSIOServer.rdpIpLogSize = bytes;
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // With load_default_printer_settings = "2", the segment after the
                        // 29-character key is ' = "2"', the quotes give "2" and mode 2 is stored.
                        // An unquoted "=2" is not read, and mode 1 stays.
                        final int ix = lines.indexOf("load_default_printer_settings");
                        if (ix >= 0) {
                            // "load_default_printer_settings=false" anywhere in the text wins over
                            // a quoted number. 29 is the key length.
                            if (lines.indexOf("load_default_printer_settings=false") >= 0) {
                                NSIOServer.defaultPrinterLoadMode = 0;
                                Logger.log("Default printer settings loading disabled!");
                            } else {
                                final String entry = origLines.substring(ix + 29);
                                final int flashIx = entry.indexOf("\r\n");
                                String termMFlash = entry;
                                if (flashIx >= 0) {
                                    termMFlash = entry.substring(0, flashIx);
                                }
                                final int mainIx = termMFlash.indexOf("\"");
                                if (mainIx >= 0) {
                                    final String str2 = termMFlash.substring(mainIx + 1);
                                    final int ix2 = str2.lastIndexOf("\"");
                                    if (ix2 >= 0) {
                                        String groundZero = str2.substring(0, ix2);
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith("/")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith("/")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith("\\")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith("\\")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        if (groundZero.length() > 0) {
                                            int loadMode = 1;
                                            try {
                                                // Unparseable text falls back to mode 1 and
                                                // negatives clamp to 0, which disables loading. Any
                                                // positive number is stored as given, so "3" becomes
                                                // mode 3.
                                                loadMode = Integer.parseInt(groundZero);
                                            } catch (Exception ex) {
                                                loadMode = 1;
                                            }
                                            if (loadMode < 0) {
                                                loadMode = 0;
                                            }
                                            NSIOServer.defaultPrinterLoadMode = loadMode;
                                            if (loadMode > 0) {
                                                Logger.log("Default printer settings loading mode: " + loadMode);
                                            } else {
                                                Logger.log("Default printer settings loading disabled: " + loadMode);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // maxLogSize is not among the defaults reset at the top. A reload without
                        // max_log_size keeps the value from the previous load.
                        final int ix = lines.indexOf("max_log_size");
                        if (ix >= 0) {
                            // For max_log_size = "10 mb" the quoted text is "10 mb". Removing the
                            // unit leaves "10 ", and Long.parseLong rejects the trailing space, so
                            // the result is -1 and logging is disabled. The unit must follow the
                            // number directly.
                            final String entry = origLines.substring(ix + 12);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        String lowerCase = groundZero.toLowerCase();
                                        long bytes = 1L;
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                bytes = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                bytes = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                bytes = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        long size = -1L;
                                        try {
                                            bytes *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            bytes = size;
                                        }
                                        // Negative or unparseable values give -1 (log disabled)
                                        // and 0 means unlimited. 1 to 1999 also gives -1, and 2000
                                        // or more is kept. "2kb" is 2048 and accepted; "1999"
                                        // disables logging.
                                        if (bytes < 0L) {
                                            Logger.log("Log disabled!");
                                            bytes = -1L;
                                        } else if (bytes == 0L) {
                                            Logger.log("Set unlimited log size");
                                        } else if (bytes < 2000L) {
                                            Logger.log("Log disabled due wrong value: " + bytes);
                                            bytes = -1L;
                                        } else {
                                            Logger.log("Set maximal log size limit: " + bytes);
                                        }
                                        // A rejected value is still stored here as -1, so a bad
                                        // quoted max_log_size turns logging off instead of keeping
                                        // the previous limit.
                                        NSIOServer.maxLogSize = bytes;
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // With set_clip_send_limit = "65536" the 19-character key is skipped, the
                        // quoted text is parsed and 65536 is stored. Units are not understood:
                        // "64kb" fails to parse and gives 102400.
                        final int ix = lines.indexOf("set_clip_send_limit");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 19);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        // A parse failure restores the default 102400. Any
                                        // negative value is stored as -1, and zero is kept as 0.
                                        int clipLimit = 102400;
                                        try {
                                            clipLimit = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            clipLimit = 102400;
                                        }
                                        if (clipLimit < 0) {
                                            clipLimit = -1;
                                        }
                                        NSIOServer.clipSendLimit = clipLimit;
                                        Logger.log("Set clipboard size limit: " + clipLimit);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // max_upload_size = "0" stores 0 without a log line, the same as the
                        // default. "-5mb" multiplies to a negative product and also ends as 0.
                        final int ix = lines.indexOf("max_upload_size");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 15);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        String lowerCase = groundZero.toLowerCase();
                                        long bytes = 1L;
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                bytes = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                bytes = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                bytes = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        // Parse failures and negative values both end as 0, which
                                        // is also the default. Only positive sizes are logged.
                                        // "10mb" gives 10 * 1048576 = 10485760.
                                        long size = 0L;
                                        try {
                                            bytes *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            bytes = size;
                                        }
                                        if (bytes < 0L) {
                                            bytes = 0L;
                                        }
                                        NSIOServer.maxUploadSize = bytes;
                                        if (bytes > 0L) {
                                            Logger.log("Set max upload size limit: " + bytes + " bytes");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // file_timeout_event = "2500" stores 2500 ms. The value is a plain int, so
                        // a unit suffix makes it fail to parse and gives 5000.
                        final int ix = lines.indexOf("file_timeout_event");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 18);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int timeout = 5000;
                                        try {
                                            timeout = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            timeout = 5000;
                                        }
                                        // Values under 1000 ms are replaced by 5000, not raised to
                                        // 1000. "800" ends as 5000, while "1000" stays 1000.
                                        // Unparseable text also gives 5000.
                                        if (timeout < 1000) {
                                            timeout = 5000;
                                        }
                                        NSIOServer.fileEventTimeout = timeout;
                                        Logger.log("Minimal file event timeout in milliseconds: " + timeout);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // max_frame_size_websockets takes a plain int. "1048576" is stored as is,
                        // "1mb" fails to parse and keeps 5242880, and "0" is kept as 0.
                        final int ix = lines.indexOf("max_frame_size_websockets");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 25);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int frameSize = 5242880;
                                        try {
                                            frameSize = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            frameSize = 5242880;
                                        }
                                        // Negative values clamp to 0, and a parse failure keeps
                                        // 5242880.
                                        if (frameSize < 0) {
                                            frameSize = 0;
                                        }
                                        NSIOServer.maxWebSocketFrameSize = frameSize;
                                        Logger.log("Maximal websockets frame fragments size: " + frameSize);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // enable_local_low_receive = "8192" stores 8192 in localReceiveBuffer. The
                        // offset 24 matches the key text.
                        final int ix = lines.indexOf("enable_local_low_receive");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 24);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int bufferSize = 0;
                                        try {
                                            bufferSize = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            bufferSize = 0;
                                        }
                                        // Zero, negatives and unparseable text all store 0, which
                                        // the log reports as the system default buffer. The three
                                        // blocks that follow apply the same rule to the other
                                        // buffers.
                                        if (bufferSize > 0) {
                                            NSIOServer.localReceiveBuffer = bufferSize;
                                            Logger.log("Enable local host receive buffer: " + bufferSize);
                                        } else {
                                            NSIOServer.localReceiveBuffer = 0;
                                            Logger.log("System default local host receive buffer");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // Same handling as the local receive block, with a 25-character key,
                        // filling remoteReceiveBuffer.
                        final int ix = lines.indexOf("enable_remote_low_receive");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 25);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int bufferSize = 0;
                                        try {
                                            bufferSize = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            bufferSize = 0;
                                        }
                                        if (bufferSize > 0) {
                                            NSIOServer.remoteReceiveBuffer = bufferSize;
                                            Logger.log("Enable remote host receive buffer: " + bufferSize);
                                        } else {
                                            NSIOServer.remoteReceiveBuffer = 0;
                                            Logger.log("System default remote host receive buffer");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // 21-character key. A positive quoted number becomes localSendBuffer.
                        final int ix = lines.indexOf("enable_local_low_send");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 21);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int bufferSize = 0;
                                        try {
                                            bufferSize = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            bufferSize = 0;
                                        }
                                        if (bufferSize > 0) {
                                            NSIOServer.localSendBuffer = bufferSize;
                                            Logger.log("Enable local host send buffer: " + bufferSize);
                                        } else {
                                            NSIOServer.localSendBuffer = 0;
                                            Logger.log("System default local host send buffer");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // 22-character key. A positive quoted number becomes remoteSendBuffer.
                        final int ix = lines.indexOf("enable_remote_low_send");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 22);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    if (groundZero.length() > 0) {
                                        int bufferSize = 0;
                                        try {
                                            bufferSize = Integer.parseInt(groundZero);
                                        } catch (Exception ex) {
                                            bufferSize = 0;
                                        }
                                        if (bufferSize > 0) {
                                            NSIOServer.remoteSendBuffer = bufferSize;
                                            Logger.log("Enable remote host send buffer: " + bufferSize);
                                        } else {
                                            NSIOServer.remoteSendBuffer = 0;
                                            Logger.log("System default remote host send buffer");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // socket_io_path = "/mypath.data/" loses its slashes and becomes
                        // "mypath.data". With its dot at index 6 and 11 characters in all, it
                        // passes the check below.
                        final int ix = lines.indexOf("socket_io_path");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 14);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            final int mainIx = termMFlash.indexOf("\"");
                            if (mainIx >= 0) {
                                final String str2 = termMFlash.substring(mainIx + 1);
                                final int ix2 = str2.lastIndexOf("\"");
                                if (ix2 >= 0) {
                                    String groundZero = str2.substring(0, ix2);
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("/")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("/")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith("\\")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith("\\")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    while (groundZero.startsWith(" ")) {
                                        groundZero = groundZero.substring(1);
                                    }
                                    while (groundZero.endsWith(" ")) {
                                        groundZero = groundZero.substring(0, groundZero.length() - 1);
                                    }
                                    // The trimmed path must be longer than 8 characters and have
                                    // its first '.' at index 6. Index 6 is swapped for ',' and '_'
                                    // below, and the prefix and suffix are split there.
                                    // "abcdef.ghij" passes; "abc.defghij" and "abcdef.gh" do not.
                                    // Leading and trailing slashes were trimmed before this check.
                                    if (groundZero.length() > 8 && groundZero.indexOf(".") == 6) {
                                        if (groundZero.length() > 100) {
                                            // The value is cut to 100 characters before encoding.
                                            // windows-1252 has one byte per character, so all four
                                            // arrays have the length of the stored string.
                                            groundZero = groundZero.substring(0, 100);
                                        }
                                        try {
                                            // Characters that windows-1252 cannot represent are
                                            // replaced by the encoder, so for such input the byte
                                            // arrays differ from socketPath.
                                            final byte[] ioBytes = groundZero.getBytes("windows-1252");
                                            NSIOServer.socketPathChars = new char[ioBytes.length];
                                            NSIOServer.socketPathBytes = new byte[ioBytes.length];
                                            NSIOServer.socketPathCommaBytes = new byte[ioBytes.length];
                                            NSIOServer.socketPathUnderscoreBytes = new byte[ioBytes.length];
                                            for (int z = 0; z < ioBytes.length; ++z) {
                                                NSIOServer.socketPathChars[z] = (char) ioBytes[z];
                                                NSIOServer.socketPathBytes[z] = ioBytes[z];
                                                NSIOServer.socketPathCommaBytes[z] = ioBytes[z];
                                                NSIOServer.socketPathUnderscoreBytes[z] = ioBytes[z];
                                            }
                                            // Index 6 is the '.' required above. The comma (44)
                                            // and underscore (95) copies differ from
                                            // socketPathBytes only at that position. "abcdef.ghij"
                                            // gives the bytes of "abcdef,ghij" and "abcdef_ghij".
                                            NSIOServer.socketPathCommaBytes[6] = 44;
                                            NSIOServer.socketPathUnderscoreBytes[6] = 95;
                                            // socketPath keeps the trimmed text with its original
                                            // case, while the byte arrays carry the encoded form.
                                            NSIOServer.socketPath = groundZero;
                                            // The prefix is the six characters before the dot and
                                            // the suffix is everything after it. So
                                            // socketPathWithComma holds the same text as
                                            // socketPathCommaBytes.
                                            NSIOServer.socketPathPrefix = groundZero.substring(0, 6);
                                            NSIOServer.socketPathSuffix = groundZero.substring(7);
                                            NSIOServer.socketPathWithComma = NSIOServer.socketPathPrefix + "," + NSIOServer.socketPathSuffix;
                                            // setBasePath receives the value in its original case.
                                            // None of the socket path fields is reset at the top
                                            // of loadSettings, so a reload without socket_io_path
                                            // keeps the previous path.
                                            WebSocketServerHandler.setBasePath(groundZero);
                                            Logger.log("New socket path: " + groundZero);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        int ix = lines.indexOf("disable_http_only");
                        if (ix >= 0) {
                            // The plain flag is accepted with no spaces or with single spaces
                            // around '='. Any other spelling falls through to the quoted value
                            // below.
                            if (lines.indexOf("disable_http_only=true") >= 0 || lines.indexOf("disable_http_only = true") >= 0) {
                                NSIOServer.httpOnlyDisabled = true;
                                Logger.log("Disabled http only!");
                            } else {
                                // "disable_http_only=false" contains the key but no quotes, so it
                                // reaches this branch and changes nothing.
                                final String entry = origLines.substring(ix + 17);
                                ix = entry.indexOf("\r\n");
                                String termMFlash = entry;
                                if (ix >= 0) {
                                    termMFlash = entry.substring(0, ix);
                                }
                                ix = termMFlash.indexOf("\"");
                                if (ix >= 0) {
                                    final String str2 = termMFlash.substring(ix + 1);
                                    ix = str2.lastIndexOf("\"");
                                    if (ix >= 0) {
                                        String groundZero = str2.substring(0, ix);
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith("/")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith("/")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith("\\")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith("\\")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        while (groundZero.startsWith(" ")) {
                                            groundZero = groundZero.substring(1);
                                        }
                                        while (groundZero.endsWith(" ")) {
                                            groundZero = groundZero.substring(0, groundZero.length() - 1);
                                        }
                                        if (groundZero.length() > 0) {
                                            // A value starting with ':' is a forwarding port,
                                            // accepted only from 1 to 65534. ":0", ":65535" and
                                            // non-numbers change nothing. Any other non-empty
                                            // value is stored as a forwarding domain. Both
                                            // accepted forms also set httpOnlyDisabled. Leading
                                            // slashes were already trimmed, so "//host" is stored
                                            // as "host".
                                            if (groundZero.startsWith(":")) {
                                                // For ":8080", portText is "8080". It passes the
                                                // range check and is stored as text, not as a
                                                // number.
                                                final String portText = groundZero.substring(1);
                                                int port = 0;
                                                try {
                                                    port = Integer.parseInt(portText);
                                                }
                                                catch(Exception ex)
                                                {
                                                    port=0;
                                                }
                                                if (portText.length() > 0 && port > 0 && port <= 65534) {
                                                    NSIOServer.forwardPort = portText;
                                                    NSIOServer.httpOnlyDisabled = true;
                                                    Logger.log("Disabled http only with port forwarding to: " + portText);
                                                }
                                            } else {
                                                NSIOServer.forwardDomain = groundZero;
                                                NSIOServer.httpOnlyDisabled = true;
                                                Logger.log("Disabled http only with domain forwarding to: " + groundZero);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // cgi_preprocessor=pre.cmd and cgi_preprocessor = "pre.cmd" both give
                        // "pre.cmd", because this block trims spaces, any number of equals signs
                        // and quotes.
                        final int ix = lines.indexOf("cgi_preprocessor");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 16);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            // This block and those after it accept values with or without quotes.
                            // Leading spaces and equals signs go first, then surrounding quotes
                            // and spaces. Unlike the numeric blocks, slashes and backslashes are
                            // kept.
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            // Only a bare file name is accepted, and it is resolved against
                            // getBaseDir(). Anything containing a slash or backslash is ignored. A
                            // file that does not exist at load time is logged and leaves
                            // cgiPreprocessor empty.
                            if (termMFlash.length() > 0 && termMFlash.indexOf("/") < 0 && termMFlash.indexOf("\\") < 0) {
                                final String path = getBaseDir() + termMFlash;
                                if (new File(path).exists()) {
                                    NSIOServer.cgiPreprocessor = path;
                                    Logger.log("Use cgi preprocessor: " + path);
                                } else {
                                    Logger.log("Cgi preprocessor not found: " + path);
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // Everything up to the line end is taken. configuration_pass = "abc" //
                        // note therefore yields abc" // note, keeping the closing quote and the
                        // comment, so the value must be the last thing on its line.
                        final int ix = lines.indexOf("configuration_pass");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 18);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            // Only one quote is removed from each end here ("if", not "while"), so
                            // a password may itself begin or end with a quote character. The text
                            // comes from origLines, so case is kept.
                            if (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            if (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            // The first non-empty password wins. Once defaultConfigPassword has
                            // content, later loads never replace it. defaultConfigPassword must be
                            // non-null when this runs, since its length is read.
                            if (termMFlash.length() > 0 && NSIOServer.defaultConfigPassword.length() <= 0) {
                                NSIOServer.defaultConfigPassword = termMFlash;
                                Logger.log("Default configuration password set!");
                            }
                        }
                    }
                    if (!configLoaded) {
                        // web_file_string = Files gives "Files". As in configuration_pass, at most
                        // one quote is removed from each end, and trailing comment text on the
                        // line becomes part of the name.
                        final int ix = lines.indexOf("web_file_string");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 15);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            if (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0) {
                                NSIOServer.webFileName = termMFlash;
                                Logger.log("Default WebFile changed to: " + termMFlash);
                            }
                        }
                    }
                    if (!configLoaded) {
                        // locked_remote_app strips any number of quotes from each end, unlike
                        // web_file_string, so a value wrapped in doubled quotes still gives the
                        // bare name.
                        final int ix = lines.indexOf("locked_remote_app");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 17);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0) {
                                NSIOServer.lockedRemoteApp = termMFlash;
                                Logger.log("Locked remote app: " + termMFlash);
                            }
                        }
                    }
                    if (!configLoaded) {
                        final int ix = lines.indexOf("cgi_filter");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 10);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            // A lone "*", "*|" or "|*", or a "|*|" anywhere, empties the filter.
                            // "*.exe|*|*.bat" also clears it. cgiFilterSet is still set, so the
                            // default-filter message is skipped. The empty string then skips the
                            // pattern building below.
                            if (termMFlash.equals("*") || termMFlash.equals("*|") || termMFlash.equals("|*") || termMFlash.indexOf("|*|") >= 0) {
                                termMFlash = "";
                                NSIOServer.cgiFilter = "";
                                cgiFilterSet = true;
                                Logger.log("CGI filter empty!");
                            }
                            if (termMFlash.length() > 0) {
                                final String[] patterns = BufferUtils.split(termMFlash, "|".charAt(0));
                                String filter = "";
                                for (int j = 0; j < patterns.length; ++j) {
                                    if (patterns[j].length() > 0) {
                                        while (patterns[j].startsWith("/") || patterns[j].startsWith("\\") || patterns[j].startsWith(" ")) {
                                            patterns[j] = patterns[j].substring(1);
                                        }
                                        while (patterns[j].endsWith("/") || patterns[j].endsWith("\\") || patterns[j].endsWith(" ")) {
                                            patterns[j] = patterns[j].substring(0, patterns[j].length() - 1);
                                        }
                                        filter = filter + patterns[j] + "|";
                                    }
                                }
                                while (filter.startsWith("|")) {
                                    filter = filter.substring(1);
                                }
                                while (filter.endsWith("|")) {
                                    filter = filter.substring(0, filter.length() - 1);
                                }
                                filter = "|" + filter + "|";
                                // A value made only of bars and separators, such as "| / |", gives
                                // "||", which fails this length test. cgiFilter then keeps its
                                // default, and the default message is logged.
                                if (filter.length() > 2) {
                                    NSIOServer.cgiFilter = filter;
                                    Logger.log("Use cgi filter vertical bar | separated: " + filter);
                                    cgiFilterSet = true;
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        final int ix = lines.indexOf("upload_extensions");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 17);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0) {
                                // This uses the same normalisation as cgi_filter but has no
                                // wildcard case. An empty result leaves uploadExtensions as "".
                                // "exe | /zip/" gives "|exe|zip|".
                                final String[] patterns = BufferUtils.split(termMFlash, "|".charAt(0));
                                String filter = "";
                                for (int k = 0; k < patterns.length; ++k) {
                                    if (patterns[k].length() > 0) {
                                        while (patterns[k].startsWith("/") || patterns[k].startsWith("\\") || patterns[k].startsWith(" ")) {
                                            patterns[k] = patterns[k].substring(1);
                                        }
                                        while (patterns[k].endsWith("/") || patterns[k].endsWith("\\") || patterns[k].endsWith(" ")) {
                                            patterns[k] = patterns[k].substring(0, patterns[k].length() - 1);
                                        }
                                        filter = filter + patterns[k] + "|";
                                    }
                                }
                                while (filter.startsWith("|")) {
                                    filter = filter.substring(1);
                                }
                                while (filter.endsWith("|")) {
                                    filter = filter.substring(0, filter.length() - 1);
                                }
                                filter = "|" + filter + "|";
                                if (filter.length() > 2) {
                                    NSIOServer.uploadExtensions = filter;
                                    Logger.log("Use upload extensions filter vertical bar | separated: " + filter);
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        final int ix = lines.indexOf("unknown_print_protocol");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 22);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0 && termMFlash.indexOf("\\") < 0) {
                                if (!termMFlash.endsWith("://")) {
                                    termMFlash += "://";
                                }
                                NSIOServer.unknownPrintProtocol = termMFlash;
                                Logger.log("Set unknown print protocol: " + termMFlash);
                            }
                        }
                    }
                    if (!configLoaded) {
                        // The 11-character key is skipped. The rest of the line, after spaces,
                        // equals signs and quotes are trimmed, becomes clipOrigin.
                        final int ix = lines.indexOf("clip_origin");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 11);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0) {
                                NSIOServer.clipOrigin = termMFlash;
                                // "+" is stored as it is; the log reports it as taking the
                                // clipboard origin from the http header. Any other non-empty text
                                // is stored as the origin.
                                if (termMFlash.equals("+")) {
                                    Logger.log("Use clipboard origin from http header");
                                } else {
                                    Logger.log("Use own clipboard origin: " + termMFlash);
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
                        // The 10-character key is skipped, and the value is trimmed the same way
                        // as for clip_origin.
                        final int ix = lines.indexOf("web_origin");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 10);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith("\"")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith("\"")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.endsWith(" ")) {
                                termMFlash = termMFlash.substring(0, termMFlash.length() - 1);
                            }
                            if (termMFlash.length() > 0) {
                                NSIOServer.webOrigin = termMFlash;
                                // As with clip_origin, "+" is stored literally, and other text
                                // becomes the web origin.
                                if (termMFlash.equals("+")) {
                                    Logger.log("Use web origin from http header");
                                } else {
                                    Logger.log("Use own web origin: " + termMFlash);
                                }
                            }
                        }
                    }
                    // bind_nic is read only while bindHost is empty and bindNicList is null.
                    // bindHost is not reset at the top, so once this block fills it, later reloads
                    // skip bind_nic. bindHost must be non-null here.
                    if (!configLoaded && NSIOServer.bindHost.length() == 0 && NSIOServer.bindNicList == null) {
                        // bind_nic = hostA, "hostB" yields the items hostA and hostB. Each is
                        // passed through toAsciiHost, and the result is stored as "hostA,hostB".
                        final int ix = lines.indexOf("bind_nic");
                        if (ix >= 0) {
                            final String entry = origLines.substring(ix + 8);
                            final int flashIx = entry.indexOf("\r\n");
                            String termMFlash = entry;
                            if (flashIx >= 0) {
                                termMFlash = entry.substring(0, flashIx);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith("=")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            while (termMFlash.startsWith(" ")) {
                                termMFlash = termMFlash.substring(1);
                            }
                            // The value is split on commas. Each item is stripped of spaces and
                            // quotes, passed through toAsciiHost, and the items are rejoined with
                            // commas; empty items are dropped. If every item is empty, bindHost is
                            // set to "".
                            final String[] list = termMFlash.split(",");
                            String nicList = "";
                            for (int le = 0; le < list.length; ++le) {
                                while (list[le].startsWith(" ")) {
                                    list[le] = list[le].substring(1);
                                }
                                while (list[le].endsWith(" ")) {
                                    list[le] = list[le].substring(0, list[le].length() - 1);
                                }
                                while (list[le].startsWith("\"")) {
                                    list[le] = list[le].substring(1);
                                }
                                while (list[le].endsWith("\"")) {
                                    list[le] = list[le].substring(0, list[le].length() - 1);
                                }
                                while (list[le].startsWith(" ")) {
                                    list[le] = list[le].substring(1);
                                }
                                while (list[le].endsWith(" ")) {
                                    list[le] = list[le].substring(0, list[le].length() - 1);
                                }
                                if (list[le].length() > 0) {
                                    nicList = nicList + toAsciiHost(list[le]) + ",";
                                }
                            }
                            if (nicList.endsWith(",")) {
                                nicList = nicList.substring(0, nicList.length() - 1);
                            }
                            bindHost = nicList;
                        }
                    }
                }
                // the settings.bin system property is read once, after the settings file
                if (configLoaded) {
                    // The second pass has run, so nothing more is read.
                    break;
                }
                // The settings.bin system property is the second source of settings. It is
                // lowercased and run through the flag checks only, because every option that
                // carries a value below is gated on !configLoaded. Each flag check sets one
                // direction only, so the property can move a flag away from its default but cannot
                // undo a flag the file already set.
                lines = System.getProperty("settings.bin");
                // A missing or empty property ends the loop after the file pass.
                if (lines == null || lines.length() <= 0) {
                    break;
                }
                // From here on every value block is skipped. The next iteration runs only the flag
                // checks on the property text and then leaves the loop.
                configLoaded = true;
            }
            // This is logged only when neither a wildcard nor a usable cgi_filter value was found,
            // so cgiFilter still holds "|*.exe|" from the top.
            if (!cgiFilterSet) {
                Logger.log("Use default cgi filter: " + NSIOServer.cgiFilter);
            }
            // rdp_log.txt is deleted only when the rdp ip log is unlimited (size 0) and the caller
            // passes purgeOldLog. A failed delete is ignored, and the load still completes.
            if (purgeOldLog && NSIOServer.rdpIpLogSize == 0L) {
                final File fileReference = new File(getBaseDir() + "rdp_log.txt");
                if (fileReference.exists()) {
                    try {
                        fileReference.delete();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
	public static Object context;
	public static String cgiRoot = "";
	public static BufferedImage cachedImage;
	public static boolean lockout;
	public static long startRecordTime;
	public static String cmdline;
	public static long connectTime;
	public static volatile boolean autoStart;
	public static volatile boolean toStop;
	public static volatile int clientCount_NS;
	public static volatile int balance;
	public static volatile int connectionLimit;
	/**
	 * defaultSecretSecond and defaultSecretFirst hold the keystore passwords that main took from
	 * arguments d + 3 and d + 2, or the defaults when those arguments are absent.
	 */
	private static String defaultSecretSecond;
	private static String defaultSecretFirst;
	public static double javaVersion;
	public static boolean jvm64Bit;
	public static boolean isWindows;
	/**
	 * Set in main from the lockconfig system property when that property is non-empty.
	 */
	static String lockConfigPath = "";
	public static int tcpLogPort;
	public static int parallelPort;
	/**
	 * Set by main from the wwwroot property to the trailing folders cut off the user dir.
	 * userDirTailPrefix adds a separator to it, and both stay empty without wwwroot.
	 */
	public static String userDirTail = "";
	public static String userDirTailPrefix = "";
	public static String instanceId;
	public static BufferedImage[] frameImages;
	/**
	 * Semicolon-terminated host:port list, built once in main under pageLock.
	 */
	public static String allowedTargets = "";
	public static String balanceServers = "";
	public static volatile boolean connected;
	public static int[] httpPorts;
	/**
	 * Target host from argument d + 4, or the helper web server's host when no target port is
	 * configured.
	 */
	public static String primaryHost;
	public static int primaryPort;
	public static String secondaryHost;
	public static int secondaryPort;
	public static String gatewayHost = "";
	/**
	 * gatewayPort to gatewayPortMax is the range taken from argument d + 7.
	 */
	public static int gatewayPort;
	public static String gatewayPortText;
	public static int gatewayPortMax;
	public static int relayPortAlt;
	/**
	 * true when rdpPort was given as a negative number; rdpPort itself then holds the positive
	 * value.
	 */
	public static boolean relayNegated;
	public static String rdpHost2 = "";
	public static int rdpPort2;
	private static String flashHost = "";
	public static int flashPort;
	public static String openvpnHost = "";
	public static int openvpnPort;
	/**
	 * Copies of the main HTTP and HTTPS ports from the first two positional arguments.
	 */
	public static int httpPort2;
	public static int httpsPort2;
	/**
	 * Set to false when main starts the helper web server as the primary target.
	 */
	public static boolean localServerFlag;

	/**
	 * Starts the whole gateway, and the order of steps matters. javaVersion is parsed before any
	 * server is built, because initSsl depends on it. Folders are created before loadSettings and
	 * the settings.js repair, and loadSettings runs before any constructor reads its flags. The
	 * helper web server is started and awaited before registerCgiBalance and before its port goes
	 * into port.bin. Positional arguments are read after an optional leading "direct", and several
	 * integer arguments are parsed without a catch, so a non-numeric value ends startup.
	 */
	public static void main(String[] args) {
		Logger.init();
		int arch64 = 0;
		try {
			// When ProgramFiles is unset, the usual Windows default is assumed, so the folder test
			// below runs in every case.
			String prog = System.getenv("ProgramFiles");
			if (prog == null || prog.length() <= 0) {
				prog = "C:\\Program Files";
			}
			if (prog != null && prog.length() > 0) {
				String xi = " (x86)";
				// When ProgramFiles already names the x86 folder, that folder itself is tested.
				// Otherwise the name with " (x86)" appended is tested. Its existence sets
				// isWindows.
				if (prog.indexOf(xi) >= 0) xi = "";
				File oser = new File(prog + xi);
				// On a system where the tested folder does not exist, isWindows, jvm64Bit and
				// arch64 all keep their defaults.
				if (oser.exists()) {
					isWindows = true;
					if ((prog = System.getProperty("os.arch")) != null && prog.length() > 0) {
						// An os.arch value without "86" is taken as 64 bit; this sets arch64 for the
						// log line and jvm64Bit.
						if (prog.indexOf("86") < 0) {
							arch64 = 1;
							jvm64Bit = true;
						}
					}
				}
			} else {
				if ((prog = System.getProperty("os.arch")) != null && prog.length() > 0) {
					if (prog.indexOf("86") < 0) {
						arch64 = 1;
						jvm64Bit = true;
						isWindows = System.getProperty("os.name").contains("Windows");
					}
				}
			}
		} catch (Exception exx) { }
		try {
			//extract only the leading version part like 1.7
			String rawver = System.getProperty("java.version").toLowerCase();
			// Only the first three characters are kept. "1.7.0_80" gives 1.7, "11.0.2" gives "11."
			// which parses as 11.0, and "9-ea" gives "9-e" and then "9". Shorter strings throw and
			// leave javaVersion unchanged.
			rawver = rawver.substring(0, 3);
			if (rawver.endsWith("-e")) rawver = rawver.substring(0, rawver.length() - 2);
			if (rawver.length() <= 0) rawver = "1.6";
			javaVersion = Double.parseDouble(rawver);
		} catch (Exception exx) { }
		//randomize instance
		instanceId = UUID.randomUUID().toString();
		Logger.log("Version: v5.72 >>> " + instanceId + " >>> Java: " + System.getProperty("java.version") + "=" + (arch64 != 0 ? "64bit" : "32bit")
					+ " on " + (isWindows ? "Windows64 bit" : "Windows32 bit"));
		
		try {
			// A missing resource ends up in the catch and leaves cachedImage null.
			cachedImage = ImageIO.read(NSIOServer.class.getResourceAsStream("/keymaps/default.png"));
		} catch (Exception exx) {
			cachedImage = null;
			Logger.log("Failed to load default cursor!");
		}
		
		try {
			// Used memory is total minus free heap, and the presumable free memory is the maximum
			// heap minus that. Both are logged in MiB.
			long used = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			// For example, with a 512 MiB maximum heap and 100 MiB in use, 412 is logged as
			// presumable free memory.
			long presumableFreeMem = Runtime.getRuntime().maxMemory() - used;
			Logger.log("AllocatedMemory: " + (used / 1024L / 1024L) + " PresumableFreeMemory: " + (presumableFreeMem / 1024L / 1024L));
		} catch (Exception exx) { }
		
		Logger.log("Default charset: " + Charset.defaultCharset().name());
		final String fs = System.getProperty("file.separator");
		// dq and sq are backslash-escaped quotes for the JavaScript string literals in the
		// defaults below, so the written lines carry \" and \' inside double-quoted strings.
		String dq = "\\\"";
		String sq = "\\'";
		
		// dirpath.bin lives in the base folder. When it exists and is non-empty, it forces the web
		// subfolder.
		File f3 = new File(getBaseDir() + "dirpath.bin");
		
		// Throwable is caught so that a thread that cannot start does not stop the startup.
		try { new Thread(new PrinterUpdater(), "dev@mail.example Printer update thread").start(); } catch (Throwable th) { Logger.log("Thread error: " + th.getMessage()); }
		
		if (f3.exists()) {
			String dirurl = BufferUtils.readFile(getBaseDir() + "dirpath.bin");
			// A dirpath.bin with a BOM is read again as UTF-8 and every leading BOM is dropped.
			// Its content then overrides webFolder.
			if (dirurl.startsWith("\u00ef\u00bb\u00bf")) {
				dirurl = BufferUtils.readFileUtf8(getBaseDir() + "dirpath.bin");
				while (dirurl.startsWith("\u00ef\u00bb\u00bf")) {
					dirurl = dirurl.substring(3);
				}
			}
			if (dirurl.length() > 0) {
				new File(dirurl);
				// normalizePath trims outer slashes and backslashes and turns inner slashes into
				// backslashes, so "/web/soft/" becomes "web\soft" and webFolderUrl becomes
				// "web/soft".
				webFolder = normalizePath(dirurl);
				webFolderUrl = BufferUtils.replace(webFolder, "\\", "/");
				Logger.log("Forced subfolder by file: " + webFolder);
			}
		}
		
		// Doubled separators are collapsed and trailing separators removed, so later code can
		// append fs plus a name.
		installDir = installDir.replace("\\\\", "\\");
		installDir = installDir.replace("//", "/");
		while (installDir.endsWith(fs)) {
			installDir = installDir.substring(0, installDir.length() - 1);
		}
		
		try {
			// lockconfig, cginame and multicerts each override a preset only when the property is
			// set and non-empty.
			String strX = System.getProperty("lockconfig");
			// Empty property values are ignored and the preset value stays.
			if (strX != null && strX.length() > 0) lockConfigPath = strX;
		} catch (Exception e) { }
		try {
			String strX = System.getProperty("cginame");
			if (strX != null && strX.length() > 0) cgiPath = strX;
		} catch (Exception e) { }
		try {
			String strX = System.getProperty("multicerts");
			if (strX != null && strX.length() > 0) certFolder = strX;
		} catch (Exception e) { }
		
		// cgiPath always begins and ends with a slash, e.g. "cgi" becomes "/cgi/".
		if (!cgiPath.startsWith("/")) cgiPath = "/" + cgiPath;
		if (!cgiPath.endsWith("/")) cgiPath = cgiPath + "/";
		
		try {
			String str = System.getProperty("wwwroot");
			if (str != null && str.length() > 0) {
				String data = getUserDir();
				int levels;
				String[] folders;
				//the last "levels" folders of the user dir become the web subfolder
				if ((levels = Integer.parseInt(str)) > 0 && (folders = BufferUtils.split(data, fs.charAt(0))).length - levels > 1) {
					// Example: with user dir C:\srv\app\web and wwwroot 1, the split gives C:,
					// srv, app and web. installDir becomes C:\srv\app, cgiRoot "web/", webFolder
					// "web\software" and userDirTailPrefix "web\". The test needs at least two
					// segments left over, and a non-numeric wwwroot throws in parseInt and changes
					// nothing.
					int i = 0;
					str = "";
					for (; i < folders.length - levels; i++) {
						str += folders[i] + fs;
					}
					while (str.endsWith(fs)) { str = str.substring(0, str.length() - 1); }
					installDir = str;
					data = "";
					for (; i < folders.length; i++) {
						data += folders[i] + fs;
						cgiRoot += folders[i] + "/";
					}
					while (data.endsWith(fs)) { data = data.substring(0, data.length() - 1); }
					webFolder = normalizePath(data + "/" + webFolder);
					webFolderUrl = BufferUtils.replace(webFolder, "\\", "/");
					userDirTail = normalizePath(data);
					userDirTailPrefix = userDirTail + fs;
					Logger.log("Forced subfolder on path: " + webFolder);
				}
			}
		} catch (Exception e) { }
		
		// The trailing slash is trimmed before cgiPath is appended. cgiRoot "c/" then becomes
		// "/c/cgi/", and an empty cgiRoot ends up equal to cgiPath.
		if (cgiRoot.length() > 0 && cgiRoot.endsWith("/")) cgiRoot = cgiRoot.substring(0, cgiRoot.length() - 1);
		cgiRoot += cgiPath;
		if (!cgiRoot.startsWith("/")) cgiRoot = "/" + cgiRoot;
		
		// The two values differ only when wwwroot added folders to cgiRoot; in the example above
		// cgiRoot becomes "/web/cgi-bin/", and both paths are logged.
		if (!cgiRoot.equals(cgiPath)) {
			Logger.log("CGI root 1: " + cgiPath + " and CGI root 2: " + cgiRoot);
		} else {
			Logger.log("CGI root: " + cgiPath);
		}
		
		// Both folders must exist before initialize and before settings.js and port.bin are read
		// or written.
		ensureDirectory(getUserDir() + fs + webFolder + fs + "html5" + fs);
		ensureDirectory(getUserDir() + fs + webFolder + fs + "java" + fs + "img" + fs);
		// This first load runs before any server is constructed, so tcpNoDelayServer and
		// shutDownHook are already in place for all of them. Passing true lets it delete an old
		// rdp_log.txt.
		loadSettings(true);
		
		try { new Thread(new PrinterChecker(), "dev@mail.example Printer check thread").start(); } catch (Throwable th) { Logger.log("Thread error: " + th.getMessage()); }
		
		String jsPath = getUserDir() + fs + webFolder + fs + "html5" + fs + "settings.js";
		String portPath = getUserDir() + fs + webFolder + fs + "java" + fs + "img" + fs + "port.bin";
		String text = BufferUtils.readFile(jsPath);
		boolean changed = false;
		final String strBom = "\u00ef\u00bb\u00bf";
		byte[] aByteBom = new byte[3];
		// -17, -69 and -65 are the signed values of 0xEF, 0xBB and 0xBF, the same three bytes that
		// are written to a new settings.bin.
		aByteBom[0] = -17;
		aByteBom[1] = -69;
		aByteBom[2] = -65;
		
		// Leading NUL characters are removed so that the BOM test and the first-line check see
		// real content.
		while (text.startsWith("\0")) {
			//remove invalid char
			text = text.substring(1);
			changed = true;
		}
		boolean withBOM = false;
		if (text.startsWith(strBom)) {
			// The marker shows the BOM as readFile sees it. The file is read again with
			// readFileUtf8, which also undoes the NUL stripping above, so it is repeated below.
			text = BufferUtils.readFileUtf8(jsPath);
			while (text.startsWith(strBom)) {
				text = text.substring(3);
			}
			withBOM = true;
		}
		//a file without BOM gets written again with BOM
		if (!withBOM) changed = true;
		while (text.startsWith("\0")) {
			text = text.substring(1);
			changed = true;
		}
		//drop everything before the W. key of the first line
		int gv = text.indexOf("\r\n");
		if (gv >= 0) {
			int eqIndex;
			String firstLine = text.substring(0, gv);
			// Applies only when the first line does not already start with "W." and contains an
			// equals sign. The last "W." before that sign marks the new start, so "xyzW.user =
			// \"\";" becomes "W.user = \"\";" and everything before it is lost.
			if (!firstLine.startsWith("W.") && (eqIndex = firstLine.indexOf("=")) >= 0) {
				gv = firstLine.substring(0, eqIndex).lastIndexOf("W.");
				if (gv >= 0) {
					text = text.substring(gv);
					changed = true;
				}
			}
		}
		
		// The order here is the order in which missing keys are appended to the end of
		// settings.js. Each entry is written verbatim, including its trailing comment text.
		String[] defaults = {
			"W.user = \"\";",
			"W.pass = \"\";",
			"W.server = \"\";",
			"W.port = \"3389\"; //correct for localhost, please no 80/443 by localhost!!!\r\n",
			"W.portvnc = \"5900\"; //performs well with DFMirage and TightVNC Server\r\n                  //example to prefer vnc connection, in server field instead home.server.com add # at begin -> #home.server.com\r\n",
			"W.domain = \"\"; //domain, if present",
			"W.lang = \"as_browser\"; //initial values \"as_browser\" or \"as_gateway\" or own like \"de_de\", \"en_us\", \"fr_fr\"\r\n",
			"W.fallbacklangtable = \"en_us\"; //fallback lang table if char not found in main language table\r\n",
			"W.autolocalhost = true; //or false to disable it, if webserver is same as in  browser address, assume it is localhost, disable if experiencing issues on 127.0.0.1\r\n",
			"W.clipboard = \"yes\"; //or \"no\"",
			"W.clipansicode = \"windows-1252\"; //conversation table for ansi clip text, no value means auto or windows-1252\r\n",
			"W.clippasteimage = true; //or false to disable it, paste images into clipboard if supported\r\n",
			"W.clippasteimagewhiletext = true; //or false to avoid pasting image while text in clipboard available at same time.\r\n",
			"W.showClipMenu = \"yes\"; //yes or \"no\"",
			"W.filetransfer = \"yes\"; //yes or \"no\"",
			"W.filelisting = \"all\"; //no, all, pc, mobile, ios\r\n",
			"W.filehtmluploadbutton = \"all\"; //no, all, pc, mobile, ios - is also fast access upload button for quick file upload to rdp session\r\n",
			"W.filerdpuploadbutton = \"all\"; //no, all, pc, mobile, ios - is also rdp session side upload to user's browser\r\n",
			"W.disabledraganddrop = \"no\"; //by yes the files can not be uploaded by drag and drop anymore\r\n",
			"W.disableopenonclient = \"no\"; //by yes disable open on client via //tsclient/WebFile/openonclient/\r\n",
			"W.disablechanneleval = \"no\"; //by yes disable JavaScript code execution sent from rdp session via WebIme channel!\r\n",
			"W.fake_file_extension = false; //if set to true and file dialog forced, this will add fake file extension on downloadable files\r\n",
			"W.dropboxonnewfile = 2; //when you create new file inside rdp session,\r\n                      //1 the drop box opens automatically/refresh dropbox\r\n                      //2 try to download file/refresh dropbox\r\n                      //0 disabled\r\n",
			"W.filedropfinalclose = \"no\"; //by yes close file manager on finished upload!\r\n",
			"W.fileAddGetStamp = \"yes\"; //by yes add time stamp to downloadable file to avoid browser caching.\r\n",
			"W.f5_for_refresh = true; //send F5 after file upload to refresh programs listening to F5 button\r\n",
			"W.fileviaframe = true; //to avoid popups on Websockets files will be downloaded via iframe, except //tsclient/WebFile/openonclient/\r\n\r\n",
			"W.openonclipblur = false; //when set to true and clipboard data arrived, the changing focus of window will popup the window to access clipboard\r\n",
			"W.rdpfilesdelete = \"yes\"; //or \"no\" delete user files stored on the gateway after exiting rdp session\r\n                        //shared folder is not involved! files stored there remain until removed by someone\r\n",
			"W.attachloginonfolder = \"yes\"; //to access files remotely the login name can be attached to unique folder for administrators purpose\r\n                             //set to no if you experience problems with logins containing non latin characters\r\n",
			"W.sharedfolder = \"no\"; //or yes.. include sharedfolder to be accessible by every user\r\n",
			"W.xhrreverse = false; //use xhr instead websockets, if recognized the usage of reverse proxies in environment, it may help 50/50,\r\n                   //old reverse proxies do not allow persistent connections for each request, neither websocket are supported by them\r\n                   //this option does not ensure the auto recognizing of the reverse proxy usage by browser\r\n                   //if reverse proxy does not support Websockets, try to set below> disable_web_socket = true\r\n",
			"W.xhrmaxsize = 40000; //max size of xhr packet\r\n",
			"W.disablewebsocket = false; //IMPORTANT, disabling Websockets is very dangerous due instability of used XHR-polling instead\r\n                          //especially on long distances, use it at your own risk!\r\n                          //Do not touch, if Websocket connection can be established! Xhr-polling helps sometimes by reverse proxies\r\n",
			"W.forcesslforxhr = false; //force ssl by xhr-polling for better stability on long ping distances\r\n                       //the HTML5 RDP client supports on same port https and http\r\n                       //so if user calls http page, it reloads the page to https alternative on same port\r\n                       //as example, before http://server.com/software/html5.html (port 80 by default)\r\n                       //after https://server.com:80/software/html5.html\r\n                       //websockets are not handled like xhr, so wished layer is used by default main portal protocol\r\n",
			"W.forcealways_ssl = false; //if set to true, the page will always forward to https address enforcing secured connection (on same port)\r\n",
			"W.startfolder = \"software\"; //this variable will be changed automatically for subpath processing\r\n",
			"W.showinputbutton = true; //for fast input access of mobile keyboard show input field when user enters an\r\n                         //editable area. Very useful, if user wants to reposition the cursor fast\r\n",
			"W.InputButtonPosNew = { width: 48, height: 33, top: 27, left: -5, topOnIcon: -1, leftOnIcon: -1, topMenuOld: 28, leftMenuOld: -40, border: \"1px solid #808080\", borderState: { blur: \"10px\", focus: \"5px\" }, innerImage: true, innerImgOpacity: \"60\", innerImgZoom: true }; //Input button specific values\r\n",
			"W.show_button_prefer_soft = true; //When software keyboard activated, prefer it in place of native keyboard\r\n",
			"W.fastButtonSoftNative = true; //When software keyboard activated and visible, fast input button calls native keyboard\r\n",
			"W.autoKeyboardPopup = false;   //When true, click in editable field calls software keyboard (by native keyboard only on second click). When = 2 keyboard will be always called when cursor already editable!",
			"W.setCookiesViaIframe = \"jwts\"; //subfolder name for cookies that are stored for separate subfolder and are not available directly to other participants on domain, or false to disable\r\n",
			"W.showmainmenu = \"all\";      //possible all, no, mobile > when set to mobile, the menu is displayed only on mobile devices\r\n",
			"W.newstylemenu = true;       //new style menu (works on Native Android browser partially only -> newstyleforceonbadbrowsers)\r\n",
			"W.newstyleforceonbadbrowsers = false; //not recommended, when set to true, the Android 2.* mobile will reuse it too\r\n                                    //but the menu will not be displayed when zoomed, therefore false to stay by old design for these browsers\r\n",
			"W.nowarnings = false; //when set to true, you will get no warnings at all, or set to false to inform about\r\n",
			"W.followcursor = true; //when set to true, the round menu will follow cursor on mobile browsers\r\n",
			"W.imgsizemobile = 9; //=1/9 of screen size (size of mouse menu)",
			"W.imgsizepc = 17;    //=1/17 of screen size",
			"W.imgswitchpos = 75; //initial position of mouse icon on 75% of left side, where supported\r\n",
			"W.actionnewposition = 50; //50% position of action button on screen for new design\r\n",
			"W.imgswitchposnewdesign = 90; //initial position of mouse notify icon(moving, clicking etc) by new design for compatibility purpose\r\n",
			"W.ctraltdel = \"mobile\";      //possible all, no, mobile -> handles if the menu entry should initiate the action, or mobile_button, all_button -> extra button in top menu\r\n",
			"W.imgswitchpospersistent = true; //when set to true, after moving the mouse icon the position will be saved persistently\r\n                               //on new style menu the action button position will be saved\r\n",
			"W.imgtomenuratio = 0.8;   //the size of menu images in correlation to mouse image on mobile devices",
			"W.imgtomenuratiopc = 1.1; //the size of menu images in correlation to mouse image on pc devices",
			"W.imgtomenurationewdesign = 1.2;   //the size of round icon in correlation to \"imgtomenuratio\" for new design\r\n",
			"W.onkeybnewdesignhide = true; //to avoid static toolbar bug in iOS Safari when entering keyboard mode on new design the toolbar gets auto hidden\r\n",
			"W.imgmenuopacity = \"100\"; //round mouse icon opacity default 100%\r\n",
			"W.moveIconWithScreen = false; //move round mouse and cursor with screen when panning.\r\n",
			"W.imgmenuresize = false; //when set to true, the round menu-icon will adjust its size to device view\r\n                       //when set to false, the menu-icon will resize with the rest page\r\n",
			"W.imgcurtomenutop = 2.8; //cursor round mouse image position from top",
			"W.imgcurtomenuleft = 2.8; //cursor round mouse image position from left\r\n",
			"W.menucenterdouble = false; //when set to true, short touch inside mouse menu produces double click\r\n                          //when set to false, just mouse down/up, also usual click\r\n",
			"W.showprintbutton = \"all\"; //mobile, all, no",
			"W.lefttopasmiddlepoint = false; //the left top corner of mouse pad should act as screen or as pad middle point",
			"W.showmousescroll = \"yes\"; //yes or no, refers only to mobile version old style, by default off on pc (mouse scroll icon in menu)",
			"W.showmouseoncebegin = \"new\"; //show mouse icon on session entering only once: \"both\", \"old\", \"new\", \"none\" (mobile browsers only)",
			"W.addspacebymousepad = true; //the body view gets extra size added.\r\n",
			"W.addSpaceDimensions = { \"width\": 102, \"height\": 102, \"widthKeyb\": 105, \"heightKeyb\": 145 }; //extra space for scrolling and extra bigger size when keyboard displayed",
			"W.cmdline = \"\"; //initial parameter\r\n",
			"W.clickoutofcursor = true; //or false, when set to true the touching out of cursor area will move mouse + produce mouse down mouse up action on end\r\n                         //when set to false the touching out of cursor will just move the cursor to wished position\r\n                         //touching on cursor area will always produce mouse down mouse up action. Fast double touches are not involved\r\n",
			"W.extrakeypadhandling = 2; //0 disable, 1 keypad without conversion, 2 keypad without conversion + auto numlock activation\r\n",
			"W.handlecapslock = false; //if true, the capslock activated out of focus may be so recognized\r\n",
			"W.prefer_caps_num_new = true; //new way of handling for pressed capslock/numlock states, should be not touched. \r\n         //capslock and numlock will be auto recognized on any pressed key.\r\n",
			"W.prefer_old_keyb_sync = false; //should not be used, if no issues, usually used new way to sync capslock/numlock on server side instead keyboard events\r\n",
			"W.logintoconsole = false; //win2003 etc.",
			"W.sendidlemovements = false; //send idle movements to avoid disconnection\r\n",
			"W.theming_level = 3;    //0 = disable all, 3 = default, 4 = menu animations(costs drastic increased traffic consumption, avoid it!)\r\n",
			"W.default_color = 16; //15, 16, 24, 32\r\n                      //maximal depth default for mobile devices is 16bit, 24 or 32 bit may exceed mobile device memory\r\n                      //to enforce 24 or 32 on mobile devices, set 32:32 or 24:24, first value for PC, second for mobile browsers\r\n",
			"W.forceoldprintstyle = \"all\"; //no, all, pc, mobile, ios\r\n",
			"W.forceprinttext = \"<p><strong><font color=" + dq + "#68838B" + dq + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;view&nbsp;PDF&nbsp;<\\/center><\\/p>\";",
			"W.downfiletext = \"<p><strong><font color=" + dq + "#68838B" + dq + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;download&nbsp;file&nbsp;<\\/center><\\/p>\";\r\n",
			"W.forceoldfilestyle = \"no\"; //no, all, pc, mobile, ios\r\n",
			"W.forcefiletext = \"<p><strong><font color=" + dq + "#68838B" + dq + ">POPUP&nbsp;BLOCKED!&nbsp;CLICK&nbsp;PLEASE!<\\/font><\\/strong><\\/p>\";\r\n",
			"W.flipprintprot = false; //flip protocol for printing, avoid some browser connection limits",
			"W.flipfileprot = false; //flip protocol for file download, avoid some browser connection limits\r\n",
			"W.playsound = true; //true or false to play sound",
			"W.MacHandleRightAlt = true; //when Mac used, extra handle right alt for correct char displaying @#\r\n",
			"W.fontsmoothing = true;     //true to enable font smoothing.",
			"W.mainscreenlayercache = \"no\"; //in rare case could accelerate frequently getImageData requests",
			"W.fastpathdisabled = \"no\"; //by yes disable fastpath keyboard/mouse input.",
			"W.glyphcachedisabled = \"mobile\"; //disable glyph cache to accelerate drawing",
			"W.offscreendisabled = \"yes\"; //disable offscreen cache to accelerate drawing",
			"W.offscreensimulated = \"no\"; //when offscreen enabled, use simulated offscreen instead browser canvas",
			"W.polylinedisabled = \"yes\"; //always yes, if AutoCAD makes troubles, RDP bug on Win7/2008 even with mstsc.exe",
			"W.multirectangledisabled = \"no\"; //by yes, disable multirectangle",
			"W.waitingcachelistdisabled = \"no\"; //by yes, disable waiting cache list",
			"W.fastindexdisabled = \"no\"; //by yes, disable fastindex order",
			"W.fastglyphdisabled = \"no\"; //by yes, disable fastglyph order",
			"W.fontcachev2disabled = \"no\"; //by yes, disable fontcache version 2",
			"W.multifragmentdisabled = \"no\"; //by yes, disable fastpath multifragment order",
			"W.brushcachedisabled = \"no\"; //by yes, disable brush cache order",
			"W.mem3bltdisabled = \"yes\"; //by yes, disable mem3blt order, support not yet full",
			"W.heartbeatdisabled = \"no\"; //by yes, disable heart beat pdu order\r\n",
			"W.CompatibleCanvasSimulation = true; //by no Canvas support and/or non installed Flash use Canvas-Div simulation, IE5-IE8, and others.",
			"W.playSoundFlashFallback = true; //If no one Web audio api supported, use Flash fallback, IE10-11!",
			"W.fillBufferMax = 3; //number of prebufferred audio packets before playing\r\n",
			"W.informOnBadConnection = true;  //inform about bad connection after 10 seconds of no data, connection timeout must be set\r\n",
			"W.reconnectonresize = false; //when true, the resizing will cause reconnect enforcing new session size\r\n                             //when dynamic resize supported and allowed, reconnection will be disabled\r\n",
			"W.allowdynamicresize = \"all\"; //when set to all and supported by server (win8, win2012 and higher) the resizing will set new session size.",
			"W.full_screen = 0; //when 0, usual mode, 1 = full screen with fixed task bar, 2 = full screen size, by no full screen support it gets disabled, PC only.\r\n",
			"W.showfullscreenbutton = \"yes\";  //show fullscreen button in top menu if supported.",
			"W.allowOnclickFullScreen = true; //by enabled full screen support any physical mouse click will switch to full screen mode, PC only.",
			"W.macSafariFullDisable = true; //when true, full screen will be disabled for Mac Safari browser due Safari browser security bug.",
			"W.macSafariPrintOnload = true; //when true, call print() on printed documents displayed in iframe for Mac Safari bug handling.",
			"W.smartfit = true; //only for PCs in RDP mode, false or 0 disables it, when set to true or 1, the html5 client will try to fit the session into screen and it will be squeezed into available area and will be resized by changing the browsers dimensions\r\n                   //by value set to 2 additionally the window will stretch to fit area. Smart fit will be disabled when dynamic resize supported and allowed\r\n",
			"W.mobilescroll = 0; //scrolling direction on mobile devices, 0 = default, 1 = opposite direction",
			"W.callparentclose = false; //if page runs under iframe, call parents close on page closing\r\n",
			"W.preferunicode = true; //by unrecognized char code map or chinese, japanese, korean etc. prefer direct unicode input.\r\n",
			"W.disableTableConversion = false; //by true no unicode to scancode conversion used, but passed directly as unicode.\r\n                          //By setting to true this way will prefer chars passed from browser as is in users local language, some ANSI only inputs will stop to work like AWT Java. And Chinese/Korean/Japanese not possible too due IME conversion from latin chars.\r\n",
			"W.preferscancode = false; //Windows Chrome(or Chromium based like Opera etc.) and Windows FireFox only, on other browsers direct scancode mode will be disabled\r\n                          //By setting to true this way will prefer language set inside rdp session and ignores users local input. Table conversion get's disabled automatically by true. If supported by browser this way gives best possible result, since fully scancode compatible with any kind of applications.\r\n",
			"W.newmenuopacity = \"60\"; //by default 60% opacity\r\n",
			"W.server_follow = false; //when true, the page will reload to real server if differs allowing so direct connection\r\n",
			"W.webport = \"\"; //when set, port will be preferred to follow instead recognized from main server\r\n",
			"W.gooutofiframe = true; //if true, the client will reload to top layer\r\n",
			"W.showZoomIframeButtons = { out: \"no\", in: \"no\", out_func: \"WINDOW.parent.postMessage('html5-zoom-out', '*');\", in_func: \"WINDOW.parent.postMessage('html5-zoom-in', '*');\" };  //the buttons will be displayed only under iframe, parent iframe has to implement message event listener for \"html5-zoom-in\" and \"html5-zoom-out\" and process those by own implementation.\r\n",
			"W.reroutePrinterLinks = { enabled: \"no\", func: \"if(WINDOW.parent) { WINDOW.parent.postMessage(caller + ':' + type + ':' + link, '*'); return false; }\" };  //return true; if wished to continue default processing else printer links will not cause any future handling except messaging to parent.\r\n",
			"W.splashonclickremove = true; //if true, the splash screen can be fast removed by onclick event\r\n",
			"W.viewportwidth = \"1024\"; //initial width of session on mobile devices, height gets computed by browser. REAL MOBILE DEVICES ONLY\r\n",
			"W.viewportminwidth = \"200\"; //when computed width is lesser than this value, the width will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY",
			"W.viewportminheight = \"200\"; //when computed height is lesser than this value, the height will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY\r\n",
			"W.dynminwidth = \"0\"; //when computed width is lesser than this value, the width will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY",
			"W.dynminheight = \"0\"; //when computed height is lesser than this value, the height will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY\r\n",
			"W.connectiontimeout = \"40\"; //between 20-160 seconds in 10 seconds step, or 0 to disable timeout.",
			"W.connectionmessage = true; //if true, the message countdown for any new connection will be displayed\r\n",
			"W.disconnectmessage = true; //if true, the message on disconnect will be displayed\r\n",
			"W.send_logoff = true; //if true, by event of browser closing (if notificated by browser), the session disconnects and logoff command gets sent to session\r\n",
			"W.printenabled = true; //if false, the printing gets disabled\r\n",
			"W.UniversalPrinterServerDomain = false; //in rar cases can be set to true or to fixed \"string\", when printer server is different than localhost or 127.0.0.1\r\n",
			"W.UniversalPrinterOwnPortLink = false; //in rar cases can be set to wished number, if printer link refers to unexpected port\r\n",
			"W.disableprintpolling = false; //if true, this will stop to poll for new prints, requires support of print events via webime-rdp channel\r\n",
			"W.topButtonWidth = \"100%\"; //top menu icons size\r\n",
			"W.fix_iOS_screenwidthbug = true; //on iOS9 for some older iPads Apple introduced screen overflowing bug with viewport, true activates workaround\r\n",
			"W.ienewcursor = true; //if true, the IE data url cursors activated, PC IE10+ only\r\n",
			"W.ienewcursorForAll = true; //if true, data url cursors for all browsers activated, fixes bug with hotpoint on Chrome\r\n",
			"W.base64onbinary = false; //if true, the binary transfer will use base64 encoding\r\n",
			"W.emulate_tab = \"mobile\"; //on iOS devices the switching button for editable fields will emulate Tab button, other systems do not have such extra buttons\r\n",
			"W.write_via_temp_file = false; //if true, the file written to rdp drive will be written firstly to temporary file before moving to final file\r\n",
			"W.target_filecopy_behavior = 0; //if 0 increase file number enumeration, if 1 delete/overwrite old file when possible, if 2 prompt for handling. Affects only final target file copy behavior since unaffected in //tsclient/WebFile\r\n",
			"W.frame_numbers = \"80:120\"; //frame tiles number low and upper limit\r\n",
			"W.showrightclick = false; //mobile only, if true, the right click button in new menu visible\r\n",
			"W.showmousedrag = false; //mobile only, the mouse drag button in new menu visible\r\n",
			"W.softLanguageBar = { \"device\": \"all\", \"font_size_sel\": \"100%\", \"font_color_sel\": \"white\", \"font_color_unsel\": \"black\", \"height\": \"45%\", \"width\": \"70px\", \"left\": \"91%\", \"top\": \"25%\" }; //show language bar in menu\r\n",
			"W.softMobileKeyboard = \"mobile\"; //use software emulated keyboard\r\n",
			"W.softMKStyle = { \"opacity-percent\": \"50\", \"background-color\": \"white\", \"button-color\": \"#DCDCDC\", \"button-color-press\": \"gray\", \"displayOverMouseIcon\": false }; //transparency of software keyboard, background-color, button-color, display over mouse icon\r\n",
			"W.autoScrollSoftMK = { behavior: 2, addcheck: 32, addscroll: 0 }; //by 1 screen will scroll to focus cursor against soft-keyboard, by 2 revert to previous position before scrolling, by 3 revert always to zero position, addcheck +/- added px value for position check, addscroll +/- for added px scroll value.\r\n",
			"W.bodyBGColor = { body: \"#3A6EAF\", main: \"#3A6EAF\" }; //example #3A6EAF, background color of html body element affecting added space color.\r\n",
			"W.newMenuHideOnSoftKeybShow = true; //When new menu used and soft keyboard called, unroll the menu after keyboard appeared\r\n",
			"W.newMenuHideOnClick = true; //When new menu used unroll the menu after clicking on buttons.\r\n",
			"W.sendTimeZone = true; //Send browsers time offset - requests activated time zone redirection with gpedit.msc on server\r\n",
			"W.timeZoneOffsetShift = \"0:0\"; //offset shift if time mismatches for summer/winter, as example -60:-1 \r\n",
			"W.userTimeZoneNamesNew = false; //{ \"z-12\": [ \"\", \"\" ], \"z-11\": [ \"\", \"\" ], \"z-10\": [ \"\", \"\" ], \"z-9.30\": [ \"\", \"\" ], \"z-9\": [ \"\", \"\" ], \"z-8\": [ \"\", \"\" ], \"z-7\": [ \"\", \"\" ], \"z-6\": [ \"\", \"\" ], \"z-5\": [ \"\", \"\" ], \"z-4\": [ \"\", \"\" ], \"z-3.30\": [ \"\", \"\" ], \"z-3\": [ \"\", \"\" ], \"z-2\": [ \"\", \"\" ], \"z-1\": [ \"\", \"\" ], \"z_0\": [ \"\", \"\" ], \"z+1\": [ \"\", \"\" ], \"z+2\": [ \"\", \"\" ], \"z+3\": [ \"\", \"\" ], \"z+3.30\": [ \"\", \"\" ], \"z+4\": [ \"\", \"\" ], \"z+4.30\": [ \"\", \"\" ], \"z+5\": [ \"\", \"\" ], \"z+5.30\": [ \"\", \"\" ], \"z+5.45\": [ \"\", \"\" ], \"z+6\": [ \"\", \"\" ], \"z+6.30\": [ \"\", \"\" ], \"z+7\": [ \"\", \"\" ], \"z+8\": [ \"\", \"\" ], \"z+8.30\": [ \"\", \"\" ], \"z+8.45\": [ \"\", \"\" ], \"z+9\": [ \"\", \"\" ], \"z+9.30\": [ \"\", \"\" ], \"z+10\": [ \"\", \"\" ], \"z+10.30\": [ \"\", \"\" ], \"z+11\": [ \"\", \"\" ], \"z+12\": [ \"\", \"\" ], \"z+12.45\": [ \"\", \"\" ], \"z+13\": [ \"\", \"\" ], \"z+14\": [ \"\", \"\" ] }; \r\n                      //Standard and Daylight saving zone names, if empty the first matched zone will be extracted from registry else has advantage before registry. Example ***\"z+1\": [ \"Romance Standard Time\", \"Romance Daylight Time\" ], ***\r\n",
			"W.timeZonesRegistryNew = \"Dateline%UTC-11%Aleutian@Hawaiian%Marquesas%Alaskan@UTC-09%Pacific@UTC-08%Mountain@US Mountain%Central@Easter Island@Central America%Eastern@SA Pacific%Atlantic@Pacific SA@Venezuela%Newfoundland%Greenland@E. South America@Montevideo%UTC-02%Azores@Cape Verde%GMT@Greenwich%Romance@W. Central Africa%GTB@Kaliningrad%Russian%Iran%Caucasus%Afghanistan%West Asia%India%Nepal%Central Asia%Myanmar%Altai%China%North Korea%Aus Central W.%Korea%AUS Central@Cen. Australia@AUS Central%West Pacific@AUS Eastern@West Pacific%Lord Howe%Central Pacific%Russia Time Zone 11@New Zealand@Russia Time Zone 11%Chatham Islands%Tonga@Samoa@Tonga%Line Islands\";\r\n                      //Time auto zones recognition from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\ \r\n                      //usable with Standard Time string or without **%Romance%** or **%Romance Standard Time%**, each string represents time zone order of 39 timezones, steps from -12 to 14 inclusive -9.5, -3.5, 3.5, 4.5, 5.5, 5.75, 6.5, 8.5, 8.75, 9.5, 10.5, 12.75\r\n",
			"W.show_fix_keyb_button = true; //When true, the button for pinning the soft keyboard displayed\r\n",
			"W.maxLoudness = 0.2; //Max loudness which will be auto adjusted\r\n",
			"W.upnDeleteDomain = true; //Delete domain if user has UPN style login\r\n",
			"W.printclickpopup = \"no\"; //no, all, pc, mobile, when enabled, popup with pdf opens always initiated by onclick event, this may help to force pdf file to open in view mode instead being downloaded, as example on Mobile Chrome\r\n",
			"W.nativerdp = \"all\"; //no, all, pc, mobile, when enabled, the native rdp protocol will be forced (Websockets only, xhr is too fragil for native RDP)\r\n",
			"W.nativerdp_compression_level = 4; //0=no compression, 9=max compression, higher values are not really better\r\n",
			"W.pageUnloadMessage = \"\"; //Dialog to return when page unloads\r\n           //1. Important notice, own dialogs are not supported in all browsers. \r\n           //2. HTML standard does not distinguish between page refresh and page close action, the dialog will popup on page refresh too\r\n",
			"W.touch3_keyboard_show = true; //Mobile only, when true, and editable cursor displayed, as example in editable field, any 3 fingers touching will call keyboard if 3 touch supported by device\r\n",
			"W.splashscreencontent = \"<br /><br /><br /><TABLE BGCOLOR=" + sq + "#FFFFFF" + sq + " BORDER=0 BORDERCOLOR=" + sq + "#FFFFFF" + sq + " CELLPADDING=0 CELLSPACING=0 width=" + sq + "100%" + sq + "><TR><TD WIDTH=" + sq + "100%" + sq + " HEIGHT=" + sq + "100%" + sq + " BGCOLOR=" + sq + "#FFFFFF" + sq + " ALIGN=" + sq + "CENTER" + sq + " VALIGN=" + sq + "MIDDLE" + sq + "><br /><br /><h1 style=" + sq + "font-family: Segue UI; color:#68838B;" + sq + "> Your online security is important to us.<br /> Please wait while we secure your connection ...</h1><br /><IMG SRC=" + sq + "html5/imgs/ring64.gif" + sq + " BORDER=0><br /><br /></TD></TR></TABLE>\"; //splash screen message\r\n",
			"W.splashscreentime = 5000; //splash screen play time\r\n",
			"W.popupBlockedCallBack = function(link) { return false; }; //customer callback when popup blocked\r\n                         //example: function(link) { if(!window.CUSTOMER_CALLBACK) { return false; } return window.CUSTOMER_CALLBACK(link); }; //return true or positive value to disable internal blocker handling!\r\n",
			"W.customerScripts = { }; //example\r\n                         // { 0: \"../custom1.js\", 1: \"../custom2.js\" };  // \"../*\" is web root\r\n                         //Important notice: the third part JavaScripts and any issues/incompatibilities caused by its usage are not covered by support and any help on it will be discarded!",
			"W.customerPrintHandling = function(link) { return false; }; //customer callback for own print handling, return true or positive value to disable it. //example function like by popup blocker handling\r\n",
			"W.postponeOnload = false; //set time in milliseconds after onload event the page should continue loading\r\n                          //If necessary to inject own DIVs on body, add ID to allowed list in W.allowedIDs = \"divid1;divid2;etc;\";\r\n",
			"W.fileFramePosition = { w: 2.5, h: 2, opac: \".4\" }; //File frame position divider, screen_width/divider and screen_height/divider, { 1, 1 } would mean almost full size\r\n  ",
			"W.goToLinkOnClose = \"\"; //if you wish to forward to specified link on close, as example \"../index.html\" \r\n",
			"W.FetchFromGlobal = [ 1, \"user\", \"pass\", \"domain\", \"cmdline\", \"server\", \"port\", \"lang\" ]; \r\n                   //fetch variables from global window object, extend array if need more variables \r\n                   //[0] == 1, fetch before window.name evaluation, [0] == 2, fetch after, [0] == 0 means disable fetching\r\n",
			"W.user_scalable = true; //mobile browsers only, by false adds to meta tag user-scalable=no, and if supported by browser that will disable pinch zoom.\r\n",
			"W.hyperv_server_resize = true; //allow hyperv session to send screen changes, by setting to false may workaround MS bug if any experienced by virtualized Linux etc.\r\n",
			"W.waitBeforeMouseDown = 0; //minimum time delay before pressing left mouse button after left mouse-up in milliseconds, example value 50.",
			"W.waitBeforeMouseUp = 0; //minimum time delay before releasing left mouse-down in milliseconds, example value 50.",
			"W.waitBeforeCharUp = 0; //minimum time delay before releasing char key in milliseconds, example value 5.",
			"W.MouseTimeoutDbl = 100; //minimum timeout to compute double clicks.\r\n",
			"W.scrollOverBounds = { \"moveScroll\": 0, \"thresholdMaxX\": 15, \"thresholdMaxY\": 15, \"thresholdMinX\": 5, \"thresholdMinY\": 5, \"clickJump\": 0 };     //auto screen scrolling by mouse icon screen area over edges moving, may cause unexpected behavior on different systems or browsers, use at your own risk!\r\n                      //moveScroll/clickJump when 1 then move/jump forward on right/bottom physical-display bounding, if 2 then additionally backward on left/top display bounding, if 3 then backward already on right/bottom edges of screen area with extracted mouse icon dimensions.\r\n",
			"W.singlelogon = false;  //use browser basic auth for single login, you may use string value instead true to pass wished realm.\r\n",
			"W.openinsideopener = false;  //highly not recommended to use, by true if page was loaded as popup the html5 client will close it self and it will try to open the link inside page it was originally called from, also inside portal page.\r\n",
			"W.androiddeskmoderec = true;  //recognize Chrome mobile in desktop mode to avoid loading as desktop browser.\r\n",
			"W.timeoutDownMove = 400;  //set to 0 if not wished, by default after 400 ms any movement will fire mouse down before, mobile only.\r\n",
			"W.maximizeshell = false; //maximize shell on logon if supported.\r\n",
			"W.fixedWidthHeight = function() { W.preferwidth = 0; W.preferheight = 0; }(); //edit if wished to use fixed width/height on PC only, fullscreen/reconnect-on-resize/dynamic-resize get automatically disabled.\r\n",
			"W.removeUrlSearchParams = true; //if used *html5.html?&user=xyz, try to refresh page with removed url parameters.\r\n",
			"W.remoteAppStart = [ \"\", \"\", \"\" ]; //remoteapp, shell_directory, cmd_line, not yet fully implemented.\r\n",
			"W.clickQueueTracking = true; //precisely tracking of clicks on mobile devices to improve handling.\r\n",
			"W.shiftFuncShortcut = { \"F8\": true, \"F9\": true, \"F11\": true, \"F12\": true }; //Shift button combinations with F8=pc_to_server, F9=server_to_pc, F11=clipboard, F12=file_manager (F10 reserved by Windows).\r\n",
			"W.setDocuTitle = function() { try { document.title = \"HTML5\"; } catch(b) { } }(); \r\n"
		};
		
		//first pass handles settings.js, second pass language.js
		for (int z = 0; z < 2; z++) {
			// tokens, different and retrieved_pos start fresh for each file. retrieved and newVals
			// hold matching pairs of text to find and its replacement.
			String[] tokens = null;
			boolean different = false;
			int retrieved_pos = 0;
			//try to correct key and value pairs
			scan: while (true) {
				if (text.indexOf("\r\n\r\n\r\n") >= 0) {
					// One replace pass can leave a triple behind. Four CRLFs become three after
					// the first pass, so the replacement repeats until none remain.
					while (text.indexOf("\r\n\r\n\r\n") >= 0) {
						text = BufferUtils.replace(text, "\r\n\r\n\r\n", "\r\n\r\n");
					}
					BufferUtils.writeFile(jsPath, text, aByteBom, true);
					different = false;
					// Fixes queued so far are dropped with the restart. The next pass finds them
					// again in the collapsed text.
					retrieved_pos = 0;
					continue;
				}
				
				try {
					// Splitting turns CR into LF and collapses one level of doubled LF. "a\r\nb"
					// becomes the tokens "a" and "b". Blank lines can still leave empty tokens,
					// which the length checks skip.
					tokens = BufferUtils.split(BufferUtils.replace(BufferUtils.replace(text, "\r", "\n"), "\n\n", "\n"), '\n');
				} catch (Exception e3) { }
				
				String[] retrieved = null;
				String[] newVals = null;
				if (tokens != null) {
					// Each token can add at most two entries, one for the missing W. prefix and
					// one for a malformed line. Twice the token count is therefore always enough
					// room.
					retrieved = new String[tokens.length << 1];
					newVals = new String[tokens.length << 1];
					for (int i = 0; i < tokens.length; i++) {
						String line_orig = tokens[i];
						boolean hasEq = false;
						//find correct pair of = ;
						int eqIndex = tokens[i].indexOf("=");
						int endIndex = tokens[i].indexOf(";");
						int commentIndex = tokens[i].indexOf("//");
						if (eqIndex >= 0 && endIndex >= 0 && eqIndex < endIndex
								&& (commentIndex == -1 || commentIndex > eqIndex && commentIndex > endIndex)) {
							hasEq = true;
							while (tokens[i].startsWith(" ")) tokens[i] = tokens[i].substring(1);
						}
						//clean all VAR entries
						while (tokens[i].startsWith("var ")) {
							tokens[i] = tokens[i].substring(4);
						}
						
						if (tokens[i].length() > 0) {
							//correct missing W.
							if (hasEq && !tokens[i].startsWith("W.")) {
								// Only the trimmed text inside the original line is prefixed, so
								// the leading spaces and any "var " stay. For example "  var a =
								// 1;" becomes "  var W.a = 1;".
								String newVal = BufferUtils.replace(line_orig, tokens[i], "W." + tokens[i]);
								// different makes the scan apply the queue and restart, instead of
								// moving on to duplicate removal.
								different = true;
								
								boolean exists = false;
								// An entry whose text already holds this line is not queued twice,
								// so the same original line yields only one replacement.
								for (int q = 0; q < retrieved_pos; q++) {
									if (retrieved[q].indexOf(line_orig) >= 0) {
										exists = true;
										break;
									}
								}
								if (!exists) {
									// The original line, with its spacing, is the search text, so
									// the replacement lands exactly where that line is.
									retrieved[retrieved_pos] = line_orig;
									newVals[retrieved_pos] = newVal;
									retrieved_pos++;
								}
							}
							
							// code is the part before any "//", with trailing spaces removed for
							// assignments. It is used only for the malformed test.
							String code = tokens[i];
							int commentPos;
							if ((commentPos = code.indexOf("//")) >= 0) code = code.substring(0, commentPos);
							if (hasEq) {
								while (code.endsWith(" ")) code = code.substring(0, code.length() - 1);
							}
							//malformed assignments get removed
							if (hasEq && (code.indexOf(" =  ") >= 0 || code.indexOf("  = ") >= 0
									|| code.indexOf(" = ") == -1 || code.startsWith("=") || code.endsWith("="))) {
								different = true;
								String surr = line_orig;
								// When the line is followed by CRLF in the text, the CRLF is
								// removed too, so the whole line disappears instead of leaving a
								// blank line.
								if (text.indexOf(surr + "\r\n") >= 0) surr += "\r\n";
								
								boolean exists = false;
								for (int q = 0; q < retrieved_pos; q++) {
									if (retrieved[q].indexOf(surr) >= 0) {
										exists = true;
										break;
									}
								}
								if (!exists) {
									retrieved[retrieved_pos] = surr;
									newVals[retrieved_pos] = "";
									retrieved_pos++;
								}
							}
						}
						// The trimmed and var-stripped form above served only for the checks. The
						// original line is restored so that replacements and removals in text
						// match it exactly.
						tokens[i] = line_orig;
						
						//a port entry without enclosing quotation marks breaks the script, so remove it
						int v;
						// This test also matches W.portvnc and any other key that begins with
						// port. Only the characters after index 4 and up to the first semicolon
						// are searched for a double quote. "W.port = 3389;" has none, so every
						// copy of the line is removed, the file is rewritten and the scan starts
						// over. "W.port = \"3389\";" is kept.
						if ((tokens[i].startsWith("port") || tokens[i].startsWith("W.port")) && (v = tokens[i].indexOf(";", 5)) >= 0) {
							for (; v > 4; v--) {
								if (tokens[i].charAt(v) == '"') {
									v = -2;
									break;
								}
							}
							if (v != -2) {
								while (text.indexOf(tokens[i] + "\r\n") >= 0) {
									text = BufferUtils.replace(text, tokens[i] + "\r\n", "");
								}
								while (text.indexOf(tokens[i]) >= 0) {
									text = BufferUtils.replace(text, tokens[i], "");
								}
								BufferUtils.writeFile(jsPath, text, aByteBom, true);
								Logger.log("Wrong port entry found without enclosed quotations:");
								different = false;
								// Queued fixes are discarded because the text has changed. The
								// next pass finds them again.
								retrieved_pos = 0;
								continue scan;
							}
						}
					}
				}
				
				//fix all found entries, then remove double entries
				if (different) {
					// Queued prefix fixes and removals are applied in the order they were found,
					// and the text is then split again for the duplicate pass.
					for (int w = 0; w < retrieved_pos; w++) {
						if (retrieved[w].length() > 0) text = BufferUtils.replace(text, retrieved[w], newVals[w]);
					}
					try {
						tokens = BufferUtils.split(BufferUtils.replace(BufferUtils.replace(text, "\r", "\n"), "\n\n", "\n"), '\n');
					} catch (Exception e3) { }
					if (tokens != null) {
						String copy = text;
						for (int w = 0; w < tokens.length; w++) {
							int eqIndex = tokens[w].indexOf("=");
							int endIndex = tokens[w].indexOf(";");
							int commentIndex = tokens[w].indexOf("//");
							boolean hasEq = false;
							if (eqIndex >= 0 && endIndex >= 0 && eqIndex < endIndex
									&& (commentIndex == -1 || commentIndex > eqIndex && commentIndex > endIndex)) {
								hasEq = true;
							}
							if (hasEq && tokens[w].length() > 1) {
								String orig = tokens[w];
								// Lines made only of spaces are left alone by the duplicate
								// removal.
								boolean withOnlySpaces = true;
								for (int i = 0; i < orig.length(); i++) {
									if (orig.charAt(i) != ' ') {
										withOnlySpaces = false;
										break;
									}
								}
								// BufferUtils.replace is called with a limit of 1 for every
								// assignment line. The surrounding loop only stops once a pass
								// like this leaves the text equal to its copy.
								if (!withOnlySpaces) text = BufferUtils.replace(text, "\n" + tokens[w], "\n", 1);
							}
						}
						while (text.indexOf("W.W.") >= 0) text = BufferUtils.replace(text, "W.W.", "W.");
						// This drops lines that were left with nothing but the prefix.
						text = BufferUtils.replace(text, "W.\r\n", "");
						if (!copy.equals(text)) Logger.log("Settings second double entries found, fix it!");
					}
					// The fixed text is written, and the scan restarts with an empty queue.
					BufferUtils.writeFile(jsPath, text, aByteBom, true);
					different = false;
					retrieved_pos = 0;
					continue;
				}
				
				// A failed split leaves tokens null and ends the scan without further fixes.
				if (tokens == null) break;
				
				//auto fix existing double entries
				String copy = text;
				for (int w = 0; w < tokens.length; w++) {
					int eqIndex = tokens[w].indexOf("=");
					int endIndex = tokens[w].indexOf(";");
					int commentIndex = tokens[w].indexOf("//");
					boolean hasEq = false;
					if (eqIndex >= 0 && endIndex >= 0 && eqIndex < endIndex
							&& (commentIndex == -1 || commentIndex > eqIndex && commentIndex > endIndex)) {
						hasEq = true;
					}
					if (hasEq && tokens[w].length() > 1) {
						String orig = tokens[w];
						boolean withOnlySpaces = true;
						for (int i = 0; i < orig.length(); i++) {
							if (orig.charAt(i) != ' ') {
								withOnlySpaces = false;
								break;
							}
						}
						if (!withOnlySpaces) text = BufferUtils.replace(text, "\n" + tokens[w], "\n", 1);
					}
				}
				while (text.indexOf("W.W.") >= 0) text = BufferUtils.replace(text, "W.W.", "W.");
				text = BufferUtils.replace(text, "W.\r\n", "");
				// A pass with no duplicate removed and no prefix collapsed ends the scan for this
				// file. Otherwise the result is written and scanned again.
				if (copy.equals(text)) break;
				Logger.log("Settings double entries found, fix it!");
				BufferUtils.writeFile(jsPath, text, aByteBom, true);
				different = false;
				retrieved_pos = 0;
			}
			
			//comments are stripped, the rest are variable entries
			String varsText = "";
			if (tokens != null) {
				for (int i = 0; i < tokens.length; i++) {
					int x = -1;
					if ((x = tokens[i].indexOf("//")) >= 0) {
						tokens[i] = tokens[i].substring(0, x);
						//clean all VAR entries
						while (tokens[i].startsWith("var ")) {
							tokens[i] = tokens[i].substring(4);
						}
						while (tokens[i].startsWith(" ")) {
							tokens[i] = tokens[i].substring(1);
						}
						while (tokens[i].endsWith(" ")) {
							tokens[i] = tokens[i].substring(0, tokens[i].length() - 1);
						}
						if (tokens[i].length() > 0) {
							varsText = varsText + tokens[i] + "\r\n";
						}
					} else {
						//clean all VAR entries
						while (tokens[i].startsWith("var ")) {
							tokens[i] = tokens[i].substring(4);
						}
						while (tokens[i].startsWith(" ")) {
							tokens[i] = tokens[i].substring(1);
						}
						while (tokens[i].endsWith(" ")) {
							tokens[i] = tokens[i].substring(0, tokens[i].length() - 1);
						}
						if (tokens[i].length() > 0) {
							varsText = varsText + tokens[i] + "\r\n";
						}
					}
				}
			}
			
			//append every default entry that is missing in the file
			for (int i = 0; i < defaults.length; i++) {
				// Each default must contain a space after its key, or indexOf returns -1 and
				// substring throws. The key is everything before the first space, e.g. "W.port".
				String key = defaults[i].substring(0, defaults[i].indexOf(" "));
				int pos;
				// The search includes the trailing space, so "W.port " does not match inside
				// "W.portvnc = ...".
				if ((pos = varsText.indexOf(key + " ")) < 0) {
					// changed makes sure the file is rewritten after the defaults and the
					// startfolder check have run.
					changed = true;
					// Appended defaults that end in CRLF leave blank lines behind. Triple blank
					// lines are collapsed on the next run by the rule at the top of the scan.
					text = text + "\r\n" + defaults[i];
				} else {
					String prev;
					// A match must start a line or follow a space or semicolon. "XW.port = 1;"
					// therefore counts as missing, and the default is appended.
					if (pos > 0 && !(prev = varsText.substring(pos - 1, pos)).equals("\r") && !prev.equals("\n")
							&& !prev.equals(" ") && !prev.equals(";")) {
						changed = true;
						text = text + "\r\n" + defaults[i];
					} else {
						String rest;
						int lpos;
						// For a hit, the name runs from the match to the first "=" after it, with
						// trailing spaces removed.
						if ((lpos = (rest = varsText.substring(pos)).indexOf("=")) >= 0) {
							String variable = rest.substring(0, lpos);
							while (variable.endsWith(" ")) {
								variable = variable.substring(0, variable.length() - 1);
							}
							// Only the first occurrence is checked, and its name up to the equals
							// sign must equal the key exactly. "W.port x = 3;" fails this, so the
							// default is appended.
							if (!key.equals(variable)) {
								changed = true;
								text = text + "\r\n" + defaults[i];
							}
						}
					}
				}
			}
			
			//startup folder correction only on settings.js
			int ppos;
			String rest;
			int lpos;
			// The first "startfolder" anywhere in the text is used. Offset 12 skips the 11-letter
			// word plus one following character. The value runs up to the next semicolon.
			if (z == 0 && (ppos = text.indexOf("startfolder")) >= 0
					&& (lpos = (rest = text.substring(ppos + 12)).indexOf(";")) >= 0) {
				String entry = "";
				try {
					// entry spans from the word up to just before the semicolon. For example
					// "startfolder = \"software\"" yields fullVal "software" once spaces, the
					// equals sign and plain or escaped quotes are stripped.
					entry = text.substring(ppos, lpos + ppos + 12);
				} catch (Exception e) {
					Logger.log(e.getMessage());
				}
				String fullEntry = entry;
				// fullVal is the raw text between the word and the semicolon, minus the one
				// character skipped after the word, before trimming.
				String fullVal = rest.substring(0, lpos);
				while (fullVal.startsWith(" ")) {
					fullVal = fullVal.substring(1);
				}
				while (fullVal.startsWith("=")) {
					fullVal = fullVal.substring(1);
				}
				while (fullVal.startsWith(" ")) {
					fullVal = fullVal.substring(1);
				}
				while (fullVal.endsWith(" ")) {
					fullVal = fullVal.substring(0, fullVal.length() - 1);
				}
				while (fullVal.startsWith("\\\"")) {
					fullVal = fullVal.substring(2);
				}
				while (fullVal.startsWith("\"")) {
					fullVal = fullVal.substring(1);
				}
				while (fullVal.endsWith("\\\"")) {
					fullVal = fullVal.substring(0, fullVal.length() - 2);
				}
				while (fullVal.endsWith("\"")) {
					fullVal = fullVal.substring(0, fullVal.length() - 1);
				}
				// The folder is written with forward slashes, e.g. webFolder "sub\\software"
				// gives "sub/software". Nothing is rewritten when the value is empty or already
				// matches.
				if (fullVal.length() > 0 && !webFolderUrl.equals(fullVal)) {
					// The entry is swapped for a copy in which only the value is replaced, so
					// spacing and quotes around the value stay as they were.
					text = BufferUtils.replace(text, entry, BufferUtils.replace(fullEntry, fullVal, webFolderUrl));
					changed = true;
					Logger.log("Auto changed html5/settings.js: " + fullVal + " >>> " + webFolder);
				}
			}
			
			if (changed) {
				//check for correct terminations
				if (text.startsWith("\r\n")) text = text.substring(2);
				if (!text.endsWith("\r\n")) text = text + "\r\n";
				BufferUtils.writeFile(jsPath, text, aByteBom, true);
				changed = false;
			}
			
			// After settings.js the same text, path and defaults variables are switched to
			// language.js. The second pass does not reload anything.
			if (z <= 0) {
				jsPath = getUserDir() + fs + webFolder + fs + "html5" + fs + "language.js";
				// language.js goes through the same NUL, BOM and first-line cleanup as settings.js
				// before its scan.
				text = BufferUtils.readFile(jsPath);
				while (text.startsWith("\0")) {
					//remove invalid char
					text = text.substring(1);
					changed = true;
				}
				withBOM = false;
				if (text.startsWith(strBom)) {
					text = BufferUtils.readFileUtf8(jsPath);
					while (text.startsWith(strBom)) {
						text = text.substring(3);
					}
					withBOM = true;
				}
				if (!withBOM) changed = true;
				while (text.startsWith("\0")) {
					text = text.substring(1);
					changed = true;
				}
				//drop everything before the W. key of the first line
				gv = text.indexOf("\r\n");
				if (gv >= 0) {
					int eqIndex;
					String firstLine = text.substring(0, gv);
					if (!firstLine.startsWith("W.") && (eqIndex = firstLine.indexOf("=")) >= 0) {
						gv = firstLine.substring(0, eqIndex).lastIndexOf("W.");
						if (gv >= 0) {
							text = text.substring(gv);
							changed = true;
						}
					}
				}
				// language.js defaults follow the same key rule: each W.langstring key is followed
				// by a space. startfolder is not corrected in this second pass.
				defaults = new String[] {
					"W.langstring.y1 = \"<font color=\\\"#00C000\\\">HTML5 Internet Access</font>\";",
					"W.langstring.y2 = \"<font color=\\\"#FF0000\\\">Warning - Compatibility mode!</font>\";",
					"W.langstring.y3 = \"\\r\\nHTML page wrong version!\\r\\nPlease fix your installation and do not replace html5.html with older versions!\\r\\n\\r\\nReload it?\";",
					"W.langstring.e1 = \"Establish connection\";",
					"W.langstring.e2 = \"Check your connection! You have reached the maximal timeout\";",
					"W.langstring.e3 = \"Establish connection\";",
					"W.langstring.e4 = \"Network not available!\";",
					"W.langstring.e5 = \"Target RDP server not accessible!\";",
					"W.langstring.e6 = \"No server data available for sec.: \";",
					"W.langstring.e7 = \"JavaScript parsing error in ****/software/html5/settings.js\\r\\nCheck browser's error console or contact your administrator!\\r\\n(alternatively delete settings.js and restart html5 via GUI to reset it)\";",
					"W.langstring.e8 = \"User not allowed to access this server!\\r\\n<br />Add user to RDP or Admin group list!\\r\\n<br />\";",
					"W.langstring.e9 = \"Eventually incompatible FIPS 140-1 encryption!\\r\\n<br />Change to High/Compatible/Low encryption!\\r\\n<br />Or switch to SSL/Negotiate level!\\r\\n<br />\";",
					"W.langstring.p1 = \"Polling connection is used now! That may lead to connection interrupts and unpredictable client behaviour. Installing Flash and deleting cookies may upgrade this connection to Flashsocket! (Not all mobile systems support flashsockets) or choose another browser\";",
					"W.langstring.p2 = \"Polling connection caused by self signed certificate with Safari browser! Install signed certificate or change https to http protocol or choose another browser!\";",
					"W.langstring.f1 = \"Flashsocket is used, no native Websocket implementation, slower responsivity may be experienced! Choose another browser\";",
					"W.langstring.c1 = \"Connection interrupted!\";",
					"W.langstring.i1 = \"No logon info found!\";",
					"W.langstring.cp = \"You seem to have cache problem! Refresh the page!\";",
					"W.langstring.u1 = \"ClipBoard text is over 500kb\\r\\nUpload it per file!\\r\\nShift+F11\";",
					"W.langstring.f2 = \"Function disabled!\";",
					"W.langstring.ob1 = \"more..\";",
					"W.langstring.toime = \"To IME\";",
					"W.langstring.clear = \"Clear\";",
					"W.langstring.toclip = \"To clip\";",
					"W.langstring.close = \"Close\";",
					"W.langstring.space = \"Space\";",
					"W.langstring.k1 = \"Close this window!\";",
					"W.langstring.kb1 = \"Waiting for clipboard data...\";",
					"W.langstring.kb2 = \"Sending clip data to server...\";",
					"W.langstring.err1 = \"Login problem!\";",
					"W.langstring.err2 = \"Login problem, unexpected length!\";",
					"W.langstring.err3 = \"Login file not present!\";",
					"W.langstring.err4 = \"Invalid credential!\";",
					"W.langstring.err5 = \"Login problem by web credentials!\";",
					"W.langstring.err6 = \"Login problem by user credentials!\";",
					"W.langstring.err7 = \"Login problem by pass credentials!\";",
					"W.langstring.err8 = \"Login problem by all credentials!\";",
					"W.langstring.err9 = \"Login problem - windows login or pass empty!\";",
					"W.langstring.err10 = \"Exception by credentials!\";",
					"W.langstring.err11 = \"Invalid web password!\";",
					"W.langstring.err12 = \"Logon Ticket expired!\";",
					"W.langstring.rds1 = \"Server not in allowed list!\";",
					"W.langstring.rds2 = \"Server outside of intranet!\";",
					"W.langstring.err20 = \"Exception by dimensions!\";",
					"W.langstring.err21 = \"RDP Client was not existing!\";",
					"W.langstring.err22 = \"Java VM memory on server to low: \";",
					"W.langstring.err23 = \"Hash was not recognized!\";",
					"W.langstring.err24 = \"Single logon failed!\";",
					"W.langstring.err25 = \"VNC disabled!\";",
					"W.langstring.err26 = \"HyperV disabled!\";",
					"W.langstring.err30 = \"Third part webserver IIS/Apache failure, check FAQ!\";",
					"W.langstring.err31 = \"Wrong computer name!\";",
					"W.langstring.nla1 = \"Wrong Network Level Authentication credentials! (1)\";",
					"W.langstring.nla2 = \"Wrong Network Level Authentication credentials! (2)\";",
					"W.langstring.nla3 = \"CredSSP required by server!\";",
					"W.langstring.nla4 = \"Wrong Network Level Authentication credentials! (3)\";",
					"W.langstring.nla5 = \"Failed to connect: \";",
					"W.langstring.nla6 = \"Wrong Network Level Authentication credentials! (4)\";",
					"W.langstring.ka1 = \"KeyBoard\";",
					"W.langstring.ka2 = \"Left DoubleClick\";",
					"W.langstring.ka3 = \"Right Click\";",
					"W.langstring.ka4 = \"Move or Drag\";",
					"W.langstring.ka5 = \"Print (Ctrl+P)\";",
					"W.langstring.ka6 = \"From PC to Server\";",
					"W.langstring.ka7 = \"ClipBoard\";",
					"W.langstring.ka8 = \"From Server to PC\";",
					"W.langstring.ka9 = \"FileManager\";",
					"W.langstring.ka10 = \"Ctrl+Alt+Del\";",
					"W.langstring.ka11 = \"FullScreen\";",
					"W.langstring.zoom_out = \"Zoom-Out\";",
					"W.langstring.zoom_in = \"Zoom-In\";",
					"W.langstring.nl1 = \"Network Level Authentication\";",
					"W.langstring.ml1 = \"Connected!<br>Open session now!\";",
					"W.langstring.ownexl1 = \"Error: folder not available, not yet logged in?\";",
					"W.langstring.ownexl2 = \"Auto refresh in 3 sec.\";",
					"W.langstring.owngl1 = \"Click or drop files to upload\";",
					"W.langstring.owngl2 = \"No file has been transferred yet.\";",
					"W.langstring.owngl3 = \"Abort All\";",
					"W.langstring.owngl4 = \"Abort\";",
					"W.langstring.owngl5 = \"File Transfer\";",
					"W.langstring.owngl6 = \"File transfer in progress!\";",
					"W.langstring.owngl7 = \"Download marked files\";",
					"W.langstring.ownglu1 = \"File Name\";",
					"W.langstring.ownglu2 = \"Size\";",
					"W.langstring.ownglu3 = \"Action\";",
					"W.langstring.ownglu4 = \"Mark\";",
					"W.langstring.owngu1 = \"Click here to select your file!\";",
					"W.langstring.owngu2 = \"Uploading file, please wait..\";",
					"W.langstring.owngu3 = \"Aborted\";",
					"W.langstring.ownpu1 = \"UPLOADED\";",
					"W.langstring.olang1 = [ \"Language\", \"Locale\", \"Value\", \"Languages\" ];",
					"W.langstring.olang2 = { as_portal:\"Portal\",as_browser:\"Browser\",as_gateway:\"Gateway\",en_us:\"English (US)\",de_de:\"German\",ru_ru:\"Russian\",fr_fr:\"French\",it_it:\"Italian\",es_es:\"Spanish\",de_ch:\"German (Swiss)\",ja_ja:\"Japanese\",ko_ko:\"Korean\",kz_kz:\"Kazakh\",bs_cy:\"Bosnian (Cyrillic)\",bs_lt:\"Bosnian (Latin)\",ar_ar:\"Arabic\",be_be:\"Belarusian\",bg_bg:\"Bulgarian\",bn_bn:\"Bengali\",ca_ca:\"Catalan\",cs_cs:\"Czech\",cy_gb:\"Welsh\",da_da:\"Danish\",dv_dv:\"Divehi\",el_el:\"Greek\",en_ca:\"English (Canada)\",en_gb:\"English (UK)\",en_ie:\"English (Ireland)\",en_in:\"Engl. international\",es_mx:\"Spanish (Mexico)\",et_et:\"Estonian\",eu_es:\"Spanish traditional\",fa_fa:\"Persian\",fi_fi:\"Finnish\",fo_fo:\"Faroese\",fr_ch:\"French (Swiss)\",fr_ca:\"French (Canada)\",fr_be:\"French (Belgium)\",ge_ge:\"Georgian\",gu_gu:\"Gujarati\",he_he:\"Hebrew\",hi_hi:\"Hindi\",hr_hr:\"Croatian\",hu_hu:\"Hungarian\",hy_hy:\"Armenian\",ig_ig:\"Igbo\",is_is:\"Icelandic\",it_ch:\"Italian (Swiss)\",iu_lt:\"Inuktitut Latin (Canada)\",ka_ka:\"Georgian\",kk_kk:\"Kazakh\",km_km:\"Khmer\",kn_kn:\"Kannada (India)\",ky_ky:\"Kyrgyz\",lb_lb:\"Luxembourgish\",lo_lo:\"Lao\",lt_lt:\"Lithuanian\",lv_lv:\"Latvian\",mi_mi:\"Maori\",mk_mk:\"Macedonian\",ml_ml:\"Malayalam\",mn_mn:\"Mongolian\",mr_mr:\"Marathi\",mt_mt:\"Maltese\",nb_nb:\"Norwegian\",ne_ne:\"Nepali\",nl_nl:\"Dutch\",or_or:\"Oriya\",ps_ps:\"Pashto\",pa_pa:\"Punjabi\",pl_pl:\"Polish\",pa_pa:\"Punjabi\",pt_br:\"Portuguese (Brazil)\",pt_pt:\"Portuguese\",ro_ro:\"Romanian\",sah_ru:\"Yakut (Russia)\",se_no:\"Sami (Norway)\",se_se:\"Sami (Sweden)\",sk_sk:\"Slovak\",sl_sl:\"Slovenian\",sq_sq:\"Albanian\",sr_la:\"Serbian Latin\",sr_sr:\"Serbian Cyrillic\",sv_sv:\"Swedish\",sy_sy:\"Syriac\",ta_ta:\"Tamil\",te_te:\"Telugu\",th_th:\"Thai\",tr_tr:\"Turkish\",tt_tt:\"Tatar (Russia)\",ug_ug:\"Uyghur\",uk_uk:\"Ukrainian\",ur_ur:\"Urdu\",uz_uz:\"Uzbek\",vi_vi:\"Vietnamese\",wo_wo:\"Wolof\",yo_yo:\"Yoruba\",zh_zh:\"Chinese Simplified\",zh_hk:\"Chinese Hong Kong\",zh_mo:\"Chinese Macao\",zh_sg:\"Chinese Singapore\",zh_tw:\"Chinese Traditional Taiwan\",nl_be:\"Dutch (Belgium)\",ar_dz:\"Arabic (Algeria)\",sa_hi:\"Sanskrit (Hindi)\",ha_ha:\"Hausa\",ta_cy:\"Tajik\",ns_ns:\"Sesotho sa Leboa\",bo_bo:\"Tibetan\",as_as:\"Assamese\",az_lt:\"Azeri (Latin)\",az_cy:\"Azeri (Cyrillic)\" };"
				};
			}
		}
		
		// Runs after installDir has been normalised and any wwwroot split applied, because
		// cleanPrintDirs builds its paths from installDir and userDirTailPrefix.
		cleanPrintDirs(fs, getUserDir());
		
		frameImages = new BufferedImage[2];
		// This is the pool that stop shuts down.
		executor = Executors.newCachedThreadPool();
		
		// Used when no port argument is given.
		int mainHttpPort = 80;
		int d = 0;
		// A leading "direct" argument shifts every later positional argument by one, which d
		// records.
		if (args.length > 0 && args[0].equalsIgnoreCase("direct")) d++;
		//static main http port number
		if (args.length > d) {
			// Without an argument at this position, the else branch clears bindHost, which drops a
			// bind_nic list set by loadSettings. With one, that list stays and the argument's host
			// goes in front of it.
			int r = -1;
			// The argument may be host:port. The host is put in front of any bindHost already set,
			// and only the port part is parsed. A non-numeric port is not caught and stops
			// startup.
			if ((r = args[d].indexOf(":")) >= 0) {
				String host = args[d].substring(0, r);
				if (bindHost.length() > 0) bindHost = host + "," + bindHost; else bindHost = host;
				args[d] = args[d].substring(r + 1);
			}
			// A non-numeric port, or an argument such as "myhost:" with nothing after the colon,
			// throws here and ends main.
			mainHttpPort = Integer.parseInt(args[d]);
			
			//allow to bind by default to static named interface instead all NICS
			if (bindHost.length() > 0) {
				String[] hosts;
				// A single bind host is kept only if it resolves; otherwise binding falls back to
				// all interfaces.
				if (bindHost.indexOf(",") == -1) {
					InetSocketAddress sockAddr = null;
					try {
						sockAddr = new InetSocketAddress(bindHost, mainHttpPort);
					} catch (Exception e) { }
					if (sockAddr == null || sockAddr.isUnresolved()) bindHost = "";
				} else {
					hosts = bindHost.split(",");
					bindHost = "";
					for (int i = 0; i < hosts.length; i++) {
						// Only hosts[0] is checked here, and it becomes bindHost if it resolves.
						// The other entries are handled by the next loop.
						if (i > 0) break;
						InetSocketAddress sockAddr = null;
						try {
							sockAddr = new InetSocketAddress(hosts[i], mainHttpPort);
						} catch (Exception e) { }
						if (sockAddr == null || sockAddr.isUnresolved()) bindHost = "";
						else bindHost = hosts[0];
					}
					//add all resolved to binding
					String add = "";
					for (int i = 1; i < hosts.length; i++) {
						InetSocketAddress sockAddr = null;
						try {
							sockAddr = new InetSocketAddress(hosts[i], mainHttpPort);
						} catch (Exception e) { }
						if (sockAddr != null && !sockAddr.isUnresolved()) {
							// The first resolvable extra host takes bindHost when hosts[0] failed.
							// The rest are gathered once each between comma markers, so "a,b,b,c"
							// gives bindHost "a" and bindNicList ["b","c"].
							if (bindHost.length() == 0) bindHost = hosts[i];
							else if (!hosts[i].equals(bindHost)) {
								//ignore multiple copy
								if (add.length() == 0) add = "," + hosts[i] + ",";
								else if (add.indexOf("," + hosts[i] + ",") == -1) add += hosts[i] + ",";
							}
						}
					}
					if (add.startsWith(",")) add = add.substring(1);
					if (add.endsWith(",")) add = add.substring(0, add.length() - 1);
					if (add.length() > 0) bindNicList = add.split(",");
				}
			}
		} else bindHost = "";
		// From here on bindNicList is never null.
		if (bindNicList == null) bindNicList = new String[0];
		
		httpPort2 = mainHttpPort;
		int mainHttpsPort = 443;
		// Only the part after a colon is used for the HTTPS port. Unlike the first argument, a
		// host in front of it is discarded, so "myhost:8443" gives 8443.
		if (args.length > d + 1) {
			int colon = -1;
			if ((colon = args[d + 1].indexOf(":")) >= 0) args[d + 1] = args[d + 1].substring(colon + 1);
			mainHttpsPort = Integer.parseInt(args[d + 1]);
		}
		httpsPort2 = mainHttpsPort;
		
		// Arguments d + 2 and d + 3 replace the two keystore passwords that are passed to the SSL
		// instance.
		String certPass1 = "secret";
		if (args.length > d + 2) {
			certPass1 = args[d + 2];
		}
		defaultSecretFirst = certPass1;
		
		String certPass2 = "secret";
		if (args.length > d + 3) {
			certPass2 = args[d + 3];
		}
		defaultSecretSecond = certPass2;
		
		if (args.length > d + 4) {
			// primaryHost and secondaryHost start out equal. The branches below may move
			// secondaryHost to a helper web server.
			secondaryHost = primaryHost = toAsciiHost(args[d + 4]);
		}
		
		if (args.length > d + 5) {
			int colon = -1;
			// "port:parallel", e.g. "3389:3390", sets primaryPort 3389 and parallelPort 3390.
			// A non-numeric second part is ignored. A parallel port equal to the main port is
			// cleared.
			if ((colon = args[d + 5].indexOf(":")) >= 0) {
				String parallelText = args[d + 5].substring(colon + 1);
				args[d + 5] = args[d + 5].substring(0, colon);
				try {
					parallelPort = Integer.parseInt(parallelText);
				} catch (Exception e) { }
			}
			// The main port is parsed without a catch, so a non-numeric value stops startup.
			secondaryPort = primaryPort = Integer.parseInt(args[d + 5]);
			if (primaryPort == parallelPort) parallelPort = 0;
		}
		
		// Without a configured target port, a local web server is started on primaryHost, and
		// primary and secondary then share host and port.
		if (primaryPort <= 0) {
			// No parallel port applies to the helper server.
			parallelPort = 0;
			String host = "";
			int p = -1;
			try {
				//only shortname or IP address, no directory/path
				if ((host = System.getProperty("jwts_webserver")) == null || host.indexOf("\\") >= 0 || host.indexOf("/") >= 0) host = "";
				int colon;
				if (host.length() > 0 && (colon = host.indexOf(":")) > 0) {
					try { p = Integer.parseInt(host.substring(colon + 1)); } catch (Exception ee0) { p = -1; }
					host = host.substring(0, colon);
				}
			} catch (Exception ee0) { }
			secondaryHost = primaryHost = (host.length() > 0 ? host : "127.0.0.1");
			
			localServerFlag = false;
			
			//first free port counting down
			int findPorts;
			// The search starts at the property port or 15360 and counts down to the first port
			// where isReachable is false. It reaches 0 if every port answers.
			for (findPorts = p > 0 ? p : 15360; findPorts > 0 && isReachable(primaryHost, findPorts); findPorts--) { }
			primaryPort = findPorts;
			secondaryPort = findPorts;
			
			// The helper server receives the user directory and the chosen host:port.
			String[] args0 = new String[] {
					getUserDir(),
					primaryHost + ":" + primaryPort
				};
			final WebServerStarter inst = new WebServerStarter(args0);
			// run is called directly, so it executes on this thread and returns before the
			// reachability wait begins.
			inst.run();
			//wait until the server is reachable on primary host:port
			int i = 0;
			// The wait lasts at most 1000 rounds of 5 ms each, about five seconds plus the probe
			// time. A timeout is only logged and startup goes on.
			while (!isReachable(primaryHost, primaryPort) && i < 1000) {
				i++;
				// wait(5) on the starter's monitor works as a 5 ms pause unless the starter
				// notifies it earlier.
				try { synchronized (inst) { inst.wait(5L); } } catch (Exception e0) { }
			}
			if (i == 1000) {
				Logger.log("Failed to wait for starting server at: " + primaryHost + ":" + primaryPort);
			}
		} else {
			String host = "";
			int p = -1;
			try {
				//only shortname or IP address, no directory/path
				if ((host = System.getProperty("jwts_webserver")) == null || host.indexOf("\\") >= 0 || host.indexOf("/") >= 0) host = "";
				int colon;
				if (host.length() > 0 && (colon = host.indexOf(":")) > 0) {
					try { p = Integer.parseInt(host.substring(colon + 1)); } catch (Exception ee0) { p = -1; }
					host = host.substring(0, colon);
				}
			} catch (Exception ee0) { }
			
			// With a configured target, the extra web server runs as secondary, by default on
			// 127.0.0.2. primaryHost and primaryPort stay as given.
			secondaryHost = (host.length() > 0 ? host : "127.0.0.2");
			
			//first free port counting down
			int findPorts;
			// Same downward port search as above, probing secondaryHost instead.
			for (findPorts = p > 0 ? p : 15360; findPorts > 0 && isReachable(secondaryHost, findPorts); findPorts--) { }
			secondaryPort = findPorts;
			
			String[] args0 = new String[] {
					getUserDir(),
					secondaryHost + ":" + secondaryPort
				};
			final WebServerStarter inst = new WebServerStarter(args0);
			inst.run();
			//wait until the server is reachable on secondary host:port
			int i = 0;
			while (!isReachable(secondaryHost, secondaryPort) && i < 1000) {
				i++;
				try { synchronized (inst) { inst.wait(5L); } } catch (Exception e0) { }
			}
			if (i == 1000) {
				Logger.log("Failed to wait for starting server at: " + secondaryHost + ":" + secondaryPort);
			}
		}
		
		try {
			// ServiceRunner.run is called on this thread, and any exception from it is ignored.
			new ServiceRunner().run();
		} catch (Exception er69) { }
		
		// registerCgiBalance reads secondaryHost and secondaryPort, so it must follow the helper
		// server setup above.
		registerCgiBalance();
		
		//write current server config as port
		BufferUtils.writeTextFile(portPath, primaryPort + ":http", true);
		
		if (args.length > d + 6) {
			int colon = -1;
			// Without a colon, gatewayPortText receives the whole argument.
			if ((colon = (gatewayHost = toAsciiHost(args[d + 6])).indexOf(":")) >= 0) {
				// With "gw:3390" the host is "gw" and the port text "3390". Without a colon,
				// gatewayHost also keeps the full argument.
				gatewayPortText = gatewayHost.substring(colon + 1);
				gatewayHost = gatewayHost.substring(0, colon);
			} else gatewayPortText = gatewayHost;
		}
		if (args.length > d + 7) {
			String addPort;
			int colon = -1;
			// "min:max" sets a gateway port range. A single number sets both ends. Unparsable
			// parts leave the previous values.
			if ((colon = (addPort = args[d + 7]).indexOf(":")) >= 0) {
				try {
					gatewayPort = Integer.parseInt(addPort.substring(0, colon));
				} catch (Exception e0) { }
				try {
					gatewayPortMax = Integer.parseInt(addPort.substring(colon + 1));
				} catch (Exception e0) { }
			} else {
				try {
					// A single number sets both gatewayPort and gatewayPortMax, which makes a
					// one-port range.
					gatewayPortMax = gatewayPort = Integer.parseInt(addPort);
				} catch (Exception e0) { }
			}
		}
		if (args.length > d + 8) {
			rdpHost = toAsciiHost(args[d + 8]);
		}
		if (args.length > d + 9) {
			String temp;
			int colon = -1;
			if ((colon = (temp = args[d + 9]).indexOf(":")) == -1) {
				// A trailing minus sets relayFlag only when a port remains. "3389-" gives rdpPort
				// 3389 with relayFlag, while "-" alone changes nothing.
				if (temp.endsWith("-") && (temp = temp.substring(0, temp.length() - 1)).length() > 0) relayFlag = true;
				if (temp.length() > 0) {
					try {
						rdpPort = Integer.parseInt(temp);
					} catch (Exception e0) { }
				}
			} else {
				// With "3389-:2179", rdpPort becomes 3389 with relayFlag set, and relayPortAlt
				// becomes 2179.
				String temp2 = temp.substring(colon + 1);
				temp = temp.substring(0, colon);
				if (temp.endsWith("-") && (temp = temp.substring(0, temp.length() - 1)).length() > 0) relayFlag = true;
				if (temp.length() > 0) {
					try {
						rdpPort = Integer.parseInt(temp);
					} catch (Exception e0) { }
				}
				if (temp2.length() > 0) {
					try {
						relayPortAlt = Integer.parseInt(temp2);
					} catch (Exception e0) { }
					// A negative alternative port is replaced by 2179, e.g. "3389:-1".
					if (relayPortAlt < 0) relayPortAlt = 2179;
				}
			}
		}
		//a negative port disables the relay service
		if (rdpPort < 0) {
			// The port is stored as positive and the sign is kept in relayNegated, e.g. "-3389"
			// gives 3389.
			rdpPort = -rdpPort;
			relayNegated = true;
		}
		if (args.length > d + 10) {
			// Set after settings.js was processed, so the startfolder written there does not
			// reflect this argument, and webFolderUrl keeps its earlier value.
			webFolder = args[d + 10];
		}
		if (args.length > d + 11) {
			flashHost = toAsciiHost(args[d + 11]);
		}
		if (args.length > d + 12) {
			// These ports are parsed without a catch, so a non-numeric value stops startup.
			flashPort = Integer.parseInt(args[d + 12]);
		}
		if (args.length > d + 13) {
			rdpHost2 = toAsciiHost(args[d + 13]);
		}
		if (args.length > d + 14) {
			rdpPort2 = Integer.parseInt(args[d + 14]);
		}
		if (args.length > d + 15) {
			openvpnHost = toAsciiHost(args[d + 15]);
		}
		if (args.length > d + 16) {
			openvpnPort = Integer.parseInt(args[d + 16]);
		}
		
		// rdgp.bin may replace httpHost and httpsPort, which are listed in allowedTargets below.
		loadRdgForward();
		loadRdpList();
		
		String add;
		try {
			add = InetAddress.getByName("localhost").getHostAddress();
		} catch (Exception ee0) {
			add = "";
		}
		//use the loopback IP directly when localhost resolves to it
		if (primaryHost.equals("localhost") && add.equals("127.0.0.1")) {
			primaryHost = "127.0.0.1";
		}
		if (secondaryHost.equals("localhost") && add.equals("127.0.0.1")) {
			secondaryHost = "127.0.0.1";
		}
		if (gatewayHost.equals("localhost") && add.equals("127.0.0.1")) {
			gatewayHost = "127.0.0.1";
		}
		if (rdpHost.equals("localhost") && add.equals("127.0.0.1")) {
			rdpHost = "127.0.0.1";
		}
		if (httpHost.equals("localhost") && add.equals("127.0.0.1")) {
			httpHost = "127.0.0.1";
		}
		if (flashHost.equals("localhost") && add.equals("127.0.0.1")) {
			flashHost = "127.0.0.1";
		}
		if (rdpHost2.equals("localhost") && add.equals("127.0.0.1")) {
			rdpHost2 = "127.0.0.1";
		}
		if (openvpnHost.equals("localhost") && add.equals("127.0.0.1")) {
			openvpnHost = "127.0.0.1";
		}
		
		// Index 0 holds the HTTP port and index 1 the HTTPS port.
		httpPorts = new int[2];
		httpPorts[0] = mainHttpPort;
		httpPorts[1] = mainHttpsPort;
		int snoopPort;
		//allowed hosts
		synchronized (pageLock) {
			// Each allowed target is "host:port;". Without gateway, flash, second rdp or openvpn
			// arguments, those entries are ":0;" because their hosts are empty and their ports 0.
			// relayPortAlt 0 adds rdpHost with port 0.
			allowedTargets = primaryHost + ":" + primaryPort + ";";
			if (parallelPort > 0) {
				allowedTargets += primaryHost + ":" + parallelPort + ";";
			}
			// != compares references. In the helper-server branch, secondaryHost is the same
			// string object as primaryHost and the ports match, so the pair is not listed twice.
			if (secondaryPort > 0 && (primaryHost != secondaryHost || primaryPort != secondaryPort)) {
				allowedTargets += secondaryHost + ":" + secondaryPort + ";";
			}
			allowedTargets += gatewayHost + ":" + gatewayPort + ";";
			allowedTargets += rdpHost + ":" + rdpPort + ";";
			allowedTargets += rdpHost + ":" + relayPortAlt + ";";
			allowedTargets += httpHost + ":" + httpsPort + ";";
			allowedTargets += flashHost + ":" + flashPort + ";";
			allowedTargets += rdpHost2 + ":" + rdpPort2 + ";";
			allowedTargets += openvpnHost + ":" + openvpnPort + ";";
			
			if (bindHost.length() > 0) {
				// Every bound interface is allowed on both the HTTP and the HTTPS port.
				allowedTargets += bindHost + ":" + httpPorts[0] + ";";
				allowedTargets += bindHost + ":" + httpPorts[1] + ";";
				if (bindNicList != null && bindNicList.length > 0) {
					for (int i = 0; i < bindNicList.length; i++) {
						allowedTargets += bindNicList[i] + ":" + httpPorts[0] + ";";
						allowedTargets += bindNicList[i] + ":" + httpPorts[1] + ";";
					}
				}
			}
			
			// Loopback is always allowed on both main ports, whatever the bind settings are.
			allowedTargets += "127.0.0.1" + ":" + httpPorts[0] + ";";
			allowedTargets += "127.0.0.1" + ":" + httpPorts[1] + ";";
			// The snoop server's port search starts at 15367.
			snoopPort = 15367;
		}
		
		try {
			while (snoopPort > 0 && isReachable("127.0.0.2", snoopPort)) snoopPort--;
			// SnoopServer.start gets the first port, counting down from 15367, on which nothing
			// answers at 127.0.0.2. A failure is logged and startup continues.
			SnoopServer.start(snoopPort);
		} catch (Exception ex00) {
			Logger.log("Failed to bind snoopserver");
		}
		
		// Slot 0 receives the host and slot 1 an int array with the port, and only when the array
		// already exists.
		if (endpointA != null) {
			endpointA[0] = rdpHost;
			endpointA[1] = new int[] { rdpPort };
		}
		
		if (endpointB != null) {
			endpointB[0] = rdpHost;
			endpointB[1] = new int[] { relayPortAlt };
		}
		
		// Only this first instance gets the flag set and the two header tokens. The HTTP instance
		// starts only when its port differs, because one port cannot be bound twice.
		new NSIOServer(mainHttpsPort, true, new String[] { Integer.toString(mainHttpsPort), "1", certPass1, certPass2 }, bindHost);
		if (mainHttpsPort != mainHttpPort) {
			new NSIOServer(mainHttpPort, false, new String[] { Integer.toString(mainHttpPort) }, bindHost);
		}
		
		// Closes connections that sent no first bytes (or finished no TLS handshake) 5 s past their
		// expiryTime while their ProtocolDetectHandler is still in the pipeline.
		new java.util.Timer("Channel watchdog", true).schedule(new java.util.TimerTask() {
			public void run() {
				for (java.util.Map.Entry<Channel, ProtocolDetectHandler> en : channelMap.entrySet()) {
					// Entries whose expiryTime is 0 or below are not timed out by this task.
					if (en.getValue().expiryTime > 0 && System.currentTimeMillis() > en.getValue().expiryTime + 5000L) {
						// The entry is removed first. ConcurrentHashMap iterators allow removal
						// during the loop.
						channelMap.remove(en.getKey());
						// The channel is closed only while the handler is still in its pipeline.
						// Once the handler has left the pipeline, the entry is just dropped.
						if (en.getKey().getPipeline().getContext(en.getValue()) != null) en.getKey().close();
					}
				}
			}
		}, 1000L, 1000L);
		
		String mainInet = "";
		if (bindHost.length() > 0) {
			String allHosts = "";
			try {
				// If the main bind host does not resolve, bindHost is cleared and the first
				// working interface takes its place below.
				mainInet = InetAddress.getByName(bindHost).getHostAddress();
				Logger.log("Bind services on IP: " + mainInet);
				// allHosts collects resolved addresses between commas for the duplicate test.
				allHosts += "," + mainInet + ",";
			} catch (Exception ex90) { mainInet = ""; bindHost = ""; }
			
			if (bindNicList.length > 0) {
				String newNicList = "";
				
				//start sub instances
				for (int i = 0; i < bindNicList.length; i++) {
					try {
						String inet = InetAddress.getByName(bindNicList[i]).getHostAddress();
						// Interfaces are deduplicated by resolved IP with comma markers, so two
						// names for one address start servers only once.
						if (allHosts.indexOf("," + inet + ",") == -1) {
							allHosts += "," + inet + ",";
							
							Logger.log("Bind services on IP: " + inet);
							// A loopback interface in the list marks mainInet, which skips the
							// extra loopback instances further down.
							if (inet.equals("127.0.0.1")) mainInet = inet;
							newNicList += inet + ",";
							// Instances for extra interfaces are built with ssl false and a single
							// param, so none of them runs the SSL setup.
							new NSIOServer(mainHttpsPort, false, new String[] { Integer.toString(mainHttpsPort) }, inet);
							if (mainHttpsPort != mainHttpPort) {
								new NSIOServer(mainHttpPort, false, new String[] { Integer.toString(mainHttpPort) }, inet);
							}
						}
					} catch (Exception ex10) { }
				}
				if (newNicList.endsWith(",")) newNicList = newNicList.substring(0, newNicList.length() - 1);
				if (newNicList.length() > 0) {
					bindNicList = newNicList.split(",");
					//first resolved interface becomes the main one if the main host failed
					if (bindHost.length() == 0 && bindNicList.length > 0) {
						bindHost = bindNicList[0];
						
						//remove from array item
						if (bindNicList.length != 1) {
							// The promoted entry is removed so that it is not listed twice.
							String[] newArr = new String[bindNicList.length - 1];
							int pos = 0;
							for (int i = 1; i < bindNicList.length; i++) {
								newArr[pos++] = bindNicList[i];
							}
							bindNicList = newArr;
						} else {
							bindNicList = new String[0];
						}
					}
				} else {
					bindNicList = new String[0];
				}
			}
		}
		
		// Extra loopback instances are added only when binding to a specific address that is not
		// loopback and no listed interface resolved to loopback.
		if (bindHost.length() > 0 && !bindHost.equals("127.0.0.1") && !mainInet.equals("127.0.0.1")) {
			//auto bind localhost to the http and https ports
			new NSIOServer(mainHttpsPort, false, new String[] { Integer.toString(mainHttpsPort) }, "127.0.0.1");
			if (mainHttpsPort != mainHttpPort) {
				new NSIOServer(mainHttpPort, false, new String[] { Integer.toString(mainHttpPort) }, "127.0.0.1");
			}
		}
		
		try {
			// The balance thread runs on its own thread, and a failure to start it is logged.
			new Thread(new BalanceThread(), "dev@mail.example Balance Thread minutes").start();
		} catch (Throwable t) {
			Logger.log("Thread error: " + t.getMessage());
		}
		
		//has to be run on different port than previous ones
		if (flashPort != mainHttpsPort && flashPort != mainHttpPort) {
			// The flash instance binds on bindHost, or on all interfaces when bindHost is empty.
			new NSIOServer(flashPort, false, new String[] { Integer.toString(flashPort) }, bindHost);
			if (bindHost.length() > 0 && !bindHost.equals("127.0.0.1") && !mainInet.equals("127.0.0.1")) {
				//auto bind to flash port localhost
				new NSIOServer(flashPort, false, new String[] { Integer.toString(flashPort) }, "127.0.0.1");
			}
		} else {
			Logger.log("Flash port " + flashPort + " already in use for http/https instance!");
		}
		
		// This hook is registered in addition to the per-instance ServerThread hooks.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		
		String test_addr = "https://127.0.0.1:" + httpPorts[1] + "/";
		// The self-test uses the bound host when there is one, otherwise loopback, always on the
		// HTTPS port.
		if (bindHost.length() > 0) test_addr = "https://" + bindHost + ":" + httpPorts[1] + "/";
		// While holding sslLock, mutualAuthForced is cleared for the self-test fetch and restored right
		// after it. An empty or missing response is logged as a failure but does not stop startup.
		synchronized (sslLock) {
			boolean savedSet = mutualAuthForced;
			mutualAuthForced = false;
			ByteArrayOutputStream baos = BufferUtils.fetchUrl(test_addr);
			mutualAuthForced = savedSet;
			if (baos != null && baos.toString().length() > 0) {
				Logger.log("SSL instance started successfully!");
			} else {
				Logger.log("SSL instance did not deliver any data!");
			}
		}
		
		// headers.bin is read last, after every server is up.
		loadHeaders();
		cleanOldPrinterFiles();
	}
    public static volatile int dropCount;

    /**
     * Semicolon-terminated host list from rdplist.bin, rebuilt by loadRdpList and empty when the
     * file is missing.
     */
    public static String rdpList;
    /**
     * Set by registerCgiBalance after it adds an entry to balanceMap.
     */
    public static boolean balanced;

    /**
     * Set by the first initSsl call whether or not loading succeeds.
     */
    private static boolean initialized;
    private static Object initLock = new Object();

    /**
     * Reads headers.bin from the base folder and hands its text to RawReply.setHeaders.
     */
    public static void loadHeaders() {
        String headersText = BufferUtils.readFile(getBaseDir() + "headers.bin");
        // a UTF-8 byte order mark read as single-byte characters: read the file again and drop the mark
        if (headersText.startsWith("\u00ef\u00bb\u00bf")) {
            headersText = BufferUtils.readFileUtf8(getBaseDir() + "headers.bin");
            while (headersText.startsWith("\u00ef\u00bb\u00bf")) {
                headersText = headersText.substring(3);
            }
        }
        // Files of two characters or fewer are ignored.
        if (headersText.length() > 2) {
            RawReply.setHeaders(headersText);
        }
    }

    /**
     * Reads the first line of rdgp.bin as host:port and stores the parts in httpHost and
     * httpsPort. A missing file or empty text leaves both as they were.
     */
    public static void loadRdgForward() {
        synchronized (rdgLock) {
            File checkFile = new File(getBaseDir() + "rdgp.bin");
            if (checkFile.exists()) {
                String rdgText = BufferUtils.readFile(getBaseDir() + "rdgp.bin");
                // Same byte order mark handling as in loadHeaders.
                if (rdgText.startsWith("\u00ef\u00bb\u00bf")) {
                    rdgText = BufferUtils.readFileUtf8(getBaseDir() + "rdgp.bin");
                    while (rdgText.startsWith("\u00ef\u00bb\u00bf")) {
                        rdgText = rdgText.substring(3);
                    }
                }
                if (rdgText.length() > 0) {
                    int intIndex;
                    // Only the first line is used, and it is cut at the first CRLF.
                    if ((intIndex = rdgText.indexOf("\r\n")) >= 0) {
                        rdgText = rdgText.substring(0, intIndex);
                    }
                    // Spaces are trimmed at both ends. A line made only of spaces ends up empty
                    // and is ignored.
                    while (rdgText.startsWith(" ")) {
                        if (rdgText.length() > 1) {
                            rdgText = rdgText.substring(1);
                        } else {
                            rdgText = "";
                            break;
                        }
                    }
                    while (rdgText.endsWith(" ")) {
                        if (rdgText.length() > 1) {
                            rdgText = rdgText.substring(0, rdgText.length() - 1);
                        } else {
                            rdgText = "";
                            break;
                        }
                    }
                    // Host and port are split at the first colon. An empty host keeps the previous
                    // httpHost, and a non-numeric or empty port keeps the previous httpsPort.
                    if (rdgText.length() > 0 && (intIndex = rdgText.indexOf(":")) >= 0 && rdgText.length() > intIndex) {
                        String strHost;
                        if ((strHost = rdgText.substring(0, intIndex)).length() > 0) {
                            // The host goes through toAsciiHost: "gw:8443" gives httpHost "gw" and
                            // httpsPort 8443, while ":8443" changes only the port.
                            httpHost = toAsciiHost(strHost);
                        }
                        strHost = rdgText.substring(intIndex + 1);
                        if (strHost.length() > 0) {
                            try {
                                httpsPort = Integer.parseInt(strHost);
                            } catch (Exception ex) {
                            }
                        }
                        Logger.log("RDG forward: " + httpHost + ":" + httpsPort);
                    }
                }
                String strLocalhost;
                try {
                    strLocalhost = InetAddress.getByName("localhost").getHostAddress();
                } catch (Exception ex) {
                    strLocalhost = "";
                }
                // "localhost" is replaced by the literal address only when it really resolves to
                // 127.0.0.1.
                if (httpHost.equals("localhost") && strLocalhost.equals("127.0.0.1")) {
                    httpHost = "127.0.0.1";
                }
            }
        }
    }

    /**
     * Rebuilds rdpList from rdplist.bin, one host per line. Each host is passed through
     * toAsciiHost and followed by ";", so a file with srv1 and srv2 on two lines gives
     * "srv1;srv2;".
     */
    public static void loadRdpList() {
        synchronized (channelLock) {
            // The list is cleared first, so a missing or empty file leaves no stale entries.
            rdpList = "";
            File checkFile = new File(getBaseDir() + "rdplist.bin");
            if (checkFile.exists()) {
                String rdpText = BufferUtils.readFile(getBaseDir() + "rdplist.bin");
                if (rdpText.startsWith("\u00ef\u00bb\u00bf")) {
                    rdpText = BufferUtils.readFileUtf8(getBaseDir() + "rdplist.bin");
                    while (rdpText.startsWith("\u00ef\u00bb\u00bf")) {
                        rdpText = rdpText.substring(3);
                    }
                }
                // Files of one character or less are ignored and leave rdpList empty.
                if (rdpText.length() > 1) {
                    String[] rdpLines;
                    // Lines are split on LF when any is present, otherwise on CR. This covers LF,
                    // CRLF and CR-only files. The stray CR or LF left on each line is stripped
                    // below.
                    if (rdpText.indexOf('\n') >= 0) {
                        rdpLines = BufferUtils.split(rdpText, '\n');
                    } else {
                        rdpLines = BufferUtils.split(rdpText, '\r');
                    }
                    String hosts = "";
                    // Each line is stripped of stray CR, LF and spaces at both ends, and blank
                    // lines are skipped.
                    for (int i = 0; i < rdpLines.length; i++) {
                        while (rdpLines[i].startsWith("\r")) {
                            rdpLines[i] = rdpLines[i].substring(1);
                        }
                        while (rdpLines[i].startsWith("\n")) {
                            rdpLines[i] = rdpLines[i].substring(1);
                        }
                        while (rdpLines[i].startsWith(" ")) {
                            rdpLines[i] = rdpLines[i].substring(1);
                        }
                        while (rdpLines[i].endsWith("\n")) {
                            rdpLines[i] = rdpLines[i].substring(0, rdpLines[i].length() - 1);
                        }
                        while (rdpLines[i].endsWith("\r")) {
                            rdpLines[i] = rdpLines[i].substring(0, rdpLines[i].length() - 1);
                        }
                        while (rdpLines[i].endsWith(" ")) {
                            rdpLines[i] = rdpLines[i].substring(0, rdpLines[i].length() - 1);
                        }
                        if (rdpLines[i].length() > 0) {
                            hosts = hosts + toAsciiHost(rdpLines[i]) + ";";
                        }
                    }
                    // Every entry ends with ';', for example "host1;host2;".
                    if (hosts.length() > 1) {
                        rdpList = hosts;
                    }
                }
            }
        }
    }

    /**
     * Loads the SSL helper once per process. It returns at once if an earlier call already ran,
     * whether that call succeeded or not. On runtimes at or below 1.3 it does nothing and never
     * retries, so javaVersion must be parsed first, as main does.
     */
    static void initSsl() {
        synchronized (initLock) {
            // The flag is set before the attempt, so a failed load is never retried.
            if (!initialized) {
                initialized = true;
                if (javaVersion > 1.3) {
                    try {
                        String[] args = new String[1];

                        args[0] = "";
                        // Loaded by reflection so the class is touched only on runtimes newer than
                        // 1.3. Any failure is swallowed.
                        Class theSsl14Class = Class.
                                forName("com.selranex.socketjw.ssl14");
                        // Looks up a public static main(String[]) and calls it with one empty
                        // string argument.
                        Class[] paramTypes = new Class[1];
                        paramTypes[0] = args.getClass();
                        Method ssl14Main = theSsl14Class.
                                getMethod("main", paramTypes);
                        Object[] theParams = new Object[1];
                        theParams[0] = args;
                        ssl14Main.invoke(null, theParams);
                        // A short pause after that main returns, before the caller continues with
                        // HostCertificate.loadAll.
                        Thread.sleep(50L);
                    } catch (Throwable ex) {
                    }
                }
            }
        }
    }

    /**
     * Tests whether a TCP connection to host:port opens within 5 seconds; main uses it to find
     * free ports, since reachable means something already listens. Text from the first '/' or,
     * without one, the first '\' is dropped, so "myhost/x" probes myhost. Null, empty or path-only
     * input returns false.
     */
    public static boolean isReachable(String strHost, int intPort) {
        boolean reachable = false;
        if (strHost != null && strHost.length() > 0) {
            // Anything after the first '/' is dropped. A '\' is looked for only when there is no
            // '/'.
            int intHost = strHost.indexOf("/");
            if (intHost == -1) {
                intHost = strHost.indexOf("\\");
            }
            if (intHost >= 0) {
                strHost = strHost.substring(0, intHost);
            }
            if (strHost.length() <= 0) {
                return false;
            }
            Socket s = new Socket();
            try {
                // The connect attempt gives up after 5000 ms.
                s.connect(new InetSocketAddress(strHost, intPort), 5000);
                reachable = true;
            } catch (UnknownHostException ex) {
                reachable = false;
            } catch (IOException ex) {
                reachable = false;
            }
            if (reachable) {
                try {
                    // The socket is closed after a successful connect.
                    s.close();
                } catch (IOException ex2) {
                }
            }
        }
        return reachable;
    }

    /**
     * A path made of a single separator becomes the empty string.
     */
    private static String normalizePath(String pathString) {
        // Backslashes are stripped before slashes, so "/\x" keeps its backslash. For example,
        // "\a/b/" becomes "a\b".
        while (pathString.startsWith("\\")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.startsWith("/")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.endsWith("\\")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(0, pathString.length() - 1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.endsWith("/")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(0, pathString.length() - 1);
            } else {
                pathString = "";
                break;
            }
        }
        return BufferUtils.replace(pathString, "/", "\\");
    }

    /**
     * Converts each dot-separated label on its own. A label that the encoder changes gets the
     * "xn--" prefix, as in IDNA host names, and a trailing '-' left by the encoder is dropped
     * first.
     */
    public static String toAsciiHost(String host) {
        // Labels are encoded one by one and rejoined with dots, and the final dot added by the
        // loop is removed.
        String name = "";
        try {
            // A host without a dot is encoded as a single label.
            if (host.indexOf(".") >= 0) {
                String[] hosts = BufferUtils.split(host, '.');
                for (int i = 0; i < hosts.length; i++) {
                    String str = HttpCodec.encode(hosts[i]);
                    if (str.endsWith("-")) {
                        str = str.substring(0, str.length() - 1);
                    }
                    if (!str.equals(hosts[i])) {
                        str = "xn--" + str;
                    }
                    name = name + str + ".";
                }
                if (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }
            } else {
                String str = HttpCodec.encode(host);
                if (str.endsWith("-")) {
                    str = str.substring(0, str.length() - 1);
                }
                if (!str.equals(host)) {
                    str = "xn--" + str;
                }
                name = str;
            }
            // On an empty result or any exception, the input is returned unchanged.
            if (name.length() == 0) {
                return host;
            }
        } catch (Exception ex) {
            return host;
        }
        return name;
    }

    public static InetSocketAddress makeSocketAddress(String strHost, int ipPort) {
        InetSocketAddress s2;
        try {
            s2 = new InetSocketAddress(strHost, ipPort);
        } catch (Exception ex) {
            s2 = null;
        }
        // If the host cannot be resolved, or is null, this falls back to the wildcard address on
        // the same port. Null is returned only when that also throws, which happens for a port
        // outside 0 to 65535.
        if (s2 == null || s2.isUnresolved()) {
            try {
                s2 = new InetSocketAddress(ipPort);
            } catch (Exception ex1) {
                s2 = null;
            }
        }
        return s2;
    }

    /**
     * Registers the helper web server at secondaryHost:secondaryPort under a path taken from the
     * cgi_balance system property, so it must run after those fields are set. Any exception is
     * swallowed.
     */
    private static void registerCgiBalance() {
        String strHost = secondaryHost;
        int ipPort = secondaryPort;
        String strCgi;
        try {
            if ((strCgi = System.getProperty("cgi_balance")) != null && strCgi.length() > 0) {
                // Leading and trailing slashes and backslashes are removed first. A value made of
                // one such character becomes empty.
                while (strCgi.startsWith("/") || strCgi.startsWith("\\")) {
                    if (strCgi.length() > 1) {
                        strCgi = strCgi.substring(1);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                while (strCgi.endsWith("/") || strCgi.endsWith("\\")) {
                    if (strCgi.length() > 1) {
                        strCgi = strCgi.substring(0, strCgi.length() - 1);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                // Leading "~~" pairs are removed after the slashes, so "/~~app/" becomes "app" and
                // is stored under the key "localhost/~~app".
                while (strCgi.startsWith("~~")) {
                    if (strCgi.length() > 2) {
                        strCgi = strCgi.substring(2);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                if (strCgi.length() > 0) {
                    // Each value is {host String, int[]{port}}. The first registration for a key
                    // wins, and an existing entry is never replaced.
                    synchronized (balanceMap) {
                        Object[] bHosts = new Object[2];
                        bHosts[0] = strHost;
                        int[] bPorts = new int[1];
                        bPorts[0] = ipPort;
                        bHosts[1] = bPorts;
                        if (balanceMap.get("localhost/~~" + strCgi) == null) {
                            balanceMap.put("localhost/~~" + strCgi, bHosts);
                            // Right after the put this finds the entry, so balanced becomes true
                            // and the registration is logged.
                            if (balanceMap.get("localhost/~~" + strCgi) != null) {
                                balanced = !balanceMap.isEmpty();
                                Logger.log("Internal webserver direct balanced via: /~~" + strCgi + " >> " + strHost + ":" + ipPort);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Repeats main's ServiceRunner start and cgi_balance registration. registerCgiBalance ignores
     * a key that is already present.
     */
    public static void startBalancing() {
        (new ServiceRunner()).run();
        registerCgiBalance();
    }

    /**
     * Runs PrinterChecker on the calling thread, whereas main starts it on a thread of its own.
     */
    public static void startWorker() {
        (new PrinterChecker()).run();
    }

    /**
     * Parses a ';'-separated printer list into {name, type} pairs after trimming spaces from the
     * whole string. The array that collects results holds 1000 entries, so more than 1000 accepted
     * printers would throw.
     */
    public static Object[] parseCustomPrinters(String strPrinters) {
        String stringJoin = "";
        int intIndex;
        int intCount = 0;
        String[] stringParts;
        Object[] objReturn = new Object[1000];
        while (strPrinters.startsWith(" ")) {
            if (strPrinters.length() > 1) {
                strPrinters = strPrinters.substring(1);
            } else {
                strPrinters = "";
                break;
            }
        }
        while (strPrinters.endsWith(" ")) {
            if (strPrinters.length() > 1) {
                strPrinters = strPrinters.substring(0, strPrinters.length() - 1);
            } else {
                strPrinters = "";
                break;
            }
        }
        if (strPrinters.length() > 0) {
            // Only the whole string is trimmed, not each entry. For example, "pcl6:Office Printer;
            // Lab XPS" yields ("Office Printer", "pcl6") and (" Lab XPS", "xps"), the second
            // keeping its leading space.
            stringParts = strPrinters.split(";");
            for (int stringIndex = 0; stringIndex < stringParts.length; stringIndex++) {
                // Entries of four characters or fewer, such as "abcd", are skipped entirely.
                if (stringParts[stringIndex].length() > 4) {
                    String strTypeName = "PDF";
                    // A type prefix counts only if its colon falls within the first five
                    // characters, so prefixes of up to four letters such as "pdf:" or "pcl6:"
                    // work. A colon later in a printer name is left alone. The substring is in
                    // range because of the length check above.
                    if ((intIndex = stringParts[stringIndex].substring(0, 5).indexOf(":")) >= 0) {
                        // "xps:Lab Printer" gives type "xps" and name "Lab Printer". "abcd:"
                        // leaves an empty name, which the check below skips.
                        strTypeName = stringParts[stringIndex].substring(0, intIndex);
                        stringParts[stringIndex] = stringParts[stringIndex].substring(intIndex + 1);
                    } else {
                        // With no prefix, the type is guessed from the name in this order: " XPS",
                        // then " PCL 6" or " PCL6", then " PS" or "MS Publisher ". Anything else
                        // stays PDF.
                        if (stringParts[stringIndex].indexOf(" XPS") >= 0) {
                            strTypeName = "XPS";
                        } else {
                            if (stringParts[stringIndex].indexOf(" PCL 6") >= 0
                                    || stringParts[stringIndex].indexOf(" PCL6") >= 0) {
                                strTypeName = "PCL6";
                            } else {
                                // " PS" matches any word starting with PS after a space, so "Lab
                                // PSA" is also typed PS.
                                if (stringParts[stringIndex].indexOf(" PS") >= 0) {
                                    strTypeName = "PS";
                                } else {
                                    if (stringParts[stringIndex].indexOf("MS Publisher ") >= 0) {
                                        strTypeName = "PS";
                                    }
                                }
                            }
                        }
                    }
                    if (stringParts[stringIndex].length() > 0) {
                        // Type names are compared in lower case, so "PDF:" and "pdf:" mean the
                        // same type.
                        strTypeName = strTypeName.toLowerCase();
                        // An entry is kept only if its type has a backing setting: xps needs
                        // folder, pcl6 needs pcl6Printer and ps needs label. PDF is always kept.
                        // Unknown prefixed types are dropped.
                        if ((strTypeName.equals("xps") && folder.length() > 0)
                                || (strTypeName.equals("pcl6") && pcl6Printer.length() > 0)
                                || (strTypeName.equals("ps") && label.length() > 0)
                                || strTypeName.equals("pdf")) {
                            String[] printerPair = new String[2];
                            printerPair[0] = stringParts[stringIndex];
                            printerPair[1] = strTypeName;
                            objReturn[intCount++] = printerPair;
                            // stringJoin only feeds the log line.
                            stringJoin = stringJoin + strTypeName + ":" + stringParts[stringIndex] + "; ";
                        }
                    }
                }
            }
        }
        // Returns null rather than an empty array when nothing qualified. Otherwise it returns
        // exactly intCount String[]{name, lowercase type} pairs.
        if (intCount > 0) {
            Object[] printers = new Object[intCount];
            for (intIndex = 0; intIndex < intCount; intIndex++) {
                printers[intIndex] = objReturn[intIndex];
            }
            Logger.log("Custom printers: " + stringJoin);
            objReturn = printers;
        } else {
            objReturn = null;
        }
        return objReturn;
    }

    /**
     * Deletes plain files in the printer folder under the base folder whose last modification is
     * more than 40 days old. Deletion failures are ignored.
     */
    private static void cleanOldPrinterFiles() {
        String directory = getBaseDir() + "printer" + System.getProperty("file.separator");
        File dir = new File(directory);

        long now = System.currentTimeMillis();

        if (dir.exists() && dir.isDirectory()) {
            String[] list = dir.list();
            // Files older than 40 days are removed. That is 40 * 86400 = 3,456,000 seconds of age,
            // measured from lastModified. Subdirectories are skipped.
            final long iDays = 40L; // Days
            if (list != null) {
                String fileSep = System.getProperty("file.separator");
                for (int i = 0; i < list.length; i++) {
                    File f = new File(directory + fileSep + list[i]);
                    if (f.exists() && !f.isDirectory()) {
                        long age = (now - f.lastModified()) / 1000L;
                        if (age > iDays * 24L * 60L * 60L) {
                            try {
                                f.delete();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless userDir is non-empty. Its value is not otherwise used.
     */
    public static void cleanPrintDirs(String separator, String userDir) {
        if (userDir != null && userDir.length() > 0) {
            boolean recurse = true;
            File f;

            // With wwwroot, userDirTailPrefix points into the web subfolder: for installDir
            // C:\srv\app and prefix "web\" this is C:\srv\app\web\print5. Without wwwroot the
            // prefix is empty, and the folder sits directly in installDir.
            f = new File(installDir + separator + userDirTailPrefix + "print5");
            if (f.exists()) {
                RequestTracker.deleteDirectory(f, recurse);
            }

            // Unlike print5, this directory is cleared with recurse set to false.
            f = new File(installDir + separator + userDirTailPrefix + "prints");
            if (f.exists()) {
                RequestTracker.deleteDirectory(f, false);
            }

            String downloadsDir = installDir + separator + userDirTailPrefix + "downloads";
            try {
                f = new File(downloadsDir);
                if (f.exists()) {
                    // Every plain file is removed, and every subdirectory except "shared". If the
                    // listing or a deletion throws, the catch ends the sweep.
                    String[] fileList = f.list();
                    // f.list returns null when the path is not a readable folder. The resulting
                    // exception lands in the catch and ends the sweep.
                    for (int i = 0; i < fileList.length; i++) {
                        File fi = new File(f, fileList[i]);
                        if (fi.isDirectory()) {
                            if (!fileList[i].equals("shared")) {
                                RequestTracker.deleteDirectory(fi, recurse);
                            }
                        } else {
                            fi.delete();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
