// Stand-in for the maker's campaign and ad tracking server (tracking-api.example, data.example),
// which can't be had here. A small server on loopback ports; a ProxySelector sends only the
// *.example hosts to it: plain HTTP as a proxy, https through CONNECT to a TLS endpoint with a
// self-signed certificate (target/test-classes/stand-in.p12, made by the build) that this JVM is
// set to trust. It keeps every request it received for runs and tests to read.
package standin.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TrackingServer {

    /** One request as the stand-in received it. */
    public static class Request {
        public final String host;
        public final String path;
        public final Map<String, String> params;
        /** Whether it came over TLS. */
        public final boolean secure;

        Request(String host, String path, Map<String, String> params, boolean secure) {
            this.host = host;
            this.path = path;
            this.params = params;
            this.secure = secure;
        }

        @Override
        public String toString() {
            return (secure ? "https://" : "http://") + host + path + " " + params;
        }
    }

    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Set<String> handedOutDates = Collections.synchronizedSet(new HashSet<String>());
    private volatile long clockOffsetMillis;
    private volatile boolean refusing;

    private HttpServer http;
    private HttpsServer https;
    private ServerSocket connectProxy;
    private ProxySelector previousSelector;
    private SSLSocketFactory previousSocketFactory;

    public static TrackingServer start() throws Exception {
        TrackingServer server = new TrackingServer();
        server.open();
        return server;
    }

    private void open() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();

        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TrackingServer.class.getClassLoader().getResourceAsStream("stand-in.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();

        connectProxy = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::acceptTunnels, "stand-in CONNECT");
        acceptor.setDaemon(true);
        acceptor.start();

        previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        previousSelector = ProxySelector.getDefault();
        final Proxy plainProxy = new Proxy(Proxy.Type.HTTP, http.getAddress());
        final Proxy tunnelProxy = new Proxy(Proxy.Type.HTTP, connectProxy.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host == null || !host.endsWith(".example")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList("https".equalsIgnoreCase(uri.getScheme()) ? tunnelProxy : plainProxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public void stop() throws IOException {
        ProxySelector.setDefault(previousSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
        connectProxy.close();
        http.stop(0);
        https.stop(0);
    }

    /** Moves the stand-in's clock away from the device's, so that a fresh clientkey is refused. */
    public void setClockOffsetMillis(long offset) {
        clockOffsetMillis = offset;
    }

    /** Refuses every request, as for a wrong clientkey, whatever key it carries. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(host, path, params, exchange instanceof HttpsExchange));

        String body;
        int status = 200;
        String minute = minute(0);
        if (!path.equals("/index.php/user/add") && !path.startsWith("/index.php/campaign/tracking/")) {
            status = 404;
            body = "{\"error\":404}";
        } else if (refusing || !isValidKey(params.get("clientkey"), minute)) {
            handedOutDates.add(minute);
            body = "{\"error\":1,\"date\":\"" + minute + "\"}";
        } else if (path.equals("/index.php/user/add")) {
            body = "{\"status\":\"success\",\"error\":0,\"country\":" + jsonString(params.get("country")) + "}";
        } else {
            body = "{\"status\":\"success\",\"error\":0}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // as a PHP script answers by default; the app's client takes only text types
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isValidKey(String key, String minute) {
        if (key == null) {
            return false;
        }
        if (key.equals(md5(minute)) || key.equals(md5(minute(-60000)))) {
            return true;
        }
        synchronized (handedOutDates) {
            for (String date : handedOutDates) {
                if (key.equals(md5(date))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The stand-in's current London minute, moved by delta milliseconds. */
    private String minute(long delta) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(new Date(System.currentTimeMillis() + clockOffsetMillis + delta));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jsonString(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers each CONNECT and then joins the client to the TLS endpoint, byte for byte. */
    private void acceptTunnels() {
        while (!connectProxy.isClosed()) {
            try {
                final Socket client = connectProxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "stand-in tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(https.getAddress().getAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the CONNECT request's header ends with an empty line
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread up = new Thread(() -> copy(in, server));
            up.setDaemon(true);
            up.start();
            copy(server.getInputStream(), c);
            up.join();
        } catch (Exception ignored) {
            // a closed tunnel ends here
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }
}
