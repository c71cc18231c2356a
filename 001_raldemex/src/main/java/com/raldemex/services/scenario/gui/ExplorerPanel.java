/*
 * Shows scenario definitions and their instances as a two-level tree under a fixed root, kept in
 * step with a scenario service through property-change events. Listeners attached to the service
 * and to each definition hand their work to the Swing event thread with invokeLater, and nodeMap
 * links each added definition or instance object to its tree node so later events can find it.
 * Selections are passed on to the owning frame, and a popup menu deletes the selected instances.
 * Definitions whose id starts with "DV_" and their instances get their own icons, cannot be
 * selected together with other nodes, and disable the delete item.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExplorerPanel extends JPanel
{
	private static final Logger LOGGER = Logger.getLogger(ExplorerPanel.class);

	/**
	 * Top node of the tree; its label is the string given here, and the constructor makes it
	 * visible.
	 */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(
			"Scenario Service"); //$NON-NLS-1$
	private final JTree explorer = new JTree(root);

	private static final ImageIcon iconInstanceON = MainFrame.getResources()
			.getIcon("ExplorerPanel.instanceRunning"); //$NON-NLS-1$
	private static final ImageIcon iconInstanceOFF = MainFrame.getResources()
			.getIcon("ExplorerPanel.instanceStopped"); //$NON-NLS-1$
	private static final ImageIcon iconDefinitionOpened = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.scenarioHasInstancesOpend"); //$NON-NLS-1$
	private static final ImageIcon iconDefinitionClosed = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.scenarioHasInstancesClosed"); //$NON-NLS-1$
	private static final ImageIcon iconDefinitionNoInstancesClosed = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.scenarioNoInstancesClosed"); //$NON-NLS-1$

	private static final ImageIcon dvIconInstanceON = MainFrame.getResources()
			.getIcon("ExplorerPanel.dv-instanceRunning"); //$NON-NLS-1$
	private static final ImageIcon dvIconInstanceOFF = MainFrame.getResources()
			.getIcon("ExplorerPanel.dv-instanceStopped"); //$NON-NLS-1$
	private static final ImageIcon dvIconDefinitionOpened = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.dv-scenarioHasInstancesOpend"); //$NON-NLS-1$
	private static final ImageIcon dvIconDefinitionClosed = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.dv-scenarioHasInstancesClosed"); //$NON-NLS-1$
	private static final ImageIcon dvIconDefinitionNoInstancesClosed = MainFrame
			.getResources().getIcon(
					"ExplorerPanel.dv-scenarioNoInstancesClosed"); //$NON-NLS-1$

	/**
	 * The JTree's own default model, so inserts and removals made through it notify the tree
	 * directly.
	 */
	private final DefaultTreeModel treeModel = (DefaultTreeModel) explorer
			.getModel();
	private final MainFrame frame;
	/**
	 * Created in the constructor after the selection listener is attached, which is why that
	 * listener checks it for null.
	 */
	private JMenuItem popupDeleteSelected = null;

	/**
	 * Keys are IScenarioDefinition and IScenarioInstance objects, filled by addNode; instance
	 * entries are removed again by the instance-removed listener, and every other listener looks
	 * its node up here.
	 */
	private Map<Object, DefaultMutableTreeNode> nodeMap = new HashMap<Object, DefaultMutableTreeNode>();

	/** Expand entire subtree upon adding, or default ONLY for instances **/
	private boolean bXpandSubtree = false;

	/**
	 * Set whether the whole subtree should be expanded upon adding (true),
	 * default: false
	 * 
	 * @param bXpand
	 *            whether to subtree should be expanded upon adding
	 **/
	public void setXpandSubtree(boolean bXpand)
	{
		bXpandSubtree = bXpand;
	}

	/**
	 * Determine whether the subtree will be expanded upon adding
	 * 
	 * @return whether the subtree will be expanded upon adding
	 **/
	public boolean getXpandSubtree()
	{
		return bXpandSubtree;
	}

	/**
	 * Picks each cell's icon from three things: whether the cell is a leaf, whether it is
	 * expanded, and the node's DV flag. For example, a definition with no instances is a leaf and
	 * gets the no-instances icon, while a collapsed definition with children gets the closed icon.
	 */
	class CustomRenderer extends DefaultTreeCellRenderer
	{
		static final long	serialVersionUID	= 5789340275L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{
			// The superclass sets the text, colours and selection look first; only the icon is
			// replaced below, and the same renderer object is returned for every cell.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);

			if (leaf)
			{
				if (value instanceof ScenarioInstanceNode)
				{
					ScenarioInstanceNode instanceNode = (ScenarioInstanceNode) value;
					if (instanceNode.isStateActiv())
					{
						if (instanceNode.isDV())
						{
							setIcon(dvIconInstanceON);
						}
						else
						{
							setIcon(iconInstanceON);
						}
					}
					else
					{
						if (instanceNode.isDV())
						{
							setIcon(dvIconInstanceOFF);
						}
						else
						{
							setIcon(iconInstanceOFF);
						}
					}
				}
				else if (value instanceof ScenarioDefinitionNode)
				{
					ScenarioDefinitionNode scenarioDefNode = (ScenarioDefinitionNode) value;
					if (scenarioDefNode.isDV())
					{
						setIcon(dvIconDefinitionNoInstancesClosed);
					}
					else
					{
						setIcon(iconDefinitionNoInstancesClosed);
					}
				}
				else
				{
					// Leaves that are neither instances nor definitions, such as the root when it
					// has no children, use the non-DV no-instances icon.
					setIcon(iconDefinitionNoInstancesClosed);
				}
			}
			else
			{
				if (value instanceof ScenarioDefinitionNode)
				{
					ScenarioDefinitionNode scenarioDefNode = (ScenarioDefinitionNode) value;
					if (expanded)
					{
						if (scenarioDefNode.isDV())
						{
							setIcon(dvIconDefinitionOpened);
						}
						else
						{
							setIcon(iconDefinitionOpened);
						}
					}
					else
					{
						if (scenarioDefNode.isDV())
						{
							setIcon(dvIconDefinitionClosed);
						}
						else
						{
							setIcon(iconDefinitionClosed);
						}
					}
				}
				else
				{
					// Non-leaf nodes that are not definitions, in practice the root, use the
					// non-DV opened or closed definition icons.
					if (expanded)
					{
						setIcon(iconDefinitionOpened);
					}
					else
					{
						setIcon(iconDefinitionClosed);
					}
				}
			}

			return this;
		}
	}

	/**
	 * Holds the DV flag, which is fixed when the node is built and is read by the renderer and the
	 * selection listener.
	 */
	class ScenarioMutableTreeNode extends DefaultMutableTreeNode
	{
		private boolean isDV;

		public ScenarioMutableTreeNode(Object o, boolean isDV)
		{
			super(o);
			this.isDV = isDV;
		}

		public boolean isDV()
		{
			return isDV;
		}
	}

	class ScenarioDefinitionNode extends ScenarioMutableTreeNode
	{
		private static final long	serialVersionUID	= 7483927483243247L;

		public ScenarioDefinitionNode(Object o, boolean isDV)
		{
			super(o, isDV);
		}

		@Override
		public String toString()
		{
			// The tree label shows the child count, so a definition "X" with three instances reads
			// "X (3)"; this is why parents are refreshed after children are added or removed.
			int nChildCount = this.getChildCount();
			if (nChildCount > 0)
			{
				return super.toString() + " (" + Integer.toString(nChildCount) + ")"; //$NON-NLS-1$
			}
			else
			{
				return super.toString();
			}
		}
	}

	class ScenarioInstanceNode extends ScenarioMutableTreeNode
	{
		private static final long	serialVersionUID	= 7849327894732423L;

		/**
		 * Stays null until setScnInstanceParams runs; addNode calls it straight after
		 * construction.
		 */
		private String strInstanceInput;

		@Override
		public String toString()
		{
			return super.toString() + strInstanceInput;
		}

		/**
		 * Builds the bracketed list of input values appended to the instance label. For example,
		 * two inputs with the values x and y give " [x, y]".
		 */
		public void setScnInstanceParams(Object o)
		{
			// Reset first so that a repeat call after an edit rebuilds the text instead of
			// appending to the old one.
			strInstanceInput = new String();
			// isStateActiv and getInstance read this field, so this method must run before the
			// node is rendered.
			instance = (IScenarioInstance) o;
			Set<String> names = instance.getScenarioDefinition()
					.getInputParameterNames();
			String inputValue = ""; //$NON-NLS-1$
			int nStrLength = 0;
			Iterator<String> namesIter = names.iterator();
			boolean bFirst = true;
			while (namesIter.hasNext() && nStrLength < nMaxDescrLength)
			{
				if (bFirst)
				{
					// First value in the row
					strInstanceInput += " ["; //$NON-NLS-1$
					bFirst = false;
				}
				String inputName = namesIter.next();
				Object valueObject = instance.getValue(inputName);
				if (valueObject != null)
				{
					inputValue = valueObject.toString();
				}
				strInstanceInput += inputValue;
				if (namesIter.hasNext())
				{
					strInstanceInput += ", "; //$NON-NLS-1$
				}
			}
			if (!bFirst)
			{
				strInstanceInput += "]"; //$NON-NLS-1$
			}
			// Caps the text at the limit. For example, a 40-character result is cut to its first
			// 28 characters plus "...", giving 31.
			if (strInstanceInput.length() > nMaxDescrLength)
			{
				strInstanceInput = strInstanceInput.substring(0,
						nMaxDescrLength - 4);
				strInstanceInput += "..."; //$NON-NLS-1$
			}
		}

		public ScenarioInstanceNode(Object o, boolean isDV)
		{
			super(o, isDV);
		}

		/**
		 * Treats every state except ended and failed as running; the renderer uses this to choose
		 * the running or stopped icon.
		 */
		public boolean isStateActiv()
		{
			if ((instance.getState() != InstanceStateEnum.ENDED_STATE)
					&& (instance.getState() != InstanceStateEnum.FAILED_STATE))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Maximum length of the input summary, checked both while building it and when truncating
		 * it.
		 */
		private int nMaxDescrLength = 32;
		private IScenarioInstance instance;

		public IScenarioInstance getInstance()
		{
			return instance;
		}
	}

	/**
	 * These listeners are built in the constructor and one shared object of each is attached to
	 * every definition by addScenarioDefinition, so they must exist before any definition is
	 * added.
	 */
	private PropertyChangeListener instanceCreatedListener;
	private PropertyChangeListener instanceDeletedListener;
	private PropertyChangeListener scenarioUnloadedListener;
	private PropertyChangeListener scenarioServiceUnloadedListener;
	private PropertyChangeListener instanceDiedListener;
	private PropertyChangeListener instanceEditedListener;

	/**
	 * Builds the tree UI, creates all listeners, registers with the scenario service and then adds
	 * the definitions and instances that already exist, in that order.
	 */
	public ExplorerPanel(MainFrame frame)
	{
		LOGGER.debug("ExplorerPanel.<init>(MainFrame) - Creating explorer panel..."); //$NON-NLS-1$
		this.frame = frame;
		// Sets the preferred width to 280, with a height of 0 so the layout decides the height.
		setPreferredSize(new Dimension(280, 0));

		explorer.setLargeModel(true);
		explorer.setRootVisible(true);
		// The custom renderer is installed only when the five non-DV icons loaded; otherwise the
		// default icons are used.
		if (iconInstanceON != null && iconInstanceOFF != null
				&& iconDefinitionOpened != null
				&& iconDefinitionClosed != null
				&& iconDefinitionNoInstancesClosed != null)
		{
			explorer.setCellRenderer(new CustomRenderer());
		}

		JScrollPane scrollPane = new JScrollPane();

		scrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportView(explorer);
		scrollPane.setBorder(null);

		this.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		this.setOpaque(true);
		this.setBackground(Color.white);

		this.setLayout(new BorderLayout());
		this.add(scrollPane, BorderLayout.CENTER);

		// Keeps a multiple selection uniformly DV or non-DV. The first selected path whose flag
		// differs from that of getLastSelectedPathComponent replaces the whole selection. Changing
		// the selection here fires this listener again, and that second run sees a uniform
		// selection.
		TreeSelectionListener treeListener = new TreeSelectionListener()
		{

			public void valueChanged(TreeSelectionEvent e)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) explorer
						.getLastSelectedPathComponent();
				boolean isDV = false;
				if (node instanceof ScenarioMutableTreeNode)
				{
					isDV = ((ScenarioMutableTreeNode) node).isDV();
				}
				// Do not select instances from dv and non dv combined
				TreePath[] treePaths = explorer.getSelectionPaths();
				if (treePaths != null)
				{
					Object o;
					TreePath tPath;
					boolean tmpIsDV = isDV;
					for (TreePath element : treePaths)
					{
						tPath = element;
						o = tPath.getLastPathComponent();
						if (o instanceof ScenarioMutableTreeNode)
						{
							tmpIsDV = ((ScenarioMutableTreeNode) o).isDV();
							if (tmpIsDV != isDV)
							{
								// clear selection we don't want this to be
								// selected
								explorer.clearSelection();
								// Select the current one
								explorer.setSelectionPath(tPath);
								isDV = tmpIsDV;
								node = (DefaultMutableTreeNode) o;
								break;
							}
						}
					}
				}
				// enable popup deletion only for non DV related objects
				if (popupDeleteSelected != null)
				{
					popupDeleteSelected.setEnabled(!isDV);
				}
				// An empty selection or the root is sent to the frame as null; otherwise the
				// node's definition or instance object is sent.
				frame.setSelection(node == null || node == root ? null : node
						.getUserObject());
			}

		};
		explorer.addTreeSelectionListener(treeListener);

		//Delete menu item
		JPopupMenu popUp = new JPopupMenu(""); //$NON-NLS-1$
		popupDeleteSelected = new JMenuItem(MainFrame.getResources().getString(
				"ExplorerPanel.popupMenuDeleteSelectedInstances", new Object[]{} //$NON-NLS-1$
				));
		popUp.add(popupDeleteSelected);
		explorer.setComponentPopupMenu(popUp);

		popupDeleteSelected.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Deferred so the deletion runs after the menu event has finished.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						TreePath treePath;
						Object o;

						ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
						// The selection is drained one path at a time and each path is removed
						// until none is left, so the deletes below do not run while the selection
						// is being read.
						while ((treePath = explorer.getSelectionPath()) != null)
						{
							nodes.add((DefaultMutableTreeNode) treePath
									.getLastPathComponent());
							explorer.removeSelectionPath(treePath);
						}
						for (int i = 0; i < nodes.size(); i++)
						{
							o = nodes.get(i);
							// Only instance nodes are deleted and selected definitions are
							// ignored. The tree node itself is removed only by
							// instanceDeletedListener when an InstanceRemoved event arrives.
							if (o instanceof ScenarioInstanceNode)
							{
								((ScenarioInstanceNode) o).getInstance()
										.delete();
							}
						}
					}
				});
			}
		});

		instanceEditedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						IScenarioInstance instance = (IScenarioInstance) evt
								.getNewValue();
						// Rebuilds the input summary from the edited instance, and nodeChanged
						// then repaints and resizes that row.
						ScenarioInstanceNode node = (ScenarioInstanceNode) nodeMap
								.get(instance);
						node.setScnInstanceParams(instance);
						treeModel.nodeChanged(node);
					}

				});
			}
		};

		// AddInstance works out the DV flag on the calling thread and adds the node later on the
		// Swing thread.
		instanceCreatedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				IScenarioInstance instance = (IScenarioInstance) evt
						.getNewValue();
				// Postpone adding the node to the swing thread
				SwingUtilities.invokeLater(new AddInstance(instance));

			}
		};

		instanceDeletedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						IScenarioInstance instance = (IScenarioInstance) evt
								.getNewValue();
						// The frame's selection is cleared first so that it does not keep holding
						// an instance that is being removed.
						if (instance == frame.getSelection())
						{
							frame.setSelection(null);
						}
						MutableTreeNode node = nodeMap.get(instance);
						// Instances that never got a node, for example because their definition
						// had no node yet, are skipped.
						if (node != null)
						{
							TreeNode parentNode = node.getParent();
							nodeMap.remove(instance);
							treeModel.removeNodeFromParent(node);
							// The parent is refreshed so that its "(n)" count label drops by one.
							treeModel.nodeStructureChanged(parentNode);
						}
					}
				});
			}
		};

		scenarioUnloadedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						IScenarioDefinition scenario = (IScenarioDefinition) evt
								.getNewValue();
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeMap
								.get(scenario);
						if (node != null)
						{
							// Removes the definition node together with all of its instance nodes.
							deleteScenarioNode(scenario, node);
						}
					}
				});
			}
		};

		scenarioServiceUnloadedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						LOGGER.info("ExplorerPanel.<init>()$PropertyChangeListener - ScenarioServiceUnloaded received - cleaning tree..."); //$NON-NLS-1$
						// removeAllChildren works on the node directly without notifying the
						// model, so nodeStructureChanged is needed to make the tree redraw.
						root.removeAllChildren();
						treeModel.nodeStructureChanged(root);
					}
				});
			}
		};

		instanceDiedListener = new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						IScenarioInstance instance = (IScenarioInstance) evt
								.getNewValue();
						// react if DefaultMutableTreeNode exits only
						// Sometimes notification on dying instances arrive
						// later then the scenario service is unloaded or
						// updated - we MUST NOT create them here again
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeMap
								.get(instance);
						if (node != null)
						{
							// Only a repaint is needed, because isStateActiv then reports the
							// instance as stopped and the icon changes.
							treeModel.nodeChanged(node);
						}
					}
				});
			}
		};
		LOGGER.debug("ExplorerPanel.<init>() - adding Listener for PROPERTY_SCENARIO_ADDED"); //$NON-NLS-1$
		// Each ScenarioAdded event is handled by a new ScenarioServiceAdded object; removed and
		// unloaded events use the listeners built above.
		frame.getScenarioService().addListener(
				"com.raldemex.services.scenario.IScenarioService.ScenarioAdded", //$NON-NLS-1$
				new ScenarioServiceAdded());
		frame.getScenarioService().addListener(
				"com.raldemex.services.scenario.IScenarioService.ScenarioRemoved", //$NON-NLS-1$
				scenarioUnloadedListener);
		frame.getScenarioService().addListener(
				"com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded", //$NON-NLS-1$
				scenarioServiceUnloadedListener);

		// handle scenario definitions created before this component was
		// instantiated
		List<IScenarioDefinition> tooQuickScenarios = frame
				.getScenarioService().getScenarios();
		Iterator<IScenarioDefinition> it = tooQuickScenarios.iterator();
		while (it.hasNext())
		{
			IScenarioDefinition scenario = it.next();
			addScenarioDefinition(scenario);
			// handle scenario instances created before this component was
			// instantiated
			List<IScenarioInstance> instances = scenario.getInstances();
			Iterator<IScenarioInstance> instancesIter = instances.iterator();
			while (instancesIter.hasNext())
			{
				// The event thread runs queued tasks in order, so these adds run after the
				// node-adding task that addScenarioDefinition queued for the same definition,
				// which means the parent is already in nodeMap.
				SwingUtilities
						.invokeLater(new AddInstance(instancesIter.next()));
			}
		}
		LOGGER.debug("ExplorerPanel.<init>(MainFrame) - done."); //$NON-NLS-1$
	}

	/**
	 * Adds an instance node under its definition's node. The DV flag comes from the "DV_" prefix
	 * of the definition's id.
	 */
	class AddInstance implements Runnable
	{

		private IScenarioInstance instance;
		private boolean isDV;

		AddInstance(IScenarioInstance instance)
		{
			this.instance = instance;
			isDV = instance.getScenarioDefinition().getId().startsWith("DV_");//$NON-NLS-1$
		}

		public void run()
		{
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodeMap
					.get(instance.getScenarioDefinition());
			// If the definition has no node, for example because it was removed first, the
			// instance is dropped without any message.
			if (parent != null)
			{
				addNode(parent, instance, true, isDV);
			}
		}

	}

	/**
	 * Runs on the thread that fires the event; addScenarioDefinition moves the tree change onto
	 * the Swing thread.
	 */
	class ScenarioServiceAdded implements PropertyChangeListener
	{
		public void propertyChange(final PropertyChangeEvent evt)
		{
			LOGGER.debug("ExplorerPanel.<init>$PropertyChangeListener.propertyChange() [PROPERTY_SCENARIO_ADDED] - Detected new scenario definition..."); //$NON-NLS-1$
			IScenarioDefinition scenario = (IScenarioDefinition) evt
					.getNewValue();
			addScenarioDefinition(scenario);
		}
	}

	/**
	 * Attaches the four shared instance listeners to the definition, then queues the creation of
	 * its node under the root. The listeners are attached before the node exists, and AddInstance
	 * drops any instance whose parent node is still missing.
	 */
	protected void addScenarioDefinition(final IScenarioDefinition scenario)
	{
		scenario.addListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded", //$NON-NLS-1$
				instanceCreatedListener);
		scenario.addListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceRemoved", //$NON-NLS-1$
				instanceDeletedListener);
		scenario.addListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceDied", //$NON-NLS-1$
				instanceDiedListener);
		scenario.addListener("com.raldemex.services.scenario.IScenarioDefinition.InstanceEdited", //$NON-NLS-1$
				instanceEditedListener);

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				addNode(root, scenario, false, scenario.getId().startsWith(
						"DV_"));//$NON-NLS-1$
			}
		});
	}

	/**
	 * Creates the node, records it in nodeMap and inserts it in sorted order among its siblings.
	 * The index is that of the first sibling whose user object compares greater than the new one,
	 * so equal objects go after the ones already there. For example, with siblings A and C, adding
	 * B gives index 1. User objects must implement Comparable, or the cast throws
	 * ClassCastException.
	 */
	private void addNode(DefaultMutableTreeNode parent, Object obj,
			boolean bIsInstance, boolean isDV)
	{

		DefaultMutableTreeNode child;
		if (!bIsInstance)
		{
			child = new ScenarioDefinitionNode(obj, isDV);
		}
		else
		{
			child = new ScenarioInstanceNode(obj, isDV);
			((ScenarioInstanceNode) child).setScnInstanceParams(obj);
		}
		nodeMap.put(obj, child);
		int numSiblings = parent.getChildCount();
		@SuppressWarnings("unchecked")
		Comparable<Object> newUserObject = (Comparable<Object>) child
				.getUserObject();
		DefaultMutableTreeNode sibling;
		int nIndex;
		for (nIndex = 0; nIndex < numSiblings; nIndex++)
		{
			sibling = (DefaultMutableTreeNode) parent.getChildAt(nIndex);
			@SuppressWarnings("unchecked")
			Comparable<Object> targetUserObject = (Comparable<Object>) sibling
					.getUserObject();
			if (targetUserObject.compareTo(newUserObject) > 0)
			{
				break;
			}
		}

		treeModel.insertNodeInto(child, parent, nIndex);

		// A new definition always expands the root; an instance expands its parent only when
		// bXpandSubtree is set, and otherwise refreshes the parent so its count label updates.
		if (bXpandSubtree || !bIsInstance)
		{
			explorer.expandPath(new TreePath(parent.getPath()));
		}
		else
		{
			treeModel.nodeStructureChanged(parent);
		}
	}

	/**
	 * Removes the node and its children through the model, then refreshes the parent so the tree
	 * redraws.
	 */
	private void deleteScenarioNode(IScenarioDefinition scenario,
			DefaultMutableTreeNode node)
	{
		TreeNode parentNode = node.getParent();
		treeModel.removeNodeFromParent(node);
		treeModel.nodeStructureChanged(parentNode);
	}
}
