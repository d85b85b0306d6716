package mm.elettroserver.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import mm.elettroserver.Dati;
import mm.elettroserver.StubProcess;
import mm.elettroserver.biz.BookThread;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, on a display (CI runs the tests under Xvfb). */
class ElettroFrameTest {

    @TempDir
    File dir;

    @Test
    void log_nella_finestra_e_wakeup_fa_un_nuovo_passo() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Dati.settings(dir, StubProcess.freePort(), "x", "elettroserver.gui.onoff=on\n");
        BookThread bookThread = BookThread.theBookThread();
        AtomicInteger passi = new AtomicInteger();
        bookThread.addListener((msgtype, msg) -> passi.incrementAndGet());
        bookThread.start();

        GuiLogHandler.init_by_logging_properties();
        GuiUtils.setNativeLookAndFeel();
        ElettroFrame frame = new ElettroFrame(bookThread);
        frame.displayFrame();
        bookThread.addListener(frame);
        GuiLogHandler.addListener(frame);

        Logger.getLogger("mm.elettroserver.test").warning("riga di prova");
        assertTrue(frame.jTextLog.getText().contains("[WAR] riga di prova"), frame.jTextLog.getText());

        long end = System.currentTimeMillis() + 20000;
        while (passi.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        Thread.sleep(1500);
        int prima = passi.get();
        assertTrue(prima > 0, "first pass");
        SwingUtilities.invokeAndWait(() -> frame.jButtonWakeup.doClick());
        while (passi.get() == prima && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(passi.get() > prima, "Wakeup made a new pass");
        frame.dispose();
    }

    @Test
    void dlog_continua_dopo_apertura_finestra() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        int httpd_port = StubProcess.freePort();
        File conf = Dati.settings(dir, StubProcess.freePort(), "x", "elettroserver.gui.onoff=on\nelettroserver.httpd.port=" + httpd_port + "\n");
        try (StubProcess run = StubProcess.program(List.of("-Dlog"), "-conf", conf.toString())) {
            run.waitLine("Pronto", 30000);
            new URL("http://127.0.0.1:" + httpd_port + "/?op=wakeup").openStream().close();
            long end = System.currentTimeMillis() + 20000;
            String dopo = "";
            while (!dopo.contains("FINE: > carica_le_prenotazioni_ed_applica_rele") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                dopo = run.output().split("Pronto")[1];
            }
            assertTrue(dopo.contains("FINE: > carica_le_prenotazioni_ed_applica_rele"), "detail after the window opened:\n" + run.output());
        }
    }
}
