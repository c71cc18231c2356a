/*
 * Shows the selected scenario definition's name, description, and input and output parameters with
 * their types, plus buttons to open the create dialog and to delete every instance. setScenario is
 * the entry point: it replaces the shared scenario field, sets the buttons' enabled state and
 * tooltips, then calls refresh to rebuild the parameter labels. Both button handlers read the
 * scenario field at the moment of the press, so they act on whatever scenario was set last.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.ParameterTypeEnum;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Shows scenario parameters, outputs and buttons for creating new instances for the selected scenario.  
 */
public class ScenarioPanel extends JPanel 
{
	/**
	 * The definition currently displayed. It is null until setScenario is first called, and it is
	 * read by refresh and by both button handlers.
	 */
	private IScenarioDefinition scenario;

	/**
	 * The owning frame, which supplies the create/edit dialog and the current user when the create
	 * button is pressed.
	 */
	private MainFrame frame;

	private JLabel scenarioNameValueLabel = new JLabel();
	private JLabel scenarioDescriptionValueLabel = new JLabel("");

	private JPanel scenarioInputsPanel = new JPanel();
	private JPanel scenarioOutputsPanel = new JPanel();

	private JButton deleteAllButton = new JButton(MainFrame.getResources().getString("ScenarioPanel.deleteAllInstancesButton"));

	private JButton createButton = new JButton();

	/**
	 * Calls delete on each instance returned by scenario.getInstances(). It is reached only
	 * through the delete-all button, which is enabled only after a non-null scenario whose id does
	 * not start with "DV_" is set, so scenario is non-null here.
	 */
	private void deleteAllInstances()
	{
		List<IScenarioInstance> instances = scenario.getInstances();
		
		for (IScenarioInstance instance : instances)
		{
			instance.delete();
		}
	}

	/**
	 * Builds the fixed layout once. A white scroll pane in the centre holds the scenario details,
	 * and a light-grey button row sits at the bottom. The parameter panels start empty and are
	 * filled by refresh.
	 */
	public ScenarioPanel(MainFrame frame)
	{
		this.frame = frame;
		this.setLayout(new BorderLayout());
		
		JPanel mainPanel = new JPanel();
		JScrollPane mainScrollPane = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// "Center" and "South" are the string values of BorderLayout.CENTER and
		// BorderLayout.SOUTH.
		this.add("Center", mainScrollPane);
		
		JPanel buttonsPanel = new JPanel();
		this.add("South", buttonsPanel);
		
		
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setOpaque(true);
		mainPanel.setBackground(Color.white);

		JLabel scenarioNameLegendLabel = new JLabel();
		scenarioNameLegendLabel.setText(MainFrame.getResources().getString("ScenarioPanel.displayNameLabel"));
		scenarioNameLegendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		JLabel scenarioDescriptionLegendLabel = new JLabel();
		scenarioDescriptionLegendLabel.setText(MainFrame.getResources().getString("ScenarioPanel.descriptionLabel"));
		scenarioDescriptionLegendLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		scenarioDescriptionValueLabel.setBackground(Color.white);

		scenarioInputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("ScenarioPanel.inputsTitledBorder")));
		scenarioInputsPanel.setLayout(new GridBagLayout());
		scenarioInputsPanel.setOpaque(false);

		scenarioOutputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("ScenarioPanel.outputsTitledBorder")));
		scenarioOutputsPanel.setLayout(new GridBagLayout());
		scenarioOutputsPanel.setOpaque(false);

		createButton = new JButton();
		createButton.setText(MainFrame.getResources().getString("ScenarioPanel.newInstanceButtonLabel"));

		createButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				handle_CreateButtonPressed();
			}
		});
		
		deleteAllButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteAllInstances();
			}
		});
		// Stays disabled until setScenario receives a scenario whose id does not start with "DV_".
		deleteAllButton.setEnabled(false);
		
		buttonsPanel.setLayout(new GridBagLayout());
		buttonsPanel.setOpaque(true);
		buttonsPanel.setBackground(new Color(250, 250, 250));
		
		// The create cell has weightx 1.0 and the delete-all cell has 0, so all spare width goes
		// to the create cell. Because both cells are anchored SOUTHEAST, the two buttons sit
		// together at the right edge.
		buttonsPanel.add(createButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
		                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
		                new Insets(5, 0, 5, 5), 0, 0));
		
		
		buttonsPanel.add(deleteAllButton, new GridBagConstraints(1, 0, 1, 1, 0, 1.0,
		                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
		                new Insets(5, 0, 5, 5), 0, 0));



		// Rows 0 and 1 pair a right-aligned legend with its value. The legend column has weightx
		// 0.0, so the value column takes the extra width. Rows 2 and 3 span both columns.
		mainPanel.add(scenarioNameLegendLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(scenarioNameValueLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(0, 0, 5, 5), 0, 0));
		mainPanel.add(scenarioDescriptionLegendLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(scenarioDescriptionValueLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(0, 0, 5, 5), 0, 0));
		mainPanel.add(scenarioInputsPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(5, 5, 5, 5), 0, 0));
		// Row weights are 1, 1, 1 and 1000. If 1003 spare pixels are available, the outputs row
		// gets 1000 and each other row gets 1, so the upper rows stay packed at the top. The NORTH
		// anchor keeps the outputs panel at the top of its tall cell.
		mainPanel.add(scenarioOutputsPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1000.0,
		                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                new Insets(5, 5, 5, 5), 0, 0));

	}

	/**
	 * Only acts when the reference changes, so passing the same scenario again neither refreshes
	 * the labels nor resets the buttons. A null scenario clears the display and disables the
	 * delete-all button, leaving the create button in whatever state it was in.
	 */
	public void setScenario(IScenarioDefinition newScenario)
	{
		if (scenario != newScenario)
		{
			scenario = newScenario;
			if(newScenario != null) {
				// Ids beginning with "DV_" get both buttons disabled with the "disabled" tooltips.
				// Every other id gets both buttons enabled with the normal tooltips.
				boolean isDV = scenario.getId().startsWith("DV_");
				if (isDV) {
					deleteAllButton.setEnabled(false);
					createButton.setEnabled(false);
					deleteAllButton.setToolTipText(MainFrame.getResources().getString("ScenarioPanel.deleteAllInstancesDisabledTooltip"));
					createButton.setToolTipText(MainFrame.getResources().getString("ScenarioPanel.createInstanceDisabledTooltip"));
				} else {
					deleteAllButton.setEnabled(true);
					createButton.setEnabled(true);
					deleteAllButton.setToolTipText(MainFrame.getResources().getString("ScenarioPanel.deleteAllInstancesTooltip"));
					createButton.setToolTipText(MainFrame.getResources().getString("ScenarioPanel.createInstanceTooltip"));
				}
			} else {
				deleteAllButton.setEnabled(false);
			}
			// Runs only after the field has been replaced, so the labels always reflect the new
			// scenario, or are cleared when it is null.
			refresh();
		}
	}

	/**
	 * Initializes the frame's shared dialog with the current scenario and user, shows it, then
	 * disposes it once setVisible(true) returns.
	 */
	private void handle_CreateButtonPressed()
	{
		CreateEditDialog dialog = frame.getCreateEditDialog();
		dialog.initialize(scenario, frame.getUser());
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Rebuilds the display from the scenario field. Both parameter panels are emptied first, so
	 * rows from a previous scenario never remain.
	 */
	private void refresh()
	{
		if (scenario == null)
		{
			scenarioNameValueLabel.setText("");
			scenarioDescriptionValueLabel.setText("");
			scenarioInputsPanel.removeAll();
			scenarioOutputsPanel.removeAll();
		}
		else
		{
			scenarioNameValueLabel.setText(scenario.getDisplayName());
			scenarioDescriptionValueLabel.setText(scenario.getDescription());

			// Drop the parameter labels of the previously shown scenario
			scenarioInputsPanel.removeAll();
			scenarioOutputsPanel.removeAll();

			// Names come from a Set and types from a List, and they are paired by iteration
			// position. The pairing therefore depends on the set's iteration order matching the
			// list order. The types list also needs at least as many entries as there are names,
			// or typesIter.next() throws NoSuchElementException. For example, names a, b with
			// types T1, T2 give row 0 showing "a" and "(T1)" and row 1 showing "b" and "(T2)".
			Set<String> names = scenario.getInputParameterNames();
			List<ParameterTypeEnum> types = scenario.getInputParameterTypes();
			
			String inputName = null;
			// Declared as Object because only toString() is used when building the label.
			Object inputType = null;
			int i = 0;

			Iterator<ParameterTypeEnum> typesIter = types.iterator();
			Iterator<String> namesIter = names.iterator();
			
			JLabel label;
			// The loop is driven by the names alone, so any type entries beyond the last name are
			// never read.
			while (namesIter.hasNext())
			{
				inputName = namesIter.next();
				inputType = typesIter.next();
				
				label = new JLabel(inputName);
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				// Both columns have weightx 1.0 and share spare width evenly. weighty 0.0 keeps
				// each row at its preferred height.
				scenarioInputsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0,
				                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				                new Insets(5, 5, 0, 5), 0, 0));

				label = new JLabel("(" + inputType.toString() + ")");
				scenarioInputsPanel.add(label, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0,
				                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				                new Insets(5, 0, 0, 5), 0, 0));
				
				++i;
			}
			
			// The outputs get their own pass and reuse the same locals. i restarts at 0 because
			// the outputs panel has its own grid, independent of the inputs panel.
			names = scenario.getOutputParameterNames();
			types = scenario.getOutputParameterTypes();
			i = 0;

			typesIter = types.iterator();
			Iterator<String> outputNamesIter = names.iterator();
			
			while (outputNamesIter.hasNext())
			{
				inputName = outputNamesIter.next();
				inputType = typesIter.next();
				
				label = new JLabel(inputName);
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				scenarioOutputsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0,
				                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				                new Insets(5, 5, 0, 5), 0, 0));

				label = new JLabel("(" + inputType.toString() + ")");
				scenarioOutputsPanel.add(label, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0,
				                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				                new Insets(5, 0, 0, 5), 0, 0));
				
				++i;
			}
		}
	}
}
