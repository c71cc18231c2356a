package com.raldemex.swing;

import com.raldemex.util.Logger;

import javax.swing.UIManager;

/**
 * Swing helpers shared by the GUIs.
 */
public final class SwingUtils
{
	private static final Logger LOGGER = Logger.getLogger(SwingUtils.class);

	private SwingUtils()
	{
	}

	/**
	 * Set the look and feel used by the GUIs: the platform's own. If it cannot be set the
	 * Swing default stays, with a warning.
	 */
	public static void setRaldemexLookAndFeel()
	{
		try
		{
			// Call this before creating any component, since components built earlier keep the
			// look they were created with.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			LOGGER.warn("SwingUtils.setRaldemexLookAndFeel() - could not set the look and feel: " + e.getMessage());
		}
	}
}
