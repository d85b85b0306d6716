/*
 * Answers the HTTP control requests that WebApp has already limited to GET and parsed into
 * pairsMap. doRequest tests the "op" parameter first and then the path /pinspot_json, so an op
 * value takes precedence over the path, and anything unmatched gets the help page. The handlers
 * report the version or status, list controllers found by LAN discovery, or trigger wake-ups
 * through the BookThread passed to the constructor. Every reply uses status 200, and failures are
 * reported only in the body.
 */
package mm.elettroserver.web;

import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.Run;
import mm.elettroserver.biz.BookThread;
import mm.elettroserver.drv.ModbusCieh10;

import org.json.JSONObject;

public class IOWebApp extends WebApp {
	private static Logger log = Logger.getLogger(IOWebApp.class.getName());

	// connessione alla logica
	private BookThread bookThread;
	
	/**
	 * The same BookThread serves the status, wakeup, wakeup_json and pinspot requests.
	 */
	public IOWebApp(BookThread bookThread ) {
		this.bookThread = bookThread;
	}
	
	@Override
	public void doRequest(HttpExchange httpExchange,Map<String,String> pairsMap) throws Exception {
		String page = httpExchange.getRequestURI().getPath();
		String opvalue = getParameter(pairsMap,"op");
		log.info("> doRequest page=" + page + " op=" + opvalue);
		if ("version".equals(opvalue)) {
			outputText(httpExchange, HttpURLConnection.HTTP_OK, String.format("OK\n%s\n",Run.ELETTROSERVER_VERSION));
		}
		else
		if ("status".equals(opvalue)) {
		            outputText(httpExchange, HttpURLConnection.HTTP_OK, "OK\n"+bookThread.getLastStatus());
		}
	    else
		if ("scan".equals(opvalue)) {
	    	outputHtml(httpExchange, HttpURLConnection.HTTP_OK, scanRequest(httpExchange,pairsMap));
		}
        else
		if ("wakeup".equals(opvalue)) {
	    	outputHtml(httpExchange, HttpURLConnection.HTTP_OK, request_wakeup(httpExchange,pairsMap));
		}
		else
		if ("wakeup_json".equals(opvalue)) {
			outputJavascript(httpExchange, HttpURLConnection.HTTP_OK, request_wakeup_json(httpExchange, pairsMap));
		}
		else
		if ("/pinspot_json".equals(page)) {
			outputJavascript(httpExchange, HttpURLConnection.HTTP_OK, request_pinspot_json(httpExchange, pairsMap));
		}
		else {
	    	outputHtml(httpExchange, HttpURLConnection.HTTP_OK, helpRequest(httpExchange,pairsMap));
		}


		log.fine("< doRequest");
	}

	/**
	 * 
	 * http://localhost:8080/?op=info
	 * 
	 */
	public String helpRequest(HttpExchange httpExchange,Map<String,String> pairsMap) throws Exception {
		// The links are relative query strings, so they resolve against whatever path was
		// requested.
		StringBuffer html = new StringBuffer("<html><body>");
		html.append(Run.ELETTROSERVER_VERSION);
		html.append("<ul>");
		html.append("<li><a href=\"?op=version\">version</a></li>");
		html.append("<li><a href=\"?op=status\">status</a></li>");
		html.append("<li><a href=\"?op=wakeup\">wakeup</a></li>");
		html.append("<li><a href=\"?op=scan\">scan</a></li>");
		html.append("</ul>");
		html.append("</body></html>\n");
		return html.toString();
	}

	
	/**
	 * 
	 * http://localhost:8080/?op=scan
	 * 
	 */
	public String scanRequest(HttpExchange httpExchange,Map<String,String> pairsMap) throws Exception {
		StringBuffer sb = new StringBuffer("Lista controller elettrici della LAN:<ul>\n");
		// Each discovered key is listed together with its value, and the help links follow the
		// list.
		Map<String,String> macmap = ModbusCieh10.discovery_cie_h10();
		for (String macaddr : macmap.keySet()) {
			sb.append("<li>" + macaddr + " - " + macmap.get(macaddr) + "</li>\n");
		}
		sb.append("</ul>");
		sb.append(helpRequest(httpExchange,pairsMap));
		return sb.toString();
	}


	/**
	 * A failed wake-up still returns status 200 with an ERR line; the exception itself is
	 * discarded.
	 */
	public String request_wakeup(HttpExchange httpExchange,Map<String, String> pairsMap) throws Exception {
		String ret = "";
		try {
			this.bookThread.wakeup_proc();
			ret = "OK\nwakeup SUCCESS\n";
		} catch (Exception exc) {
			ret = "ERR: wakeup FAIL";
		}
		return ret;
	}

	public String request_wakeup_json(HttpExchange httpExchange, Map<String, String> pairsMap) throws Exception {
		JSONObject jsonMap = new JSONObject();
		try {
			this.bookThread.wakeup_proc();
			jsonMap.put("result","OK");
		} catch (Exception exc) {
			jsonMap.put("error",""+exc);
		}
		String ret = jsonMap.toString();
		// JSONP: callback=cb gives "cb({\"result\":\"OK\"});\n". Missing, empty or non-matching
		// names get plain JSON, still sent as text/javascript.
		String callback = pairsMap.get("callback");
		// only a plain javascript identifier is accepted as JSONP callback
		if (callback != null && ! callback.equals("") && callback.matches("[A-Za-z_$][\\w.$]*")) {
			ret = String.format("%s(%s);\n",callback,ret);
		}
		log.info("request_wakeup_json=" + ret);
		return ret;
	}

	public String request_pinspot_json(HttpExchange httpExchange, Map<String,String> pairsMap ) throws Exception {
		JSONObject return_map = new JSONObject();
		try {
			// The parameter arrives URL-decoded and must be a JSON object text such as
			// {"pinspot_relay_id":3}, which wakes relay 3 and replies {"ok":"1"}. Text that fails
			// to parse, or lacks an integer pinspot_relay_id, ends in the catch below.
			JSONObject pinpin_req_map = new JSONObject(pairsMap.get("pinpin_req_map"));
			log.info("pinpin_req_map=" + pinpin_req_map);
			this.bookThread.wakeup_by_xppass(pinpin_req_map.getInt("pinspot_relay_id"));
			return_map.put("ok", "1");
		} catch (Exception exc) {
			log.log(Level.SEVERE,"request_pinspot_json exception",exc);
			// The exception text goes back to the caller in error_exc, with status 200.
			return_map.put("error_exc", ""+exc);
		}
		String return_str = return_map.toString();
		log.info("return_str=" + return_str);
		return return_str;
	}

}
