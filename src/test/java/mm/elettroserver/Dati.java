/*
 * Test helper: builds the booking server's prenotazioni_attive.json for the stand-in, and the
 * settings file that points the program at it.
 */
package mm.elettroserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import mm.elettroserver.uty.Cfg;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Dati {

    public static final String PASSWORD = "segreto";
    private static int counter = (int) (System.currentTimeMillis() / 1000);

    /** a Dev controller of its own, so its register starts at 0 */
    public String plc = "dev" + (++counter);
    public int plc_type = 20;
    public String plc_ipaddr = "";
    public JSONObject cfg = new JSONObject();
    public JSONArray campi = new JSONArray(), relays = new JSONArray(), prenota = new JSONArray(), man = new JSONArray();

    public JSONObject relay(int id, int stus, int port) {
        JSONObject relay = new JSONObject().put("prelay_id", id).put("prelay_desc", "rele " + id).put("prelay_stus", stus)
                .put("prelay_avail_dow", 127).put("er_ondelay", 0).put("er_onwhen", 10).put("er_ondiff", 0)
                .put("er_offwhen", 60).put("er_offdiff", 0).put("pe_plc_nome", plc).put("pe_plc_type", plc_type)
                .put("pe_plc_ipaddr", plc_ipaddr).put("prelay_relay_port", port);
        relays.put(relay);
        return relay;
    }

    public JSONObject campo(int id, String pren_csv) {
        JSONObject campo = new JSONObject().put("pcampo_id", id).put("pcampo_name", "campo " + id).put("pc_on_pren_csv", pren_csv);
        campi.put(campo);
        return campo;
    }

    public JSONObject prenota(int id, int campo, Calendar begin, int minuti) {
        JSONObject pren = new JSONObject().put("idprenota", id).put("pren_campo_fk", campo)
                .put("pren_data_inizio", new SimpleDateFormat("yyyy-MM-dd").format(begin.getTime()))
                .put("pren_ora_inizio", new SimpleDateFormat("HH:mm:ss").format(begin.getTime())).put("pren_minuti", minuti);
        prenota.put(pren);
        return pren;
    }

    public JSONObject man(int id, int relay, long epoch_from, long epoch_to) {
        JSONObject entry = new JSONObject().put("pem_man_id", id).put("pem_ider_fk", relay)
                .put("pem_epoch_from", epoch_from).put("pem_epoch_to", epoch_to);
        man.put(entry);
        return entry;
    }

    /** now plus secs, in whole seconds as the bookings are */
    public static Calendar ora(int secs) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.SECOND, secs);
        return cal;
    }

    /** writes the data file; every write is a new relay set for the controllers cache */
    public void write(File datadir) throws Exception {
        int mepoch = ++counter;
        for (int ii = 0; ii < relays.length(); ii++) relays.getJSONObject(ii).put("prelay_mepoch", mepoch);
        JSONObject data = new JSONObject().put("elettrocfg_map", cfg).put("campi_list", campi)
                .put("elettrorelays_list", relays).put("prenota_list", prenota).put("elettroman_list", man);
        File tmp = new File(datadir, "prenotazioni_attive.tmp");
        Files.writeString(tmp.toPath(), data.toString(1));
        Files.move(tmp.toPath(), new File(datadir, "prenotazioni_attive.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** a settings file for the booking server on 127.0.0.1:port, loaded into Cfg */
    public static File settings(File dir, int port, String password, String extra) throws Exception {
        File fn = new File(dir, "elettroserver.properties");
        Files.writeString(fn.toPath(), "elettroserver.elettroapi.servername=http://127.0.0.1:" + port + "\n"
                + "elettroserver.elettroapi.password=" + password + "\n"
                + "elettroserver.cache.file=" + new File(dir, "cache.json") + "\n" + extra);
        Cfg.singleton().init(fn.toString());
        return fn;
    }
}
