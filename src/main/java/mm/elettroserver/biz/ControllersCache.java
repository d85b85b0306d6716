/*
 * Keeps one open ModbusInterface per controller name, built from the relay map, and sends register
 * reads and writes to it. aggancia_i_controller_ifn connects or reuses controllers for a relay
 * map. It rebuilds the whole map when relays changed in the database or an earlier failure marked
 * the cache dirty. Read and write failures on outputs set the dirty flag, so the next attach call
 * closes every controller and reconnects. The get and set methods need an earlier attach call.
 */
package mm.elettroserver.biz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.drv.ModbusInterface;

public final class ControllersCache {

	private static Logger log = Logger.getLogger(ControllersCache.class.getName());
	
	private static final boolean DUMP_STRUCT = true;

	public static ControllersCache instance() {
		if (controllersCache == null) {
			controllersCache = new ControllersCache();
		}
		return controllersCache;
	}
	private static ControllersCache controllersCache = null;
	
	/**
	 * Latest relay change epoch seen at the last rebuild; it is compared with the database value
	 * to decide whether a rebuild is due.
	 */
	private int my_prelay_mepoch = 0;
	private Map<String,ModbusInterface> ip_plc_map = null;
	private boolean is_dirty_cache = false;
	
    public boolean aggancia_i_controller_ifn(HashMap<Integer,ElettroRelay> all_rele_map, List<String> msglist) throws Exception {
    	
    	if (ElettroRelay.completa_i_rele_con_ipaddr_ifn(all_rele_map,is_dirty_cache,msglist)) {
    		int last_prelay_mepoch = ElettroRelay.rele_ultimo_prelay_mepoch_nel_db(all_rele_map);
        	// With 500 stored and 500 in the database, the existing controllers are kept. With 520
        	// in the database, the map is rebuilt and 520 is stored.
        	if (is_dirty_cache != true &&
        		ip_plc_map != null &&
        		my_prelay_mepoch > 0 &&
        		my_prelay_mepoch >= last_prelay_mepoch) {
        		log.fine("aggancia_i_controller_ifn not necessary");
        		return true;
        	}
        	my_prelay_mepoch = last_prelay_mepoch;
        	is_dirty_cache = false;
    	} else {
    		// When the relays could not be completed with addresses, the cache is marked dirty, so
    		// this call rebuilds and returns false.
    		is_dirty_cache = true;
    	}
    	
        // Each previous controller is closed before the map is replaced; a failing close is only
        // logged.
        reset_controller_and_cache_ifn();
    	
        ip_plc_map = new HashMap<String,ModbusInterface>();
        ArrayList<String> already_list = new ArrayList<String>();
        
        for (Integer prelay_id : all_rele_map.keySet()) {
        	ElettroRelay cur_relay = all_rele_map.get(prelay_id);
        	
        	if (cur_relay.pe_plc_nome != null &&
                    cur_relay.pe_plc_nome.equals("") != true && 
                    already_list.indexOf(cur_relay.pe_plc_nome) == -1) {
            	try {
            		ModbusInterface new_if = ModbusInterface.
        				new_plc(cur_relay.pe_plc_nome, 
        						cur_relay.pe_plc_type,
        						cur_relay.pe_plc_ipaddr,
        						all_rele_map);
            		if (new_if != null) {
            			ip_plc_map.put(cur_relay.pe_plc_nome,new_if);
            		}
            		
            	} catch (Exception exc) {
            		log.severe("aggancia_i_controller_ifn failure pe_plc_nome=" + cur_relay.pe_plc_nome + " ** " + exc);
            	
            		msglist.add(String.format("Impossibile contattare il controller %s\n",cur_relay.pe_plc_nome));
        			// One unreachable controller does not stop the others from being connected,
        			// but it makes the call return false and forces a rebuild next time.
        			is_dirty_cache = true; 
            	}
        		already_list.add(cur_relay.pe_plc_nome);        		
        	}
        }
        
        return ! is_dirty_cache;
	}

    private void reset_controller_and_cache_ifn() throws Exception {
        if (ip_plc_map == null) {
            return;
        }
        for (String pe_plc_nome : ip_plc_map.keySet()) {
            try {
                ModbusInterface  controller = ip_plc_map.get(pe_plc_nome);
                controller.close_plc();
            } catch (Exception exc) {
            	log.warning("no close pe_plc_nome=" + pe_plc_nome + " exc=" + exc);
            }            
        }
    }
    
    public Set<String> allValid_pe_plc_nome() {
    	if (ip_plc_map == null) {
    		return new HashSet<String>();
    	}
    	// Empty set before the first attach; afterwards, the key set of the current map.
    	return ip_plc_map.keySet();
    }
    
    /*
     * Read DO bitmap 
     */
    public int getDoBitmap(String pe_plc_nome,boolean foo) throws Exception {
        
        ModbusInterface modbusIf = ip_plc_map.get(pe_plc_nome);
        if (modbusIf == null) {
        	throw new Exception(String.format("Impossibile trovare il controller %s", pe_plc_nome));
        }

        int out_bitmap = 0;
   		try {
       		
       		out_bitmap = modbusIf.getOutputRegister();
   			
   		} catch (Exception exc) {
   			log.warning("cache no getOutputRegister ex=" + exc);
   			// Marking the cache dirty makes the next attach call reconnect all controllers; the
   			// exception is still passed on to the caller.
   			is_dirty_cache = true;
   			throw exc;
   		}
        
        return out_bitmap;
    }
    
    public void setDoBitmap(String pe_plc_nome,boolean foo,int new_value,HashMap<Integer,Integer> rele_pren_inv_map) throws Exception {
        
        ModbusInterface modbusIf = ip_plc_map.get(pe_plc_nome);
        if (modbusIf == null) {
        	throw new Exception(String.format("Impossibile trovare il controller %s", pe_plc_nome));
        }
        
        try {
       		
       		modbusIf.setOutputRegister(new_value,rele_pren_inv_map);
       		
		} catch (Exception exc) {
			log.warning("no setRegister exc=" + exc);
   			is_dirty_cache = true;
			throw exc;
		}
    	
    }
    
    /*
     * Read DI bitmap - (Sensor) Input Status
     */
    public int getDiBitmap(String pe_plc_nome,boolean foo) throws Exception {
        
        ModbusInterface modbusIf = ip_plc_map.get(pe_plc_nome);
        if (modbusIf == null) {
        	throw new Exception(String.format("Impossibile trovare il controller %s", pe_plc_nome));
        }

        int inp_bitmap = 0;
       	try {
       		
       		inp_bitmap = modbusIf.getInputRegister();
       		
        } catch (Exception ex) {
       		// Unlike the output methods, an input read failure is only logged: the call returns 0
       		// and the cache is not marked dirty.
       		log.warning("no getInputRegister ex=" + ex);
        }
        
        return inp_bitmap;
    }
    
}
