/*
 * Sends one HTTP request built from a parameter map and returns the response body as text, and
 * separately splits a URL string into named parts. In the map, keys starting with "%mwget_" set
 * the method, the Authorization header, Content-Type, Prefer, a raw body or long polling; every
 * other key becomes a URL-encoded form pair. mwget_json_str calls mwget_post_data and keeps only
 * the span from the first { to the last }. Each request overwrites the static
 * last_http_status_code, so callers read it right after their own call. parse_tokurl_map stands
 * alone and does no network work.
 */
package mm.elettroserver.uty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.iharder.Base64;

public final class MWGet {

	private static Logger log = Logger.getLogger(MWGet.class.getName());

	private static final boolean SIMULATE = false;

	public static int MWGET_TIMEOUT_MSEC = 1000 * 31;
	// read timeout used for long polling requests
	public static int MWGET_TIMEOUT_APACHE = 1000 * 60 * 5;

	// estrae dalla risposta la parte compresa tra la prima { e l'ultima }
	public static String mwget_json_str(String httpurl, HashMap<String,String> param_map, int timeout_msec ) throws Exception {
		// Example: a body of "x {\"a\":1} y\n" gives p1=2 and p2=8, so {"a":1} is returned and the
		// stray prefix is logged. Null comes back when there is no { or no } after it.
		String buffer = mwget_post_data(httpurl,param_map,timeout_msec);
		int p1 = buffer.indexOf("{");
		if (p1<0) return null;
		if (p1 > 0) {
			// primo carattere di buffer != {
			log.fine("please, fix php code=" + buffer.substring(0,p1+1)+"...");
		}
		int p2 = buffer.lastIndexOf("}");
		// Since { and } differ, p2 can never equal p1; p2 < p1 covers both a missing } and one
		// that only appears before the first {.
		if (p2<=p1) {
			// se p2 <= p1 non c'e il carattere }	
			log.warning("please, fix buffer=" + buffer.substring(0,p1+1)+"...");
			return null;
		}
		// se p1 < 0 non c'e il carattere { 
		// se presente { p2 > p1 e presente anche }
		buffer = buffer.substring(p1, p2+1);
		return buffer;
	}
	
	/**
	 * Returns the whole response body decoded as UTF-8. An error status from getResponseCode or
	 * getInputStream propagates as an exception after the finally block has disconnected.
	 */
	public static String mwget_post_data(
			String httpurl,
			HashMap<String, String> param_map,
			int timeout_msec 
	) throws Exception {

		// A %mwget_post_buffer value replaces this buffer wholesale. Because HashMap order is
		// unspecified, ordinary pairs seen before it are dropped and those seen after it are
		// appended with &.
		StringBuffer query_string = new StringBuffer();
		String mwget_basic_user = null;
		String mwget_basic_password = null;
		String mwget_bearer_token = null;
		String mwget_method = "POST";
		String mwget_content_type = null;
		String mwget_prefer = null;
		int mwget_long_polling_01 = 0;

		if (param_map != null) {
			for (String prop_key : param_map.keySet()) {
				String prop_val = param_map.get(prop_key);
				// A null value is sent as an empty one, so {k=null} yields "k=".
				if (prop_val == null) prop_val = "";
				if (prop_key.equals("%mwget_basic_user")) {
					mwget_basic_user = prop_val;
				}
				else
				if (prop_key.equals("%mwget_basic_password")) {
					mwget_basic_password = prop_val;
				}
				else
				if (prop_key.equals("%mwget_bearer_token")) {
					mwget_bearer_token = prop_val;
				}
				else
				if (prop_key.equals("%mwget_method")) {
					mwget_method = prop_val;
				}
				else
				if (prop_key.equals("%mwget_content_type")) {
					mwget_content_type = prop_val;
				}
				else
				if (prop_key.equals("%mwget_post_buffer")) {
					query_string = new StringBuffer(prop_val);
				}
				else
				if (prop_key.equals("%mwget_prefer")) {
					mwget_prefer = prop_val;
				}
				else
				if (prop_key.equals("%mwget_long_polling_01")) {
					// Only the exact string "1" turns long polling on; any other value leaves it
					// off.
					mwget_long_polling_01 = "1".equals(prop_val) ? 1: 0;
				}
				else {

					// Example: {a="1 2", b="x&y"} becomes "a=1+2&b=x%26y", in whatever order the
					// map iterates.
					if (query_string.length() >0) query_string.append("&");
					query_string.append(
							URLEncoder.encode(prop_key, "UTF-8") + "=" +
							URLEncoder.encode(prop_val, "UTF-8")
					);
				}
			}
		}
		// imposta il contesto SSL per le connessioni https
		if (httpurl.startsWith("https:")) https_verify_ssl_certificates();
		if (query_string.length() >0) {
			if (mwget_method.equals("GET")) {
				httpurl += (httpurl.indexOf("?") == -1 ? "?" : "&")
						+ query_string;
			} else if (mwget_method.equals("DELETE")) {
				httpurl += (httpurl.indexOf("?") == -1 ? "?" : "&")
						+ query_string;
			}
		}
		URL url = new URL(httpurl);
		HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
		// A zero timeout leaves both connection timeouts at their defaults, and then long polling
		// changes nothing either. Otherwise long polling keeps timeout_msec for connecting but
		// waits up to 300000 ms for data.
		if (timeout_msec != 0) {
			log.fine("timeout_msec=" + timeout_msec);
			httpURLConnection.setConnectTimeout(timeout_msec);
			if (mwget_long_polling_01 == 1) {
				httpURLConnection.setReadTimeout(MWGET_TIMEOUT_APACHE);
			} else {
				httpURLConnection.setReadTimeout(timeout_msec);
			}
		}
		if (mwget_basic_user != null) {
			// Builds the user:password pair that the Basic scheme expects, then Base64-encodes its
			// bytes.
			String encoded_credentials = String.format("%s:%s", mwget_basic_user, mwget_basic_password);
			encoded_credentials=Base64.encodeBytes(encoded_credentials.getBytes());
			httpURLConnection.setRequestProperty ("Authorization", "Basic " + encoded_credentials);
			log.fine("mwget with Authorization Basic");
		}
		// This runs after the Basic block, so when both a user and a bearer token are given,
		// setRequestProperty replaces the Basic header with the Bearer one.
		if (mwget_bearer_token != null) {
			// si aspetta in mwget_bearer_token un token preregistrato
			httpURLConnection.setRequestProperty ("Authorization", "Bearer " + mwget_bearer_token);
			log.fine("mwget with Authorization Bearer");
		}
		if (mwget_content_type != null) {
			httpURLConnection.setRequestProperty("Content-Type",mwget_content_type);
		}
		if (mwget_prefer != null) {
			httpURLConnection.setRequestProperty("Prefer",mwget_prefer);
		}
		
		httpURLConnection.setRequestMethod(mwget_method);
		log.fine("mwget_method=" + mwget_method);
		httpURLConnection.setUseCaches (false);
		httpURLConnection.setDoInput(true);
		
		// POST and PUT carry the parameters, or %mwget_post_buffer, in the body
		if (mwget_method.equals("POST") || mwget_method.equals("PUT")) {
			// setDoOutput must come before getOutputStream, which fails otherwise; an empty buffer
			// still sends an empty body.
			httpURLConnection.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(httpURLConnection.getOutputStream());
			log.fine(mwget_method + " ==" + query_string.toString() + "==");
			writer.write(query_string.toString());
			writer.flush();
			writer.close();
		}
		
		try {
			// getResponseCode sends the request if it has not been sent yet. For a 4xx or 5xx
			// status, getInputStream below throws, so the headers are logged first.
			last_http_status_code = httpURLConnection.getResponseCode();
			if (last_http_status_code != 200) {
				log.info("mwget HTTP response status codes " + last_http_status_code + ": " + httpURLConnection.getResponseMessage());
				http_header_dump(httpURLConnection);
			}
		
			BufferedReader reader= new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"UTF-8"));
			StringBuffer buf = new StringBuffer();
			String line;
			// readLine drops line terminators, and each line gets "\n" back, so CRLF becomes LF
			// and the result always ends with a newline when anything was read.
			while (( line = reader.readLine()) != null) {
				buf.append(line);
				buf.append("\n");
			}
			reader.close();
			return buf.toString();
		} finally {
			// released on every path: an error status, a timeout, a failed read
			httpURLConnection.disconnect();
		}
	}

	/**
	 * Shared by all callers and 0 until the first response arrives; concurrent calls overwrite one
	 * another's value.
	 */
	public static int last_http_status_code = 0;
	
	public static void http_header_dump(HttpURLConnection httpURLConnection) throws Exception {
		// Logs at most the first 10 header fields and stops at the first index with no value;
		// index 0 is usually the status line, whose key is null.
		for (int index=0; index < 10; index++) {
			String header_value = httpURLConnection.getHeaderField(index);
			if (header_value == null) break;
			String header_str = String.format("%02d) %s==%s==", index, httpURLConnection.getHeaderFieldKey(index), httpURLConnection.getHeaderField(index));
			log.info("header " + header_str);
		}
	}	

	/***
	 * imposta il contesto SSL con le verifiche standard sul certificato
	 */
	public static void https_verify_ssl_certificates() throws Exception {

		// Install a context using the platform default trust managers
		SSLContext ssl_context = SSLContext.getInstance("SSL");
		// Null key and trust managers make init use the platform defaults. Setting the default
		// socket factory affects every HttpsURLConnection opened afterwards in the JVM, and it is
		// redone on each https call.
		ssl_context.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl_context.getSocketFactory());
	}

	/*
	 * scompone un url in protocollo, utente, password, host, porta, path e query string
	 */
	public static HashMap<String,String> parse_tokurl_map(String url_api) throws Exception {

		Matcher toks = null;

		HashMap<String, String> tokurl_map = new HashMap<>();

		log.fine("parse_url_token " + url_api);
		tokurl_map.put("tokurl_orig",url_api);

		// determina l'eventuale protocollo
		String proto_str = null;
		Pattern proto_regexp = Pattern.compile("^(\\w+)://(.+)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
		toks = proto_regexp.matcher(url_api);
		if (toks.matches()) {
			proto_str = toks.group(1);
			url_api = toks.group(2);
			log.fine("proto_str=" + proto_str);
			tokurl_map.put("tokurl_proto", proto_str);
		}
	
		// determina l'eventuale username:password@
		String user_str = null;
		String password_str = null;
		// " localhost:electroserver@192.168.1.202";
		Pattern user_regexp = Pattern.compile("^([\\w:.-]+)@(.+)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
		// The user part may hold only word characters, colons, dots and hyphens before the @;
		// otherwise the whole remainder is kept for host parsing.
		toks = user_regexp.matcher(url_api);
		if (toks.matches()) {
			user_str = toks.group(1);
			url_api = toks.group(2);
			log.fine("user_str=" + user_str);
			tokurl_map.put("tokurl_user", user_str);
		}

		if (user_str != null) {
			// The greedy first group splits at the last colon, so "a:b:c" gives user a:b and
			// password c. A user with no colon keeps tokurl_user and gets no password entry.
			Pattern password_regexp = Pattern.compile("^(.+):(.+)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
			toks = password_regexp.matcher(user_str);
			if (toks.matches()) {
				// divide user:password@
				user_str = toks.group(1);
				password_str = toks.group(2);
				log.fine("user_str=" + user_str);
				log.fine("password_str=***");
				tokurl_map.put("tokurl_user", user_str);
				tokurl_map.put("tokurl_password", password_str);
			}
		}

		// determina host:port
		String host_str = null;
		String port_str = null;
		// A / has to follow the host characters directly; otherwise the whole remainder becomes
		// the host, and path and qs end up empty.
		Pattern host1_regexp = Pattern.compile("^([\\w:.-]+)(/.*)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
		toks = host1_regexp.matcher(url_api);
		if (toks.matches()) {
			host_str = toks.group(1);
			url_api = toks.group(2); // virtual path .... passed to php server code
			log.fine("host_str=" + host_str);
			tokurl_map.put("tokurl_host", host_str);
		}
		else {
			host_str = url_api;
			url_api = "";
			log.fine("host_str=" + host_str);
			tokurl_map.put("tokurl_host", host_str);
		}
		if (host_str != null) {
			// Splits at the last colon only when digits follow it: "h:8080" gives h and 8080,
			// while "h:abc" stays whole with no port.
			Pattern host2_regexp = Pattern.compile("^(.+):(\\d+)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
			toks = host2_regexp.matcher(host_str);
			if (toks.matches()) {
				// determina host e port
				host_str = toks.group(1);
				port_str = toks.group(2);
				log.fine("host_str=" + host_str);
				log.fine("port_str=" + port_str);
				tokurl_map.put("tokurl_host", host_str);
				tokurl_map.put("tokurl_port", port_str);
			}
		}

		String path_str = null;
		// the path ends at the first ? or #
		Pattern path_regexp = Pattern.compile("(.+?)([?#].*)",Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
		// The lazy group needs at least one character, so an empty remainder takes the else branch
		// and gives an empty path and qs.
		toks = path_regexp.matcher(url_api);
		if (toks.matches()) {
			path_str = toks.group(1);
			url_api = toks.group(2);
			log.fine("path_str=" + path_str);
			tokurl_map.put("tokurl_path", path_str);
		}
		else {
			path_str = url_api;
			log.fine("path_str=" + path_str);
			tokurl_map.put("tokurl_path", path_str);
		}
		// resto della riga
		String qs_str = url_api;
		log.fine("qs_str=" + qs_str);
		tokurl_map.put("tokurl_qs", qs_str);
		log.info("parse_tokurl_map tokurl_host=" + tokurl_map.get("tokurl_host"));

		return tokurl_map;
	};
} // class
