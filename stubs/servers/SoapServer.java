// Stand-in for the update service that the app reaches over SOAP 1.1, which can't be had here. It
// answers from the files in its folder: config.json, APKs named hhtview-<version>[-testing].apk and
// a logs folder; the licence call always refuses. Calls without the right Basic credentials get 401.
// Run it on its own with `java stubs/servers/SoapServer.java <port> <folder> <user> <password>`.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServer {
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern APK = Pattern.compile("hhtview-(\\d+(?:\\.\\d+)*)(-testing)?\\.apk");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** The name of every call answered, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final File folder;
    private final String authorization;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        new SoapServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]).start();
    }

    public SoapServer(int port, File folder, String user, String password) throws IOException {
        this.folder = folder;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        System.out.println("SOAP service stand-in on http://127.0.0.1:" + port() + "/ serving " + folder);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Element request = null;
            Map<String, String> in = new LinkedHashMap<>();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                request = firstElement(firstElement(envelope, "Body"), null);
                for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
                }
            } catch (Exception e) {
                reply(exchange, 500, fault("Unreadable request: " + e));
                return;
            }
            String name = request.getLocalName();
            System.out.println("<- " + name + " " + in.keySet());
            calls.add(name);
            Map<String, String> out = answer(name, in);
            if (out == null) {
                reply(exchange, 500, fault("Unknown call " + name));
                return;
            }
            StringBuilder body = new StringBuilder("<m:" + name.replace("Input", "Output") + " xmlns:m=\"" + request.getNamespaceURI() + "\">");
            out.forEach((key, value) -> body.append('<').append(key).append('>').append(escape(value)).append("</").append(key).append('>'));
            body.append("</m:").append(name.replace("Input", "Output")).append('>');
            reply(exchange, 200, body.toString());
        }
    }

    private Map<String, String> answer(String name, Map<String, String> in) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        switch (name) {
            case "GETANDROIDCONFIGInput": {
                File config = new File(folder, "config.json");
                Instant modified = Instant.ofEpochMilli(config.lastModified()).truncatedTo(ChronoUnit.SECONDS);
                String last = in.getOrDefault("ILASTDATE-TIMESTAMP-IN", "");
                boolean newer = config.exists() && (last.isEmpty() || LocalDateTime.parse(last).toInstant(ZoneOffset.UTC).isBefore(modified));
                out.put("ODATE-TIMESTAMP-OUT", newer ? DATE.format(modified) : "");
                out.put("OCONFIG-VARCHAR2-OUT", newer ? Files.readString(config.toPath()) : "");
                return out;
            }
            case "GETANDROIDVERSIONInput":
            case "GETANDROIDWORKINGVERSIONInput": {
                boolean testing = name.equals("GETANDROIDVERSIONInput") && "1".equals(in.get("ITESTING-NUMBER-IN"));
                Optional<File> apk = newestApk(in.getOrDefault("IVERSION-VARCHAR2-IN", "0"), testing);
                out.put("OAPK-XMLTYPE-OUT", apk.isPresent() ? Base64.getEncoder().encodeToString(Files.readAllBytes(apk.get().toPath())) : "");
                return out;
            }
            case "POSTLOGInput": {
                File logs = new File(folder, "logs");
                logs.mkdirs();
                Files.writeString(new File(logs, in.getOrDefault("IANDROIDID-VARCHAR2-IN", "unknown") + ".log").toPath(),
                        in.getOrDefault("ILOG-CLOB-IN", ""), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return out;
            }
            case "GETANDROIDLICENCEInput":
                out.put("OLICENCE-VARCHAR2-OUT", "");
                return out;
            default:
                return null;
        }
    }

    /** The APK of the highest version above the current one; testing builds only when asked for. */
    private Optional<File> newestApk(String current, boolean testing) {
        File[] files = folder.listFiles();
        return Stream.of(files == null ? new File[0] : files)
                .filter(f -> {
                    Matcher m = APK.matcher(f.getName());
                    return m.matches() && (testing || m.group(2) == null) && compare(m.group(1), current) > 0;
                })
                .max(Comparator.comparing(File::getName, (a, b) -> compare(version(a), version(b))));
    }

    private static String version(String fileName) {
        Matcher m = APK.matcher(fileName);
        m.matches();
        return m.group(1);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
    }

    private static String fault(String text) {
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(text) + "</faultstring></soap:Fault>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
