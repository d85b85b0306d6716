/*
 * Small Swing helpers for the window: the platform look and feel, and an error dialog.
 */
package mm.elettroserver.gui;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class GuiUtils {
	private static Logger log=Logger.getLogger(GuiUtils.class.getName());

	/** look and feel del sistema operativo */
	public static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception exc) {
			log.log(Level.WARNING,"setNativeLookAndFeel failure",exc);
		}
	}

	/** mostra l'errore in una finestra di dialogo */
	public static void showException(Component parent,Exception exc) {
		log.log(Level.SEVERE,"failure",exc);
		JOptionPane.showMessageDialog(parent,""+exc,"Errore",JOptionPane.ERROR_MESSAGE);
	}
}
