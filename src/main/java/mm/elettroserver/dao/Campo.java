/*
 * Builds Campo objects from JSON rows. Each row holds an id, a name and eight optional
 * comma-separated strings. loadCampi_by_json turns a whole JSON array into a map keyed by
 * pcampo_id, and split_vlist turns one of those strings into an int array.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Campo
  {
  private static Logger log = Logger.getLogger( Campo.class.getName() );

    /* vatiabili di tipo Generic "STATE" */
  public static final int GENERICSTATE_ON = 10;
  public static final int GENERICSTATE_OFF = 80;
  public static final int GENERICSTATE_DELETED = 90;

    /* attributi presi dal DB */
  public int pcampo_id;
  public String pcampo_name;
  public String pc_on_pren_csv;
  public String pc_on_luce_csv;
  public String pc_on_risc_csv;
  public String pc_on_opz3_csv;
  public String pc_on_opz4_csv;
  public String pc_on_opz5_csv;
  public String pc_on_opz6_csv;
  public String pc_on_opzrec_csv;

  public Campo (JSONObject jsonMap) throws Exception
    {
    // getInt and getString throw when pcampo_id or pcampo_name is missing or has the wrong type,
    // so such a row fails the constructor; optString gives an empty string for absent keys.
    pcampo_id = jsonMap.getInt("pcampo_id");
    log.fine ("load Campo pcampo_id="+pcampo_id);
    pcampo_name = jsonMap.getString ("pcampo_name");
    pc_on_pren_csv = jsonMap.optString ("pc_on_pren_csv"); // puo essere vuoto
    pc_on_luce_csv = jsonMap.optString ("pc_on_luce_csv"); // puo essere vuoto
    pc_on_risc_csv = jsonMap.optString ("pc_on_risc_csv"); // puo essere vuoto
    pc_on_opz3_csv = jsonMap.optString ("pc_on_opz3_csv"); // puo essere vuoto
    pc_on_opz4_csv = jsonMap.optString ("pc_on_opz4_csv"); // puo essere vuoto
    pc_on_opz5_csv = jsonMap.optString ("pc_on_opz5_csv"); // puo essere vuoto
    pc_on_opz6_csv = jsonMap.optString ("pc_on_opz6_csv"); // puo essere vuoto
    pc_on_opzrec_csv = jsonMap.optString ("pc_on_opzrec_csv"); // puo essere vuoto
    }


    // se la stringa vlist (csv) contiene 2,4,5  ritona array[3] con {2,4,5}
  public int[] split_vlist(String value) 
    {
    if (value == null || value.equals("")) return new int[0];

    // Any single non-digit character counts as a separator, so "2,4,5" gives tokens "2","4","5"
    // and then {2,4,5}. Each separator must be exactly one character, because two in a row leave
    // an empty token that parseInt rejects.
    String tok[] = value.split("\\D"); 
    int out[] = new int[tok.length];
    for (int ii=0; ii<tok.length; ii++) 
      {
      out[ii] = Integer.parseInt(tok[ii]);
      }

    return out;
    } // fine split_vlist






  public static HashMap<Integer, Campo> loadCampi_by_json (JSONArray campi_list_json) throws Exception
    {
    HashMap<Integer, Campo> allCampi = new HashMap<>();
    for (int ii=0; ii<campi_list_json.length (); ii++)
      {
      Campo campo = new Campo (campi_list_json.getJSONObject (ii));
      // A later row with the same pcampo_id replaces an earlier one. Any failing row throws out of
      // the loop and no map is returned.
      allCampi.put (campo.pcampo_id, campo);
      }
    return allCampi;
    }

  } // fine oggetto Campo
