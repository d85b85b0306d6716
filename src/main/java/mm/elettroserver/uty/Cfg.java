/*
 * The program's settings: the properties file named by -conf, and the web settings that each
 * download brings in elettrocfg_map. Keys whose value switches something on take "on" or "1".
 */
package mm.elettroserver.uty;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;

public final class Cfg {

	private static Logger log = Logger.getLogger(Cfg.class.getName());

	public static Cfg singleton() {
		if (theCfg == null) {
			theCfg = new Cfg();
		}
		return theCfg;
	}
	private static Cfg theCfg = null;

	public String elettroserver_cfg_filename = null;
	private Properties cfg_props = new Properties();
	private Map<String,String> webcfg_map = new HashMap<String,String>();
	private static Random random = new Random();

	// carica il file delle opzioni, un file illeggibile lancia l'eccezione
	public void init(String fname) throws Exception {
		log.info("init " + fname);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fname)) {
			props.load(in);
		}
		cfg_props = props;
		elettroserver_cfg_filename = fname;
	}

	public String getProperty(String key) {
		return cfg_props.getProperty(key);
	}

	// vero per i valori on e 1
	public boolean isProperty(String key) {
		String value = getProperty(key);
		return "on".equals(value) || "1".equals(value);
	}

	public int intProperty(String key, int default_value) {
		return parse_int(getProperty(key), default_value);
	}

	// parametri dal web-server (elettrocfg_map)
	public void setWebcfg(Map<String,String> wset_map) {
		webcfg_map = wset_map;
	}

	public int intWebcfg(String key, int default_value) {
		return parse_int(webcfg_map.get(key), default_value);
	}

	private static int parse_int(String value, int default_value) {
		if (value == null || value.trim().equals("")) return default_value;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException exc) {
			log.warning("bad int value=" + value);
			return default_value;
		}
	}

	// intero casuale tra 0 e n-1
	public static int random_int(int n) {
		return random.nextInt(n);
	}

	public String getUrlbase_servername() {
		return getProperty("elettroserver.elettroapi.servername");
	}

	public static int getHostIPport() {
		return singleton().intProperty("elettroserver.httpd.port", 7305);
	}

	public static String getHostIPaddr() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception exc) {
			log.warning("getHostIPaddr " + exc);
			return "";
		}
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception exc) {
			log.warning("getHostName " + exc);
			return "";
		}
	}

	// pe_plc_props di un relay: righe chiave=valore come in un file di properties
	public static Properties parse_properties_string(String props_str) throws Exception {
		Properties props = new Properties();
		if (props_str != null) {
			props.load(new StringReader(props_str));
		}
		return props;
	}
}
