package cib.cad;

import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.AddPlugin;
import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.view.cmds.AddViewCmds;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Starts CADEMIA: the kernel with the standard commands, the graphical user
 * interface with its menus and tool bars, the plug-ins loaded before (they
 * extend the window), then the command loop. Commands are typed on the command line of the window and on the
 * standard input. With the argument <code>-nogui</code>, or without a display,
 * the kernel reads its commands from the standard input alone.
 */
public class Cademia {

    public static void main(String[] args) throws IOException {
        Kernel krnl = Kernel.getInstance();
        StandardCommands.addAll(krnl);
        krnl.addCmd("AddViewCmds", AddViewCmds.class); //$NON-NLS-1$
        // Without a display, or with -nogui, only the attribute and layer commands are added; no
        // window, menu or tool commands are run.
        if (GraphicsEnvironment.isHeadless() || Arrays.asList(args).contains("-nogui")) { //$NON-NLS-1$
            krnl.doCmdLine("addAttributeCmds; addLayerCmds"); //$NON-NLS-1$
        } else {
            krnl.doCmdLine("GUI; AddViewCmds; addAttributeCmds; addLayerCmds; AddDefaultMenus; AddDefaultTools"); //$NON-NLS-1$
            // This runs only with a window; without one the kernel reads the standard input itself
            // in run().
            _readStandardInput(krnl);
            // The plug-in property is a list of jar paths split by the platform path separator;
            // entries that are not existing files are skipped.
            for (String jar : krnl.getProperty(AddPlugin.PROPERTY, "").split(File.pathSeparator)) { //$NON-NLS-1$
                if (new File(jar).isFile()) {
                    krnl.doCmd("addPlugin", TextToken.stringToLiteral(jar)); //$NON-NLS-1$
                }
            }
        }
        // This blocks until the command loop ends; the properties are stored before exit, because
        // nothing after System.exit runs.
        krnl.run();
        krnl.storeProperties();
        System.exit(0);
    }

    /**
     * Passes the commands of the standard input to the window's command line,
     * each when the kernel waits for a command.
     */
    private static void _readStandardInput(Kernel krnl) {
        final InputDeviceAdapter device = new InputDeviceAdapter();
        krnl.getUserInterface().addInputDevice(device);
        // A one-element array serves as both the lock and the flag, because the anonymous
        // listeners can only capture effectively final locals.
        final boolean[] waiting = new boolean[1];
        krnl.addListener(new Kernel.Listener() {
            public void waitingForCmd() {
                synchronized (waiting) {
                    waiting[0] = true;
                    waiting.notifyAll();
                }
            }
        });
        final CmdLineInterpreter cli = new CmdLineInterpreter(System.in);
        cli.addListener(new CmdLineInterpreter.Listener() {
            private String m_cmd = null;
            public void parsingCommand(String cmdName) {
                m_cmd = cmdName;
            }
            public void parsingArgument(String arg) {
                m_cmd += " " + arg; //$NON-NLS-1$
            }
            public void parsingEndOfCommand() {
                synchronized (waiting) {
                    // The loop guards against spurious wakeups; each waitingForCmd lets exactly
                    // one command through, since the flag is reset below.
                    while (!waiting[0]) {
                        try {
                            waiting.wait();
                        } catch (InterruptedException e) {
                            // An interrupted wait drops the command that was just parsed.
                            return;
                        }
                    }
                    waiting[0] = false;
                }
                try {
                    Thread.sleep(100); // until the command line waits for input
                } catch (InterruptedException e) {
                    return;
                }
                device.fireInput(m_cmd);
            }
        });
        Thread thread = new Thread("CADEMIA standard input") { //$NON-NLS-1$
            public void run() {
                try {
                    cli.start();
                } catch (Exception e) {
                    // A parse error ends the reading of the standard input; the window's command
                    // line keeps working.
                    System.err.println(e);
                }
            }
        };
        // As a daemon, the reader blocked on System.in does not hold the process open.
        thread.setDaemon(true);
        thread.start();
    }
}
