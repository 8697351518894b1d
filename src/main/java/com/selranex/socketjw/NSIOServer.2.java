package com.selranex.socketjw;

import com.Logger;
import java.io.File;
import java.util.HashMap;

/**
 * This class holds process-wide settings for the socket server in static fields. loadSettings
 * fills them from settings.bin in the base directory and then from the settings.bin system
 * property. The class keeps no instance state.
 */
public class NSIOServer {
    public static String sslProtocols;
    /**
     * 0 when sslProtocols lacks "SSLv3", 1 when it has it, and 2 when the IE6 workaround is also
     * enabled.
     */
    public static volatile int sslv3Mode;
    public static String label;
    protected static final Object ioLock = new Object();
    public static boolean enabled;
    public static String title;
    public static volatile boolean printerPollingDisabled;
    public static volatile boolean cgiDisabled;
    public static volatile boolean rdpSslEnabled;
    public static volatile boolean rdpCredSspEnabled;
    public static volatile HashMap<String, int[]> clientStats;
    public static volatile boolean hstsOff;
    public static volatile boolean httpOnFlash;
    public static volatile boolean httpOnHttpsDisabled;
    public static volatile boolean mutualAuthForced;
    public static volatile boolean rdpCompressionDisabled;
    public static volatile boolean browserCompressionDisabled;
    public static volatile boolean offscreenCacheDisabled;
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
    public static volatile boolean connectLogEnabled;
    /**
     * 0 filters failed connects, 1 closes them, and 2 is the default when neither form appears.
     */
    public static volatile int dropFailedConnect;
    public static volatile boolean tcpNoDelayClient;
    public static volatile boolean tcpNoDelayLocalhostClient;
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
    /**
     * 0 means the system default for all four buffer sizes. Only positive configured values are
     * stored.
     */
    public static volatile int localReceiveBuffer;
    public static volatile int remoteReceiveBuffer;
    public static volatile int localSendBuffer;
    public static volatile int remoteSendBuffer;
    public static volatile boolean openOnClient;
    public static volatile boolean channelEvalDisabled;
    public static volatile boolean certPassChangeAllowed;
    public static volatile boolean multiplePrintAdminChange;
    public static volatile boolean logChannelZeroData;
    public static volatile boolean socketTracePrint;
    public static volatile String clipOrigin;
    public static volatile String webOrigin;
    public static volatile boolean fileThreadReading;
    public static volatile boolean vncDisabled;
    public static volatile boolean hyperVDisabled;
    public static volatile boolean vpnDisabled;
    public static volatile boolean cgiChunkEncoding;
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
    /**
     * Milliseconds, at least 1000 after a load; smaller values become 5000.
     */
    public static volatile int fileEventTimeout;
    public static volatile boolean remoteAppAllowed;
    public static volatile String lockedRemoteApp;
    public static volatile boolean ssh2Enabled;
    public static volatile boolean rdpEnabled;
    public static volatile boolean cursorHotspotAdjust;
    public static volatile boolean sslOnHttpDisabled;
    public static volatile boolean sendRegeditTime;
    public static volatile boolean webdavRecognition;
    /**
     * Bytes; 0 is the default and the value for negative or unparseable input.
     */
    public static volatile long maxUploadSize;
    /**
     * Either "" or a bar-wrapped list such as "|exe|zip|".
     */
    public static volatile String uploadExtensions;
    /**
     * -1 means off, 0 means unlimited, and values above 1000 are a byte limit.
     */
    public static volatile long rdpIpLogSize;
    /**
     * -1 means logging is off, 0 means unlimited, and 2000 or more is a byte limit. It is not
     * reset by loadSettings.
     */
    public static volatile long maxLogSize;
    public static volatile boolean logToOutput;
    private static volatile boolean shutDownHook;
    public static volatile boolean noFileListing;
    public static volatile String webFileName;
    public static volatile boolean lockPrintConverters;
    public static String socketPathPrefix;
    public static String socketPathSuffix;
    public static String socketPath;
    public static String socketPathWithComma;
    /**
     * These four arrays always have the same length. They differ only at index 6, which holds '.',
     * ',' and '_' respectively.
     */
    public static char[] socketPathChars;
    public static byte[] socketPathBytes;
    public static byte[] socketPathCommaBytes;
    public static byte[] socketPathUnderscoreBytes;
    public static boolean clipTimingCheck;
    private static String defaultVncSecret;
    private static String defaultRdpSecret;
    public static String[] bindNicList;
    /**
     * Once non-empty, it is never replaced by loadSettings.
     */
    protected static String defaultConfigPassword;
    public static int count;
    public static boolean ipBalanceHeaderDisabled;
    public static boolean xForwardDisabled;
    public static boolean thirdPermMovedDisabled;
    /**
     * A comma-joined list of toAsciiHost results from bind_nic. Once non-empty, it blocks bind_nic
     * on later loads.
     */
    public static String bindHost;
    public static int httpsPort;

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
            NSIOServer.clipSendLimit = 102400;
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
            NSIOServer.defaultPrinterLoadMode = 1;
            NSIOServer.hybridExFirst = false;
            NSIOServer.firstClipMessage = true;
            NSIOServer.webLogonDisabled = true;
            NSIOServer.tcpKeepAlive = true;
            NSIOServer.localReceiveBuffer = 0;
            NSIOServer.remoteReceiveBuffer = 0;
            NSIOServer.localSendBuffer = 0;
            NSIOServer.remoteSendBuffer = 0;
            NSIOServer.openOnClient = true;
            NSIOServer.channelEvalDisabled = false;
            NSIOServer.multiplePrintAdminChange = false;
            NSIOServer.logChannelZeroData = false;
            NSIOServer.socketTracePrint = false;
            NSIOServer.clipOrigin = "";
            NSIOServer.webOrigin = "";
            NSIOServer.fileThreadReading = false;
            NSIOServer.vncDisabled = false;
            NSIOServer.hyperVDisabled = false;
            NSIOServer.vpnDisabled = false;
            NSIOServer.cgiChunkEncoding = true;
            NSIOServer.cgiPreprocessor = "";
            NSIOServer.checkPrintFormat = true;
            NSIOServer.unknownPrintProtocol = "";
            NSIOServer.fileAccessDisabled = false;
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
            NSIOServer.maxUploadSize = 0L;
            NSIOServer.uploadExtensions = "";
            NSIOServer.webFileName = "WebFile";
            NSIOServer.rdpIpLogSize = -1L;
            NSIOServer.logToOutput = false;
            NSIOServer.shutDownHook = true;
            NSIOServer.noFileListing = false;
            // sslv3Mode is 1 when sslProtocols contains the exact, case-sensitive text "SSLv3",
            // and 0 otherwise. sslProtocols must be set before the first load. Only mode 1 can be
            // raised to 2 below.
            NSIOServer.sslv3Mode = NSIOServer.sslProtocols.indexOf("SSLv3") >= 0 ? 1 : 0;
            NSIOServer.lockPrintConverters = true;
            // The file name is appended directly to getBaseDir(), with no separator added in
            // between.
            final File file = new File(getBaseDir() + "settings.bin");
            String lines = "";
            if (file.exists()) {
                lines = BufferUtils.readTextFile(getBaseDir() + "settings.bin");
                // If the decoded text starts with these three characters, the file is read again
                // through readTextFileRaw, and every leading copy is stripped so key matching
                // never sees them.
                if (lines.startsWith("\u00ef\u00bb\u00bf")) // BOM
                {
                    lines = BufferUtils.readTextFileRaw(getBaseDir() + "settings.bin");
                    while (lines.startsWith("\u00ef\u00bb\u00bf")) lines = lines.substring(3);
                }
            } else {
                // A missing settings file is created through writeLineFile with the three BOM
                // bytes. lines stays empty, so this call applies only the defaults and the system
                // property.
                final byte[] data = new byte[3];
                data[0] = (byte) 0xef;
                data[1] = (byte) 0xbb;
                data[2] = (byte) 0xbf;
                BufferUtils.writeLineFile(getBaseDir() + "settings.bin", "\r\n", data, true);
            }
            // false while the settings file is parsed, true for the system property pass
            boolean configLoaded = false;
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
                    if (lines.indexOf("shut_down_hook=false") >= 0) {
                        NSIOServer.shutDownHook = false;
                        Logger.log("Shut down hook disabled!");
                    }
                    // The workaround applies only in mode 1. When sslProtocols lacks "SSLv3", this
                    // line in the file has no effect.
                    if (NSIOServer.sslv3Mode == 1 && lines.indexOf("ie6_ssl_workaround=true") >= 0) {
                        NSIOServer.sslv3Mode = 2;
                        Logger.log("Enable IE6 SSLv3 workaround!");
                    }
                    if (lines.indexOf("webdav_recognition=false") >= 0) {
                        NSIOServer.webdavRecognition = false;
                        Logger.log("Webdav recognition disabled!");
                    }
                    if (lines.indexOf("send_regedit_time=false") >= 0) {
                        NSIOServer.sendRegeditTime = false;
                        Logger.log("Sending regedit time zone disabled!");
                    }
                    if (lines.indexOf("adjust_cursor_hotspot=false") >= 0) {
                        NSIOServer.cursorHotspotAdjust = false;
                        Logger.log("Cursor hot-spot adjusting disabled!");
                    }
                    if (lines.indexOf("disable_rdp=true") >= 0) {
                        NSIOServer.rdpEnabled = false;
                        Logger.log("RDP forwarding disabled!");
                    }
                    if (lines.indexOf("disable_ssh2=true") >= 0) {
                        NSIOServer.ssh2Enabled = false;
                        Logger.log("SSH2 forwarding disabled!");
                    }
                    if (lines.indexOf("allow_remote_app=false") >= 0) {
                        NSIOServer.remoteAppAllowed = false;
                        Logger.log("RemoteApp disabled!");
                    }
                    if (lines.indexOf("random_local_rdp=true") >= 0) {
                        NSIOServer.randomLocalRdp = true;
                        Logger.log("Randomized HTML5 localhost/127.*.*.* enabled!");
                    }
                    if (lines.indexOf("check_print_format=false") >= 0) {
                        NSIOServer.checkPrintFormat = false;
                        Logger.log("No print format checking!");
                    }
                    if (lines.indexOf("cgi_chunk_encoding=false") >= 0) {
                        NSIOServer.cgiChunkEncoding = false;
                        Logger.log("CGI chunk encoding disabled!");
                    }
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
                    // certPassChangeAllowed is neither defaulted nor reset in this method. It only
                    // ever moves to false here and stays false across reloads.
                    if (lines.indexOf("allow_cert_pass_change=false") >= 0) {
                        NSIOServer.certPassChangeAllowed = false;
                        Logger.log("Cert pass changing disabled!");
                    }
                    if (lines.indexOf("enable_first_clip_message=false") >= 0) {
                        NSIOServer.firstClipMessage = false;
                        Logger.log("First clip message disabled!");
                    }
                    if (lines.indexOf("tcp_keep_alive=false") >= 0) {
                        NSIOServer.tcpKeepAlive = false;
                        Logger.log("TCP to RDP keep alive disabled!");
                    }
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
                    // Writing "false" turns the timing check off. "disable_clip_timing=true"
                    // leaves the default, which is on.
                    if (lines.indexOf("disable_clip_timing=false") >= 0) {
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
                    if (lines.indexOf("enable_hsts_https=true") >= 0) {
                        NSIOServer.hstsOff = false;
                        Logger.log("Enabled HSTS HTTPS header!");
                    }
                    if (lines.indexOf("disable_cgi=true") >= 0) {
                        NSIOServer.cgiDisabled = true;
                        Logger.log("Disabled internal webserver CGI!");
                    }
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
                                        long type = 1L;
                                        // A unit is recognised only with a trailing "b". "kb",
                                        // "mb" and "gb" multiply by 1024, 1048576 and 1073741824,
                                        // and a bare "b" means bytes. "20mb" gives 20 * 1048576 =
                                        // 20971520. "20m" fails to parse and becomes -1.
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                type = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                type = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                type = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        long size = -1L;
                                        try {
                                            // The product is not range checked, so a large enough
                                            // number with a "gb" suffix wraps around in long
                                            // arithmetic. Any text left over that is not a plain
                                            // integer lands in the catch and gives -1.
                                            type *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            type = size;
                                        }
                                        // Results above 1000 become a byte limit, and 0 means
                                        // unlimited. Values from 1 to 1000, negatives and parse
                                        // failures all end as -1. "1kb" is 1024 and is accepted;
                                        // "1000" is rejected.
                                        if (type > 1000L) {
                                            Logger.log("Log rdp ip enabled > rdp_log.txt with size limit: " + type);
                                        } else if (type == 0L) {
                                            Logger.log("Log rdp ip enabled > rdp_log.txt with unlimited size");
                                        } else {
                                            Logger.log("Log rdp ip failed, size was set incorrectly: " + type);
                                            type = size;
                                        }
                                        // A quoted "0" stores 0, the same as log_rdp_ip=true. It
                                        // therefore also allows the purge of rdp_log.txt at the
                                        // end of this method when purgeOldLog is set.
                                        NSIOServer.rdpIpLogSize = type;
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                            int size2 = 1;
                                            try {
                                                // Unparseable text falls back to mode 1 and
                                                // negatives clamp to 0, which disables loading. Any
                                                // positive number is stored as given, so "3" becomes
                                                // mode 3.
                                                size2 = Integer.parseInt(groundZero);
                                            } catch (Exception ex2) {
                                                size2 = 1;
                                            }
                                            if (size2 < 0) {
                                                size2 = 0;
                                            }
                                            NSIOServer.defaultPrinterLoadMode = size2;
                                            if (size2 > 0) {
                                                Logger.log("Default printer settings loading mode: " + size2);
                                            } else {
                                                Logger.log("Default printer settings loading disabled: " + size2);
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
                                        long type = 1L;
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                type = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                type = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                type = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        long size = -1L;
                                        try {
                                            type *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            type = size;
                                        }
                                        // Negative or unparseable values give -1 (log disabled)
                                        // and 0 means unlimited. 1 to 1999 also gives -1, and 2000
                                        // or more is kept. "2kb" is 2048 and accepted; "1999"
                                        // disables logging.
                                        if (type < 0L) {
                                            Logger.log("Log disabled!");
                                            type = -1L;
                                        } else if (type == 0L) {
                                            Logger.log("Set unlimited log size");
                                        } else if (type < 2000L) {
                                            Logger.log("Log disabled due wrong value: " + type);
                                            type = -1L;
                                        } else {
                                            Logger.log("Set maximal log size limit: " + type);
                                        }
                                        NSIOServer.maxLogSize = type;
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                        int size3 = 102400;
                                        try {
                                            size3 = Integer.parseInt(groundZero);
                                        } catch (Exception ex3) {
                                            size3 = 102400;
                                        }
                                        if (size3 < 0) {
                                            size3 = -1;
                                        }
                                        NSIOServer.clipSendLimit = size3;
                                        Logger.log("Set clipboard size limit: " + size3);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                        long type = 1L;
                                        if (lowerCase.endsWith("b")) {
                                            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            if (lowerCase.endsWith("k")) {
                                                type = 1024L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("m")) {
                                                type = 1048576L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            } else if (lowerCase.endsWith("g")) {
                                                type = 1073741824L;
                                                lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
                                            }
                                        }
                                        // Parse failures and negative values both end as 0, which
                                        // is also the default. Only positive sizes are logged.
                                        // "10mb" gives 10 * 1048576 = 10485760.
                                        long size = 0L;
                                        try {
                                            type *= Long.parseLong(lowerCase);
                                        } catch (Exception ex) {
                                            type = size;
                                        }
                                        if (type < 0L) {
                                            type = 0L;
                                        }
                                        NSIOServer.maxUploadSize = type;
                                        if (type > 0L) {
                                            Logger.log("Set max upload size limit: " + type + " bytes");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                        int size4 = 5000;
                                        try {
                                            size4 = Integer.parseInt(groundZero);
                                        } catch (Exception ex4) {
                                            size4 = 5000;
                                        }
                                        // Values under 1000 ms are replaced by 5000, not raised to
                                        // 1000. "800" ends as 5000, while "1000" stays 1000.
                                        // Unparseable text also gives 5000.
                                        if (size4 < 1000) {
                                            size4 = 5000;
                                        }
                                        NSIOServer.fileEventTimeout = size4;
                                        Logger.log("Minimal file event timeout in milliseconds: " + size4);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                        int size5 = 5242880;
                                        try {
                                            size5 = Integer.parseInt(groundZero);
                                        } catch (Exception ex5) {
                                            size5 = 5242880;
                                        }
                                        // Negative values clamp to 0, and a parse failure keeps
                                        // 5242880.
                                        if (size5 < 0) {
                                            size5 = 0;
                                        }
                                        NSIOServer.maxWebSocketFrameSize = size5;
                                        Logger.log("Maximal websockets frame fragments size: " + size5);
                                    }
                                }
                            }
                        }
                    }
                    if (!configLoaded) {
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
                                        int size6 = 0;
                                        try {
                                            size6 = Integer.parseInt(groundZero);
                                        } catch (Exception ex6) {
                                            size6 = 0;
                                        }
                                        // Zero, negatives and unparseable text all store 0, which
                                        // the log reports as the system default buffer. The three
                                        // blocks that follow apply the same rule to the other
                                        // buffers.
                                        if (size6 > 0) {
                                            NSIOServer.localReceiveBuffer = size6;
                                            Logger.log("Enable local host receive buffer: " + size6);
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
                                        int size6 = 0;
                                        try {
                                            size6 = Integer.parseInt(groundZero);
                                        } catch (Exception ex6) {
                                            size6 = 0;
                                        }
                                        if (size6 > 0) {
                                            NSIOServer.remoteReceiveBuffer = size6;
                                            Logger.log("Enable remote host receive buffer: " + size6);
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
                                        int size6 = 0;
                                        try {
                                            size6 = Integer.parseInt(groundZero);
                                        } catch (Exception ex6) {
                                            size6 = 0;
                                        }
                                        if (size6 > 0) {
                                            NSIOServer.localSendBuffer = size6;
                                            Logger.log("Enable local host send buffer: " + size6);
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
                                        int size6 = 0;
                                        try {
                                            size6 = Integer.parseInt(groundZero);
                                        } catch (Exception ex6) {
                                            size6 = 0;
                                        }
                                        if (size6 > 0) {
                                            NSIOServer.remoteSendBuffer = size6;
                                            Logger.log("Enable remote host send buffer: " + size6);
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
                                        } catch (Exception ex7) {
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
                                                final String gzt = groundZero.substring(1);
                                                int port = 0;
                                                try {
                                                    port = Integer.parseInt(gzt);
                                                }
                                                catch(Exception ex)
                                                {
                                                    port=0;
                                                }
                                                if (gzt.length() > 0 && port > 0 && port <= 65534) {
                                                    NSIOServer.forwardPort = gzt;
                                                    NSIOServer.httpOnlyDisabled = true;
                                                    Logger.log("Disabled http only with port forwarding to: " + gzt);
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
                                final String[] patterns = BufferUtils.splitTokens(termMFlash, "|".charAt(0));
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
                                final String[] patterns = BufferUtils.splitTokens(termMFlash, "|".charAt(0));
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
                    } catch (Exception ex8) {
                    }
                }
            }
        }
    }
}
