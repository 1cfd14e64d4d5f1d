package com.syravia.stubs;

// Stand-in for the print site's server (m.printshop.example, m.photo-print.example,
// m.photobook.example, m.photoprint.example, www.printshop.example and the storage host
// storage-cdn.photoprint.example): one in-process HTTPS server on 127.0.0.1:443 with the site's
// API, storage and update feed (site pages answer 404), its state in memory seeded from seed.json.
// The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts its key through
// -Djavax.net.ssl.trustStore=stubs/keystore.p12 (PKCS12, password changeit).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /**
     * Commands to the running server. It is reached through the platform MBean server, so a
     * class loader other than the one that started it (Robolectric makes one per sandbox) talks
     * to the same server and state.
     */
    public interface Control {
        String call(String command);
    }

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String MBEAN_NAME = "com.syravia.stubs:type=StandInServer";

    private static HttpsServer server;
    private static ExecutorService executor;
    private static volatile SiteState state;

    private StandInServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (isRegistered()) {
            return;
        }
        try {
            state = new SiteState(loadSeed());
            final HttpsServer https = HttpsServer.create(
                    new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                private int count;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stand-in-server-" + (++count));
                    t.setDaemon(true);
                    return t;
                }
            });
            https.setExecutor(executor);
            // The dispatcher thread takes the daemon flag of the thread that starts the server,
            // so a daemon thread starts it and the server never keeps the JVM alive.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    https.start();
                }
            }, "stand-in-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
            register();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /** Puts the seed state back (users, albums, files, projects, subject images, log). */
    public static void reset() {
        start();
        call("reset");
    }

    /** Stops the server and forgets it; start() makes a new one. */
    public static void stop() {
        if (isRegistered()) {
            call("stop");
        }
    }

    /** The captcha characters behind a token, "" for an unknown token. */
    public static String captchaText(String token) {
        return call("captcha " + token);
    }

    /** The token handed out last by captcha_token, "" before any. */
    public static String lastCaptchaToken() {
        return call("last-captcha");
    }

    /** The ikeid of an account, "" when no such user name exists. */
    public static String ikeidOf(String username) {
        return call("ikeid " + username);
    }

    /** The next n storage POSTs answer 500 and store nothing. */
    public static void failNextUploads(int n) {
        call("fail-uploads " + n);
    }

    /** Changes the versionCode that the update feed announces. */
    public static void setUpdateVersionCode(int versionCode) {
        call("update-version " + versionCode);
    }

    /** Every request so far to this path (all when path is null or ""): host, method, path, params, files. */
    public static JSONArray requests(String path) {
        try {
            return new JSONArray(call("requests " + (path == null ? "" : path)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The whole state: users, albums with images, projects, subject_images, old_subjects, files. */
    public static JSONObject state() {
        try {
            return new JSONObject(call("state"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String call(String command) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Object result = mbs.invoke(new ObjectName(MBEAN_NAME), "call", new Object[]{command},
                    new String[]{String.class.getName()});
            return (String) result;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + command + ": " + e, e);
        }
    }

    private static boolean isRegistered() {
        try {
            return ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(MBEAN_NAME));
        } catch (Exception e) {
            return false;
        }
    }

    private static void register() throws Exception {
        Control control = new Control() {
            @Override
            public String call(String command) {
                try {
                    return command(command);
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        };
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(control, Control.class),
                new ObjectName(MBEAN_NAME));
    }

    private static String command(String command) throws Exception {
        int space = command.indexOf(' ');
        String name = space < 0 ? command : command.substring(0, space);
        String arg = space < 0 ? "" : command.substring(space + 1);
        SiteState s = state;
        switch (name) {
            case "reset":
                state = new SiteState(loadSeed());
                return "";
            case "stop":
                synchronized (StandInServer.class) {
                    server.stop(0);
                    executor.shutdownNow();
                    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN_NAME));
                    server = null;
                }
                return "";
            case "captcha":
                return s.captchaText(arg);
            case "last-captcha":
                return s.lastCaptchaToken();
            case "ikeid":
                return s.ikeidOf(arg);
            case "fail-uploads":
                s.failNextUploads(Integer.parseInt(arg.trim()));
                return "";
            case "update-version":
                s.setUpdateVersionCode(Integer.parseInt(arg.trim()));
                return "";
            case "requests":
                return s.requests(arg);
            case "state":
                return s.dump();
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            SiteState.Answer answer;
            try {
                FormRequest request = new FormRequest(exchange.getRequestMethod(),
                        exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestBody());
                answer = state.handle(request);
            } catch (IOException e) {
                answer = SiteState.Answer.text(400, "text/plain; charset=utf-8", "bad request: " + e.getMessage());
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean noBody = answer.body.length == 0 || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(answer.code, noBody ? -1 : answer.body.length);
            if (!noBody) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore",
                System.getProperty("user.dir") + File.separator + "stubs" + File.separator + "keystore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        // The first TLS provider installed: under Robolectric that is Conscrypt, whose EC parameters
        // the JDK's own TLS engine cannot set itself up with once Conscrypt is first in line.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Sets the TLS engine up now, before any provider is put in front of it later on.
        ctx.createSSLEngine();
        return ctx;
    }

    private static JSONObject loadSeed() throws IOException, JSONException {
        InputStream in = StandInServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            in = new FileInputStream(System.getProperty("user.dir") + "/stubs/server/resources/seed.json");
        }
        try {
            return new JSONObject(new String(FormRequest.readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }
}
