/*
 * Runs the booking loop on one background thread. Each pass asks BookProc to load bookings and
 * drive the relays, stores the resulting messages as the last status, notifies listeners and then
 * sleeps until BookProc's next due time. Other threads (the event-stream reader, the web app, the
 * GUI) cut the sleep short through the wakeup methods, which bump wk_counter, set wakeup_012 and
 * interrupt the thread while it sleeps. The loop also starts or stops a ServerSentEventsThread
 * according to the cfg.loop.runmode web setting and reports the status to the server.
 */
package mm.elettroserver.biz;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroMan;
import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MessageListener;

public final class BookThread extends Thread {

	private static Logger log = Logger.getLogger(BookThread.class.getName());
	
    /**
     * Threshold in seconds: server reporting and runmode handling run only when the next pass is
     * more than this far away.
     */
    private static final int FEEDBACK_SPEEDUP_SECS = 15;

    public static BookThread theBookThread() {
        if (theBookThread == null) {
            theBookThread = new BookThread();
        }
        return theBookThread;
    }
    private static BookThread theBookThread = null;

    private BookThread() {
        super();
        bookProc = new BookProc();
    }
    
    BookProc bookProc = null;
    
    @Override
    public void run() {
       // my_counter holds the wk_counter value seen at the start of a pass; if a wakeup call
       // changes wk_counter while the pass runs, the sleep below is skipped.
       List<String> msglist = new ArrayList<String>();
       int my_counter = wk_counter;
       
       ServerSentEventsThread theServerSentEventsThread = null;
       
       while (true) {
           msglist.clear();
           esrv_stus_map.clear();
           
           try {
            
              // wakeup_012 tells BookProc how this pass was triggered: 0 after a normal sleep, 1
              // after a plain wakeup or a skipped sleep, 2 when asap entries were merged.
              bookProc.carica_le_prenotazioni_ed_applica_rele(msglist,esrv_stus_map,wakeup_012);

           } catch (Exception exc) {
              log.log(Level.SEVERE,"bookProc.carica_le_prenotazioni_ed_applica_rele failure",exc);
              // A failing pass still produces a status, because the exception text becomes one of
              // the status lines.
              msglist.add(exc.toString());
           }
           setLastStatus(msglist);          
           log.info("status:\n" + getLastStatus());
           
           long sleep_millis = bookProc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
           // For example, with the next pass due in 10 seconds this block is skipped and the
           // thread simply sleeps those 10 seconds.
           if (sleep_millis > FEEDBACK_SPEEDUP_SECS*1000) {
               boolean w_retry = false;
               int loop_runmode = Cfg.singleton().intWebcfg("cfg.loop.runmode",0);
               try {
                   boolean w_longpolling = false;
                   
                   // Runmode 3 keeps one event-stream thread alive across passes; any other
                   // runmode stops that thread if it is running.
                   if (loop_runmode == 3) {
                       w_longpolling = true;
                       if (theServerSentEventsThread == null) {
                           log.info("*** startup theServerSentEventsThread");
                           theServerSentEventsThread = new ServerSentEventsThread(this);
                           theServerSentEventsThread.start();
                       }

                   } 
                   if (w_longpolling != true &&
                       theServerSentEventsThread != null) {
                       log.info("*** shutdown theServerSentEventsThread");
                       theServerSentEventsThread.kill_loop();
                       theServerSentEventsThread = null;
                   }
               } catch (Exception exc) {
                   log.log(Level.SEVERE,"init runmode[" + loop_runmode + "] failure",exc);
                   if (lastStatus == null) {
                       lastStatus = "";
                   }
                   lastStatus += " - init runmode[" + loop_runmode + "] failure " + exc + "\n";
                   w_retry = true;
               }           
               try {
                   JsonIf.set_last_status(getLastStatus(),esrv_stus_map);
               } catch (Exception exc) {
                   log.severe("set_last_status report exc=" + exc);
               }
               
               // Recomputed because the runmode handling and the server report above take time.
               sleep_millis = bookProc.calNextLoop.getTimeInMillis() - System.currentTimeMillis();
               if (w_retry) {
            	   long retry_millis = Cfg.singleton().intWebcfg("cfg.loop.retry.secs",60)*1000;
                   // Jitter around the retry delay: with the default 60 seconds and a draw of
                   // 3000, the delay is 60000 - 4000 = 56000 ms. It replaces the normal sleep only
                   // when it is shorter.
                   retry_millis += (Cfg.random_int(14000) - 7000);
                   if (retry_millis < sleep_millis) {
                       sleep_millis = retry_millis;
                   }
                   log.info("retry " + retry_millis + " secs");
               }
           }
           
           // Sleeps only when more than one second remains and no wakeup arrived during the pass;
           // otherwise the loop runs again at once with wakeup_012 set to 1. The check and
           // is_sleeping are set under the wakeup methods' lock, so a wakeup is either seen by the
           // check or interrupts the sleep.
           boolean w_dorme = false;
           synchronized (this) {
               w_dorme = sleep_millis > 1000 && my_counter == wk_counter;
               if (w_dorme) {
                   wakeup_012 = 0;
                   is_sleeping = true;
               }
           }
           if (w_dorme) {
               log.info("BookThread sleep seconds=" + (sleep_millis/1000));
               try {
                   // An interrupt from a wakeup method ends the sleep early and starts the next
                   // pass.
                   sleep(sleep_millis);
               }
               catch(InterruptedException iex){
                   log.fine("InterruptedException");
               }
               is_sleeping = false;
           } else {
               wakeup_012 = 1;
           }
           my_counter = wk_counter;
       }
    }
    private boolean is_sleeping = false;
    private int wk_counter = 0;
    private int wakeup_012 = 0;
    HashMap<String,String> esrv_stus_map = new HashMap<String,String>();
    
    /**
     * Forces a new pass without extra data. The interrupt is sent only while the loop sleeps;
     * otherwise the changed counter makes the loop skip its next sleep.
     */
    public synchronized void wakeup_proc() {
        wk_counter++;
        wakeup_012 = 1;
        if (is_sleeping) {
           theBookThread().interrupt();
        }        
    }
    
    public synchronized void wakeup_con_asap(HashMap<Integer,ElettroMan> addElettroMan) {
        wk_counter++;
        // Entries are merged into BookProc before the thread is woken, so the next pass sees them.
        bookProc.merge_asap_map(addElettroMan);
        wakeup_012 = 2;
        if (is_sleeping) {
           theBookThread().interrupt();
        }
    }
    
    public synchronized void wakeup_by_xppass(int relay_id) throws Exception {
        wk_counter++;
        // The relay must be configured and have a positive er_impulse_secs; otherwise an exception
        // is thrown, after the counter has already been bumped.
        ElettroRelay elettroRelay = bookProc.get_rele_by_id(relay_id);
        if (elettroRelay == null) {
            throw new Exception("Porta relay non configurata relay_id=" + relay_id);
        } else
        if (elettroRelay.er_impulse_secs <= 0) {
            throw new Exception("Porta relay senza impulso relay_id=" + relay_id);            
        }
        
        int now_ep = (int)(System.currentTimeMillis()/1000);
        ElettroMan elettroMan = new ElettroMan();
        // The manual entry gets a negative id from the counter, so counter 5 gives -5 and each
        // call adds a distinct key. With an impulse of 3 and now at 1000, the entry spans epochs
        // 1000 to 1003.
        elettroMan.pem_man_id = - wk_counter;
        elettroMan.pem_ider_fk = elettroRelay.prelay_id;
        elettroMan.pem_epoch_from = now_ep;
        elettroMan.pem_epoch_to = now_ep + elettroRelay.er_impulse_secs;
        elettroMan.pem_asap_secs = elettroRelay.er_impulse_secs;
        log.info("wakeup_by_xppass attiva #" + elettroRelay.prelay_id + " per secondi " + elettroRelay.er_impulse_secs + " dirty_id=" + elettroMan.pem_man_id);
        HashMap<Integer,ElettroMan> addElettroMan = new HashMap<Integer,ElettroMan>();
        addElettroMan.put(elettroMan.pem_man_id, elettroMan);
        bookProc.merge_asap_map(addElettroMan);
        wakeup_012 = 2;
        if (is_sleeping) {
           theBookThread().interrupt();
        }        
    }    
    
    private void setLastStatus(List<String> msglist) {
       StringBuffer sb = new StringBuffer();
       for (String msg : msglist) {
         sb.append(msg);
         sb.append("\n");
       }
       lastStatus = sb.toString();
       lastDate = new Date();
       alertListener();
    }
    public String getLastStatus() {
       if (lastDate == null || lastStatus == null) {
           return null;
       }
       // The result is the time of the last pass as dd/MM/yyyy HH:mm:ss on the first line, then
       // one line per message; it is null before the first pass.
       synchronized (sdf) { // the loop thread and the web console's both read the status
           return "" + sdf.format(lastDate) + "\n" + lastStatus;
       }
    }    
    
    private String lastStatus = null;
    private Date lastDate = null;
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    ArrayList<MessageListener> mlist = new ArrayList<MessageListener>();
    
    public void addListener(MessageListener messageListener) {
       mlist.add(messageListener);
    }
    
    /**
     * Called after every pass on the loop thread; each listener receives code 1 with the text
     * update.
     */
    public void alertListener() {
       for (MessageListener messageListener : mlist) {
          messageListener.manageMessage(1,"update");
       }
    }
    
}
