package cib.cad.view;

import cib.cad.kernel.InputDeviceAdapter;

/**
 * The input device of the command line: fires what the user enters in the
 * command line dialog panel (typed lines, the chosen buttons).
 */
public class CmdLineDialogInputDevice extends InputDeviceAdapter {

	public CmdLineDialogInputDevice(CmdLineDialogPanel panel) {
		panel.addListener(new CmdLineDialogPanel.Listener() {
			@Override
			public void gotInput(String input) {
				// Input that arrives while this device is disabled is dropped, not queued.
				if (isEnabled())
					fireInput(input);
			}
		});
	}
}
