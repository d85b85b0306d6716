/*
 * Runs one control cycle: downloads configuration, Campo, Prenota, ElettroRelay and ElettroMan
 * data as JSON, turns each Prenota into on/off windows, decides which relays must be on at this
 * instant, writes output bitmaps to the PLCs and adds status lines and keys. The entry method runs
 * its stages in a fixed order: load, build windows, combine with fixed-status relays, add
 * ElettroMan entries, attach controllers, switch, read inputs. Every stage reads calNow and
 * calTodayZero. Each stage that meets a future edge pulls calNextLoop earlier, so afterwards it
 * holds the next time the cycle should run.
 */
package mm.elettroserver.biz;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.Run;
import mm.elettroserver.dao.Campo;
import mm.elettroserver.dao.ElettroCfg;
import mm.elettroserver.dao.ElettroMan;
import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.dao.Prenota;
import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;

import org.json.JSONObject;

/**
 * State carries over between calls only when the same instance is reused for every cycle: the last
 * download time, the live and ASAP maps, the overload interval and the switch-off times.
 */
public final class BookProc {
    private static Logger log = Logger.getLogger(BookProc.class.getName());
    /**
     * Format used for log lines and for the wake-up line added to msglist.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss");
    
    /** Dump the entire structure loaded from web-server (json) */
    private static final boolean DUMP_STRUCT = false;
    
    /**
     * Grace period of 1200 s that an expired ASAP entry stays in asapElettroMan after its
     * pem_epoch_to before it is dropped.
     */
    private static final int SVECCHIA_ASAP_SECS = 60 * 20;
    
    /** 
     * Time-difference threshold (seconds) between server and this host,
     * outside [-9 min,+9 min] the loaded data is not considered ok.
     */
    private static final long SRV_TIME_DIFF_SEC = 9 * 60; 

    // =====================================================================
    // =============== data members, globali, unico punto ==================
    // =====================================================================
    
    /** tempo calcolato al tempo 0 */
    private Calendar calNow = null;
    /**
     * Midnight of today in the host time zone, recomputed each cycle; availability windows and the
     * day-of-week mask are built from it.
     */
    private Calendar calTodayZero = null;

    /** Program will auto-wakeup at next time. */
    public Calendar calNextLoop = null;
    
    /** carica le prenotazioni del sottodominio
     * applica ai plc le prenotazioni correnti.
     */
    public void carica_le_prenotazioni_ed_applica_rele(
            List<String> msglist,
            HashMap<String, String> esrv_stus_map,
            int wakeup_012) throws Exception {
        log.fine("> carica_le_prenotazioni_ed_applica_rele");

        // PREPARA
        calNow = Calendar.getInstance();
        // The clone is cleared so hours, minutes, seconds and milliseconds become zero, then only
        // year, month and day are set back, giving 00:00:00.000 of the current day.
        calTodayZero = (Calendar) calNow.clone();
        calTodayZero.clear(); 
        calTodayZero.set(calNow.get(Calendar.YEAR),
                calNow.get(Calendar.MONTH),
                calNow.get(Calendar.DAY_OF_MONTH)); 

        // Default wake up, 60 min, configurable
        calNextLoop = (Calendar) calNow.clone();
        // Provisional wake-up: now plus cfg.loop.lifetime.secs, default 3600 s.
        calNextLoop.add(Calendar.SECOND, 
                Cfg.singleton().intWebcfg("cfg.loop.lifetime.secs", 60*60));

        // start load data from server.
        boolean w_retry = false;
        try {
            // A false return means either that the server reported an error in sberr or that the
            // clocks differ by more than nine minutes; a retry is scheduled, but whatever was
            // parsed is still applied.
            w_retry = ! load_jsondata_from_primo_ifn(msglist, calNow, wakeup_012);
        }
        catch (Exception exc) {
            
            // A case-insensitive match on the secret-rejection message ends the process with
            // status 1 instead of retrying. Any other exception keeps the previous data maps, so
            // the cycle continues on the last good download with a retry scheduled.
            if (exc.getMessage() != null && exc.getMessage().matches("(?i).*xp Secret not valid.*")) {
                log.log(Level.WARNING, "Password errata", exc);
                System.exit(1); // nothing to do
            }
            else
                w_retry = true;
            
            log.log(Level.WARNING, "Impossibile contattare il server", exc);
            msglist.add("Impossibile contattare il server, password failure");
        }

        // Default Wake UP
        calNextLoop = (Calendar) calNow.clone();
        // Recomputed after the load because the load replaces the web configuration through
        // setWebcfg, so cfg.loop.lifetime.secs now reflects the server's value; this also starts
        // narrowing from a fresh default.
        calNextLoop.add(Calendar.SECOND,  // every 1h
                Cfg.singleton().intWebcfg("cfg.loop.lifetime.secs", 60*60));
        
        // Retry if connection is failed
        Calendar calRetry = (Calendar) calNow.clone();
        // Retry instant, now plus cfg.loop.retry.secs (default 60 s). It is passed to
        // calcola_next_wakeup wherever a server or controller call fails, and that call can only
        // pull calNextLoop earlier, never later.
        calRetry.add(Calendar.SECOND, 
                Cfg.singleton().intWebcfg("cfg.loop.retry.secs", 60));

        if (w_retry) {
            calcola_next_wakeup(calRetry);
        }
        ArrayList<ElettroRelay> rele_now_list = null;

        // Both are filled by combina_tof_e_alwayson: relay id to the Prenota id, and to its
        // pren_invariante_id, of the first window that currently switches that relay on. The first
        // feeds the status text, the second is handed to setDoBitmap.
        HashMap<Integer, Integer> rele_pren_id_map = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> rele_pren_inv_map = new HashMap<Integer, Integer>();
        try {
            ArrayList<TimeOnOff> tof_list = new ArrayList<TimeOnOff>();

            // Uses the maps just downloaded or, on a fast refresh, those kept from the last
            // download, evaluated against the new calNow.
            crea_tof_prenotazioni_campi(tof_list, allPrenota, allCampi, all_rele_map);

            // Must run before addrele_accensioni_manuali, which appends to the list created here.
            rele_now_list = combina_tof_e_alwayson(tof_list, all_rele_map,
                    rele_pren_id_map, rele_pren_inv_map);

            addrele_accensioni_manuali(rele_now_list, allElettroMan, all_rele_map);

        }
        catch (Exception exc) {
            msglist.add("Errore on_time " + exc);
            log.log(Level.SEVERE, "carica_le_prenotazioni_ed_applica_rele failure", exc);
            // Rethrown after logging, so no relay is written in this cycle and the caller sees the
            // failure.
            throw exc;
        }

        try {
        	// accende i relè, aggiorna calNextLoop
            if (! ControllersCache.instance().aggancia_i_controller_ifn(all_rele_map, msglist))
                calcola_next_wakeup(calRetry);

            // Returns On or Off for each relay of rele_now_list on a reachable PLC; relays left
            // out of the list are switched off by the zero-based bitmap but do not appear in the
            // map.
            HashMap<Integer, String> rele_on_map =
            		accendi_spegni_i_rele_interuttore(
                    all_rele_map, rele_now_list, calRetry, rele_pren_inv_map, msglist);

            // ---------------- crea esrv_stus_map ------------
            msglist.add(Run.ELETTROSERVER_VERSION);
            msglist.add("Java " + System.getProperty("java.version"));
            msglist.add("Interruttori accesi:");
            for (Integer prelay_id : rele_on_map.keySet()) {
                ElettroRelay rele = all_rele_map.get(prelay_id);
                String sb = "";
                // Present only when a Prenota window switched the relay on; relays on by fixed
                // status, availability or an ElettroMan entry show empty parentheses.
                if (rele_pren_id_map.containsKey(prelay_id)) // for dbg
                    sb = "p."+ rele_pren_id_map.get(prelay_id); 

                msglist.add("- plc=" + rele.pe_plc_nome
                        + " #"+rele.prelay_id + " " + rele.prelay_desc
                        +": " + rele_on_map.get(prelay_id)
                        + " (" + sb + ")");

                // dbg values for web-server status
                String key1 = "esrv_stus.rele_id-" + rele.prelay_id + ".01";
                // One status key per listed relay, such as esrv_stus.rele_id-12.01, set to 1 when
                // it ended On and 0 when it stayed Off, for example because of a failed condition
                // or a pending delay.
                if ("On".equals(rele_on_map.get(prelay_id)))
                    esrv_stus_map.put(key1, "1");
                else
                    esrv_stus_map.put(key1, "0");
            }

            // Added after switching because accendi_spegni_i_rele_interuttore can still pull
            // calNextLoop earlier for overload spacing, cooling or a retry.
            msglist.add("Attesa fino a " + sdf.format(calNextLoop.getTime()));

            // Lettura degli ingressi di alcuni plc
            leggi_ingressi_plc(esrv_stus_map);
        }
        catch (Exception exc) {
            msglist.add("Errore on_off " + exc);
            log.log(Level.SEVERE, "carica_le_prenotazioni_ed_applica_rele failure", exc);
            throw exc;
        }
        
        log.fine("< carica_le_prenotazioni_ed_applica_rele");
    }

    /**
     * @return false if retry
     */
    private boolean load_jsondata_from_primo_ifn(List<String> msglist, Calendar calNow, int wakeup_012) throws Exception {
        boolean w_ok = true;


        long now_ms = calNow.getTimeInMillis();
        // A full download happens unless wakeup_012 is 2 and an earlier download exists. Example:
        // 0 or 1 always downloads; 2 on the first cycle (prev_json_ms still 0) downloads; 2
        // afterwards only re-evaluates the kept maps.
        log.fine(">>>> load_jsondata_from_primo_ifn wakeup_012=" + wakeup_012 + " prev_json_ms="+ prev_json_ms);

        // (1) Load every 1h (wget)
        // (2) always reuse Campi, Prenota, etc
        //
        if (wakeup_012 == 0
                || prev_json_ms == 0 || wakeup_012 != 2) { // (1b)

            // (1c)
            prev_json_ms = now_ms;

            // prev_json_ms was stamped before the request, so even a download that throws counts
            // as done for the next wakeup_012 == 2 check. Text appended to sberr marks the load as
            // not ok, yet parsing continues.
            StringBuffer sberr = new StringBuffer();
            JSONObject prenotazioni_attive_json =
                    JsonIf.prenotazioni_attive(sberr);
            if (sberr.length() > 0)
                w_ok = false;

            // check if time is no-standard error 
            long xpserver_now_ep = prenotazioni_attive_json.getLong("xpserver_now_ep")*1000;
            // de is in milliseconds because the server's epoch seconds are scaled by 1000.
            // Example: host 600 s ahead gives de = 600000, beyond 540000, so w_ok becomes false
            // while the data is still loaded and applied.
            long de = now_ms - xpserver_now_ep;
            if (de < - SRV_TIME_DIFF_SEC * 1000 || de > SRV_TIME_DIFF_SEC * 1000) {
                log.warning("time diff " + (de/1000) + " sec (max "+SRV_TIME_DIFF_SEC+" sec)");
                w_ok = false;
            }

            // Load data from json -- elettrocfg
            log.fine("load elettrocfg");
            // Configuration is stored before the other lists are parsed, so later Cfg.singleton()
            // reads in this cycle see the server's values.
            HashMap<String, String> wset_map = ElettroCfg.loadElettroCfg_by_json(
                    prenotazioni_attive_json.getJSONObject("elettrocfg_map"));
            // Save parametrs used for logic in this program, from web-server
            Cfg.singleton().setWebcfg(wset_map);

            // load data from json -- campi
            log.fine("load all campi");
            HashMap<Integer, Campo> tmp_allCampi =
                    Campo.loadCampi_by_json(prenotazioni_attive_json.getJSONArray("campi_list"));

            // load data from json -- prenota
            log.fine("load all prenota");
            HashMap<Integer, Prenota> tmp_allPrenota =
                    Prenota.loadPrenota_by_json(prenotazioni_attive_json.getJSONArray("prenota_list"), msglist);

            // load data from json -- elettroman
            log.fine("load all elettroman");
            // After parsing, ASAP entries from merge_asap_map replace the downloaded ElettroMan
            // with the same key, so a timed entry started locally survives every download until it
            // is dropped by age.
            HashMap<Integer, ElettroMan> tmp_allElettroMan =
                    ElettroMan.loadElettroMan_by_json(prenotazioni_attive_json.getJSONArray("elettroman_list"));

            // merge under condition
            for (Integer key : asapElettroMan.keySet()) {
                log.fine("replace asap key="+key);
                tmp_allElettroMan.put(key, asapElettroMan.get(key));
            }

            // load data from json -- rele
            log.fine("load all rele");
            HashMap<Integer, ElettroRelay> tmp_all_rele_map =
                    ElettroRelay.loadRele_by_json(prenotazioni_attive_json.getJSONArray("elettrorelays_list"), msglist);

            // The live maps are swapped only after every loader has returned; an exception in any
            // of them leaves all previous maps in place.
            all_rele_map = tmp_all_rele_map;
            allCampi = tmp_allCampi;
            allPrenota = tmp_allPrenota;
            allElettroMan = tmp_allElettroMan;
        }
        else {
            log.fine("fast refresh, no wget"); // (2)
        }

        if (!w_ok) {
            log.warning("data loaded from server w_ok=" + w_ok);
        }
        return w_ok;
    }
    /**
     * Host time in ms of the last full download; 0 until the first one, which forces a download
     * whatever wakeup_012 is.
     */
    private long prev_json_ms = 0; 
    /**
     * Live data keyed by id, replaced as a whole on each full download and read by every stage of
     * the cycle.
     */
    private HashMap<Integer, ElettroRelay> all_rele_map = new HashMap<Integer, ElettroRelay>();
    private HashMap<Integer, Campo> allCampi = new HashMap<Integer, Campo>();
    private HashMap<Integer, Prenota> allPrenota = new HashMap<Integer, Prenota>();
    private HashMap<Integer, ElettroMan> allElettroMan = new HashMap<Integer, ElettroMan>();
    /**
     * Timed ElettroMan entries added through merge_asap_map; kept across downloads and merged over
     * the downloaded ElettroMan map.
     */
    private HashMap<Integer, ElettroMan> asapElettroMan = new HashMap<Integer, ElettroMan>();
    
    /**
     * Returns null for an id not present in the latest download.
     */
    public ElettroRelay get_rele_by_id(int relay_id) {
    	return all_rele_map.get(relay_id);
    }
    
    /**
     * Aggiunge i dati ASAP come veri dati del posto
     */
    public void merge_asap_map(HashMap<Integer, ElettroMan> addElettroMan) {
    	// Uses the system clock rather than calNow, so the window starts at the moment of this
    	// call.
    	int now_epoch = (int) (System.currentTimeMillis() / 1000); 

    	// cycle 1 - add
    	for (Integer key : addElettroMan.keySet()) {
    		log.fine("merge_asap_map try key="+key);
    		// A key already pending is left untouched, so repeating the same request does not
    		// extend its window; the key is accepted again only after the old entry has been
    		// dropped.
    		if (asapElettroMan.containsKey(key)) {
    			continue;
    		}
    		
    		ElettroMan elettroMan = addElettroMan.get(key);
    		// Only entries with a positive pem_asap_secs are kept, and the passed ElettroMan
    		// object itself is modified: its window becomes now to now plus pem_asap_secs.
    		// Example: at epoch 1000 with 300 s the window is 1000 to 1300.
    		if (elettroMan.pem_asap_secs > 0) {
    			elettroMan.pem_epoch_from = now_epoch;
    			elettroMan.pem_epoch_to = now_epoch + elettroMan.pem_asap_secs; 
        		asapElettroMan.put(key, elettroMan);        		
    		}
    	}

    	// cycle 2 - gc if needed (and put on live map)
    	int old_epoch = now_epoch - SVECCHIA_ASAP_SECS;
    	// Entries whose end lies more than 1200 s in the past are dropped; in the example above
    	// that happens once now exceeds 2500. Keys are collected first and removed afterwards,
    	// because removing during keySet iteration would throw ConcurrentModificationException.
    	ArrayList<Integer> rm_list = new ArrayList<>();
    	for (Integer key : asapElettroMan.keySet()) {
    		if (asapElettroMan.get(key).pem_epoch_to < old_epoch) {
    			rm_list.add(key);
    			continue;
    		}
    		
    		// Surviving entries also go straight into the live ElettroMan map, so they take effect
    		// in the next cycle without waiting for a download.
    		allElettroMan.put(key, asapElettroMan.get(key));
    	}
    	for (Integer key : rm_list) {
    		asapElettroMan.remove(key);
    	}
    }
    
    /** crea tof_list */
    public void crea_tof_prenotazioni_campi(
            ArrayList<TimeOnOff> tof_list,
            HashMap<Integer, Prenota> allPrenota,
            HashMap<Integer, Campo> allCampi,
            HashMap<Integer, ElettroRelay> all_rele_map) throws Exception  {
        // The parameters shadow the fields of the same name, and the caller passes those fields. A
        // Prenota whose pren_campo_fk matches no Campo is skipped with a warning.
        log.fine("get_orarie_secondo_prenotaz");
        for (Integer idprenota : allPrenota.keySet()) {
            Prenota prenota = allPrenota.get(idprenota);
            log.fine("working on idprenota="+prenota.idprenota);

            // campi per quella prenotazione, agire sui relativi relè
            Campo campo = allCampi.get(prenota.pren_campo_fk);
            if (campo == null) {
                log.warning("codice del campo "+prenota.pren_campo_fk+" non trovato");
                continue;
            }

            addrele_per_prenota_e_campo(
                    tof_list, prenota, campo, all_rele_map);
        }
    }
    /** Prenota -> Campo -> Prelay */
    public void addrele_per_prenota_e_campo(
            ArrayList<TimeOnOff> tof_list, // out
            Prenota prenota, Campo campo,
            HashMap<Integer, ElettroRelay> all_rele_map)  throws Exception {
        // Each category is a CSV of relay ids on the Campo. The pc_on_pren_csv list always follows
        // the Prenota's own times. Each further category (luce, risc, opz3 to opz6, opzrec)
        // applies only when its *_luri value is non-zero.
        log.fine("idprenota="+prenota.idprenota + " campo="+campo.pcampo_name);

        // Relè: Entrare-Disponibi
        int[] preList = campo.split_vlist(campo.pc_on_pren_csv);
        for (int ii=0; ii<preList.length; ii++) {

            // Ids that match no downloaded relay are skipped, as are relays for which
            // match_er_ongenere rejects pren_genere.
            ElettroRelay rele =  all_rele_map.get(preList[ii]);
            if (rele == null) {
                log.fine("il rele " + preList[ii] + " non esiste piu");
                continue;
            }
            // verifica se deve essere considerato in base al sesso
            if (! rele.match_er_ongenere(prenota.pren_genere))
                continue;
            
            add_tof_ontime_by_prenota(tof_list, rele, prenota);
        }

        // rele: entrare-Luci
        if (prenota.pren_luce_luri != 0) {
            int[] luceList = campo.split_vlist(campo.pc_on_luce_csv);
            for (int ii=0; ii<luceList.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(luceList[ii]);
                if (rele == null) {
                    log.fine("il rele " + luceList[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                    continue;

                // A *_luri value of 3 yields one window per interval of that option's calendar,
                // here optcal_luce; any other non-zero value spans the Prenota times. The same
                // choice repeats for each category below.
                if (prenota.pren_luce_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_luce, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Riscaldam
        if (prenota.pren_risc_luri != 0) {
            int[] riscList = campo.split_vlist(campo.pc_on_risc_csv);
            for (int ii=0; ii<riscList.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(riscList[ii]);
                if (rele == null) {
                    log.fine("il rele " + riscList[ii] + " non esiste piu");
                    continue;
                }
               if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_risc_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_risc, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Opzione3
        if (prenota.pren_opz3_luri != 0) {
            int[] opz3List = campo.split_vlist(campo.pc_on_opz3_csv);
            for (int ii=0; ii<opz3List.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(opz3List[ii]);
                if (rele == null) {
                    log.fine("il rele " + opz3List[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_opz3_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_opz3, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Opzione4
        if (prenota.pren_opz4_luri != 0) {
            int[] opz4List = campo.split_vlist(campo.pc_on_opz4_csv);
            for (int ii=0; ii<opz4List.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(opz4List[ii]);
                if (rele == null) {
                    log.fine("il rele " + opz4List[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_opz4_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_opz4, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Opzione5
        if (prenota.pren_opz5_luri != 0) {
            int[] opz5List = campo.split_vlist(campo.pc_on_opz5_csv);
            for (int ii=0; ii<opz5List.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(opz5List[ii]);
                if (rele == null) {
                    log.fine("il rele " + opz5List[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_opz5_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_opz5, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Opzione6
        if (prenota.pren_opz6_luri != 0) {
            int[] opz6List = campo.split_vlist(campo.pc_on_opz6_csv);
            for (int ii=0; ii<opz6List.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(opz6List[ii]);
                if (rele == null) {
                    log.fine("il rele " + opz6List[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_opz6_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_opz6, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }

        // rele: entrare-Opz-recur
        if (prenota.pren_opzrec_luri != 0) {
            int[] opzrecList = campo.split_vlist(campo.pc_on_opzrec_csv);
            for (int ii=0; ii<opzrecList.length; ii++) {
                ElettroRelay rele =  all_rele_map.get(opzrecList[ii]);
                if (rele == null) {
                    log.fine("il rele " + opzrecList[ii] + " non esiste piu");
                    continue;
                }
                if (! rele.match_er_ongenere(prenota.pren_genere))
                   continue;

                if (prenota.pren_opzrec_luri == Prenota.LURIMODE_TIMED)
                    add_tof_atempo_by_prenota(tof_list, rele, prenota.optcal_opzrec, prenota);
                else
                    add_tof_ontime_by_prenota(tof_list, rele, prenota);
            }
        }
    }
    /**
     * Builds one window for a relay from prbegin and prend. Only prelay_stus 30 (on for a span)
     * and 35 (pulse) produce windows; a Prenota without prbegin produces none.
     */
    private void add_tof_ontime_by_prenota(
            ArrayList<TimeOnOff> tof_list,
            ElettroRelay rele, 
            Prenota prenota) {
        // solo stati 30 e 35
        if (rele.prelay_stus != ElettroRelay.ELETTROSTATE_ONBOOK
                && rele.prelay_stus != ElettroRelay.ELETTROSTATE_IMPULSIVE)
            return;

        // senza ora di inizio non ha senso
        if (prenota.prbegin == null)
            return;

        // relativamente alla prenotazione
        TimeOnOff tof = new TimeOnOff();
        tof.rele = rele;
        // Both ids are copied so the switching stage can report them; -1 in either means none, and
        // combina_tof_e_alwayson only records values other than -1.
        tof.tof_prenota_id = prenota.idprenota;
        tof.tof_invariante_id = prenota.pren_invariante_id; // o meglio padre

        // calcolo ora di attivazione e disattivazione (su configurazione)
        // in base alla data di inizio
        if (rele.er_onwhen == ElettroRelay.ELETTROWHEN_BEFOREBEGIN) { // prima della partenza
            // er_onwhen picks the anchor and the sign of er_ondiff: 10 is prbegin minus, 20
            // prbegin plus, 50 prend minus, 60 prend plus. Example: prbegin 18:00, er_onwhen 10,
            // er_ondiff 600 and prelay_anticipa_secs 60 give tof_on 17:49.
            tof.tof_on = (Calendar) prenota.prbegin.clone();
            tof.tof_on.add(Calendar.SECOND, -rele.er_ondiff);
        }
        else if (rele.er_onwhen == ElettroRelay.ELETTROWHEN_AFTERBEGIN) { // ad inizio partenza
            tof.tof_on = (Calendar) prenota.prbegin.clone();
            tof.tof_on.add(Calendar.SECOND, rele.er_ondiff);
        }
        else if (rele.er_onwhen == ElettroRelay.ELETTROWHEN_BEFOREND) { // prima della fine
            tof.tof_on = (Calendar) prenota.prend.clone();
            tof.tof_on.add(Calendar.SECOND, -rele.er_ondiff);
        }
        else if (rele.er_onwhen == ElettroRelay.ELETTROWHEN_AFTEREND) { // ad inizio fine
            tof.tof_on = (Calendar) prenota.prend.clone();
            tof.tof_on.add(Calendar.SECOND, rele.er_ondiff);
        }

        // The relay's own lead time is subtracted on top of whichever anchor was chosen.
        tof.tof_on.add(Calendar.SECOND, -rele.prelay_anticipa_secs);

        // calcolo ora di attivazione e disattivazione (su configurazione)
        // in base alla data di fine
        if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK) {
            // For status 30 the end uses the same four codes on er_offwhen and er_offdiff, then
            // adds prelay_posticipa_secs. Example: prend 19:00, er_offwhen 60, er_offdiff 0,
            // posticipa 300 give tof_off 19:05.
            if (rele.er_offwhen == ElettroRelay.ELETTROWHEN_BEFOREBEGIN) { // prima della partenza
                tof.tof_off = (Calendar) prenota.prbegin.clone();
                tof.tof_off.add(Calendar.SECOND, -rele.er_offdiff);
            }
            else if (rele.er_offwhen == ElettroRelay.ELETTROWHEN_AFTERBEGIN) { // ad inizio partenza
                tof.tof_off = (Calendar) prenota.prbegin.clone();
                tof.tof_off.add(Calendar.SECOND, rele.er_offdiff);
            }
            else if (rele.er_offwhen == ElettroRelay.ELETTROWHEN_BEFOREND) { // prima della fine
                tof.tof_off = (Calendar) prenota.prend.clone();
                tof.tof_off.add(Calendar.SECOND, -rele.er_offdiff);
            }
            else if (rele.er_offwhen == ElettroRelay.ELETTROWHEN_AFTEREND) { // ad inizio fine
                tof.tof_off = (Calendar) prenota.prend.clone();
                tof.tof_off.add(Calendar.SECOND, rele.er_offdiff);
            }

            tof.tof_off.add(Calendar.SECOND, rele.prelay_posticipa_secs);
        }
        else {
            // impulso: spegnimento dopo er_impulse_secs
            tof.tof_off = (Calendar) tof.tof_on.clone();
            // For status 35 the window is a pulse of er_impulse_secs from tof_on, so tof_on
            // 17:49:00 with 5 s gives tof_off 17:49:05.
            tof.tof_off.add(Calendar.SECOND, rele.er_impulse_secs);
        }
        log.fine("=== idprenota="+prenota.idprenota + " prelay_id="+rele.prelay_id + " on="+sdf.format(tof.tof_on.getTime())
                    +" off="+sdf.format(tof.tof_off.getTime()));
        tof_list.add(tof);
    }

    /**
     * One window per calendar interval: begin_list and end_list pair by index, so end_list needs
     * an entry for every index of begin_list. A null calendar or a relay status other than 30 or
     * 35 yields nothing.
     */
    private void add_tof_atempo_by_prenota(
            ArrayList<TimeOnOff> tof_list,
            ElettroRelay rele, 
            Prenota.OptCalendar optcal_obj,
            Prenota prenota) {
        if (rele.prelay_stus != ElettroRelay.ELETTROSTATE_ONBOOK
                && rele.prelay_stus != ElettroRelay.ELETTROSTATE_IMPULSIVE)
            return;

        if (optcal_obj == null)
            return;

        // relativamente alla prenotazione
        for (int ii = 0; ii < optcal_obj.begin_list.size(); ii ++) {
            TimeOnOff tof = new TimeOnOff();
            tof.rele = rele;
            tof.tof_prenota_id = prenota.idprenota;
            tof.tof_invariante_id = prenota.pren_invariante_id; // o meglio padre

            tof.tof_on = (Calendar) optcal_obj.begin_list.get(ii).clone();

            // Lead and lag apply to each interval exactly as in the prbegin/prend case, and status
            // 35 again turns each interval start into a pulse.
            tof.tof_on.add(Calendar.SECOND, -rele.prelay_anticipa_secs);
            
            if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK) {
                tof.tof_off = (Calendar) optcal_obj.end_list.get(ii).clone();
                tof.tof_off.add(Calendar.SECOND, rele.prelay_posticipa_secs);
            }
            else {
                // impulso: spegnimento dopo er_impulse_secs
                tof.tof_off = (Calendar) tof.tof_on.clone();
                tof.tof_off.add(Calendar.SECOND, rele.er_impulse_secs);
            }
            
            log.fine("begin="+sdf.format(tof.tof_on.getTime()) 
                    + " end="+sdf.format(tof.tof_off.getTime()));
            tof_list.add(tof);
        }
    }

    /**
     * Somma accensioni manuali ai rele_now_list
     */
    private void addrele_accensioni_manuali(
            ArrayList<ElettroRelay> rele_now_list, // out
            HashMap<Integer, ElettroMan> allElettroMan,
            HashMap<Integer, ElettroRelay> all_rele_map) {
        // ElettroMan windows are in epoch seconds, so calNow is truncated to whole seconds for the
        // comparison.
        long epoch_now_sec = calNow.getTimeInMillis() / 1000;
        for (Integer pem_man_id : allElettroMan.keySet() ) {
            ElettroMan em_obj = allElettroMan.get(pem_man_id);
            if (em_obj == null) {
                log.warning("ElettroMan null pem_man_id="+pem_man_id);
                continue;
            }

            // questo rele potrebbe non esistere piu
            ElettroRelay er_obj = all_rele_map.get(em_obj.pem_ider_fk);

            if (er_obj == null) {
                log.fine("ElettroRelay null em_obj.pem_ider_fk=" + em_obj.pem_ider_fk);
                continue;
            }

            // vanno accesi ora ?
            // accensione e spegnimento svegliano il demone
            calcola_next_wakeup_epoch(em_obj.pem_epoch_from);
            calcola_next_wakeup_epoch(em_obj.pem_epoch_to);

            // Active when the start has passed and the end is either 0 (open-ended) or still
            // ahead. Example: now 1000, from 900, to 1000 is already off; to 0 stays on. Both
            // edges were already fed to the wake-up, active or not.
            if ( (em_obj.pem_epoch_from <= epoch_now_sec) && 
                    (em_obj.pem_epoch_to == 0 || em_obj.pem_epoch_to > epoch_now_sec)
                    ) {
                log.info("addrele_accensioni_manuali er_obj=" + er_obj.prelay_desc);
                // A relay already listed by status or by a Prenota window is not added twice.
                if (rele_now_list.contains(er_obj))
                    continue;
                rele_now_list.add(er_obj);
            }
        } //for
    } //void

    /**
     *
     * Restituisce una lista di rele da accendere (da controllare i tempi sulla lista tof)
     * Risveglia il demone se opportuno. Concentra il filtro dei illuminazioni
     */
    private ArrayList<ElettroRelay> combina_tof_e_alwayson(
            ArrayList<TimeOnOff> tof_list,
            HashMap<Integer, ElettroRelay> all_rele_map,
            // out
            HashMap<Integer, Integer> rele_pren_id_map,
            HashMap<Integer, Integer> rele_pren_inv_map) {
        // prelay_stus decides the path: 70 is never switched on, 50 always, 40 only inside its
        // daily availability window. Any other status needs a Prenota window covering calNow, plus
        // availability when a window is set.
        ArrayList<ElettroRelay> rele_now_list = new ArrayList<ElettroRelay>();

        // ciclo sui relè
        for (Integer curr_prelay_id : all_rele_map.keySet() ) {
            log.fine("curr_prelay_id="+curr_prelay_id);

            ElettroRelay rele = all_rele_map.get(curr_prelay_id);
            if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ALWAYSOFF) {
                continue;
            }

            // sempre acceso
            if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ALWAYSON) {
                rele_now_list.add(rele);
                continue;
            }
            
            // 1,2,4,8,16,32,64 => 127 => 0111 1111 
            if (rele.prelay_avail_dow < 127) {
                // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 maps Monday to bit
                // 0 and Sunday to bit 6. Example: Wednesday 4 gives 2, bit value 4, and a mask of
                // 21 (1+4+16) allows Monday, Wednesday and Friday. A mask of 127 or more skips the
                // check.
                int now_dow = (calTodayZero.get(Calendar.DAY_OF_WEEK)+5)%7;
              
                int bit_dow = 1 << now_dow;
                if ((rele.prelay_avail_dow & bit_dow) == 0) {
                    log.fine("rele.prelay_avail_dow="+rele.prelay_avail_dow + " bit_dow="+bit_dow + " (now_dow="+now_dow + ")");
                    continue;
                }
            }

            // filtri orari per rele
            Calendar avail_from_calendar = null;
            Calendar avail_to_calendar = null;

            Calendar ieri_from_calendar = null;
            Calendar ieri_to_calendar = null;
            
            // er_availfrom and er_availto are seconds after midnight; equal values mean no time
            // filter and leave all four calendars null.
            if (rele.er_availfrom != rele.er_availto) {
                avail_from_calendar = (Calendar) calTodayZero.clone();
                avail_to_calendar = (Calendar) calTodayZero.clone();

                avail_from_calendar.add(Calendar.SECOND, rele.er_availfrom);

                // considera che il Range puo' attraversare le ore 00:00
                if (rele.er_availfrom > rele.er_availto) {
                    // From greater than to means the span crosses midnight, so its end moves to
                    // tomorrow. Example: 79200 to 21600 gives today 22:00 to tomorrow 06:00.
                    avail_to_calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                avail_to_calendar.add(Calendar.SECOND, rele.er_availto);

                log.fine("rele="+rele.prelay_desc + " available from="+sdf.format(avail_from_calendar.getTime()) 
                        + " to="+sdf.format(avail_to_calendar.getTime()));

                if (rele.er_availfrom > rele.er_availto) { // [0101..0900]
                    // For a crossing span the same window shifted back one day, yesterday 22:00 to
                    // today 06:00, covers the early hours; at 03:00 only this one matches.
                    ieri_from_calendar = (Calendar) avail_from_calendar.clone();
                    ieri_from_calendar.add(Calendar.DAY_OF_YEAR, -1);

                    ieri_to_calendar = (Calendar) avail_to_calendar.clone();
                    ieri_to_calendar.add(Calendar.DAY_OF_YEAR, -1);
                }
            }
            
            // Status 40 depends only on availability. With no span both tests fail and the relay
            // is never switched on, while calcola_next_wakeup ignores the null edges. Outside the
            // span the next edges still narrow the wake-up.
            if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ONDISP) {
                if (avail_from_calendar != null 
                        && calNow.compareTo(avail_from_calendar) >= 0
                        && calNow.compareTo(avail_to_calendar) < 0) {
                    calcola_next_wakeup(avail_from_calendar);
                    calcola_next_wakeup(avail_to_calendar);
                    rele_now_list.add(rele);
                }
                else if (ieri_from_calendar != null 
                        && calNow.compareTo(ieri_from_calendar) >= 0
                        && calNow.compareTo(ieri_to_calendar) < 0) {
                    calcola_next_wakeup(ieri_from_calendar);
                    calcola_next_wakeup(ieri_to_calendar);
                    rele_now_list.add(rele);
                }
                else {
                    // non ora, ma per dopo
                    calcola_next_wakeup(avail_from_calendar);
                    calcola_next_wakeup(avail_to_calendar);
                }

                continue;
            }

            // solo i tof su questo rele (my_pr_id)
            boolean found = false;
            // Each window examined narrows the wake-up at both edges before the time test. A
            // window is half-open: on from tof_on inclusive, off at tof_off.
            for (TimeOnOff tof : tof_list) {
                if (tof.rele.prelay_id != curr_prelay_id)
                    continue;

                log.fine("tof.tof_on="+sdf.format(tof.tof_on.getTime()) );
                calcola_next_wakeup(tof.tof_on);
                calcola_next_wakeup(tof.tof_off);

                if (calNow.compareTo(tof.tof_on) < 0 ||
                		calNow.compareTo(tof.tof_off) >= 0)
                    continue;

                // filtro per range orario, controlla che sia ora
                if (avail_from_calendar != null) {
                    // A window covering now is still dropped unless calNow is also inside today's
                    // or yesterday's availability span.
                    if (avail_from_calendar != null 
                            && calNow.compareTo(avail_from_calendar) >= 0
                            && calNow.compareTo(avail_to_calendar) < 0) {
                        log.fine("filter_oggi avail_from_calendar="+ sdf.format(avail_from_calendar.getTime()));
                        calcola_next_wakeup(avail_from_calendar);
                        calcola_next_wakeup(avail_to_calendar);
                    }
                    else if (ieri_from_calendar != null 
                            && calNow.compareTo(ieri_from_calendar) >= 0
                            && calNow.compareTo(ieri_to_calendar) < 0) {
                        log.fine("filter_ieri ieri_from_calendar="+ sdf.format(ieri_from_calendar.getTime()));
                        calcola_next_wakeup(ieri_from_calendar);
                        calcola_next_wakeup(ieri_to_calendar);
                    }
                    else {
                        log.fine("filter_default avail_from_calendar="+ sdf.format(avail_from_calendar.getTime()));
                        calcola_next_wakeup(avail_from_calendar);
                        calcola_next_wakeup(avail_to_calendar);
                        continue;
                    }

                    log.fine("prelay_id="+tof.rele.prelay_id + " available from="+sdf.format(avail_from_calendar.getTime())
                            +" to="+sdf.format(avail_to_calendar.getTime()));
                }

                // Only the first qualifying window counts: its ids are stored unless the relay
                // already has one, and the loop stops.
                found = true;
                if (tof.tof_prenota_id != -1) {
                    if (! rele_pren_id_map.containsKey(tof.rele.prelay_id)) {
                        rele_pren_id_map.put(tof.rele.prelay_id, tof.tof_prenota_id);
                    }
                }
                if (tof.tof_invariante_id != -1) {
                    if (! rele_pren_inv_map.containsKey(tof.rele.prelay_id)) {
                        rele_pren_inv_map.put(tof.rele.prelay_id, tof.tof_invariante_id);
                    }
                }
                break;
            }
            
            // lista out
            if (found) {
                rele_now_list.add(rele);
            }
        }  // fine ciclo rele

        return rele_now_list;
    }

    /** 
     * Solo se è "dopo" ora del safety, cerca di auto recuperare se il risveglio è
     * molto più in là, viene aggiornata la struttura dati
     */
    private void calcola_next_wakeup(Calendar cal_event) {
        // Keeps calNextLoop at the earliest event not before calNow. Example: now 10:00,
        // calNextLoop 11:00; an event at 10:30 sets it to 10:30, while 09:59 and 11:30 leave it as
        // is. An event equal to calNow is accepted.
        if (cal_event == null || cal_event.compareTo(calNow) < 0) // troppo tardi oppure mi son confuso
            return;

        if (cal_event.compareTo(calNextLoop) > 0) // risveglia dopo, ma la pianificazione prevista lo copre
            return;

        // Caso in cui mi guarda ora+30sec, mentre, prevedo gia sveglie fra 2ore.
        calNextLoop = (Calendar) cal_event.clone();
    }

    private void calcola_next_wakeup_epoch(long epoch_sec) {
        // Epoch-second variant used for ElettroMan windows. 0 is ignored, so an open end never
        // causes a wake-up. It changes calNextLoop in place; that object is a clone held by this
        // instance.
        long epoch_millis = epoch_sec * 1000;
        if (epoch_millis == 0
        		|| epoch_millis < calNow.getTimeInMillis() // gia passato
        		|| epoch_millis > calNextLoop.getTimeInMillis()) // oltre il prossimo risveglio
            return;

        calNextLoop.setTimeInMillis(epoch_millis);
    }

    /**
     * @return stato On/Off per prelay_id
     */
    private HashMap<Integer, String> accendi_spegni_i_rele_interuttore(
            HashMap<Integer, ElettroRelay> all_rele_map,
            ArrayList<ElettroRelay> rele_now_list,
            Calendar calRetry, HashMap<Integer, Integer> rele_pren_inv_map, // pren_invariante_id-rele
            List<String> msglist)  throws Exception {
        // Relays of rele_now_list on a valid PLC start as Off here; only those whose bit ends up
        // in the new bitmap are turned to On.
        HashMap<Integer, String> rele_on_map
        					= new HashMap<Integer, String>();

        boolean overload_found = false;
        Calendar calOnOverload = null;
        // A prev_calOnOverload still in the future means a delayed relay started less than the
        // overload interval ago, so no other delayed relay may start in this cycle. Otherwise a
        // new interval of cfg.loop.overload.secs (default 3 s) begins now.
        if (prev_calOnOverload != null 
                && prev_calOnOverload.compareTo(calNow) > 0) {
            overload_found = true;
            calOnOverload = (Calendar) prev_calOnOverload.clone();
        }
        else {
            calOnOverload = (Calendar) calNow.clone();
            calOnOverload.add(Calendar.SECOND,
                    Cfg.singleton().intWebcfg("cfg.loop.overload.secs", 3));
        }

        // leggi dai plc e scrivi cur_rele_bitmap
        HashMap<String, Integer> cur_rele_bitmap = new HashMap<String, Integer>();
        HashMap<String, Integer> new_rele_bitmap = new HashMap<String, Integer>();
        // For each reachable PLC the current output bitmap is read and the new one starts at 0, so
        // every port not set again below is switched off. A PLC whose read fails is absent from
        // both maps, is neither written nor reported On, and a retry is scheduled.
        for (String pe_plc_nome : ControllersCache.instance().allValid_pe_plc_nome()) {
            
            // Semplicemente resetta i rele a Off
            for (ElettroRelay rele : rele_now_list) {
                if (! pe_plc_nome.equals(rele.pe_plc_nome))
                    continue;

                rele_on_map.put(rele.prelay_id, "Off");
            }
            
            try {
            	int out_cur_bitmap = ControllersCache.instance().getDoBitmap(pe_plc_nome, false);
            	int out_new_bitmap= 0;
                
	            cur_rele_bitmap.put(pe_plc_nome, out_cur_bitmap);
	            new_rele_bitmap.put(pe_plc_nome, out_new_bitmap);
            } catch (Exception exc) {
            	  msglist.add("Errore on_get " + exc);
                  calcola_next_wakeup(calRetry);
                  log.log(Level.WARNING, String.format("Impossibile contattare il controller %s", pe_plc_nome), exc);
            }
        }
        
        // Set when some listed relay carries conditions, so that the second pass runs.
        boolean w_condiz = false;
        
        // Scrivi sui plc a condizione nulla (negati ed affermati)
        for (String pe_plc_nome : cur_rele_bitmap.keySet()) {
            int out_cur_bitmap = cur_rele_bitmap.get(pe_plc_nome);
            int out_new_bitmap = new_rele_bitmap.get(pe_plc_nome);

            for (ElettroRelay rele : rele_now_list) {
                if (! pe_plc_nome.equals(rele.pe_plc_nome))
                    continue;

                Map<Integer, Integer> condiz_map =
                        rele.get_er_condiz_json_map();
                // Relays with conditions are deferred to the second pass, because their conditions
                // read the On/Off states this first pass produces.
                if (! condiz_map.isEmpty()) {
                    w_condiz = true; // var visto che vogliamo ricalcolare i valori
                    continue;
                }

                // Port number to bit value, e.g. port 3 gives 8.
                int mybit = 1 << rele.prelay_relay_port;

                // A delayed relay (er_ondelay > 0) that is currently off starts only if no other
                // delayed start happened in the interval; a relay already on keeps its bit at
                // once. Example: three delayed relays off at 10:00:00: the first starts and sets
                // 10:00:03, the others wake the cycle then, when the second starts.
                if (rele.er_ondelay > 0
                        && (out_cur_bitmap & mybit) == 0) { // wait 3 sec each other
                    // er_ondelay 2 also waits for cooling after the port's last switch-off; a
                    // waiting relay is left out of the bitmap and stays Off.
                    if (rele.er_ondelay == 2
                            && attendi_raffredamento_lampade_millis(pe_plc_nome, mybit)) {
                        continue; // attende, ignora nel calcolarlo
                    }

                    if (overload_found == false) {
                        out_new_bitmap |= mybit; // aggiungi bit
                        overload_found = true;
                        prev_calOnOverload = (Calendar) calOnOverload.clone();
                    }        
                    else { // ritarda accensioni successive
                        log.info("Attivazione progressiva, evita il sovraccarico di rete (post blackout)");
                        calcola_next_wakeup(calOnOverload);
                    }
                }
                else {
                    out_new_bitmap |= mybit; // aggiungi bit
                }
                if ((out_new_bitmap & mybit) != 0) {
                    rele_on_map.put(rele.prelay_id, "On");
                }
            }

            // salva out (entrare)
            cur_rele_bitmap.put(pe_plc_nome, out_cur_bitmap);
            new_rele_bitmap.put(pe_plc_nome, out_new_bitmap);
        }


        // Scrivi sui plc solo quelli che verificano la condizione (negati ed affermati)
        if (w_condiz) {
            for (String pe_plc_nome : cur_rele_bitmap.keySet()) {
                int out_cur_bitmap = cur_rele_bitmap.get(pe_plc_nome);
                int out_new_bitmap = new_rele_bitmap.get(pe_plc_nome);

                for (ElettroRelay rele : rele_now_list) {
                    if (! pe_plc_nome.equals(rele.pe_plc_nome))
                        continue;

                    Map<Integer, Integer> condiz_map =
                            rele.get_er_condiz_json_map();
                    if (condiz_map.isEmpty())
                        continue;

                    // Each condition maps a relay id to 1 (must be On) or 0 (must be Off), and all
                    // must hold; a relay without an entry in rele_on_map counts as Off. Because
                    // rele_on_map is updated inside this loop, a condition on another conditional
                    // relay sees it On only if that relay came earlier.
                    boolean ok_condiz = true;
                    for (Integer prelay_id : condiz_map.keySet()) {
                        int erc_rele_01 = condiz_map.get(prelay_id);

                        String stus = rele_on_map.get(prelay_id);
                        if (stus == null || stus.equals("Off")) {
                            if (erc_rele_01 == 1) { // necessario attivo
                                // ma è OFF
                                ok_condiz = false;
                            }
                        }
                        else {
                            if (erc_rele_01 == 0) { // necessario OFF
                                // ma è ON
                                ok_condiz = false;
                            }
                        }

                    }

                    if (! ok_condiz) {
                        continue;
                    }

                    // From here the same delay, cooling and overload rules as in the first pass
                    // apply.
                    int mybit = 1 << rele.prelay_relay_port;

                    // wait 3 sec each other
                    if (rele.er_ondelay > 0
                            && (out_cur_bitmap & mybit) == 0) {
                        if (rele.er_ondelay == 2
                                && attendi_raffredamento_lampade_millis(pe_plc_nome, mybit)) {
                            continue; // attende, ignora nel calcolarlo
                        }

                        if (overload_found == false) {
                            out_new_bitmap |= mybit; // aggiungi bit
                            overload_found = true;
                            prev_calOnOverload = (Calendar) calOnOverload.clone();
                        }
                        else { // ritarda accensioni successive
                            log.info("Attivazione progressiva, evita il sovraccarico di rete (post blackout)");
                            calcola_next_wakeup(calOnOverload);
                        }
                    }
                    else {
                        out_new_bitmap |= mybit; // aggiungi bit
                    }

                    if ((out_new_bitmap & mybit) != 0) {
                        rele_on_map.put(rele.prelay_id, "On");
                    }
                }

                // salva out (entrare)
                cur_rele_bitmap.put(pe_plc_nome, out_cur_bitmap);
                new_rele_bitmap.put(pe_plc_nome, out_new_bitmap);
            }
        }

        // spegni - scrivi
        for (String pe_plc_nome : cur_rele_bitmap.keySet()) {
            try {
                int out_cur_bitmap = cur_rele_bitmap.get(pe_plc_nome);
                int out_new_bitmap = new_rele_bitmap.get(pe_plc_nome);

                // Only a changed bitmap is written. Example: current 0b0101 and new 0b0011 write
                // 0b0011 and record port 2 (bit value 4) as just switched off.
                if (out_cur_bitmap != out_new_bitmap) {
                    log.info("proc writing on plc " + pe_plc_nome
                            + " => out_cur_bitmap=0"+Integer.toBinaryString(out_cur_bitmap) 
                            + " -> out_new_bitmap=0"+Integer.toBinaryString(out_new_bitmap)
                            );
                    ControllersCache.instance().setDoBitmap(pe_plc_nome, false, out_new_bitmap, rele_pren_inv_map);

                    // Reached only when setDoBitmap returned without throwing, so the recorded
                    // switch-offs match what was sent.
                    ricorda_ultimo_spegnimento(pe_plc_nome, false, out_cur_bitmap, out_new_bitmap);
                }
            }
            catch (Exception exc) {
            	  // A failed write leaves that PLC as it was and schedules a retry, while the
            	  // remaining PLCs are still written.
            	  msglist.add("Errore on_set " + exc);
                  calcola_next_wakeup(calRetry);
                  log.log(Level.WARNING, String.format("Impossibile contattare il controller %s", pe_plc_nome), exc);
            }
        }
        
        return rele_on_map;
    }
    
    /**
     * End of the current overload interval; kept across cycles so the spacing of delayed starts
     * spans consecutive calls.
     */
    Calendar prev_calOnOverload = null;

    /** Ricorda in millisecondi l'ultimo spegnimento, se si vuole riaccendere la
     * stessa luce fra (x) secondi, posticipa l'accensione finche non e' fredda
     */
    private void ricorda_ultimo_spegnimento(String pe_plc_nome, boolean foo, int out_cur_bitmap, int out_new_bitmap) {
        log.fine("ricorda_ultimo_spegnimento spegnimento_map " + pe_plc_nome + " "
                + out_new_bitmap + " (ex "+out_cur_bitmap+")");

        // Only ports 0 to 7 are tracked. The key is the PLC name, '#', and the bit value, e.g.
        // P1#4 for port 2; attendi_raffredamento_lampade_millis builds the same key.
        for (int ii=0; ii<8; ii++) {
            int mybit = 1 << ii;
            String plc_bit_key = pe_plc_nome + '#' + mybit;

            // tutti quelli che erano accesi e che ora sono spenti
            // sono di interesse, mettono il timer
            if ( ((out_cur_bitmap & mybit) > 0  
                        && (out_new_bitmap & mybit) == 0) ) {

                log.fine("plc_bit_key=" + plc_bit_key);
                spegnimento_map.put(plc_bit_key, calNow.getTimeInMillis());
                // durata e' dato da calcolo successivo
            }
        }
    }
    /**
     * Maps a PLC-and-bit key to the calNow millis of its last switch-off. Entries are overwritten,
     * never removed, and an old entry simply stops delaying.
     */
    private Map<String,Long> spegnimento_map = new HashMap<String,Long>();
    private boolean attendi_raffredamento_lampade_millis(String pe_plc_nome, int mybit) {
        String plc_bit_key = pe_plc_nome + '#' + mybit;
        log.info("attendi_raffredamento_lampade_millis " + plc_bit_key);

        if (spegnimento_map.containsKey(plc_bit_key)) {
            int fredda_secs =
                    Cfg.singleton().intWebcfg("cfg.loop.frozen.secs", 60 * 9); // 9 minuti
            long ultimo_millis = spegnimento_map.get(plc_bit_key);
            log.fine("plc_bit_key=" + plc_bit_key + " ultimo_millis=" + ultimo_millis);
            // Remaining cooling time is the switch-off time plus cfg.loop.frozen.secs (default 540
            // s) minus now. Example: off at 10:00:00 and now 10:05:00 give 240000 ms, so the start
            // waits and the cycle wakes at 10:09:00; 1000 ms or less counts as cool.
            long diff_millis = ( ultimo_millis + (1000L*fredda_secs) - calNow.getTimeInMillis() );
            if (diff_millis > 1000) {
                log.info("Attivazione ritardata, attende il raffredamento delle luci, "
                        + (diff_millis / 1000) + " secondi");
                Calendar cal2 = (Calendar) calNow.clone();
                cal2.add(Calendar.SECOND, (int) (diff_millis / 1000));
                calcola_next_wakeup(cal2);
                return true;
            }
        }
        return false;
    }
    
    /** legge gli ingressi dei plc che li hanno abilitati */
    private void leggi_ingressi_plc(HashMap<String, String> esrv_stus_map) throws Exception {
        // For each reachable PLC the input bitmap is read once and stored under the first relay
        // with er_plc_input_01 equal to 1, in map order. The break ends that PLC's scan after
        // success or failure, and a read failure is only logged.
        for (String pe_plc_nome : ControllersCache.instance().allValid_pe_plc_nome()) {
            for (Integer prelay_id : all_rele_map.keySet()) {
                ElettroRelay cur_rele = all_rele_map.get(prelay_id);
                if (! pe_plc_nome.equals(cur_rele.pe_plc_nome))
                    continue;

                if (cur_rele.er_plc_input_01 != 1)
                    continue;
                log.info("leggi_ingressi_plc prelay_id=" + prelay_id);

                try {
                    int inp_cur_bitmap = ControllersCache.instance().getDiBitmap(pe_plc_nome, false);

                    String key1 = "esrv_stus.rele_id-" + prelay_id + ".plc_input";
                    esrv_stus_map.put(key1, "" + inp_cur_bitmap);
                    break; // una volta su ciascun plc
                }
                catch (Exception exc) {
                    log.log(Level.WARNING, String.format("Impossibile leggere il controller %s", pe_plc_nome), exc);
                    break; // una volta su ciascun plc
                }
            }
        }
    }

}
