/*
 * Drives a controller over Modbus TCP by giving each configured relay its own coils, one for
 * reading its state and one for writing it. The constructor creates the client for the address and
 * builds two maps from relay bit to coil address. The read and write methods then walk those maps,
 * so only ports that had a relay at construction time are ever touched. Input registers are not
 * read and always return 0.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;

@SuppressWarnings("unused")
public class ModbusRovereto extends ModbusInterface {
  private static Logger log = Logger.getLogger(ModbusRovereto.class.getName());
	/**
	 * Coil address offsets: a relay on port n is read at 10100 + n and written at 100 + n.
	 */
	private static int REGISTER_READ_BASE = 10100;
	private static int REGISTER_WRITE_BASE = 100;

  public ModbusRovereto (String pe_plc_nome, String ctrladdress, HashMap<Integer,ElettroRelay> all_rele_map) throws Exception {
    log.info("new ModbusRovereto " + pe_plc_nome);
		modbusTcp_client = new ModbusTcp_client(ctrladdress);
		this.pe_plc_nome = pe_plc_nome;
		this.all_rele_map = all_rele_map;
		// Field initializers run before this body, so the two address maps already exist when they
		// are filled here, and the client assigned above is not reset to null.
		rimappa_bit_in_addr();
  }
  
	ModbusTcp_client modbusTcp_client = null;
	private String pe_plc_nome;
	private HashMap<Integer,ElettroRelay> all_rele_map;

	// modifica registri di modbus in base alla posizione del relé
  // dovrebbe dipendere da: tipo di plc (target), pe_plc_nome, prelay_relay_port
	private void rimappa_bit_in_addr() {
		// For each port from 0 to 31 that has a relay on this controller, the bit is 1 << port.
		// Since the match requires port == do_idx, a relay on port 3 maps bit 8 to read coil 10103
		// and to write coil 103.
		for (int do_idx = 0; do_idx < 32; do_idx++) {
			ElettroRelay cur_relay = first_relay_match(pe_plc_nome, all_rele_map, do_idx);
			if (cur_relay!=null) {
				int my_bit = 1 << cur_relay.prelay_relay_port;
        read_addr_map.put(my_bit, REGISTER_READ_BASE + do_idx);
        write_addr_map.put(my_bit, REGISTER_WRITE_BASE + do_idx);
			}
		}
	}

	HashMap<Integer,Integer> read_addr_map = new HashMap<Integer,Integer>();
	HashMap<Integer,Integer> write_addr_map = new HashMap<Integer,Integer>();


  
  public int getOutputRegister() throws Exception {
		int bit_value = 0;
		// Each mapped coil is read with its own request. A nonzero value sets that relay's bit, so
		// unmapped ports always read as 0.
		for(Integer my_bit : read_addr_map.keySet()) {
      Integer reg_addr = read_addr_map.get(my_bit);
			log.fine("reading my_bit " + my_bit + " at reg_addr " + reg_addr);
      int coil_val = modbusTcp_client.read_coils(reg_addr, 1);
  		log.info("read[" + my_bit + "] modbus reg_addr " + reg_addr + "=" + coil_val);
			if (coil_val > 0)
				bit_value |= my_bit;
    }
		log.info("getOutputRegister return " + Integer.toBinaryString(bit_value));
    return bit_value;
	}

  public void setOutputRegister(int bit_value, HashMap<Integer,Integer> rele_pren_inv_map) throws Exception {
		// Every mapped coil is written on each call, whether it changed or not. With bit 8 set in
		// the argument, coil 103 gets 1; with it cleared, coil 103 gets 0.
		for(Integer my_bit : write_addr_map.keySet()) {
      Integer reg_addr = write_addr_map.get(my_bit);
			int coil_val = (bit_value & my_bit) != 0 ? 1 : 0;
  		log.info("write[" + my_bit + "] modbus reg_addr " + reg_addr + "=" + coil_val);
      modbusTcp_client.write_single_coil(reg_addr, coil_val);
		}
	}
  
	public int getInputRegister() throws Exception {
			return 0;
	}
	
  public void close_plc() throws Exception {
    log.info("close ModbusRovereto " + pe_plc_nome);
    modbusTcp_client.close_socket();
  }


}
