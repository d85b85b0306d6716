/*
 * Treats each relay of a controller as an SSH port forward rather than a physical output. The
 * constructor builds the forwarder from the address and from the property string of this
 * controller's lowest-port relay. Writes compare the requested bitmask with the last one stored.
 * They open the SSH session before any forward is turned on and close it after the last one is
 * turned off. Reads return the stored mask without contacting anything.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;

@SuppressWarnings("unused")
public class ModbusSSH extends ModbusInterface {
  private static Logger log = Logger.getLogger(ModbusSSH.class.getName());
  
	public ModbusSSH (String pe_plc_nome, String pe_plc_ipaddr, HashMap<Integer,ElettroRelay> all_rele_map) throws Exception {
    log.info("new ModbusSSH " + pe_plc_nome);
		this.pe_plc_nome = pe_plc_nome;
		this.pe_plc_ipaddr = pe_plc_ipaddr;
    this.all_rele_map = all_rele_map;
		sshForwarderLib = new SshForwarderLib(pe_plc_ipaddr, load_my_props(this.pe_plc_nome, this.all_rele_map));
	}
	
  /**
   * Each instance holds its own mask. It starts at 0, meaning no forward is open.
   */
  private int rele_reg_value = 0;
	private String pe_plc_nome;
	private String pe_plc_ipaddr;
  private HashMap<Integer,ElettroRelay> all_rele_map;
	private SshForwarderLib sshForwarderLib = null;
	
	public int getOutputRegister() throws Exception {
    log.fine("ModbusSSH getOutputRegister");
		return rele_reg_value;
	}

  public void setOutputRegister(int new_value, HashMap<Integer,Integer> rele_pren_inv_map) throws Exception {
    log.fine("ModbusSSH setOutputRegister new_value=" + Integer.toBinaryString(new_value) + " vs " + Integer.toBinaryString(rele_reg_value));
		// Captured before anything changes, so every edge test below compares against the mask
		// from the previous call, which is stored only at the end.
		int old_value = rele_reg_value;

		// accendo ssh solo se un relé viene chiuso
		if (new_value > 0 && !sshForwarderLib.is_ssh_connected()) {
			sshForwarderLib.try_ssh_connection();
		}

		// apro e chiudo rispettivamente i ssh port forwarding in base a bit di relè chiuso e aperto o all'inverso
	  for (int do_idx = 0; do_idx < 16; do_idx++) {
			// match relay accerto per plc e per numero di porta
			ElettroRelay cur_relay = first_relay_match(pe_plc_nome, all_rele_map, do_idx);
			if (cur_relay!=null) {	
			  int my_bit = 1 << cur_relay.prelay_relay_port;
			  log.fine("my_bit=" + my_bit);
			  boolean is_accendi = (old_value & my_bit) == 0 && (new_value & my_bit) > 0;
			  boolean is_spegni = (old_value & my_bit) > 0 && (new_value & my_bit) == 0;
			  if (is_accendi) {
				    sshForwarderLib.ssh_toggle_forwarding(do_idx, 1);
			  } else if (is_spegni) {
				    sshForwarderLib.ssh_toggle_forwarding(do_idx, 0);
			  }
		  }
		}

		// spengo ssh solo se non è chiuso neanche un relé
		if (new_value == 0 && sshForwarderLib.is_ssh_connected()) {
			sshForwarderLib.ssh_disconnect_ifn();
		}
		
		// alla fine aggiorno lo status reale
		rele_reg_value = new_value;
	}

	/**
	 * Drops the session if one is up; forwards are not switched off one by one here.
	 */
	public void close_plc() throws Exception {
    if (sshForwarderLib.is_ssh_connected()) {
      sshForwarderLib.ssh_disconnect_ifn();
    }
  }
	
  
}
