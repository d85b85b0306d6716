/*
 * Drives one GPIO output line by running gpioset through sudo on each write, or only logs the
 * command when elettroserver.dev_mode_01 is set. pin_init and pin_close do nothing.
 */
package mm.elettroserver.drv;

import java.util.logging.Logger;

import mm.elettroserver.uty.Cfg;

public final class Gpio_cmd_pin {

	private static Logger log = Logger.getLogger(Gpio_cmd_pin.class.getName());

	public Gpio_cmd_pin(int pin_id) {
		this.pin_id = pin_id;
	}

	private int pin_id = 0; // id of pin

	public synchronized void pin_init(int high_01) throws Exception {
		;
	}

	public synchronized void pin_write(int value_01) throws Exception {
		String cmd = String.format("/usr/bin/sudo /usr/bin/gpioset -l 0 %d=%d", pin_id, value_01);
		if (Cfg.singleton().isProperty("elettroserver.dev_mode_01")) {
			log.warning("*SIMULATE* pin_write run cmd="+cmd);
		} else {
			Process pid = java.lang.Runtime.getRuntime().exec(cmd);
			// Blocks until the command exits; a non-zero exit code is only logged, never thrown.
			int excode = pid.waitFor();
			if (excode != 0) {
				log.warning("pin_write run cmd="+cmd+" excode="+excode);
			}
		}
	}

	public synchronized void pin_close() throws Exception {
		;
	}
}
