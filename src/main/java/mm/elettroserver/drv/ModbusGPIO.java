package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.logging.Logger;

public class ModbusGPIO extends ModbusInterface {

	private static Logger log = Logger.getLogger(ModbusGPIO.class.getName());

	public ModbusGPIO(
			String   pe_plc_nome        // nome plc su db
	)
	throws Exception {
		log.info("new ModbusGPIO "+pe_plc_nome);
		// GPIO MODE
		// alzare i permessi
		// sudo groupadd -f -r gpio
		// sudo usermod -a -G gpio [user]
		// creare file
		// sudo vi /etc/udev/rules.d/99-gpio.rules
	    // standard header
	    // SUBSYSTEM=="gpio*", PROGRAM="/bin/sh -c 'chown -R root:gpio /sys/class/gpio && chmod -R 770 /sys/class/gpio; chown -R root:gpio /sys/devices/platform/leds-gpio/leds && chmod -R 770 /sys/devices/platform/leds-gpio/leds'"
		// verfica stato leds
		// cat /sys/class/gpio/gpio14/value
		// per vedere pinout
		//		/usr/bin/gpioinfo
		// per leggere e impostare
		//		/usr/bin/gpioget -l 0 14
		//		/usr/bin/gpioset -l 0 14=1	# imposta out active-high e valore a 1
		rele1 = new Gpio_cmd_pin(26);
		// pin_init does nothing for Gpio_cmd_pin; the real starting state comes from the first
		// setOutputRegister.
		rele1.pin_init(1);
		rele2 = new Gpio_cmd_pin(20);
		rele2.pin_init(1);
		rele3 = new Gpio_cmd_pin(21);
		rele3.pin_init(1);
	}

	private Gpio_cmd_pin rele1 = null; // primo rele
	private Gpio_cmd_pin rele2 = null; // secondo rele
	private Gpio_cmd_pin rele3 = null; // terzo rele

	/**
	 * Static and shared by all instances, while is_init belongs to each instance, so a new
	 * instance also writes all three pins on its first call.
	 */
	private static int static_reg_value = 0;
	private boolean is_init = true;

	public int getOutputRegister() throws Exception {
		log.fine("ModbusGPIO getOutputRegister");
		return static_reg_value;
	}

	public void setOutputRegister(
			int                          new_value, // codice bit scritto
			HashMap<Integer,Integer>     rele_pren_inv_map
	) throws Exception {
		log.fine("ModbusGPIO setOutputRegister new_value="+Integer.toBinaryString(new_value)+" vs "+Integer.toBinaryString(static_reg_value));
		// For example, after init, going from 0b001 to 0b110 writes 0 to rele1 and 1 to rele2 and
		// rele3.
		if ((new_value&1)>0) {
			if (is_init) {
				rele1.pin_write(1); // accendi
			} else {
				if ((static_reg_value&1)<=0)
					rele1.pin_write(1); // accendi
			}
		}
		else {
			if (is_init) {
				rele1.pin_write(0); // spegni
			} else {
				if ((static_reg_value&1)>0)
					rele1.pin_write(0); // spegni
			}
		}
		if ((new_value&2)>0) {
			if (is_init) {
				rele2.pin_write(1); // accendi
			} else {
				if ((static_reg_value&2)<=0)
					rele2.pin_write(1); // accendi
			}
		}
		else {
			if (is_init) {
				rele2.pin_write(0); // spegni
			} else {
				if ((static_reg_value&2)>0)
					rele2.pin_write(0); // spegni
			}
		}

		if ((new_value&4)>0) {
			if (is_init) {
				rele3.pin_write(1); // accendi
			} else {
				if ((static_reg_value&4)<=0)
					rele3.pin_write(1); // accendi
			}
		}
		else {
			if (is_init) {
				rele3.pin_write(0); // spegni
			} else {
				if ((static_reg_value&4)>0)
					rele3.pin_write(0); // spegni
			}
		}

		// Bits above 2 drive nothing and only trigger this warning, yet they are still stored, so
		// getOutputRegister can return values above 7.
		if (new_value > 7)
		    log.warning("rele out of range, max 3");

		// ora setta valore
		is_init = false;
		// Reached only after all three writes succeed; a throwing pin_write leaves is_init and the
		// stored value unchanged, so the next call rewrites every pin.
		static_reg_value = new_value;
	}

	public void close_plc() throws Exception {
		// Gpio_cmd_pin.pin_close is empty, so closing leaves each line in its last state.
		rele3.pin_close();
		rele2.pin_close();
		rele1.pin_close();
	}
}
