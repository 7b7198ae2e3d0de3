/*
 * Builds the File toolbar for a kernel's GraphicalUserInterface: image buttons for new, load,
 * store and print, followed by recorder buttons for play, record, suspend, resume and stop, each
 * sending a kernel command name. A Kernel.Listener disables the four file buttons while a command
 * runs and re-enables them when the kernel waits. The same listener keeps a small recorder state
 * driven by the names of the commands that start, and enables record, suspend, resume and stop
 * from that state. Play is never toggled.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 *  Adds File toolbar.
 *
 */
public class AddFileToolBar extends AddToolBar {
	public static final String NAME = "File"; //$NON-NLS-1$
	
	/**
	 *  Adds toolbar.
	 *
	 *@param  context  kernel
	 */
	@Override
	protected void _addToolBar(Object context) {
		final Kernel krnl = (Kernel)context;
		GraphicalUserInterface gui = (GraphicalUserInterface)krnl.getUserInterface();
		final JPanel tbp = gui.getToolBarPanel();
		
		// A toolbar already named "File" in the toolbar panel causes only a warning on standard
		// error and an early return.
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddFileToolBar.1") + NAME + //$NON-NLS-1$
            	Messages.getString("view.cmds.AddFileToolBar.2")); //$NON-NLS-1$
			return;
		}

		gui.addInputDevice(m_inputDevice);

		// NAME titles the JToolBar, and rollover mode lets the buttons show rollover effects under
		// the mouse.
		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);
		// The first argument is a fixed English name; the third is a translated string from the
		// message bundle.
		final JButton newButton = ViewUtilities.createImageButton("New",  //$NON-NLS-1$
											  getImageURL("cib/cad/img/new.gif"),  //$NON-NLS-1$
											  Messages.getString("view.cmds.AddFileToolBar.5")); //$NON-NLS-1$
		// The file buttons pass an extra argument of 1 to _CmdListener; play and the four recorder
		// buttons use the one-argument constructor.
		newButton.addActionListener(new _CmdListener("new",  //$NON-NLS-1$
					                                                1));
		m_toolBar.add(newButton);

		final JButton loadButton = ViewUtilities.createImageButton("Open",  //$NON-NLS-1$
											  getImageURL("cib/cad/img/load.gif"),  //$NON-NLS-1$
											  Messages.getString("view.cmds.AddFileToolBar.9")); //$NON-NLS-1$
		loadButton.addActionListener(new _CmdListener("load",  //$NON-NLS-1$
					                                                 1));
		m_toolBar.add(loadButton);

		final JButton storeButton = ViewUtilities.createImageButton("Save",  //$NON-NLS-1$
											  getImageURL("cib/cad/img/store.gif"),  //$NON-NLS-1$
											  Messages.getString("view.cmds.AddFileToolBar.13")); //$NON-NLS-1$
		storeButton.addActionListener(new _CmdListener("store",  //$NON-NLS-1$
					                                                 1));
		m_toolBar.add(storeButton);

		m_toolBar.addSeparator();

		final JButton printButton = ViewUtilities.createImageButton("Print",  //$NON-NLS-1$
											getImageURL("cib/cad/img/print.gif"),  //$NON-NLS-1$
											Messages.getString("view.cmds.AddFileToolBar.17")); //$NON-NLS-1$
		printButton.addActionListener(new _CmdListener("print", //$NON-NLS-1$
                                                                1));
		m_toolBar.add(printButton);

		m_toolBar.addSeparator();

		final JButton playButton = ViewUtilities.createImageButton("Run",  //$NON-NLS-1$
										 	  getImageURL("cib/cad/img/play.gif"),  //$NON-NLS-1$
										 	  Messages.getString("view.cmds.AddFileToolBar.21")); //$NON-NLS-1$
		playButton.addActionListener(new _CmdListener("play")); //$NON-NLS-1$
		m_toolBar.add(playButton);

		final JButton recordButton = ViewUtilities.createImageButton("Record",  //$NON-NLS-1$
											getImageURL("cib/cad/img/record.gif"), //$NON-NLS-1$
											Messages.getString("view.cmds.AddFileToolBar.25")); //$NON-NLS-1$
		recordButton.addActionListener(new _CmdListener("record")); //$NON-NLS-1$
		m_toolBar.add(recordButton);

		final JButton suspendButton = ViewUtilities.createImageButton("Suspend",  //$NON-NLS-1$
											getImageURL("cib/cad/img/suspend.gif"), //$NON-NLS-1$
											Messages.getString("view.cmds.AddFileToolBar.29")); //$NON-NLS-1$
		suspendButton.addActionListener(new _CmdListener("suspend")); //$NON-NLS-1$
		m_toolBar.add(suspendButton);

		final JButton resumeButton = ViewUtilities.createImageButton("Resume",  //$NON-NLS-1$
											getImageURL("cib/cad/img/resume.gif"), //$NON-NLS-1$
											Messages.getString("view.cmds.AddFileToolBar.33")); //$NON-NLS-1$
		resumeButton.addActionListener(new _CmdListener("resume")); //$NON-NLS-1$
		m_toolBar.add(resumeButton);

		final JButton stopButton = ViewUtilities.createImageButton("Stop",  //$NON-NLS-1$
											getImageURL("cib/cad/img/stop.gif"), //$NON-NLS-1$
											Messages.getString("view.cmds.AddFileToolBar.37")); //$NON-NLS-1$
		stopButton.addActionListener(new _CmdListener("stop")); //$NON-NLS-1$
		m_toolBar.add(stopButton);

		// The recorder state lives in this listener instance, so only this toolbar's buttons
		// follow it.
		krnl.addListener(new Kernel.Listener() {
			private static final int NOT_RECORDING = 0;
			private static final int RECORDING = 1;
			private static final int RECORDING_SUSPENDED = 2;
			// Starts as NOT_RECORDING, but the recorder buttons keep their initial enabled state
			// until the first cmdStarts call, the only place that sets them.
			private int m_recorderStatus = NOT_RECORDING;

			@Override
			public void waitingForCmd() {
				// Only the four file buttons are re-enabled here; the recorder buttons keep
				// whatever cmdStarts last set.
				newButton.setEnabled(true);
				loadButton.setEnabled(true);
				storeButton.setEnabled(true);
				printButton.setEnabled(true);
			}

			@Override
			public void cmdStarts(final String cmdName) {
				newButton.setEnabled(false);
				loadButton.setEnabled(false);
				storeButton.setEnabled(false);
				printButton.setEnabled(false);

				// Names are compared case-insensitively, and any other command leaves the state
				// unchanged. Record and resume move to RECORDING, suspend to RECORDING_SUSPENDED
				// and stop to NOT_RECORDING, without checking the previous state.
				if (cmdName.equalsIgnoreCase("record")) { //$NON-NLS-1$
					m_recorderStatus = RECORDING;
				}
				else if (cmdName.equalsIgnoreCase("suspend")) { //$NON-NLS-1$
					m_recorderStatus = RECORDING_SUSPENDED;
				}
				else if (cmdName.equalsIgnoreCase("resume")) { //$NON-NLS-1$
					m_recorderStatus = RECORDING;
				}
				else if (cmdName.equalsIgnoreCase("stop")) { //$NON-NLS-1$
					m_recorderStatus = NOT_RECORDING;
				}

				// Recomputed on every command start, including unrelated ones. After "record",
				// only suspend and stop are enabled; after "suspend", resume and stop; after
				// "stop", only record.
				recordButton.setEnabled(m_recorderStatus == NOT_RECORDING);
				suspendButton.setEnabled(m_recorderStatus == RECORDING);
				resumeButton.setEnabled(m_recorderStatus == RECORDING_SUSPENDED);
				stopButton.setEnabled(m_recorderStatus == RECORDING ||
									  m_recorderStatus == RECORDING_SUSPENDED);
					
			}
		});

		// The toolbar joins the panel only after all buttons and the listener are set up.
		tbp.add(m_toolBar);
	}
}
