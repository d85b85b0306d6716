/*
 * Runs passes of BookProc inside the test JVM against one ElettroApiStub process started for the
 * class, which serves the data file that passo writes into dir. JUnit builds a new instance for
 * each test, so each test has its own BookProc, Dati and controller name. A relay on port n shows
 * as bit 1 << n of the Dev controller's register: relay(1, 30, 0) gives 1 and port 2 gives 4.
 * Besides that bitmap, tests check calNextLoop, the wake-up the pass chose, and the msglist and
 * stus it filled.
 */
package mm.elettroserver.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mm.elettroserver.Dati;
import mm.elettroserver.StubProcess;
import mm.elettroserver.dao.ElettroMan;
import mm.elettroserver.drv.ModbusDev;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of a pass: each test writes the server's data and runs passes of one BookProc. */
class RegoleTest {

    static File dir;
    static StubProcess server;

    BookProc proc = new BookProc();
    Dati dati = new Dati();
    List<String> msglist = new ArrayList<>();
    HashMap<String, String> stus = new HashMap<>();

    @BeforeAll
    static void avvia() throws Exception {
        dir = Files.createTempDirectory("regole").toFile();
        int port = StubProcess.freePort();
        server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString());
        // Loading the settings into Cfg is what lets BookProc in this JVM reach the stub on port.
        Dati.settings(dir, port, Dati.PASSWORD, "");
    }

    @AfterAll
    static void ferma() throws Exception {
        server.close();
    }

    /** writes the data, runs a pass, returns the Dev controller's bitmap */
    int passo(int wakeup_012) throws Exception {
        // A pass with wakeup 2 writes nothing and works from the data it already holds, while 0
        // and 1 write a new file with a new mepoch. Clearing msglist and stus makes the checks see
        // only this pass.
        if (wakeup_012 != 2) dati.write(dir);
        msglist.clear();
        stus.clear();
        proc.carica_le_prenotazioni_ed_applica_rele(msglist, stus, wakeup_012);
        return new ModbusDev(dati.plc).getOutputRegister();
    }

    /**
     * For example 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
     */
    static int secondi_del_giorno(Calendar cal) {
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }

    /**
     * Times built as seconds of the day wrap at midnight. With margine 900 the test is skipped
     * from 23:45 on, because 23:50 is 85800, which is above 86400 - 900 = 85500.
     */
    static void lontano_da_mezzanotte(int margine) {
        int now = secondi_del_giorno(Calendar.getInstance());
        Assumptions.assumeTrue(now > margine && now < 86400 - margine, "too close to midnight");
    }

    @Test
    void ancore_anticipo_posticipo_e_prossimo_risveglio() throws Exception {
        Calendar begin = Dati.ora(-600);
        dati.campo(1, "1,2,3,4,5,6,7,8");
        dati.prenota(100, 1, begin, 60);                                               // begin -600 s, end +3000 s
        dati.relay(1, 30, 0).put("er_onwhen", 10).put("er_ondiff", 300);             // on -900
        dati.relay(2, 30, 1).put("er_onwhen", 20).put("er_ondiff", 900);             // on +300
        dati.relay(3, 30, 2).put("er_onwhen", 50).put("er_ondiff", 3300);            // on -300
        dati.relay(4, 30, 3).put("er_onwhen", 60).put("er_ondiff", 0);               // on +3000
        dati.relay(5, 30, 4).put("er_onwhen", 20).put("er_ondiff", 300).put("prelay_anticipa_secs", 600); // on -300
        dati.relay(6, 30, 5).put("er_offwhen", 10).put("er_offdiff", 0).put("prelay_posticipa_secs", 900)
                .put("er_ondiff", 1200);                                                // on -1800, off +300
        dati.relay(7, 30, 6).put("er_offwhen", 20).put("er_offdiff", 300);           // off -300
        dati.relay(8, 30, 7).put("er_offwhen", 50).put("er_offdiff", 3300);          // off -300
        // On now are relay 1 (from -900), relay 3 (from -300), relay 5 and relay 6 (-1800 to
        // +300), on ports 0, 2, 4 and 5. Relay 4 turns on only at the end, and relays 7 and 8
        // already went off at -300.
        assertEquals(1 | 4 | 16 | 32, passo(0));
        // The nearest edge is +300, where relay 2 turns on and relay 6 turns off; that is begin +
        // 900 s, since begin is -600.
        assertEquals(begin.getTimeInMillis() + 900000, proc.calNextLoop.getTimeInMillis(), "next edge at +300 s");
        assertTrue(msglist.contains("- plc=" + dati.plc + " #1 rele 1: On (p.100)"), "" + msglist);
        assertEquals("1", stus.get("esrv_stus.rele_id-1.01"), "" + stus);
    }

    @Test
    void intervalli_a_tempo_e_impulsi() throws Exception {
        // The intervals reach from now - 60 to now + 660 as seconds of the day, so a 900 s margin
        // keeps them off midnight.
        lontano_da_mezzanotte(900);
        Calendar begin = Dati.ora(-10);
        JSONObject campo = dati.campo(1, "3,4");
        campo.put("pc_on_luce_csv", "1").put("pc_on_risc_csv", "2").put("pc_on_opz3_csv", "5");
        JSONObject pren = dati.prenota(100, 1, begin, 60);
        // at_beg in the atempo JSON is given here as seconds of the day, the same scale as now.
        int now = secondi_del_giorno(Dati.ora(0));
        pren.put("pren_luce_luri", 3).put("pren_luce_atempo_json", "[{\"at_beg\":" + (now - 60) + ",\"at_for\":120}]");
        pren.put("pren_risc_luri", 3).put("pren_risc_atempo_json", "[{\"at_beg\":" + (now + 600) + ",\"at_for\":60}]");
        pren.put("pren_opz3_luri", 0);
        dati.relay(1, 30, 0);                                   // interval now-60..now+60: on
        dati.relay(2, 30, 1);                                   // interval later: off
        dati.relay(3, 35, 2).put("er_impulse_secs", 30);        // pulse begin..begin+30: on
        dati.relay(4, 35, 3).put("er_impulse_secs", 5);         // pulse over: off
        dati.relay(5, 30, 4);                                   // category not booked: off
        // Relay 1 has its interval and relay 3 is within its 30 s pulse, on ports 0 and 2.
        assertEquals(1 | 4, passo(0));
        // begin is now - 10, so the pulse ends at about now + 20. That comes before relay 1's end
        // at now + 60 and relay 2's start at now + 600.
        assertEquals(begin.getTimeInMillis() + 30000, proc.calNextLoop.getTimeInMillis(), "the pulse ends next");
    }

    @Test
    void disponibilita_oltre_mezzanotte_e_giorni_della_settimana() throws Exception {
        lontano_da_mezzanotte(300);
        int now = secondi_del_giorno(Dati.ora(0));
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 maps Monday to bit 0
        // and Sunday to bit 6. Wednesday (4) gives 9 % 7 = 2, so the bit is 4.
        int today_bit = 1 << ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
        dati.relay(1, 40, 0).put("er_availfrom", now - 60).put("er_availto", now - 120);  // today .. tomorrow: on
        dati.relay(2, 40, 1).put("er_availfrom", now + 60).put("er_availto", now + 30);   // yesterday .. today: on
        dati.relay(3, 40, 2).put("er_availfrom", now + 60).put("er_availto", now + 120);  // later: off
        dati.relay(4, 40, 3).put("er_availfrom", 0).put("er_availto", 86399).put("prelay_avail_dow", 127 & ~today_bit);
        dati.relay(5, 40, 4).put("er_availfrom", 0).put("er_availto", 86399).put("prelay_avail_dow", today_bit);
        dati.campo(1, "6");
        dati.prenota(100, 1, Dati.ora(-60), 10);
        dati.relay(6, 30, 5).put("er_availfrom", now + 60).put("er_availto", now + 120);  // booked, not available: off
        // Relays 1, 2 and 5 on ports 0, 1 and 4. Relay 6 is booked but outside its availability,
        // so it stays off.
        assertEquals(1 | 2 | 16, passo(0));
        long next = proc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
        // Relay 2's availto at now + 30 is the nearest change. now had its millis cleared, and the
        // pass takes time, so the window runs from 25 s to 31 s.
        assertTrue(next > 25000 && next <= 31000, "relay 2 goes off at +30 s: " + next);
    }

    @Test
    void genere_e_condizioni_tra_rele() throws Exception {
        dati.campo(1, "1,2,3");
        dati.prenota(100, 1, Dati.ora(-60), 10).put("pren_genere", "M");
        dati.relay(1, 30, 0).put("er_ongenere", "M");
        dati.relay(2, 30, 1).put("er_ongenere", "F");
        dati.relay(3, 30, 2);
        dati.relay(4, 50, 3);
        dati.relay(5, 50, 4).put("er_condiz_json", cond(4, 1));   // 4 must be on: on
        dati.relay(6, 50, 5).put("er_condiz_json", cond(4, 0));   // 4 must be off: off
        dati.relay(7, 50, 6).put("er_condiz_json", cond(2, 0));   // 2 must be off: on
        dati.relay(8, 50, 7).put("er_condiz_json", cond(99, 1));  // unknown counts as off: off
        // Relay 1 matches genre M, relay 2 does not, and relay 3 has no genre. Relay 4 is on
        // without a booking, which turns on relays 5 and 7 and keeps 6 and 8 off. That gives ports
        // 0, 2, 3, 4 and 6.
        assertEquals(1 | 4 | 8 | 16 | 64, passo(0));
        assertEquals("0", stus.get("esrv_stus.rele_id-6.01"), "listed, held off by its condition");
    }

    /**
     * One condition: the relay id, and the state 0 or 1 it must be in.
     */
    static String cond(int relay, int must_01) {
        return new JSONArray().put(new JSONObject().put("erc_rele_fk", relay).put("erc_rele_01", must_01)).toString();
    }

    @Test
    void accensioni_ritardate_distanziate_e_raffreddamento() throws Exception {
        // cfg.loop.overload.secs spaces delayed starts 1 s apart; cfg.loop.frozen.secs is the
        // cooling time checked at the end of the test.
        dati.cfg.put("cfg.loop.overload.secs", 1).put("cfg.loop.frozen.secs", 600);
        dati.relay(1, 50, 0).put("er_ondelay", 1);
        dati.relay(2, 50, 1).put("er_ondelay", 1);
        dati.relay(3, 50, 2);
        int first = passo(0);
        // Relays 1 and 2 both have a delayed start, so only one of them may start in this pass,
        // while relay 3 comes on at once.
        assertEquals(1, Integer.bitCount(first & 3), "one delayed start per interval");
        assertEquals(4, first & 4);
        long next = proc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(next <= 1000, "next start after cfg.loop.overload.secs: " + next);
        // Waiting just over the 1 s spacing lets the second delayed relay start in the next pass.
        Thread.sleep(1100);
        assertEquals(7, passo(0));

        // a lamp switched off waits cfg.loop.frozen.secs before it starts again
        dati.relays.getJSONObject(0).put("prelay_stus", 30).put("er_ondelay", 2);
        // Relay 1, now with a status that needs a booking and having none, goes off, leaving 2 |
        // 4.
        assertEquals(6, passo(0));
        dati.relays.getJSONObject(0).put("prelay_stus", 50);
        // Relay 1 is back to its earlier status but is still cooling, so it stays off, and the
        // wake-up falls at the end of the 600 s.
        assertEquals(6, passo(0));
        next = proc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(next > 595000 && next <= 600000, "waits the cooling: " + next);
    }

    @Test
    void accensioni_manuali_asap_e_aggiornamento_rapido() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        dati.relay(1, 30, 0);
        dati.relay(2, 30, 1);
        dati.relay(3, 30, 2);
        dati.relay(4, 30, 3);
        dati.man(10, 1, now - 60, now + 60);   // on
        dati.man(11, 2, now - 60, 0);          // open-ended: on
        dati.man(12, 3, now - 60, now - 1);    // over: off
        dati.man(13, 4, now + 90, now + 120);  // later: off, wakes at its start
        // Only relays 1 and 2 have a running entry.
        assertEquals(3, passo(0));
        // Relay 1's end at now + 60 comes before relay 4's start at now + 90.
        assertEquals((now + 60) * 1000, proc.calNextLoop.getTimeInMillis());

        // an asap entry turns relay 4 on for pem_asap_secs, without a new download
        dati.relays.getJSONObject(0).put("prelay_stus", 70);
        dati.write(dir);
        ElettroMan asap = new ElettroMan();
        asap.pem_man_id = 20;
        asap.pem_ider_fk = 4;
        asap.pem_asap_secs = 30;
        ElettroMan zero = new ElettroMan();
        zero.pem_man_id = 21;
        zero.pem_ider_fk = 3;
        HashMap<Integer, ElettroMan> add = new HashMap<>();
        add.put(20, asap);
        add.put(21, zero);
        // Entries are keyed by pem_man_id. Entry 21 gives relay 3 no pem_asap_secs, and relay 3
        // stays off in both passes.
        proc.merge_asap_map(add);
        assertEquals(1 | 2 | 8, passo(2));
        assertEquals(2 | 8, passo(1), "a plain wakeup downloads; the asap entry stays");
    }

    @Test
    void senza_eventi_dorme_cfg_loop_lifetime() throws Exception {
        // Relay 1 is on without any timed edge, so the only wake-up left is cfg.loop.lifetime.secs
        // later.
        dati.cfg.put("cfg.loop.lifetime.secs", 1800);
        dati.relay(1, 50, 0);
        long now = System.currentTimeMillis();
        assertEquals(1, passo(0));
        long next = proc.calNextLoop.getTimeInMillis() - now;
        assertTrue(next >= 1800000 && next < 1802000, "" + next);
    }
}
