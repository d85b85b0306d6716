/*
 * Builds bookings from JSON rows. The start is a Calendar merged from a date and a time, the end
 * adds pren_minuti to it, and each of seven outputs has a mode. When a mode is LURIMODE_TIMED, its
 * JSON list of intervals becomes begin and end Calendars on the booking's day. loadPrenota_by_json
 * maps valid rows by idprenota and reports failing rows in msglist.
 */
package mm.elettroserver.dao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.net.JsonIf;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Prenota
  {
  private static Logger log = Logger.getLogger( Prenota.class.getName() );

    /* vatiabili di tipo "STATE" */
  public static final int PRESTATE_PENDING = 5;
  public static final int PRESTATE_ON = 10;

    /* vatiabili di tipo "LURIMODE" */
  public static final int LURIMODE_OFF = 0; // non se ne parla proprio di luce
  public static final int LURIMODE_ON = 1; // luce a richiesta
  public static final int LURIMODE_MUST = 2; // luce sempre accesa
  public static final int LURIMODE_TIMED = 3; // luce alle seguenti condizioni


  public int idprenota;
  public int pren_invariante_id;
  public int pren_campo_fk;
  public String pren_genere;
  public int pren_luce_luri;
  public int pren_risc_luri;
  public int pren_opz3_luri;
  public int pren_opz4_luri;
  public int pren_opz5_luri;
  public int pren_opz6_luri;
  public int pren_opzrec_luri;
  public Calendar prbegin;
  public Calendar prend;

  public Prenota (JSONObject jsonMap) throws Exception
    {
    idprenota = jsonMap.getInt ("idprenota");
    log.fine ("load Prenota idprenota="+idprenota);

      // Se optInt("pren_invariante_id") <=0 allora lo pongo pren_invariante_id=idprenota
    pren_invariante_id = jsonMap.optInt ("pren_invariante_id");
    // A missing, zero or negative value falls back to idprenota.
    if (pren_invariante_id <=0) pren_invariante_id = idprenota;

    pren_campo_fk = jsonMap.getInt ("pren_campo_fk");

      // faccio il merge tra la data <pren_data_inizio> e l'ora <pren_ora_inizio>
    Calendar pren_ora_inizio = JsonIf.convert_pgtime(jsonMap.getString ("pren_ora_inizio"));
    // Only hour, minute and second are copied from the time; every other field comes from the
    // parsed date.
    prbegin = JsonIf.convert_pgdate(jsonMap.getString ("pren_data_inizio"));
    prbegin.set (Calendar.HOUR_OF_DAY, pren_ora_inizio.get (Calendar.HOUR_OF_DAY));
    prbegin.set (Calendar.MINUTE, pren_ora_inizio.get (Calendar.MINUTE));
    prbegin.set (Calendar.SECOND, pren_ora_inizio.get (Calendar.SECOND));

    // The clone keeps prend separate from prbegin, and add rolls over days, so a 23:30 start plus
    // 90 minutes ends at 01:00 the next day.
    prend = (Calendar)prbegin.clone ();
    prend.add (Calendar.MINUTE, jsonMap.getInt ("pren_minuti"));

    pren_genere = jsonMap.optString ("pren_genere"); // puo essere vuoto

    pren_luce_luri = jsonMap.optInt ("pren_luce_luri");
    // For any other mode optcal_luce stays null. It is also null when the mode is TIMED but the
    // JSON is empty or invalid, so callers must check for null.
    if (pren_luce_luri == Prenota.LURIMODE_TIMED)
      {
        // json: [{at_beg:<secondi>,at_for:<secondi>}]
      optcal_luce = calcola_atempo (jsonMap.optString ("pren_luce_atempo_json"), prbegin);
      }

    pren_risc_luri = jsonMap.optInt ("pren_risc_luri");
    if (pren_risc_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_risc = calcola_atempo (jsonMap.optString ("pren_risc_atempo_json"), prbegin);
      }

    pren_opz3_luri = jsonMap.optInt ("pren_opz3_luri");
    if (pren_opz3_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_opz3 = calcola_atempo (jsonMap.optString ("pren_opz3_atempo_json"), prbegin);
      }
    pren_opz4_luri = jsonMap.optInt ("pren_opz4_luri");
    if (pren_opz4_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_opz4 = calcola_atempo (jsonMap.optString ("pren_opz4_atempo_json"), prbegin);
      }
    pren_opz5_luri = jsonMap.optInt ("pren_opz5_luri");
    if (pren_opz5_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_opz5 = calcola_atempo (jsonMap.optString ("pren_opz5_atempo_json"), prbegin);
      }
    pren_opz6_luri = jsonMap.optInt ("pren_opz6_luri");
    if (pren_opz6_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_opz6 = calcola_atempo (jsonMap.optString ("pren_opz6_atempo_json"), prbegin);
      }
    pren_opzrec_luri = jsonMap.optInt ("pren_opzrec_luri");
    if (pren_opzrec_luri == Prenota.LURIMODE_TIMED)
      {
      optcal_opzrec = calcola_atempo (jsonMap.optString ("pren_opzrec_atempo_json"), prbegin);
      }
    }


  /**
   * Used only to format the log text in calcola_atempo.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    // liste degli intervalli a tempo (inizio/fine)
  public final class OptCalendar
    {
    public ArrayList<Calendar> begin_list = new ArrayList<>(); // orario inizio intervallo
    public ArrayList<Calendar> end_list = new ArrayList<>(); // orario fine intervallo
    }

  public OptCalendar optcal_luce = null;
  public OptCalendar optcal_risc = null;
  public OptCalendar optcal_opz3 = null;
  public OptCalendar optcal_opz4 = null;
  public OptCalendar optcal_opz5 = null;
  public OptCalendar optcal_opz6 = null;
  public OptCalendar optcal_opzrec = null;

    // calcola gli intervalli a tempo nel giorno di prbegin; null se json vuoto o errato
  private OptCalendar calcola_atempo (String atempo_json_str, Calendar prbegin)
    {
    try
      {
      if (atempo_json_str == null || atempo_json_str.equals (""))
        {
        return null;
        }
      JSONArray atempo_list = new JSONArray (atempo_json_str);
      OptCalendar optcal_obj = new OptCalendar();
      for (int ii=0; ii<atempo_list.length (); ii++)
        {
        JSONObject at1 = atempo_list.getJSONObject (ii);
        log.fine ("a tempo at1="+at1);
          // at_beg: secondi dalla mezzanotte, at_for: durata in secondi
        int at_beg = at1.getInt ("at_beg");
        int at_for = at1.getInt ("at_for");
        // Cloning keeps prbegin's date; the time fields are then overwritten.
        Calendar cal_beg = (Calendar)prbegin.clone ();
        cal_beg.set (Calendar.HOUR_OF_DAY, at_beg/60/60);
        at_beg = at_beg % 3600;
        cal_beg.set (Calendar.MINUTE, at_beg/60);
        cal_beg.set (Calendar.SECOND, at_beg%60);

        Calendar cal_end = (Calendar)cal_beg.clone ();
        // The end can cross midnight into the next day.
        cal_end.add (Calendar.SECOND, at_for);

        optcal_obj.begin_list.add (cal_beg);
        optcal_obj.end_list.add (cal_end);
        log.fine ("a tempo cal_beg="+sdf.format (cal_beg.getTime ())+" cal_end="+sdf.format (cal_end.getTime ()));
        }
      // "[]" gives an OptCalendar with empty lists, not null.
      return optcal_obj;
      }
    catch (Exception  exc)
      {
      // One bad item discards the whole list and returns null, but the booking is still built.
      String msg = "Errore di json parse "+exc+" atempo_json_str="+atempo_json_str;
      log.log (Level.WARNING, msg, exc);
      }




    return null;
    } // calcola_atempo





  public static HashMap<Integer, Prenota> loadPrenota_by_json (JSONArray prenota_list_json, List<String> msglist) throws Exception
    {
    HashMap<Integer, Prenota> allPrenota = new HashMap<>();

    for (int ii=0; ii<prenota_list_json.length (); ii++)
      {
      try
        {
        // A row with a missing required key or an unparsable date is reported and skipped. A
        // duplicate idprenota overwrites the earlier booking.
        Prenota prenota = new Prenota (prenota_list_json.getJSONObject (ii));
        allPrenota.put (prenota.idprenota, prenota);
        }
      catch (Exception  exc)
        {
        String msg = "Errore "+exc+" "+prenota_list_json.getJSONObject (ii);
        msglist.add (msg);
        log.log (Level.WARNING, msg, exc);
        } // fine catch exc
      } // ciclo prenotazioni

    return allPrenota;
    }

  } // fine oggetto Prenota
