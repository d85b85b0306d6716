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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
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
        // a plain HTTP/1.1 server on a socket, so that header names go out as a device writes them
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        System.out.println("RpcSwitchStub in ascolto su 127.0.0.1:" + port + (pulse ? " (impulso)" : ""));
        while (true) {
            Socket sock = server.accept();
            new Thread(() -> handle(sock)).start();
        }
    }

    static void handle(Socket sock) {
        try (Socket s = sock) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String uri = in.readLine().split(" ")[1];
            String auth = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("authorization:")) auth = line.substring(14).trim();
            }
            synchronized (RpcSwitchStub.class) {
                answer(s.getOutputStream(), uri, auth);
            }
        } catch (Exception exc) {
            System.out.println("errore " + exc);
        }
    }

    static void answer(OutputStream out, String uri, String auth) throws Exception {
        if (user != null && !digest_ok(auth, uri)) {
            System.out.println("401 " + uri);
            reply(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", algorithm=SHA-256, qop=\"auth\"\r\n", "{\"code\":401}");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Parameters are taken only from the query string, and any request body is ignored. The
        // device's RPC also accepts them as a JSON body in a POST, and such a request here fails
        // in handle without any reply.
        String qs = URI.create(uri).getQuery();
        if (qs != null) for (String pair : qs.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String path = URI.create(uri).getPath();
        if (path.equals("/rpc/Shelly.GetStatus")) {
            StringBuilder sb = new StringBuilder("{");
            for (int ii = 0; ii < outputs.length; ii++) {
                sb.append(String.format("\"switch:%d\":{\"id\":%d,\"output\":%b},\"input:%d\":{\"id\":%d,\"state\":%b},",
                        ii, ii, outputs[ii], ii, ii, lamps[ii]));
            }
            sb.append("\"sys\":{}}");
            reply(out, "200 OK", "", sb.toString());
        } else if (path.equals("/rpc/Switch.Set")) {
            int id = Integer.parseInt(params.get("id"));
            boolean was_on = outputs[id];
            // A missing on parameter, or any value other than true, switches the output off here,
            // whereas the device's Switch.Set requires on.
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
            reply(out, "200 OK", "", "{\"was_on\":" + was_on + "}");
        } else {
            reply(out, "404 Not Found", "", "{\"code\":404}");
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
        // The method in the digest is fixed to GET, so a digest computed for a POST never matches
        // here.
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

    static void reply(OutputStream out, String status, String headers, String body) throws Exception {
        byte[] buf = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + buf.length + "\r\n"
                + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(buf);
        out.flush();
    }
}
