/*
 * Shows connection state as a centred, opaque label: a pale green background with the connected
 * text, or a pale red one with the disconnected text, both read through MainFrame.getResources().
 */
package com.raldemex.services.scenario.gui;

import java.awt.Color;

import javax.swing.JLabel;

public class ConnectionStatusLabel extends JLabel
{
	private static final Color COLOR_NOT_CONNECTED = new Color(255, 150, 150);
	private static final Color COLOR_CONNECTED = new Color(200, 222, 200);
	private static final String connectedText = MainFrame.getResources().getString("ConnectionStatusLabel.connectedText");
	private String notConnectedText = MainFrame.getResources().getString("ConnectionStatusLabel.disconnectedText");
	
	public ConnectionStatusLabel()
	{
		super();
		// Needed for the background colours chosen in setConnected to be painted, since a JLabel
		// is transparent by default.
		setOpaque(true);
		setHorizontalAlignment(javax.swing.JLabel.CENTER);
		setConnected(false);
	}
	public void setConnected(boolean connected)
	{
		if (connected)
		{
			setBackground(COLOR_CONNECTED);
			setText(connectedText);
		}
		else
		{
			setBackground(COLOR_NOT_CONNECTED);
			setText(notConnectedText);
		}
		setHorizontalTextPosition(JLabel.CENTER);
		setVerticalTextPosition(JLabel.CENTER);
	}

}
