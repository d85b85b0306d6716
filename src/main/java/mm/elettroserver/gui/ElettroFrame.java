/*
 * Builds the main Swing window of the server: a button bar, a Log tab showing recent log lines, a
 * Console tab that renders pages of the local HTTP server, and an info label. When the system tray
 * is available an icon is added there and the window starts hidden, toggled by clicking the icon;
 * otherwise displayFrame shows it and closing only minimizes it. Log lines arrive through
 * manageMessage into a fixed ring buffer, and the buttons dispatch through actionPerformed. Only
 * the Esci button, after confirmation, ends the process.
 */
package mm.elettroserver.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import mm.elettroserver.Run;
import mm.elettroserver.biz.BookThread;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.uty.MessageListener;

/** ElettroFrame GUI */
public final class ElettroFrame extends JFrame implements ActionListener,MessageListener,HyperlinkListener {
	private static Logger log=Logger.getLogger(ElettroFrame.class.getName()); 
	
	/**
	 * Set after build, so it is still null during construction; only actionPerformed uses it, for
	 * the Wakeup button.
	 */
	BookThread bookThread;
	
	public ElettroFrame(BookThread bookThread) throws Exception {
		build();
		setLocationRelativeTo(null);
		this.bookThread=bookThread;
	}
  
	/**
	 * True once a tray icon was added; it decides whether closing hides the window and whether
	 * displayFrame shows it.
	 */
	private boolean hasTraybar=false;
	
	JButton jButtonEsci;
	JButton jButtonWakeup;
	JButton jButtonPrimo;
	JButton jButton_autoexec;
	
	JTextArea jTextLog;
	JEditorPane htmlPane;
	
	private void build() throws Exception {
		setTitle(Run.ELETTROSERVER_FULLVERSION);
		// Closing must never end the process here; the window listener below turns a close into
		// hide or minimize.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(new ImageIcon(getClass().getClassLoader().getResource("res/elettroserver.png")).getImage());
		// Main Panel
		JPanel jPanelMain=this.buildFrame();
        
        add(jPanelMain);
        pack();
        
        // Runs after pack so the window already has its size before the tray setup may hide it.
        hasTraybar=this.addTray_ifn();
        
        addWindowListener(new WindowAdapter() {
	          public void windowClosing(WindowEvent evt) {
		    		  if(hasTraybar)
		    			  setVisible(false);
		    		  else
		    		  		setExtendedState(JFrame.ICONIFIED);
	          }});
	} 
  
	/** return false se non ha dentro tray bar */
	private boolean addTray_ifn() throws Exception {
		// Returns false with no side effects when the platform has no tray; on success the window
		// is hidden, so it appears only through the icon.
		if(!SystemTray.isSupported())
			return false;
		SystemTray systemTray=SystemTray.getSystemTray();
		TrayIcon trayIcon=new TrayIcon(new ImageIcon(getClass().getClassLoader().getResource("res/elettroserver.png")).getImage(),Run.ELETTROSERVER_FULLVERSION);
		// Each click flips visibility, so the icon works as a show/hide toggle.
		trayIcon.addMouseListener(new MouseAdapter() {
	          public void mouseClicked(MouseEvent evt) {
              if(isVisible())
            	  	setVisible(false);
              else
            	  	setVisible(true);
	          }});
		systemTray.add(trayIcon);
		this.setVisible(false);
		return true;
	}

	/** buildFrame=pannello frame */ 
	private JPanel buildFrame() {
		JPanel jPanel=new JPanel();
		jPanel.setLayout(new BorderLayout());
		// bottone alto
		jPanel.add(this.buildButtonBar(),BorderLayout.NORTH);
		// pane centrale
		JTabbedPane jTabbedPane=new JTabbedPane(JTabbedPane.TOP);
	    jTabbedPane.addTab("Log", this.buildLogs());
	    jTabbedPane.addTab("Console",this.buildConsole());
	    jPanel.add(jTabbedPane,BorderLayout.CENTER);
	    jPanel.add(this.buildInfos(),BorderLayout.SOUTH);
	    // add change
	    jTabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				try {
			  		int httpd_port=Cfg.getHostIPport();
				    String localurl="http://localhost:"+httpd_port+"/";
				    log.info("localurl="+localurl);
			    		htmlPane.setPage(localurl);
				} catch(Exception exc) {
					log.log(Level.SEVERE,"exception",exc);
				}				
			}});
        // return panel
        return jPanel;
	}
	
	/** buildButtonBar=button superiori */
	private JPanel buildButtonBar() {
		JPanel jPanel=new JPanel();
		// button wakeup
        jButtonWakeup=new JButton("Wakeup");
        jButtonWakeup.addActionListener(this);
        jPanel.add(jButtonWakeup);
        // button open primo server
        jButtonPrimo=new JButton(Cfg.singleton().getUrlbase_servername());
        jButtonPrimo.addActionListener(this);          
        jPanel.add(jButtonPrimo);
        // button autoexec
        jButton_autoexec=new JButton("Autoexec");
        jButton_autoexec.addActionListener(this);
        jPanel.add(jButton_autoexec);
        // aggiunge un button "Esci"
        jButtonEsci=new JButton("Esci");
        jButtonEsci.addActionListener(this);
        jPanel.add(jButtonEsci);
        return jPanel;
	}

	/** build pane logs */
	private JPanel buildLogs() {
		JPanel jPanel=new JPanel();
		jPanel.setLayout(new BorderLayout());
	    jTextLog=new JTextArea(11,40);
	    jTextLog.setEditable(false);
	    jTextLog.setText("Ready");
	    JScrollPane jScrollPane=new JScrollPane(jTextLog);
	    jPanel.add(jScrollPane,BorderLayout.CENTER);
	    return jPanel;
	}
	
	/** build pane console/browser */
	private JPanel buildConsole() {
		JPanel jPanel=new JPanel();
		jPanel.setLayout(new BorderLayout());
		// Shows a placeholder until the first tab change loads the local page; links are handled
		// by hyperlinkUpdate.
		htmlPane=new JEditorPane("text/html", "(Loading...)");
		htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
	    JScrollPane jScrollPane=new JScrollPane(htmlPane);
	    jPanel.add(jScrollPane,BorderLayout.CENTER);
	    return jPanel;
	}
	
	/** build pane infos */
	private JPanel buildInfos() {
		JPanel jPanel=new JPanel();
	    jPanel.add(new JLabel("<html>Si collega al server web Acme e attiva gli interruttori elettrici in base alle prenotazioni<br/>"+Run.ELETTROSERVER_FULLVERSION+" "+Run.ELETTROSERVER_COPYRIGHT+" <u>www.acme.example</u>"));
		return jPanel;
	}

	/** build pane usage */
	private JPanel buildUsage() {
		JPanel jPanel=new JPanel();
		jPanel.setLayout(new BorderLayout());
		JTextArea jTextUsage=new JTextArea(11,40);
	    jTextUsage.setEditable(false);
	    jTextUsage.setText(Run.RUN_USAGE);
	    JScrollPane jScrollPane=new JScrollPane(jTextUsage);
	    jPanel.add(jScrollPane,BorderLayout.CENTER);
	    return jPanel;
	}
	
	/** BottomBar info */
	@SuppressWarnings("unused")
	private JPanel buildBottomBar() throws Exception {
		JPanel jPanel=new JPanel();
		jPanel.add(new JLabel(Run.ELETTROSERVER_FULLVERSION));
		jPanel.add(new JLabel(" | web console: "));
		String localurl="http://localhost:"+Cfg.singleton().getHostIPport()+"/help";
		jPanel.add(new JLabel(localurl));
		jPanel.add(new JLabel(" | configurazione: "));
		jPanel.add(new JLabel(Cfg.singleton().elettroserver_cfg_filename));
		return jPanel;
	}
	
	/** display frame */
	public void displayFrame() {
		// With a tray icon the window stays hidden until the icon is clicked.
		if(!hasTraybar)
			this.setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			if (evt.getSource().equals(jButtonEsci))
				ask_quit_esrv();
			else if (evt.getSource().equals(jButtonPrimo)) {
				String primo_url=Cfg.singleton().getUrlbase_servername();
				Desktop.getDesktop().browse(new URI(primo_url));
			} else if (evt.getSource().equals(jButtonWakeup))
				bookThread.wakeup_proc();
			else if (evt.getSource().equals(jButton_autoexec))
				this.run_autoexec();
		} catch (Exception exc) {
			GuiUtils.showException(this,exc);
		}
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent evt) {
        try {
	    		// Only clicks are followed, not hover events, and the target loads in the same
	    		// pane rather than in an external browser.
	    		if(evt.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
	    			String localurl=evt.getURL().toString();
	    			log.info("localurl="+localurl);
	    			htmlPane.setPage(localurl);
	    		}
		    } catch (Exception exc) {
			    GuiUtils.showException(this,exc);
		    }
	}
	
	@Override
	public synchronized void manageMessage(int msgtype,String msg) {
		try {
			mbuf[mend]=msg;
			mend=(mend+1)%mbuf.length;
			if(mfirst==mend)
				mfirst=(mfirst+1)%mbuf.length;
			StringBuffer sb=new StringBuffer();
			for(int ii=mfirst;ii!=mend;ii=(ii+1)%mbuf.length)
				sb.append(mbuf[ii]+"\n");
			jTextLog.setText(sb.toString());
		} catch(Exception exc) {
			System.err.println("ElettroFrame failure "+exc);
		}
	}
	/**
	 * Fixed capacity of 39 slots; one always stays unused so that a full buffer can be told apart
	 * from an empty one.
	 */
	private String mbuf[]=new String[39];
	private int mfirst=0,mend=0;
	
	/** ask_quit_esrv */
	private void ask_quit_esrv() {
		// System.exit runs only on Yes; No or dismissing the dialog leaves the server running.
		if(JOptionPane.showConfirmDialog(this,"<html>Sei sicuro di chiudere l'applicazione?<br/><br/>I circuiti elettrici non verrano piu' aggiornati...", 
				"Esci",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)					
			System.exit(0);
	}

	/** run autoexec */
	public void run_autoexec() {
		try {
			// The AppData variable decides availability; without it the thrown exception is only
			// logged, never shown to the user.
			String appdata=System.getenv("AppData");
			if(appdata==null)
				throw new Exception("Funzione disponibile con Windows 10");
			// Opens the Windows Startup folder in the file manager, where a shortcut makes a
			// program start at login.
			File dbp=new File(appdata+"\\Microsoft\\Windows\\Start Menu\\Programs\\startup").getCanonicalFile();
			log.info("open "+dbp);
			Desktop.getDesktop().open(dbp);
		} catch(Exception exc) {
			log.log(Level.SEVERE,"failure",exc);
		}								
	}
}
