package net.belvador.hermes.ui.awt;

import java.awt.Canvas;

/**
 * Progress bar of the updater window.
 */
public class ProgressBar extends Canvas {

	/** Version UID for serialization. */
	private static final long serialVersionUID = 3619435254781023517L;
}
