/*
 * Modal dialog that shows one input row per scenario parameter and, on OK, either creates a new
 * instance of a scenario definition or writes new values to an existing instance. One of the two
 * initialize methods must run before setVisible. It records the mode and target, then buildForm
 * fills textFields with a formatted text field, combo box or check box for each parameter, matched
 * to the shared names and types collections by position. The OK handler turns the widgets back
 * into a name-to-value map through getValues and keeps the dialog open if the values are rejected.
 * Formatters receive okButton and warningLabel, and the button's setState disables it and writes
 * the first failing field's error to that label.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.services.scenario.internal.validation.ValidationConfigModel;
import com.raldemex.xml.jdom.JDOMUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Document;

/**
 * A dialog to fill in the input parameters for a new or existing scenario instance.
 */
public class CreateEditDialog extends JDialog
{
	private JPanel contentPanel = new JPanel();
	private JLabel warningLabel = new JLabel();
	/**
	 * Built around warningLabel, the same label handed to every formatter in buildForm and placed
	 * at row 0 of contentPanel.
	 */
	private DisablableMultiLabelButton okButton = new DisablableMultiLabelButton(warningLabel);
	/**
	 * Holds one widget per input parameter in the iteration order of names, as a
	 * JFormattedTextField, JComboBox or JCheckBox, so code must test the type before casting.
	 */
	private Object[] textFields = null;
	private JTextField ownerField = new JTextField();
	private List<ParameterTypeEnum> types;
	private Set<String> names;
	/**
	 * Fallback owner when the owner field is left blank in create mode; buildForm also writes it
	 * into ownerField.
	 */
	private String owner = "";
	private IScenarioDefinition scenario = null;
	private IScenarioInstance instance = null;
	/**
	 * Set by whichever initialize method ran last; buildForm and the OK handler both branch on it.
	 */
	private boolean createInstance = true;
	private JScrollPane scrollPane = new JScrollPane();
	
	public CreateEditDialog(MainFrame frame)
	{
		super(frame);
		JLabel ownerLabel = new JLabel(MainFrame.getResources().getString("CreateEditDialog.ownerLabel"));
		ownerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		setModal(true);
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setBackground(Color.white);
		scrollPane.setViewportView(contentPanel);
		scrollPane.setBorder(null);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		okButton.setText(MainFrame.getResources().getString("CreateEditDialog.okButtonText"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean failed=false;
				try
				{
					if(createInstance)
					{
						String newOwner = ownerField.getText().trim();
						// A blank or whitespace-only owner entry falls back to the owner passed to
						// initialize.
						if (newOwner.equals(""))
						{
							newOwner = owner;
						}
						scenario.createInstance(newOwner,getValues());
					}
					else
					{
						instance.setValues(getValues());
					}
				}
				catch (InvalidInputParameterException iipe)
				{
					// Marks the attempt as failed so the dialog stays open and the user can
					// correct the values.
					failed=true;
					
					Map<String, String> failures = iipe.getValidationFailureMessages();
					String errorMessage = iipe.getMessage();
					
					// Each failure is appended as a tab-indented line; e.g. message "Invalid
					// input" with one failure count -> "must be > 0" becomes "Invalid input:
					// \n\tcount: must be > 0\n\t".
					if (failures.size() > 0)
					{
						errorMessage = errorMessage + ": \n\t";
						
						Iterator<String> iter = failures.keySet().iterator();
						while (iter.hasNext())
						{
							String param = iter.next();
							errorMessage = errorMessage + param + ": " + failures.get(param) + "\n\t";
						}
					}
					
					JOptionPane.showMessageDialog(getParent(), errorMessage);
				}
				if (!failed)
				{
					dispose();
				}
			}
		});
		JButton cancelButton = new JButton();
		cancelButton.setText(MainFrame.getResources().getString("CreateEditDialog.cancelButtonText"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		
		//this code pads both buttons so that they're as
		//wide as the wider of the two.
		{
			Dimension d = okButton.getPreferredSize();
			d.width = Math.max(d.width, cancelButton.getPreferredSize().width);
			okButton.setPreferredSize(d);
			cancelButton.setPreferredSize(d);
		}
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridBagLayout());
		buttonsPanel.setOpaque(false);
		buttonsPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		buttonsPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Content pane grid: row 0 holds the scrolling parameter form and takes all extra space,
		// row 1 a separator, row 2 the owner label and field, row 3 the buttons.
		getContentPane().setBackground(Color.white);
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(scrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
		getContentPane().add(new JSeparator(), new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 2, 5), 0, 0));
		getContentPane().add(ownerLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 5), 0, 0));
		getContentPane().add(ownerField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		getContentPane().add(buttonsPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
			}
		});
	}

	/**
	 * createInstance and owner are set before buildForm because buildForm reads both, for text
	 * field editability and for the owner field text.
	 */
	public void initialize(IScenarioDefinition scenario, String owner)
	{
		setTitle(MainFrame.getResources().getString("CreateEditDialog.createNewInstanceWindowTitle"));
		createInstance = true;
		this.scenario = scenario;
		this.owner = owner;
		buildForm(scenario);
		ownerField.setEditable(true);
	}	
	
	/**
	 * The mode flag and owner are again set before buildForm, so its editability rules for edit
	 * mode apply and ownerField shows the instance's owner.
	 */
	public void initialize(IScenarioInstance instance)
	{
		setTitle(MainFrame.getResources().getString("CreateEditDialog.editInstanceWindowTitle"));
		createInstance = false;
		this.instance = instance;
		this.owner = instance.getOwner();
		buildForm(instance.getScenarioDefinition());
		
		// Overwrites the defaults that buildForm put in each widget with the instance's current
		// values, walking names, types and textFields in the same order buildForm used.
		Set<String> inputNames = instance.getScenarioDefinition().getInputParameterNames();
		List<ParameterTypeEnum> inputTypes = instance.getScenarioDefinition().getInputParameterTypes();

		Iterator <ParameterTypeEnum> typesIter = inputTypes.iterator();
		int i = 0;
		Iterator<String> iter = inputNames.iterator();
		while (iter.hasNext() && typesIter.hasNext())
		{
			String inputName = iter.next();
			String type = typesIter.next().name();
			if (textFields[i] instanceof JTextField)
			{
				((JFormattedTextField)textFields[i++]).setText(instance.getValue(inputName).toString());
			}
			else if (type.compareTo("ENUMERATION") == 0) 
			{
				((JComboBox)textFields[i++]).setSelectedItem(instance.getValue(inputName).toString());
			}
			else if (type.compareTo("BOOLEAN") == 0)
			{
				// Any stored value other than the string "false" leaves the box checked, whereas
				// buildForm checks a default only when it is exactly "true".
				boolean bState = true;
				if (instance.getValue(inputName).toString().compareTo("false") == 0)
				{
					bState = false;
				}
				
				((JCheckBox)textFields[i++]).setSelected(bState);
			}				
		}
		
		// The owner can't be changed in edit mode; the OK handler reads ownerField only when
		// creating.
		ownerField.setEditable(false);
	}
	
	public void setVisible(boolean bVisible)
	{
		// Packing with the horizontal bar forced on makes the packed height include room for the
		// bar, so it fits later when shown only as needed.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		pack();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Width is clamped to at least 240 pixels and at most the screen width minus 40; on a
		// 1280-wide screen a packed width of 180 becomes 240 and 1500 becomes 1240, while height
		// stays as packed.
		setSize(Math.min(d.width - 40, Math.max(getSize().width, 240)), getSize().height);
		setLocationRelativeTo(getParent());
		super.setVisible(bVisible);
	}
	
	/**
	 * @return A map of the current values entered into the form,
	 * mapping input parameter names to values
	 * @throws InvalidInputParameterException If any value in the form cannot be parsed into the correct type
	 */
	private Map<String, Object> getValues() throws InvalidInputParameterException
	{
		// Walks names and types in step with an index into textFields, stopping at the shorter
		// collection; position i in each must be the same parameter, as buildForm laid them out.
		Map<String, Object> values = new HashMap<String, Object>();
		Iterator<String> namesIter = names.iterator();
		Iterator <ParameterTypeEnum> typesIter = types.iterator();
		int i = 0;
		while (namesIter.hasNext() && typesIter.hasNext())
		{
			String paramName = namesIter.next();
			ParameterTypeEnum expectedType = typesIter.next();
			Object o = textFields[i++];
			if (o instanceof JTextField)
			{
				// Read-only text fields add no entry to the returned map.
				if(((JTextField)o).isEditable() == false)
				{
					//No need to do any parsing if it hasn't changed
					continue;
				}
				
				String enteredText = ((JTextField)o).getText();
				// Checked before decoding so a bad entry fails with a message that names the
				// parameter, the expected type and the entered text.
				if(!ParameterTypeEnum.canDecodeString(enteredText, expectedType))
				{
					String errMsg = MainFrame.getResources().getString("CreateEditDialog.typeMismatchedMessage", paramName, expectedType, enteredText);
					throw new InvalidInputParameterException(errMsg);
				}
				else
				{
					Object valueObj = ParameterTypeEnum.decodeString(enteredText, expectedType);
					values.put(paramName, valueObj);
				}
			}
			else if (expectedType.name().compareTo("ENUMERATION") == 0)
			{
				// Combo boxes and check boxes need no parsing: the selected item, or a Boolean,
				// goes straight into the map.
				values.put(paramName, ((JComboBox)o).getSelectedItem());
			}
			else if (expectedType.name().compareTo("BOOLEAN") == 0)
			{
				Object value = ((JCheckBox)o).isSelected();
				values.put(paramName, value);
			}
		}
		return values;
	}

	/** Parse the XML string into a ValidationConfigModel, returning null if 
	 * the string is null or empty.
	 * 
	 * @param constraints
	 * @return ValidationConfigModel to describe the constraints, or null if there are none.
	 */
	private ValidationConfigModel parseConstraints(String constraints)
	{
		Document jdomDoc = null;
		ValidationConfigModel vcm = null;
		// Null or empty constraints yield null here, unlike getConstraintsModel, which returns an
		// empty model.
		if (constraints != null && constraints.length() > 0)
		{
			jdomDoc = JDOMUtilities.createDocumentFromXMLString(constraints);
			vcm = new ValidationConfigModel(jdomDoc.getRootElement());
		}
		return vcm;
	}
	private void buildForm(IScenarioDefinition scenario)
	{
		// Rows are rebuilt from scratch on every initialize, so a dialog reused for another
		// scenario shows no leftover fields.
		contentPanel.removeAll();
		// Clears the button's per-field validity records from any earlier form so stale entries
		// can't keep it disabled.
		okButton.reset();
		types = scenario.getInputParameterTypes();
		names = scenario.getInputParameterNames();
		List<Object> scenarioDefaults = scenario.getInputParameterDefaults();
		List<String> constraints = scenario.getInputParameterConstraints();
		// Sized by names; the loop stops at the shortest of names, constraints and types, while
		// defaults are fetched by index i and so must be at least as long.
		textFields = new Object[names.size()];
		int i = 0;
		Iterator<String> constraintsIter = constraints.iterator();
		Iterator <ParameterTypeEnum> typesIterator = types.iterator();
		// Warning label spans both columns at row 0, so parameter i goes in row i+1.
		contentPanel.add(warningLabel, new GridBagConstraints(0,0,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,10));
		for (Iterator<String> namesIter = names.iterator(); namesIter.hasNext() && constraintsIter.hasNext() && typesIterator.hasNext(); i++)
		{
			String inputName = namesIter.next();
			String inputConstraints = constraintsIter.next();
			String type = typesIterator.next().name();
			Object defaultValue = scenarioDefaults.get(i);
			JLabel nameLabel = new JLabel(inputName+":");
			nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			RegexFormatter formatter=null;
			boolean bEnum = false;
			boolean bBool = false;
			ValidationConfigModel vcm = parseConstraints(constraints.get(i));
			// STRING and any unrecognised type accept any text; INTEGER needs an optional minus
			// then digits ("-42" matches, "4.2" does not); FLOAT uses its own formatter.
			// ENUMERATION and BOOLEAN get no formatter because they use a combo box and a check
			// box.
			if (type.compareTo("STRING") == 0)
			{
				formatter = new RegexFormatter(".*", nameLabel, vcm, warningLabel, okButton);
			}
			else if (type.compareTo("ENUMERATION") == 0)
			{
				bEnum = true;
			}
			else if (type.compareTo("INTEGER") == 0)
			{
				formatter = new RegexFormatter("[-]?\\d+", nameLabel, vcm, warningLabel, okButton);
			}
			else if (type.compareTo("FLOAT") == 0)
			{
				formatter = new FloatFormatter(nameLabel, vcm, warningLabel, okButton);
			}
			else if (type.compareTo("BOOLEAN") == 0)
			{
				bBool = true;
			}
			else
			{
				formatter = new RegexFormatter(".*",nameLabel,vcm, warningLabel,okButton);
			}
				
			if (bEnum) 
			{
				// Choices come from the enumeration values in this parameter's constraints,
				// converted to strings for the combo box.
				Object[] enums = vcm.getEnumerationValues();
				String[] s = new String[enums.length];
				for (int j = 0; j < enums.length; j++)
				{
					s[j] = enums[j].toString();
				}
				textFields[i] = new JComboBox(s);
				((JComboBox)textFields[i]).setSelectedItem(defaultValue);
				contentPanel.add(nameLabel,new GridBagConstraints(0,i+1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,5),0,0));
				contentPanel.add((JComboBox)textFields[i],new GridBagConstraints(1,i+1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,0),0,0));
			}
			else if (bBool)
			{
				textFields[i] = new JCheckBox();
				
				JCheckBox button = (JCheckBox)textFields[i];
				button.setBackground(Color.white);
				boolean bState = false;
				// Only a default whose string form is exactly "true" checks the box.
				if (defaultValue.toString().compareTo("true") == 0)
				{
					bState = true;
				}
				
				button.setSelected(bState);
				
				contentPanel.add(nameLabel,new GridBagConstraints(0,i+1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,5),0,0));
				contentPanel.add(button,new GridBagConstraints(1,i+1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,0),0,0));
			}
			else
			{
				textFields[i] = new JFormattedTextField(formatter);
	
				JFormattedTextField textField = (JFormattedTextField)textFields[i];
				String strDefault = defaultValue.toString();
				textField.setText(strDefault);
				// Create and edit modes use opposite defaults: creating leaves a field editable
				// unless marked constant, editing locks it unless marked mutable.
				if(createInstance)
				{
					// instance creation.  Not editable if the constraints say so.
					if(isConstant(inputConstraints))
					{
						textField.setEditable(false);
					}
				}
				else
				{
					// edit.  Not editable if the constraints don't say so.
					if ( ! isEditable(inputConstraints) )
						textField.setEditable(false);
				}
				// Text rows get vertical weight 1.0 while combo and check box rows get 0.0, so any
				// extra height in contentPanel goes to text rows only.
				contentPanel.add(nameLabel,new GridBagConstraints(0,i+1,1,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,5),0,0));
				contentPanel.add(textField,new GridBagConstraints(1,i+1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,2,0),0,0));
			}
		}
		// Written last so it shows the owner recorded by the initialize method that called
		// buildForm.
		ownerField.setText(owner);
	}
	
	/**
	 * @param constraintsString An XML string or null
	 * @return True if constraints are present and set the mutability to "constant"
	 */
	protected static boolean isConstant(String constraintsString)
	{
		// Missing or empty constraints give an empty model, and comparing from the literal side
		// means a null mutability yields false rather than an exception.
		return ("constant".equals( getConstraintsModel(constraintsString).getMutability()));
	}
	
	/**
	 * @param constraintsString An XML string or null
	 * @return true if the model's mutability is set to "mutable", false if it is absent, null or set to anything else
	 */
	protected static boolean isEditable(String constraintsString)
	{
		String mutability = getConstraintsModel(constraintsString).getMutability();
		return "mutable".equals(mutability);
	}
	
	/**
	 * Never returns null: blank input gives a default ValidationConfigModel, so isConstant and
	 * isEditable can call getMutability directly.
	 */
	protected static ValidationConfigModel getConstraintsModel(String constraintsString)
	{
		Document jdomDoc = null;
		if( null != constraintsString && 0 < constraintsString.length() )
		{
			jdomDoc = JDOMUtilities.createDocumentFromXMLString(constraintsString);
		}
		
		if( null != jdomDoc)
		{
			return new ValidationConfigModel(jdomDoc.getRootElement());
		}
		else
		{
			return new ValidationConfigModel();
		}
	}
}
