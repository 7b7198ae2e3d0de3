package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Registers a command name for a command class, loaded by its name through
 * the kernel's class loader (so classes of added class paths and plug-ins
 * may be used); a registered name gets the new class.
 */
public class PutCmd extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        // Both names are trimmed, so blanks around the typed input are not part of them.
        String name = krnl.readString(Messages.getString("kernel.cmds.PutCmd.0")).trim(); //$NON-NLS-1$
        String className = krnl.readString(Messages.getString("kernel.cmds.PutCmd.1")).trim(); //$NON-NLS-1$
        Class<?> cls;
        try {
            // Initializes the class through the kernel's loader, so classes of added class paths
            // and plug-ins resolve. A class that is found but fails to link or initialize raises a
            // LinkageError and is reported the same way.
            cls = Class.forName(className, true, krnl.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            System.err.println(Messages.getString("kernel.cmds.PutCmd.2") + className); //$NON-NLS-1$
            return;
        }
        // Only Cmd classes may be registered. On this error nothing is added, and m_toString stays
        // null.
        if (!Cmd.class.isAssignableFrom(cls)) {
            System.err.println(className + Messages.getString("kernel.cmds.PutCmd.3")); //$NON-NLS-1$
            return;
        }
        krnl.addCmd(name, cls.asSubclass(Cmd.class));
        m_toString = name + Messages.getString("kernel.cmds.PutCmd.4") + className; //$NON-NLS-1$
        System.out.println(this);
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
