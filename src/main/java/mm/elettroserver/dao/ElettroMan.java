/*
 * Builds ElettroMan records from JSON rows, each with an id, a pem_ider_fk, an epoch range and
 * pem_asap_secs. loadElettroMan_by_json maps them by pem_man_id.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElettroMan
  {
  private static Logger log = Logger.getLogger( ElettroMan.class.getName() );

  /**
   * Leaves every field at its default of 0.
   */
  public ElettroMan()
    {
    // ... poveri null pointer ...
    }



  public ElettroMan(JSONObject jsonMap) throws Exception
    {
    pem_man_id = jsonMap.getInt ("pem_man_id");
    log.fine ("load ElettroMan pem_man_id="+pem_man_id);
    pem_ider_fk = jsonMap.getInt ("pem_ider_fk");
    pem_epoch_from = jsonMap.getInt ("pem_epoch_from");
    // optInt gives 0 when pem_epoch_to or pem_asap_secs is absent, which matches the field
    // defaults.
    pem_epoch_to = jsonMap.optInt ("pem_epoch_to");
    pem_asap_secs = jsonMap.optInt ("pem_asap_secs");
    }

  public int pem_man_id = 0;
  public int pem_ider_fk = 0;
  public int pem_epoch_from = 0;
  public int pem_epoch_to = 0;
  public int pem_asap_secs = 0;



  public static HashMap<Integer, ElettroMan> loadElettroMan_by_json (JSONArray elettroman_list_json) throws Exception
    {
    HashMap<Integer, ElettroMan> elettroman_map = new HashMap<>();

    for (int ii=0; ii<elettroman_list_json.length (); ii++)
      {
      ElettroMan elettroman_obj = new ElettroMan (elettroman_list_json.getJSONObject (ii));
      // A duplicate pem_man_id overwrites the earlier entry. A row missing a required key throws
      // and aborts the whole load.
      elettroman_map.put (elettroman_obj.pem_man_id, elettroman_obj);
      }

    return elettroman_map;
    }

  } // fine oggetto ElettroMan
