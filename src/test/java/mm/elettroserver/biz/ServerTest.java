/*
 * Covers the ways a download can go wrong. A child process with the wrong password must exit with
 * 1. A pass with the server gone must switch relays from the cache file an earlier pass wrote. A
 * server started with its clock off must make the pass retry soon. Each test has its own temporary
 * directory and free ports. Settings are loaded into Cfg for the passes run inside the test JVM.
 */
package mm.elettroserver.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mm.elettroserver.Dati;
import mm.elettroserver.StubProcess;
import mm.elettroserver.drv.ModbusDev;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The booking server's error paths: wrong password, no server, a clock that is off. */
class ServerTest {

    @TempDir
    File dir;

    @Test
    void password_errata_termina_il_servizio() throws Exception {
        int port = StubProcess.freePort();
        // The stub needs a data file in dir to serve.
        new Dati().write(dir);
        // The program gets a password other than the stub's, and a free console port of its own.
        File conf = Dati.settings(dir, port, "sbagliata", "elettroserver.httpd.port=" + StubProcess.freePort() + "\n");
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString());
             StubProcess run = StubProcess.program(List.of(), "-conf", conf.toString())) {
            assertEquals(1, run.waitExit(30000));
            assertTrue(run.output().contains("Password errata"), run.output());
        }
    }

    @Test
    void server_fermo_usa_la_cache_e_riprova() throws Exception {
        int port = StubProcess.freePort();
        Dati dati = new Dati();
        dati.cfg.put("cfg.loop.retry.secs", 120);
        // Port 2 shows as bit 4 of the register.
        dati.relay(1, 50, 2);
        dati.write(dir);
        Dati.settings(dir, port, Dati.PASSWORD, "");
        BookProc proc = new BookProc();
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString())) {
            // A first pass with the server up downloads the data, which includes
            // cfg.loop.retry.secs, and fills the cache file named in the settings.
            proc.carica_le_prenotazioni_ed_applica_rele(new ArrayList<>(), new HashMap<>(), 0);
        }
        // The register is cleared so that bit 4 below can only come from the pass that runs with
        // the server down.
        new ModbusDev(dati.plc).setOutputRegister(0, null);
        List<String> msglist = new ArrayList<>();
        long now = System.currentTimeMillis();
        // A new BookProc with the server closed, so the relays and the 120 s retry must come from
        // the cached copy.
        new BookProc().carica_le_prenotazioni_ed_applica_rele(msglist, new HashMap<>(), 0);
        assertEquals(4, new ModbusDev(dati.plc).getOutputRegister(), "relays from the cached copy");
        // The wake-up is read from the status line, in whole seconds, hence the window from 115 s
        // to 121 s.
        long wait = proc_wait(msglist, now);
        assertTrue(wait > 115000 && wait <= 121000, "retry in cfg.loop.retry.secs of the cache: " + wait);
    }

    @Test
    void orologio_del_server_sfasato_riprova() throws Exception {
        int port = StubProcess.freePort();
        new Dati().write(dir);
        Dati.settings(dir, port, Dati.PASSWORD, "");
        BookProc proc = new BookProc();
        // Going by the test's messages, the last argument is how far off the server clock is, in
        // seconds. 600 must give a retry in 60 s, while 300 (5 minutes) is accepted.
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString(), "600")) {
            long now = System.currentTimeMillis();
            proc.carica_le_prenotazioni_ed_applica_rele(new ArrayList<>(), new HashMap<>(), 0);
            long wait = proc.calNextLoop.getTimeInMillis() - now;
            assertTrue(wait > 55000 && wait <= 61000, "retry in 60 s: " + wait);
        }
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString(), "300")) {
            long now = System.currentTimeMillis();
            proc.carica_le_prenotazioni_ed_applica_rele(new ArrayList<>(), new HashMap<>(), 0);
            long wait = proc.calNextLoop.getTimeInMillis() - now;
            // Over 3500 s means an ordinary wait, not the 60 s retry.
            assertTrue(wait > 3500000, "5 minutes off is within the limit: " + wait);
        }
    }

    /** milliseconds from now to the wake-up that the status line names */
    private static long proc_wait(List<String> msglist, long now) throws Exception {
        for (String msg : msglist) {
            if (msg.startsWith("Attesa fino a ")) {
                // substring(14) skips the 14 characters of "Attesa fino a ".
                return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(msg.substring(14)).getTime() - now;
            }
        }
        throw new AssertionError("" + msglist);
    }
}
