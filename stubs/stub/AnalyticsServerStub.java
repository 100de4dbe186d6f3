package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two analytics servers, which can't be had here, on 127.0.0.1 only.
 * <ul>
 * <li>The configuration service, GET /config: answers with a configuration made of this stand-in's
 * own settings (the defaults below, each of which can be given), whose server uri is its own
 * report address. It prints the request line.</li>
 * <li>The report service, POST /report: inflates the Deflate body, takes the form field "e",
 * URL-decodes it and prints the JSON report on one line ("REPORT {...}"), then answers 200. A body
 * it can't read gets 400.</li>
 * </ul>
 * Run: java stub.AnalyticsServerStub PORT [name=value ...]; port 0 takes a free one.
 */
public class AnalyticsServerStub {

    private static final String[] DEFAULTS = {
        "disableLocation=false", "alwaysAnonymous=false", "frequencyCapping=1", "type=all",
        "minBundleSize=20", "minSendingInterval=0", "maxCacheSize=100",
        "version=1", "expiration=60"};

    private final Properties settings = new Properties();
    private final PrintStream out;
    private final HttpServer server;

    public AnalyticsServerStub(int port, String[] givenSettings, PrintStream out) throws IOException {
        setAll(DEFAULTS);
        setAll(givenSettings);
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", this::configuration);
        server.createContext("/report", this::report);
        server.start();
    }

    private void setAll(String[] nameValues) {
        for (String nameValue : nameValues) {
            int separator = nameValue.indexOf('=');
            settings.setProperty(nameValue.substring(0, separator), nameValue.substring(separator + 1));
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void configuration(HttpExchange exchange) throws IOException {
        out.println("CONFIGURATION " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String json = "{\"logging\":{" + fields("disableLocation", "alwaysAnonymous", "frequencyCapping", "type")
                + "},\"storage\":{" + fields("minBundleSize", "minSendingInterval", "maxCacheSize")
                + "},\"server\":{" + fields("version", "expiration")
                + ",\"uri\":\"" + getBaseUrl() + "/report\"}}";
        answer(exchange, 200, json);
    }

    private String fields(String... names) {
        StringBuilder json = new StringBuilder();
        for (String name : names) {
            json.append(json.length() > 0 ? "," : "").append('"').append(name).append("\":\"")
                    .append(settings.getProperty(name)).append('"');
        }
        return json.toString();
    }

    private void report(HttpExchange exchange) throws IOException {
        String report = null;
        try {
            String form = new String(readAll(new InflaterInputStream(exchange.getRequestBody())), "UTF-8");
            for (String field : form.split("&")) {
                if (field.startsWith("e=")) {
                    report = URLDecoder.decode(field.substring(2), "UTF-8");
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            out.println("UNREADABLE REPORT: " + e);
        }
        if (report == null) {
            answer(exchange, 400, "Bad Request");
            return;
        }
        out.println("REPORT " + report);
        answer(exchange, 200, "OK");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] givenSettings = new String[args.length - 1];
        System.arraycopy(args, 1, givenSettings, 0, givenSettings.length);
        AnalyticsServerStub stub = new AnalyticsServerStub(Integer.parseInt(args[0]), givenSettings, System.out);
        System.out.println("Configuration service: " + stub.getBaseUrl() + "/config?");
    }
}
