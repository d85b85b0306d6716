/*
 * Controls one GPIO output line through the Linux sysfs files under /sys/class/gpio. pin_init
 * exports the pin and sets its direction, pin_write writes its value file, and pin_close unexports
 * it, so calls must follow init, write, close order. Every method returns at once while IS_DEV is
 * true, and all methods are synchronized on the instance.
 */
package mm.elettroserver.drv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public final class Gpio_fs_pin {

	private static Logger log = Logger.getLogger(Gpio_fs_pin.class.getName());

	// per vedere pinout -- gpioinfo
	//		sudo /usr/bin/gpioinfo
	//       line  32:	unnamed         "ph.00"       output  active-high [used]
	//       line  33:	unnamed         "ph.01"       output  active-high [used]
	// per configurare -- gpioset
	//		sudo /usr/bin/gpioset -l 0 32=0   # spegni pin 32
	//		sudo /usr/bin/gpioset -l 0 33=1   # accendi pin 33
	//       gpiochip0 32=0 [myproc]
	// per leggere -- gpioget
	//       /usr/bin/gpioget -l 0 32

	// per dev spegni tutto il pin_write
	private static boolean IS_DEV = false;

	public Gpio_fs_pin(int pin_id) {
		this.pin_id = pin_id;
	}

	private int pin_id = 0; // id of pin

	/**
	 * A high_01 of 1 writes "high" to direction, which makes the line an output starting at 1; any
	 * other value writes "out", which starts it low.
	 */
	public synchronized void pin_init(int high_01) throws Exception {
		if (IS_DEV) return;
		File gpio_dir = new File(String.format("/sys/class/gpio/gpio%d/", pin_id));
		// A pin whose directory already exists is unexported first, because the kernel rejects
		// exporting an exported pin.
		if (gpio_dir.exists())
			this.pin_close();
		// each file is closed even when the kernel rejects the write
		try (OutputStream out = new FileOutputStream("/sys/class/gpio/export")) {
			String ss = String.format("%d", pin_id);
			log.fine("pin_init["+pin_id+"] "+ss);
	        byte[] buf = ss.getBytes("US-ASCII");
	        out.write(buf);
		}
		try (OutputStream dir_out = new FileOutputStream(String.format("/sys/class/gpio/gpio%d/direction", pin_id))) {
			String dir_text = "out";
			if (high_01 == 1)
				dir_text = "high";
			log.fine("pin_init["+pin_id+"] "+dir_text);
	        byte[] dir_buf = dir_text.getBytes("US-ASCII");
	        dir_out.write(dir_buf);
		}
	}

	public synchronized void pin_write(int value_01) throws Exception {
		if (IS_DEV) return;
		String gpio_fn = String.format("/sys/class/gpio/gpio%d/value", pin_id);
		try (OutputStream out = new FileOutputStream(gpio_fn)) {
			// The value is written as decimal text, so 1 becomes the single byte "1" (0x31), which is
			// what the log line below prints as buf[0]=49.
			String ss = String.format("%d", value_01);
			log.fine("pin_write["+pin_id+"] "+ss+" to "+gpio_fn);
	        byte[] buf = ss.getBytes("US-ASCII");
			log.fine("pin_write["+pin_id+"] "+buf[0]+" len="+buf.length);
	        out.write(buf);
		}
	}

	public synchronized void pin_close() throws Exception {
		if (IS_DEV) return;
		try (OutputStream out = new FileOutputStream("/sys/class/gpio/unexport")) {
			String ss = String.format("%d", pin_id);
			log.fine("pin_close["+pin_id+"] "+ss);
	        byte[] buf = ss.getBytes("US-ASCII");
	        out.write(buf);
		}
	}
}
