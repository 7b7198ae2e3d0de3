package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The 'cib.cad.view.cmds.AddMiscToolBar' class adds a tool bar to the graphical
 * user interface that contains the 'Miscellaneous' commands.
 */
public class AddMiscToolBar extends AddToolBar {
	// **************************************** Named constants

	/**
	 * The 'NAME' constant specifies a name to identify the tool bar (used to
	 * check if a tool bar has already been added).
	 */
	public static final String NAME = "Misc"; //$NON-NLS-1$

	// **************************************** Methods

	/* (non-Javadoc)
	 * @see cib.cad.view.cmds.AddToolBar#_addToolBar(java.lang.Object)
	 */
	protected void _addToolBar(final Object context) {
		// The context must be a Kernel with a GraphicalUserInterface, or these casts throw
		// ClassCastException.
		final Kernel krnl = (Kernel) context;
		final GraphicalUserInterface gui = (GraphicalUserInterface) krnl
				.getUserInterface();
		final JPanel tbp = gui.getToolBarPanel();
		// See if the tool bar has already been added.
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddMiscToolBar.1") + NAME + //$NON-NLS-1$
												Messages.getString("view.cmds.AddMiscToolBar.2"));     //$NON-NLS-1$
			// Returning before the input device and kernel listener are registered keeps a
			// repeated call from adding a second tool bar or listener.
			return;
		}
		// Add the input device to the graphical user interface.
		gui.addInputDevice(m_inputDevice);
		// Add a tool bar to the graphical user interface.
		m_toolBar = new JToolBar(NAME);
		// In rollover mode a button's border is drawn only while the pointer is over it.
		m_toolBar.setRollover(true);
		// Add a preferences button to the tool bar.
		JButton prefsButton = ViewUtilities.createImageButton("Preferences", //$NON-NLS-1$
				getImageURL("cib/cad/img/prefs.gif"), Messages.getString("view.cmds.AddMiscToolBar.5")); //$NON-NLS-1$
		// The preferences button is left out of the kernel listener below, so it stays enabled
		// while a command runs.
		prefsButton.addActionListener(new _CmdListener("prefs")); //$NON-NLS-1$
		m_toolBar.add(prefsButton);
		// Add a setscale button to the tool bar.
		JButton setScaleButton = ViewUtilities.createImageButton("SetScale", //$NON-NLS-1$
				getImageURL("cib/cad/img/setscale.gif"), Messages.getString("view.cmds.AddMiscToolBar.9")); //$NON-NLS-1$
		setScaleButton.addActionListener(new _CmdListener("setscale", 1)); //$NON-NLS-1$
		m_toolBar.add(setScaleButton);
		// Add a setucs button to the tool bar.
		JButton setUCSButton = ViewUtilities.createImageButton("SetUCS", //$NON-NLS-1$
				getImageURL("cib/cad/img/setucs.gif"),     //$NON-NLS-1$
					Messages.getString("view.cmds.AddMiscToolBar.13"));         //$NON-NLS-1$
		setUCSButton.addActionListener(new _CmdListener("setucs", 1)); //$NON-NLS-1$
		m_toolBar.add(setUCSButton);
		// Add a kernel listener to see if the current command is finished.
		krnl.addListener(new Kernel.Listener() {

			/* (non-Javadoc)
			 * @see cib.cad.kernel.Kernel.Listener#waitingForCmd()
			 */
			public void waitingForCmd() {
				setScaleButton.setEnabled(true);
				setUCSButton.setEnabled(true);
			}

			/* (non-Javadoc)
			 * @see cib.cad.kernel.Kernel.Listener#cmdStarts(java.lang.String)
			 */
			public void cmdStarts(String cmdName) {
				// Disabled when any command starts, and enabled again only once the kernel waits
				// for the next command.
				setScaleButton.setEnabled(false);
				setUCSButton.setEnabled(false);
			}
		});
		// Add the tool bar to the graphical user interface.
		tbp.add(m_toolBar);
	}
}
