/*
 * STAND-IN for the booking web server (its /api/elettroapi/ calls), for runs and tests on this
 * machine only. It is not the real server: it answers from the files of a data folder.
 *
 *   java -cp target/elettroserver.jar stubs/ElettroApiStub.java PORT PASSWORD DATADIR [CLOCK_OFFSET_SECS]
 *
 * Listens on 127.0.0.1:PORT. Every /api/elettroapi/ call must carry secret_one and secret_two
 * (md5 hex of "PASSWORD:secret_one"), in the form body or in the query string.
 *   op=prenotazioni_attive         DATADIR/prenotazioni_attive.json, with xpserver_now_ep set to
 *                                  this clock (plus CLOCK_OFFSET_SECS)
 *   op=set_last_status             prints the reported status, keeps it in DATADIR/record_set_last_status.json
 *   op=sse_loop                    event stream held about 25 s: a notify when prenotazioni_attive.json
 *                                  changes, and the entries of DATADIR/asap.json (sent once, then removed)
 *   op=long_polling                hurry_up 1 when the data file changed since the caller's last_upcnt
 *   op=load_attendance_enrollment  DATADIR/attendance_enrollment.json ({} without it)
 *   op=store_attendance_log/_stus  kept in DATADIR/record_<op>.json
 * Any other path (a WGET1 controller's URL) is printed and answered {}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElettroApiStub {

    static String password;
    static File datadir;
    static long clock_offset_secs = 0;
    static long seen_mtime = 0;
    static int upcnt = 0;
    static int notified_cnt = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        password = args[1];
        datadir = new File(args[2]);
        if (args.length > 3) clock_offset_secs = Long.parseLong(args[3]);
        seen_mtime = data_file().lastModified();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.createContext("/", ElettroApiStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ElettroApiStub in ascolto su 127.0.0.1:" + port + " dati " + datadir);
    }

    static File data_file() {
        return new File(datadir, "prenotazioni_attive.json");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse_form(ex.getRequestURI().getRawQuery());
            params.putAll(parse_form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (!path.startsWith("/api/elettroapi")) {
                System.out.println("chiamata " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + params);
                reply(ex, new JSONObject());
                return;
            }
            String op = params.get("op");
            if (!secret_ok(params)) {
                System.out.println("op=" + op + " secret non valido");
                reply(ex, new JSONObject().put("error_exc", new JSONObject().put("error_msg", "xp Secret not valid")));
                return;
            }
            if ("prenotazioni_attive".equals(op)) {
                JSONObject data = new JSONObject(Files.readString(data_file().toPath()));
                data.put("xpserver_now_ep", System.currentTimeMillis() / 1000 + clock_offset_secs);
                reply(ex, new JSONObject().put(op, data));
            } else if ("set_last_status".equals(op)) {
                System.out.println("set_last_status:\n" + params.get("last_status") + "esrv_stus_json=" + params.get("esrv_stus_json"));
                record(op, new JSONObject().put("last_status", params.get("last_status"))
                        .put("esrv_stus_json", params.get("esrv_stus_json")));
                reply(ex, new JSONObject().put(op, new JSONObject()));
            } else if ("sse_loop".equals(op)) {
                sse_loop(ex);
            } else if ("long_polling".equals(op)) {
                int last_upcnt = Integer.parseInt(params.getOrDefault("last_upcnt", "0"));
                int cnt = update_count();
                reply(ex, new JSONObject().put(op, new JSONObject()
                        .put("hurry_up", cnt != last_upcnt ? 1 : 0).put("last_upcnt", cnt)));
            } else if ("load_attendance_enrollment".equals(op)) {
                File fn = new File(datadir, "attendance_enrollment.json");
                JSONObject data = fn.exists() ? new JSONObject(Files.readString(fn.toPath())) : new JSONObject();
                reply(ex, new JSONObject().put(op, data));
            } else if ("store_attendance_log".equals(op) || "store_attendance_stus".equals(op)) {
                String key = op.equals("store_attendance_log") ? "accessi_map" : "stus_map";
                System.out.println(op + " " + key + "=" + params.get(key));
                record(op, new JSONObject().put(key, new JSONObject(params.get(key))));
                reply(ex, new JSONObject().put(op, new JSONObject()));
            } else {
                reply(ex, new JSONObject().put("error_exc", new JSONObject().put("error_msg", "op non gestita " + op)));
            }
        } catch (Exception exc) {
            System.out.println("errore " + exc);
            try {
                reply(ex, new JSONObject().put("error_exc", new JSONObject().put("error_msg", "" + exc)));
            } catch (Exception ignored) {
            }
        }
    }

    // the stream: checks the data folder twice a second for about 25 s
    static void sse_loop(HttpExchange ex) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        long end = System.currentTimeMillis() + 25000;
        try {
            while (System.currentTimeMillis() < end) {
                JSONObject sse_loop = null;
                File asap_file = new File(datadir, "asap.json");
                if (asap_file.exists()) {
                    JSONArray asap_list = new JSONArray(Files.readString(asap_file.toPath()));
                    asap_file.delete();
                    sse_loop = new JSONObject().put("sse_loop_notify_01n", 1).put("sse_loop_asap_list", asap_list);
                } else if (update_count() != notified_cnt) {
                    notified_cnt = update_count();
                    sse_loop = new JSONObject().put("sse_loop_notify_01n", 1);
                }
                if (sse_loop != null) {
                    String line = new JSONObject().put("sse_loop", sse_loop).toString();
                    System.out.println("sse_loop invia " + line);
                    os.write(("data: " + line + "\n\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                Thread.sleep(500);
            }
        } finally {
            os.close();
        }
    }

    // counts the changes of the data file
    static synchronized int update_count() {
        long mtime = data_file().lastModified();
        if (mtime != seen_mtime) {
            seen_mtime = mtime;
            upcnt++;
        }
        return upcnt;
    }

    static boolean secret_ok(Map<String, String> params) throws Exception {
        String secret_one = params.get("secret_one");
        String secret_two = params.get("secret_two");
        if (secret_one == null || secret_two == null) return false;
        byte[] dig = MessageDigest.getInstance("MD5").digest((password + ":" + secret_one).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
        return sb.toString().equals(secret_two);
    }

    static void record(String op, JSONObject obj) throws Exception {
        Files.writeString(new File(datadir, "record_" + op + ".json").toPath(), obj.toString(2));
    }

    static Map<String, String> parse_form(String qs) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (qs == null || qs.isEmpty()) return map;
        for (String pair : qs.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    static void reply(HttpExchange ex, JSONObject obj) throws Exception {
        byte[] buf = obj.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, buf.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(buf);
        }
    }
}
