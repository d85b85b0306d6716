/*
 * Runs the program as a child process, as a user would, and checks its exit code, printed output
 * and web console. Each test gets its own temporary directory. write_conf points the booking
 * server at a second free port where nothing listens, so the download fails and the status has to
 * report it. Tests that start the program wait for printed lines before they contact the console
 * or read the output.
 */
package mm.elettroserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, run as a user runs the program. */
class RunTest {

    @TempDir
    File dir;

    @Test
    void help_e_opzione_sconosciuta_stampano_la_sintassi() throws Exception {
        // Both an explicit -help and an unknown option must print the syntax and exit with 1.
        for (String arg : new String[]{"-help", "-boh"}) {
            try (StubProcess run = StubProcess.program(List.of(), arg)) {
                assertEquals(1, run.waitExit(20000));
                assertTrue(run.output().contains("Sintassi: java [-Dlog] -jar elettroserver.jar"), run.output());
            }
        }
    }

    @Test
    void proptpl_stampa_il_modello() throws Exception {
        try (StubProcess run = StubProcess.program(List.of(), "-proptpl")) {
            assertEquals(1, run.waitExit(20000));
            assertTrue(run.output().contains(Run.RUN_PROPERTIES), run.output());
        }
    }

    @Test
    void conf_illeggibile_esce_con_1() throws Exception {
        // The -conf file does not exist, so the program must exit with 1 before it ever prints
        // Pronto.
        try (StubProcess run = StubProcess.program(List.of(), "-conf", new File(dir, "manca.properties").toString())) {
            assertEquals(1, run.waitExit(20000));
            assertFalse(run.output().contains("Pronto"));
        }
    }

    /** start against a server that isn't there: Pronto, the console answers, the status says so */
    @Test
    void avvio_con_console_web() throws Exception {
        // The console port is picked free here and written into the settings, so the test knows
        // where to connect.
        int httpd_port = StubProcess.freePort();
        File conf = write_conf(httpd_port);
        try (StubProcess run = StubProcess.program(List.of(), "-conf", conf.toString())) {
            run.waitLine("Pronto", 20000);
            // The version answer is the status word, a newline, the version and a final newline.
            String version = read("http://127.0.0.1:" + httpd_port + "/?op=version");
            assertEquals("OK\n" + Run.ELETTROSERVER_VERSION + "\n", version);
            // The status is read only after the program has printed set_last_status, so it
            // reflects a finished pass.
            run.waitLine("set_last_status", 20000);
            String status = read("http://127.0.0.1:" + httpd_port + "/?op=status");
            assertTrue(status.contains("Impossibile contattare il server"), status);
            // FINE records show up only when the JVM is started with -Dlog, as the next test does.
            assertFalse(run.output().contains("FINE:"), "no detail without -Dlog");
        }
    }

    @Test
    void dlog_registra_i_dettagli() throws Exception {
        File conf = write_conf(StubProcess.freePort());
        try (StubProcess run = StubProcess.program(List.of("-Dlog"), "-conf", conf.toString())) {
            // With -Dlog the detail record of the loop's pass appears in the output.
            run.waitLine("FINE: > carica_le_prenotazioni_ed_applica_rele", 20000);
        }
    }

    private File write_conf(int httpd_port) throws Exception {
        File conf = new File(dir, "elettroserver.properties");
        // The server name gets a fresh free port with no listener, which is what makes the first
        // download fail.
        Files.writeString(conf.toPath(), "elettroserver.gui.onoff=off\n"
                + "elettroserver.elettroapi.servername=http://127.0.0.1:" + StubProcess.freePort() + "\n"
                + "elettroserver.elettroapi.password=x\n"
                + "elettroserver.httpd.port=" + httpd_port + "\n");
        return conf;
    }

    /**
     * openStream throws on an HTTP error status, so callers only ever receive the body of a
     * successful answer.
     */
    static String read(String url) throws Exception {
        try (var in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
