package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the app's back end: the operator platform that diagnoses the customer's line and
 * commands the router (the SOAP service at /OneClickWs/OneClickWs, over HTTPS with a self-signed
 * certificate and also over plain HTTP), plus the plain HTTP server of the menu JSON, its icons
 * and the web pages the app links to. It rebuilds nothing of that platform: it answers from the
 * request, the small data files next to this class (users.xml, diagnoses.xml, wifi.xml,
 * tutorial.xml, menu.json) and an in-memory state per service. Loopback (127.0.0.1) only.
 * As the licence server it always refuses: getPlatformVersion sends yesterday as expiration date.
 */
public class StandInServer {

    private static final String SOAP_PATH = "/OneClickWs/OneClickWs";
    private static final String TIMESTAMP = "dd-MM-yy HH:mm:ss";
    private static final Pattern ICON = Pattern.compile("/icons/[\\w-]+?_(\\d{1,3})x\\1(_sel)?\\.png");
    private static final Pattern WIFI_ACTION =
            Pattern.compile("wifi(?:_ssid(\\d+))?_(enable|disable|setssid|setsecurity|setchannel)(_5)?");
    private static final Pattern INPUT = Pattern.compile("#([^#]*)#([^#]*)#");

    /** What the stand-in remembers about one service (one router and line). */
    private static class State {
        Element wifis;
        Set<String> done = new HashSet<String>();
        String activityId;
        Date activityStart;
        int polls;
    }

    private final HttpsServer soapServer;
    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String httpBase;
    private final Document users, diagnoses, wifiTemplate, tutorial;
    private final String menu, menuVersion;
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, State> states = new HashMap<String, State>();
    private final List<Map<String, String>> executed = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> surveys = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<Map<String, String>>();
    private int counter;

    private StandInServer(int soapPort, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        soapServer = HttpsServer.create(new InetSocketAddress(loopback, soapPort), 0);
        soapServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        httpBase = "http://127.0.0.1:" + httpServer.getAddress().getPort();

        users = xml("users.xml");
        diagnoses = xml("diagnoses.xml");
        wifiTemplate = xml("wifi.xml");
        tutorial = xml("tutorial.xml");
        // Icon names become URLs on this server; the menu version is the botonera version
        String json = data("menu.json");
        menu = Pattern.compile("(\"icon\"\\s*:\\s*\")([^\"/]+\")").matcher(json)
                .replaceAll("$1" + Matcher.quoteReplacement(httpBase + "/icons/") + "$2");
        Matcher version = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(json);
        version.find();
        menuVersion = version.group(1);

        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        soapServer.createContext("/", handler);
        httpServer.createContext("/", handler);
        soapServer.setExecutor(executor);
        httpServer.setExecutor(executor);
        soapServer.start();
        httpServer.start();
    }

    /** Starts both sides on 127.0.0.1; a port of 0 picks a free one. */
    public static StandInServer start(int soapPort, int httpPort) throws Exception {
        return new StandInServer(soapPort, httpPort);
    }

    /** Arguments: the SOAP (HTTPS) port and the plain HTTP port. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("SOAP: " + server.getSoapUrl());
        System.out.println("HTTP: " + server.getHttpBase());
    }

    public String getSoapUrl() {
        return "https://127.0.0.1:" + soapServer.getAddress().getPort() + SOAP_PATH;
    }

    public String getHttpBase() {
        return httpBase;
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        soapServer.stop(0);
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /** Makes every token handed out so far unknown, so the next call gets ERRTOK. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    /** The executeAction requests applied, each as its parameter elements (actId, actIpt...). */
    public List<Map<String, String>> executedActions() {
        return Collections.unmodifiableList(executed);
    }

    /** The registerSurvey requests received (result, message...). */
    public List<Map<String, String>> surveys() {
        return Collections.unmodifiableList(surveys);
    }

    /** The sendSuggestion requests received (user, mac, message...). */
    public List<Map<String, String>> suggestions() {
        return Collections.unmodifiableList(suggestions);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher icon = ICON.matcher(path);
            if ("POST".equals(exchange.getRequestMethod()) && SOAP_PATH.equals(path)) {
                reply(exchange, 200, "text/xml; charset=utf-8", soap(readAll(exchange.getRequestBody())));
            }
            else if ("/menu.json".equals(path)) {
                reply(exchange, 200, "application/json; charset=utf-8", menu.getBytes(StandardCharsets.UTF_8));
            }
            else if (icon.matches() && Integer.parseInt(icon.group(1)) > 0) {
                reply(exchange, 200, "image/png", png(Integer.parseInt(icon.group(1)), icon.group(2) != null));
            }
            else if (path.startsWith("/icons/")) {
                reply(exchange, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
            }
            else {
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Atención al cliente</title></head>"
                        + "<body><h1>Atención al cliente</h1><p>Página de prueba: "
                        + path.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
                reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e) {
            reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] png(int size, boolean selected) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(selected ? new Color(0xE8, 0x6A, 0x10) : new Color(0x2A, 0x5D, 0x9F));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- SOAP ----

    /** Answers one SOAP request, dispatching on the local name of the first child of Body. */
    private synchronized byte[] soap(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element operation = null;
        for (Element part : children(envelope)) {
            if ("Body".equals(part.getLocalName())) {
                operation = children(part).get(0);
            }
        }
        String name = operation.getLocalName();
        Map<String, String> in = new LinkedHashMap<String, String>();
        for (Element param : children(operation)) {
            in.put(param.getLocalName(), param.getTextContent());
        }

        Document out = builder().newDocument();
        String token = in.get("token");
        boolean tokenFree = "getPlatformVersion".equals(name) || "doLogin".equals(name) || "sendSuggestion".equals(name);
        if (!tokenFree && !tokens.contains(token)) {
            error(out, "ERRTOK", "Sesión caducada", "Su sesión ha caducado. Vuelva a identificarse.");
        }
        else if ("getPlatformVersion".equals(name)) {
            platformVersion(out);
        }
        else if ("doLogin".equals(name)) {
            login(out, in.get("user"), in.get("password"));
        }
        else if ("startDiagnosis".equals(name)) {
            State state = state(in.get("idfValue"));
            state.activityId = "ACT" + (++counter);
            state.activityStart = new Date();
            state.polls = 0;
            diagnosis(out, token, state);
        }
        else if ("getDiagnosis".equals(name)) {
            State state = state(in.get("idfValue"));
            if (state.activityId == null) {
                error(out, "ERRBDD", "Diagnóstico", "No hay ningún diagnóstico en curso.");
            }
            else {
                state.polls++;
                diagnosis(out, token, state);
            }
        }
        else if ("getWifiConfig".equals(name)) {
            wifiConfig(out, token, state(in.get("idfValue")));
        }
        else if ("executeAction".equals(name)) {
            executeAction(out, token, in);
        }
        else if ("registerSurvey".equals(name)) {
            surveys.add(in);
            Element root = add(out, "survey", null);
            add(root, "token", token);
            add(root, "okmessage", "Gracias por su valoración.");
        }
        else if ("sendSuggestion".equals(name)) {
            suggestions.add(in);
            add(add(out, "suggest", null), "okmessage", "Sugerencia enviada, gracias.");
        }
        else {
            error(out, "ERRWSL", "Servicio no disponible", "Operación desconocida: " + name);
        }

        String inner = Base64.getEncoder().encodeToString(serialize(out));
        String envelopeOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><" + name + "Response>"
                + "<return>" + inner + "</return></" + name + "Response></Body></Envelope>";
        return envelopeOut.getBytes(StandardCharsets.UTF_8);
    }

    private void platformVersion(Document out) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Element root = add(out, "platformversion", null);
        add(add(root, "components", null), "component", null, "id", "botonera", "version", menuVersion,
                "url", httpBase + "/menu.json", "download", "always");
        add(root, "samsungkey", "none");
        add(root, "expirationdate", new SimpleDateFormat("dd-MM-yyyy").format(yesterday.getTime()));
        add(root, "appstatus", "ok");
    }

    private void login(Document out, String user, String password) {
        for (Element candidate : children(users.getDocumentElement())) {
            if (candidate.getAttribute("name").equals(user) && candidate.getAttribute("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                Element root = add(out, "login", null);
                add(root, "token", token);
                Element services = add(root, "services", null);
                for (Element service : children(candidate)) {
                    services.appendChild(out.importNode(service, true));
                }
                return;
            }
        }
        error(out, "ERRLOG", "Error de acceso", "El usuario o la contraseña no son correctos.");
    }

    /** The activity of a service: running until its second poll, then the data file's diagnoses. */
    private void diagnosis(Document out, String token, State state) {
        boolean complete = state.polls >= 2;
        Element root = add(out, "diag", null);
        add(root, "token", token);
        Element activity = add(root, "activity", null, "id", state.activityId,
                "timestamp", new SimpleDateFormat(TIMESTAMP).format(state.activityStart), "complete", String.valueOf(complete));
        activity.appendChild(out.importNode(child(diagnoses.getDocumentElement(), "categories"), true));
        Element list = add(activity, "diagnoses", null);
        for (Element source : children(diagnoses.getDocumentElement())) {
            if (!"diagnosis".equals(source.getTagName())) {
                continue;
            }
            boolean found = complete && problem(state, source);
            Element diagnosis = add(list, "diagnosis", null, "id", source.getAttribute("id"),
                    "status", complete ? "complete" : "running", "result", String.valueOf(found),
                    "category", source.getAttribute("category"));
            if (!complete) {
                add(diagnosis, "text", "Analizando…");
                continue;
            }
            if (found) {
                diagnosis.setAttribute("severity", source.getAttribute("severity"));
            }
            for (Element part : children(child(source, found ? "found" : "ok"))) {
                diagnosis.appendChild(out.importNode(part, true));
            }
        }
        if (complete) {
            activity.appendChild(out.importNode(child(diagnoses.getDocumentElement(), "survey"), true));
        }
    }

    /** Whether the problem a diagnosis of the data file looks for holds in the state. */
    private static boolean problem(State state, Element diagnosis) {
        String kind = diagnosis.getAttribute("problem");
        Element ssid = ssid(wifi(state, "2.4"), "1");
        if ("wifi_off".equals(kind)) {
            return !"true".equals(wifi(state, "2.4").getAttribute("enabled")) || !"true".equals(ssid.getAttribute("enabled"));
        }
        if ("weak_security".equals(kind)) {
            return "abierta".equalsIgnoreCase(ssid.getAttribute("sectype")) || ssid.getAttribute("sectype").contains("WEP");
        }
        // pending: until one of its button or config actions has been executed
        for (Element action : elements(diagnosis, "action")) {
            String type = action.getAttribute("type");
            if (("button".equals(type) || "config".equals(type)) && state.done.contains(action.getAttribute("id"))) {
                return false;
            }
        }
        return true;
    }

    private void wifiConfig(Document out, String token, State state) {
        Element root = add(out, "wificonfig", null);
        add(root, "token", token);
        Element wifis = add(root, "wifis", null, "timestamp", new SimpleDateFormat(TIMESTAMP).format(new Date()));
        for (Element wifi : children(state.wifis)) {
            Element copy = (Element) wifis.appendChild(out.importNode(wifi, true));
            copy.appendChild(wifiActions(out, wifi));
        }
    }

    /** The actions the Wi-Fi screens look up, for one wifi (suffix _5 outside 2.4 GHz). */
    private static Element wifiActions(Document out, Element wifi) {
        String suffix = "2.4".equals(wifi.getAttribute("band")) ? "" : "_5";
        String mac = wifi.getAttribute("mac");
        Element actions = out.createElement("actions");
        action(actions, "wifi_enable" + suffix, "button", mac, "Activar la red WiFi", null);
        for (Element ssid : children(child(wifi, "ssids"))) {
            String prefix = "wifi_ssid" + ssid.getAttribute("id");
            action(actions, prefix + "_enable" + suffix, "button", mac, "Activar la red", null);
            action(actions, prefix + "_disable" + suffix, "button", mac, "Desactivar la red",
                    "Los dispositivos conectados a esta red perderán la conexión.");
            Element inputs = inputs(action(actions, prefix + "_setssid" + suffix, "config", mac, "Cambiar el nombre de la red",
                    "Los dispositivos conectados tendrán que volver a conectarse."));
            add(add(inputs, "input", null, "id", "ssid", "type", "text", "valuetype", "ascii", "minlength", "1",
                    "maxlength", "32"), "description", "Nombre de la red");
            inputs = inputs(action(actions, prefix + "_setsecurity" + suffix, "config", mac, "Cambiar la seguridad de la red",
                    "Los dispositivos conectados tendrán que volver a conectarse."));
            Element scrt = add(inputs, "input", null, "id", "scrt", "type", "list", "default", "WPA2-PSK");
            add(scrt, "description", "Tipo de seguridad");
            Element values = add(scrt, "values", null);
            for (Element secType : children(child(wifi, "sectypes"))) {
                add(values, "value", secType.getTextContent());
            }
            add(add(inputs, "input", null, "id", "pswd", "type", "password", "valuetype", "ascii", "minlength", "8",
                    "maxlength", "63"), "description", "Contraseña");
        }
        Element chnl = add(inputs(action(actions, "wifi_setchannel" + suffix, "config", mac, "Cambiar el canal", null)),
                "input", null, "id", "chnl", "type", "list");
        add(chnl, "description", "Canal");
        Element values = add(chnl, "values", null);
        add(values, "value", "0", "label", "Automático");
        int[] channels = suffix.isEmpty() ? new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13} : new int[] {36, 40, 44, 48};
        for (int channel : channels) {
            add(values, "value", String.valueOf(channel));
        }
        return actions;
    }

    private static Element action(Element actions, String id, String type, String mac, String description, String warning) {
        Element action = add(actions, "action", null, "id", id, "type", type, "mac", mac);
        add(action, "description", description);
        if (warning != null) {
            add(action, "warningmsg", warning);
        }
        add(action, "wait", "3");
        return action;
    }

    /** The inputs element of an action, placed before its wait. */
    private static Element inputs(Element action) {
        return (Element) action.insertBefore(action.getOwnerDocument().createElement("inputs"), child(action, "wait"));
    }

    private void executeAction(Document out, String token, Map<String, String> in) {
        State state = state(in.get("idfValue"));
        String id = in.get("actId");
        String type = in.get("actType");
        Map<String, String> inputs = new HashMap<String, String>();
        Matcher input = INPUT.matcher(in.containsKey("actIpt") ? in.get("actIpt") : "");
        while (input.find()) {
            inputs.put(input.group(1), input.group(2));
        }
        Matcher wifiAction = WIFI_ACTION.matcher(id);
        Element wifi = wifi(state, wifiAction.matches() && wifiAction.group(3) != null ? "5" : "2.4");
        if (wifiAction.matches()) {
            if (!applyWifi(wifi, wifiAction.group(1), wifiAction.group(2), inputs)) {
                error(out, "ERRACC", "Acción no disponible", "No se ha podido aplicar el cambio en el router.");
                return;
            }
        }
        else if ("button".equals(type) || "config".equals(type)) {
            state.done.add(id);
        }
        executed.add(in);

        Element root = add(out, "execute", null);
        add(root, "token", token);
        if ("tutorial".equals(type)) {
            root.appendChild(out.importNode(tutorial.getDocumentElement(), true));
        }
        else if ("button".equals(type) || "config".equals(type)) {
            String mac = in.get("actMac");
            add(root, "activity", null, "complete", "true", "clientid", in.get("idfValue"), "type", "action",
                    "actid", id, "acttype", type, "mac", mac == null || mac.isEmpty() ? wifi.getAttribute("mac") : mac);
        }
    }

    /** Applies a Wi-Fi action to the state; false when it names no network or lacks its inputs. */
    private static boolean applyWifi(Element wifi, String ssidId, String what, Map<String, String> inputs) {
        Element ssid = ssidId == null ? null : ssid(wifi, ssidId);
        if (ssidId != null && ssid == null) {
            return false;
        }
        if ("enable".equals(what) || "disable".equals(what)) {
            (ssid == null ? wifi : ssid).setAttribute("enabled", String.valueOf("enable".equals(what)));
            if ("enable".equals(what)) {
                wifi.setAttribute("enabled", "true");
            }
            else if (ssid != null) {
                // A band whose SSIDs are all disabled broadcasts nothing and is off
                boolean anyOn = false;
                for (Element each : children(child(wifi, "ssids"))) {
                    anyOn |= "true".equals(each.getAttribute("enabled"));
                }
                wifi.setAttribute("enabled", String.valueOf(anyOn));
            }
        }
        else if ("setchannel".equals(what) && inputs.containsKey("chnl")) {
            child(wifi, "channel").setTextContent(inputs.get("chnl"));
        }
        else if ("setssid".equals(what) && ssid != null && inputs.containsKey("ssid")) {
            ssid.setAttribute("ssid", inputs.get("ssid"));
        }
        else if ("setsecurity".equals(what) && ssid != null && inputs.containsKey("scrt")) {
            boolean open = "abierta".equalsIgnoreCase(inputs.get("scrt"));
            if (!open && (inputs.get("pswd") == null || inputs.get("pswd").isEmpty())) {
                return false;
            }
            ssid.setAttribute("sectype", inputs.get("scrt"));
            ssid.setAttribute("password", open ? "" : inputs.get("pswd"));
        }
        else {
            return false;
        }
        return true;
    }

    private static void error(Document out, String code, String header, String message) {
        Element root = add(out, "error", null);
        add(root, "code", code);
        add(root, "header", header);
        add(root, "message", message);
    }

    // ---- state and data ----

    private State state(String service) {
        State state = states.get(service);
        if (state == null) {
            state = new State();
            state.wifis = (Element) wifiTemplate.getDocumentElement().cloneNode(true);
            states.put(service, state);
        }
        return state;
    }

    private static Element wifi(State state, String band) {
        for (Element wifi : children(state.wifis)) {
            if (band.equals(wifi.getAttribute("band"))) {
                return wifi;
            }
        }
        return null;
    }

    private static Element ssid(Element wifi, String id) {
        for (Element ssid : children(child(wifi, "ssids"))) {
            if (id.equals(ssid.getAttribute("id"))) {
                return ssid;
            }
        }
        return null;
    }

    /** A data file next to this class, with ${base} replaced by the HTTP base. */
    private String data(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Data file not found on the class path: /standin/" + name);
        }
        return new String(readAll(in), StandardCharsets.UTF_8).replace("${base}", httpBase);
    }

    /** A data file parsed without namespaces, stripped of comments and blank text. */
    private Document xml(String name) throws Exception {
        Document document = builder().parse(new ByteArrayInputStream(data(name).getBytes(StandardCharsets.UTF_8)));
        strip(document.getDocumentElement());
        return document;
    }

    private static void strip(Node node) {
        Node next;
        for (Node child = node.getFirstChild(); child != null; child = next) {
            next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())) {
                node.removeChild(child);
            }
            else {
                strip(child);
            }
        }
    }

    // ---- XML helpers ----

    private static DocumentBuilder builder() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /** Appends an element with optional text and attribute name/value pairs. */
    private static Element add(Node parent, String name, String text, String... attributes) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = document.createElement(name);
        for (int i = 0; i < attributes.length; i += 2) {
            element.setAttribute(attributes[i], attributes[i + 1]);
        }
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                list.add((Element) child);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Element child : children(parent)) {
            if (name.equals(child.getTagName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < parent.getElementsByTagName(name).getLength(); i++) {
            list.add((Element) parent.getElementsByTagName(name).item(i));
        }
        return list;
    }

    private static byte[] serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /** A TLS context with a key pair made now by the JDK's keytool in a temporary PKCS12 store. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        File store = new File(dir, "standin.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        keyStore.load(in, "standin".toCharArray());
        in.close();
        store.delete();
        dir.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
