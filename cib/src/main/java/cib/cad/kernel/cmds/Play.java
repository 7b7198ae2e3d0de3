/*
 * Lets the user choose a macro file through the Kernel file dialog, then parses it with
 * CmdLineInterpreter. Each command is run through krnl.doCmd as soon as its end is parsed, so
 * commands execute in file order. Parse errors, a missing file and other exceptions are printed to
 * standard error and are not propagated.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.kernel.interpreter.ParseException;
import cib.cad.kernel.interpreter.TokenMgrError;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**************************************************************************/
/*  Class Play                                                            */
/**************************************************************************/

/**
 *  Opens the dialog box for choosing the macro file to be
 *  input and executed on the command line.
 */

public
class     Play
    extends CmdAdapter
{
    /**
     *  The method performs this command.
     *  @param ctx          the Kernel instance
     */
    public
    void                     doCmd(Object ctx)
        throws               CmdAbortedException
    {
        // ctx must be the Kernel, and the anonymous listener below calls back into it.
        Kernel               krnl=(Kernel)ctx;
        File                 file=krnl.readFile(new Kernel.FileDialogConfiguration() {

            /******************************************************************************/
            /*  accept()                                                                  */
            /******************************************************************************/
            public
            boolean          accept(File file)
            {
                // Directories are accepted so that the user can navigate the dialog into them.
                if (file.isDirectory()) {
                    return true;
                }
                String       fileName=file.getName();
                // Only names ending exactly in ".cademia_macro" are offered; the test is
                // case-sensitive.
                if (!fileName.endsWith(".cademia_macro")) {
                    return false;
                }
                // Files that do not exist or cannot be read are rejected, and the reason is
                // printed to standard error.
                if (!file.exists()) {
                    System.err.println(file.getAbsolutePath()+Messages.getString("kernel.cmds.Play.1")); //$NON-NLS-1$
                    return false;
                }
                if (!file.canRead()) {
                    System.err.println(Messages.getString("kernel.cmds.Play.2")+file.getAbsolutePath()); //$NON-NLS-1$
                    return false;
                }
                return true;
            }

            /******************************************************************************/
            /*  getExtensions()                                                           */
            /******************************************************************************/
            public
            String[]         getExtensions()
            {
                // The extension is given without its leading dot, unlike the suffix test in
                // accept.
                return new String[] { "cademia_macro" };
            }

            /******************************************************************************/
            /*  getPrompt()                                                               */
            /******************************************************************************/
            public
            String           getPrompt()
            {
                return Messages.getString("kernel.cmds.Play.3"); //$NON-NLS-1$
            }

            /******************************************************************************/
            /*  getFileFormatDescription()                                                */
            /******************************************************************************/
            public
            String           getFileFormatDescription()
            {
                // The description is shown with the file pattern appended.
                return Messages.getString("kernel.cmds.Play.4")+" (*.cademia_macro)"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        try {
            // The interpreter is built on System.in but is reinitialised with the file stream
            // before start, so it reads from the file.
            CmdLineInterpreter cli=new CmdLineInterpreter(System.in);
            cli.addListener(new CmdLineInterpreter.Listener() {
                // These fields carry the command being parsed across the three callbacks.
                private String          m_cmdName=null;
                private String          m_args="";

                /******************************************************************************/
                /*  parsingCommand()                                                          */
                /******************************************************************************/
                public void      parsingCommand(String cmdName)
                {
                    m_cmdName=cmdName;
                    // Arguments are reset for each command and start with a space; for example, a
                    // command with arguments 0 and 1 yields " 0 1 ".
                    m_args=" ";
                }

                /******************************************************************************/
                /*  parsingArgument()                                                         */
                /******************************************************************************/
                public void      parsingArgument(String arg)
                {
                    // Each argument is followed by one space.
                    m_args+=arg+" ";
                }

                /******************************************************************************/
                /*  parsingEndOfCommand()                                                     */
                /******************************************************************************/
                public void      parsingEndOfCommand()
                {
                    // The command runs as soon as its end is parsed, before the next command is
                    // read.
                    krnl.doCmd(m_cmdName,m_args);
                }
            });
            // Opening the file can throw FileNotFoundException, which is caught below.
            cli.ReInit(new FileInputStream(file));
            try {
                // start parses the whole stream; on a token or parse error it stops, and commands
                // already executed stay done.
                cli.start();
            }
            catch (TokenMgrError e) {
                System.err.println(e);
            }
            catch (ParseException e) {
                System.err.println(e);
            }
        }
        catch (FileNotFoundException e) {
            // Printed when the chosen file cannot be opened.
            System.err.println(Messages.getString("kernel.cmds.Play.10")+file+Messages.getString("kernel.cmds.Play.11")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (Exception e) {
            // Any other failure prints a generic message and the stack trace.
            System.err.println(Messages.getString("kernel.cmds.Play.12"));     //$NON-NLS-1$
            e.printStackTrace();
        }
    }
}
