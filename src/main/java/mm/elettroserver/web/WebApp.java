package mm.elettroserver.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * La classe WebApp espone il meccanismo di transazione http come singolo metodo:
 * +doRequest
 * 
 * Se eseguita l'url http://127.0.0.1:8080/abc?p1=v1&p2=v2 il framework definisce
 * la mappa dei parametri:
 * pairsMap = {p1:v1, p2:v2}
 * che viene fornita al metodo doRequest insieme all'HttpExchange.
 * Sono accettati solo i request GET.
 */
abstract public class WebApp implements HttpHandler {

    private static Logger log = Logger.getLogger(WebApp.class.getName());

    private static final int BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS = 1;
    
	public static final String CHARACTER_ENCODING = "UTF-8";

	// the main routine, to create a socket and create context and launch the server classes
	public static void startWebApp(int port, WebApp obj) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS);
		server.createContext("/", obj);
		server.start();
	}

	// il metodo doRequest e il centro logico dell'esame del singolo request
	public abstract void doRequest(HttpExchange httpExchange,Map<String,String> pairsMap) throws Exception;

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		try {
			log.fine(String.format("handle(exchange=%s)", ""+httpExchange));
			if (!"GET".equalsIgnoreCase(httpExchange.getRequestMethod())) {
				String response = String.format("Unsupported http method %s", httpExchange.getRequestMethod());
				log.log(Level.SEVERE, response);
				outputText(httpExchange, HttpURLConnection.HTTP_BAD_METHOD, response);
				return;
			}
			URI uri = httpExchange.getRequestURI();
			String queryString = uri.getRawQuery(); // decoded once, pair by pair, in parseQueryString

			Map<String,String> pairsMap = parseQueryString(queryString);

			doRequest(httpExchange,pairsMap);
		} catch (Exception ex) {
			String response = "ex=" + ex;
			log.log(Level.SEVERE, response,ex);
			outputText(httpExchange, HttpURLConnection.HTTP_BAD_REQUEST, response);
		}
	}

	protected void outputText(HttpExchange httpExchange, int responseCode, String response) throws IOException {
		outputText2(httpExchange, responseCode, response, "text/plain");
	}

	protected void outputHtml(HttpExchange httpExchange, int responseCode, String response) throws IOException {
		outputText2(httpExchange, responseCode, response, "text/html");
	}

	protected void outputJavascript(HttpExchange httpExchange, int responseCode, String response) throws IOException {
		outputText2(httpExchange, responseCode, response, "text/javascript");
	}
	
	protected void outputText2(HttpExchange httpExchange, int responseCode, String response, String contentType) throws IOException {
		Headers responseHeaders = httpExchange.getResponseHeaders();
		responseHeaders.set("Content-Type", contentType + "; charset=" + CHARACTER_ENCODING);
		responseHeaders.set("Connection", "close");
		byte[] buf = response.getBytes( CHARACTER_ENCODING );

		httpExchange.sendResponseHeaders(responseCode, buf.length);
		OutputStream os = httpExchange.getResponseBody();
		os.write(buf);
		os.close();
	}

	protected void outputRaw(HttpExchange httpExchange, int responseCode, byte[] response) throws IOException {
		httpExchange.sendResponseHeaders(responseCode, response.length);
		OutputStream os = httpExchange.getResponseBody();
		os.write(response);
		os.close();
	}

	// query le parti dellla query string.
	// nTabuBar=pippo&longitude=bacibacio&latitude=baaciofuli
	private Map<String,String> parseQueryString(String queryString) throws Exception {
		HashMap<String,String> pairsMap = new HashMap<String,String>();
		if (queryString == null) return pairsMap;
		StringTokenizer pair_tokenizer = new StringTokenizer(queryString,"&");
		while (pair_tokenizer.hasMoreTokens()) {
			String[] kv_pair = pair_tokenizer.nextToken().split("=",2); // the value may hold = too
			String param = kv_pair[0];
			String value = kv_pair.length > 1 ? kv_pair[1] : "";
			pairsMap.put(URLDecoder.decode(param, CHARACTER_ENCODING) ,URLDecoder.decode(value, CHARACTER_ENCODING));
		}
		return pairsMap;
	}

	protected String getParameter(Map<String,String> pairsMap, final String name) {
		return pairsMap.get(name);
	}

}
// fine Class
