/*
 * Registers attribute command classes with the kernel passed as context, each under its command
 * name converted to lower case; one call makes 25 registrations, each pairing a fixed name with
 * the class that implements it.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

public class AddAttributeCmds extends CmdAdapter {
    public void doCmd(Object context) throws CmdAbortedException {
        // The context must be a Kernel; any other object makes this cast throw ClassCastException
        // before any command is registered.
        Kernel krnl= (Kernel) context;
        // attributes
        krnl.addCmd("addDINAttributes".toLowerCase(), AddDINAttributes.class);
        krnl.addCmd("modDefAttByDefLayer".toLowerCase(), ModifyDefAttributesByDefLayer.class);
        krnl.addCmd("modAttByLayer".toLowerCase(), ModifyAttributesByLayer.class);
        krnl.addCmd("modDefAttribute".toLowerCase(), ModifyDefaultAttributes.class);
        krnl.addCmd("modDefLineWidth".toLowerCase(), ModifyDefaultLineWidth.class);
        krnl.addCmd("modDefLinePattern".toLowerCase(), ModifyDefaultLinePattern.class);
        krnl.addCmd("modDefDrawPaint".toLowerCase(), ModifyDefaultDrawPaint.class);
        krnl.addCmd("modDefFillPaint".toLowerCase(), ModifyDefaultFillPaint.class);
        krnl.addCmd("modDefFontFamily".toLowerCase(), ModifyDefaultFontFamily.class);
        krnl.addCmd("modDefTextSize".toLowerCase(), ModifyDefaultTextSize.class);
        krnl.addCmd("modDefVisibility".toLowerCase(), ModifyDefaultVisibility.class);

        // Names starting with "def" form a group separate from the "modDef" names above and the
        // "mod" names below, and each is mapped to its own class.
        krnl.addCmd("defLineWidth".toLowerCase(), DefineLineWidth.class);
        krnl.addCmd("defLinePattern".toLowerCase(), DefineLinePattern.class);
        krnl.addCmd("defDrawPaint".toLowerCase(), DefineDrawPaint.class);
        krnl.addCmd("defFillPaint".toLowerCase(), DefineFillPaint.class);
        krnl.addCmd("defFontFamily".toLowerCase(), DefineFontFamily.class);
        krnl.addCmd("defTextSize".toLowerCase(), DefineTextSize.class);

        krnl.addCmd("modLineWidth".toLowerCase(), ModifyLineWidth.class);
        krnl.addCmd("modLinePattern".toLowerCase(), ModifyLinePattern.class);
        krnl.addCmd("modDrawPaint".toLowerCase(), ModifyDrawPaint.class);
        krnl.addCmd("modFillPaint".toLowerCase(), ModifyFillPaint.class);
        krnl.addCmd("modFontFamily".toLowerCase(), ModifyFontFamily.class);
        krnl.addCmd("modTextSize".toLowerCase(), ModifyTextSize.class);
        krnl.addCmd("modVisibility".toLowerCase(), ModifyVisibility.class);
        krnl.addCmd("dumpAttributes".toLowerCase(), DumpAttributes.class);
    }
}
