/*
 * STAND-IN for an HTTP RPC switch device (controller types 70 and 73), for runs and tests on this
 * machine only. Its switches and inputs live in memory.
 *
 *   java -cp target/elettroserver.jar stubs/RpcSwitchStub.java PORT CHANNELS [USER PASSWORD] [pulse]
 *
 * Listens on 127.0.0.1:PORT.
 *   /rpc/Shelly.GetStatus                       switch:N (output) and input:N (state) of each channel
 *   /rpc/Switch.Set?id=N&on=true|false[&toggle_after=S]   sets output N, back after S seconds
 * With USER and PASSWORD a request without a valid SHA-256 digest Authorization gets 401 and a
 * WWW-Authenticate challenge. With pulse, input N is a lamp that each switch-on of output N
 * toggles, as a step relay wired to it would.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RpcSwitchStub {

    static boolean[] outputs;
    static boolean[] lamps;
    static String user = null, password = null;
    static boolean pulse = false;
    static String realm = "rpcswitch";
    static String nonce = Long.toHexString(System.nanoTime());
    static Timer timer = new Timer(true);

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        outputs = new boolean[Integer.parseInt(args[1])];
        lamps = new boolean[outputs.length];
        int next = 2;
        if (args.length >= 4) {
            user = args[2];
            password = args[3];
            next = 4;
        }
        pulse = args.length > next && args[next].equals("pulse");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.createContext("/", RpcSwitchStub::handle);
        server.start();
        System.out.println("RpcSwitchStub in ascolto su 127.0.0.1:" + port + (pulse ? " (impulso)" : ""));
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String uri = ex.getRequestURI().toString();
            if (user != null && !digest_ok(ex.getRequestHeaders().getFirst("Authorization"), uri)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", algorithm=SHA-256, qop=\"auth\"");
                System.out.println("401 " + uri);
                reply(ex, 401, "{\"code\":401}");
                return;
            }
            Map<String, String> params = new HashMap<>();
            String qs = ex.getRequestURI().getQuery();
            if (qs != null) for (String pair : qs.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/rpc/Shelly.GetStatus")) {
                StringBuilder sb = new StringBuilder("{");
                for (int ii = 0; ii < outputs.length; ii++) {
                    sb.append(String.format("\"switch:%d\":{\"id\":%d,\"output\":%b},\"input:%d\":{\"id\":%d,\"state\":%b},",
                            ii, ii, outputs[ii], ii, ii, lamps[ii]));
                }
                sb.append("\"sys\":{}}");
                reply(ex, 200, sb.toString());
            } else if (path.equals("/rpc/Switch.Set")) {
                int id = Integer.parseInt(params.get("id"));
                boolean was_on = outputs[id];
                set_output(id, "true".equals(params.get("on")));
                if (params.containsKey("toggle_after")) {
                    long millis = (long) (Double.parseDouble(params.get("toggle_after")) * 1000);
                    boolean back = was_on;
                    timer.schedule(new TimerTask() {
                        public void run() {
                            synchronized (RpcSwitchStub.class) {
                                set_output(id, back);
                            }
                        }
                    }, millis);
                }
                reply(ex, 200, "{\"was_on\":" + was_on + "}");
            } else {
                reply(ex, 404, "{\"code\":404}");
            }
        } catch (Exception exc) {
            System.out.println("errore " + exc);
        }
    }

    static void set_output(int id, boolean on) {
        if (pulse && on && !outputs[id]) lamps[id] = !lamps[id];
        outputs[id] = on;
        System.out.println("switch:" + id + " output=" + on + (pulse ? " lampada=" + lamps[id] : ""));
    }

    static boolean digest_ok(String auth, String uri) throws Exception {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> kv = new HashMap<>();
        for (String tok : auth.substring(7).split("\\s*,\\s*")) {
            String[] pair = tok.split("=", 2);
            kv.put(pair[0].trim(), pair.length > 1 ? pair[1].replaceAll("^\"|\"$", "") : "");
        }
        if (!nonce.equals(kv.get("nonce")) || !uri.equals(kv.get("uri")) || !user.equals(kv.get("username"))) return false;
        String ha1 = sha256(user + ":" + realm + ":" + password);
        String ha2 = sha256("GET:" + uri);
        String expected = sha256(ha1 + ":" + nonce + ":" + kv.get("nc") + ":" + kv.get("cnonce") + ":auth:" + ha2);
        return expected.equals(kv.get("response"));
    }

    static String sha256(String value) throws Exception {
        byte[] dig = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static void reply(HttpExchange ex, int code, String body) throws Exception {
        byte[] buf = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, buf.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(buf);
        }
    }
}
