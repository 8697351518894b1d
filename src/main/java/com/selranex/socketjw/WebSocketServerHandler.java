package com.selranex.socketjw;

import com.Logger;
import com.enzip;

import com.selranex.socketjw.codec.Base64Codec;

import app.net.tls.KeyboardLayout;
import app.net.tls.LayoutCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;
import org.town.penc;

/**
 * Two attachment slots are used per channel: the handler context attachment holds a ClientSession
 * subtype (or a HelperBase marker once this handler has been retired from the pipeline), and the
 * channel attachment holds an HttpRequest, a FlowControl or an AttachmentWrapper. Code that reads
 * either slot checks the type first, because any of these can be present depending on how far the
 * request has progressed.
 */
public class WebSocketServerHandler extends SimpleChannelUpstreamHandler {
	static Object sharedLock = new Object();
    protected static Object updateLock = new Object();
    /**
     * One penc per available processor, each built with the argument 2 in the static block;
     * nextWorkerIndex hands out indexes into this array in turn.
     */
    public static penc[] workerPool = null;
	/**
	 * Round-robin cursor into workerPool, only read and advanced under workerLock, so it always
	 * stays in the range 0 to coreCount minus one.
	 */
	private static volatile int nextWorker = 0;
    /**
     * Replaced in the static block by the JVM's processor count; it sizes workerPool, bounds the
     * round-robin cursor and feeds the concurrency level chosen in initialize.
     */
    public static int coreCount = 1;
    /**
     * Registry that removeSession hands persistent sessions back to; set to a
     * DefaultSessionRegistry in the static block.
     */
    static SessionRegistry sessionRegistry;
    /**
     * Period in milliseconds for the session cleanup and timeout tasks scheduled in initialize;
     * set to 8000 in the static block.
     */
    private static long cleanupPeriod;
    /**
     * Length of "/" + base name + "/", for example 5 when the base name is "abc"; recomputed by
     * setBasePath together with the path strings.
     */
    protected static int basePathLength;
    /**
     * Each path below is "/" + base name + "/" + a suffix; the ZIP, COOKIE and AUTH variants end
     * in a slash. routeRequest matches several of them with indexOf or contains, so they are found
     * anywhere in the URI, not only at its start.
     */
    protected static String cliPath;
    protected static String silPath;
    protected static String jwnPath;
    protected static String jwgPath;
    protected static String subPath;
    protected static String zipPath;
    protected static String lpwPath;
    protected static String imagePath;
    protected static String cookiePath;
    protected static String authPath;
    private static String compatPath;
    private static String curPatPath;
    protected static String uploadPath;
    protected static String listPath;
    /**
     * The websocket, flashsocket and xhr-polling paths come in two sets: these use the plain base
     * name and the alt ones below use the comma variant of the name.
     */
    protected static String websocketPath;
    public static String flashsocketPath;
    private static String xhrPollingPath;
    /**
     * Built from the comma variant of the name; routeRequest sends URIs containing the alt
     * xhr-polling path to the HttpStreamSession maps instead of the LongPollSession map.
     */
    protected static String altWebsocketPath;
    protected static String altFlashsocketPath;
    private static String altXhrPollingPath;
    /**
     * Concatenated JavaScript calls, one W.setPreloadMenu call per PNG found in the imgs and
     * imgs/des folders, each carrying the image's Base64 bytes and its width and height; filled
     * once by initialize.
     */
    public static String preloadMenuScript;
    /**
     * Same form as preloadMenuScript, but only for PNGs under imgs/key.
     */
    public static String keyPreloadScript;
    /**
     * Besides holding layouts by code, this map doubles as the marker that initialize already ran:
     * a non-null value makes later calls return at once.
     */
    public static ConcurrentHashMap<String, KeyboardLayout> languages;
    /**
     * Like the other maps from here to sessionsByHandle, null until initialize creates it, so any
     * access before that call fails.
     */
    public static ConcurrentHashMap<String, FileUtils> handlersByName;
    /**
     * Maps a session object back to a string id, the reverse direction of the key-based maps
     * below.
     */
    public static ConcurrentHashMap<ClientSession, String> sessionIds;
    public static ConcurrentHashMap<String, Integer> connectionCounts;
    /**
     * Keyed by session key; removeSession drops the entry once, guarded by the session's removed
     * flag.
     */
    public static ConcurrentHashMap<String, WebSocketSessionHandler> webSocketSessions;
    /**
     * Keyed by the id a client sends in a "uniqueid" text frame before it has a session;
     * messageReceived looks it up to attach the frame's context.
     */
    public static ConcurrentHashMap<String, WebSocketClientSession> jwebsockifySessions;
    /**
     * Keyed by the session key parsed from the xhr-polling path; routeRequest reads it for
     * polling, COMPAT and CURPAT requests.
     */
    public static ConcurrentHashMap<String, LongPollSession> pollingSessions;
    /**
     * HttpStreamSession by key, used for the alt xhr-polling path; pollingJwByHandle holds the
     * same sessions by handle, and removeSession removes a session from both.
     */
    public static ConcurrentHashMap<String, HttpStreamSession> pollingJwByKey;
    public static ConcurrentHashMap<String, HttpStreamSession> pollingJwByHandle;
    /**
     * Sessions by handle; removeSession removes WebSocketSessionHandler and LongPollSession
     * entries here before removing them from their key maps.
     */
    public static ConcurrentHashMap<String, ClientSession> sessionsByHandle;
    /**
     * Three timers created together in initialize, each with its own thread; tasks on the same
     * Timer run one after another, never in parallel.
     */
    private static Timer cleanupTimer;
    private static Timer maintenanceTimer;
    private static Timer keepAliveTimer;
    /**
     * Last id handed out by nextRequestId; only changed under requestIdLock.
     */
    private static volatile int requestCounter;
    private static final Object requestIdLock;
    private static final Object initLock;
    private volatile int state = 0;
    private static final Object workerLock;
    private static final Object pathLock;
    /**
     * Text log of files rewritten by writeFileStream, started with a server version header on the
     * first successful write.
     */
    private static String updateLog;
    /**
     * Version stamp read from the jwweb.core.js copy on disk when it differs from this server's
     * stamp; empty otherwise, and then left out of updateLog.
     */
    private static String updatingVersion;
    private static final Object removeLock;

    static {
        // Runs once when the class loads, so the worker pool and path strings exist before any
        // instance handles a message.
        coreCount = Runtime.getRuntime().availableProcessors();
        workerPool = new penc[coreCount];
        Logger.log("Available cores: " + coreCount);
        for (int i = 0; i < coreCount; i++) {
            // Every worker gets the same argument; the pool size is fixed here and never changes
            // later.
            workerPool[i] = new penc(2);
        }
        cleanupPeriod = 8000L;
        // The paths start out built from socketIoName; setBasePath can later replace them all with
        // another name.
        basePathLength = ("/" + NSIOServer.socketIoName + "/").length();
        cliPath = "/" + NSIOServer.socketIoName + "/CLI";
        silPath = "/" + NSIOServer.socketIoName + "/SIL";
        jwnPath = "/" + NSIOServer.socketIoName + "/JWN";
        jwgPath = "/" + NSIOServer.socketIoName + "/JWG";
        subPath = "/" + NSIOServer.socketIoName + "/SUB";
        zipPath = "/" + NSIOServer.socketIoName + "/ZIP/";
        lpwPath = "/" + NSIOServer.socketIoName + "/LPW";
        imagePath = "/" + NSIOServer.socketIoName + "/IMAGE";
        cookiePath = "/" + NSIOServer.socketIoName + "/COOKIE/";
        authPath = "/" + NSIOServer.socketIoName + "/AUTH/";
        compatPath = "/" + NSIOServer.socketIoName + "/COMPAT";
        curPatPath = "/" + NSIOServer.socketIoName + "/CURPAT";
        uploadPath = "/" + NSIOServer.socketIoName + "/upload";
        listPath = "/" + NSIOServer.socketIoName + "/list";
        websocketPath = "/" + NSIOServer.socketIoName + "/websocket";
        flashsocketPath = "/" + NSIOServer.socketIoName + "/flashsocket";
        xhrPollingPath = "/" + NSIOServer.socketIoName + "/xhr-polling";
        // At load time the alt paths use socketIoCommaName, while setBasePath rebuilds them from
        // socketPathWithComma instead of its argument.
        altWebsocketPath = "/" + NSIOServer.socketIoCommaName + "/websocket";
        altFlashsocketPath = "/" + NSIOServer.socketIoCommaName + "/flashsocket";
        altXhrPollingPath = "/" + NSIOServer.socketIoCommaName + "/xhr-polling";
        preloadMenuScript = "";
        keyPreloadScript = "";
        // Starting at 150 means the first id returned by nextRequestId is "151".
        requestCounter = 150;
        requestIdLock = new Object();
        initLock = new Object();
        workerLock = new Object();
        pathLock = new Object();
        sessionRegistry = new DefaultSessionRegistry();
        updateLog = "";
        updatingVersion = "";
        removeLock = new Object();
    }

    /**
     * Returns the next id as a decimal string. Example: after load the first call returns "151";
     * once the counter passes 2147483000 it is reset to 150 before the increment, so the call
     * returns "151" again and the int never overflows.
     */
    public static String nextRequestId() {
      synchronized(requestIdLock) {
        if (requestCounter > 2147483000) {
            requestCounter = 150;
        }
        requestCounter++;
        return requestCounter+"";
      }
    }
	
	public static int nextWorkerIndex() {
      synchronized(workerLock) {
        // The current index is returned and the cursor then advanced, so with coreCount 4
        // successive calls yield 0, 1, 2, 3, 0, 1.
        int idx = nextWorker;
        nextWorker++;
        if (nextWorker == coreCount) {
            nextWorker = 0;
        }
        return idx;
      }
	}

    /**
     * Splits on runs of space characters. Example: "  a  b c" loses its leading spaces, counts two
     * space runs that follow text, makes three slots and fills them with "a", "b" and "c". A
     * trailing space still counts a run, so "a " yields "a" and an empty last element.
     */
    public static String[] splitTokens(String base, char delimiter) {

        // Get rid of initial space delimiters
        while (base.charAt(0) == ' ') {
            base = base.substring(1);
        }

        int index = 0;
        int len = base.length();
        // Determine region count required
        int regionCount = 0;

        // A region boundary is counted only at a space whose previous character is not a space, so
        // a run of several spaces adds one boundary.
        for (int i = 0; i < len; i++) {
            if (base.charAt(i) == ' ') {
                if (i != 0 && base.charAt(i - 1) != ' ') {
                    regionCount++;
                }
            }
        }

        String[] c;
        // There is always one more region than counted boundaries, even when no space follows any
        // text.
        int regionNumber = regionCount + 1;
        c = new String[regionNumber];

        // Every slot starts as "" so that the += below appends characters instead of producing the
        // text "null".
        for (int n = 0; n < c.length; n++) {
            if (c[n] == null) {
                c[n] = "";
            }
        }

        int d = c.length;

        for (int i = 0; i < len; i++) {
            char ch = base.charAt(i);
            if (ch != ' ') {
                c[index] += base.charAt(i);
            } else if (i + 1 != len && base.charAt(i + 1) != ' ') {
                // The index moves only at the last space of a run, when the next character is
                // text, so runs of spaces never create empty slots in the middle.
                index++;
                // Guards against stepping past the last slot; with the counting above the index
                // stays within the array.
                if (index == d) {
                    break;
                }
            }
        }

        return c;
    }

    /**
     * Rebuilds every path string from the new name under pathLock. The three alt paths ignore the
     * argument and take NSIOServer.socketPathWithComma, so that field must already hold the wanted
     * comma name.
     */
    public static void setBasePath(String path) {
        synchronized (pathLock) {
            basePathLength = ("/" + path + "/").length();
            cliPath = "/" + path + "/CLI";
            silPath = "/" + path + "/SIL";
            jwnPath = "/" + path + "/JWN";
            jwgPath = "/" + path + "/JWG";
            subPath = "/" + path + "/SUB";
            zipPath = "/" + path + "/ZIP/";
            lpwPath = "/" + path + "/LPW";
            imagePath = "/" + path + "/IMAGE";
            cookiePath = "/" + path + "/COOKIE/";
            authPath = "/" + path + "/AUTH/";
            compatPath = "/" + path + "/COMPAT";
            curPatPath = "/" + path + "/CURPAT";
            uploadPath = "/" + path + "/upload";
            listPath = "/" + path + "/list";
            
            xhrPollingPath = "/" + path + "/xhr-polling";
            websocketPath = "/" + path + "/websocket";
            flashsocketPath = "/" + path + "/flashsocket";
            
            altXhrPollingPath = "/" + NSIOServer.socketPathWithComma + "/xhr-polling";
            altWebsocketPath = "/" + NSIOServer.socketPathWithComma + "/websocket";
            altFlashsocketPath = "/" + NSIOServer.socketPathWithComma + "/flashsocket";
        }
    }

    /**
     * Reads the whole file into an array sized from file.length(); when the file cannot be opened
     * the error is logged and null is returned.
     */
    private static byte[] readFileBytes(File file) {
        byte[] modifiedBytes = null;
        try {
            FileInputStream stream = new FileInputStream(file);
            // The cast limits the buffer to files shorter than 2 GiB; the images read through here
            // are small.
            modifiedBytes = new byte[(int) file.length()];
            stream.read(modifiedBytes);
            stream.close();

        } catch (Exception exc) {
            Logger.log("Error file: " + exc.getMessage());
        }
        return modifiedBytes;
    }

    /**
     * Runs an RdpStarter on its own thread so the caller is not blocked; a failure to create or
     * start the thread is only logged.
     */
    protected static void startNewRdp(ClientSession sesh, String[] args, String conLoc) {
        Thread t = null;
        try {
            RdpStarter rdps = new RdpStarter(sesh, args, conLoc);
            t = new Thread(rdps, "developer@mail.example startNewRdp Thread");
            // The thread gets the highest scheduling priority the JVM offers.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } catch (Throwable errt) {
            Logger.log("Thread error: " + errt.getMessage());
        }
    }

    /**
     * Guarded by initLock so that concurrent callers wait for one run to finish and then return.
     * The steps run in order: create maps, start timers, copy resources out of the jar when
     * running from one, write alllang.js, write jws.js, split images, then build the preload
     * scripts from the PNG folders.
     */
    public static void initialize() {
      synchronized(initLock) {
        // languages is created by the first run, so any later call stops here and never restarts
        // timers or rewrites files.
        if (languages != null && languages instanceof ConcurrentHashMap) {
            return;
        }
        // Concurrency level is the core count minus two but never below 4: 8 cores give 6, while 2
        // or 4 cores give 4.
        int sharedConcurr = coreCount - 2;
        if (sharedConcurr < 4) {
            sharedConcurr = 4;
        }
        int concurrencyLevel = sharedConcurr;
        // Each large map is presized so that early growth does not trigger resizing;
        // handlersByName and sessionIds use the defaults.
        languages = new ConcurrentHashMap<String, KeyboardLayout>(200, 0.75f, concurrencyLevel);
        handlersByName = new ConcurrentHashMap<String, FileUtils>();
        sessionIds = new ConcurrentHashMap<ClientSession, String>();
        connectionCounts = new ConcurrentHashMap<String, Integer>(1000, 0.75f, concurrencyLevel);
        sessionsByHandle = new ConcurrentHashMap<String, ClientSession>(2000, 0.75f, concurrencyLevel);
        webSocketSessions = new ConcurrentHashMap<String, WebSocketSessionHandler>(1000, 0.75f, concurrencyLevel);
        jwebsockifySessions = new ConcurrentHashMap<String, WebSocketClientSession>(1000, 0.75f, concurrencyLevel);
        pollingSessions = new ConcurrentHashMap<String, LongPollSession>(1000, 0.75f, concurrencyLevel);
        
        pollingJwByKey = new ConcurrentHashMap<String, HttpStreamSession>(1000, 0.75f, concurrencyLevel);
        pollingJwByHandle = new ConcurrentHashMap<String, HttpStreamSession>(1000, 0.75f, concurrencyLevel);
        
        // Both cleanup tasks first run after one second and then every cleanupPeriod milliseconds
        // on the same timer thread.
        cleanupTimer = new Timer();
        cleanupTimer.schedule(new SessionCleanupTask(), 1000, cleanupPeriod);
        cleanupTimer.schedule(new SessionTimeoutTask(), 1000, cleanupPeriod);
        // Ping and polling cleanup tasks share a second timer and run every 5 seconds after a
        // one-second delay.
        maintenanceTimer = new Timer();
        maintenanceTimer.schedule(new PingTask(), 1000, 5000);
        maintenanceTimer.schedule(new PollingCleanupTask(), 1000, 5000);
        
        // The keep-alive task first runs after 20 seconds and then every 20 seconds on its own
        // timer.
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new KeepAliveTask(), 20000, 20000);

        // LayoutCache is loaded here and again after the jar scan, before its cache is read for
        // each layout code.
        LayoutCache.load();
        String fileSep = System.getProperty("file.separator");
        String nameStr = WebSocketServerHandler.class.getName().replace(".", "/");
        nameStr += ".class";
        // Looks up this class's own .class file to learn whether the code runs from a jar or from
        // a directory.
        URL url = WebSocketServerHandler.class.getClassLoader().getResource(nameStr);
        String keyStr = "keymaps/locales/";
        String verStr = "software/";
        int verLength = verStr.length();
        String path = NSIOServer.getUserDir() + fileSep + NSIOServer.webFolder + fileSep;
        // Collapses doubled separators left when the user dir or web folder already ends in one,
        // for example "/srv//web/" becomes "/srv/web/" on a system whose separator is "/".
        path = BufferUtils.replace(path, "//", fileSep);
        path = BufferUtils.replace(path, "\\\\", fileSep);
        // Resource extraction, the language list and alllang.js only happen when the class was
        // loaded from a jar; other runs skip straight to jws.js and the images.
        if (url.getProtocol().equals("jar")) {
            // A jar URL path looks like "file:/opt/app.jar!/com/..."; dropping five characters
            // removes "file:" and cutting at "!" leaves "/opt/app.jar". The result is URL-decoded
            // so that, for example, %20 becomes a space.
            String jarName = url.getPath().substring(5, url.getPath().indexOf("!"));
            JarFile jf = null;
            try {
                // Any failure to open the jar leaves jf null, which skips all jar work below
                // without an error.
                jf = new JarFile(URLDecoder.decode(jarName, "UTF-8"));
            } catch (Exception exc) {
            }

            if (jf != null) {
                Enumeration entries = jf.entries();
                Set<String> langList = new HashSet<String>();
                Set<String> verList = new HashSet<String>();
                while (entries.hasMoreElements()) {
                    JarEntry je = (JarEntry) entries.nextElement();
                    String fileStr = je.getName();
                    // Directory entries are skipped. "keymaps/locales/de.klc" yields "de.klc", and
                    // "keymaps/locales/fr/a.txt" yields only its first segment "fr"; the set
                    // removes duplicates.
                    if (fileStr.startsWith(keyStr) && !fileStr.endsWith("/")) {
                        String keyCode = fileStr.substring(keyStr.length());
                        int slPos = keyCode.indexOf("/");
                        if (slPos >= 0) {
                            keyCode = keyCode.substring(0, slPos);
                        }
                        langList.add(keyCode);
                    } else if (fileStr.startsWith(verStr) && !fileStr.endsWith("/")) {
                        try {
                            fileStr = fileStr.substring(verLength);
                            if (fileStr.length() > 0) {
                                verList.add(fileStr);
                            }
                        } catch (Exception evx) {
                        }
                    }
                }
                // Reloaded before LayoutCache.cache is read for each language below.
                LayoutCache.load();
                HashMap<String, String> langHash = new HashMap<String, String>();
                String[] arrayList = langList.toArray(new String[langList.size()]);
                Arrays.sort(arrayList);
                String langCode = null;
                // Codes are walked in sorted order; only names ending in ".klc" count, so "de.klc"
                // becomes "de" and a folder-only name such as "fr" is ignored.
                for (int t = 0; t < arrayList.length; t++) {
                    langCode = arrayList[t];
                    if (langCode.endsWith(".klc")) {
                        langCode = langCode.substring(0, langCode.length() - 4);
                        // Codes already present in languages are skipped, so they get no entry in
                        // alllang.js either.
                        if (languages.containsKey(langCode)) {
                            continue;
                        }
                        KeyboardLayout layout = new KeyboardLayout(langCode);
                        Long grabbedDate = null;
                        // The cache is keyed by the code the layout reports, which is also the key
                        // written to alllang.js; a missing cache date means no entry.
                        String bCode = layout.getCode();
                        try {
                            grabbedDate = LayoutCache.cache.get(bCode);
                            if (grabbedDate != null) {
                                long dateGrab = grabbedDate.longValue();
                                langHash.put(bCode, dateGrab + "");
                            }
                        } catch (Exception itx) {
                        }
                    }
                }
                // Starts as true, meaning every resource file is rewritten, unless the version
                // check below finds that the disk copy already carries this server's stamp.
                boolean serverUpdate = true;
                String versionStampFound = "";
                arrayList = verList.toArray(new String[verList.size()]);
                Arrays.sort(arrayList);
                // Only the first entry in sorted order that ends with "jwweb.core.js" is examined:
                // other entries are skipped and the unconditional break ends the loop after that
                // one.
                for (int t = 0; t < arrayList.length; t++) {
                    if (!arrayList[t].endsWith("jwweb.core.js")) {
                        continue;
                    }
                    // Reads the copy already on disk under the web folder, not the jar resource;
                    // an empty result leaves serverUpdate true.
                    String content1 = BufferUtils.readFile(path+BufferUtils.replace(arrayList[t], "/", fileSep));
                    if (content1.length() > 0) {
                        String check = "var myver";
                        String content2 = content1;
                        // Only the first 100 characters are searched for the stamp, first as "var
                        // myver" and then as "W.myver".
                        if (content1.length() > 100) {
                            content2 = content1.substring(0, 100);
                        }
                        int ps = content2.indexOf(check);
                        if (ps == -1) {
                            ps = content2.indexOf("W.myver");
                        }
                        if (ps >= 0) {
                            // Leading spaces, '=' and quotes are stripped, so text after the
                            // marker such as ` = 'STAMP';` becomes `STAMP';`.
                            content2 = content1.substring(ps + check.length());
                            while (content2.startsWith(" ") || content2.startsWith("=") || 
                                    content2.startsWith("\"") || content2.startsWith("'")) {
                                content2 = content2.substring(1);
                            }
                            // A disk copy starting with this server's own stamp turns off the full
                            // rewrite; any other stamp is recorded as updatingVersion and every
                            // resource is rewritten.
                            if (!content2.startsWith("v5.72")) {
                                int endPos = 10;
                                if (content2.length() < 10) {
                                    endPos = content2.length();
                                }
                                // At most 10 characters are taken, cut at the first ';' and
                                // stripped of trailing spaces and quotes, so `STAMP';` becomes
                                // STAMP.
                                versionStampFound = content2.substring(0, endPos);
                                int semiPos = versionStampFound.indexOf(";");
                                if (semiPos >= 0) {
                                    versionStampFound = versionStampFound.substring(0, semiPos);
                                }
                                while (versionStampFound.endsWith(" ") || versionStampFound.endsWith("\"") || 
                                        versionStampFound.endsWith("'") || versionStampFound.endsWith(" ")) {
                                    versionStampFound = versionStampFound.substring(0, versionStampFound.length() - 1);
                                }
                                updatingVersion = versionStampFound;
                            } else {
                                serverUpdate = false;
                            }
                        }
                    }
                    // Stops after the first matching file whatever the outcome, even when no stamp
                    // was found in it.
                    break;
                }
                // Every software entry is checked in turn against its path under the web folder.
                for (int t = 0; t < arrayList.length; t++) {
                    boolean failFound = false;
                    File tfile = null;
                    String resFileStr = path + BufferUtils.replace(arrayList[t], "/", fileSep);
                    tfile = new File(resFileStr);
                    long tLength = tfile.length();
                    long gLength = 0;
                    // Without a full rewrite, only the listed well-known files that already exist
                    // are compared by size with the jar resource.
                    if (!serverUpdate && tfile.exists() && (arrayList[t].equals("html5.html") || 
                            arrayList[t].equals("language.html") || arrayList[t].endsWith("/server.au3") || 
                            arrayList[t].endsWith("/client.au3") || arrayList[t].endsWith("/faq.html") || 
                            arrayList[t].endsWith("/help.html") || arrayList[t].endsWith("/jquery.js") || 
                            arrayList[t].endsWith("/jwweb.core.js") || arrayList[t].endsWith("/stop.png")
                            || arrayList[t].endsWith("/socket.io.js"))) {
                        // A resource size of 0 means the resource was not readable, and then no
                        // mismatch is reported, so an unreadable resource never forces a rewrite.
                        gLength = getResourceSize(verStr + arrayList[t]);
                        if (gLength > 0 && gLength != tLength) {
                            failFound = true;
                            Logger.log(arrayList[t] + " file mismatch " + gLength + "<>" + tLength);
                        }
                    }
                    // A file is written when a full rewrite is on, when it is missing or when its
                    // size differs; the parent directory is created first so the write can
                    // succeed.
                    if (serverUpdate || !tfile.exists() || failFound) {
                        int lastSlash = resFileStr.lastIndexOf(fileSep);
                        if (lastSlash >= 0) {
                            String newDir = resFileStr.substring(0, lastSlash);
                            if (newDir.length() > 0) {
                                NSIOServer.ensureDirectory(newDir);
                            }
                        }
                        // A null stream means the resource was missing or unreadable, and that
                        // file is then skipped.
                        ByteArrayOutputStream tstream = readResource(verStr + arrayList[t]);
                        if (tstream != null) {
                            // The write is tried up to three times: attempts at x = 0, 1 and 2,
                            // stopping on the first success. Each attempt writes the full buffered
                            // content again.
                            for (int x = 0; !writeFileStream(resFileStr, tstream, true) && x < 2; x++) {
                            }
                        }
                    }
                }
                try {
                    // TreeMap orders the codes. Example: de with date 123 and fr with 456 give
                    // "var ALL_LANGUAGES = [ [ 'de', '123' ], [ 'fr', '456' ] ];"; an empty map
                    // gives "var ALL_LANGUAGES = [  ];".
                    Map<String, String> sortedMap = new TreeMap<String, String>(langHash);
                    String totalLangs = "var ALL_LANGUAGES = [ ";
                    for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
                        totalLangs += "[ '" + entry.getKey() + "', '" + entry.getValue() + "' ], ";
                    }
                    // Removes the separator left after the last entry; nothing is removed when
                    // there were no entries.
                    if (totalLangs.endsWith(", ")) {
                        totalLangs = totalLangs.substring(0, totalLangs.length() - 2);
                    }
                    totalLangs += " ];";
                    byte[] langBytes = null;
                    // Written as UTF-8 into html5/alllang.js, replacing any older copy; any
                    // failure here is ignored.
                    langBytes = totalLangs.getBytes("UTF-8");
                    writeFileBytes(path + "html5" + fileSep + "alllang.js", langBytes, true);
                } catch (Exception exc) {
                }
            }
        }
        
        // When enzip.text() is non-empty and enzip.buffer is set, the buffer's backing array is
        // written to html5/jws.js with up to three attempts.
        if (enzip.text().length() > 0) {
            if (enzip.buffer != null) {
                for (int x = 0; !writeFileBytes(path+"html5"+fileSep+"jws.js", enzip.buffer.array(), true) && x < 2; x++) {
                }
            }
        }
        
        // The imgs folder under html5 in the web folder; the key and des subfolders are read later
        // from the same base.
        String imageDir = NSIOServer.getUserDir() + System.getProperty("file.separator") + NSIOServer.webFolder + System.getProperty("file.separator") + "html5" + System.getProperty("file.separator") + "imgs";

        // Split images.
        NSIOServer.frameImages[0] = NSIOServer.splitImage("nicemouse.png", imageDir + System.getProperty("file.separator") + "key", "parts", false);
        // The two frameImages slots are filled from splitImage calls on two PNG names, with the
        // key subfolder and "parts" passed as arguments.
        NSIOServer.frameImages[1] = NSIOServer.splitImage("nicemouse_e.png", imageDir + System.getProperty("file.separator") + "key", "parts", false);

        File dfile = new File(imageDir);
        // Each .png in the folder adds one W.setPreloadMenu call. Example: "menu.png" of 32 by 16
        // pixels adds W.setPreloadMenu('html5/imgs/menu','<Base64 bytes>','32','16'); with the
        // ".png" suffix removed.
        if (dfile.exists() && dfile.isDirectory()) {
            String[] flist = dfile.list();
            if (flist != null) {
                String sept = System.getProperty("file.separator");
                for (int t = 0; t < flist.length; t++) {
                    if (flist[t].endsWith(".png")) {
                        File fx = new File(imageDir + sept + flist[t]);
                        int iwidth = 0;
                        int iheight = 0;
                        try {
                            // When the image cannot be decoded the dimensions stay 0 by 0, but the
                            // file bytes are still encoded and added.
                            BufferedImage bimg = ImageIO.read(fx);
                            iwidth = bimg.getWidth();
                            iheight = bimg.getHeight();
                        } catch (Exception ex) {
                        }
                        byte[] modifiedBytes = readFileBytes(fx);
                        String encoded = Base64Codec.encode(modifiedBytes);
                        // Removes the four-character ".png" suffix, which the endsWith check above
                        // guarantees is present.
                        flist[t] = flist[t].substring(0, flist[t].length() - 4);
                        preloadMenuScript += "W.setPreloadMenu('html5/imgs/" + flist[t] + "','" + encoded + "','"
                                + iwidth + "','" + iheight + "');";
                    }
                }
            }
        }
        // Keeps the imgs folder, because imageDir is reassigned to the key subfolder and the des
        // subfolder is built from this saved value.
        String imgsDir = imageDir;
        // Images under imgs/key go to keyPreloadScript, with "html5/imgs/key/" as the name prefix.
        imageDir = imageDir + System.getProperty("file.separator") + "key";
        dfile = new File(imageDir);
        if (dfile.exists() && dfile.isDirectory()) {
            String[] flist = dfile.list();
            if (flist != null) {
                String sept = System.getProperty("file.separator");
                for (int t = 0; t < flist.length; t++) {
                    if (flist[t].endsWith(".png")) {
                        File fx = new File(imageDir + sept + flist[t]);
                        int iwidth = 0;
                        int iheight = 0;
                        try {
                            BufferedImage bimg = ImageIO.read(fx);
                            iwidth = bimg.getWidth();
                            iheight = bimg.getHeight();
                        } catch (Exception ex) {
                        }
                        byte[] modifiedBytes = readFileBytes(fx);
                        String encoded = Base64Codec.encode(modifiedBytes);
                        flist[t] = flist[t].substring(0, flist[t].length() - 4);
                        keyPreloadScript += "W.setPreloadMenu('html5/imgs/key/" + flist[t] + "','" + encoded + "','"
                                + iwidth + "','" + iheight + "');";
                    }
                }
            }
        }
        // Images under imgs/des are added to preloadMenuScript, not to the key script.
        imageDir = imgsDir + System.getProperty("file.separator") + "des";
        dfile = new File(imageDir);
        if (dfile.exists() && dfile.isDirectory()) {
            String[] flist = dfile.list();
            if (flist != null) {
                String sept = System.getProperty("file.separator");
                for (int t = 0; t < flist.length; t++) {
                    if (flist[t].endsWith(".png")) {
                        File fx = new File(imageDir + sept + flist[t]);
                        int iwidth = 0;
                        int iheight = 0;
                        try {
                            BufferedImage bimg = ImageIO.read(fx);
                            iwidth = bimg.getWidth();
                            iheight = bimg.getHeight();
                        } catch (Exception ex) {
                        }
                        byte[] modifiedBytes = readFileBytes(fx);
                        String encoded = Base64Codec.encode(modifiedBytes);
                        flist[t] = flist[t].substring(0, flist[t].length() - 4);
                        preloadMenuScript += "W.setPreloadMenu('html5/imgs/des/" + flist[t] + "','" + encoded + "','"
                                + iwidth + "','" + iheight + "');";
                    }
                }
            }
        }
        
        // Requests garbage collection and finalization after the large temporary strings and
        // buffers built above.
        System.gc();
        System.runFinalization();
      }
    }
    
    /**
     * Returns the resource's size as reported by InputStream.available(), or 0 when the resource
     * is missing or the call fails.
     */
    private static long getResourceSize(String resName) {
        // A leading slash makes Class.getResourceAsStream look from the classpath root instead of
        // this class's package.
        if (!resName.startsWith("/")) {
            resName = "/" + resName;
        }
        InputStream in = WebSocketServerHandler.class.getResourceAsStream(resName);
        if (in == null) {
            return 0;
        }
        long lengthSize = 0;
        try {
            lengthSize = in.available();
            in.close();
        } catch (Exception exc) {
        }
        return lengthSize;
    }
    
    /**
     * Reads the whole resource into memory; returns null when the resource is missing or a read
     * fails.
     */
    public static ByteArrayOutputStream readResource(String resName) {
        if (!resName.startsWith("/")) {
            resName = "/" + resName;
        }
        InputStream in = WebSocketServerHandler.class.getResourceAsStream(resName);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 16 KiB blocks until read returns -1.
            int bufSize = 16384;
            byte[] buf = new byte[bufSize];
            int len;
            while ((len = in.read(buf, 0, bufSize)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            in.close();
            return out;
        } catch (Exception exc) {
        }
        return null;
    }


    /**
     * Writes the bytes to fileName, replacing any existing content since FileOutputStream
     * truncates by default; returns true on success and false on any exception. It does not touch
     * updateLog.
     */
    private static boolean writeFileBytes(String fileName, byte[] rcBytes, boolean reset) {
        ByteArrayOutputStream tstream = new ByteArrayOutputStream(rcBytes.length);
        try {
            tstream.write(rcBytes, 0, rcBytes.length);
            File file = new File(fileName);
            OutputStream out = new FileOutputStream(fileName);
            tstream.writeTo(out);
            out.flush();
            out.close();
            return true;
        } catch (Exception exc) {
        }
        return false;
    }

    /**
     * Like writeFileBytes but takes an already filled stream and records each successful write in
     * updateLog; returns false on any exception, and the caller then retries.
     */
    private static boolean writeFileStream(String fileName, ByteArrayOutputStream tstream, boolean reset) {
        try {
            File file = new File(fileName);
            OutputStream out = new FileOutputStream(fileName);
            tstream.writeTo(out);
            out.flush();
            out.close();
            // The header is added only on the first successful write; for example, one write
            // during an update yields the server version line, a "Version being updated" line and
            // one "Update file:" line.
            if (updateLog.length() <= 0) {
                updateLog = "Server version: v5.72\r\n";
                if (updatingVersion.length() > 0) {
                    updateLog += "Version being updated: "+updatingVersion+"\r\n";
                }
            }
            updateLog += "Update file: " + fileName + "\r\n";
            return true;
        } catch (Exception exc) {
        }
        return false;
    }

    /**
     * Random version-4 UUID in its 36-character text form.
     */
    protected static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Handles one message by type: WebSocket frames, HTTP requests, HTTP chunks; any other message
     * type closes the channel.
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) {
        // A HelperBase attachment marks a context whose handler was retired during a pipeline
        // upgrade, so any message that still reaches it is ignored.
        if (ctx.getAttachment() != null) {
            if (ctx.getAttachment() instanceof HelperBase) {
                return;
            }
        }
        // Netty delivers a decoded WebSocketFrame, a full HttpRequest or a single HttpChunk here,
        // depending on the decoders present in the pipeline.
        Object msg = e.getMessage();
        if (msg instanceof WebSocketFrame) {
            // Process incoming WebSocket request
            WebSocketFrame frame = (WebSocketFrame) msg;
            ChannelHandlerContext frameCtx = ctx;
            if (frame instanceof TextWebSocketFrame) {
                ClientSession sess = (ClientSession)frameCtx.getAttachment();
                // With no session attached, the only text accepted is one whose first parsed field
                // starts with "uniqueid"; every other text frame is dropped.
                if (sess == null) {
                    String resRead = ((TextWebSocketFrame) frame).getText();
                    String[] resLine;
                    resLine = FrameParser.parse(resRead);
                    if (resLine[0].startsWith("uniqueid")) {
                        // "uniqueid" is eight characters, so "uniqueidABC" gives the id "ABC".
                        String jwebsockifyId = resLine[0].substring(8);
                        WebSocketClientSession curSess = jwebsockifySessions.get(jwebsockifyId);
                        if (curSess != null) {
                            curSess.attach(frameCtx);
                        }
                        // The responder is called even when no session matched the id, with a null
                        // session.
                        HttpResponder.handleUniqueId(frameCtx, jwebsockifyId, curSess);
                    }
                    return;
                }
                if (sess instanceof WebSocketSessionHandler) {
                    // A final text frame is delivered at once; a non-final one starts a new
                    // message, reset to not paused, whose pending frame is marked final and holds
                    // the first fragment's bytes.
                    if (frame.isFinalFragment()) {
                        sess.deliver(((TextWebSocketFrame) frame).getText());
                    } else {
                        // Received fragmented text frame
                        WebSocketSessionHandler temp = (WebSocketSessionHandler) sess;
                        temp.paused = false;
                        temp.pendingFrame = new TextWebSocketFrame(true, frame.getRsv(), frame.getBinaryData());
                    }

                    return;
                } else if (sess instanceof WebSocketClientSession) {
                    WebSocketClientSession curSess = (WebSocketClientSession) sess;
                    if (frame.isFinalFragment()) {
                        curSess.deliver(((TextWebSocketFrame) frame).getText());
                        return;
                    } else {
                        curSess.paused = false;
                        curSess.pendingFrame = new TextWebSocketFrame(true, frame.getRsv(), frame.getBinaryData());
                    }
                    return;
                }
            } else if (frame instanceof CloseWebSocketFrame) {
                // The channel is closed without sending a close frame back.
                if (frameCtx.getChannel().isOpen()) {
                    frameCtx.getChannel().close();
                }
                return;
            } else if (frame instanceof PingWebSocketFrame) {
                // The pong echoes the ping's payload, as the WebSocket protocol requires.
                frameCtx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
                return;
            } else if (frame instanceof ContinuationWebSocketFrame) {
                // A continuation frame only makes sense after a non-final text frame that set
                // pendingFrame on the attached session.
                ClientSession sess = (ClientSession) frameCtx.getAttachment();
                if (sess == null) {
                    Logger.log("WebSocket client fragment not found: " + frame);
                    // Received continuation frame but cannot find sender
                    return;
                }
                if (sess instanceof WebSocketSessionHandler) {
                    WebSocketSessionHandler temp = (WebSocketSessionHandler) sess;
                    // Received continuation frame
                    WebSocketFrame pendingFrame = temp.pendingFrame;
                    // Without a pending text frame the fragment cannot be placed, so it is logged
                    // and dropped.
                    if (pendingFrame == null || !(pendingFrame instanceof TextWebSocketFrame)) {
                        Logger.log("Previous WebSocket client fragment was null: " + frame);
                        return;
                    }
                    // Once a message has exceeded the limit, its remaining fragments are
                    // discarded; the final fragment resets the state, so the whole oversized
                    // message is lost.
                    if (temp.paused) {
                        if (frame.isFinalFragment()) {
                            temp.paused = false;
                            temp.pendingFrame = null;
                        }
                        return;
                    }
                    ChannelBuffer pendingData = pendingFrame.getBinaryData();
                    // bufferSize of 0 or less means no limit. Example: limit 100, 80 bytes pending
                    // and 30 arriving gives 80 > 70, so the message is paused; 60 pending and 40
                    // arriving gives 60 > 60, false, so 100 bytes are kept.
                    if (temp.bufferSize > 0 && pendingData.readableBytes() > temp.bufferSize - frame.getBinaryData().readableBytes()) {
                        temp.paused = true;
                        return;
                    }
                    // wrappedBuffer joins the buffers as one composite view, so the pending
                    // message grows without copying earlier fragments.
                    pendingFrame.setBinaryData(ChannelBuffers.wrappedBuffer(pendingData, frame.getBinaryData()));
                    // The state is cleared before delivery so that a new message can start even if
                    // deliver takes time or fails.
                    if (frame.isFinalFragment()) {
                        temp.paused = false;
                        temp.pendingFrame = null;
                        sess.deliver(((TextWebSocketFrame) pendingFrame).getText());
                    }

                    return;
                } else if (sess instanceof WebSocketClientSession) {
                    WebSocketClientSession curSess = (WebSocketClientSession) sess;
                    // Received continuation frame
                    WebSocketFrame pendingFrame = curSess.pendingFrame;
                    if (pendingFrame == null || !(pendingFrame instanceof TextWebSocketFrame)) {
                        Logger.log("Previous WebSocketJW client fragment was null: " + frame);
                        return;
                    }
                    if (curSess.paused) {
                        if (frame.isFinalFragment()) {
                            curSess.paused = false;
                            curSess.pendingFrame = null;
                        }
                        return;
                    }
                    ChannelBuffer pendingData = pendingFrame.getBinaryData();
                    if (curSess.bufferSize > 0 && pendingData.readableBytes() > curSess.bufferSize - frame.getBinaryData().readableBytes()) {
                        curSess.paused = true;
                        return;
                    }
                    pendingFrame.setBinaryData(ChannelBuffers.wrappedBuffer(pendingData, frame.getBinaryData()));
                    if (frame.isFinalFragment()) {
                        curSess.paused = false;
                        curSess.pendingFrame = null;
                        curSess.deliver(((TextWebSocketFrame) pendingFrame).getText());
                    }
                    return;
                }
            } else {
                // Binary and any other frame types are logged and ignored.
                Logger.log("Unknown Websocket frame type: " + frame);
            }
        } else if (msg instanceof HttpRequest) {
            // The request is routed in-process only when its URI matches one of the socket path
            // patterns; otherwise the pipeline is rebuilt to proxy it.
            HttpRequest req = (HttpRequest) msg;
            final Channel currentChannel = e.getChannel();
            Object currentAtt = currentChannel.getAttachment();
            // An AttachmentWrapper on the channel is replaced by the object it wraps; it also
            // enables the "/~~" form of URI below, since currentAtt stays non-null only in this
            // case.
            if (currentAtt instanceof AttachmentWrapper) {
                e.getChannel().setAttachment(((AttachmentWrapper)currentAtt).unwrap());
            } else {
                currentAtt = null;
            }
            String uri = req.getUri();
            // One trailing slash is removed, so "/a/b/" becomes "/a/b".
            if (uri.endsWith("/")) {
                uri = uri.substring(0, uri.length()-1);
            }
            // The prefix is compared from index 1, just after the leading slash.
            if (!uri.startsWith(NSIOServer.socketPathPrefix, 1)) {
                int adjIdx = -1;
                // Routed here only for "/~-..." (or "/~~..." with a wrapper), with the next slash
                // at index 4 or later and followed by "/" plus socketPath or socketPathWithComma. Every
                // other URI goes to the proxy handler.
                if (uri.startsWith("/~") && uri.length() > 2 && (uri.charAt(2) == '-' || (currentAtt != null && uri.charAt(2) == '~')) && (adjIdx = uri.indexOf("/", 4)) >= 0 && (uri.startsWith("/" + NSIOServer.socketPath + "/", adjIdx) || uri.startsWith("/" + NSIOServer.socketPathWithComma + "/", adjIdx))) {
                    // Example: for "/~-ab/" + socketPath + "/x", the first slash from index 4 is
                    // at index 5, and socketPath follows there, so the request is routed.
                    routeRequest(ctx, msg, e);
                    return;
                }
                // Anything not under the socket paths is handed to the raw HTTP proxy, which
                // replaces this handler in the pipeline.
                upgradeToHttpHandler(ctx, e, (HttpRequest) msg);
            } else {
                // Within the socket prefix, character 7 must be '.' or ',' and socketPathSuffix + "/" must
                // start at index 8. Otherwise the request is proxied.
                if (uri.startsWith(NSIOServer.socketPathSuffix + "/", 8) && (uri.charAt(7) == '.' || uri.charAt(7) == ',')) {
                    // Matching URIs are handled in-process by routeRequest.
                    routeRequest(ctx, msg, e);
                    return;
                }
                upgradeToHttpHandler(ctx, e, (HttpRequest) msg);
            }
        } else if (msg instanceof HttpChunk) {
            // Chunks follow a routed request: they are queued in a FlowControl on the channel or
            // passed to an HttpProxyHandler already in the pipeline.
            Channel tempChannel = ctx.getChannel();
            Object att = tempChannel.getAttachment();
            Object[] proxyCall = null;
            // With no channel attachment, the chunk is checked under the channel's lock so that a
            // concurrent attachment change cannot interleave.
            if (att == null) {
                synchronized (tempChannel) {
                    // A closed channel gets no further processing, only a final close if it still
                    // reports connected.
                    if (!tempChannel.isOpen()) {
                        if (tempChannel.isConnected()) {
                            try {
                                tempChannel.close();
                            } catch (Exception exc) {
                            }
                        }
                        return;
                    }
                    ChannelPipeline pipeline = ctx.getPipeline();
                    Map<String, ChannelHandler> hmap = pipeline.toMap();
                    // The first HttpProxyHandler found in the pipeline gets the chunk's content as
                    // a new upstream event; the call itself happens after the lock is released.
                    for (Map.Entry<String, ChannelHandler> hi : hmap.entrySet()) {
                        String hname = hi.getKey();
                        ChannelHandler hfound = hi.getValue();
                        if (hfound instanceof HttpProxyHandler) {
                            HttpChunk sendChunk = (HttpChunk) msg;
                            ChannelBuffer chunkData = sendChunk.getContent();
                            Logger.log("UPLOAD ATTACHMENT on " + hname + " error: " + chunkData.readableBytes());
                            // Only the chunk's content bytes are passed on; the proxy receives raw
                            // bytes, not an HttpChunk.
                            MessageEvent evx = new UpstreamMessageEvent(e.getChannel(), chunkData, e.getRemoteAddress());
                            proxyCall = new Object[] {evx, hfound};

                            break;
                        }
                    }
                    // With no proxy present, a FlowControl is attached and att is set to it, so
                    // the chunk falls through to the queueing code below.
                    if (proxyCall == null) {
                        Logger.log("UPLOAD ATTACHMENT IS NULL, SOMETHING WRONG!  > " + tempChannel.isOpen());
                        FlowControl flow = new FlowControl(tempChannel);
                        att = flow;
                        tempChannel.setAttachment(flow);
                    }
                }
                // The proxy is called outside the synchronized block so that its work does not
                // hold the channel lock.
                if (proxyCall != null) {
                    MessageEvent evx = (MessageEvent) proxyCall[0];
                    ChannelHandler proxy = (ChannelHandler) proxyCall[1];
                    if (proxy instanceof HttpProxyHandler) {
                        ((HttpProxyHandler) proxy).messageReceived(ctx, evx);
                    }
                    return;
                }
            }
            // A FlowControl attachment queues the chunk for later processing.
            if (att != null) {
                if (att instanceof FlowControl) {
                    FlowControl fl = (FlowControl) att;
                    fl.enqueue(msg);
                    return;
                } else if (att instanceof HttpRequest) {
                    // The attachment is read again under the lock, because another thread may have
                    // replaced the request with a FlowControl in between; only one FlowControl is
                    // ever created per channel this way.
                    synchronized (tempChannel) {
                        att = tempChannel.getAttachment();
                        if (att instanceof HttpRequest) {
                            FlowControl flow = new FlowControl(tempChannel);
                            flow.enqueue(msg);
                            tempChannel.setAttachment(flow);
                        } else if (att instanceof FlowControl) {
                            ((FlowControl) att).enqueue(msg);
                        }
                    }
                    return;
                }
            }
        } else {
            // Any other message type is logged and the channel is closed, ignoring failures from
            // close.
            Logger.log("\r\nUnknown message\r\n"+msg);
            try {
                if (ctx.getChannel().isConnected()) {
                    ctx.getChannel().close();
                }
            } catch (Throwable errt) {
            }
            return;
        }
    }
    
    /**
     * Checks the URI in order: xhr-polling, COMPAT, CURPAT, alt xhr-polling and then the remaining
     * paths; the first match returns. The request is stored on the channel first so that chunks
     * arriving later can be queued against it.
     */
    private static void routeRequest(ChannelHandlerContext ctx, Object msg, MessageEvent e) {
            HttpRequest req = (HttpRequest) msg;
            
            // Only logs when the same request object is seen again; the channel attachment is
            // replaced either way.
            Object possibleRequest = ctx.getChannel().getAttachment();
            if (possibleRequest != null && possibleRequest instanceof HttpRequest) {
                HttpRequest hkr = (HttpRequest)possibleRequest;
                if (hkr.equals(req)) {
                    Logger.log("Attach same as in previous request, may be ok!");
                }
            }
            ctx.getChannel().setAttachment(req);

            int uidStart = -1;
            // Matched anywhere in the URI, not only at its start.
            uidStart = (req.getUri()).indexOf(xhrPollingPath);
            String uri = req.getUri();
            if (uidStart >= 0) {
                // With XHR polling turned off, the connection is closed without any response.
                if (NSIOServer.xhrDisabled) {
                    try {
                        ctx.getChannel().close();
                    } catch (Throwable errt) {
                    }
                    return;
                }
                // Key parsing from the rest after the path: "/KEY/..." gives KEY; "//x" or "/KEY"
                // without a further slash give ""; "/", "//" or a rest without a leading slash
                // give "___".
                String uid = uri.substring(uidStart + xhrPollingPath.length());
                String origSession = "";
                if (uid.startsWith("/")) {
                    if (uid.length() > 2 && uid.charAt(1) == '/') {
                    } else {
                        int sidx = uid.indexOf("/", 1);
                        if (sidx >= 0) {
                            if (sidx > 1) {
                                origSession = uid.substring(1, sidx);
                            } else {
                                origSession = "___";
                            }
                        } else {
                            if (uid.length() > 1) {
                            } else {
                                origSession = "___";
                            }
                        }

                    }
                } else {
                    origSession = "___";
                }
                // Reuses the context's own session when its key matches, which avoids a map lookup
                // for repeated polls on one connection.
                Object current = ctx.getAttachment();
                LongPollSession sess;
                if (current != null && current instanceof LongPollSession && ((LongPollSession) current).getKey().equals(origSession)) {
                    sess = (LongPollSession) current;
                } else {
                    sess = pollingSessions.get(origSession);
                }

                if (sess == null) {
                    // Only a GET with an empty key may proceed without a session, which starts a
                    // new one; any other unmatched request closes the channel.
                    if (!(origSession.length() <= 0 && req.getMethod() == HttpMethod.GET)) {
                        Logger.log("SOME POLLING ERROR: " + req.getUri() + " > " + req.getMethod());
                        try {
                            ctx.getChannel().close();
                        } catch (Throwable errt) {
                        }
                        return;
                    }

                    // RequestHandler runs on its own thread with true as its fourth argument, so
                    // the I/O thread is not held while it works.
                    Thread t = null;
                    try {
                        t = new Thread(new RequestHandler(ctx, req, uri, true, null, e), 
                                "WebSocketServerHandler.RequestHandler thread");
                        t.start();
                    } catch (Throwable errt) {
                        Logger.log("Thread error: " + errt.getMessage());
                    }
                } else {
                    // An existing session is attached to this context so later events on the
                    // channel find it.
                    ctx.setAttachment(sess);
                    HttpMethod meth = req.getMethod();
                    // Non-POST requests bind the channel to the session for long polling; a POST
                    // is recorded as secondaryCtx under stateLock and answered at once.
                    if (meth != HttpMethod.POST) {
                        sess.bindChannel(ctx, req);
                    } else {
                        synchronized (sess.stateLock) {
                            sess.secondaryCtx = ctx;
                        }
                        HttpResponder.respondPolling(ctx, req, sess);
                    }
                }
                return;
            }
            
            int compatStart = -1;
            compatStart = (req.getUri()).indexOf(compatPath);
            if (compatStart >= 0) {
                // Same key parsing as xhr-polling, plus a read segment described below; any
                // failure to find one makes the key "___".
                String uid = uri.substring(compatStart + compatPath.length());
                String origSession = "";
                String read = "";
                if (uid.startsWith("/")) {
                    if (uid.length() > 2 && uid.charAt(1) == '/') {
                    } else {
                        int sidx = uid.indexOf("/", 1);
                        if (sidx >= 0) {
                            if (sidx > 1) {
                                String opaths = uid.substring(sidx + 1);
                                origSession = uid.substring(1, sidx);
                                // The read segment must end at a slash at index 4 or later of the
                                // rest, so for the rest "data/x"
                                // read is "data". For "ab/cd/e" the first slash from index 4 is at
                                // 5, so read is "ab/cd". Without such a slash the key becomes
                                // "___".
                                sidx = opaths.indexOf("/", 4);
                                if (sidx >= 0) {
                                    read = opaths.substring(0, sidx);
                                    if (read.length() <= 0) {
                                        origSession = "___";
                                    }
                                } else {
                                    read = "";
                                    origSession = "___";
                                }
                            } else {
                                origSession = "___";
                            }
                        } else {
                            if (uid.length() > 1) {
                            } else {
                                origSession = "___";
                            }
                        }

                    }
                } else {
                    origSession = "___";
                }
                // The polling map is tried before the WebSocket map; only a polling match is
                // attached to the context, and respondSession may receive null.
                Object current = ctx.getAttachment();
                ClientSession sess;
                if (current != null && current instanceof ClientSession && ((ClientSession) current).getKey().equals(origSession)) {
                    sess = (ClientSession) current;
                } else {
                    sess = pollingSessions.get(origSession);
                    if (sess == null) {
                        sess = webSocketSessions.get(origSession);
                    } else {
                        ctx.setAttachment(sess);
                    }
                }
                // The responder gets the session (possibly null) and the read segment and handles
                // the response itself.
                HttpResponder.respondSession(ctx, req, sess, read);
                return;
            }
            int socketStart = -1;
            socketStart = (req.getUri()).indexOf(curPatPath);
            if (socketStart >= 0) {
                // CURPAT parses like COMPAT, but the read segment ends at the first slash from
                // index 2 of the rest.
                String uid = uri.substring(socketStart + curPatPath.length());
                String origSession = "";
                String read = "";
                if (uid.startsWith("/")) {
                    if (uid.length() > 2 && uid.charAt(1) == '/') {
                    } else {
                        int sidx = uid.indexOf("/", 1);
                        if (sidx >= 0) {
                            if (sidx > 1) {
                                String opaths = uid.substring(sidx + 1);
                                origSession = uid.substring(1, sidx);
                                // Example: rest "ab/cd" gives read "ab"; rest "a/bc/d" gives
                                // "a/bc", since the first slash from index 2 is at 4. Without such
                                // a slash the key becomes "___".
                                sidx = opaths.indexOf("/", 2);
                                if (sidx >= 0) {
                                    read = opaths.substring(0, sidx);
                                    if (read.length() <= 0) {
                                        origSession = "___";
                                    }
                                } else {
                                    read = "";
                                    origSession = "___";
                                }
                            } else {
                                origSession = "___";
                            }
                        } else {
                            if (uid.length() > 1) {
                            } else {
                                origSession = "___";
                            }
                        }

                    }
                } else {
                    origSession = "___";
                }
                Object current = ctx.getAttachment();
                ClientSession sess;
                if (current != null && current instanceof ClientSession && ((ClientSession) current).getKey().equals(origSession)) {
                    sess = (ClientSession) current;
                } else {
                    sess = pollingSessions.get(origSession);
                    if (sess == null) {
                        sess = webSocketSessions.get(origSession);
                    } else {
                        ctx.setAttachment(sess);
                    }
                }
                HttpResponder.respondSession(ctx, req, sess, read);
                return;
            }
            int uidStart2 = -1;
            // When the alt polling path is absent, the request goes to a RequestHandler: inline
            // for SIL, JWN and JWG, on a thread otherwise.
            uidStart2 = (req.getUri()).indexOf(altXhrPollingPath);
            if (uidStart2 < 0) {
                // SIL, JWN and JWG requests are handled synchronously on the calling I/O thread,
                // by calling run directly instead of starting a thread.
                if (uri.contains(silPath) || uri.contains(jwnPath) || uri.contains(jwgPath)) {
                    RequestHandler hd = new RequestHandler(ctx, req, uri, false, null, e);
                    hd.run();
                } else if (uri.contains(WebSocketServerHandler.uploadPath)) {
                    // For a POST upload, setReadable is applied before the handler thread
                    // starts, so it is in place before the thread begins on the request.
                    if (req.getMethod() == HttpMethod.POST) {
                        ChannelUtils.setReadable(ctx.getChannel(), false, ctx.getChannel());
                    }
                    try {
                        // Uploads run on their own thread so that reading the body does not block
                        // the I/O thread.
                        Thread t = new Thread(new RequestHandler(ctx, req, uri, false, null, e), 
                                "WebSocketServerHandler.RequestHandler1");
                        t.start();
                    } catch (Throwable errt) {
                        Logger.log("Thread error: " + errt.getMessage());
                    }

                } else {
                    // All other paths under the prefix also get a RequestHandler thread, with
                    // false as its fourth argument.
                    try {
                        Thread t = new Thread(new RequestHandler(ctx, req, uri, false, null, e), 
                                "WebSocketServerHandler.RequestHandler2");
                        t.start();
                    } catch (Throwable errt) {
                        Logger.log("Thread error: " + errt.getMessage());
                    }
                }
            } else {
                // Alt polling uses the same on/off flag and the same key parsing as the plain
                // path, but HttpStreamSession maps and JwRequestHandler.
                if (NSIOServer.xhrDisabled) {
                    try {
                        ctx.getChannel().close();
                    } catch (Throwable errt) {
                    }
                    return;
                }
                String uid = uri.substring(uidStart2 + altXhrPollingPath.length());
                String origSession = "";
                if (uid.startsWith("/")) {
                    if (uid.length() > 2 && uid.charAt(1) == '/') {
                    } else {
                        int sidx = uid.indexOf("/", 1);
                        if (sidx >= 0) {
                            if (sidx > 1) {
                                origSession = uid.substring(1, sidx);
                            } else {
                                origSession = "___";
                            }
                        } else {
                            if (uid.length() > 1) {
                            } else {
                                origSession = "___";
                            }
                        }

                    }
                } else {
                    origSession = "___";
                }
                // Reuses the attached HttpStreamSession when its key matches, otherwise looks the
                // key up in pollingJwByKey.
                Object current = ctx.getAttachment();
                HttpStreamSession sess;
                if (current != null && current instanceof HttpStreamSession && ((HttpStreamSession) current).getKey().equals(origSession)) {
                    sess = (HttpStreamSession) current;
                } else {
                    sess = pollingJwByKey.get(origSession);
                }

                // As for plain polling, only a GET with an empty key starts a new session;
                // otherwise the channel is closed.
                if (sess == null) {
                    if (!(origSession.length() <= 0 && req.getMethod() == HttpMethod.GET)) {
                        Logger.log("SOME POLLINGJW ERROR: " + req.getUri() + " > " + req.getMethod());
                        try {
                            ctx.getChannel().close();
                        } catch (Throwable errt) {
                        }
                        return;
                    }

                    try {
                        Thread t2 = new Thread(new JwRequestHandler(ctx, req, uri, true, null),
                            "WebSocketServerHandler.RequestHandlerJW");
                        t2.start();
                    } catch (Throwable errt) {
                        Logger.log("Thread error: " + errt.getMessage());
                    }
                } else {
                    // Non-POST requests attach the channel to the stream session; a POST is stored
                    // as secondaryContext under sendLock and answered at once.
                    ctx.setAttachment(sess);
                    HttpMethod meth = req.getMethod();
                    if (meth != HttpMethod.POST) {
                        sess.attachChannel(ctx, req);
                    } else {
                        synchronized (sess.sendLock) {
                            sess.secondaryContext = ctx;
                        }
                        HttpResponder.respondPolling(ctx, req, sess);
                    }
                }
            }
    }

    /**
     * Runs a PollingJwStarter on a new thread; a failure to start it is only logged.
     */
    protected static void startPollingJwThread(HttpRequest req, ChannelHandlerContext ctx, String uri) {
        Thread t = null;
        try {
            PollingJwStarter poll = new PollingJwStarter(req, ctx, uri);
            t = new Thread(poll, "PollThStJW thread");
            t.start();
        } catch (Throwable errt) {
            Logger.log("Thread error: " + errt.getMessage());
        }
    }

    /**
     * Runs a PollingStarter on a new thread; a failure to start it is only logged.
     */
    protected static void startPollingThread(HttpRequest req, ChannelHandlerContext ctx, String uri) {
        Thread t = null;
        try {
            PollingStarter poll = new PollingStarter(req, ctx, uri);
            t = new Thread(poll, "PollThSt thread");
            t.start();
        } catch (Throwable errt) {
            Logger.log("Thread error: " + errt.getMessage());
        }
    }

    /**
     * Runs a WebStarter on a new thread, always passing false as its last argument; a failure to
     * start it is only logged.
     */
    protected static void startWebThread(HttpRequest req, ChannelHandlerContext ctx, String uri, boolean altmap) {
        Thread t = null;
        try {
            WebStarter starter = new WebStarter(req, ctx, uri, false);
            t = new Thread(starter, "WebThSt Thread");
            t.start();
        } catch (Throwable errt) {
            Logger.log("Thread error: " + errt.getMessage());
        }
    }

    /**
     * Runs a WebJwStarter on a new thread with false as its second argument and the given name and
     * session; failures are only logged.
     */
    protected static void startWebJwThread(ChannelHandlerContext ctx, boolean coreFile, String modFileName, WebSocketClientSession sess) {
        Thread t = null;
        try {
            WebJwStarter starter = new WebJwStarter(ctx, false, modFileName, sess);
            t = new Thread(starter, "WebThStJW Thread");
            t.start();
        } catch (Throwable errt) {
            Logger.log("Thread error: " + errt.getMessage());
        }
    }

    /**
     * Hands the text straight to the session's deliver.
     */
    protected static void sendMessage(ClientSession sess, String dataToSend) {
        sess.deliver(dataToSend);
    }

    /**
     * Writes the response and closes the connection after the write when the client did not ask
     * for keep-alive or the status is not 200.
     */
    protected static void finishResponse(final ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
        // A non-200 response has its body replaced by the status text, for example "404 Not
        // Found", with a matching Content-Length.
        if (res.getStatus().getCode() != 200) {
            res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(res, res.getContent().readableBytes());
        }

        // Send the response and close the connection if necessary.
        ChannelFuture f = ctx.getChannel().write(res);
        if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * All three timers are created together in initialize, so checking cleanupTimer alone tells
     * whether they exist.
     */
    public static void cancelTimers() {
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
            maintenanceTimer.cancel();
            keepAliveTimer.cancel();
        }
    }

    /**
     * Captures the full stack trace as text; exceptionCaught matches on substrings of it, which
     * also finds causes nested deeper in the trace.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    protected static String buildWebSocketUrl(HttpRequest req, ChannelHandlerContext ctx, String uri, String loc) {
        String basePath = ((PipelineInfo)ctx.getPipeline()).pathPrefix;
        // Prefixes of two characters or fewer are ignored, and a URI that already starts with the
        // prefix is left as it is.
        if (basePath != null && basePath.length() > 2) {
            if (!basePath.startsWith("/")) {
                basePath = "/" + basePath;
            }
            if (!uri.startsWith(basePath)) {
                uri = basePath + uri;
            }
        }
        String dest = "";
        // Only the exact value "_https" selects wss; any other value gives ws.
        if (loc.equals("_https")) {
            dest = "wss://" + req.headers().get("Host") + uri;
        } else {
            dest = "ws://" + req.headers().get("Host") + uri;
        }
        return dest;
    }

    /**
     * Builds the same ws or wss address as buildWebSocketUrl, by the same rules for the prefix and
     * the scheme.
     */
    protected static String buildSocketUrl(HttpRequest req, ChannelHandlerContext ctx, String uri, String loc) {
        String basePath = ((PipelineInfo)ctx.getPipeline()).pathPrefix;
        if (basePath != null && basePath.length() > 2) {
            if (!basePath.startsWith("/")) {
                basePath = "/" + basePath;
            }
            if (!uri.startsWith(basePath)) {
                uri = basePath + uri;
            }
        }
        String dest = "";
        if (loc.equals("_https")) {
            dest = "wss://" + req.headers().get("Host") + uri;
        } else {
            dest = "ws://" + req.headers().get("Host") + uri;
        }
        return dest;
    }

    /**
     * Sends a plain-text "Failure: <status>" response and closes the connection after it is
     * written; when the channel is no longer open it is just closed.
     */
    private static void sendStatusFailure(ChannelHandlerContext ctx, HttpResponseStatus st) {
        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, st);
        res.headers().set("Content-Type", "text/plain; charset=UTF-8");
        res.setContent(ChannelBuffers.copiedBuffer("Failure: " + st.toString() + "\r\n", CharsetUtil.UTF_8));
        try {
            // Writing needs an open channel; a channel that is closed but still reports connected
            // is closed directly.
            if (ctx.getChannel().isOpen()) {
                ChannelFuture f = ctx.getChannel().write(res);
                f.addListener(ChannelFutureListener.CLOSE);
            } else if (ctx.getChannel().isConnected()) {
                try {
                    ctx.getChannel().close();
                } catch (Exception exc) {
                }
            }
        } catch (Exception exc) {
            try {
                if (ctx.getChannel().isConnected()) {
                    ctx.getChannel().close();
                }
            } catch (Exception exc2) {
            }
        }
    }

    /**
     * When the channel can be written again, the attached session is told in a way that depends on
     * its type.
     */
    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Nothing happens unless the channel is writable and a ClientSession is attached.
        if (ctx.getChannel().isWritable() && ctx.getAttachment() instanceof ClientSession) {
            ClientSession sess = (ClientSession) ctx.getAttachment();
            if (sess instanceof WebSocketSessionHandler) {
                // A WebSocket session counts one byte on its flow control; errors from that call
                // are ignored.
                if (sess.getFlowControl() != null) {
                    try {
                        sess.getFlowControl().accountBytes(1);
                    } catch (Exception exc) {
                    }
                }
            } else if (sess instanceof LongPollSession) {
                // A long-poll session gets a DeferredCloseTask with argument 0 on a new thread, so
                // the I/O thread is not held.
                try {
                    Thread t2 = new Thread(new DeferredCloseTask(sess, (byte) 0), "WebSocketServerHandler.InterestUpdate Thread");
                    t2.start();
                } catch (Throwable errt) {
                    Logger.log("Thread error: " + errt.getMessage());
                }
            } else if (sess instanceof WebSocketClientSession) {
                WebSocketClientSession slave = (WebSocketClientSession) sess;
                // A client session re-enables reading on its outbound channel under sendLock and
                // then closes both queue handlers.
                if (slave.outboundChannel != null) {
                    ChannelUtils.setReadable(slave.outboundChannel, true, slave.sendLock);
                }
                try {
                    slave.outQueueHandler.close();
                    slave.inQueueHandler.close();
                } catch (Exception exc) {
                }
            } else if (sess instanceof HttpStreamSession) {
                // A stream session re-enables reading on its channel under ioLock and then closes
                // its send queue and stats.
                HttpStreamSession streamSess = (HttpStreamSession) sess;
                if (streamSess.channel != null) {
                    ChannelUtils.setReadable(streamSess.channel, true, streamSess.ioLock);
                }
                try {
                    streamSess.sendQueue.close();
                    streamSess.stats.close();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Handles exceptions in a fixed order: known benign causes close quietly, then the cause is
     * logged unless common, then a 400 or 500 reply is tried, and otherwise the channel is closed.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        boolean nullPtr = false;
        String stk = stackTraceToString(e.getCause());

        // Only an IllegalStateException whose trace mentions more responses than requests closes
        // at once; other IllegalStateExceptions continue below.
        if (e.getCause() instanceof java.lang.IllegalStateException) {
            if (stk.indexOf("more responses than requests") >= 0) {
                if (e.getChannel().isConnected()) {
                    e.getChannel().close();
                }
                return;
            }
        } else if (e.getCause() instanceof SSLException) {
            if (e.getChannel().isOpen()) {
                e.getChannel().close();
            }
            return;
        } else if (e.getCause() instanceof java.lang.NoClassDefFoundError) {
            if (e.getChannel().isOpen()) {
                e.getChannel().close();
            }
            return;
        }
        // A NullPointerException on a channel with a session attached logs the session info
        // instead of the generic message and suppresses the 500 reply.
        if (stk.indexOf("NullPointerException") >= 0) {
            Object oth = ctx.getAttachment();
            if (oth != null && oth instanceof ClientSession && ctx.getChannel().isOpen()) {
                nullPtr = true;
                ClientSession sess = (ClientSession) ctx.getAttachment();
                String sendInfo = sess.getInfo();
                Logger.log("Error got: " + sendInfo + (NSIOServer.debugMode ? "\r\n" + stk : ""));
            }
        }
        Channel ch = e.getChannel();
        try {
            int replystatus = 0;
            if (ctx != null) {
                // A trace containing this text closes the channel with no reply and no log entry.
                if (stk.indexOf("1310720 byte") >= 0) {
                    if (ch != null && (ch.isConnected() || ch.isOpen())) {
                        try {
                            ch.close();
                        } catch (Exception exc) {
                        }
                    }
                    return;
                }
                // Closed channels, corrupted frames, I/O and illegal state exceptions are not
                // logged here, since they are common on dropped connections.
                if (!nullPtr && stk.indexOf("ClosedChannelException") == -1 && stk.indexOf("CorruptedFrameException") == -1
                        && stk.indexOf("java.io.IOException") == -1 && stk.indexOf("java.lang.IllegalStateException") == -1) {
                    Logger.log(">>>>>>>>>EXCEPTION: " + e.getCause().getMessage() + (NSIOServer.debugMode ? "\r\n" + stk : ""));
                }
                // A reply is only tried on an open, connected channel and never for an
                // IOException.
                if (ch.isOpen() && ch.isConnected()) {
                    if (!(e.getCause() instanceof IOException)) {
                        replystatus = 1;
                    }
                }
                // A frame that is too long gets 400 Bad Request; any other replyable exception
                // gets 500 unless it was the NullPointerException case above.
                if (e.getCause() instanceof TooLongFrameException && replystatus > 0) {
                    sendStatusFailure(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
                if (replystatus > 0 && !nullPtr) {
                    sendStatusFailure(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                    return;
                }
            }
            // Every path that sends no reply ends by closing the channel if it is still connected
            // or open.
            if (ch != null) {
                if (ch.isConnected() || ch.isOpen()) {
                    try {
                        ch.close();
                    } catch (Exception exc) {
                    }
                }
            }
        } catch (Exception exc) {
            if (ch != null && ch.isConnected()) {
                try {
                    ch.close();
                } catch (Exception exc2) {
                }
            }
        }
    }

    /**
     * Detaches the closing context from its session and clears both attachment slots; a
     * FlowControl found on the channel is closed after the lock is released.
     */
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Object att = null;
        // Runs under the channel's lock, the same lock the chunk handling in messageReceived uses,
        // so attachment changes do not interleave.
        synchronized (ctx.getChannel()) {
            try {
                if ((att = ctx.getAttachment()) != null) {
                    if (att instanceof LongPollSession) {
                        LongPollSession sess = (LongPollSession) att;
                        // Each long-poll context slot that still points at this context is
                        // cleared, so the session will not write to a dead connection.
                        if (sess.primaryCtx != null && sess.primaryCtx.equals(ctx)) {
                            sess.primaryCtx = null;
                        }
                        if (sess.secondaryCtx != null && sess.secondaryCtx.equals(ctx)) {
                            sess.secondaryCtx = null;
                        }
                        if (sess.lastCtx != null && sess.lastCtx.equals(ctx)) {
                            sess.lastCtx = null;
                        }
                    } else if (att instanceof HttpStreamSession) {
                        // Only the first matching slot, primary or else secondary, is cleared, and
                        // the stream session is marked closed either way.
                        HttpStreamSession sess = (HttpStreamSession) att;
                        if (sess.primaryContext != null && sess.primaryContext.equals(ctx)) {
                            sess.primaryContext = null;
                        } else if (sess.secondaryContext != null && sess.secondaryContext.equals(ctx)) {
                            sess.secondaryContext = null;
                        }
                        sess.closed = true;
                    } else if (att instanceof WebSocketSessionHandler) {
                        // Threads waiting on the session's wait lock are woken so they do not wait
                        // forever for a closed channel.
                        try {
                            ClientSession sess = (ClientSession) att;
                            if (sess.isWaiting()) {
                                synchronized (sess.getWaitLock()) {
                                    sess.setWaiting(false);
                                    sess.getWaitLock().notifyAll();
                                }
                            }
                        } catch (Exception exc) {
                        }
                    }
                }
                // The channel attachment takes over att only when it is set; otherwise att keeps
                // the context attachment.
                if (ctx.getChannel().getAttachment() != null) {
                    att = ctx.getChannel().getAttachment();
                }
            } catch (Exception exc) {
            }
            // Both slots are cleared so that no later event on this channel finds the old session
            // or request.
            ctx.setAttachment(null);
            ctx.getChannel().setAttachment(null);
        }
        // FlowControl is closed outside the channel lock.
        if (att != null) {
            if (att instanceof FlowControl) {
                try {
                    ((FlowControl) att).close();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Only client sessions react: when the disconnecting channel is the session's inbound one, the
     * session is detached and its outbound reading is paused.
     */
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Object att = null;
        if ((att = ctx.getAttachment()) != null) {
            if (att instanceof WebSocketClientSession) {
                WebSocketClientSession clientSess = (WebSocketClientSession) att;
                // The check matters because the session may already have been moved to another
                // inbound connection; in that case only a log line is written.
                if (clientSess.inboundCtx.getChannel().equals(ctx.getChannel())) {
                    Logger.log("Channel disconnect for Jwebsockify");
                    ctx.getChannel().setAttachment(null);
                    ctx.setAttachment(null);
                    WebSocketClientSession slave = (WebSocketClientSession) att;
                    // Cleared so that the session is treated as not restored until a new
                    // connection attaches it.
                    slave.restored = false;
                    if (slave.outboundHandler != null && slave.outboundChannel.isConnected()) {
                        ChannelUtils.setReadable(slave.outboundChannel, false, slave.sendLock);
                    }
                } else {
                    // The attachments are left in place when the channels differ.
                    Logger.log("Channel disconnect called, but Jwebsockify clients different\r\n " 
                          + ctx.getChannel() + "\r\n" + clientSess.inboundCtx.getChannel());
                }
            }
        }
    }

    /**
     * Disposes the session and removes it from the static maps, under removeLock so two concurrent
     * removals cannot interleave.
     */
    public static void removeSession(ClientSession tempSess) {
      synchronized(removeLock) {
        // dispose runs on every call, before any map removal, even for a session already removed.
        tempSess.dispose();
        if (tempSess instanceof WebSocketSessionHandler) {
            // The removed flag makes map removal happen only once per session.
            if (!((WebSocketSessionHandler) tempSess).removed) {
                sessionsByHandle.remove(tempSess.getHandle());
                ((WebSocketSessionHandler) tempSess).removed = true;
                webSocketSessions.remove(tempSess.getKey());
            }
            // A persistent session is released to the registry on every call, not only the first.
            if (tempSess.isPersistent()) {
                sessionRegistry.release(tempSess);
            }
        } else if (tempSess instanceof LongPollSession) {
            if (!((LongPollSession) tempSess).removed) {
                sessionsByHandle.remove(tempSess.getHandle());
                ((LongPollSession) tempSess).removed = true;
                pollingSessions.remove(tempSess.getKey());
                // ends the target connection, whose loop watches closed
                tempSess.markFinished();
            }
            if (tempSess.isPersistent()) {
                sessionRegistry.release(tempSess);
            }
        } else if (tempSess instanceof WebSocketClientSession) {
            if (!((WebSocketClientSession) tempSess).removed) {
                ((WebSocketClientSession) tempSess).removed = true;
                jwebsockifySessions.remove(tempSess.getKey());
                WebSocketClientSession clientSess = (WebSocketClientSession) tempSess;
                // Both queue handlers are flagged to stop before they are closed, and the outbound
                // handler is closed too.
                if (clientSess.outQueueHandler != null) {
                    clientSess.outQueueHandler.stopped = true;
                    clientSess.outQueueHandler.close();
                }
                if (clientSess.inQueueHandler != null) {
                    clientSess.inQueueHandler.stopping = true;
                    clientSess.inQueueHandler.close();
                }
                if (clientSess.outboundHandler != null) {
                    clientSess.outboundHandler.close();
                }
                // The per-session keep-alive timer is cancelled and cleared so that its thread
                // ends.
                if (clientSess.keepAliveTimer != null) {
                    clientSess.keepAliveTimer.cancel();
                    clientSess.keepAliveTimer = null;
                }
                Logger.log("Jwebsockify closed and removed from list: " + tempSess);
            }
        } else if (tempSess instanceof HttpStreamSession) {
            // Stream sessions are removed from both the handle and the key map, then marked
            // finished.
            if (!((HttpStreamSession) tempSess).removed) {
                pollingJwByHandle.remove(tempSess.getHandle());
                ((HttpStreamSession) tempSess).removed = true;
                pollingJwByKey.remove(tempSess.getKey());
                ((HttpStreamSession) tempSess).markFinished();
                Logger.log("Jwebsockify Polling closed and removed from list: " + tempSess);
            }
        }
      }
    }

    /**
     * Writing an empty buffer and closing on its completion lets earlier queued writes go out
     * before the close; if the write throws, the channel is closed directly.
     */
    public static void closeChannel(final Channel ch) {
        if (ch.isOpen()) {
            try {
                // The CLOSE listener runs when this write completes, whether it succeeded or not.
                ChannelFuture f = ch.write(ChannelBuffers.EMPTY_BUFFER);
                f.addListener(ChannelFutureListener.CLOSE);
            } catch (Exception exc) {
                try {
                    if (ch.isConnected()) {
                        ch.close();
                    }
                } catch (Exception exc2) {
                }
            }
        } else if (ch.isConnected()) {
            try {
                ch.close();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * The message must be a DefaultHttpRequest. Lines end with CRLF, and the head ends with an
     * empty line.
     */
    private static String formatRequest(Object msg) {
        // The body is not included; callers append the content bytes themselves. Example: "GET /a
        // HTTP/1.1\r\nHost: h\r\n\r\n".
        DefaultHttpRequest req = (DefaultHttpRequest) msg;
        StringBuilder buf = new StringBuilder();
        buf.append(req.getMethod().toString());
        buf.append(' ');
        buf.append(req.getUri());
        buf.append(' ');
        buf.append(req.getProtocolVersion().getText());
        buf.append("\r\n");
        // Headers are written in the order the header set iterates, each as "name: value".
        for (Map.Entry<String, String> e: req.headers()) {
            buf.append(e.getKey());
            buf.append(": ");
            buf.append(e.getValue());
            buf.append("\r\n");
        }
        buf.append("\r\n");
        return buf.toString();
    }

    /**
     * Passes the event straight to forwardHandler's context, skipping handlers in between; when
     * that handler is not in the pipeline, the event goes upstream from ctx instead.
     */
    public static void forwardEvent(ChannelPipeline pipeline, ChannelHandlerContext ctx, ChannelHandler forwardHandler, final UpstreamMessageEvent evx) {
        // Looked up through ctx's pipeline, which is where the upgrade methods have just placed
        // the new handler.
        final ChannelHandlerContext nextCtx = ctx.getPipeline().getContext(forwardHandler);
        if (nextCtx != null) {
            final ChannelHandlerContext subNextCtx = nextCtx;
            try {
                ((ChannelUpstreamHandler) subNextCtx.getHandler()).handleUpstream(subNextCtx, evx);
            } catch (final Throwable actualCause) {
                if (evx instanceof ExceptionEvent) {
                    return;
                }
                // Any other Throwable is wrapped so that the pipeline sink receives a
                // ChannelPipelineException, as Netty's own dispatch does.
                final ChannelPipelineException cause;
                if (actualCause instanceof ChannelPipelineException) {
                    cause = (ChannelPipelineException) actualCause;
                } else {
                    cause = new ChannelPipelineException(actualCause);
                }
                try {
                    pipeline.getSink().exceptionCaught(pipeline, evx, cause);
                } catch (Exception e) {
                }
            }
        } else {
            // Fallback when the handler was not found: the event goes to the next upstream handler
            // after ctx.
            ctx.sendUpstream(evx);
        }
    }

    /**
     * Rebuilds the request bytes, detaches any session from this connection, replaces the HTTP
     * handlers with a raw HttpProxyHandler to the primary host and replays the bytes into it.
     */
    private void upgradeToHttpHandler(ChannelHandlerContext ctx, MessageEvent e, HttpRequest req) {
        // setReadable runs first, then the attachments are cleared, so no further reads or
        // session callbacks use this channel while the pipeline is rebuilt.
        ChannelUtils.setReadable(e.getChannel(), false, e.getChannel());
        byte[] buf;
        Object att = ctx.getAttachment();
        ctx.setAttachment(null);
        ctx.getChannel().setAttachment(null);
        ChannelPipeline pipeline = ctx.getPipeline();
        byte[] abuf = null;
        boolean chunkComplete = false;
        String reqStr = formatRequest(e.getMessage());
        HttpCatchHandler cat = null;
        // The httpcatch handler is removed; for a chunked request its captured raw chunks are used
        // to recover the original bytes instead of a rebuilt head.
        ChannelHandler catchHandler = pipeline.get("httpcatch");
        if (catchHandler != null) {
            pipeline.remove(catchHandler);
            cat = (HttpCatchHandler) catchHandler;
            byte[][] bkits = cat.getChunks();
            // Both a chunked request and captured chunks are needed; otherwise the request head is
            // rebuilt from the parsed request.
            if (req.isChunked() && bkits != null) {
                int[] chunkSizes = cat.getChunkSizes();
                boolean matched = false;
                // The loop runs up to and including the last index.
                int toLoop = bkits.length;
                if (toLoop > 0) {
                    toLoop--;
                }
                String chstr = "";
                int runningTotal = 0;
                // Chunks are prepended until their start matches the request line.
                for (int t = 0; t <= toLoop; t++) {
                    int len = chunkSizes[t];
                    runningTotal += len;
                    String chunk = "";
                    if (len > 0 && bkits[t].length > 0) {
                        try {
                            chunk = new String(bkits[t], "Cp1252");
                        } catch (UnsupportedEncodingException exc) {
                            chunk = new String(bkits[t]);
                        }
                    }
                    if (chunk.length() > 0) {
                        chstr = chunk + chstr;
                    }
                    // A chunk shorter than six bytes never triggers the match. The first five
                    // characters must match the rebuilt head, and then everything up to the first
                    // CRLF after index 5. Example: "GET /x HTTP/1.1\r\n" has its CRLF at 15, so 17
                    // characters are compared.
                    if (len > 5) {
                        if (chstr.length() > 5 && reqStr.substring(0, 5).equals(chstr.substring(0, 5))) {
                            // Without a CRLF after index 5 the previous matched value stays, false
                            // unless an earlier pass set it.
                            int endLoc = chstr.indexOf("\r\n", 5);
                            if (endLoc >= 0) {
                                if (reqStr.substring(0, endLoc + 2).equals(chstr.substring(0, endLoc + 2))) {
                                    matched = true;
                                } else {
                                    matched = false;
                                }
                            }
                            if (matched) {
                                int csize = 0;
                                // The captured array lists chunks in reverse byte order, since
                                // text is prepended as t grows; copying from t down to 0 restores
                                // the original order.
                                if (t == 0) {
                                    csize = chunkSizes[t];
                                    abuf = new byte[csize];
                                    System.arraycopy(bkits[t], 0, abuf, 0, csize);
                                } else {
                                    // runningTotal is the sum of sizes 0 through t, exactly the
                                    // bytes copied below.
                                    abuf = new byte[runningTotal];
                                    int arrayLoc = 0;
                                    for (int x = t; x >= 0; x--) {
                                        if ((csize = chunkSizes[x]) > 0) {
                                            System.arraycopy(bkits[x], 0, abuf, arrayLoc, csize);
                                            arrayLoc += csize;
                                        }
                                    }
                                }
                                // Marks that raw bytes were recovered; this context later gets a
                                // HelperBase attachment.
                                chunkComplete = true;
                                break;
                            }
                        }

                    }
                }
            }
        }
        // Without recovered chunks, the head is rebuilt with formatRequest as Cp1252 bytes and the
        // aggregated body is appended.
        if (abuf == null) {
            try {
                abuf = reqStr.getBytes("Cp1252");
            } catch (Exception refx) {
                abuf = reqStr.getBytes();
            }
            try {
                // If reading the content fails, only the head is replayed.
                byte[] content = req.getContent().array();
                int rlength = req.getContent().readableBytes();
                if (rlength > 0) {
                    buf = new byte[abuf.length + rlength];
                    System.arraycopy(abuf, 0, buf, 0, abuf.length);
                    System.arraycopy(content, 0, buf, abuf.length, rlength);
                    abuf = buf;
                }
            } catch (Exception exc) {
            }
        }
        // The replay buffer wraps abuf directly.
        ChannelBuffer msgBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, abuf);
        // Any session slot still pointing at this context is cleared under the session's lock, so
        // the session stops writing to a connection that now carries proxied bytes.
        if (att != null) {
            if (att instanceof LongPollSession) {
                final LongPollSession sess = (LongPollSession) att;
                synchronized (sess) {
                    if (sess.primaryCtx != null && sess.primaryCtx.equals(ctx)) {
                        sess.primaryCtx = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryCtx != null && sess.secondaryCtx.equals(ctx)) {
                        sess.secondaryCtx = null;
                    }
                    if (sess.lastCtx != null && sess.lastCtx.equals(ctx)) {
                        sess.lastCtx = null;
                    }
                }
            } else if (att instanceof HttpStreamSession) {
                final HttpStreamSession sess = (HttpStreamSession) att;
                synchronized (sess) {
                    if (sess.primaryContext != null && sess.primaryContext.equals(ctx)) {
                        sess.primaryContext = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryContext != null && sess.secondaryContext.equals(ctx)) {
                        sess.secondaryContext = null;
                    }
                    if (sess.lastContext != null && sess.lastContext.equals(ctx)) {
                        sess.lastContext = null;
                    }
                }
            }
        }

        // The first bytes are sniffed to find the method length and any tilde marker; positions
        // past the end read as -1.
        int bufEnd = msgBuf.readableBytes();
        int startPos = msgBuf.readerIndex();
        short c1 = msgBuf.getUnsignedByte(startPos);
        short c2 = msgBuf.getUnsignedByte(startPos + 1);
        // Index 4 is not read; the detection helpers take bytes 0 to 3 and 5 to 7.
        short c3 = bufEnd > 2 ? msgBuf.getUnsignedByte(startPos + 2) : -1;
        short c4 = bufEnd > 3 ? msgBuf.getUnsignedByte(startPos + 3) : -1;
        short c6 = bufEnd > 5 ? msgBuf.getUnsignedByte(startPos + 5) : -1;
        short c7 = bufEnd > 6 ? msgBuf.getUnsignedByte(startPos + 6) : -1;
        short c8 = bufEnd > 7 ? msgBuf.getUnsignedByte(startPos + 7) : -1;
        int consumedLength = 0;
        // When the helper returns 0, the extended detection is tried, and the tilde marker is then
        // searched after the method it found.
        int methodLength = ProtocolDetectHandler.detectHttpMethod(c1, c2, msgBuf, null);
        String dnsHost = "";
        if (methodLength == 0) {
            methodLength = ProtocolDetectHandler.detectExtendedMethod(c1, c2, c3, c4, msgBuf, bufEnd, null);
            if (methodLength > 0) {
                consumedLength = ProtocolDetectHandler.detectTildeMarkerAt(msgBuf, methodLength, bufEnd);
            }
        } else {
            consumedLength = ProtocolDetectHandler.detectTildeMarker(c6, c7, c8);
        }

        int ecount = 0;
        // With a marker, the scan starts at methodLength + 4. Example: with methodLength 3 and
        // bytes "GET /~-ab/...", it starts at index 7, collects "ab" and stops at the slash at
        // index 9, so ecount is 9; a space there would give -9.
        if (consumedLength > 0) {
            int initPos = msgBuf.readerIndex();
            // A zero ecount means no marker was found or the scan reached the end without a slash
            // or space.
            for (int x = methodLength + 4; x < bufEnd; x++) {
                short byt = msgBuf.getUnsignedByte(initPos + x);
                if (byt == '/') {
                    ecount = x;
                    break;
                } else if (byt == ' ') {
                    ecount = -x;
                    break;
                }
                dnsHost += (char) byt;
            }
        }

        // The old HTTP handlers are removed by name; each lookup may find nothing, depending on
        // how the pipeline was built.
        ChannelHandler handler = pipeline.get("handler");
        if (handler != null) {
            pipeline.remove(handler);
        }
        ChannelHandler handlerX = pipeline.get("handlerX");
        if (handlerX != null) {
            pipeline.remove(handlerX);
        }
        
        handler = pipeline.get("decoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        // Before removal, the chunk aggregator's context is marked with HelperBase.
        handler = pipeline.get("aggregator");
        if (handler != null) {
            if (handler instanceof ChunkAggregator) {
                try {
                    pipeline.getContext(handler).setAttachment(new HelperBase());
                } catch (Exception exc) {
                }
            }
            pipeline.remove(handler);
        }
        handler = pipeline.get("encoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        handler = pipeline.get("deflater");
        if (handler != null) {
            pipeline.remove(handler);
        }
        // The proxy targets NSIOServer's primary host and port and receives the ecount from the
        // scan above.
        HttpProxyHandler newHand = new HttpProxyHandler(ctx.getChannel(), NSIOServer.primaryHost, NSIOServer.primaryPort, ecount);
        ChannelHandler retHand = newHand;
        // Without an httperror handler, one is added and becomes the first receiver of the
        // replayed bytes; an existing one is deactivated and the bytes go straight to the proxy.
        ChannelHandler h2 = pipeline.get("httperror");
        if (h2 == null) {
            HttpErrorHandler ch = new HttpErrorHandler();
            pipeline.addLast("httperror", ch);
            retHand = ch;
        } else {
            HttpErrorHandler ch = (HttpErrorHandler) h2;
            synchronized (ch) {
                ch.active = false;
            }
        }
        // Added after httperror, so that handler sits in front of the proxy in the pipeline.
        pipeline.addLast("handler", newHand);
        // This handler leaves the pipeline; ctx still refers to its context for the forwarding
        // below.
        pipeline.remove(this);
        // HelperBase makes any message that still reaches this context be ignored by
        // messageReceived.
        if (chunkComplete) {
            ctx.setAttachment(new HelperBase());
        }
        // The event carries the raw bytes, so the proxy sees the request as the client sent it, or
        // as rebuilt above.
        MessageEvent e2 = new UpstreamMessageEvent(e.getChannel(), msgBuf, e.getRemoteAddress());
        if (e.getChannel().isOpen()) {
            forwardEvent(pipeline, ctx, retHand, (UpstreamMessageEvent) e2);
        }
    }

    /**
     * Like upgradeToHttpHandler but always rebuilds the bytes from the parsed request, may target
     * a mapped host, and installs the proxy as "handlerX" while removing "handler5". mappedHosts
     * holds the host name at index 0 and an int array with the port at index 1.
     */
    public static void upgradeToWebHandler(ChannelHandlerContext ctx, MessageEvent e, HttpRequest req, String configPath, boolean iself, Object[] mappedHosts) {
        byte[] buf;
        Object att = ctx.getAttachment();
        ctx.setAttachment(null);
        ctx.getChannel().setAttachment(null);
        ChannelPipeline pipeline = ctx.getPipeline();
        // Reading is paused only after both attachments are cleared, the reverse order of
        // upgradeToHttpHandler.
        ChannelUtils.setReadable(e.getChannel(), false, e.getChannel());
        byte[] abuf = null;
        String reqStr = formatRequest(e.getMessage());
        // Cp1252 maps each character below 256 to one byte; if it fails, the platform default is
        // used.
        try {
            abuf = reqStr.getBytes("Cp1252");
        } catch (Exception refx) {
            abuf = reqStr.getBytes();
        }
        // If reading the content fails, only the head is replayed.
        try {
            byte[] content = req.getContent().array();
            int rlength = req.getContent().readableBytes();
            if (rlength > 0) {
                buf = new byte[abuf.length + rlength];
                System.arraycopy(abuf, 0, buf, 0, abuf.length);
                System.arraycopy(content, 0, buf, abuf.length, rlength);
                abuf = buf;
            }
        } catch (Exception exc) {
        }
        ChannelBuffer msgBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, abuf);
        if (att != null) {
            if (att instanceof LongPollSession) {
                final LongPollSession sess = (LongPollSession) att;
                synchronized (sess) {
                    if (sess.primaryCtx != null && sess.primaryCtx.equals(ctx)) {
                        sess.primaryCtx = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryCtx != null && sess.secondaryCtx.equals(ctx)) {
                        sess.secondaryCtx = null;
                    }
                    if (sess.lastCtx != null && sess.lastCtx.equals(ctx)) {
                        sess.lastCtx = null;
                    }
                }
            } else if (att instanceof HttpStreamSession) {
                final HttpStreamSession sess = (HttpStreamSession) att;
                synchronized (sess) {
                    if (sess.primaryContext != null && sess.primaryContext.equals(ctx)) {
                        sess.primaryContext = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryContext != null && sess.secondaryContext.equals(ctx)) {
                        sess.secondaryContext = null;
                    }
                    if (sess.lastContext != null && sess.lastContext.equals(ctx)) {
                        sess.lastContext = null;
                    }
                }
            }
        }
        int bufEnd = msgBuf.readableBytes();

        int startPos = msgBuf.readerIndex();
        short c1 = msgBuf.getUnsignedByte(startPos);
        short c2 = msgBuf.getUnsignedByte(startPos + 1);
        short c3 = bufEnd > 2 ? msgBuf.getUnsignedByte(startPos + 2) : -1;
        short c4 = bufEnd > 3 ? msgBuf.getUnsignedByte(startPos + 3) : -1;
        short c6 = bufEnd > 5 ? msgBuf.getUnsignedByte(startPos + 5) : -1;
        short c7 = bufEnd > 6 ? msgBuf.getUnsignedByte(startPos + 6) : -1;
        short c8 = bufEnd > 7 ? msgBuf.getUnsignedByte(startPos + 7) : -1;
        int ecount = 0;

        int consumedLength = 0;
        int methodLength = ProtocolDetectHandler.detectHttpMethod(c1, c2, msgBuf, null);
        String dnsHost = "";
        if (methodLength == 0) {
            methodLength = ProtocolDetectHandler.detectExtendedMethod(c1, c2, c3, c4, msgBuf, bufEnd, null);
            if (methodLength > 0) {
                consumedLength = ProtocolDetectHandler.detectTildeMarkerAt(msgBuf, methodLength, bufEnd);
            }
        } else {
            consumedLength = ProtocolDetectHandler.detectTildeMarker(c6, c7, c8);
        }

        if (consumedLength > 0) {
            int initPos = msgBuf.readerIndex();
            for (int x = methodLength + 4; x < bufEnd; x++) {
                short byt = msgBuf.getUnsignedByte(initPos + x);
                if (byt == '/') {
                    ecount = x;
                    break;
                } else if (byt == ' ') {
                    ecount = -x;
                    break;
                }
                dnsHost += (char) byt;
            }
        }

        // The httpcatch handler is removed and reset; its captured chunks are not used here.
        ChannelHandler catchHandler = pipeline.get("httpcatch");
        if (catchHandler != null) {
            pipeline.remove(catchHandler);
            ((HttpCatchHandler) catchHandler).reset();
        }
        ChannelHandler handler = pipeline.get("handler");
        if (handler != null) {
            pipeline.remove(handler);
        }
        ChannelHandler handlerX = pipeline.get("handlerX");
        if (handlerX != null) {
            pipeline.remove(handlerX);
        }
        handler = pipeline.get("decoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        handler = pipeline.get("aggregator");
        if (handler != null) {
            if (handler instanceof ChunkAggregator) {
                try {
                    pipeline.getContext(handler).setAttachment(new HelperBase());
                } catch (Exception exc) {
                }
            }
            pipeline.remove(handler);
        }
        handler = pipeline.get("encoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        handler = pipeline.get("deflater");
        if (handler != null) {
            pipeline.remove(handler);
        }
        ChannelHandler newHand = null;
        // Without mapped hosts the proxy targets the primary host and port; iself decides which
        // configure form is used.
        if (mappedHosts == null) {
            newHand = new HttpProxyHandler(ctx.getChannel(), NSIOServer.primaryHost, NSIOServer.primaryPort, ecount);
            if (!iself) {
                ((HttpProxyHandler)newHand).configure(true, configPath, null);
            } else {
                ((HttpProxyHandler)newHand).configure(false, "", null);
            }
        } else {
            // With mapped hosts, index 0 gives the host and the first element of the int array
            // gives the port.
            newHand = new HttpProxyHandler(ctx.getChannel(), (String)mappedHosts[0], 
                    ((int[])mappedHosts[1])[0], ecount);
            // When iself is false the configure call gets true and configPath; when true it gets
            // false and an empty path.
            if (!iself) {
                ((HttpProxyHandler)newHand).configure(true, configPath, mappedHosts);
            } else {
                ((HttpProxyHandler)newHand).configure(false, "", mappedHosts);
            }
        }
        ChannelHandler retHand = newHand;
        ChannelHandler h2 = pipeline.get("httperror");
        if (h2 == null) {
            HttpErrorHandler ch = new HttpErrorHandler();
            pipeline.addLast("httperror", ch);
            retHand = ch;
        } else {
            HttpErrorHandler ch = (HttpErrorHandler) h2;
            synchronized (ch) {
                ch.active = false;
            }
        }
        // Added under "handlerX", the name the other upgrade paths look for and remove.
        pipeline.addLast("handlerX", newHand);
        // A WebSocketServerHandler registered as "handler5" is marked with HelperBase and removed,
        // so it ignores any message still in flight.
        ChannelHandler raw = pipeline.get("handler5");
        if (raw != null) {
            if (raw instanceof WebSocketServerHandler) {
                try {
                    pipeline.getContext(raw).setAttachment(new HelperBase());
                } catch (Exception exc) {
                }
            }
            pipeline.remove(raw);
        }
        MessageEvent e2 = new UpstreamMessageEvent(e.getChannel(), msgBuf, e.getRemoteAddress());
        if (e.getChannel().isOpen()) {
            forwardEvent(pipeline, ctx, retHand, (UpstreamMessageEvent) e2);
        }
    }

    /**
     * Rewrites the request URI, replaces the Host header through BufferUtils.replaceHost and
     * proxies the raw bytes to the resulting host and port; returns true in every case.
     */
    public static boolean upgradeToProxyHandler(ChannelHandlerContext ctx, MessageEvent e, HttpRequest req, String hostString, String modDuri) {
        byte[] buf;
        Object att = ctx.getAttachment();
        ctx.setAttachment(null);
        ctx.getChannel().setAttachment(null);
        ChannelPipeline pipeline = ctx.getPipeline();
        ChannelUtils.setReadable(e.getChannel(), false, e.getChannel());
        byte[] abuf = null;
        int cpos = 0;
        int targetPort = -1;
        // "host:8080" gives host "host" and port 8080. If the part after the first colon is not a
        // number, the port becomes -1 and the host text keeps its colon part.
        if ((cpos = hostString.indexOf(":")) >= 0) {
            try {
                int tpos = cpos;
                targetPort = Integer.parseInt(hostString.substring(cpos + 1));
                hostString = hostString.substring(0, tpos);
            } catch (Exception nfe) {
                targetPort = -1;
            }
        }
        // The URI is replaced before formatting so that the replayed head carries modDuri.
        req.setUri(modDuri);
        String reqStr = formatRequest(e.getMessage());
        // The host is converted to its ASCII form before the Host header is rewritten.
        String hostName = NSIOServer.toAsciiHost(hostString);
        
        Object[] hostRetName = new Object[1];
        hostRetName[0] = null;
        // replaceHost may return a host mapping in the holder's first slot; the mapping then
        // overrides the parsed host and port.
        reqStr = BufferUtils.replaceHost(reqStr, hostName, hostRetName);
        Object[] mappedHosts = null;
        // With no mapping, the target is the parsed host and port.
        if ((mappedHosts = (Object[])hostRetName[0]) == null) {
            mappedHosts = new Object[2];
            mappedHosts[0] = hostName;
            int[] ni = new int[1];
            ni[0] = targetPort;
            // A missing or unparsable port falls back to the local port of this connection.
            if (targetPort <= 0) {
                InetSocketAddress sa = (InetSocketAddress)ctx.getChannel().getLocalAddress();
                ni[0] = sa.getPort();
            }
            mappedHosts[1] = ni;
        }
        try {
            abuf = reqStr.getBytes("Cp1252");
        } catch (Exception refx) {
            abuf = reqStr.getBytes();
        }
        try {
            byte[] content = req.getContent().array();
            int rlength = req.getContent().readableBytes();
            if (rlength > 0) {
                buf = new byte[abuf.length + rlength];
                System.arraycopy(abuf, 0, buf, 0, abuf.length);
                System.arraycopy(content, 0, buf, abuf.length, rlength);
                abuf = buf;
            }
        } catch (Exception exc) {
        }
        ChannelBuffer msgBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, abuf);
        if (att != null) {
            if (att instanceof LongPollSession) {
                final LongPollSession sess = (LongPollSession) att;
                synchronized (sess) {
                    if (sess.primaryCtx != null && sess.primaryCtx.equals(ctx)) {
                        sess.primaryCtx = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryCtx != null && sess.secondaryCtx.equals(ctx)) {
                        sess.secondaryCtx = null;
                    }
                    if (sess.lastCtx != null && sess.lastCtx.equals(ctx)) {
                        sess.lastCtx = null;
                    }
                }
            } else if (att instanceof HttpStreamSession) {
                final HttpStreamSession sess = (HttpStreamSession) att;
                synchronized (sess) {
                    if (sess.primaryContext != null && sess.primaryContext.equals(ctx)) {
                        sess.primaryContext = null;
                    }
                    if (sess.tertiaryCtx != null && sess.tertiaryCtx.equals(ctx)) {
                        sess.tertiaryCtx = null;
                    }
                    if (sess.secondaryContext != null && sess.secondaryContext.equals(ctx)) {
                        sess.secondaryContext = null;
                    }
                    if (sess.lastContext != null && sess.lastContext.equals(ctx)) {
                        sess.lastContext = null;
                    }
                }
            }
        }
        int bufEnd = msgBuf.readableBytes();

        int startPos = msgBuf.readerIndex();
        short c1 = msgBuf.getUnsignedByte(startPos);
        short c2 = msgBuf.getUnsignedByte(startPos + 1);
        short c3 = bufEnd > 2 ? msgBuf.getUnsignedByte(startPos + 2) : -1;
        short c4 = bufEnd > 3 ? msgBuf.getUnsignedByte(startPos + 3) : -1;
        short c6 = bufEnd > 5 ? msgBuf.getUnsignedByte(startPos + 5) : -1;
        short c7 = bufEnd > 6 ? msgBuf.getUnsignedByte(startPos + 6) : -1;
        short c8 = bufEnd > 7 ? msgBuf.getUnsignedByte(startPos + 7) : -1;
        int ecount = 0;

        int consumedLength = 0;
        int methodLength = ProtocolDetectHandler.detectHttpMethod(c1, c2, msgBuf, null);
        String dnsHost = "";
        if (methodLength == 0) {
            methodLength = ProtocolDetectHandler.detectExtendedMethod(c1, c2, c3, c4, msgBuf, bufEnd, null);
            if (methodLength > 0) {
                consumedLength = ProtocolDetectHandler.detectTildeMarkerAt(msgBuf, methodLength, bufEnd);
            }
        } else {
            consumedLength = ProtocolDetectHandler.detectTildeMarker(c6, c7, c8);
        }

        if (consumedLength > 0) {
            int initPos = msgBuf.readerIndex();
            for (int x = methodLength + 4; x < bufEnd; x++) {
                short byt = msgBuf.getUnsignedByte(initPos + x);
                if (byt == '/') {
                    ecount = x;
                    break;
                } else if (byt == ' ') {
                    ecount = -x;
                    break;
                }
                dnsHost += (char) byt;
            }
        }

        ChannelHandler catchHandler = pipeline.get("httpcatch");
        if (catchHandler != null) {
            pipeline.remove(catchHandler);
            ((HttpCatchHandler) catchHandler).reset();
        }
        ChannelHandler handler = pipeline.get("handler");
        if (handler != null) {
            pipeline.remove(handler);
        }
        ChannelHandler handlerX = pipeline.get("handlerX");
        if (handlerX != null) {
            pipeline.remove(handlerX);
        }
        handler = pipeline.get("decoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        handler = pipeline.get("aggregator");
        if (handler != null) {
            if (handler instanceof ChunkAggregator) {
                try {
                    pipeline.getContext(handler).setAttachment(new HelperBase());
                } catch (Exception exc) {
                }
            }
            pipeline.remove(handler);
        }
        handler = pipeline.get("encoder");
        if (handler != null) {
            pipeline.remove(handler);
        }
        handler = pipeline.get("deflater");
        if (handler != null) {
            pipeline.remove(handler);
        }
        // The proxy is configured with false, an empty path and no mapped hosts, whichever target
        // was chosen.
        ChannelHandler newHand = null;
        newHand = new HttpProxyHandler(ctx.getChannel(), (String)mappedHosts[0], 
                   ((int[])mappedHosts[1])[0], ecount);
        ((HttpProxyHandler)newHand).configure(false, "", null);

        ChannelHandler retHand = newHand;
        ChannelHandler h2 = pipeline.get("httperror");
        if (h2 == null) {
            HttpErrorHandler ch = new HttpErrorHandler();
            pipeline.addLast("httperror", ch);
            retHand = ch;
        } else {
            HttpErrorHandler ch = (HttpErrorHandler) h2;
            synchronized (ch) {
                ch.active = false;
            }
        }
        pipeline.addLast("handlerX", newHand);
        ChannelHandler raw = pipeline.get("handler5");
        if (raw != null) {
            if (raw instanceof WebSocketServerHandler) {
                try {
                    pipeline.getContext(raw).setAttachment(new HelperBase());
                } catch (Exception exc) {
                }
            }
            pipeline.remove(raw);
        }
        MessageEvent e2 = new UpstreamMessageEvent(e.getChannel(), msgBuf, e.getRemoteAddress());
        if (e.getChannel().isOpen()) {
            forwardEvent(pipeline, ctx, retHand, (UpstreamMessageEvent) e2);
        }
        // Returns true even when the channel had already closed and nothing was forwarded.
        return true;
    }

    /**
     * Parses a host command, updates or creates the HttpCodec for this client in
     * NSIOServer.codecMap, and answers with the flag character in a plain-text 200 response that
     * closes the connection.
     */
    public static void handleCommand(ChannelHandlerContext ctx, String remoteClient, HttpRequest request) {
        String flag = "0";
        int cidx = -1;
        try {
            // Six leading characters are dropped, then one flag character is taken. Example:
            // "ABCDEF1:srv" gives flag "1" and the rest ":srv"; a string that is too short throws,
            // is ignored, and the reply carries the default flag "0".
            remoteClient = remoteClient.substring(6);
            flag = remoteClient.substring(0, 1);
            remoteClient = remoteClient.substring(1);
            if (remoteClient.startsWith(":")) {
                String host = remoteClient.substring(1);
                if (host.length() > 0) {
                    // Example: host "srv/~~p/" has "/~~" at index 3, loses its trailing slashes to
                    // "srv/~~p", and becomes "localhost/~~p"; hosts without "/~~" go through
                    // resolveHost.
                    if ((cidx = host.indexOf("/~~")) >= 0) {
                        while (host.endsWith("/") || host.endsWith("\\")) {
                            host = host.substring(0, host.length() - 1);
                        }
                        host = "localhost" + host.substring(cidx);
                    } else {
                        host = ProtocolDetectHandler.resolveHost(host);
                    }
                    Object[] route = null;
                    PipelineInfo info = (PipelineInfo)ctx.getPipeline();
                    // Flag "1" first tries the "RDPPORT_"-prefixed route and falls back to the
                    // plain host key.
                    if (flag.equals("1")) {
                        route = NSIOServer.balanceMap.get("RDPPORT_" + host);
                    }
                    if (route == null) {
                        route = NSIOServer.balanceMap.get(host);
                    }
                    if (route != null) {
                        String key = flag+(NSIOServer.balancedIpCheckDisabled ? "127.0.0.1" : info.remoteHost) + info.localAddress;
                        HttpCodec cod = NSIOServer.codecMap.get(key);
                        if (cod != null) {
                            cod.update(route);
                        } else {
                            cod = new HttpCodec(key, route);
                            NSIOServer.codecMap.put(key, cod);
                        }
                    } else if (NSIOServer.relayFlag && flag.equals("1")) {
                        // With no route, relay mode and flag "1" point the codec at endpointA
                        // instead; with flag "0" nothing changes.
                        String key = flag+(NSIOServer.balancedIpCheckDisabled ? "127.0.0.1" : info.remoteHost) + info.localAddress;
                        HttpCodec cod = NSIOServer.codecMap.get(key);
                        if (cod != null) {
                            cod.update(NSIOServer.endpointA);
                        } else {
                            cod = new HttpCodec(key, NSIOServer.endpointA);
                            NSIOServer.codecMap.put(key, cod);
                        }
                    }
                }
            }
        } catch (Exception exc) {
        }
        // The reply is sent whether or not parsing or routing succeeded, as long as the channel is
        // open.
        final Channel ch = ctx.getChannel();
        try {
            if (ch.isOpen()) {
                HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                // With a request, CORS headers come from ChannelUtils; without one, any origin is
                // allowed.
                if (request != null) {
                    ChannelUtils.addCorsHeaders(request, ctx, res);
                } else {
                    res.headers().add("Access-Control-Allow-Origin", "*");
                }
                res.headers().add("Content-Type", "text/plain; charset=UTF-8");
                // Keep-alive is turned off and the channel closes after the write, so each command
                // uses its own connection.
                HttpHeaders.setKeepAlive(res, false);

                res.setContent(ChannelBuffers.copiedBuffer(flag, CharsetUtil.UTF_8));
                HttpHeaders.setContentLength(res, res.getContent().readableBytes());

                ChannelFuture f = ch.write(res);
                f.addListener(ChannelFutureListener.CLOSE);
            }
        } catch (Exception innerex) {
        }
    }
}
