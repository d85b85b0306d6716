/*
 * Creates the driver object for one controller from a numeric type code, and gives the
 * register-style contract every driver offers: read outputs as a bitmask, write a bitmask, read
 * inputs, and close. The base methods return 0 or do nothing, so a driver that overrides only some
 * of them still answers the rest. The two static helpers let drivers search the shared relay map,
 * keyed by relay id, for the relay set up on a given controller name and port number, and read
 * that controller's property string from it.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.uty.Cfg;

public class ModbusInterface {
  private static Logger log = Logger.getLogger(ModbusInterface.class.getName()); 
	
	/**
	 * Each known code returns a new driver built from the name, the address string and, for the
	 * drivers that take it, the whole relay map. An unknown code such as 99 is only logged and
	 * yields null, so callers must check the result.
	 */
	public static ModbusInterface new_plc(String pe_plc_nome, int pe_plc_type, String pe_plc_ipaddr, HashMap<Integer,ElettroRelay> all_rele_map) throws Exception {
		if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_DEV)
			return new ModbusDev(pe_plc_nome);
    if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_CMD)
      return new ModbusExecute(pe_plc_nome, all_rele_map);
    if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_WGET1)
      return new ModbusWget1(pe_plc_nome, pe_plc_ipaddr, all_rele_map);
    if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_SSH)
      return new ModbusSSH(pe_plc_nome, pe_plc_ipaddr, all_rele_map);
		if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_GPIO)
      return new ModbusGPIO(pe_plc_nome);
    if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_CIEH10)
			return new ModbusCieh10(pe_plc_nome, pe_plc_ipaddr);
		if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_ROVERETO)
			return new ModbusRovereto(pe_plc_nome, pe_plc_ipaddr, all_rele_map);
		if (pe_plc_type == ElettroRelay.PE_PLC_TYPE_WAVESHAREB)
			return new ModbusWaveshareB(pe_plc_nome, pe_plc_ipaddr);
		if(pe_plc_type == ElettroRelay.PE_PLC_TYPE_SHELLYRELE)
	       return new ModbusShellyRele(pe_plc_nome, pe_plc_ipaddr, all_rele_map);
	    if(pe_plc_type == ElettroRelay.PE_PLC_TYPE_SHELLYPULSE)
	       return new ModbusShellyPulse(pe_plc_nome, pe_plc_ipaddr, all_rele_map);
		log.info("pe_plc_type not found " + pe_plc_type);
		return null;
	}
	
	
  public int getOutputRegister() throws Exception {
    return 0;
  }
  
  public void setOutputRegister(int value, HashMap<Integer,Integer> rele_pren_inv_map) throws Exception {
  }
  
  public int getInputRegister() throws Exception {
    return 0;
  }
  
  public void close_plc() throws Exception {
  }
  
  // match primo relay accerto per plc e per numero di porta
  protected static ElettroRelay first_relay_match(String pe_plc_nome, HashMap<Integer,ElettroRelay> all_rele_map, int do_idx) {
    for(Integer prelay_id : all_rele_map.keySet()) {
      ElettroRelay cur_relay = all_rele_map.get(prelay_id);
      if (cur_relay.pe_plc_nome.equals(pe_plc_nome) && cur_relay.prelay_relay_port == do_idx)
        return cur_relay;
    }
    return null;
  }
  
  // at the moment, return only first valid pe_plc_props for all relays of a specified plc
  protected static Properties load_my_props(String pe_plc_nome, HashMap<Integer,ElettroRelay> all_rele_map) throws Exception {
    log.fine("exe load_my_props");
    // Ports are tried from 0 upward, so the props come from the relay on the lowest port up to 15.
    // For example, relays on ports 5 and 2 give port 2's string. With no relay on ports 0 to 15
    // the result is null.
    for (int do_idx = 0; do_idx < 16; do_idx++) {
      ElettroRelay cur_relay = first_relay_match(pe_plc_nome, all_rele_map, do_idx);
      if (cur_relay!=null)      	
    	return Cfg.parse_properties_string(cur_relay.pe_plc_props);
    }
    return null;
  }
  
  
  
}
