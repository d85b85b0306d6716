/*
 * Treats each output bit as a switch for an external command. setOutputRegister compares the new
 * value with the last one. For each configured relay whose bit goes from 0 to 1, it fills in
 * placeholders, splits the command line and starts a process; when the bit goes from 1 to 0, it
 * destroys the process started for that relay. Commands come from properties loaded by
 * load_my_props at construction, and close_plc writes 0 to stop them all.
 * fai_pulizia_telecamere_ifn separately runs DirectoryCleanerProc at most once per day of month.
 */
package mm.elettroserver.drv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.uty.Cfg;

public class ModbusExecute extends ModbusInterface {

	private static Logger log = Logger.getLogger(ModbusExecute.class.getName());
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

	protected ModbusExecute() {};

	public ModbusExecute(
			String                           pe_plc_nome,
			HashMap<Integer,ElettroRelay>    all_rele_map        // ready for matches
	)
	throws Exception {
		log.info("new ModbusExecute "+pe_plc_nome);
		this.pe_plc_nome = pe_plc_nome;
		this.all_rele_map = all_rele_map;
		this.all_process_map = new HashMap<Integer,Process>();
		this.exe_props = load_my_props(this.pe_plc_nome, this.all_rele_map);
	}

	private String pe_plc_nome = null;

	private HashMap<Integer,ElettroRelay>          all_rele_map = null;		// ready for matches
	private HashMap<Integer,Process>               all_process_map = null;		// indice prelay_id
	private Properties                             exe_props = null;

	/**
	 * The last written value, kept by each instance like all_process_map.
	 */
	private int rele_reg_value = 0;

	public int getOutputRegister() throws Exception {
		log.fine("ModbusExecute getOutputRegister");
		fai_pulizia_telecamere_ifn(Calendar.getInstance());
		return rele_reg_value;
	}

	public void setOutputRegister(
			int                          new_value,
			HashMap<Integer,Integer>     rele_pren_inv_map
	) throws Exception {
		log.fine("ModbusExecute setOutputRegister new_value="+Integer.toBinaryString(new_value)+" vs "+Integer.toBinaryString(rele_reg_value));
		int old_value = rele_reg_value;
		// Only indexes 0 to 15 are examined. first_relay_match picks the relay for each index, and
		// the bit tested comes from that relay's prelay_relay_port, not from do_idx.
		for (int do_idx=0; do_idx<16; do_idx++) {
			ElettroRelay cur_relay = first_relay_match(pe_plc_nome, all_rele_map, do_idx);
			if (cur_relay!=null) {
				int my_bit = 1<<cur_relay.prelay_relay_port;
				log.fine("my_bit="+my_bit);
				// For example, port 2 gives my_bit 4; old 0b0001 and new 0b0101 make is_accendi
				// true. An unchanged bit sets neither flag, so rewriting the same value starts
				// nothing.
				boolean is_accendi = (old_value&my_bit)==0 && (new_value&my_bit)>0;
				boolean is_spegni  = (old_value&my_bit)>0 && (new_value&my_bit)==0;
				log.fine("is_accendi="+is_accendi);
				log.fine("is_spegni="+is_spegni);
				try {
					String cmd_line = exe_props.getProperty("exe_props.Do"+do_idx+".cmd_line", null);
					// Without elettroserver.cmd_allow_01, cmd_line is cleared on a switch-on;
					// switch-offs still destroy processes.
					if (is_accendi && !Cfg.singleton().isProperty("elettroserver.cmd_allow_01")) {
						log.warning("*NOT ALLOWED* execute cmd_line="+cmd_line);
						cmd_line = null;
					}
					// When cmd_reboot_01 is "1", any configured command is replaced by an OS
					// reboot chosen from os.name. This happens after the allow check above.
					String cmd_reboot_01 = exe_props.getProperty("exe_props.Do"+do_idx+".cmd_reboot_01", "0");
					if (cmd_reboot_01.equals("1")) {
						if (System.getProperty("os.name").toLowerCase().indexOf("windows")>-1) {
							cmd_line = "shutdown /r /f /t 10";
						} else {
							// serve sudoers configurato
							cmd_line = "/usr/bin/sudo /usr/sbin/reboot";
						}
					}
					if (cmd_line == null || "".equals(cmd_line)) {
						log.warning("bad cmd_line properites=elettroserver.opzrec.execute.Do"+do_idx+".cmd_line");
					} else {
						if (is_accendi) {
							cmd_line = this.completa_variabili_graffe(cmd_line, cur_relay, rele_pren_inv_map);
							List<String> cmd_tok1 = new ArrayList<String>();
							// Tokens are runs of non-space text or double-quoted spans. For
							// example, prog "a b" c yields prog, "a b" and c, and the loop below
							// strips the quotes so a b stays one argument.
							Matcher toks = Pattern.compile( "([^\"]\\S*|\".+?\")\\s*" ).matcher(cmd_line);
							while (toks.find())
								cmd_tok1.add( toks.group(1) );
							log.info("ModbusExecute execute cmd_tok1="+cmd_tok1);
							String[] cmd_tok2 = new String[cmd_tok1.size()];
							for (int ii=0;ii<cmd_tok1.size(); ii++)
								cmd_tok2[ii] = cmd_tok1.get(ii).replaceAll( "^\"|\"$", "");
							// The tokens are passed directly, with no shell expansion. Output and
							// errors are discarded, so a command that writes much never blocks.
							Process process = new ProcessBuilder(cmd_tok2).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
							// Keyed by prelay_id so the matching switch-off can find and destroy
							// this process.
							this.all_process_map.put(cur_relay.prelay_id, process);
							log.info("put process="+process);
						}
						if (is_spegni) {
							Process process = this.all_process_map.get(cur_relay.prelay_id);
							log.info("retrieve process="+process);
							if (process != null) {
								this.all_process_map.remove(cur_relay.prelay_id);
								process.destroy();
								process.getOutputStream().close();
							}
						}
					}
				} catch (Exception exc) {
					// The failure is rethrown before rele_reg_value is updated, so the next call
					// compares against the old value again.
					log.severe("setOutputRegister failure "+exc);
					throw exc;
				}
			}
		}
		rele_reg_value = new_value;
	}

	public void close_plc() throws Exception {
		// spegni tutto
		this.setOutputRegister(0, null);
	}

	/**
	 * Replaces {cmd.tstamp} with the current time as yyyyMMdd_HHmmss and {cmd.relayid} with
	 * prelay_id. {cmd.prenotaid} becomes the map entry for the relay, or "man" when it has none;
	 * for example, rec_{cmd.relayid} for relay 7 becomes rec_7.
	 */
	private String completa_variabili_graffe(
			String                       cmd,
			ElettroRelay                 cur_relay,
			HashMap<Integer,Integer>     rele_pren_inv_map
	) throws Exception {
		log.fine("completa_variabili_graffe in cmd="+cmd);
		if (cmd.indexOf("{cmd.tstamp}")!=-1)
			cmd = cmd.replaceAll("\\{cmd.tstamp\\}", ""+sdf.format(new Date()));
		if (cmd.indexOf("{cmd.relayid}")!=-1)
			cmd = cmd.replaceAll("\\{cmd.relayid\\}", ""+cur_relay.prelay_id);
		if (cmd.indexOf("{cmd.prenotaid}")!=-1) {
			String ss = "man"; // operazione manuale
			if (rele_pren_inv_map.containsKey(cur_relay.prelay_id))
				ss = ""+rele_pren_inv_map.get(cur_relay.prelay_id);
			cmd = cmd.replaceAll("\\{cmd.prenotaid\\}", ss);
		}
		log.fine("completa_variabili_graffe out cmd="+cmd);
		return cmd;
	}

	public void fai_pulizia_telecamere_ifn(Calendar calNow) {
		String cleanup_dir = Cfg.singleton().getProperty("elettroserver.cleanup.dir");
		if (cleanup_dir==null||cleanup_dir.equals(""))
			return;
		// al massimo una pulizia per giorno del mese
		if (pulizia_last_day == calNow.get(Calendar.DAY_OF_MONTH))
			return;
		pulizia_last_day = calNow.get(Calendar.DAY_OF_MONTH);
		log.info("fai_pulizia_telecamere_ifn "+pulizia_last_day);
		try {
			// The day is recorded before running, and failures are only logged, so a failed run is
			// not retried that day.
			DirectoryCleanerProc.run_cleaner(cleanup_dir,
					Cfg.singleton().intProperty("elettroserver.cleanup.days", 10));
		} catch (Exception exc) {
			log.warning("fai_pulizia_telecamere_ifn "+exc);
		}
	}
	private int pulizia_last_day = -1;
}
