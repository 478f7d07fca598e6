package net.belvador.hermes.ui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;

import net.belvador.hermes.HermesUpdater;
import net.belvador.hermes.error.ErrorHandler;

/**
 * Updater extension for tray icon.
 */
public class UpdaterTrayUI extends HermesUpdater {

	/** The tray icon to display messages. */
	private TrayIcon trayIcon;
	/** Bundle to resources from. */
	private ResourceBundle bundle;
	
	
	/** Switch whether to use tray icon or not. */
	private boolean useTrayIcon = true;
	/** Flip to remove tray icon on click after update. */
	private boolean removeTrayIconOnClick = false;
	
	
	
	/**
	 * Create updater and initialize tray icon.
	 */
	public UpdaterTrayUI(File rootFolder) {
		super(rootFolder);
		bundle = createBundle();
		trayIcon = createTrayIcon();
	}
	
	
	
	protected ResourceBundle createBundle() {
		return PropertyResourceBundle.getBundle("net.belvador.hermes.ui.res.updater",
				Locale.getDefault());
	}
	
	/**
	 * Create tray icon, to display updating events.
	 * 
	 * @return tray icon
	 */
	protected TrayIcon createTrayIcon() {
		TrayIcon trayIcon = null;
		
		if(SystemTray.isSupported()) {
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Image image = toolkit.getImage(UpdaterTrayUI.class.getResource("tray-icon-update.gif"));
			final String tooltip = getResource("updater.tray.tooltip");
			final PopupMenu popup = null;
			
			// Create a trayIcon
			trayIcon = new TrayIcon(image, tooltip, popup);
			trayIcon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(removeTrayIconOnClick) {
						setTrayIconVisible(false);
					}
				}
			});
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if(removeTrayIconOnClick) {
						setTrayIconVisible(false);
					}
				}
			});
		}
		
		return trayIcon;
	}
	
	
	
	/**
	 * Reads the resource specified by the provided key from the current bundle.
	 * 
	 * @param key name of the property inside the bundle
	 * 
	 * @return the contents of the specified property
	 * 
	 * @see ResourceBundle#getString(String)
	 */
	public String getResource(final String key) {
		if(key == null) {
			throw new IllegalArgumentException("invalid key");
		}
		if(bundle == null) {
			throw new IllegalStateException("no bundle loaded");
		}
		return bundle.getString(key);
	}
	
	@Override
	protected void onUpdateStart(ErrorHandler errorHandler) {
		super.onUpdateStart(errorHandler);
		
		if(useTrayIcon && trayIcon != null) {
			setTrayIconVisible(true);
			displayTrayMessage("updater.tray.messages.start.caption", 
					"updater.tray.messages.start.text",
					TrayIcon.MessageType.INFO);
		}
	}
	
	@Override
	protected void onUpdateEnd(ErrorHandler errorHandler) {
		super.onUpdateEnd(errorHandler);
		
		if(useTrayIcon && trayIcon != null) {
			removeTrayIconOnClick = true;
			displayTrayMessage("updater.tray.messages.end.caption", 
					"updater.tray.messages.end.text",
					TrayIcon.MessageType.INFO);
		}
	}
	
	
	
	/**
	 * Display message of the tray icon if used.
	 * 
	 * <p>If the value of a message is empty null is used instead.
	 * 
	 * @param captionKey
	 * @param textKey
	 * @param messageType
	 */
	public void displayTrayMessage(final String captionKey, 
			final String textKey, 
			final TrayIcon.MessageType messageType) {
		
		if(useTrayIcon && trayIcon != null) {
			String caption = getResource(captionKey);
			if("".equals(caption)) {
				caption = null;
			}
			String text = getResource(textKey);
			if("".equals(text)) {
				text = null;
			}
			trayIcon.displayMessage(caption, text, messageType);
		}
	}
	
	/**
	 * Display / hide tray icon.
	 * 
	 * @param visible
	 */
	public void setTrayIconVisible(final boolean visible) {
		if(useTrayIcon && trayIcon != null) {
			if(visible) {
				for(TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
					if(icon == trayIcon) {
						return; // icon found
					}
				}
				try {
					SystemTray.getSystemTray().add(trayIcon);
				} catch (AWTException e) {
					getLogger().log(Level.SEVERE, "Failed to add tray icon", e);
				}
			} else {
				SystemTray.getSystemTray().remove(trayIcon);
			}
		}
	}
	
	
	
	// ---------------------------------------------------------------
	// Getters / Setters
	// ---------------------------------------------------------------
	
	/**
	 * Getter for trayIcon.
	 *
	 * @return the trayIcon
	 */
	public TrayIcon getTrayIcon() {
		return trayIcon;
	}

	/**
	 * Getter for useTrayIcon.
	 *
	 * @return the useTrayIcon
	 */
	public boolean isUseTrayIcon() {
		return useTrayIcon;
	}

	/**
	 * Setter for useTrayIcon.
	 *
	 * @param useTrayIcon the useTrayIcon to set
	 */
	public void setUseTrayIcon(boolean useTrayIcon) {
		this.useTrayIcon = useTrayIcon;
	}
}
