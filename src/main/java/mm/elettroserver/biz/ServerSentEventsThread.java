/*
 * Keeps a long-lived HTTP event stream open to the server and turns its notifications into
 * BookThread wakeups. run() reconnects in a loop. When the server closes the stream it reconnects
 * at once, and when a request or message fails it first waits the retry delay with jitter. Each
 * data line carries a JSON object whose sse_loop part says whether to wake the booking loop and
 * may list asap entries to merge. kill_loop() only clears the flag, which is checked between
 * lines, so the thread stops after the next line, close or failure.
 */
package mm.elettroserver.biz;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Logger;

import mm.elettroserver.Run;
import mm.elettroserver.dao.ElettroMan;
import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MWGet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerSentEventsThread extends Thread {

	private static Logger log = Logger.getLogger(ServerSentEventsThread.class.getName());
	
    BookThread bookThread;
    
    public ServerSentEventsThread(BookThread bookThread) {
        super();
        this.bookThread = bookThread;
    }
    
    public void run() {
        
        log.info("*** ServerSentEventsThread ***");
        is_running = true;
        while(is_running) {
            boolean w_sleep = false;
            try {
                accept_event_stream();
                
            } catch (Exception exc) {
            	log.severe("ServerSentEventsThread " + exc);
                // Covers connection errors, replies other than 200, read timeouts and an error_exc
                // reported by the server.
                w_sleep = true;
            }

            if (w_sleep) {
                long sleepmillis = Cfg.singleton().intWebcfg("cfg.loop.retry.secs",60)*1000;
                sleepmillis += (Cfg.random_int(14000) - 7000);
                log.info("ServerSentEventsThread sleep seconds=" + (sleepmillis/1000));
                try{
                    sleep(sleepmillis);
                }catch(InterruptedException iex){
                    log.severe("wakeup iex=" + iex);
                }                
            }
        }
    }
    private volatile boolean is_running = false;
    
    public void kill_loop() {
        is_running = false;
    }
    
    private void accept_event_stream() throws Exception {
        
        String elettroapi_url = String.format("%s/api/elettroapi/?op=sse_loop", Cfg.singleton().getUrlbase_servername());
        log.info("accept_event_stream elettroapi_url=" + elettroapi_url);
        
        HashMap<String,String> param_map = new HashMap<String,String>();
        JsonIf.map_put_secret_password(param_map);
        
        // The two secrets filled in by JsonIf and the version are URL-encoded into the query
        // string.
        elettroapi_url += "&secret_one=" + URLEncoder.encode(param_map.get("secret_one"),"UTF-8");
        elettroapi_url += "&secret_two=" + URLEncoder.encode(param_map.get("secret_two"),"UTF-8");
        elettroapi_url += "&esrv_ver=" + URLEncoder.encode(Run.ELETTROSERVER_VERSION,"UTF-8");
        
        HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(elettroapi_url).openConnection();
        log.info("accept_event_stream connect_secs=" + (MWGet.MWGET_TIMEOUT_MSEC/1000) + " SSE_LOOP_TIMEOUT_SECS=" + (SSE_LOOP_TIMEOUT_MSEC/1000));
        httpURLConnection.setConnectTimeout(MWGet.MWGET_TIMEOUT_MSEC);
        // The stream must deliver something within SSE_LOOP_TIMEOUT_MSEC plus 5000 ms: 29000 +
        // 5000 gives a 34 second read timeout before the wait fails.
        httpURLConnection.setReadTimeout(SSE_LOOP_TIMEOUT_MSEC + 5000);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestProperty("Content-type","text/event-stream");
        httpURLConnection.setRequestProperty("Accept","text/event-stream");
        httpURLConnection.setRequestMethod("GET");
        
        try {
            int responseCode = httpURLConnection.getResponseCode();
            // Any status other than 200 counts as a failure, which makes run() wait before retrying.
            if (responseCode != 200) {
                throw new Exception("Illegal http response " + responseCode);
            }        
        
            InputStream inputStream = httpURLConnection.getInputStream();
            Scanner scan_line = new Scanner(inputStream);
            while(scan_line.hasNextLine()){
        	
                if (is_running != true) {
                    log.info("is_running break");
                    break;
                }
            
                String ss = scan_line.nextLine();
                if (ss == null || ss.equals("")) {
                    continue;
                }
                log.fine("accept_event_stream scan_line=" + ss);
                if (ss.startsWith("data: ")) {
                    // The JSON starts at the first brace. For a line of the form data: {...} that is
                    // index 6, while a line without a brace gives -1 and is only logged.
                    int p1 = ss.indexOf("{");
                    if (p1 > 4) {
                        ss = ss.substring(p1);
                        JSONObject json_map = new JSONObject(ss);
                        JSONObject error_exc_json = json_map.optJSONObject("error_exc");
                        if (error_exc_json != null) {
                            // A server-side error aborts the stream and leads to the retry wait.
                            throw new Exception("Failure on server response " + error_exc_json.optString("error_msg"));
                        }
                        // sse_loop is required: getJSONObject throws when it is missing, which also
                        // ends the stream.
                        JSONObject sse_loop = json_map.getJSONObject("sse_loop");
                        int sse_loop_notify_01n = sse_loop.optInt("sse_loop_notify_01n",0);
                        // Only a notify value of 1 wakes the loop. With a non-empty asap list the
                        // entries are merged and the loop woken; otherwise a plain wakeup is
                        // requested.
                        if (sse_loop_notify_01n == 1) {
                            JSONArray sse_loop_asap_list = sse_loop.optJSONArray("sse_loop_asap_list");
                            if (sse_loop_asap_list != null && sse_loop_asap_list.length() > 0) {
                                HashMap<Integer,ElettroMan> asapElettroMan = ElettroMan.loadElettroMan_by_json(sse_loop_asap_list);
                                bookThread.wakeup_con_asap(asapElettroMan);
                            
                            } else {
                                bookThread.wakeup_proc();
                            }                        
                        }
                    
                    } else {
                    	log.fine("sse events non json ss=" + ss);
                    }
                
                } else {
                	log.fine("sse events non gestito ss=" + ss);
                }
            }
        
        } finally {
            // released on every path: a bad status, an error object, a malformed line
            httpURLConnection.disconnect();
        }
        log.info("SSE server close connection");
    }
    
    static int SSE_LOOP_TIMEOUT_MSEC = 29000;
}
