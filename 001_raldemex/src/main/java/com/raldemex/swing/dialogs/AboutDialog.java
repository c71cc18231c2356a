package com.raldemex.swing.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog showing a program's title, version and build.
 */
public class AboutDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param owner the frame the dialog is centred on
	 * @param build the build label
	 * @param title the program title
	 * @param version the program version
	 */
	public AboutDialog(Frame owner, String build, String title, String version)
	{
		// Modal, so showDialog blocks until OK hides the dialog.
		super(owner, "About " + title, true);

		// One column with as many rows as labels, 4 pixels between rows.
		JPanel text = new JPanel(new GridLayout(0, 1, 0, 4));
		text.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
		text.add(new JLabel(title));
		text.add(new JLabel("Version: " + version));
		text.add(new JLabel("Build: " + build));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Hides rather than disposes, so the same dialog can be shown again; dispose it to
				// free its window.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		// Sized once here after every label is added; the dialog cannot be resized later.
		pack();
	}

	/**
	 * Show the dialog centred on its owner; returns when it is closed.
	 */
	public void showDialog()
	{
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
