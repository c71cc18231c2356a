/*
 * Shows one scenario instance in a Swing panel. A fixed grid of legend and value labels holds the
 * scenario name, id, owner and state, titled sub-panels list each input and output parameter with
 * its value, and edit and delete buttons sit below. setInstance swaps the shown instance and moves
 * two listener registrations from the old instance to the new one: this panel listens on the
 * instance, and an inner state listener listens on its scenario definition. It then calls refresh
 * to rebuild every label. After that, propertyChange updates single value labels by parameter name
 * through two maps that refresh fills, and the inner listener recolours the state label and
 * toggles the edit button.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.util.GUINumberHelper;
import com.raldemex.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;

/**
 * Panel for displaying a single scenario instance.
 */
public class InstancePanel extends JPanel implements PropertyChangeListener {

    private static final Logger LOGGER = Logger.getLogger(InstancePanel.class);
    
    /**
     * Tooltip texts are looked up by key from MainFrame.getResources() when each panel is
     * constructed, because they are instance fields rather than static ones.
     */
    private final String EDIT_DISABLED = MainFrame.getResources().getString("InstancePanel.editDisabledToolTip");
    private final String DV_EDIT_DISABLED = MainFrame.getResources().getString("InstancePanel.editDisabledForDVToolTip");
    private final String EDIT_INSTANCE = MainFrame.getResources().getString("InstancePanel.editInstanceToolTip");
    private final String DELETE_INSTANCE = MainFrame.getResources().getString("InstancePanel.deleteInstanceInstanceToolTip");
    /**
     * Used only in setInstance, where a definition id starting with "DV_" also disables the delete
     * button.
     */
    private final String DELETE_INSTANCE_DISABLED = MainFrame.getResources().getString("InstancePanel.deleteDisabledForDVToolTip");
    
    // the selected instance
    private IScenarioInstance instance;

    // the main frame
    private MainFrame frame;

    // widgets
    private JButton deleteButton = new JButton();
    private JButton editButton = new JButton();
    /**
     * Both refresh and the inner state listener write this label's text and foreground, using the
     * same state rules.
     */
    private JLabel instanceValueStateLabel = new JLabel();
    private JLabel scenarioNameValueLabel = new JLabel();
    private JLabel instanceIdValueLabel = new JLabel();
    private JLabel instanceOwnerValueLabel = new JLabel();
    /**
     * refresh rebuilds this panel and the outputs panel: row i holds the right-aligned name label
     * in column 0 and the value label in column 1.
     */
    private JPanel instanceInputsPanel = new JPanel();
    private JPanel instanceOutputsPanel = new JPanel();

    // maps from parameter name to value label
    private final Map<String, JLabel> inputLabelMap = new HashMap<String, JLabel>();
    private final Map<String, JLabel> outputLabelMap = new HashMap<String, JLabel>();
    
    /**
     * Created once in the constructor so that the same object can later be removed from the
     * scenario definition it was added to.
     */
    private final PropertyChangeListener instanceStateChangeListener;

    /**
     * The state label is drawn in this red for ENDED or FAILED states and in the green below for
     * any other state.
     */
    private static final ColorUIResource RED_LOW_MEDIUM = new ColorUIResource(190, 112, 112);
    private static final ColorUIResource GREEN_LOW_DARK = new ColorUIResource(75, 148, 75);

    /**
     * Constructor.
     *
     * @param frame The parent frame.
     */
    public InstancePanel(final MainFrame frame) {
        LOGGER.debug("InstancePanel.<init>(MainFrame) - Creating instance panel...");

        this.frame = frame;

        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        JScrollPane mainScrollPane = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(BorderLayout.CENTER, mainScrollPane);

        JPanel buttonsPanel = new JPanel();
        add(BorderLayout.SOUTH, buttonsPanel);

        // widgets
        JLabel scenarioNameLegendLabel = new JLabel();
        JLabel instanceIdLegendLabel = new JLabel();
        JLabel instanceOwnerLegendLabel = new JLabel();
        JLabel instanceNameStateLabel = new JLabel();

        // set up panel
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setOpaque(true);
        mainPanel.setBackground(Color.white);

        // widgets
        scenarioNameLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.scenarioNameLabel"));
        scenarioNameLegendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        instanceIdLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.instanceIdLabel"));
        instanceIdLegendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        instanceOwnerLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.ownerLabel"));
        instanceOwnerLegendLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        instanceNameStateLabel.setText(MainFrame.getResources().getString("Instancepanel.stateLabel"));
        instanceNameStateLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        instanceInputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("Instancepanel.inputsTitledBorder")));
        instanceInputsPanel.setLayout(new GridBagLayout());
        instanceInputsPanel.setOpaque(false);

        instanceOutputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("Instancepanel.outputsTitledBorder")));
        instanceOutputsPanel.setLayout(new GridBagLayout());
        instanceOutputsPanel.setOpaque(false);

        editButton.setText(MainFrame.getResources().getString("Instancepanel.editButtonLabel"));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handle_EditButtonPressed();
            }
        });

        deleteButton.setText(MainFrame.getResources().getString("Instancepanel.deleteButtonLabel"));
        deleteButton.setToolTipText(DELETE_INSTANCE);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handle_DeleteButtonPressed();
            }
        });

        // Both buttons get the wider of the two preferred widths and the edit button's height, so
        // they render the same size. For example, widths 60 and 72 give both buttons a width of
        // 72.
        Dimension d = editButton.getPreferredSize();
        d.width = Math.max(d.width, deleteButton.getPreferredSize().width);
        editButton.setPreferredSize(d);
        deleteButton.setPreferredSize(d);

        // set up panel
        buttonsPanel.setLayout(new GridBagLayout());
        buttonsPanel.setOpaque(true);
        buttonsPanel.setBackground(new Color(250, 250, 250));
        // The edit button's weightx of 1.0 takes all spare horizontal space and the SOUTHEAST
        // anchor, so both buttons sit together at the right edge.
        buttonsPanel.add(editButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        buttonsPanel.add(deleteButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        mainPanel.add(scenarioNameLegendLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(scenarioNameValueLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        mainPanel.add(instanceIdLegendLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(instanceIdValueLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        mainPanel.add(instanceOwnerLegendLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(instanceOwnerValueLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        mainPanel.add(instanceNameStateLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(instanceValueStateLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        // Each of the six rows has a vertical weight, so spare height is shared in proportion to
        // the weights.
        mainPanel.add(instanceInputsPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // A weighty of 1000 gives the outputs panel 1000/1005 of any spare height, which keeps the
        // rows above it packed near the top.
        mainPanel.add(instanceOutputsPanel, new GridBagConstraints(0, 5, 2, 1, 1.0, 1000.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));


        instanceStateChangeListener = new PropertyChangeListener() {             
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Locks the panel object while the displayed instance is compared and the
                    // widgets are updated.
                    synchronized (InstancePanel.this) {
                        // The event's new value is cast to IScenarioInstance. Events for any
                        // instance other than the displayed one are ignored.
                        IScenarioInstance instance = (IScenarioInstance) evt.getNewValue();
                        // Also returns when no instance is shown or the event's new value is null.
                        // Ids are compared with equals, so a different object carrying the same id
                        // still passes.
                        if (InstancePanel.this.instance == null || instance == null
                                || !instance.getId().equals(InstancePanel.this.instance.getId())) {
                            return;
                        }
                        // An ended or failed instance disables editing whatever its definition id
                        // is. The delete button is left as setInstance set it.
                        if(instance.getState() == InstanceStateEnum.ENDED_STATE || instance.getState() == InstanceStateEnum.FAILED_STATE) {
                            instanceValueStateLabel.setForeground(RED_LOW_MEDIUM);
                            editButton.setEnabled(false);
                            editButton.setToolTipText(EDIT_DISABLED);
                        } else {
                            instanceValueStateLabel.setForeground(GREEN_LOW_DARK);
                            // Running instances of a "DV_" definition stay non-editable, with
                            // their own tooltip.
                            if(instance.getScenarioDefinition().getId().startsWith("DV_")) {
                                editButton.setEnabled(false);
                                editButton.setToolTipText(DV_EDIT_DISABLED);
                            } else {
                                editButton.setEnabled(true);
                                editButton.setToolTipText(EDIT_INSTANCE);
                            }
                        }
                        instanceValueStateLabel.setText(instance.getState().toString());
                    }
                }
        };
        
        LOGGER.debug("InstancePanel.<init>(MainFrame) - done.");
    }

    /**
     * Set the instance in this panel.
     *
     * @param newInstance The instance to be set.
     */

    public void setInstance(IScenarioInstance newInstance) {
        // Compares references, so passing the instance already shown does nothing, not even a
        // refresh. Passing null clears the view.
        if (instance != newInstance) {
            if (instance != null) {
                // Unregistering both listeners from the old instance first stops its later events
                // from rewriting labels that now belong to the new instance.
                instance.removeListener(this);
                instance.getScenarioDefinition().removeListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged", instanceStateChangeListener);
            }

            instance = newInstance;

            if (instance != null) {
                instance.addListener(this);
                
                // These button states are provisional for the edit button: refresh runs next and
                // recomputes it from the state. For example, a non-DV instance in ENDED_STATE is
                // enabled here and then disabled with EDIT_DISABLED.
                boolean isDV = instance.getScenarioDefinition().getId().startsWith("DV_");
        	if(isDV) {
        	    editButton.setEnabled(false);
        	    deleteButton.setEnabled(false);
        	    editButton.setToolTipText(DV_EDIT_DISABLED);
        	    deleteButton.setToolTipText(DELETE_INSTANCE_DISABLED);
        	} else {
        	    editButton.setEnabled(true);
        	    deleteButton.setEnabled(true);
        	    editButton.setToolTipText(EDIT_INSTANCE);
        	    deleteButton.setToolTipText(DELETE_INSTANCE);
        	}

                // Registers for the definition's state-change event named by this key. The
                // listener then filters the events down to this instance by id.
                instance.getScenarioDefinition().addListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged", instanceStateChangeListener);
            }

            // Runs for both a new instance and null, so the labels always match the new field
            // value.
            refresh();
        }
    }

    /**
     * Observer interface for notification of property change events.
     *
     * @param evt Generated property change event.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's property name is used as the parameter name. Events whose name is in neither
        // map change nothing.
        String parameter = evt.getPropertyName();
        JLabel label = inputLabelMap.get(parameter);
        if (label != null) {
            label.setText(valueToString(evt.getNewValue()));
        }
        // Both maps are checked, so a name used for both an input and an output updates both value
        // labels.
        label = outputLabelMap.get(parameter);
        if (label != null) {
            label.setText(valueToString(evt.getNewValue()));
        }
    }

    /**
     * Handle pressing of edit button.
     */
    private void handle_EditButtonPressed() {
        // Works on the panel's current instance. dispose is called as soon as setVisible returns.
        CreateEditDialog dialog = frame.getCreateEditDialog();
        dialog.initialize(instance);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Handle pressing of delete button.
     */
    private void handle_DeleteButtonPressed() {
        // The listeners are detached before delete is requested, so events raised during the
        // deletion do not reach this panel.
        instance.removeListener(this);
        instance.getScenarioDefinition().removeListener(instanceStateChangeListener);
        instance.delete();
    }

    /**
     * Refresh the entire instance view.
     */
    private void refresh() {
        // clear out the maps
        inputLabelMap.clear();
        // Clearing the maps first means propertyChange cannot reach value labels from the previous
        // instance or from earlier rows.
        outputLabelMap.clear();

        if (instance == null) {
            // reset all labels and fields
            scenarioNameValueLabel.setText("");
            instanceIdValueLabel.setText("");
            instanceOwnerValueLabel.setText("");
            // The parameter panels are emptied here, and also before new rows are added when an
            // instance is present.
            instanceInputsPanel.removeAll();
            instanceOutputsPanel.removeAll();
            instanceValueStateLabel.setText("");
        } else {
            // Removing the old rows before adding new ones keeps repeated refreshes from stacking
            // duplicate rows.
            instanceInputsPanel.removeAll();
            instanceOutputsPanel.removeAll();

            // fill in all labels and fields
            scenarioNameValueLabel.setText(instance.getScenarioDefinition().getDisplayName());
            instanceIdValueLabel.setText(instance.getId().toString());
            instanceOwnerValueLabel.setText(instance.getOwner());
            
            // Uses the same state rules as the inner state listener, so the initial view and later
            // state changes agree.
            if(instance.getState() == InstanceStateEnum.ENDED_STATE || instance.getState() == InstanceStateEnum.FAILED_STATE) {
                instanceValueStateLabel.setForeground(RED_LOW_MEDIUM);
                editButton.setEnabled(false);
                editButton.setToolTipText(EDIT_DISABLED);
            } else {
                instanceValueStateLabel.setForeground(GREEN_LOW_DARK);
                if(instance.getScenarioDefinition().getId().startsWith("DV_")) {
                    editButton.setEnabled(false);
                    editButton.setToolTipText(DV_EDIT_DISABLED);
                } else {
                    editButton.setEnabled(true);
                    editButton.setToolTipText(EDIT_INSTANCE);
                }
            }
            instanceValueStateLabel.setText(instance.getState().toString());

            // fill in the inputs
            Set<String> names = instance.getScenarioDefinition().getInputParameterNames();
            String inputName = null;
            Object inputValue = null;
            JLabel label = null;
            int i = 0;
            // i is the grid row and advances in the loop update, one row per name in the set's
            // iteration order. For example, names {a, b} give a in row 0 and b in row 1.
            for (Iterator<String> namesIter = names.iterator(); namesIter.hasNext(); i++) {
                inputName = namesIter.next();
                label = new JLabel(inputName + ":");
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                instanceInputsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
                inputValue = instance.getValue(inputName);
                label = new JLabel(valueToString(inputValue));
                instanceInputsPanel.add(label, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
                // label now refers to the value label created just above, not the name label, so
                // later property changes only rewrite the value text.
                inputLabelMap.put(inputName, label);
            }

            // fill in the outputs
            names = instance.getScenarioDefinition().getOutputParameterNames();
            String outputName = null;
            // The outputs panel has its own grid, so its rows restart at 0.
            i = 0;
            for (Iterator<String> outputNamesIter = names.iterator(); outputNamesIter.hasNext(); i++) {
                outputName = outputNamesIter.next();
                label = new JLabel(outputName + ":");
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                instanceOutputsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
                label = new JLabel(valueToString(instance.getValue(outputName)));
                instanceOutputsPanel.add(label, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
                outputLabelMap.put(outputName, label);
            }
        }
    }
    
    /**
     * Formats a parameter value for display: Double goes through GUINumberHelper, and Long goes
     * through a grouping pattern in the default locale. For example, 1234567L becomes "1,234,567"
     * under an English locale, and a Long never has fraction digits to show.
     */
    protected String valueToString(final Object value) {
        if(value instanceof Double) {
            return GUINumberHelper.formatNumber((Double)value);
        } else if(value instanceof Long) {
             return MessageFormat.format("{0,number,###,##0.########}", value);        	
        }
        // Every other type, including Integer, uses String.valueOf. So Integer 1234567 shows as
        // "1234567" without grouping, and null shows as "null".
        return String.valueOf(value);
    }
}
