package com.raldemex.services.scenario.gui;

import com.raldemex.services.event.IEventService;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IScenarioService;
import com.raldemex.services.scenario.ScenarioServiceFactory;
import com.raldemex.swing.dialogs.AboutDialog;
import com.raldemex.util.Images;
import com.raldemex.util.Logger;
import com.raldemex.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class represents the main JFrame of the application. The class is responsible for
 * allocating the GUI resources and operating with them.
 */
public class MainFrame extends JFrame
{
    private static final Logger LOGGER = Logger.getLogger(MainFrame.class);

    public static final String DV_PREFIX = "DV_";

    /** The internal version of the tool itself */
    public static final String VERSION = "EMdlr 5.0.0.0";

    /** The IScenarioService access for this frame.*/
    private IScenarioService scenarioService;

    /** Handle to the create/edit dialog in this frame */
    private CreateEditDialog createEditDialog;

    /** The Explorer panel */
    private ExplorerPanel explorerPanel;

    /** The Scenario Properties Panel */
    private ScenarioPanel scenarioPanel;

    /** The Instance Properties Panel */
    private InstancePanel instancePanel;

    /** The Connection Status indicator */
    private ConnectionStatusLabel connectionStatusLabel;
    
    /** TextField for the host name */
    private JTextField hostNameField = new JTextField();

    /** TextField for the port number */
    private JTextField portNumberField;
    
    /** Menu item "expand subtrees" */
    private JCheckBoxMenuItem menuItemExpandSubtrees;
    
    /** Panel which holds both the explorer and the properties panels. */
    private JSplitPane splitPanel;

    /** Resources (strings and images) for the browser */
    private static final Resources resources = new Resources(
          "com.raldemex.services.scenario.gui.scenario_browser_resources",
          "/com/raldemex/services/scenario/gui/images/");

    /** The Window Bar Description */
    private static final String windowBarDescr = getResources().getString("MainFrame.programTitle", new Object[0]);

    /** ReloadButton - an instance of {@link DisablableButton}*/
    private DisablableButton reloadButton = new DisablableButton(getResources().getString("MainFrame.connectButtonLabel", new Object[0]));

    /** Name of the current user.
	    * By default, this is set to the value of the MainFrame.defaultUserName resource.
	    * If the USERNAME environment variable is set, this is used instead. 
    */
   private static String USER_NAME = getResources().getString("MainFrame.defaultUserName", new Object[0]); 

    /** The currently selected scenario or instance */
    private Object selection;

    /**
     * Create the MainFrame.
     * @param correlator  the IScenarioService sevices to display
     */
    public MainFrame(IScenarioService correlator)
    {
        super(windowBarDescr);

        // GUI of the program
        // build the top (menu and tool bars)
        // Add in some menu options to the menubar
        setIconImage(Resources.getCommonResources().getCommonImage(Images.SCENARIO_BROWSER_32x32));

        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu(getResources().getString("MainFrame.menuOptions", new Object[0]));
        JMenuItem connectMenu = new JMenuItem(getResources().getString("MainFrame.menuConnect", new Object[0]));
        JMenuItem disconnectMenu = new JMenuItem(getResources().getString("MainFrame.menuDisconnect", new Object[0]));
        JMenuItem exitMenu = new JMenuItem(getResources().getString("MainFrame.menuExit", new Object[0]));
        JMenuItem aboutMenu  = new JMenuItem(getResources().getString("MainFrame.menuAbout", new Object[0]));
        JMenu fileMenu = new JMenu(getResources().getString("MainFrame.menuFile", new Object[0]));
        JMenu helpMenu = new JMenu(getResources().getString("MainFrame.menuHelp", new Object[0]));
        
        // The formatter is built while portNumberField is still null, so it receives null as its
        // field argument; only the button reference is kept.
        portNumberField = new JFormattedTextField(new PortNumberFormatter(reloadButton, portNumberField));

        // pressing enter in the port field reconnects
        portNumberField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Integer.valueOf throws NumberFormatException on an empty or non-numeric field;
                // the formatter does not stop Enter from reaching this listener.
                reload(hostNameField.getText(), Integer.valueOf(portNumberField.getText()).intValue());
            }
        });
        // Registering the field lets the reload button track its validity, which RestartAction
        // checks before reconnecting.
        reloadButton.registerField(portNumberField);

        LOGGER.debug("MainFrame.<init>(IScenarioService) - Creating main frame...");

        
        // Add a window listener to close the connection when the window is closed
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
               // The service is closed before exit so the engine connection is released even when
               // the window is closed directly.
               closeScenarioService();  
                // stop the application
                LOGGER.info("MainFrame - exiting...");
                Main.exit(true);
            }
        });

        // Panel with widgets to change engine loccation
        JLabel hostLabel = new JLabel(getResources().getString("MainFrame.hostLabel", new Object[0]));
        hostLabel.setHorizontalAlignment(JLabel.CENTER);
        JLabel portLabel = new JLabel(getResources().getString("MainFrame.portNumberLabel", new Object[0]));
        portLabel.setHorizontalAlignment(JLabel.CENTER);


        // Set up actions on the menu
        // actions to trigger connections and exits
        connectMenu.addActionListener(new RestartAction());
        fileMenu.add(connectMenu);

        disconnectMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
              closeScenarioService();
            }
        });
        fileMenu.add(disconnectMenu);

        exitMenu.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
              closeScenarioService();
		        // stop the application
              Main.exit(true);
          }
        });
        fileMenu.add(exitMenu);
        menuBar.add(fileMenu);

        menuItemExpandSubtrees = new JCheckBoxMenuItem(getResources().getString("MainFrame.expandSubtreesOnChange", new Object[0]));
        menu.add(menuItemExpandSubtrees);
        menuBar.add(menu);

        aboutMenu.addActionListener(new ActionListener()
        {
             // about dialog - instance is created only once on demand
             private AboutDialog aboutDialog = null;

             public void actionPerformed(ActionEvent e)
             {
                if (aboutDialog == null)
                {
                   // Built on the first click only; later clicks show the same dialog again.
                   aboutDialog = new AboutDialog(MainFrame.this, 
                   "rel/5.0.0.x@191967", getResources().getString("AboutDialog.shortProgramTitle", new Object[0]), VERSION);
                }
                aboutDialog.showDialog();
		      }
       	});
        helpMenu.add(aboutMenu);
        menuBar.add(helpMenu);

        // Save the IScenarioService access
        scenarioService = correlator;

        // Create the Create/Edit dialog
        createEditDialog = new CreateEditDialog(this);

        // Load the values into the host and port fields.
        String host = correlator.getEventService().getEngineClient().getHost();
        // Host and port come from the service passed in, so the fields start out showing the live
        // connection's endpoint.
        int port = correlator.getEventService().getEngineClient().getPort();
        hostNameField.setText(host);
        portNumberField.setText(Integer.toString(port));

        // Create the Connection Status widget
        connectionStatusLabel = new ConnectionStatusLabel();

        // Create split view for the explorer and properties panels
        splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        // Create the scenario and instance panels, but don't show them until
        // the user clicks on a scenario or an instance.
        scenarioPanel = new ScenarioPanel(this);
        // Both property panels share grid cell 0,0; setSelection keeps at most one of them visible
        // at a time.
        scenarioPanel.setVisible(false);
        instancePanel = new InstancePanel(this);
        instancePanel.setVisible(false);

        // Create the properties panel for the right side of the split pane
        JPanel propertiesPanel = new JPanel();
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(Color.white);
        propertiesPanel.add(scenarioPanel, 
                            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        propertiesPanel.add(instancePanel, 
                            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        // Configure the split pane
        splitPanel.setResizeWeight(0.0);
        splitPanel.setBorder(null);
        splitPanel.setContinuousLayout(true);
        splitPanel.setOneTouchExpandable(false);
        splitPanel.setDividerSize(5);
        splitPanel.setRightComponent(propertiesPanel);

        // Layout the widgets
        portNumberField.setColumns(6);
        // The GridLayout given here is replaced by the GridBagLayout on the next line.
        JPanel upperPanel = new JPanel(new GridLayout(1,6));
        upperPanel.setLayout(new GridBagLayout());
        upperPanel.add(connectionStatusLabel, 
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 0, 0));
        upperPanel.add(hostLabel,
                       new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,8,3,8), 0, 0));
        // A weight of 1000 against 1 for the other cells makes the host field take nearly all
        // extra width.
        upperPanel.add(hostNameField,
                       new GridBagConstraints(2, 0, 1, 1, 1000.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 0, 0));
        upperPanel.add(portLabel,
                       new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,8,3,8), 0, 0));
        upperPanel.add(portNumberField,
                       new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 0, 0));
        upperPanel.add(reloadButton,
                       new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 0, 0));

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(upperPanel, 
                             new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.NORTH, 
                                                    GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        // A vertical weight of 200 against 1.0 for the upper panel gives the split pane nearly all
        // extra height.
        getContentPane().add(splitPanel, 
                             new GridBagConstraints(0, 1, 1, 1, 1, 200, GridBagConstraints.NORTH, 
                                                    GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));

        // allocateResources creates explorerPanel, so it must run before the line below reads its
        // state.
        allocateResources(correlator);

        // The menu check box is seeded from the explorer's current setting so both start out
        // agreeing.
        menuItemExpandSubtrees.setState(explorerPanel.getXpandSubtree());

        final ItemListener itemStateChangedListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                explorerPanel.setXpandSubtree(e.getStateChange() == ItemEvent.SELECTED);
            }
        };
        menuItemExpandSubtrees.addItemListener(itemStateChangedListener);
        
        // Button, Enter key and File|Connect all share RestartAction, so all are gated by the
        // button's enabled state.
        reloadButton.addActionListener(new RestartAction());

        // Enable enter-key pressing as a shortcut to connect/reload the connection
        ((JPanel) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "reconnect");
        ((JPanel) getContentPane()).getActionMap().put("reconnect", new RestartAction());

        // add menu bar to frame
        setJMenuBar(menuBar);

        // Size it
        final Dimension FRAME_SIZE = new Dimension(700, 500);
        setSize(FRAME_SIZE);

        // Move it to the center of the screen.
        final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
        // Clamping to the screen keeps the centring offsets from going negative; with a 1024x768
        // screen the 700x500 frame is placed at 162,134.
        if (FRAME_SIZE.height > SCREEN_SIZE.height)
        {
            FRAME_SIZE.height = SCREEN_SIZE.height;
        }
        if (FRAME_SIZE.width > SCREEN_SIZE.width)
        {
            FRAME_SIZE.width = SCREEN_SIZE.width;
        }
        setLocation((SCREEN_SIZE.width - FRAME_SIZE.width) / 2, (SCREEN_SIZE.height - FRAME_SIZE.height) / 2);

        // Set initial state of the connection label
        connectionStatusLabel.setConnected(correlator.getEventService().getEngineClient().isBeanConnected());
        
       // Set or override USER_NAME if specified in the platform's environment
       // Otherwise, use the com.raldemex.scenario.filterUser system property if present
       String strUsername = System.getenv("USERNAME");
       
       // USERNAME wins over the system property; if neither is set the resource default stays in
       // place.
       if (strUsername != null) {
          USER_NAME = strUsername;
       }
       else if (System.getProperty("com.raldemex.scenario.filterUser") != null) {
          // USER_NAME is static, so this value is shared by every MainFrame in the process.
          USER_NAME = System.getProperty("com.raldemex.scenario.filterUser").toString();
       }
       
        LOGGER.debug("MainFrame.<init>(IScenarioService) - done.");
    }

    /**
     * Get port number of the connection.
     * @return the port number of the connection.
     */
    public int getPort()
    {
        // Throws NumberFormatException if the field is empty or not numeric.
        return Integer.parseInt(portNumberField.getText()); 
    }

    /**
     * Get host name of the connection.
     * @return the host name of the connection.
     */
    public String getHost()
    {
       return hostNameField.getText();
    }
    
    /**
     * Resets the connection (if any was present) by creating
     * a new event service connection and recreates all dependent
     * resources/GUI components. 
     * 
     * <p>Call this method by generating a "connect" button press or the like.</p>
     * 
     * @param host the host name to connect to
     * @param port the port number to connect to
     */
    protected void reload(String host, int port)
    {
        // The event service is fetched before the scenario service is disposed, since it is
        // disposed separately afterwards.
        IEventService eventService = null;
        if( scenarioService != null )
        {
            eventService = scenarioService.getEventService();
            scenarioService.destroy();
        }
        // Skipped when the event service is already destroyed, so it is never disposed twice here.
        if (null != eventService && !eventService.isDestroyed())
        {
            eventService.destroy();
        }

        // Establish a new scenario service and (re-)create the gui using this service
        scenarioService = ScenarioServiceFactory.createScenarioService(host, port, "ScenarioService - GUI", null, null);

        // A fresh explorer panel replaces the old one, so its expand setting is reapplied from the
        // menu below.
        allocateResources(scenarioService);
		
        explorerPanel.setXpandSubtree(menuItemExpandSubtrees.getState());
    }

    /**
     * Allocate the GUI resources related to the supplied connection.
     * Set up listeners, remaining to the given scenario service 
     * @param correlator The scenario service.
     */
    protected void allocateResources(IScenarioService correlator)
    {
        // Attach status listener to the event service
        correlator.getEventService().getEngineClient().addPropertyChangeListener("beanConnected", new StatusChangeListener());

        scenarioService = correlator;

        // Create the explorer panel for the left side of the split pane
        explorerPanel = new ExplorerPanel(this);
        splitPanel.setLeftComponent(explorerPanel);
    }

    /**
     * Class representing a listener for the change of the connection status.
     */
    class StatusChangeListener implements PropertyChangeListener
    {
        /**
         * Listener which updates the connection indicator and the window title.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
        	// Property changes may come from a non-Swing thread, so UI updates are posted to the
        	// event dispatch thread.
        	SwingUtilities.invokeLater(new Runnable()
           {
              public void run()
              {
              	boolean bIsConnected = false;
              	String strDescr = "";
              	
           	   // After disconnect scenarioService is null, so the label shows disconnected and the
           	   // title loses its host and port suffix.
           	   if (null != scenarioService)
           	   {
           	   	bIsConnected = scenarioService.getEventService().getEngineClient().isBeanConnected();
           	   	strDescr = " - " + scenarioService.getEventService().getEngineClient().getHost() + " : " +
           	   	                    Integer.toString(scenarioService.getEventService().getEngineClient().getPort());
           	   }
           	
           	   connectionStatusLabel.setConnected(bIsConnected);
              	setTitle(windowBarDescr + strDescr);
              }
           });
        }
    }

    /**
     * Close the IScenarioService and dispose of its EventService. This method
     * is called at window close time and from the File|Disconnect and File|Exit
     * menu options.
     */
    protected void closeScenarioService()
    {
        // shutdown the scenarioService/disconnect from the engine
        if( scenarioService != null )
        {
           IEventService eventService = scenarioService.getEventService();
            LOGGER.debug("MainFrame - destroying ScenarioService...");
            scenarioService.destroy();
            // Nulling the field makes repeated calls from Disconnect, Exit and window closing do
            // nothing.
            scenarioService = null;
	        // Free the engine clients etc.
            LOGGER.debug("MainFrame - disconnecting and destroying EventService...");
            if (null != eventService && !eventService.isDestroyed())
            {
               eventService.destroy();
            }
        }
    }

    /**
     * Get the ScenarioService
     * @return  the IScenarioService access for this frame.
     */
    protected IScenarioService getScenarioService()
    {
        return scenarioService;
    }

    /**
     * Get the user name for the currently logged on user.
     * @return A <tt>String</tt> containing the name of the currently logged on user
     */
    protected String getUser()
    {
        return USER_NAME;
    }

    /**
     * Get the handle to the Create/Edit dialog
     * @return The create/edit dialog in this frame
     */
    protected CreateEditDialog getCreateEditDialog()
    {
        return createEditDialog;
    }

    /**
     * Get the most recently selected object
     * @return The last selected scenario or instance, or null if nothing has been selected
     */
    protected Object getSelection()
    {
        return selection;
    }
    
    /**
     * Set the selected object
     * @param obj the object that has been selected. 
     */
    protected void setSelection(Object obj)
    {
        // Selecting the same object again is ignored so its panel is not reset.
        if (obj != selection)
        {
            // Hide the previously selected property view.
            if (selection instanceof IScenarioDefinition)
            {
                // The panel's content is cleared before hiding, so a hidden panel holds no old
                // scenario or instance.
                scenarioPanel.setScenario(null);
                scenarioPanel.setVisible(false);
            }
            else if (selection instanceof IScenarioInstance)
            {
                instancePanel.setInstance(null);
                instancePanel.setVisible(false);
            }

            // Objects that are neither a definition nor an instance leave both panels hidden.
            selection = obj;

            // Show the selection's property view.
            if( selection instanceof IScenarioDefinition)
            {
                scenarioPanel.setScenario((IScenarioDefinition)selection);
                scenarioPanel.setVisible(true);
            }
            else if( selection instanceof IScenarioInstance )
            {
                instancePanel.setInstance((IScenarioInstance)selection);
                instancePanel.setVisible(true);
            }
        }
    }

    /**
     * Get the <code>Resources</code> object that holds resources such as icons. 
     * @return the resources.
     */
    public static Resources getResources()
    {
      return resources;
    }

  /**
   * Reloads the connection using the host and port fields,
   * if the reload button is enabled
   */
   class RestartAction extends AbstractAction
   {
      public void actionPerformed(ActionEvent evt)
      {
         // The button is disabled while the port text fails validation, so an invalid port never
         // starts a reconnect.
         if (reloadButton.isEnabled())
         {
            reload(hostNameField.getText(), Integer.valueOf(portNumberField.getText()).intValue());
         }
      }
   }
}
