/*
 * Simulated controller with no hardware. The last output value is kept per controller name in a
 * static map, and both the output read and the input read return it, or 0 when none was set under
 * that name.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ModbusDev extends ModbusInterface {

	private static Logger log = Logger.getLogger(ModbusDev.class.getName());

	/**
	 * Static, so every ModbusDev with the same name sees the same value, and values outlive
	 * close_plc.
	 */
	private static Map<String, Integer> regvalues = new HashMap<String, Integer>();

	protected ModbusDev() {};

	public ModbusDev(
			String   pe_plc_nome        // nome plc su db
	)
	throws Exception {
		log.info("new ModbusDev "+pe_plc_nome);
		this.pe_plc_nome = pe_plc_nome;
	}

	private String pe_plc_nome = null;

	public int getOutputRegister() throws Exception {
		log.info("ModbusDev getOutputRegister");
		return regvalues.get(pe_plc_nome)==null ? 0 : regvalues.get(pe_plc_nome);
	}

	public void setOutputRegister(
			int                          value,
			HashMap<Integer,Integer>     rele_pren_inv_map
	) throws Exception {
		log.info("ModbusDev setOutputRegister value="+Integer.toBinaryString(value));
		regvalues.put(pe_plc_nome, value);
	}

	public int getInputRegister() throws Exception {
		log.info("ModbusDev getInputRegister");
		return regvalues.get(pe_plc_nome)==null ? 0 : regvalues.get(pe_plc_nome);
	}

	public void close_plc() throws Exception {
		log.info("ModbusDev close");
	}
}
