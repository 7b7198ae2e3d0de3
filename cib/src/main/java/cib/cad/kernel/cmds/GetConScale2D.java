/*
 * Lets the user construct a scale factor in a ConScale2D dialog and returns it, formatted, after a
 * message.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.constr.ConScale2D;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

/** The command ConScale: constructs a scale factor (typed, or a size to another) and prints it. */
public class GetConScale2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        final ConScale2D con = new ConScale2D(krnl);
        // A one-element array lets the anonymous listener store the result; NaN marks that no
        // scale has arrived.
        final double[] scale = {Double.NaN};
        con.addListener(new ConScale2D.Listener() {
            public void scaleConstructed(double s) {
                scale[0] = s;
                con.dispose();
            }

            public void dialogAborted() {
                con.dispose();
            }
        });
        con.show();
        // If the scale is still NaN after show returns, as it is after dialogAborted, the command
        // is aborted.
        if (Double.isNaN(scale[0])) {
            throw new CmdAbortedException();
        }
        return Messages.getString("kernel.cmds.GetConScale2D.0") + Geo2D.formatDouble(scale[0]); //$NON-NLS-1$
    }
}
