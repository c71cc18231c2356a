package com.raldemex.services.scenario.gui;

import com.raldemex.services.event.IEventService;
import com.raldemex.services.scenario.IScenarioService;
import com.raldemex.services.scenario.ScenarioServiceFactory;
import com.raldemex.swing.SwingUtils;
import com.raldemex.util.ProductLocationManager;

/**
 * Main class of the Raldemex application.
 *
 */
public class Main {

    /**
     * The defaults given in this usage text must match the host and port field initialisers below.
     */
    private static final String USAGE = 
        "Usage:\n" +
        "   java com.raldemex.services.scenario.gui.Main [options]\n" +
        "where options are:\n" +
        "   -h | --help         print this information\n" +
        "   -n | --host         Correlator host [default = localhost]\n" +
        "   -p | --port         Correlator port [default = 15903]\n";

    // default values to use if nothing is specified on the command line
    private static String host = "localhost";
    private static int port = 15903;

    // the main frame
    private static MainFrame mainFrame = null;

    /**
     * Private Constructor.
     */
    private Main() {}

    /**
     * Main method.
     * 
     * @param args Command line arguments.
     */
    public static void main(final String[] args) {
        // need to configure the logging before we try to use any of it
        ProductLocationManager.configureLogging("scenario_browser");
        // Arguments are parsed before the look and feel is set and the service is created. Bad
        // input therefore exits before any connection is attempted.
        parseCommandLineArgs(args);

        SwingUtils.setRaldemexLookAndFeel();
        // The service is created from host and port as left by parsing, which are the defaults
        // unless overridden.
        IScenarioService scenarioService = ScenarioServiceFactory.createScenarioService(host, port, "ScenarioService - GUI",null,null);
        // create the GUI
        mainFrame = new MainFrame(scenarioService);

        // show it
        mainFrame.setVisible(true);            
        
    }

    /**
     * Dispose the event service of the scenario service, if still alive, and exit.
      *
     */
    public static void exit(boolean clean) {
    	// the frame does not exist yet while the command line is being parsed
    	IScenarioService scenarioService = mainFrame == null ? null : mainFrame.getScenarioService();
    	// mainFrame is null when exit is reached during argument parsing, so only the process exit
    	// happens in that case.
    	if(null != scenarioService) {
    		IEventService eventService = scenarioService.getEventService();
        	// The event service is disposed only if it is not already destroyed, so exit can be
        	// called after an earlier shutdown.
        	if(null != eventService  && !eventService.isDestroyed()) {
    			eventService.destroy();
    		}
    	}
    	// Exit status is 0 for a requested help printout and 1 for any usage error.
    	System.exit(clean ? 0 : 1);
    }

    /**
     * Method to print the usage to stdout (or stderr on error) and exit the application.
     */
    private static void printUsageAndExit(boolean clean) {
        if (clean) {
            System.out.print(USAGE);
            exit(true);
        } else {
            System.err.print(USAGE);
            exit(false);
        }
    }
    
    /**
     * Parse command line arguments.
     *
     * @param args Command line arguments.
     */
    private static void parseCommandLineArgs(final String[] args) {

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The non-short-circuit | is harmless here because both equals calls have no side
            // effects.
            if (arg.equals("-n") | arg.equals("--host")) {
                // The value is read only if another argument follows. A flag in last position is a
                // usage error.
                if (args.length != i + 1) {
                    host = args[++i];
                } else {
                    printUsageAndExit(false);
                }
            } else if (arg.equals("-p") | arg.equals("--port")) {
                if (args.length != i + 1) {
                    try {
                        // Only a non-numeric port is rejected. The number's range is not checked
                        // here.
                        port = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException nfe) {
                        printUsageAndExit(false);
                    }
                } else {
                    printUsageAndExit(false);
                }
            } else if (arg.equals("-h") | arg.equals("--help")) {
                printUsageAndExit(true);
            } else {
                // Any unrecognised argument, including a stray positional one, prints usage to
                // stderr and exits with status 1.
                printUsageAndExit(false);
            }
        }

    }

}
