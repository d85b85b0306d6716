/*
 * Drives a networked switch device through its HTTP RPC interface while presenting it as a
 * register-based PLC. The constructor builds a base URL and credentials. getOutputRegister polls
 * device status and caches switch and input bitmasks in instance fields. setOutputRegister sends a
 * switch request for each bit that differs from the cached input mask, and getInputRegister
 * returns that cache without any traffic. Every request goes through shelly_get_rpc, which on a
 * first 401 parses the WWW-Authenticate header, stores a nonce and retries once with a SHA-256
 * digest Authorization header.
 */
package mm.elettroserver.drv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.uty.MWGet;

import org.json.JSONObject;

public class ModbusShellyPulse extends ModbusInterface {

private static Logger log = Logger.getLogger( ModbusShellyPulse.class.getName() );

/**
 * TOGGLE_AFTER_SECS is sent as toggle_after, and TOGGLE_TAG as tag, in every Switch.Set request
 * built by setOutputRegister.
 */
private static int      MAX_NONCE_COUNT = 30000,
                        TOGGLE_AFTER_SECS = 2;
private static String   TOGGLE_TAG = "xp";

private String          pe_plc_nome;

// ===========================================================

public ModbusShellyPulse(
        String pe_plc_nome, String pe_plc_ipaddr,
        HashMap<Integer, ElettroRelay> all_rele_map) throws Exception
{
    log.info("new ModbusShellyPulse " + pe_plc_nome);
    HashMap<String, String> tokurl_map = MWGet.parse_tokurl_map(pe_plc_ipaddr);
    
    String tokurl_value = null;
    shelly_host_url = null;
    tokurl_value = tokurl_map.get("tokurl_proto");
    if (tokurl_value != null) {
        shelly_host_url = tokurl_value + "://";
    }
    else {
        shelly_host_url = "http://";
    }

    tokurl_value = tokurl_map.get("tokurl_host");
    if (tokurl_value != null) {
        shelly_host_url += tokurl_value;
    }
    tokurl_value = tokurl_map.get("tokurl_port");
    if (tokurl_value != null) {
        shelly_host_url += ":" + tokurl_value;
    }

    tokurl_value = tokurl_map.get("tokurl_user");
    if (tokurl_value != null) {
        shelly_user = tokurl_value;
    }
    tokurl_value = tokurl_map.get("tokurl_password");
    if (tokurl_value != null) {
        shelly_password = tokurl_value;
    }

    this.pe_plc_nome = pe_plc_nome;
}

private String shelly_host_url = null, shelly_user = null, shelly_password = null;

/**
 * Each instance keeps its own device state. rele_reg_nr stays 0 until
 * the first getOutputRegister call, and until then setOutputRegister sends nothing.
 */
private int rele_reg_nr = 0, rele_reg_value = 0, input_reg_value = 0;

// ===========================================================

@Override
public int getOutputRegister() throws Exception {

    log.fine("ModbusShellyPulse getOutputRegister");

    String api_uri = "/rpc/Shelly.GetStatus";

    String api_resp = shelly_get_rpc(api_uri, 0);
    if (api_resp == null)
        throw new Exception("Invalid server response");

    JSONObject json_obj = new JSONObject(api_resp);

    // Bit idx of each mask mirrors channel idx, for at most four channels. The loop stops at the
    // first channel lacking a switch or an input object; a switch without an input still sets its
    // relay bit but is not counted. Example: switch:0 on, input:0 on, switch:1 off, input:1 off,
    // switch:2 absent gives rele_reg_value 1, input_reg_value 1 and rele_reg_nr 2.
    input_reg_value = 0;
    rele_reg_value = 0;
    int idx = 0;
    for (idx=0; idx<4; idx++) {

        JSONObject switch0_obj = json_obj.optJSONObject("switch:"+idx);
        if (switch0_obj == null) {
            break;
        }
        boolean switch_output = switch0_obj.optBoolean("output", false);
        log.fine("switch_output idx " + idx + " output " + switch_output);
        if (switch_output) rele_reg_value |= (1 << idx);

        JSONObject input0_obj = json_obj.optJSONObject("input:"+idx);
        if (input0_obj == null) {
            break;
        }
        boolean input_state = input0_obj.optBoolean("state", false);
        log.fine("input_state idx " + idx + " state " + input_state);
        if (input_state) input_reg_value |= (1 << idx);
    }

    rele_reg_nr = idx;

    log.fine("rele_reg_nr " + rele_reg_nr);
    log.fine("input_reg_value " + input_reg_value);

    log.info("ModbusShellyPulse getOutputRegister return " + input_reg_value);
    // Callers receive the input mask, not the relay mask, as the output register.
    return input_reg_value;
}

// ===========================================================

@Override
public void setOutputRegister(int new_value, 
        HashMap<Integer, Integer> rele_pren_inv_map)
        throws Exception {

    log.fine("ModbusShellyPulse setOutputRegister");

    // Each channel is compared against the cached input mask. Example: cached 0b0101 and new_value
    // 0b0100 differ only in bit 0, so a single request with id=0 is sent.
    for (int idx=0; idx<rele_reg_nr; idx++) {
        int key_bit = 1 << idx;
        int old_bit = input_reg_value & key_bit;
        int new_bit = new_value & key_bit;
        if (old_bit == new_bit) {
            continue;
        }
        // Each changed channel gets its own request, in ascending order; a failure throws after
        // earlier channels were already sent and leaves the cache unchanged.
        String api_uri = "/rpc/Switch.Set?id="+idx;
        if (old_bit < new_bit) {
            api_uri += "&on=true&tag="+TOGGLE_TAG+"&toggle_after="+TOGGLE_AFTER_SECS;
        }
        if (old_bit > new_bit) {
            api_uri += "&on=true&tag="+TOGGLE_TAG+"&toggle_after="+TOGGLE_AFTER_SECS;
        }

        String api_resp = shelly_get_rpc(api_uri, 0);
        if (api_resp == null)
            throw new Exception("Invalid server response");
    }

    // The cache takes the requested mask, so getInputRegister reports it until the next
    // getOutputRegister overwrites it with device state.
    input_reg_value = new_value;
    log.info("setOutputRegister now input_reg_value="+input_reg_value);
}

// ===========================================================

@Override
public int getInputRegister() throws Exception {

    log.fine("ModbusShellyPulse getInputRegister");

    // Returns the cached mask only, with no request, so it is 0 before any getOutputRegister call.
    log.info("getInputRegister input_reg_value="+input_reg_value);
    return input_reg_value;
}

// ===========================================================

@Override
public void close_plc() throws Exception {

}

// ===========================================================

private String shelly_get_rpc( String api_uri, int loop_count) throws Exception {

    // Sends a GET to the base URL plus api_uri and returns the body; callers pass loop_count 0,
    // and the single authenticated retry passes 1.
    log.fine("shelly_get_rpc api_uri " + api_uri);

    String httpurl = shelly_host_url + api_uri;

    URL url = new URL(httpurl);
    HttpURLConnection httpURLConnection = (HttpURLConnection) 
                                        url.openConnection();
    httpURLConnection.setRequestProperty("Content-Type", 
        "application/json; charset=utf-8");

    // The Authorization header is attached only once a nonce has been captured from an earlier
    // 401, so an instance's first request goes out without it.
    if (my_nonce_obj != null) {
        if (my_nonce_obj.nonce_is_valid()) {
            httpURLConnection.setRequestProperty("Authorization", 
                authorization_digest_str(api_uri, my_nonce_obj));
        }
    }

    httpURLConnection.setRequestMethod("GET");
    httpURLConnection.setUseCaches(false);
    httpURLConnection.setDoInput(true);

    // getResponseCode sends the request, so every header must be set before this line.
    try {
        int last_http_status_code = httpURLConnection.getResponseCode();

        if (last_http_status_code >= 400) {
            log.info("shelly_get_rpc HTTP response status codes " + last_http_status_code 
                    + ": " + httpURLConnection.getResponseMessage());

            MWGet.http_header_dump(httpURLConnection);

            // se HTTP "401 Unauthorized"
            // cerca headers WWW_Authenticate
            // ed estrai da sch li dati del SHA-256 auth

            if (last_http_status_code != 401 || loop_count >= 1) {
                // A status of 400 or more other than 401, or a 401 on the retry, throws here, so a
                // rejected digest cannot recurse again.
                throw new Exception("Bad HTTP code " + last_http_status_code 
                    + " " + httpURLConnection.getResponseMessage());
            }

            // A fresh nonce is taken from this 401, and the same uri is retried with loop_count 1, now
            // carrying the digest header.
            if (shelly_nonce_by_http(httpURLConnection)) {
                return shelly_get_rpc(api_uri, ++loop_count);
            }
            // a challenge that can't be read ends here, as a rejected digest does
            throw new Exception("Bad HTTP code " + last_http_status_code 
                + " " + httpURLConnection.getResponseMessage());
        }

        // Body lines are joined with "\n" after each, so a one-line JSON reply returns with a trailing
        // newline.
        BufferedReader rd = new BufferedReader(
                                new InputStreamReader(
                                    httpURLConnection.getInputStream()));
        StringBuffer buf = new StringBuffer();
    
        String ss = null;
        while ( (ss = rd.readLine()) != null ) {
            buf.append(ss);
            buf.append("\n");
        }
        rd.close();

        return buf.toString();
    } finally {
        // released on every path: an error status, a failed read, the retry
        httpURLConnection.disconnect();
    }
}

// ===========================================================
// cerca headers WWW_Authenticate
// ed estrai da sch li dati del SHA-256 auth

private boolean shelly_nonce_by_http(HttpURLConnection httpURLConnection) throws Exception {

    // The old nonce is cleared first, so a failed parse leaves none behind. Realm, nonce and
    // algorithm must all be present, and only SHA-256 is accepted; any other algorithm throws. The
    // count restarts at 0, so the first digest uses nc 00000001.
    my_nonce_obj = null;
    Map<String, String> kv_map = http_header_www_autenticate_map(httpURLConnection);
    log.info("shelly_nonce_by_http eval " + kv_map);

    String realm = kv_map.get("realm");
    if (realm == null) { log.info("realm null"); return false; }

    String nonce = kv_map.get("nonce");
    if (nonce == null) { log.info("nonce null"); return false; }

    String algorithm = kv_map.get("algorithm");
    if (algorithm == null) { log.info("algorithm null"); return false; }

    if (algorithm.equals("SHA-256")) {
        my_nonce_obj = new Nonce_class();
        my_nonce_obj.nonce_realm = realm;
        my_nonce_obj.nonce_algo = algorithm;
        my_nonce_obj.nonce_str = nonce;
        my_nonce_obj.nonce_count = 0;
        my_nonce_obj.nonce_millis = System.currentTimeMillis();
        return true;
    }

    throw new Exception("algoritmo non supportato " + algorithm);
}

// ===========================================================

class Nonce_class {
    /**
     * Holds the server's digest challenge and the request counter that authorization_digest_str
     * raises with every signed request.
     */
    String nonce_realm = null;
    String nonce_algo = null;
    String nonce_str = null;
    int nonce_count = 0;
    long nonce_millis = 0;
    public boolean nonce_is_valid() {
        return true;
    }
}
/**
 * Null until the first 401 challenge is parsed, and replaced on each new challenge.
 */
Nonce_class my_nonce_obj = null;

// ===========================================================

private String authorization_digest_str(String api_uri, 
                Nonce_class nonce_obj) throws Exception {

    // With no user or password configured, no digest is built and null is returned.
    if (shelly_user == null) {
        log.info("shelly_user null");
        return null;
    }
    if (shelly_password == null) {
        log.info("shelly_password null");
        return null;
    }

    // HTTP Digest SHA-256, qop=auth
    String ha1 = sha256_hex(String.format("%s:%s:%s",
        shelly_user, nonce_obj.nonce_realm, shelly_password));

    // HA2 covers the method and the full path including the query string, and the uri field below
    // carries the same text.
    String ha2 = sha256_hex(String.format("%s:%s","GET",api_uri));
    log.fine("ha2="+ha2);

    // The counter is raised before use and zero-padded to eight digits: count 1 gives "00000001",
    // and count 12 gives "00000012".
    nonce_obj.nonce_count += 1;
    String nc_str = String.format("%08d", nonce_obj.nonce_count);

    String cnonce = randomCnonce();

    // The response is SHA-256 over HA1:nonce:nc:cnonce:auth:HA2, matching qop=auth in the header.
    String ha3 = sha256_hex(String.format("%s:%s:%s:%s:%s:%s", 
        ha1, nonce_obj.nonce_str, 
        nc_str, cnonce, 
        "auth", ha2));
    log.fine("ha3="+ha3);

    String authorization = "Digest username=\"" + shelly_user 
                        + "\", realm=\"" + nonce_obj.nonce_realm 
                        + "\", nonce=\"" + nonce_obj.nonce_str 
                        + "\", uri=\"" + api_uri 
                        + "\", algorithm=SHA-256"
                        + ", qop=auth"
                        + ", nc=" + nc_str
                        + ", cnonce=\"" + cnonce
                        + "\", response=\"" + ha3 + "\"";
    log.fine("authorization="+authorization);
    return authorization;
}

// ===========================================================

private String randomCnonce() {
    // The client nonce is the hex form of System.nanoTime(); a value of 255 gives "ff".
    return Long.toHexString(System.nanoTime());
}

// ===========================================================

private String sha256_hex(String value) throws Exception {

    log.fine("sha256_hex");
    // Each byte is masked with 0xff so negative values format as two lowercase hex digits; byte -1
    // gives "ff", and the 32-byte digest yields 64 characters.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (byte bi : digest)
        sb.append(String.format("%02x", bi & 0xff));
    return sb.toString();
}

// ===========================================================

private Map<String, String> http_header_www_autenticate_map(
        HttpURLConnection httpURLConnection) {

    // With no WWW-Authenticate header the map stays empty, so the caller's realm check returns
    // false.
    Map<String, String> kv_map = new HashMap<String, String>();

    Map<String, List<String>> header_map = httpURLConnection.getHeaderFields();
    List<String> header_list = header_map.get("WWW-Authenticate");
    if (header_list != null) {
        for (String header_item : header_list) {
            // Values are split on commas with surrounding whitespace, then each token on its first
            // '=' only, so nonce="ab=c" gives key nonce and value ab=c. A token without '=' maps
            // to an empty string.
            // the Digest scheme before the first parameter is dropped
            String tok_list[] = header_item.replaceFirst("^Digest\\s+", "").split("\\s*[,]\\s*");
            for (String tok_item : tok_list) {
                // Digest realm=...
                String pair_list[] = tok_item.split("=",2);
                String tok_key = pair_list[0];
                String tok_val = "";
                if (pair_list.length > 1) {
                    tok_val = pair_list[1];
                }
                // Strips one leading and one trailing double quote.
                tok_val = tok_val.replaceAll("^\"|\"$", "");
                log.fine("+ " + tok_key + "==" + tok_val);
                // A key seen twice keeps its later value.
                kv_map.put(tok_key, tok_val);
            }
        }
    }

    return kv_map;
}

// ===========================================================

}
