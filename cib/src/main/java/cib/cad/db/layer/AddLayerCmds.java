package cib.cad.db.layer;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * The AddLayerCmds class is a command set for layers. It registers:
 * AddDINLayers, AddLayer, DumpLayers, SetDefaultLayer, SetLayer,
 * ModDefaultLayer
 */
public class AddLayerCmds
		extends CmdAdapter
{
	public void doCmd(Object object)
			throws CmdAbortedException
	{
		Kernel krnl = (Kernel) object;
		// Command names are registered in lower case, so lookups through the kernel must use the
		// lower-cased form. Each name maps to the command class the kernel runs.
		krnl.addCmd("addDINLayers".toLowerCase(), AddDINLayers.class);	//$NON-NLS-1$
		krnl.addCmd("addLayer".toLowerCase(), AddLayer.class);			//$NON-NLS-1$
		krnl.addCmd("dumpLayers".toLowerCase(), DumpLayers.class);		//$NON-NLS-1$
		krnl.addCmd("setDefaultLayer".toLowerCase(), SetDefaultLayer.class);	//$NON-NLS-1$
		krnl.addCmd("setLayer".toLowerCase(), SetLayer.class);			//$NON-NLS-1$
		krnl.addCmd("modDefaultLayer".toLowerCase(), ModDefaultLayer.class);		//$NON-NLS-1$
	}
}
