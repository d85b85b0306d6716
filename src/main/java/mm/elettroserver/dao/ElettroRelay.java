/*
 * Loads relay rows from JSON into ElettroRelay objects and keeps only relays whose status is one
 * of four active states. It then fills in missing controller IP addresses by looking up each MAC
 * address through a network discovery, whose result is cached in a static map shared by all calls.
 * It also matches a booking genre against a relay, parses the condition JSON lazily into a map,
 * and finds the highest prelay_mepoch in a loaded map. Call loadRele_by_json first, then
 * completa_i_rele_con_ipaddr_ifn, before the addresses are used.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.drv.ModbusCieh10;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElettroRelay
  {
  private static Logger log = Logger.getLogger( ElettroRelay.class.getName() );

    /* vatiabili di tipo di CONTROLLER */
  public static final int PE_PLC_TYPE_CIEH10 = 10; // il dispositivo ModBus ModularCIE-H10
  public static final int PE_PLC_TYPE_ROVERETO = 12;
  public static final int PE_PLC_TYPE_WAVESHAREB = 14;
  public static final int PE_PLC_TYPE_DEV = 20;
  public static final int PE_PLC_TYPE_CMD = 30;
  public static final int PE_PLC_TYPE_WGET1 = 40;
  public static final int PE_PLC_TYPE_SSH = 50;
  public static final int PE_PLC_TYPE_GPIO = 60;
  public static final int PE_PLC_TYPE_SHELLYRELE = 70;
  public static final int PE_PLC_TYPE_SHELLYPULSE = 73;


    /* vatiabili di tipo di STATUS */
  public static final int ELETTROSTATE_ONBOOK = 30;
  public static final int ELETTROSTATE_IMPULSIVE = 35;
  public static final int ELETTROSTATE_ONDISP = 40;
  public static final int ELETTROSTATE_ALWAYSON = 50;
  /**
   * loadRele_by_json does not accept this status, so such relays never reach the returned map.
   */
  public static final int ELETTROSTATE_ALWAYSOFF = 70;
  
    /* vatiabili di tipo di ON_WHEN */
  public static final int ELETTROWHEN_NO = 0;
  public static final int ELETTROWHEN_BEFOREBEGIN = 10;
  public static final int ELETTROWHEN_AFTERBEGIN = 20;
  public static final int ELETTROWHEN_BEFOREND = 50;
  public static final int ELETTROWHEN_AFTEREND = 60;


  public int prelay_id;
  public int prelay_stus;
  public String prelay_desc;
  public int er_availfrom;
  public int er_availto;
  public int prelay_avail_dow;
  public int er_ondelay;
  public String er_ongenere;
  public int er_onwhen;
  public int er_ondiff;
  public int er_offwhen;
  public int er_offdiff;
  public int er_impulse_secs;
  public int prelay_anticipa_secs;
  public int prelay_posticipa_secs;

  public String pe_plc_nome;
  public int pe_plc_type;
  public String pe_plc_ipaddr;
  public String pe_plc_macaddr;
  public int er_plc_input_01;
  public String pe_plc_props;
  public int prelay_relay_port;
  public String er_condiz_json;


  public ElettroRelay (JSONObject jsonMap) throws Exception
    {
    prelay_id = jsonMap.getInt ("prelay_id");
    log.fine ("load ElettroRelay prelay_id=" + prelay_id);
    prelay_desc = jsonMap.getString ("prelay_desc");
    prelay_stus = jsonMap.getInt ("prelay_stus");
    er_availfrom = jsonMap.optInt ("er_availfrom");
    er_availto = jsonMap.optInt ("er_availto");
    prelay_avail_dow = jsonMap.getInt ("prelay_avail_dow");
    er_ondelay = jsonMap.getInt ("er_ondelay");
    er_onwhen = jsonMap.getInt ("er_onwhen");
    er_ondiff = jsonMap.getInt ("er_ondiff");
    er_offwhen = jsonMap.getInt ("er_offwhen");
    er_offdiff = jsonMap.getInt ("er_offdiff");
    er_impulse_secs = jsonMap.optInt ("er_impulse_secs");
    prelay_anticipa_secs = jsonMap.optInt ("prelay_anticipa_secs");
    prelay_posticipa_secs = jsonMap.optInt ("prelay_posticipa_secs");

    pe_plc_nome = jsonMap.optString ("pe_plc_nome");
    // When pe_plc_type is absent, the relay is treated as a CIEH10 controller.
    pe_plc_type = jsonMap.optInt ("pe_plc_type", ElettroRelay.PE_PLC_TYPE_CIEH10);
    pe_plc_ipaddr = jsonMap.optString ("pe_plc_ipaddr");
    pe_plc_macaddr = jsonMap.optString ("pe_plc_macaddr");
    er_plc_input_01 = jsonMap.optInt ("er_plc_input_01",0);
    pe_plc_props = jsonMap.optString ("pe_plc_props");
    prelay_relay_port = jsonMap.optInt ("prelay_relay_port");

    er_ongenere = jsonMap.optString ("er_ongenere"); // puo essere vuoto
    er_condiz_json =jsonMap.optString ("er_condiz_json"); // puo essere vuoto

    // This key is required, so a row without it throws; loadRele_by_json then skips that row and
    // reports it.
    prelay_mepoch = jsonMap.getInt("prelay_mepoch");
    }

    // ritorna true se la preno e il relay coincidono
    // oppure se la prenotaz o il rele non hanno scritto il genere.
    // altrimenti ritorna false ;-)
  public boolean match_er_ongenere (String pren_genere)
    {
    // An empty genre on either side acts as a wildcard, so relay "" with booking "X" gives true.
    // Otherwise the comparison is exact and case-sensitive, so "A" against "B" gives false.
    if ( er_ongenere == null || er_ongenere.equals("")
      || pren_genere == null || pren_genere.equals("") )
      {
      return true;
      }
    else 
      {
      return er_ongenere.equals (pren_genere);
      }
    } // fine match_er_ongenere

    // lazzy
  public Map<Integer,Integer> get_er_condiz_json_map ()
    {
    // After the first call the map is reused even if parsing failed, so later changes to
    // er_condiz_json are not seen.
    if ( condiz_map != null )
      {
      return condiz_map;
      }

    // The map is created before parsing, so empty, "[]" or invalid JSON yields an empty map and
    // never null.
    condiz_map = new HashMap<>();
    if ( er_condiz_json != null && !er_condiz_json.equals("") && !er_condiz_json.equals("[]") )
      {
      log.info ("get_er_condiz_json_map er_condiz_json="+er_condiz_json);
      try
        {
        JSONArray er_condiz_list = new JSONArray (er_condiz_json);
        for (int ii=0; ii< er_condiz_list.length (); ii++)
          {
          JSONObject er_condiz_item = er_condiz_list.getJSONObject (ii);

          int erc_rele_fk = er_condiz_item.getInt ("erc_rele_fk");
          int erc_rele_01 = er_condiz_item.getInt ("erc_rele_01");
          // The key is erc_rele_fk and the value is erc_rele_01, and a repeated erc_rele_fk keeps
          // the last value. If parsing fails part way, the entries already added stay in the map.
          condiz_map.put (erc_rele_fk, erc_rele_01);
          } // for ii
        }
      catch (Exception  exc)
        {
        String msg = "Errore di json parse "+exc+" er_condiz_json="+er_condiz_json;
        log.log (Level.WARNING, msg, exc);
        }
      }
    
    return condiz_map;
    } // get_er_condiz_json_map
  
  /**
   * Null until the first call to get_er_condiz_json_map fills it.
   */
  private Map<Integer,Integer> condiz_map = null;
  public int prelay_mepoch = 0;





    // il maxmepoch dei relay...
    // si guarda nel DB in set fisso
  public static int rele_ultimo_prelay_mepoch_nel_db (HashMap<Integer, ElettroRelay> all_rele_map)
    {
    int last_prelay_mepoch = 0;

    for (Integer prelay_id: all_rele_map.keySet ())
      {
      ElettroRelay relay_obj = all_rele_map.get (prelay_id);
      int curr_prelay_mepoch = relay_obj.prelay_mepoch;
      // Returns the largest prelay_mepoch, so values 100, 250 and 180 give 250. An empty map gives
      // 0.
      if (last_prelay_mepoch == 0 || last_prelay_mepoch < curr_prelay_mepoch)
        {
        last_prelay_mepoch = curr_prelay_mepoch;
        }
      }

    return last_prelay_mepoch;
    } // rele_ultimo_prelay_mepoch_nel_db









    // Prende il JSON elettrorelays_list_json con l'elenco dei relay
    // crea la mappa con i relay in stato buono
    // salva i problemi in msglist array
    // deve essere ancora passato a "completa_i_rele_con_ipaddr_ifn"
    //
    // Ritorna le mappa "all_rele_map" con i relay caricati
  public static HashMap<Integer, ElettroRelay> loadRele_by_json (JSONArray elettrorelays_list_json, List<String> msglist) throws Exception
    {
    HashMap<Integer, ElettroRelay> all_rele_map = new HashMap<>();

    // scorro i relay, salto quelli con problemi
    for (int ii=0; ii<elettrorelays_list_json.length (); ii++)
      {
      try
        {
        // A row that fails the constructor is reported in msglist and skipped. Rows with a status
        // outside the four accepted ones are dropped without any message.
        ElettroRelay rele = new ElettroRelay (elettrorelays_list_json.getJSONObject (ii));
        // considero solo i relay in stato buono
        if (rele.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK
          || rele.prelay_stus == ElettroRelay.ELETTROSTATE_IMPULSIVE
          || rele.prelay_stus == ElettroRelay.ELETTROSTATE_ONDISP
          || rele.prelay_stus == ElettroRelay.ELETTROSTATE_ALWAYSON)
          {
          // A duplicate prelay_id overwrites the earlier relay.
          all_rele_map.put (rele.prelay_id, rele);
          }
        }
      catch (Exception  exc)
        {
        // The row is read again to build the message, so an element that is not a JSON object
        // throws again here, and that exception leaves the method.
        String msg = "Errore "+exc+" "+elettrorelays_list_json.getJSONObject (ii);
        msglist.add (msg);
        log.log (Level.WARNING, msg, exc);
        }
      } // ciclo relay


    return all_rele_map;
    }






    // ritorna true se TUTTI i controller sono connessi
    // ritorna fale altrimenti ...
    //   all_rele_map.pe_plc_ipaddr viene completato a partire dal mac address
  public static boolean completa_i_rele_con_ipaddr_ifn (HashMap<Integer, ElettroRelay> all_rele_map, boolean force_reload, List<String> msglist) throws Exception
    {
    boolean dirtymap = false;
    // Dropping the cache makes discovery run again if any relay in this call needs an address.
    if (force_reload) macmap_cache = null;

    // scorro i relay, salto quelli con problemi
    for (Integer curr_prelay_id : all_rele_map.keySet())
      {
      ElettroRelay rele = all_rele_map.get (curr_prelay_id);
      // considero solo i relay senza ipaddr ma con il mac address
      if ( (rele.pe_plc_ipaddr == null || rele.pe_plc_ipaddr.equals (""))
        && ! (rele.pe_plc_macaddr == null || rele.pe_plc_macaddr.equals ("")) )
        {
        // Discovery runs at most once per call, and only when some relay needs it. Its result is
        // then reused across calls until the cache is cleared.
        if (macmap_cache == null)
          {
          // mappa mac address -> ip dei controller
          macmap_cache = ModbusCieh10.discovery_cie_h10 ();
          log.info ("completa_i_rele_con_ipaddr_ifn discovery_cie_h10: "+macmap_cache);
          }
        // The MAC is looked up exactly as stored, so it must match the key format that discovery
        // produces.
        String ipaddr = macmap_cache.get (rele.pe_plc_macaddr);
        if (ipaddr != null && !ipaddr.equals(""))
          {
          // A discovered address A is stored as "A:502/1"; 502 is the standard Modbus TCP port.
          rele.pe_plc_ipaddr = String.format ("%s:502/1", ipaddr);
          }
        else
          {
          // mac address non trovato, controller disconnesso !!!!
          String msg = "Errore: il controller #"+curr_prelay_id+" mac "+rele.pe_plc_macaddr+" e' scollegato dalla rete";
          msglist.add (msg);
          log.warning (msg);
          dirtymap = true;
          } // fine if
        } // fine if
      } // ciclo relay


    // elenco mac address
    if (macmap_cache != null) for (String mac : macmap_cache.keySet ())
      {
      String msg = "MAC "+mac+" - "+macmap_cache.get (mac);
      msglist.add (msg);
      } // ciclo mac address


    // Clearing the cache after any unresolved MAC forces a fresh discovery on the next call.
    if (dirtymap) 
      {
      // dati sporchi
      // sul prossimo giro ricarico la mappa ?!
      macmap_cache = null; 
      } // fine if dirtymap


    // True when no MAC lookup failed, which includes the case where no relay needed resolving.
    return !dirtymap;
    } // completa_i_rele_con_ipaddr_ifn


  /**
   * Static and shared by every caller of completa_i_rele_con_ipaddr_ifn. Null means discovery runs
   * the next time a relay needs it.
   */
  private static Map<String, String> macmap_cache = null;


  } // fine oggetto ElettroRelay
