// Stand-in for the IM gateway server (a server that cannot be had): a small HTTP server
// that answers the app's Login, Logout, Send and Poll requests.
// Accounts, passwords and contact lists come from a plain text file (stubs/accounts.txt).
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImGateway implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One account: network, user id, password and its contacts as {id, group}. */
    private static class Account {
        String network, id, password;
        List<String[]> contacts = new ArrayList<String[]>();
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>(); // key(network, id)
    private final Map<String, Account> sessions = new HashMap<String, Account>(); // session id
    private final Map<String, List<String>> inbox = new HashMap<String, List<String>>(); // key -> "from;text"
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final SecureRandom random = new SecureRandom();
    private ExecutorService executor;
    private long sessionCounter;

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/accounts.txt";
        start(file, 1171, 1175, 1174);
        System.out.println("IM gateway listening on 127.0.0.1 ports 1171, 1175, 1174 (accounts: " + file + ")");
    }

    /** Loads the accounts file and listens on 127.0.0.1 at each given port. */
    public static ImGateway start(String accountsFile, int... ports) throws IOException {
        ImGateway gw = new ImGateway();
        gw.loadAccounts(accountsFile);
        gw.executor = Executors.newCachedThreadPool();
        try {
            for (int port : ports) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", gw);
                server.setExecutor(gw.executor);
                server.start();
                gw.servers.add(server);
            }
        } catch (IOException e) {
            gw.stop();
            throw e;
        }
        return gw;
    }

    /** Stops listening on all ports. */
    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private static String key(String network, String id) {
        return network + " " + id;
    }

    private void loadAccounts(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
        try {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                if (t.length < 3) {
                    throw new IOException(file + ":" + lineNo + ": expected network, user id, password");
                }
                Account a = new Account();
                a.network = t[0];
                a.id = t[1];
                a.password = t[2];
                for (int i = 3; i < t.length; i++) {
                    int colon = t[i].indexOf(':');
                    a.contacts.add(colon < 0 ? new String[] {t[i], ""}
                            : new String[] {t[i].substring(0, colon), t[i].substring(colon + 1)});
                }
                accounts.put(key(a.network, a.id), a);
            }
        } finally {
            in.close();
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String[] lines = new String(readAll(ex.getRequestBody()), UTF8).split("\n");
            String name = lines[0].trim();
            if (name.length() == 0) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                if (l.endsWith("\r")) {
                    l = l.substring(0, l.length() - 1);
                }
                int eq = l.indexOf('=');
                if (eq > 0) {
                    params.put(l.substring(0, eq), unescape(l.substring(eq + 1)));
                }
            }
            List<String[]> reply = new ArrayList<String[]>();
            String who = process(name, params, reply);
            System.out.println(name + " " + who + " -> " + reply.get(0)[1]);
            StringBuilder sb = new StringBuilder(name).append('\n');
            for (String[] kv : reply) {
                sb.append(kv[0]).append('=').append(escape(kv[1])).append('\n');
            }
            byte[] bytes = sb.toString().getBytes(UTF8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** Does the request's work, fills reply (first entry is result) and returns who sent it, for the log. */
    private synchronized String process(String name, Map<String, String> p, List<String[]> reply) {
        if ("Login".equals(name)) {
            String user = p.get("user");
            Account a = accounts.get(key(p.get("network"), user));
            if (a == null || !a.password.equals(p.get("password"))) {
                reply.add(new String[] {"result", "401"});
                return user;
            }
            String session = (++sessionCounter) + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(session, a);
            reply.add(new String[] {"result", "200"});
            reply.add(new String[] {"session", session});
            for (String[] c : a.contacts) {
                reply.add(new String[] {"contact", c[0] + ";" + c[1]});
            }
            return user;
        }
        if (!"Logout".equals(name) && !"Send".equals(name) && !"Poll".equals(name)) {
            reply.add(new String[] {"result", "400"});
            return "-";
        }
        String session = p.get("session");
        Account a = session == null ? null : sessions.get(session);
        if (a == null) {
            reply.add(new String[] {"result", "401"});
            return "-";
        }
        if ("Logout".equals(name)) {
            sessions.remove(session);
            reply.add(new String[] {"result", "200"});
        } else if ("Send".equals(name)) {
            String to = p.get("to");
            String text = p.get("text");
            String toKey = key(a.network, to);
            if (to == null || !accounts.containsKey(toKey)) {
                reply.add(new String[] {"result", "404"});
                return a.id;
            }
            List<String> box = inbox.get(toKey);
            if (box == null) {
                box = new ArrayList<String>();
                inbox.put(toKey, box);
            }
            box.add(a.id + ";" + (text == null ? "" : text));
            reply.add(new String[] {"result", "200"});
        } else {
            reply.add(new String[] {"result", "200"});
            List<String> box = inbox.remove(key(a.network, a.id));
            if (box != null) {
                for (String m : box) {
                    reply.add(new String[] {"message", m});
                }
            }
        }
        return a.id;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') {
                    sb.append('\n');
                } else if (n == 'r') {
                    sb.append('\r');
                } else if (n == '\\') {
                    sb.append('\\');
                } else {
                    sb.append(c).append(n); // unknown escape: kept as it came
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
