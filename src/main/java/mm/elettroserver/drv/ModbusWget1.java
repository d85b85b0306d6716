/*
 * Drives relays through HTTP calls rather than a bus, so the output bitmap exists only in
 * rele_reg_value. For each relay found, setOutputRegister compares its bit in the old and new
 * bitmaps. On a rising or falling edge it fills the {cmd.*} placeholders of the URL template and
 * calls the result through chiamata_remota_wget, which fails on a null reply or on an error_exc
 * object in the JSON answer. getOutputRegister returns the stored bitmap without asking the remote
 * side. close_plc sets everything to 0, which issues an off call for each relay currently on.
 */
package mm.elettroserver.drv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import mm.elettroserver.Run;
import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MWGet;

import org.json.JSONObject;

public class ModbusWget1 extends ModbusInterface
  {
  private static java.util.logging.Logger log = java.util.logging.Logger.getLogger( ModbusWget1.class.getName() );

  /**
   * Format of {cmd.tstamp}: local date and time to the second, joined by an underscore.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

  /**
   * Leaves every field at its default, so url_base and all_rele_map stay null.
   */
  protected ModbusWget1() { }

  public ModbusWget1( String pe_plc_nome, String ctrladdress, HashMap<Integer,ElettroRelay> all_rele_map ) throws Exception
    {
    log.info( "new ModbusWget1 " + pe_plc_nome );
    this.pe_plc_nome = pe_plc_nome;
    this.ctrladdress = ctrladdress;
    this.all_rele_map = all_rele_map;
    // The controller address is "WGET1" plus whitespace before the URL template; only that prefix
    // is removed, so "WGET1   <template>" becomes "<template>".
    this.url_base = ctrladdress.replaceFirst( "^WGET1\\s+", "" );
    }
  
  private String pe_plc_nome;
  private String ctrladdress;
  private String url_base;
  private HashMap<Integer,ElettroRelay> all_rele_map;
  
  /**
   * Starts at 0, so the first setOutputRegister makes only on calls.
   */
  private int rele_reg_value = 0;

  
  @Override
  public int getOutputRegister() throws Exception
    {
    log.fine( "ModbusWget1 getOutputRegister" );
    return rele_reg_value;
    }
  
  @Override
  public void setOutputRegister(int new_value, HashMap<Integer, Integer> rele_pren_inv_map ) throws Exception
    {
    log.fine( "ModbusWget1 setOutputRegister new_value=" + Integer.toBinaryString(new_value) + " vs " + Integer.toBinaryString(rele_reg_value) );
    int old_value = rele_reg_value;
    for( int do_idx = 0; do_idx < 16; do_idx++ )
      {
      ElettroRelay cur_relay = first_relay_match( pe_plc_nome, all_rele_map, do_idx );
      if( cur_relay != null )
        {
        // The bit comes from the relay's port, not from do_idx: port 3 gives bit value 8.
        int my_bit = 1<<(cur_relay.prelay_relay_port);
        log.fine( "my_bit=" + my_bit );
        // Only changed bits cause a call. With old 0b0101 and new 0b0110, bit 0 falls, bit 1 rises
        // and bit 2 stays on with no call.
        boolean is_accendi = ((old_value & my_bit) == 0) && ((new_value & my_bit) > 0);
        boolean is_spegni = ((old_value & my_bit) > 0) && ((new_value & my_bit) == 0);
        log.fine( "is_accendi=" + is_accendi );
        log.fine( "is_spegni=" + is_spegni );
        try
          {
          String url_api = "";
          if( is_accendi )
            {
            url_api = completa_variabili_graffe( url_base, cur_relay, rele_pren_inv_map, 1 );
            chiamata_remota_wget( url_api );
            }
          if( is_spegni )
            {
            url_api = completa_variabili_graffe( url_base, cur_relay, rele_pren_inv_map, 0 );
            chiamata_remota_wget( url_api );
            }
          }
        catch( Exception exc )
          {
          log.severe( "setOutputRegister failure " + exc );
          // Rethrowing skips the update below, so rele_reg_value keeps the old bitmap, and a retry
          // with the same value repeats the calls already made for earlier relays in this loop.
          throw exc;
          }
        }
      }
    rele_reg_value = new_value;
    }
  
  public void close_plc() throws Exception
    {
    // With a null map, {cmd.prenotaid} becomes "man" for every relay.
    setOutputRegister(0, null);
    }

  private String completa_variabili_graffe( String cmd, ElettroRelay cur_relay, HashMap<Integer,Integer> rele_pren_inv_map, int onoff_01 ) throws Exception
    {
    log.fine( "completa_variabili_graffe in cmd=" + cmd );
    if( cmd.indexOf( "{cmd.tstamp}" ) != -1 )
      {
      // replaceAll takes its first argument as a regex, hence the escaped braces.
      cmd = cmd.replaceAll("\\{cmd.tstamp\\}", "" + sdf.format(new Date())) ;
      }

    if( cmd.indexOf( "{cmd.relayid}" ) != -1 )
      {
      cmd = cmd.replaceAll("\\{cmd.relayid\\}", "" + cur_relay.prelay_id) ;
      }

    if( cmd.indexOf( "{cmd.rise_dir}" ) != -1 )
      {
      if( onoff_01 == 1 )
        cmd = cmd.replaceAll("\\{cmd.rise_dir\\}", "rise_up") ;
      else 
        cmd = cmd.replaceAll("\\{cmd.rise_dir\\}", "rise_down") ;
      }

    if( cmd.indexOf( "{cmd.prenotaid}" ) != -1 )
      {
      String ss = "man";
      // Falls back to "man" when the map has no entry for this relay's id.
      if( rele_pren_inv_map != null && rele_pren_inv_map.containsKey( cur_relay.prelay_id ) )
        {
        ss = "" + rele_pren_inv_map.get( cur_relay.prelay_id );
        }
      cmd = cmd.replaceAll("\\{cmd.prenotaid\\}", ss ) ;
      }

    log.fine( "completa_variabili_graffe out cmd=" + cmd );
    return cmd;
    }
  
  private void chiamata_remota_wget( String url_api ) throws Exception
    {
    log.info( "chiamata_remota_wget " + url_api );
    HashMap<String, String> param_map = new HashMap<>();
    // Every call passes this host's version, IP address, port and host name to the remote server
    // as parameters.
    param_map.put("esrv_ver", Run.ELETTROSERVER_VERSION );
    param_map.put("lan_ip", Cfg.singleton().getHostIPaddr() );
    param_map.put("lan_port", "" + Cfg.singleton().getHostIPport() );
    param_map.put("lan_hostname", Cfg.singleton().getHostName() );
    String api_resp = MWGet.mwget_json_str( url_api, param_map, MWGet.MWGET_TIMEOUT_MSEC );
    log.info( "api_resp==" + api_resp + "==" );
    if( api_resp == null )
      throw new Exception("Invalid server response");
    // A reply that is not a JSON object makes the JSONObject constructor throw JSONException,
    // which also aborts setOutputRegister.
    JSONObject jsonMap = new JSONObject( api_resp );
    JSONObject error_exc_json = jsonMap.optJSONObject("error_exc");
    if( error_exc_json != null )
      throw new Exception("Failure on server response " + error_exc_json.optString("error_msg") );
    }
  }
