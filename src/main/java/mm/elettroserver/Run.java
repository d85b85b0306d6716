/*
 * Starts the service: it reads the command-line switches, and for -help, -proptpl or -scan it
 * prints the requested output and exits with status 1. Otherwise it loads the configuration file
 * and starts the single BookThread. It then starts the web server on the configured port, with an
 * IOWebApp that wraps that same thread. When the GUI property is set, it also opens the frame and
 * registers it as a listener for both booking status and log messages. main returns after printing
 * the ready message, while the started threads keep the process running.
 */
package mm.elettroserver;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import mm.elettroserver.biz.BookThread;
import mm.elettroserver.drv.ModbusCieh10;
import mm.elettroserver.gui.ElettroFrame;
import mm.elettroserver.gui.GuiLogHandler;
import mm.elettroserver.gui.GuiUtils;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.web.IOWebApp;
import mm.elettroserver.web.WebApp;

public final class Run {

	private static Logger log = Logger.getLogger(Run.class.getName());
	
    public static String ELETTROSERVER_VERSION = "ElettroServer 9.1.0dev";
    /**
     * Built once at class initialisation from ELETTROSERVER_VERSION; the bare version string is
     * what the event-stream request sends as esrv_ver.
     */
    public static String ELETTROSERVER_FULLVERSION = "xPrimo/" + ELETTROSERVER_VERSION;
    public static String ELETTROSERVER_COPYRIGHT = "Copyright (c) 2008-2026 Example Software";
    
    public static String RUN_USAGE = "Sintassi: java [-Dlog] -jar elettroserver.jar [-help] [-conf elettroserver.properties]\n" + 
    									"\n" + 
    									"Opzioni:\n" +
    									"    -help  \t usage\n" +
    									"    -conf  \t indica il file con le opzioni di configurazione\n" +
    									"    -scan  \t trova i controller elettrici\n" +
    									"    -proptpl  \t output modello file di configurazione\n" +
    									"\n" +
    									"Si connette al server web xPrimo e attiva gli interruttori elettrici in base alle prenotazioni\n" +
    									"\n";

	/**
	 * Configuration template printed verbatim by -proptpl; elettroserver.gui.onoff is the key main
	 * checks to decide whether to open the frame.
	 */
	public static String RUN_PROPERTIES = 
			"elettroserver.gui.onoff=off\n" +
			"elettroserver.elettroapi.servername=http://xxx.booking.example\n" + 
			"elettroserver.elettroapi.password=xxx\n" +
			"elettroserver.httpd.port=7305\n" +
			"elettroserver.cache.file=./elettroserver-cache.json\n" +
			"\n";

    public static void main (String args[]) {

        try {
            // -Dlog: detailed logging
            if (System.getProperty("log") != null)
                LogManager.getLogManager().readConfiguration(Run.class.getResourceAsStream("/logging-log.properties"));
            System.out.println("\n" + ELETTROSERVER_FULLVERSION + " - " + ELETTROSERVER_COPYRIGHT + " - http://www.product.example\n");
            
            boolean help = false;
            boolean scan = false;
            boolean proptpl = false;
            String conf_fname = "./elettroserver.properties";
            // Any argument that is not recognised switches on help, so a typo prints the usage
            // instead of starting the service.
            for (int ii= 0;ii<args.length;ii++) {
               if (args[ii].equals("-help")) {
                  help = true;
               } else
               if (args[ii].equals("-scan")) {
                  scan = true;
               } else
               if (args[ii].equals("-proptpl")) {
                  proptpl = true;
               } else
               if (args[ii].equals("-conf")) {
                  // -conf consumes the following argument as the properties file name, so the loop
                  // skips over it.
                  conf_fname = args[++ii];
               } else {
                  help = true;
               }
            }
            
            // The switches are handled in a fixed order: help first, then proptpl, then scan. Each
            // one exits, so only the first one set takes effect.
            if (help) {
               System.out.print(RUN_USAGE + "\n");
               System.exit(1);
            }
            
            if (proptpl) {
               System.out.print(RUN_PROPERTIES + "\n");
               System.exit(1);
            }
            
            if (scan) {
               Map<String,String> macmap = ModbusCieh10.discovery_cie_h10();
               for (String macaddr : macmap.keySet()) {
            	   System.out.println("" + macaddr + " -> " + macmap.get(macaddr));
               }
               System.exit(1);
            }
            
            Cfg cfg = Cfg.singleton();
            // The configuration is loaded before the booking thread starts, so the thread's first
            // pass can read it.
            cfg.init(conf_fname);
            
            System.out.println("- installa servizio i/o");
            // Started before the web server, which is handed the same singleton instance.
            BookThread.theBookThread().start();
            
            int httpd_port = Cfg.getHostIPport();
            System.out.println("- installa server web su http://localhost:" + httpd_port);
			WebApp.startWebApp(httpd_port, new IOWebApp(BookThread.theBookThread()));

            if (cfg.isProperty("elettroserver.gui.onoff")) {
            	
                GuiLogHandler.init_by_logging_properties();

                // Set the look and feel.
                GuiUtils.setNativeLookAndFeel();

                // Create the frame.
                ElettroFrame elettroFrame = new ElettroFrame(BookThread.theBookThread());

                // Show frame.
                elettroFrame.displayFrame();
                
                // Listeners are attached after the frame is shown, so the frame receives status
                // updates and log records from this point on.
                BookThread.theBookThread().addListener(elettroFrame);
                GuiLogHandler.addListener(elettroFrame);
            }
            
            System.out.println("\nPronto\n");
            
        } catch (Exception exc) {
           // Any failure during startup is logged, printed and ends the process with status 1.
           log.log(Level.SEVERE,"failure",exc);
           exc.printStackTrace();
           System.err.println("Exit exc " + exc);
           System.exit(1);
        }
        
    }

}
