/*
 * Stand-in for the messenger server (MessengerServlet at MessengerSession.serverUrl), which can't be
 * had here: a small working replacement on the JDK's com.sun.net.httpserver alone.
 *   java stubs/MessengerServer.java [port] [seconds between P]
 * The client reaches it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>. Accounts come from
 * stubs/accounts.txt; all else is kept in memory. It prints one line for each request it serves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessengerServer implements HttpHandler {

    static final class Account {
        String address, password, state, name;
        int emails;
        List<String> contacts = new ArrayList<>();
        TreeMap<Integer, String> messages = new TreeMap<>();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Object stream;
        boolean online;
        boolean dropStream;
        boolean cutStream;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final List<String> served = Collections.synchronizedList(new ArrayList<>());
    volatile long pingMillis;
    private int lastMessageId;

    public MessengerServer(Path accountsFile, long pingMillis) throws IOException {
        this.pingMillis = pingMillis;
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split(" +");
            if (f.length < 4 || f[0].startsWith("#")) {
                continue;
            }
            Account a = new Account();
            a.address = f[0];
            a.password = f[1];
            a.emails = Integer.parseInt(f[2]);
            a.state = f[3];
            if (f.length > 4) {
                a.contacts.addAll(Arrays.asList(f[4].split(",")));
            }
            accounts.put(a.address, a);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 10;
        new MessengerServer(Path.of("stubs", "accounts.txt"), seconds * 1000).start(port);
        System.out.println("Servidor de mensajeria en el puerto " + port);
    }

    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/examples/servlet/MessengerServlet", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * The account's stream breaks before its next message, as a lost connection would: it ends in the middle
     * of that message, or, cut, the connection drops with no end to the answer, an I/O error to the phone.
     */
    public synchronized void dropStream(String address, boolean cut) {
        accounts.get(address).dropStream = true;
        accounts.get(address).cutStream = cut;
    }

    public void handle(HttpExchange h) throws IOException {
        String peticion = h.getRequestHeaders().getFirst("peticion");
        String user = h.getRequestHeaders().getFirst("username");
        Account a = accounts.get(user);
        boolean ok = a != null && a.password.equals(h.getRequestHeaders().getFirst("pwd"));
        boolean streamed = false;
        String note = "", body = "";
        synchronized (this) {
            switch (ok ? peticion : "") {
                case "":
                    body = "isn".equals(peticion) || "getb".equals(peticion) ? "ERR 0\n" : "ERR 0 \r\n";
                    break;
                case "is":
                    login(a);
                    streamed = true;
                    break;
                case "rec2":
                    String ultmsg = h.getRequestHeaders().getFirst("ultmsg");
                    note = "ultmsg=" + ultmsg;
                    a.events = new LinkedBlockingQueue<>(a.messages.tailMap(Integer.parseInt(ultmsg) + 1).values());
                    streamed = true;
                    break;
                case "isn":
                    login(a);
                    a.stream = null;
                    // the answer carries the events so far, as getb does
                case "getb":
                    for (String event; (event = a.events.poll()) != null; ) {
                        body += event + "\n";
                    }
                    break;
                case "msg":
                    note = deliver(a, h.getRequestHeaders().getFirst("usrd"), h.getRequestHeaders().getFirst("msg"));
                    break;
                case "addc":
                    note = h.getRequestHeaders().getFirst("usr");
                    a.contacts.add(note);
                    a.events.add("CI " + note + " " + stateOf(note));
                    break;
                case "ren":
                    a.name = note = h.getRequestHeaders().getFirst("nombre");
                    break;
                case "bye":
                    logout(a);
                    break;
                case "ping":
                    break;
                case "clave":
                    // the check of a bought key is a licence server's: the stand-in refuses every key
                default:
                    ok = false;
            }
        }
        log(peticion + " " + user + " " + (ok ? "OK" : "NO") + " " + note);
        h.getResponseHeaders().add("respuesta", ok ? "OK" : "NO");
        h.getResponseHeaders().add("ticker", "Bienvenido " + user);
        if (streamed) {
            stream(h, a);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            h.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            h.getResponseBody().write(bytes);
            h.close();
        }
    }

    private void log(String line) {
        served.add(line);
        System.out.println(line);
    }

    private String stateOf(String address) {
        Account contact = accounts.get(address);
        return contact == null ? "FLN" : contact.state;
    }

    private static int rank(String state) {
        return state.equals("NLN") ? 2 : state.equals("PHN") ? 1 : 0;
    }

    private void tellContacts(Account a, String event) {
        for (Account other : accounts.values()) {
            if (other.online && other.contacts.contains(a.address)) {
                other.events.add(event);
            }
        }
    }

    private void login(Account a) {
        a.online = true;
        a.state = "NLN";
        a.events = new LinkedBlockingQueue<>();
        a.messages.clear();
        List<String> shown = new ArrayList<>();
        for (String contact : a.contacts) {
            a.events.add("CI " + contact + " " + stateOf(contact));
            if (!stateOf(contact).equals("FLN")) {
                shown.add(contact);
            }
        }
        // the client puts each CE at the top: online ones come last so as to stand first
        shown.sort(Comparator.comparing(contact -> rank(stateOf(contact))));
        for (String contact : shown) {
            a.events.add("CE " + contact + " " + stateOf(contact));
        }
        a.events.add("EM " + a.emails);
        tellContacts(a, "NLN NLN " + a.address);
    }

    private void logout(Account a) {
        if (a.online) {
            a.online = false;
            a.state = "FLN";
            a.stream = null;
            a.events.add("P");
            tellContacts(a, "FLN " + a.address);
        }
    }

    private String deliver(Account from, String to, String text) {
        Account recipient = accounts.get(to);
        if (recipient == null) {
            return to + " (sin cuenta): " + text;
        }
        int id = ++lastMessageId;
        String line = "MSG " + from.address + " " + id + " " + (from.name == null ? from.address : from.name) + " " + text;
        recipient.messages.put(id, line);
        if (recipient.online) {
            recipient.events.add(line);
        }
        return to + " " + id + ": " + text;
    }

    private void stream(HttpExchange h, Account a) throws IOException {
        Object token = new Object();
        BlockingQueue<String> events;
        synchronized (this) {
            a.stream = token;
            events = a.events;
        }
        h.sendResponseHeaders(200, 0);
        OutputStream out = h.getResponseBody();
        try {
            out.flush();
            boolean current = true;
            while (current) {
                String event = events.poll(pingMillis, TimeUnit.MILLISECONDS);
                String end = " \r\n";
                synchronized (this) {
                    // a stream that another replaced or bye ended sends a last P, then ends
                    current = a.stream == token;
                    if (event == null || !current) {
                        event = "P";
                    } else if (a.dropStream && event.startsWith("MSG ")) {
                        a.dropStream = false;
                        if (a.cutStream) {
                            // the HTTP server drops a connection whose handler fails
                            throw new IllegalStateException("conexion cortada");
                        }
                        current = false;
                        event = event.substring(0, 4);
                        end = "";
                    }
                }
                out.write((event + end).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            out.close();
        } catch (InterruptedException | IOException e) {
            // the client is gone
        }
    }
}
