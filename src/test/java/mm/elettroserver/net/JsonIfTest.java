package mm.elettroserver.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import mm.elettroserver.Dati;
import mm.elettroserver.StubProcess;
import mm.elettroserver.uty.MWGet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calls that nothing in the program makes yet, against the booking server stand-in. */
class JsonIfTest {

    @TempDir
    File dir;

    @Test
    void long_polling_e_presenze() throws Exception {
        int port = StubProcess.freePort();
        Dati dati = new Dati();
        dati.write(dir);
        Dati.settings(dir, port, Dati.PASSWORD, "");
        Files.writeString(new File(dir, "attendance_enrollment.json").toPath(), "{\"tessere\":[\"A1\",\"B2\"]}");
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString())) {
            JSONObject poll = JsonIf.long_poling().getJSONObject("long_polling");
            assertEquals(0, poll.getInt("hurry_up"));
            Thread.sleep(20);
            dati.write(dir);
            poll = JsonIf.long_poling().getJSONObject("long_polling");
            assertEquals(1, poll.getInt("hurry_up"));
            assertEquals(0, JsonIf.long_poling().getJSONObject("long_polling").getInt("hurry_up"), "last_upcnt was kept");

            assertEquals("B2", JsonIf.load_attendance_enrollment().getJSONArray("tessere").getString(1));
            assertTrue(JsonIf.store_attendance_log(new JSONObject().put("A1", "09:00")));
            assertTrue(Files.readString(new File(dir, "record_store_attendance_log.json").toPath()).contains("\"A1\": \"09:00\""));
            assertTrue(JsonIf.store_attendance_stus(new JSONObject().put("porta", 1)));
            assertTrue(Files.readString(new File(dir, "record_store_attendance_stus.json").toPath()).contains("\"porta\": 1"));

            MWGet.mwget_post_data("http://127.0.0.1:" + port + "/risorsa", new HashMap<>(Map.of("%mwget_method", "PUT", "porta", "1")), MWGet.MWGET_TIMEOUT_MSEC);
            server.waitLine("chiamata PUT /risorsa {porta=1}", 5000);
        }
    }

    @Test
    void conversione_timestamp() {
        assertEquals("2026-12-16 23:59:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(JsonIf.convert_pgts("2026-12-16 23:59:30").getTime()));
    }
}
