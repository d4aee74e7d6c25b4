/*
 * Stand-in for the app's gateway server (the real one can't be had here). One server on this machine
 * serves both of the app's transports on one port: the framed socket protocol of SocketClient (ten
 * ASCII digits giving the payload's byte length, then the payload; the answer starts with the
 * request's number) and SOAP over HTTP as ksoap2 posts it (the same request line in "prmParameters";
 * the answer in "<method>Result"). Each request's MAC is checked as CryptoHelper makes it; the
 * service code picks the operation, which answers from the State it keeps.
 *
 * Alone (see the README): mvn -B -q compile exec:java -Dexec.mainClass=gateway.GatewayServer
 *     -Dexec.classpathScope=compile -Djdk.net.hosts.file=src/test/resources/gateway-hosts
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {
    public static final int PORT = 27202;
    static final String SEP = Request.SEP;
    /** The answer that tells the app its session is no longer valid. */
    static final String SESSION_INVALID = "400" + SEP + "نشست شما معتبر نیست";

    public interface Operation {
        /** The answer's fields joined by '•'. */
        String answer(Request request);
    }

    /** Answers an HTTP request that is not a SOAP request line (a path of its own, e.g. an upload). */
    public interface HttpRoute {
        byte[] answer(String method, String path, Map<String, String> headers, byte[] body);
    }

    public final State state = new State();
    private final Map<String, Operation> operations = new HashMap<>();
    private final Map<String, HttpRoute> routes = new HashMap<>();
    private final Map<String, Function<String, String>> redirects = new HashMap<>();
    private ServerSocket serverSocket;

    public GatewayServer() {
        StartOps.register(this);
        MainOps.register(this);
        PayOps.register(this);
        CardOps.register(this);
        MerchantOps.register(this);
        InvoiceOps.register(this);
        PeopleOps.register(this);
        CashDeskOps.register(this);
        BankPage.register(this);
    }

    /** Registers the operation for a service code; for 717, "717:" + the process code. */
    public void on(String key, Operation operation) {
        operations.put(key, operation);
    }

    /** Registers an HTTP route by its path prefix, for what is not a SOAP request line. */
    public void route(String pathPrefix, HttpRoute route) {
        routes.put(pathPrefix, route);
    }

    /** Registers an HTTP route that sends the browser on (302) to the address it makes of the path; none (null) is a 404. */
    public void redirect(String pathPrefix, Function<String, String> location) {
        redirects.put(pathPrefix, location);
    }

    /** An operation that needs a signed-in customer; other sessions get the "400" answer. */
    public interface CustomerOperation {
        String answer(Request request, State.Customer customer);
    }

    public void onSignedIn(String key, CustomerOperation operation) {
        on(key, request -> {
            State.Customer customer = state.customerOf(request);
            return customer == null ? SESSION_INVALID : operation.answer(request, customer);
        });
    }

    /** Runs alone on the address the gateway's name resolves to (the hosts-file setting), until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        GatewayServer server = new GatewayServer();
        InetAddress address = InetAddress.getByName("gateway.example");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        server.state.settings.address = System.getProperty("gateway.address", address.getHostAddress() + ":" + port);
        server.start(address, port);
        System.out.println("gateway stand-in listening on " + address.getHostAddress() + ":" + server.port());
        Thread.currentThread().join();
    }

    /** Listens on the address and port (the tests take the address the gateway's name resolves to). */
    public synchronized void start(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "gateway-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "gateway-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The answer to one request line: its fields, or an error when it can't be read or its MAC is wrong. */
    public String answer(Request request) {
        if (!request.macValid()) return "-1" + SEP + "MAC نامعتبر است";
        String key = request.service;
        if (key.equals("717")) {
            String[] process = request.param(0).split(",");
            key = "717:" + (process.length > 1 ? process[1] : "");
        }
        Operation operation = operations.get(key);
        if (operation == null) return "-1" + SEP + "سرویس " + key + " پشتیبانی نمی‌شود";
        return operation.answer(request);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(4);
            byte[] start = in.readNBytes(4);
            in.reset();
            if (new String(start, StandardCharsets.US_ASCII).matches("[A-Z]{3} |[A-Z]{4}")) {
                serveHttp(in, out);
                return;
            }
            while (true) {
                byte[] length = in.readNBytes(10);
                if (length.length < 10) return;
                byte[] payload = in.readNBytes(Integer.parseInt(new String(length, StandardCharsets.US_ASCII).trim()));
                String line = new String(payload, StandardCharsets.UTF_8);
                String reply;
                try {
                    Request request = Request.parse(line);
                    reply = request.tag() + SEP + answer(request);
                    if (Boolean.getBoolean("gateway.log")) System.out.println("gateway: " + line + " => " + reply);
                } catch (RuntimeException e) {
                    reply = line.split(SEP, 2)[0] + SEP + "-1" + SEP + "درخواست نامعتبر";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                out.write((String.format(Locale.ENGLISH, "%010d", bytes.length)).getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        }
    }

    private static final Pattern BODY_ELEMENT = Pattern.compile(
            "<(?:\\w+:)?Body[^>]*>\\s*<(?:(\\w+):)?(\\w+)([^>]*)>", Pattern.DOTALL);
    private static final Pattern PARAMETERS = Pattern.compile(
            "<(?:\\w+:)?prmParameters[^>]*>(.*?)</(?:\\w+:)?prmParameters>", Pattern.DOTALL);
    private static final Pattern NAMESPACE = Pattern.compile("xmlns(?::\\w+)?=\"([^\"]*)\"");

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String path = requestLine.length > 1 ? requestLine[1] : "/";
        for (Map.Entry<String, Function<String, String>> redirect : redirects.entrySet()) {
            if (path.startsWith(redirect.getKey())) {
                String location = redirect.getValue().apply(path);
                String head = location == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 302 Found\r\nLocation: " + location;
                out.write((head + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
        }
        for (Map.Entry<String, HttpRoute> route : routes.entrySet()) {
            if (path.startsWith(route.getKey())) {
                byte[] answer = route.getValue().answer(requestLine[0], path, headers, body);
                writeHttp(out, answer == null ? 404 : 200, "application/octet-stream", answer == null ? new byte[0] : answer);
                return;
            }
        }
        String xml = new String(body, StandardCharsets.UTF_8);
        Matcher element = BODY_ELEMENT.matcher(xml);
        Matcher parameters = PARAMETERS.matcher(xml);
        boolean hasElement = element.find(), hasLine = hasElement && parameters.find();
        String line = hasLine ? unescape(parameters.group(1)) : "";
        // a method sent without a request line (ChangeWSAddress's TestService) has its operation under "soap:" + its name;
        // a line without header, session and MAC (ITPService's CheckVersion) under "plain:" + its service code
        Operation plain = hasElement && !hasLine ? operations.get("soap:" + element.group(2))
                : hasLine && line.indexOf('~') < 0 ? operations.get("plain:" + line.split(SEP, 2)[0]) : null;
        if (!hasLine && plain == null) {
            writeHttp(out, 500, "text/xml; charset=utf-8", fault("no request line").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = element.group(2);
        Matcher ns = NAMESPACE.matcher(element.group(3));
        String namespace = ns.find() ? ns.group(1) : "http://tempuri.org/";
        String result;
        try {
            result = plain != null ? plain.answer(hasLine ? Request.plain(line) : null) : answer(Request.parse(line));
        } catch (RuntimeException e) {
            result = "-1" + SEP + "درخواست نامعتبر";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + namespace + "\"><" + method + "Result>" + escape(result)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        writeHttp(out, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static void writeHttp(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r') line.write(b);
        return line.toString(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
