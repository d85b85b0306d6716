package mm.elettroserver.drv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mm.elettroserver.Dati;
import mm.elettroserver.StubProcess;
import mm.elettroserver.biz.ControllersCache;
import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.web.IOWebApp;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every controller type, built by ModbusInterface.new_plc through ControllersCache, against its stand-in. */
class ControllerTest {

    @TempDir
    File dir;

    static int mepoch = (int) (System.currentTimeMillis() / 1000);
    ControllersCache cache = ControllersCache.instance();
    List<String> msglist = new ArrayList<>();
    HashMap<Integer, Integer> pren_inv = new HashMap<>();

    /** the relays of dati, attached as a pass attaches them */
    HashMap<Integer, ElettroRelay> aggancia(Dati dati) throws Exception {
        mepoch++;
        for (int ii = 0; ii < dati.relays.length(); ii++) dati.relays.getJSONObject(ii).put("prelay_mepoch", mepoch);
        HashMap<Integer, ElettroRelay> map = ElettroRelay.loadRele_by_json(new JSONArray(dati.relays.toString()), msglist);
        assertTrue(cache.aggancia_i_controller_ifn(map, msglist), "" + msglist);
        return map;
    }

    static Dati controller(int type, String ipaddr) {
        Dati dati = new Dati();
        dati.plc_type = type;
        dati.plc_ipaddr = ipaddr;
        return dati;
    }

    @Test
    void cieh10_uscite_nel_registro_8_e_ingressi() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess board = StubProcess.stub("ModbusStub", "tcp=" + port, "inputs=261")) {
            Dati dati = controller(10, "127.0.0.1:" + port + "/1");
            dati.relay(1, 50, 0);
            aggancia(dati);
            cache.setDoBitmap(dati.plc, false, 6, pren_inv);
            board.waitLine("scrive registro 8 = 110", 5000);
            assertEquals(6, new ModbusTcp_client("127.0.0.1:" + port + "/1").read_register(8));
            assertEquals(6, cache.getDoBitmap(dati.plc, false));
            assertEquals(5, cache.getDiBitmap(dati.plc, false));
            assertEquals(261, new ModbusTcp_client("127.0.0.1:" + port + "/1").read_discrete_input(0, 16), "inputs 0-7 in the first byte");
        }
    }

    @Test
    void cieh10_indirizzo_dal_mac_e_scan() throws Exception {
        System.setProperty("elettroserver.discovery.addr", "127.0.0.1:50006");
        String mac = "00:1a:2b:3c:4d:fe";
        try (StubProcess board = StubProcess.stub("ModbusStub", "tcp=502", "udp=50006", "mac=" + mac)) {
            Dati dati = controller(10, "");
            dati.relay(1, 50, 0).put("pe_plc_macaddr", mac);
            HashMap<Integer, ElettroRelay> map = aggancia(dati);
            assertEquals("127.0.0.1:502/1", map.get(1).pe_plc_ipaddr);
            assertTrue(msglist.contains("MAC " + mac + " - 127.0.0.1"), "" + msglist);
            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            board.waitLine("scrive registro 8 = 1", 5000);

            Dati scollegato = controller(10, "");
            scollegato.relay(2, 50, 0).put("pe_plc_macaddr", "00:00:00:00:00:01").put("prelay_mepoch", 1);
            HashMap<Integer, ElettroRelay> map2 = ElettroRelay.loadRele_by_json(scollegato.relays, msglist);
            assertFalse(ElettroRelay.completa_i_rele_con_ipaddr_ifn(map2, false, msglist));
            assertTrue(msglist.contains("Errore: il controller #2 mac 00:00:00:00:00:01 e' scollegato dalla rete"), "" + msglist);

            assertTrue(new IOWebApp(null).scanRequest(null, Map.of()).contains("<li>" + mac + " - 127.0.0.1</li>"));
            try (StubProcess scan = StubProcess.program(List.of("-Delettroserver.discovery.addr=127.0.0.1:50006"), "-scan")) {
                assertEquals(1, scan.waitExit(20000));
                assertTrue(scan.output().contains(mac + " -> 127.0.0.1"), scan.output());
            }
        }
    }

    @Test
    void rovereto_coil_per_rele() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess board = StubProcess.stub("ModbusStub", "tcp=" + port, "status_offset=10000")) {
            Dati dati = controller(12, "127.0.0.1:" + port + "/1");
            dati.relay(1, 50, 0);
            dati.relay(2, 50, 3);
            aggancia(dati);
            cache.setDoBitmap(dati.plc, false, 8, pren_inv);
            board.waitLine("scrive coil 103 = 1", 5000);
            board.waitLine("scrive coil 100 = 0", 5000);
            assertEquals(8, cache.getDoBitmap(dati.plc, false), "state read back from coil 10100+n");
        }
    }

    @Test
    void waveshare_otto_coil() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess board = StubProcess.stub("ModbusStub", "tcp=" + port)) {
            Dati dati = controller(14, "127.0.0.1:" + port + "/1");
            dati.relay(1, 50, 0);
            aggancia(dati);
            cache.setDoBitmap(dati.plc, false, 5, pren_inv);
            assertEquals(5, new ModbusTcp_client("127.0.0.1:" + port + "/1").read_coils(0, 8));
            assertEquals(5, cache.getDoBitmap(dati.plc, false));
            ModbusTcp_client client = new ModbusTcp_client("127.0.0.1:" + port + "/1");
            client.write_multiple_coil(16, 0x8301, 16);
            assertEquals(0x8301, client.read_coils(16, 16), "sixteen coils, 0-7 in the first byte");
        }
    }

    @Test
    void dev_simulato() throws Exception {
        Dati dati = controller(20, "");
        dati.relay(1, 50, 1);
        aggancia(dati);
        cache.setDoBitmap(dati.plc, false, 2, pren_inv);
        assertEquals(2, cache.getDoBitmap(dati.plc, false));
        assertEquals(2, cache.getDiBitmap(dati.plc, false));
    }

    @Test
    void execute_comando_per_bit_solo_se_permesso() throws Exception {
        Dati.settings(dir, 1, "x", "elettroserver.cmd_allow_01=1\n");
        Dati dati = controller(30, "");
        dati.relay(7, 30, 0).put("pe_plc_props",
                "exe_props.Do0.cmd_line=sh -c \"head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2; echo $$ > " + dir + "/pid_{cmd.relayid}_{cmd.prenotaid}; exec sleep 60\"\n");
        aggancia(dati);
        pren_inv.put(7, 55);
        cache.setDoBitmap(dati.plc, false, 1, pren_inv);
        File pid_file = new File(dir, "pid_7_55");
        long end = System.currentTimeMillis() + 10000;
        while (pid_file.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        long pid = Long.parseLong(Files.readString(pid_file.toPath()).trim());
        assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "started on the rising bit");
        pid_file.delete();
        cache.setDoBitmap(dati.plc, false, 1, pren_inv);
        cache.setDoBitmap(dati.plc, false, 0, pren_inv);
        while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "destroyed when the bit drops");

        Dati.settings(dir, 1, "x", "");
        cache.setDoBitmap(dati.plc, false, 1, pren_inv);
        Thread.sleep(1000);
        assertFalse(pid_file.exists(), "an unchanged bit, or no elettroserver.cmd_allow_01, runs nothing");
    }

    @Test
    void execute_pulizia_giornaliera_dei_video() throws Exception {
        File cams = new File(dir, "telecamere");
        cams.mkdir();
        Dati.settings(dir, 1, "x", "elettroserver.cleanup.dir=" + cams + "\nelettroserver.cleanup.days=10\n");
        long old = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
        File[] files = {new File(cams, "vecchio.mp4"), new File(cams, "VECCHIO2.MP4"), new File(cams, "nuovo.mp4"), new File(cams, "vecchio.txt")};
        for (File fn : files) {
            Files.writeString(fn.toPath(), "x");
            if (fn.getName().startsWith("vecchio") || fn.getName().startsWith("VECCHIO")) fn.setLastModified(old);
        }
        Dati dati = controller(30, "");
        dati.relay(1, 30, 0);
        aggancia(dati);
        cache.getDoBitmap(dati.plc, false);
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
        assertTrue(files[3].exists());
        Files.writeString(files[0].toPath(), "x");
        files[0].setLastModified(old);
        cache.getDoBitmap(dati.plc, false);
        assertTrue(files[0].exists(), "once a day");
    }

    @Test
    void wget1_url_su_ogni_fronte() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess server = StubProcess.stub("ElettroApiStub", "" + port, Dati.PASSWORD, dir.toString())) {
            Dati dati = controller(40, "WGET1 http://127.0.0.1:" + port + "/wget1/{cmd.relayid}/{cmd.rise_dir}/{cmd.prenotaid}");
            dati.relay(7, 30, 0);
            aggancia(dati);
            pren_inv.put(7, 55);
            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            server.waitLine("chiamata POST /wget1/7/rise_up/55", 5000);
            cache.setDoBitmap(dati.plc, false, 0, new HashMap<>());
            server.waitLine("chiamata POST /wget1/7/rise_down/man", 5000);
        }
    }

    static String eco(int port) throws Exception {
        try (Socket sock = new Socket("127.0.0.1", port)) {
            new PrintWriter(sock.getOutputStream(), true).println("ciao");
            return new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
        }
    }

    @Test
    void ssh_inoltro_porta_mentre_il_rele_e_acceso() throws Exception {
        int ssh_port = StubProcess.freePort();
        int local_port = StubProcess.freePort();
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             StubProcess ssh = StubProcess.stub("SshStub", "" + ssh_port, "utente", "pw")) {
            Thread echo_thread = new Thread(() -> {
                for (int ii = 0; ii < 2; ii++) {
                    try (Socket sock = echo.accept()) {
                        String line = new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
                        new PrintWriter(sock.getOutputStream(), true).println("eco " + line);
                    } catch (Exception exc) {
                        // test over
                    }
                }
            });
            echo_thread.start();
            Dati dati = controller(50, "utente@127.0.0.1:" + ssh_port);
            File known_hosts = new File(dir, "known_hosts");
            dati.relay(1, 30, 0).put("pe_plc_props", "ssh_props.password=pw\n"
                    + "ssh_props.known_hosts=" + known_hosts + "\n"
                    + "ssh_props.Do0.pcport_link_srvaddr=" + local_port + ":127.0.0.1:" + echo.getLocalPort() + "\n");
            aggancia(dati);
            assertThrows(Exception.class, () -> cache.setDoBitmap(dati.plc, false, 1, pren_inv), "a server not in known_hosts");
            Files.writeString(known_hosts.toPath(), ssh.waitLine("known_hosts: ", 5000).substring(13) + "\n");
            aggancia(dati);
            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            assertEquals("eco ciao", eco(local_port));
            cache.setDoBitmap(dati.plc, false, 0, pren_inv);
            assertThrows(Exception.class, () -> new Socket("127.0.0.1", local_port).close(), "forward closed");

            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            aggancia(dati);
            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            assertEquals("eco ciao", eco(local_port), "forward open again after the controllers are rebuilt");
        }
    }

    @Test
    void gpio_in_modalita_sviluppo_registra_gpioset() throws Exception {
        Dati.settings(dir, 1, "x", "elettroserver.dev_mode_01=1\n");
        List<String> cmds = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                cmds.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger(Gpio_cmd_pin.class.getName()).addHandler(handler);
        Dati dati = controller(60, "");
        dati.relay(1, 50, 0);
        aggancia(dati);
        cache.setDoBitmap(dati.plc, false, 5, pren_inv);
        assertEquals(List.of("*SIMULATE* pin_write run cmd=/usr/bin/sudo /usr/bin/gpioset -l 0 26=1",
                "*SIMULATE* pin_write run cmd=/usr/bin/sudo /usr/bin/gpioset -l 0 20=0",
                "*SIMULATE* pin_write run cmd=/usr/bin/sudo /usr/bin/gpioset -l 0 21=1"), cmds);
        cmds.clear();
        cache.setDoBitmap(dati.plc, false, 4, pren_inv);
        assertEquals(List.of("*SIMULATE* pin_write run cmd=/usr/bin/sudo /usr/bin/gpioset -l 0 26=0"), cmds, "only changed pins");
        assertEquals(4, cache.getDoBitmap(dati.plc, false));
    }

    @Test
    void rpc_rele_con_autenticazione_digest() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess device = StubProcess.stub("RpcSwitchStub", "" + port, "2", "admin", "pw")) {
            Dati dati = controller(70, "http://admin:pw@127.0.0.1:" + port);
            dati.relay(1, 50, 1);
            HashMap<Integer, ElettroRelay> map = aggancia(dati);
            assertEquals(0, cache.getDoBitmap(dati.plc, false));
            device.waitLine("401 /rpc/Shelly.GetStatus", 5000);
            cache.setDoBitmap(dati.plc, false, 2, pren_inv);
            device.waitLine("switch:1 output=true", 5000);
            assertEquals(2, cache.getDoBitmap(dati.plc, false));
            cache.setDoBitmap(dati.plc, false, 3, pren_inv);
            device.waitLine("switch:0 output=true", 5000);
            assertEquals(1, device.output().split("switch:1 output=true", -1).length - 1, "only the changed channel is sent");

            ModbusShellyRele wrong = new ModbusShellyRele("x", "http://admin:sbagliata@127.0.0.1:" + port, map);
            Exception exc = assertThrows(Exception.class, wrong::getOutputRegister);
            assertEquals("Bad HTTP code 401 Unauthorized", exc.getMessage(), "a second 401 ends the retry");

            ModbusShelly2 shelly2 = new ModbusShelly2("s2", "http://admin:pw@127.0.0.1:" + port, map);
            assertEquals(3, shelly2.getOutputRegister());
            shelly2.setOutputRegister(1, pren_inv);
            device.waitLine("switch:1 output=false", 5000);
            assertEquals(0, shelly2.getInputRegister());
        }
    }

    @Test
    void rpc_due_dispositivi_ognuno_col_suo_stato() throws Exception {
        int port_a = StubProcess.freePort();
        int port_b = StubProcess.freePort();
        try (StubProcess device_a = StubProcess.stub("RpcSwitchStub", "" + port_a, "2", "admin", "pw");
             StubProcess device_b = StubProcess.stub("RpcSwitchStub", "" + port_b, "2", "admin", "pw")) {
            Dati dati = controller(70, "http://admin:pw@127.0.0.1:" + port_a);
            dati.relay(701, 30, 0);
            String plc_a = dati.plc;
            dati.plc = plc_a + "b";
            dati.plc_ipaddr = "http://admin:pw@127.0.0.1:" + port_b;
            dati.relay(702, 30, 1);
            aggancia(dati);
            assertEquals(0, cache.getDoBitmap(plc_a, false));
            assertEquals(0, cache.getDoBitmap(dati.plc, false));
            cache.setDoBitmap(plc_a, false, 1, pren_inv);
            cache.setDoBitmap(dati.plc, false, 2, pren_inv);
            cache.setDoBitmap(plc_a, false, 0, pren_inv);
            cache.setDoBitmap(dati.plc, false, 0, pren_inv);
            device_a.waitLine("switch:0 output=false", 5000);
            device_b.waitLine("switch:1 output=false", 5000);
            assertEquals(List.of("switch:0 output=true", "switch:0 output=false"), device_a.output().lines().filter(l -> l.startsWith("switch")).toList());
            assertEquals(List.of("switch:1 output=true", "switch:1 output=false"), device_b.output().lines().filter(l -> l.startsWith("switch")).toList());
        }
    }

    @Test
    void rpc_impulso_commuta_la_lampada() throws Exception {
        int port = StubProcess.freePort();
        try (StubProcess device = StubProcess.stub("RpcSwitchStub", "" + port, "1", "pulse")) {
            Dati dati = controller(73, "127.0.0.1:" + port);
            dati.relay(1, 30, 0);
            aggancia(dati);
            assertEquals(0, cache.getDoBitmap(dati.plc, false));
            cache.setDoBitmap(dati.plc, false, 1, pren_inv);
            device.waitLine("switch:0 output=true lampada=true", 5000);
            device.waitLine("switch:0 output=false lampada=true", 5000);
            assertEquals(1, cache.getDoBitmap(dati.plc, false), "the lamp is the output");
            cache.setDoBitmap(dati.plc, false, 0, pren_inv);
            device.waitLine("switch:0 output=true lampada=false", 5000);
            assertEquals(0, cache.getDoBitmap(dati.plc, false));
        }
    }
}
