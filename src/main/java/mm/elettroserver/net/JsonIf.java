/*
 * Talks to a remote JSON HTTP API: each public call builds a parameter map holding a time-based
 * MD5 secret and this host's LAN identity, sends it through MWGet.mwget_json_str, and mostly
 * checks the reply for an "error_exc" object before extracting the key named after the operation.
 * prenotazioni_attive keeps the last good reply in a configured cache file and falls back to it
 * when the request or parsing fails, unless the secret was rejected. long_poling carries a counter
 * between calls in the static last_upcnt field. Static helpers also parse digit-and-separator
 * date, time and timestamp strings into Calendar objects.
 */
package mm.elettroserver.net;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.Run;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MWGet;

import org.json.JSONObject;

public final class JsonIf {
    private static Logger log = Logger.getLogger(JsonIf.class.getName());

    /**
     * Scarica le prenotazioni attive
     * url: http://~SERVER~/api/elettroapi/?op=prenotazioni_attive
     * parameters: 
     *   op = prenotazioni_attive    operation
     */
    static public JSONObject prenotazioni_attive(StringBuffer sberr) throws Exception {

        // The operation name goes in the query string; every other value travels in param_map,
        // which MWGet sends with the request.
        String elettroapi_url = String.format("%s/api/elettroapi/?op=prenotazioni_attive", 
                Cfg.singleton().getUrlbase_servername());
        log.info("*** Scarica prenotazioni da "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        // The secret pair is rebuilt on each call from the current epoch second, so no signature
        // is reused across requests.
        map_put_secret_password(param_map);
        param_map.put("esrv_ver", Run.ELETTROSERVER_VERSION);
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());

        try {
            // A null reply is turned into an exception so it takes the same cache fallback path as
            // a network error.
            String api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, MWGet.MWGET_TIMEOUT_MSEC);
            if (api_resp == null) throw new Exception("Invalid server response");
            JSONObject jsonMap = new JSONObject(api_resp);
            JSONObject error_exc_json = jsonMap.optJSONObject("error_exc");
            // The server reports its own failures inside "error_exc" with an "error_msg"; raising
            // here sends those cases to the cache fallback as well.
            if (error_exc_json != null) throw new Exception("Failure on server response "+error_exc_json.optString("error_msg"));
            // getJSONObject throws when the key is absent, so a reply lacking it is neither
            // returned nor cached.
            JSONObject prenotazioni_attive_json = jsonMap.getJSONObject("prenotazioni_attive");
            // Saving only after both checks pass means the cache file only ever holds a reply with
            // no error_exc and with a prenotazioni_attive object.
            save_to_cache_file_ifn(api_resp);
            return prenotazioni_attive_json;        
        } catch (Exception exc) {
            log.log(Level.SEVERE, "prenotazioni_attive failure", exc);
            // The error text is appended even when cached data is returned below, so the caller
            // can tell the result came from the fallback.
            sberr.append("ERR: prenotazioni_attive "+exc.getMessage());
            // A case-insensitive match on a secret-rejection message is rethrown, so that failure
            // never falls back to the cache.
            if (exc.getMessage().matches("(?i).*xp Secret not valid.*")) throw exc;
            // The cache holds the whole earlier reply, so it is parsed again and the same key
            // extracted; with no cache file configured or readable, the call fails.
            String api_resp = load_from_cache_file();
            if (api_resp == null) throw new Exception("Invalid response on "+elettroapi_url);
            JSONObject jsonMap = new JSONObject(api_resp);
            JSONObject prenotazioni_attive_json = jsonMap.getJSONObject("prenotazioni_attive");
            return prenotazioni_attive_json;        
        }

    }

    /**
     * Comunica status
     * url: http://~SERVER~/api/elettroapi/?op=set_last_status
     * parameters: 
     *   op = set_last_status    operation
     *   last_status = ...       {OK}, ...
     *   esrv_stus_map = ...     json
     */
    static public void set_last_status(String last_status, HashMap<String,String> esrv_stus_map) throws Exception {

        String elettroapi_url = String.format("%s/api/elettroapi/?op=set_last_status", 
                Cfg.singleton().getUrlbase_servername());
        log.info("comunica status a "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        map_put_secret_password(param_map);
        param_map.put("esrv_ver",      Run.ELETTROSERVER_VERSION);
        param_map.put("java_version",  System.getProperty("java.version"));
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());        
        // Local clock in whole epoch seconds, the same unit used for secret_one.
        param_map.put("lan_time_epoch", ""+System.currentTimeMillis()/1000);
        param_map.put("last_status",   last_status);
        // The optional status map is serialized to one JSON text parameter; when null, the
        // parameter is simply omitted.
        if (esrv_stus_map != null) {
            JSONObject esrv_stus_json = new JSONObject(esrv_stus_map);
            param_map.put("esrv_stus_json",  esrv_stus_json.toString());
        }
        // The reply is only logged: no error_exc check is made here, so only exceptions raised by
        // MWGet reach the caller.
        String api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, MWGet.MWGET_TIMEOUT_MSEC);        
        log.fine("api_resp="+api_resp);
    }

    /**
     * long polling
     * url: http://~SERVER~/api/elettroapi/?op=long_polling
     * parameters: 
     *   op = long_polling            operation
     *   last_upcnt = ...             value returned from previous long-polling
     */
    static public JSONObject long_poling() throws Exception {
        
        String elettroapi_url = String.format("%s/api/elettroapi/?op=long_polling", 
                Cfg.singleton().getUrlbase_servername());
        log.info("ascolta eventi su "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        map_put_secret_password(param_map);
        param_map.put("esrv_ver",      Run.ELETTROSERVER_VERSION);
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());        
        // Echoes the counter taken from the previous reply; the first call sends 0.
        param_map.put("last_upcnt", ""+last_upcnt);

        // The configured seconds become milliseconds; a missing setting yields -1 × 1000 = -1000,
        // which is negative and selects the default, while 30 gives 30000 ms.
        int longpolling_millis = 1000 * Cfg.singleton().intWebcfg("cfg.loop.longpolling.secs", -1);
        if (longpolling_millis < 0) longpolling_millis = MWGet.MWGET_TIMEOUT_APACHE; // default
        String api_resp = null;
        // A socket timeout is treated as "no news": a reply with hurry_up 0 and the unchanged
        // counter is synthesized, so a quiet server does not raise an error.
        try {
            api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, longpolling_millis);
            if (api_resp == null) throw new Exception("Invalid server response");
        } catch (SocketTimeoutException stexc) {
               // on timeout, answer as if nothing changed
               api_resp = "{\"long_polling\":{\"hurry_up\":0,\"last_upcnt\":"+last_upcnt+"}}";
        }
    
        // The whole map is returned without an error_exc check, leaving the caller to read
        // hurry_up and any other keys.
        JSONObject jsonMap = new JSONObject(api_resp);
        JSONObject long_polling_json = jsonMap.optJSONObject("long_polling");
        if (long_polling_json != null) {
            // getInt throws if the reply has long_polling without last_upcnt; on a timeout, the
            // synthesized reply writes back the same value.
            last_upcnt = long_polling_json.getInt("last_upcnt");
        }
        return jsonMap;
    }
    
    /**
     * Shared by every long_poling call and kept in memory only, so it restarts at 0 with the
     * process.
     */
    private static int last_upcnt = 0;
    
    /**
     * accessi
     * url: http://~SERVER~/api/elettroapi/?op=load_attendance_enrollment
     * parameters: 
     *   op = load_attendance_enrollment         operation
     */
    static public JSONObject load_attendance_enrollment() throws Exception {

        String elettroapi_url = String.format("%s/api/elettroapi/?op=load_attendance_enrollment", 
                Cfg.singleton().getUrlbase_servername());
        log.info("Scarica load_attendance_enrollment da "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        map_put_secret_password(param_map);
        param_map.put("esrv_ver", Run.ELETTROSERVER_VERSION);
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());

        String api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, MWGet.MWGET_TIMEOUT_MSEC);
        // Unlike prenotazioni_attive there is no cache fallback: a null reply, a server error or a
        // missing key all propagate as exceptions.
        if (api_resp == null) throw new Exception("Invalid server response");
        JSONObject jsonMap = new JSONObject(api_resp);
        JSONObject error_exc_json = jsonMap.optJSONObject("error_exc");
        if (error_exc_json != null) throw new Exception("Failure on server response "+error_exc_json.optString("error_msg"));
        JSONObject accessi_enrollment = jsonMap.getJSONObject("load_attendance_enrollment");
        return accessi_enrollment;
    }

    /**
     * accessi
     * url: http://~SERVER~/api/elettroapi/?op=store_attendance_log
     * parameters: 
     *   op = store_attendance_log         operation
     *   accessi_map = ...
     */
    static public boolean store_attendance_log(JSONObject accessi_map) throws Exception {

        String elettroapi_url = String.format("%s/api/elettroapi/?op=store_attendance_log", 
                Cfg.singleton().getUrlbase_servername());
        log.info("Carica store_attendance_log su "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        map_put_secret_password(param_map);
        param_map.put("esrv_ver", Run.ELETTROSERVER_VERSION);
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());
        // String concatenation calls JSONObject.toString, so the map is sent as JSON text; a null
        // map sends the text "null".
        param_map.put("accessi_map", ""+accessi_map);
        String api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, MWGet.MWGET_TIMEOUT_MSEC);
        if (api_resp == null) throw new Exception("Invalid server response");
        JSONObject jsonMap = new JSONObject(api_resp);
        JSONObject error_exc_json = jsonMap.optJSONObject("error_exc");
        if (error_exc_json != null) throw new Exception("Failure on server response "+error_exc_json.optString("error_msg"));
        // The value is discarded; the call exists only to throw when the confirmation key is
        // missing, so true is the only value ever returned.
        jsonMap.getJSONObject("store_attendance_log");
        return true;
    }
    
    /**
     * accessi
     * url: http://~SERVER~/api/elettroapi/?op=store_attendance_stus
     * parameters: 
     *   op = store_attendance_stus         operation
     *   stus_map = ...
     */
    static public boolean store_attendance_stus(JSONObject stus_map) throws Exception {

        String elettroapi_url = String.format("%s/api/elettroapi/?op=store_attendance_stus", 
                Cfg.singleton().getUrlbase_servername());
        log.info("Carica store_attendance_stus su "+Cfg.singleton().getUrlbase_servername());
        HashMap<String,String>  param_map = new HashMap<String,String>();
        map_put_secret_password(param_map);
        param_map.put("esrv_ver",  Run.ELETTROSERVER_VERSION);
        param_map.put("java_version",  System.getProperty("java.version"));
        param_map.put("lan_time_epoch", ""+System.currentTimeMillis()/1000);        
        param_map.put("lan_ip",        Cfg.getHostIPaddr());
        param_map.put("lan_port",      "" + Cfg.getHostIPport());
        param_map.put("lan_hostname",  Cfg.singleton().getHostName());
        // Serialized as JSON text the same way as accessi_map, alongside the version, clock and
        // LAN fields that set_last_status also sends.
        param_map.put("stus_map", ""+stus_map);
        String api_resp = MWGet.mwget_json_str(elettroapi_url, param_map, MWGet.MWGET_TIMEOUT_MSEC);
        if (api_resp == null) throw new Exception("Invalid server response");
        JSONObject jsonMap = new JSONObject(api_resp);
        JSONObject error_exc_json = jsonMap.optJSONObject("error_exc");
        if (error_exc_json != null) throw new Exception("Failure on server response "+error_exc_json.optString("error_msg"));
        // Same check-only use as in store_attendance_log: failure surfaces as an exception, never
        // as false.
        jsonMap.getJSONObject("store_attendance_stus");
        return true;
    }


    /**
     * Adds secret_one (epoch seconds) and secret_two (md5 hex of "password:epoch").
     */
    public static void map_put_secret_password(HashMap<String,String>  param_map) throws Exception {
        // A missing property concatenates as the text "null" in buf below rather than failing.
        String password = Cfg.singleton().getProperty("elettroserver.elettroapi.password");
        long now_epoch = System.currentTimeMillis()/1000l;
        String secret_two = null;
        // With password "pw" and epoch 100, the hashed text is "pw:100"; the server can repeat
        // this from secret_one and its own copy of the password.
        String buf = ""+password + ":" + now_epoch;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes without a charset uses the platform default encoding.
        byte[] dig = md5.digest(buf.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int ii=0; ii<dig.length; ii++) {
            // High nibble first: for byte 0xAB (-85 as a Java byte), -85 >> 4 is -6, and -6 & 0x0f
            // is 10, giving 'a'; the low nibble 0xB gives 'b'. The 16-byte digest yields 32
            // lowercase hex characters.
            sb.append(BIN_HEX_ALFA[(dig[ii]>>4) & 0x0f]);
            sb.append(BIN_HEX_ALFA[dig[ii] & 0x0f]);
        }
        secret_two = sb.toString();
        log.fine("mk_secret now_epoch="+now_epoch);
        param_map.put("secret_one", ""+now_epoch);
        param_map.put("secret_two", secret_two);
    }
    /**
     * Index 0..15 maps a nibble to its lowercase hex digit.
     */
    private static final char[] BIN_HEX_ALFA = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 
     * @param pgdate   yyyy-mm-dd
     */
    public static Calendar convert_pgdate(String pgdate)  {
        // Null or empty input returns null instead of a Calendar.
        if (pgdate == null || pgdate.equals("")) return null;
        // Splitting on runs of non-digits accepts any separator; a leading non-digit gives an
        // empty first token, and parseInt then throws NumberFormatException.
        String tok[] = pgdate.split("\\D+");
        Calendar cal = Calendar.getInstance();
        // clear() leaves unset fields at their defaults rather than at the current time, so
        // missing parts fall back to the start of the epoch.
        cal.clear();
        if (tok.length > 0) cal.set(Calendar.YEAR,           Integer.parseInt(tok[0]));
        // Calendar months are zero-based, so the text "02" is stored as 1; the default Calendar is
        // lenient, so an out-of-range value such as 13 rolls into the next year.
        if (tok.length > 1) cal.set(Calendar.MONTH,    ((Integer.parseInt(tok[1]) -1)));
        if (tok.length > 2) cal.set(Calendar.DAY_OF_MONTH,   Integer.parseInt(tok[2]) );
        return cal;
    }

    /**
     * 
     * @param pgtime   hh:mm:ss
     */
    public static Calendar convert_pgtime(String pgtime)  {
        if (pgtime == null || pgtime.equals("")) return null;
        String tok[] = pgtime.split("\\D+");
        Calendar cal = Calendar.getInstance();
        // Only time fields are set, so the date parts stay at the cleared defaults in the default
        // time zone.
        cal.clear();
        if (tok.length > 0) cal.set(Calendar.HOUR_OF_DAY,    Integer.parseInt(tok[0]));
        if (tok.length > 1) cal.set(Calendar.MINUTE,         Integer.parseInt(tok[1]));
        if (tok.length > 2) cal.set(Calendar.SECOND,         Integer.parseInt(tok[2]));
        return cal;
    }

    /**
     * 
     * @param pgts   yyyy-mm-dd hh:mm:ss
     */
    public static Calendar convert_pgts(String pgts)  {
        if (pgts == null || pgts.equals("")) return null;
        // Tokens after the sixth, such as fractional seconds or zone digits, are ignored.
        String tok[] = pgts.split("\\D+");
        Calendar cal = Calendar.getInstance();
        cal.clear();
        if (tok.length > 0) cal.set(Calendar.YEAR,           Integer.parseInt(tok[0]));
        if (tok.length > 1) cal.set(Calendar.MONTH,    ((Integer.parseInt(tok[1]) -1)));
        if (tok.length > 2) cal.set(Calendar.DAY_OF_MONTH,   Integer.parseInt(tok[2]));
        if (tok.length > 3) cal.set(Calendar.HOUR_OF_DAY,    Integer.parseInt(tok[3]));
        if (tok.length > 4) cal.set(Calendar.MINUTE,         Integer.parseInt(tok[4]));
        if (tok.length > 5) cal.set(Calendar.SECOND,         Integer.parseInt(tok[5]));
        return cal;
    }

    // tratta interni

    
    private static String load_from_cache_file() { 
        try {
            // Uses the same property as save_to_cache_file_ifn; when it is absent, null is
            // returned and the caller raises its own error.
            String pfname = Cfg.singleton().getProperty("elettroserver.cache.file");
            if (pfname == null) return null;
            log.info("load_from_cache_file " + pfname);
            File fn = new File(pfname);
            log.fine("Reading "+fn.getName() + " of "+fn.length());
            // the whole file, as UTF-8 like save_to_cache_file_ifn writes it
            return new String(Files.readAllBytes(fn.toPath()),"UTF-8");
        } catch (Exception exc) {
            // Any read error is logged and turned into a null return, so the fallback reports
            // failure instead of propagating an I/O exception.
            log.severe("load_from_cache_file failure ** " + exc);            
        }
        return null;
    }

    /**
     * Held in memory only, so the first good reply after a restart is always written, even if the
     * file already matches it.
     */
    private static String prev_save_buffer = null;
    // writes the buffer only when it differs from the last saved one
    private static void save_to_cache_file_ifn(String buffer) { 
        try {
            String pfname = Cfg.singleton().getProperty("elettroserver.cache.file");
            if (pfname == null) return;
            // Identical replies skip the disk write; a differing reply overwrites the whole file.
            if (prev_save_buffer == null || ! prev_save_buffer.equals(buffer)) {
                log.fine("save_to_cache_file_ifn " + pfname);
                // If writing throws, close is skipped and prev_save_buffer keeps its old value, so
                // the next call tries to write again.
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pfname),"UTF-8"));
                out.write(buffer);
                out.close();
                prev_save_buffer = buffer;
            }
        } catch (Exception exc) {
            log.severe("save_to_cache_file_ifn failure ** " + exc);            
        }
    }
}
