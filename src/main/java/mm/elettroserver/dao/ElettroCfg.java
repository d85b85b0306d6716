/*
 * Copies every key of a JSON object into a String-to-String map, turning each value into text.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class ElettroCfg
  {
  private static Logger log = Logger.getLogger( ElettroCfg.class.getName() );


    // tutta la mappa come coppie stringhe letta dal DB
  public static HashMap<String,String> loadElettroCfg_by_json (JSONObject elettrocfg_map) throws Exception
    {
    HashMap<String,String> wset_map = new HashMap<>();

    for (Iterator<String> iter = elettrocfg_map.keys (); iter.hasNext ();)
      {
      String key = iter.next ();
      Object val = elettrocfg_map.opt (key);
      // opt gives null only for an absent key.
      if (val == null) continue;
      // Concatenation turns any value into text, so 5 becomes "5" and true becomes "true".
      wset_map.put (key, ""+val);
      }

    return wset_map;
    }

  } // fine oggetto ElettroCfg
