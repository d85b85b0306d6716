/*
 * Controls a networked switch device through its HTTP RPC interface, mapping up to four switch
 * channels to bits of an output mask and up to four input channels to an input mask. Every request
 * goes through shelly_get_rpc, which sends a plain GET first. On a 401 reply to that first
 * attempt, it reads the digest challenge, stores a nonce and repeats the request with a SHA-256
 * digest Authorization header. The nonce is then kept and reused, with an increasing count, on
 * later calls. A write needs an earlier read, since the read records how many switch channels
 * exist and their current state.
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

// driver Shelly Gen2 via RPC HTTP con autenticazione digest SHA-256
public class ModbusShelly2 extends ModbusInterface {
  private static Logger log = Logger.getLogger(ModbusShelly2.class.getName()); 
	private static int MAX_NONCE_COUNT = 30000;
	private String pe_plc_nome;

  public ModbusShelly2(String pe_plc_nome, String pe_plc_ipaddr, HashMap<Integer,ElettroRelay> all_rele_map) throws Exception {
    log.info("new ModbusShelly2 " + pe_plc_nome);
		
    HashMap<String,String> tokurl_map = MWGet.parse_tokurl_map(pe_plc_ipaddr);
 		String tokurl_value = null;
    shelly_host_url = null;
    tokurl_value = tokurl_map.get("tokurl_proto");
    if (tokurl_value!=null) shelly_host_url = tokurl_value + "://"; else shelly_host_url = "http://";
    tokurl_value = tokurl_map.get("tokurl_host");
    if (tokurl_value!=null) shelly_host_url += tokurl_value;
    tokurl_value = tokurl_map.get("tokurl_port");
    if (tokurl_value!=null) shelly_host_url += ":" + tokurl_value;

		tokurl_value = tokurl_map.get("tokurl_user");
		if (tokurl_value!=null) shelly_user = tokurl_value;
		tokurl_value = tokurl_map.get("tokurl_password");
		if (tokurl_value!=null) shelly_password = tokurl_value;
	
    this.pe_plc_nome=pe_plc_nome;
  }
  
  private String shelly_host_url = null;
  private String shelly_user = null;
  private String shelly_password = null;
	
	// questi diventeranno virtualmente dei registri
  private int rele_reg_nr = 0;
  private int rele_reg_value = 0;
  
  public int getOutputRegister() throws Exception {
    log.fine("ModbusShelly2 getOutputRegister");
		String api_uri = "/rpc/Shelly.GetStatus";
    String api_resp = shelly_get_rpc(api_uri, 0);
    if (api_resp==null)
			throw new Exception("Invalid server response");

    // {"sys":{ ... },"switch:0":{"id":0,"source":"init","output":false,"apower":0.0,"voltage":226.0,"current":0.000,"aenergy":{"total":2.917,"by_minute":[0.000,0.000,0.000],"minute_ts":1688712800},"temperature":{"tC":38.8, "tF":102.0}},"ble":{},"cloud":{"connected":false},"mqtt":{"connected":false},"wifi":{ ... },"ws":{"connected":false},"input:0":{"id":0, "state":false},"input:1":{"id":1, "state":false}}

    JSONObject json_obj = new JSONObject(api_resp);

		// The mask is rebuilt from zero on every read.
		rele_reg_value = 0;
	  int idx = 0;
		// Channels are read as switch:0, switch:1 and so on, stopping at the first one missing.
		// With switch:0 on, switch:1 off and no switch:2, the result is 1 and rele_reg_nr
		// becomes 2. Power and temperature are only logged.
		for(idx=0; idx < 4; idx++) {
			JSONObject switch0_obj = json_obj.optJSONObject("switch:" + idx);
			if(switch0_obj==null)
				break;
	
			boolean switch_output = switch0_obj.optBoolean("output", false);
	    log.fine("switch_output idx " + idx + " output " + switch_output);

			if (switch_output)
				rele_reg_value |= 1 << idx;
		
			double switch_apower = switch0_obj.optDouble("apower", 0.0);
			if (switch_apower > 0.0)
				log.fine("switch_apower=" + switch_apower);
				
		  JSONObject temperature_obj = switch0_obj.optJSONObject("temperature");
		  if (temperature_obj!=null) {
		    double temperature_celsius = temperature_obj.optDouble("tC", 0.0);
		    log.fine("temperature_celsius=" + temperature_celsius);
			}
	  }
    rele_reg_nr = idx;
    log.fine("rele_reg_nr " + rele_reg_nr);
	  log.fine("rele_reg_value " + rele_reg_value);
    log.info("ModbusShelly2 getOutputRegister return " + rele_reg_value);
		return rele_reg_value;
	}

  public void setOutputRegister(int new_value, HashMap<Integer,Integer> rele_pren_inv_map) throws Exception {
		log.fine("ModbusShelly2 setOutputRegister");
		// Only channels counted by the last read are considered, so before any getOutputRegister
		// call rele_reg_nr is 0 and nothing is sent. A request goes out only for a bit that
		// differs: old 0 with new key_bit turns the channel on, and the reverse turns it off.
		for(int idx=0; idx < rele_reg_nr; idx++) {
			int key_bit = 1 << idx;
			int old_bit = rele_reg_value & key_bit;
			int new_bit = new_value & key_bit;
			if(old_bit != new_bit) {
		    String api_uri = "/rpc/Switch.Set?id=" + idx;
				if (old_bit<new_bit)
					api_uri += "&on=true";
				if (old_bit>new_bit)
					api_uri += "&on=false";
				String api_resp = shelly_get_rpc(api_uri, 0);
		    if (api_resp==null)
					throw new Exception("Invalid server response");
			}
		}
		// The whole argument is stored, including bits above the counted channels, and it becomes
		// the baseline for the next comparison.
		rele_reg_value = new_value;
		log.info("setOutputRegister now rele_reg_value=" + rele_reg_value);
	}
	
	public int getInputRegister() throws Exception {
    log.fine("ModbusShelly2 getInputRegister");
		String api_uri = "/rpc/Shelly.GetStatus";
    String api_resp = shelly_get_rpc(api_uri, 0);
    if (api_resp==null)
			throw new Exception("Invalid server response");
    
    JSONObject json_obj = new JSONObject(api_resp);

		int input_reg_value = 0;
	  int idx = 0;
		// The same scan as for outputs, but on the state of input:N; the result is returned
		// without being stored.
		for(idx=0; idx < 4; idx++) {
			JSONObject input0_obj = json_obj.optJSONObject("input:" + idx);
			if(input0_obj==null)
				break;
	
			boolean input_state = input0_obj.optBoolean("state", false);
	    log.fine("input_state idx " + idx + " state " + input_state);

			if (input_state)
				input_reg_value |= 1 << idx;
		}
		
    log.fine("input_reg_nr " + idx);
	  log.fine("input_reg_value " + input_reg_value);
    log.info("getInputRegister input_reg_value=" + input_reg_value);
		return input_reg_value;
	}

  /**
   * Nothing is released here, because each request opens its own connection.
   */
  public void close_plc() throws Exception {
	}


	/**
	 * loop_count is 0 on the first call and 1 on the retry. Once a nonce is stored, it is sent
	 * with every request, since nonce_is_valid always returns true.
	 */
	private String shelly_get_rpc(String api_uri, int loop_count) throws Exception {
		String httpurl = shelly_host_url + api_uri;
		
    URL url = new URL(httpurl);
    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

		if (my_nonce_obj!=null && my_nonce_obj.nonce_is_valid())
			httpURLConnection.setRequestProperty("Authorization", authorization_digest_str(api_uri, my_nonce_obj));

	  httpURLConnection.setRequestMethod("GET");
	  httpURLConnection.setUseCaches(false);
	  httpURLConnection.setDoInput(true);

    try {
    	int last_http_status_code = httpURLConnection.getResponseCode();
      // Any status of 400 or more throws, except a 401 on the first attempt. That case reads the
      // challenge and makes one authenticated retry, and a 401 on the retry throws.
      if (last_http_status_code>=400) {
  	    log.info("shelly_get_rpc HTTP response status codes " + last_http_status_code + ": " + httpURLConnection.getResponseMessage());
  			MWGet.http_header_dump(httpURLConnection);

  			if (last_http_status_code!=401 || loop_count>=1)
  				throw new Exception("Bad HTTP code " +  last_http_status_code + " " + httpURLConnection.getResponseMessage());

  			// 401 al primo tentativo: ricavo il nonce e ritento autenticato
  			if (shelly_nonce_by_http(httpURLConnection))
  				return shelly_get_rpc(api_uri, loop_count+1);
  			// a challenge that can't be read ends here, as a rejected digest does
  			throw new Exception("Bad HTTP code " +  last_http_status_code + " " + httpURLConnection.getResponseMessage());
  		} 
    
      // { "key":value , ...
    	BufferedReader rd = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
  		// The body is collected line by line with a newline after each line, and returned whole
  		// for JSON parsing.
  		StringBuffer buf = new StringBuffer();
    	String line = null;
    	while ((line = rd.readLine()) != null) {
   	    buf.append(line).append("\n");
    	}
    	rd.close();
    	return buf.toString();
    } finally {
      // released on every path: an error status, a failed read, the retry
      httpURLConnection.disconnect();
    }
	}
	
	private boolean shelly_nonce_by_http(HttpURLConnection httpURLConnection) throws Exception {
		// The old nonce is cleared first, so if the challenge cannot be parsed, later requests
		// carry no Authorization header.
		my_nonce_obj = null;

		Map<String, String> kv_map = http_header_www_autenticate_map(httpURLConnection);
		log.info("shelly_nonce_by_http eval " + kv_map);
		
		String realm = kv_map.get("realm");
		if (realm==null) {
			log.info("realm null");
			return false;
		}
		String nonce = kv_map.get("nonce");
		if (nonce==null) {
			log.info("nonce null");
			return false;
		}
		String algorithm = kv_map.get("algorithm");
		if (algorithm==null) {
			log.info("algorithm null");
			return false;
		}

		// Only SHA-256 is accepted; any other algorithm throws rather than falling back. The count
		// starts at 0.
		if (algorithm.equals("SHA-256")) {
			my_nonce_obj = new Nonce_class();
			my_nonce_obj.nonce_realm = realm;
			my_nonce_obj.nonce_algo = algorithm;
			my_nonce_obj.nonce_str = nonce;
			my_nonce_obj.nonce_count = 0;
			my_nonce_obj.nonce_millis = System.currentTimeMillis();
			return true;
		} else {
			throw new Exception("algoritmo non supportato " + algorithm);
		}
	}
	
	/**
	 * Holds one digest challenge as received: realm, algorithm, server nonce, how many times it
	 * has been used, and when it arrived.
	 */
	class Nonce_class {
		String nonce_realm=null;
		String nonce_algo=null;
		String nonce_str=null;
		int nonce_count=0;
		long nonce_millis=0;
		public boolean nonce_is_valid() {
			return true;
		}
	}
	Nonce_class my_nonce_obj = null;
  
	// HA1 = SHA256(username:realm:password), HA2 = SHA256(method:uri), response = SHA256(HA1:nonce:nc:cnonce:qop:HA2)
	private String authorization_digest_str(String api_uri, Nonce_class nonce_obj) throws Exception {
		if (shelly_user==null) {
			log.info("shelly_user null");
			return null;
		}
		if (shelly_password==null) {
			log.info("shelly_password null");
			return null;
		}

  	String ha1 = sha256_hex(String.format("%s:%s:%s", shelly_user, nonce_obj.nonce_realm, shelly_password));
  	log.fine("ha1 computed");
  	String ha2 = sha256_hex(String.format("%s:%s", "GET", api_uri));
    log.fine("ha2=" + ha2);		
		// Incremented before each use and formatted as eight decimal digits, so the first
		// authenticated request sends 00000001 and the third sends 00000003.
		nonce_obj.nonce_count++;
		String nc_str = String.format("%08d", nonce_obj.nonce_count);

		// A fresh client nonce for each request: the hex form of the current nanoTime.
		String cnonce = randomCnonce();
		String ha3 = sha256_hex(String.format("%s:%s:%s:%s:%s:%s", ha1, nonce_obj.nonce_str, nc_str, cnonce, "auth", ha2));
		log.fine("ha3=" + ha3);
				
		// qop is fixed to auth, the same value hashed into the response above.
		String authorization = "Digest username=\"" + shelly_user + "\", realm=\"" + nonce_obj.nonce_realm + "\", nonce=\"" + nonce_obj.nonce_str + "\", uri=\"" + api_uri + "\", algorithm=SHA-256, qop=auth, nc=" + nc_str + ", cnonce=\"" + cnonce + "\"" + ", response=\"" + ha3 + "\"";
		log.fine("authorization=" + authorization);
		return authorization;
	}

  private String randomCnonce() {
  	return Long.toHexString(System.nanoTime());
  }

	private String sha256_hex(String value) throws Exception {
		log.fine("sha256_hex");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (byte bi : digest) {
      // Masking with 0xff stops sign extension, so a byte of -1 prints as ff and each byte yields
      // exactly two hex digits.
      sb.append(String.format("%02x", bi & 0xff));
	  }
    return sb.toString();
	}

	private Map<String, String> http_header_www_autenticate_map(HttpURLConnection httpURLConnection) {
	  // e.g. Digest realm="shellyplus1-000000000000", nonce="00000000", algorithm=SHA-256, qop="auth"
    Map<String,String> kv_map = new HashMap<String,String>();

   	Map<String,List<String>> header_map = httpURLConnection.getHeaderFields();
   	List<String> header_list = header_map.get("WWW-Authenticate");
    if(header_list!=null) {
	    for(String header_item : header_list) {
	      // Each header value is split at commas, together with any surrounding spaces. Each token
	      // is then split at its first equals sign, and one leading and one trailing double quote
	      // are stripped, so nonce="abc" becomes key nonce with value abc. A token with no equals
	      // sign gets an empty value, and a repeated key keeps the last value.
	      // the Digest scheme before the first parameter is dropped
	      String[] tok_list = header_item.replaceFirst("^Digest\\s+", "").split("\\s*[,]\\s*");
	      for(String tok_item : tok_list) {
	        String[] pair = tok_item.split("=", 2);
	        String tok_key = pair[0];
	        String tok_val = (pair.length > 1) ? pair[1] : "";
	        tok_val = tok_val.replaceAll("^\"|\"$", "");
	        log.fine("+ " + tok_key + "==" + tok_val);
	        kv_map.put(tok_key ,tok_val);
	      }
	    }
		}
    return kv_map;
	}

}
