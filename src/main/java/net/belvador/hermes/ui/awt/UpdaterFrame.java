package net.belvador.hermes.ui.awt;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.util.ResourceBundle;

/**
 * Base class to display updater process.
 */
public class UpdaterFrame extends Frame {

	/** Version UID for serialization. */
	private static final long serialVersionUID = -4117750262767885390L;
	
	
	/** Progress bar to display overall progress. */
	private ProgressBar globalProgressBar;
	/** Progress bar to display section specific progress. */
	private ProgressBar sectionProgressBar;
	
	/** Text for the overall progress. */
	private Label globalLabel;
	/** Text for the section specific progress. */
	private Label sectionLabel;

	
	/** Cancel current process. */
	private Button cancelButton;
	/** Hide window. */
	private Button hideButton;
	
	
	/**
	 * Initialize ui elements and their main settings.
	 * 
	 * @param bundle resource bundle of texts to display
	 */
	public UpdaterFrame(final ResourceBundle bundle) {
		super();
		
		setTitle(bundle.getString("updater.window.title"));
		// set window icon
		final Image icon = Toolkit.getDefaultToolkit().getImage(UpdaterFrame.class.getResource("icon-update.gif"));
		setIconImage(icon);
		
		
		// initialize progress bars
		globalProgressBar = new ProgressBar();
		globalProgressBar.setSize(200, 20);
		sectionProgressBar = new ProgressBar();
		sectionProgressBar.setSize(200, 20);
		
		globalLabel = new Label();
		globalLabel.setAlignment(Label.LEFT);
		sectionLabel = new Label();
		sectionLabel.setAlignment(Label.LEFT);
		
		cancelButton = new Button(bundle.getString("updater.window.cancel"));
		hideButton = new Button(bundle.getString("updater.window.hide"));
	}
	
	
	
	/**
	 * Getter for globalProgressBar.
	 *
	 * @return the globalProgressBar
	 */
	public ProgressBar getGlobalProgressBar() {
		return globalProgressBar;
	}
	
	
	/**
	 * Getter for sectionProgressBar.
	 *
	 * @return the sectionProgressBar
	 */
	public ProgressBar getSectionProgressBar() {
		return sectionProgressBar;
	}
	
	
	/**
	 * Getter for globalLabel.
	 *
	 * @return the globalLabel
	 */
	public Label getGlobalLabel() {
		return globalLabel;
	}
	
	
	/**
	 * Getter for sectionLabel.
	 *
	 * @return the sectionLabel
	 */
	public Label getSectionLabel() {
		return sectionLabel;
	}
	
	
	/**
	 * Getter for cancelButton.
	 *
	 * @return the cancelButton
	 */
	public Button getCancelButton() {
		return cancelButton;
	}
	
	
	/**
	 * Getter for hideButton.
	 *
	 * @return the hideButton
	 */
	public Button getHideButton() {
		return hideButton;
	}
}
