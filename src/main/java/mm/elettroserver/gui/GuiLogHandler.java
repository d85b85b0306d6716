/*
 * Forwards each loggable log record to a static list of message listeners as one short text line,
 * prefixed with hour and minute and with a tag for warnings and errors. init_by_logging_properties
 * loads the logging configuration from the classpath. Listeners join through addListener, and all
 * instances share one static list.
 */
package mm.elettroserver.gui;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import mm.elettroserver.uty.MessageListener;

/** GuiLogHandler - passa le righe di messaggio del log ai listener registrati */
public final class GuiLogHandler extends Handler {
	
	@Override
    public void publish(LogRecord record) {
        if (!isLoggable(record))
            return;
        // Example: a SEVERE record at 14:05 with message "x" becomes "14:05 [ERR] x"; other levels
        // get no tag.
        String xx="";
        if(Level.WARNING.equals(record.getLevel()))
        		xx="[WAR] ";
        else if(Level.SEVERE.equals(record.getLevel()))
    			xx="[ERR] ";
        String hh_mm;
        synchronized(sdf) { // one formatter for every thread that logs
        	hh_mm=sdf.format(new Date(record.getMillis()));
        }
        alertListener(hh_mm+" "+xx+record.getMessage());
    }
	private static SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
		// Replaces the shared static list, so closing any instance drops every registered
		// listener.
		mlist=new ArrayList<MessageListener>();
	}
    
	/** init by logging.properties */
	public static void init_by_logging_properties() {
		try {
			InputStream is=GuiLogHandler.class.getResourceAsStream("/logging-gui.properties"); // path absolute (inizi per /) a partire da root
		    final LogManager manager = LogManager.getLogManager();
			if (System.getProperty("log") != null) // -Dlog: the detailed levels read at start stay
				manager.updateConfiguration(is, key -> (old_value, new_value) -> old_value == null || key.equals("handlers") ? new_value : old_value);
			else
				manager.readConfiguration(is);
			is.close();
		} catch(Exception exc) {
		    exc.printStackTrace();
		}
	}
	
	// addListener
	private static ArrayList<MessageListener> mlist=new ArrayList<MessageListener>(); 
	public static void addListener(MessageListener messageListener) {
		mlist.add(messageListener);
	}
	// invoca i listener
	public static void alertListener(String text) {
		// Called from publish on the logging thread; each listener receives message type 1.
		for(MessageListener messageListener:mlist)
			messageListener.manageMessage(1,text);
	}
	
}
