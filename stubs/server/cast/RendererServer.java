/*
 * Stand-in for a DLNA media renderer on the local network (a TV or speaker the app casts to): on
 * 127.0.0.1 it answers SSDP M-SEARCH requests for media renderers on a UDP port of its own (the app
 * is pointed at it with the setting app.cast.SsdpDiscovery.TARGET_PROPERTY = "127.0.0.1:" +
 * ssdpPort()), serves its device description over HTTP and carries out the AVTransport SOAP
 * actions: SetAVTransportURI keeps the URI, Play / Pause / Stop set the transport state, Seek keeps
 * the target, GetPositionInfo and GetTransportInfo report them. A body that is not well-formed,
 * namespaced SOAP gets a 500 fault, as a renderer would answer.
 */
package cast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class RendererServer {
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** One action the renderer carried out: its name and arguments. */
    public static final class Call {
        public final String action;
        public final Map<String, String> args;

        Call(String action, Map<String, String> args) {
            this.action = action;
            this.args = args;
        }
    }

    private final String name;
    private final HttpServer http;
    private final DatagramSocket ssdp;
    private final Thread ssdpThread;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile String uri = "";
    private volatile String state = "NO_MEDIA_PRESENT";
    private volatile String position = "00:00:00";

    public RendererServer(String name) throws IOException {
        this.name = name;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", this::description);
        http.createContext("/AVTransport/control", this::control);
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        ssdpThread = new Thread(this::answerSearches, "ssdp-renderer");
        ssdpThread.setDaemon(true);
    }

    public RendererServer start() {
        http.start();
        ssdpThread.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public String controlUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/AVTransport/control";
    }

    public String transportState() {
        return state;
    }

    public String currentUri() {
        return uri;
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(in);
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                continue;
            }
            String text = new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII);
            String st = header(text, "ST");
            if (!text.startsWith("M-SEARCH") || st == null
                    || !(st.equals("ssdp:all") || st.startsWith("urn:schemas-upnp-org:device:MediaRenderer:"))) {
                continue;
            }
            // The reply lacks the EXT and SERVER headers that UPnP requires. For ssdp:all it sends
            // one reply echoing ssdp:all, where a device sends one per device and service type.
            String reply = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "ST: " + st + "\r\n"
                    + "USN: uuid:renderer-" + http.getAddress().getPort() + "::" + st + "\r\n"
                    + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n\r\n";
            byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
            try {
                ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException ignored) {
                // the searcher is gone
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void description(HttpExchange exchange) throws IOException {
        // The description has no UDN and lists only AVTransport, without the ConnectionManager and
        // RenderingControl services that MediaRenderer:1 requires.
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><serviceList><service>"
                + "<serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>";
        send(exchange, 200, xml);
    }

    private void control(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
        Element action;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element soapBody = (Element) envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            action = firstElement(soapBody);
        } catch (Exception e) {
            action = null;
        }
        if (action == null || !AV_TRANSPORT.equals(action.getNamespaceURI()) || soapAction == null
                || !soapAction.equals("\"" + AV_TRANSPORT + "#" + action.getLocalName() + "\"")) {
            send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>"));
            return;
        }
        Map<String, String> args = new LinkedHashMap<>();
        for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(n.getLocalName() == null ? n.getNodeName() : n.getLocalName(), n.getTextContent());
            }
        }
        String verb = action.getLocalName();
        calls.add(new Call(verb, args));
        String out = "";
        switch (verb) {
            case "SetAVTransportURI":
                uri = args.getOrDefault("CurrentURI", "");
                state = "STOPPED";
                break;
            case "Play":
                state = "PLAYING";
                break;
            case "Pause":
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                state = "STOPPED";
                break;
            case "Seek":
                // Target is stored without checking Unit, and position never advances while
                // PLAYING.
                position = args.getOrDefault("Target", position);
                break;
            case "GetPositionInfo":
                // Track and duration are fixed, and TrackMetaData, AbsTime and the counters
                // required by the spec are left out.
                out = "<Track>1</Track><TrackDuration>00:00:00</TrackDuration><TrackURI>" + escape(uri)
                        + "</TrackURI><RelTime>" + position + "</RelTime>";
                break;
            case "GetTransportInfo":
                out = "<CurrentTransportState>" + state + "</CurrentTransportState>";
                break;
            default:
                // The fault carries no UPnPError detail with an error code.
                send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>"));
                return;
        }
        send(exchange, 200, envelope("<u:" + verb + "Response xmlns:u=\"" + AV_TRANSPORT + "\">" + out + "</u:" + verb + "Response>"));
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
