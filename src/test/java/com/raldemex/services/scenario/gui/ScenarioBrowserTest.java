/*
 * Drives the scenario browser end to end through its widgets. setUp starts a StandIn, launches the
 * browser with Main.main, keeps the displayable MainFrame and waits until the tree holds both
 * definitions. Tests select tree nodes, click buttons found by their resource-bundle text, fill
 * dialog fields and wait for the tree text to change; some use a second client, other, to create
 * instances. Widget reads and writes go through onEdt, while clicks are posted with invokeLater so
 * a modal dialog cannot block the test thread. usage runs Main in a separate headless JVM to check
 * exit codes.
 */
package com.raldemex.services.scenario.gui;

import static com.raldemex.services.scenario.ScenarioServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioService;
import com.raldemex.services.scenario.ScenarioServiceFactory;
import com.raldemex.standin.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scenario browser as Main starts it, against the stand-in, driven through its widgets. Needs a
 * display (the CI runs the tests under xvfb-run).
 */
public class ScenarioBrowserTest
{
	private StandIn standIn;
	private MainFrame frame;
	private IScenarioService other;

	@Before
	public void setUp() throws Exception
	{
		standIn = new StandIn(0);
		standIn.start();
		Main.main(new String[] {"-n", "localhost", "-p", Integer.toString(standIn.getPort())});
		// Frame.getFrames also returns frames disposed by earlier tests, so only a displayable
		// MainFrame is taken.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof MainFrame && f.isDisplayable())
			{
				frame = (MainFrame) f;
			}
		}
		await("both definitions in the tree", () -> root().getChildCount() == 2);
	}

	@After
	public void tearDown() throws Exception
	{
		// other is set only by tests that call otherClientsAlert.
		if (other != null)
		{
			other.destroy();
			other.getEventService().destroy();
		}
		onEdt(() -> { frame.closeScenarioService(); frame.dispose(); return null; });
		standIn.stop();
	}

	private static <T> T onEdt(Callable<T> call) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		// invokeAndWait blocks until the call has run on the Swing thread. Checked exceptions are
		// wrapped because Runnable cannot throw them, and the result comes out through an
		// AtomicReference.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(call.call());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** The components under c (menus included) of the class, in order. */
	private static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// A JMenu keeps its items in its popup menu, so getMenuComponents is needed to reach them;
		// getComponents would miss them.
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Container)
			{
				// Adding each match before searching its children gives a depth-first, pre-order
				// list.
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	/** The button or menu item that shows the resource text of the key. */
	private static AbstractButton button(Container c, String key)
	{
		// Looks the text up by key, so the search matches whatever the bundle says.
		String text = MainFrame.getResources().getString(key);
		for (AbstractButton b : all(c, AbstractButton.class))
		{
			// Menu items count even when not showing, since they are hidden while their menu is
			// closed; buttons on hidden panels are skipped, and the first match wins.
			if (text.equals(b.getText()) && (b.isShowing() || b instanceof JMenuItem))
			{
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Clicks later on the Swing thread, since the click may open a modal dialog. */
	private static void click(AbstractButton b)
	{
		// doClick returns only when a modal dialog it opens has closed, so running it directly
		// would stall the test.
		SwingUtilities.invokeLater(b::doClick);
	}

	private JTree tree()
	{
		return all(frame.getContentPane(), JTree.class).get(0);
	}

	private TreeNode root()
	{
		return (TreeNode) tree().getModel().getRoot();
	}

	/** The tree node labels, indented by depth. */
	private String treeText() throws Exception
	{
		// Each level adds two spaces, for example "Scenario Service", then "  Price Alert (1)",
		// then "    id=1 [...]", the form the tests search for.
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (Object n : java.util.Collections.list(((DefaultMutableTreeNode) root()).preorderEnumeration()))
			{
				text.append("  ".repeat(((DefaultMutableTreeNode) n).getLevel())).append(n).append('\n');
			}
			return text.toString();
		});
	}

	private void select(String... labels) throws Exception
	{
		// The selection is cleared first, then every node whose label starts with one of the
		// labels is added, so "Price Alert" selects "Price Alert (1)".
		onEdt(() -> {
			tree().clearSelection();
			for (Object n : java.util.Collections.list(((DefaultMutableTreeNode) root()).preorderEnumeration()))
			{
				for (String label : labels)
				{
					if (n.toString().startsWith(label))
					{
						tree().addSelectionPath(new TreePath(((DefaultMutableTreeNode) n).getPath()));
					}
				}
			}
			return null;
		});
	}

	/** The visible dialog of the class, once it shows. */
	private static <T extends Window> T window(Class<T> type) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<T>();
		// Polls until a showing window of the type exists; if there are several, the last one
		// found is returned.
		await("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
			{
				if (type.isInstance(w) && w.isShowing())
				{
					found.set(type.cast(w));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** The component after the label in the dialog's form. */
	private static Component fieldOf(Container dialog, String label)
	{
		for (JLabel l : all(dialog, JLabel.class))
		{
			// Form labels end in a colon, and the field is the component right after the label in
			// the same parent, for example the "Quantity:" label and its field.
			if (l.getText().equals(label + ":"))
			{
				List<Component> row = Arrays.asList(l.getParent().getComponents());
				return row.get(row.indexOf(l) + 1);
			}
		}
		throw new AssertionError("no field " + label);
	}

	private IScenarioDefinition otherClientsAlert() throws Exception
	{
		// A second, separate client, used to create instances that the browser must discover.
		other = ScenarioServiceFactory.createScenarioService("localhost", standIn.getPort(), "other", null, null);
		await("other client's discovery", () -> other.getScenarioById("Price_Alert") != null);
		return other.getScenarioById("Price_Alert");
	}

	@Test
	public void treeShowsDefinitionsAndInstancesAndPanelsShowParameters() throws Exception
	{
		// createInstance without values uses the defaults, which the tree is expected to show as
		// [ACME, 100.0, above, 10, true].
		otherClientsAlert().createInstance("bob");
		await("the instance in the tree", () -> treeText().contains("    id=1 [ACME, 100.0, above, 10, true]\n"));
		assertTrue(treeText(), treeText().startsWith("Scenario Service\n  Order Throttle\n  Price Alert (1)\n"));
		select("Price Alert");
		List<String> labels = new ArrayList<String>();
		for (JLabel l : all(frame.getContentPane(), JLabel.class))
		{
			// Hidden labels become empty strings, so the expected run of text only matches when
			// those labels show next to each other.
			labels.add(l.isShowing() ? l.getText() : "");
		}
		assertTrue(labels.toString(), String.join(" ", labels).contains(
			"Symbol (string) Limit (float) Direction (enumeration) Quantity (integer) Active (boolean) Last Price (float) Alerts (integer) Status (string)"));
		select("id=1");
		assertTrue(all(frame.getContentPane(), JLabel.class).stream().anyMatch(l -> l.isShowing() && l.getText().equals("waiting")));
	}

	@Test
	public void createAndEditThroughTheDialog() throws Exception
	{
		select("Price Alert");
		click(button(frame.getContentPane(), "ScenarioPanel.newInstanceButtonLabel"));
		CreateEditDialog dialog = window(CreateEditDialog.class);
		AbstractButton ok = button(dialog, "CreateEditDialog.okButtonText");
		// commitEdit runs on the Swing thread and throws ParseException for text it cannot parse,
		// which onEdt would wrap. The first label in the dialog is expected to be the Quantity
		// warning, with OK disabled.
		String warning = onEdt(() -> {
			JFormattedTextField quantity = (JFormattedTextField) fieldOf(dialog, "Quantity");
			quantity.setText("5000");
			quantity.commitEdit();
			return all(dialog, JLabel.class).get(0).getText();
		});
		assertTrue(warning, warning.startsWith("Quantity: ") && !ok.isEnabled());
		onEdt(() -> {
			JFormattedTextField quantity = (JFormattedTextField) fieldOf(dialog, "Quantity");
			quantity.setText("7");
			quantity.commitEdit();
			return null;
		});
		// With 7 accepted, OK creates the instance and the tree shows 7 as its fourth value.
		click(ok);
		await("the new instance", () -> treeText().contains("id=1 [ACME, 100.0, above, 7, true]"));

		select("id=1");
		click(button(frame.getContentPane(), "Instancepanel.editButtonLabel"));
		CreateEditDialog edit = window(CreateEditDialog.class);
		onEdt(() -> { ((JTextField) fieldOf(edit, "Limit")).setText("250.5"); return null; });
		// In the edit dialog Symbol must be read-only, while Limit can still be changed.
		assertTrue(!((JTextField) fieldOf(edit, "Symbol")).isEditable());
		click(button(edit, "CreateEditDialog.okButtonText"));
		await("the edited instance", () -> treeText().contains("id=1 [ACME, 250.5, above, 7, true]"));
	}

	@Test
	public void deleteOneSelectedAndAll() throws Exception
	{
		IScenarioDefinition alert = otherClientsAlert();
		// The five instances are expected to get ids 1 to 5.
		for (int i = 0; i < 5; i++)
		{
			alert.createInstance("bob");
		}
		await("five instances", () -> treeText().contains("Price Alert (5)"));
		select("id=1");
		click(button(frame.getContentPane(), "Instancepanel.deleteButtonLabel"));
		await("one deleted", () -> treeText().contains("Price Alert (4)") && !treeText().contains("id=1 "));
		select("id=2", "id=3");
		// Clicks the first item of the tree's popup menu, posted later like click.
		SwingUtilities.invokeLater(() -> ((AbstractButton) tree().getComponentPopupMenu().getComponent(0)).doClick());
		// Deleting ids 2 and 3 leaves 4 and 5, hence the count of 2 and id=4 still being listed.
		await("selected deleted", () -> treeText().contains("Price Alert (2)") && treeText().contains("id=4 "));
		select("Price Alert");
		click(button(frame.getContentPane(), "ScenarioPanel.deleteAllInstancesButton"));
		// With no instances the definition shows without a count; the other client's copy has to
		// be empty too.
		await("all deleted", () -> treeText().contains("  Price Alert\n") && alert.getInstances().isEmpty());
	}

	@Test
	public void disconnectAndConnectAgain() throws Exception
	{
		String connected = MainFrame.getResources().getString("ConnectionStatusLabel.connectedText");
		JLabel status = all(frame.getContentPane(), ConnectionStatusLabel.class).get(0);
		assertEquals(connected, status.getText());
		click(button(frame.getJMenuBar(), "MainFrame.menuDisconnect"));
		// Disconnecting must empty the tree and change the status text.
		await("disconnected", () -> root().getChildCount() == 0 && !status.getText().equals(connected));
		click(button(frame.getJMenuBar(), "MainFrame.menuConnect"));
		await("connected from the menu", () -> root().getChildCount() == 2 && status.getText().equals(connected));

		click(button(frame.getJMenuBar(), "MainFrame.menuDisconnect"));
		await("disconnected", () -> root().getChildCount() == 0);
		// The test takes the second JTextField in the content pane as the port field;
		// postActionEvent fires its action as if Enter had been pressed.
		JTextField port = all(frame.getContentPane(), JTextField.class).get(1);
		onEdt(() -> { port.setText(Integer.toString(standIn.getPort())); port.postActionEvent(); return null; });
		await("connected from the port field", () -> root().getChildCount() == 2 && status.getText().equals(connected));
		assertTrue(frame.getTitle(), frame.getTitle().endsWith(" - localhost : " + standIn.getPort()));
	}

	@Test
	public void aboutDialog() throws Exception
	{
		click(button(frame.getJMenuBar(), "MainFrame.menuAbout"));
		Window about = window(com.raldemex.swing.dialogs.AboutDialog.class);
		assertTrue(all(about, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains(MainFrame.VERSION)));
		onEdt(() -> { about.dispose(); return null; });
	}

	@Test
	public void usage() throws Exception
	{
		// run gives "0 usage" here, the exit code followed by the marker.
		assertEquals("0 usage", run("-h"));
		assertEquals("1 usage", run("--bad"));
		// A port that is not a number has to give the usage text and exit code 1.
		assertEquals("1 usage", run("-p", "port"));
	}

	/** Runs the browser in its own JVM: the exit code, and "usage" when it printed the usage. */
	private static String run(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
			+ File.separator + "java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream())
		{
			// All output is read before waitFor, so the child cannot stall on a full pipe.
			in.transferTo(out);
		}
		// For example "1 usage"; when the usage text is missing, the raw output follows the code
		// instead, which shows up in the assertion message.
		return p.waitFor() + (out.toString().contains("Usage:\n   java " + Main.class.getName()) ? " usage" : " " + out);
	}
}
