/*
 * Starts the BookThread singleton and its web console inside the test JVM, once for the class,
 * against one ElettroApiStub process fed from the static Dati. The tests share that running
 * service and poll until the loop reaches the state they need. Most tests first wait for
 * "Interruttori accesi" in the last status. One test adds relays 5 and 6 to the shared data, so
 * the bitmap checks mask out the relays other tests do not own.
 */
package mm.elettroserver.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import mm.elettroserver.Dati;
import mm.elettroserver.Run;
import mm.elettroserver.StubProcess;
import mm.elettroserver.drv.ModbusDev;
import mm.elettroserver.web.IOWebApp;
import mm.elettroserver.web.WebApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The running service as Run joins it: the booking loop, its web console and the event stream. */
class ServizioTest {

    static File dir;
    static StubProcess server;
    static Dati dati = new Dati();
    static String console;

    @BeforeAll
    static void avvia() throws Exception {
        dir = Files.createTempDirectory("servizio").toFile();
        int port = StubProcess.freePort();
        server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString());
        dati.cfg.put("cfg.loop.runmode", 3);
        dati.campo(1, "1");
        // Relay 1 is on field 1's list, so booking 100 turns it on; it also reports the
        // controller's inputs.
        dati.relay(1, 30, 0).put("er_plc_input_01", 1);
        // A pulse relay left out of the field's list, so only pinspot turns it on, for 2 s.
        dati.relay(2, 35, 1).put("er_impulse_secs", 2);
        // Relay 4 is on without any booking.
        dati.relay(4, 50, 3);
        dati.prenota(100, 1, Dati.ora(-600), 60);
        dati.write(dir);
        int httpd_port = StubProcess.freePort();
        Dati.settings(dir, port, Dati.PASSWORD, "elettroserver.httpd.port=" + httpd_port + "\n");
        // The loop is started before the console, which gets the same BookThread to answer from.
        BookThread.theBookThread().start();
        WebApp.startWebApp(httpd_port, new IOWebApp(BookThread.theBookThread()));
        console = "http://127.0.0.1:" + httpd_port + "/";
    }

    @AfterAll
    static void ferma() throws Exception {
        server.close();
    }

    static int bitmap() throws Exception {
        return new ModbusDev(dati.plc).getOutputRegister();
    }

    /**
     * Polls every 100 ms for up to 20 s; on timeout the error carries the loop's last status.
     */
    static void attendi(BooleanSupplier cond, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + "\n" + BookThread.theBookThread().getLastStatus());
            Thread.sleep(100);
        }
    }

    static boolean status_contiene(String text) {
        String status = BookThread.theBookThread().getLastStatus();
        return status != null && status.contains(text);
    }

    @Test
    void passo_scarica_accende_e_riporta_lo_stato() throws Exception {
        // The stub writes this file when the program reports its status.
        File record = new File(dir, "record_set_last_status.json");
        attendi(record::exists, "status reported");
        JSONObject reported = new JSONObject(Files.readString(record.toPath()));
        assertTrue(reported.getString("last_status").contains("#1 rele 1: On (p.100)"), reported.toString());
        assertTrue(reported.getString("last_status").contains("#4 rele 4: On ()"), reported.toString());
        JSONObject stus = new JSONObject(reported.getString("esrv_stus_json"));
        assertEquals("1", stus.getString("esrv_stus.rele_id-1.01"));
        // The plc_input value is an integer; bits 1 and 8 must be set.
        assertEquals(9, Integer.parseInt(stus.getString("esrv_stus.rele_id-1.plc_input")) & 9, "the Dev controller's inputs");
        assertEquals(1 | 8, bitmap() & 9);
    }

    @Test
    void console_web() throws Exception {
        attendi(() -> status_contiene("Interruttori accesi"), "first pass");
        assertEquals("OK\n" + Run.ELETTROSERVER_VERSION + "\n", get("?op=version"));
        assertTrue(get("?op=status").startsWith("OK\n"));
        assertTrue(get("?op=status").contains("#4 rele 4: On"));
        assertTrue(get("").contains("<a href=\"?op=status\">status</a>"));
        // wakeup answers as plain text, as JSON, and as JSONP when a callback is given.
        assertEquals("OK\nwakeup SUCCESS\n", get("?op=wakeup"));
        assertEquals("{\"result\":\"OK\"}", get("?op=wakeup_json"));
        assertEquals("cb({\"result\":\"OK\"});\n", get("?op=wakeup_json&callback=cb"));
        // The console serves only GET, so a POST gets 405.
        HttpURLConnection post = (HttpURLConnection) new URL(console + "?op=version").openConnection();
        post.setRequestMethod("POST");
        assertEquals(405, post.getResponseCode());
    }

    @Test
    void pinspot_impulso_sul_rele() throws Exception {
        attendi(() -> status_contiene("Interruttori accesi"), "first pass");
        // A relay id with no port and a relay without a pulse are both refused with a message.
        assertTrue(get(pinspot(99)).contains("Porta relay non configurata relay_id=99"));
        assertTrue(get(pinspot(4)).contains("Porta relay senza impulso relay_id=4"));
        // The closing %7D is replaced by an encoded ,"nota":"a&b=c%"}, with a raw = left inside;
        // the request must still be parsed and reach relay_id 99.
        assertTrue(get(pinspot(99).replace("%7D", "%2C%22nota%22%3A%22a%26b=c%25%22%7D")).contains("relay_id=99"),
                "a value with &, = and % in it, = left unencoded");
        // Relay 2 accepts the pulse, goes on, and must go off again by itself after
        // er_impulse_secs.
        assertEquals("{\"ok\":\"1\"}", get(pinspot(2)));
        attendi(() -> status_contiene("#2 rele 2: On"), "pulse on");
        assertEquals(2, bitmap() & 2);
        attendi(() -> !status_contiene("#2 rele 2: On"), "pulse off after er_impulse_secs");
        assertEquals(0, bitmap() & 2);
    }

    @Test
    void flusso_eventi_sveglia_e_asap() throws Exception {
        attendi(() -> status_contiene("Interruttori accesi"), "first pass");
        dati.relay(5, 50, 4);
        dati.relay(6, 30, 5);
        dati.write(dir);
        // Nothing else wakes the loop, so relay 5 turning on shows that the stream reported the
        // new file.
        attendi(() -> status_contiene("#5 rele 5: On"), "the stream woke the loop on a new data file");
        JSONArray asap = new JSONArray().put(new JSONObject().put("pem_man_id", 500).put("pem_ider_fk", 6)
                .put("pem_epoch_from", 0).put("pem_asap_secs", 2));
        // Written under another name and moved, so asap.json only appears complete; pem_asap_secs
        // 2 sets how long relay 6 stays on.
        File tmp = new File(dir, "asap.tmp");
        Files.writeString(tmp.toPath(), asap.toString());
        Files.move(tmp.toPath(), new File(dir, "asap.json").toPath());
        attendi(() -> status_contiene("#6 rele 6: On"), "asap entry switched the relay on");
        attendi(() -> !status_contiene("#6 rele 6: On"), "off after pem_asap_secs");
    }

    /**
     * The request map is JSON, URL-encoded into the pinpin_req_map parameter.
     */
    static String pinspot(int relay_id) throws Exception {
        return "pinspot_json?pinpin_req_map=" + URLEncoder.encode("{\"pinspot_relay_id\":" + relay_id + "}", "UTF-8");
    }

    /**
     * path is relative to the console's base URL.
     */
    static String get(String path) throws Exception {
        try (var in = new URL(console + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
