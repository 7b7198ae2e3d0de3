package cib.cad.kernel;

import cib.cad.db.Database;
import cib.cad.db.comp.Group;
import cib.cad.kernel.cmds.Play;
import cib.cad.kernel.constr.Construction;
import cib.cad.kernel.interpreter.ArgumentTokenizer;
import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.kernel.interpreter.NumberInterpreter;
import cib.cad.kernel.interpreter.ParseException;
import cib.cad.kernel.interpreter.TokenInterpreter;
import cib.cad.kernel.interpreter.TokenMgrError;
import cib.cad.lang.Messages;
import cib.util.RuntimeExtensionClassLoader;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * The kernel of the CAD system: it knows the commands by name, runs them
 * (typed, from macros, from menus and tool bars through the user interface),
 * keeps the arguments queued for them, reads the user's input for them through
 * the user interface's command line dialogs, keeps the undo and redo history,
 * the drawing (the database, and the groups opened in it), the properties of
 * the program and the plug-ins.
 * <p>
 * Commands run on the thread that calls {@link #run()} (or {@link #doCmd}); a
 * command waits on that thread while the user interface serves its dialogs.
 * The argument queue may be filled from any thread. Listeners are told on the
 * command thread.
 */
public class Kernel {

    /** The system property that names the property file. */
    public static final String PROPERTY_FILE = "cademia.properties"; //$NON-NLS-1$

    private static Kernel s_instance = null;

    /**
     * Commands may be registered while others are looked up or listed.
     */
    private final Map<String, Class<? extends Cmd>> m_cmds = new ConcurrentHashMap<String, Class<? extends Cmd>>();

    /**
     * Guarded by its own lock, together with m_reread and m_varArgs. In this class that lock and
     * the kernel's lock are never held one inside the other.
     */
    private final LinkedList<CmdLineToken> m_args = new LinkedList<CmdLineToken>();

    private final Map<String, CmdLineToken[]> m_varArgs = new HashMap<String, CmdLineToken[]>();

    /** Tokens put back to be read again: the listeners heard of them when they were read first. */
    private final Set<CmdLineToken> m_reread = Collections.newSetFromMap(new IdentityHashMap<CmdLineToken, Boolean>());

    /**
     * Listeners may be added or removed while they are being told.
     */
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * The top of the stack is the last command done.
     */
    private final Deque<Cmd> m_undoCmds = new ArrayDeque<Cmd>();

    private final Deque<Cmd> m_redoCmds = new ArrayDeque<Cmd>();

    private String m_lastCmd = null;

    private int m_nRunningCmds = 0;

    /** The running commands as the journals hear of them, the innermost first. */
    private final Deque<_Heard> m_heard = new ArrayDeque<_Heard>();

    /** Whether the drawing changed since it was last stored, loaded or begun. */
    private boolean m_modified = false;

    /** The command that last noted the drawing as stored, loaded or begun, and those it runs in, up to one it interrupted. */
    private final List<_Heard> m_unmodifiedBy = new ArrayList<_Heard>();

    private Database m_db;

    /** The views of the open groups, the innermost first. */
    private final Deque<_OpenGroup> m_groups = new ArrayDeque<_OpenGroup>();

    private UserInterface m_ui;

    private final ArgumentTokenizer m_tokenizer = new ArgumentTokenizer();

    private final NumberInterpreter m_numberInterpreter = new NumberInterpreter();

    private final File m_propertyFile;

    private final Properties m_properties;

    private final RuntimeExtensionClassLoader m_classLoader =
        new RuntimeExtensionClassLoader(new URL[0], Kernel.class.getClassLoader());

    private final Map<String, URL> m_plugins = new LinkedHashMap<String, URL>();

    private Construction m_construction = null;

    /** Returns the kernel of the program, the one made last. */
    public static synchronized Kernel getInstance() {
        if (s_instance == null) {
            new Kernel();
        }
        return s_instance;
    }

    /**
     * Makes a kernel and makes it the program's kernel: with an empty drawing,
     * a console user interface on the standard streams, no commands, and the
     * properties of the property file (the system property
     * <code>cademia.properties</code>, else <code>~/.cademia/cademia.properties</code>)
     * over the defaults of the resource <code>cib/cad/kernel/Kernel.properties</code>.
     */
    Kernel() {
        // Every new kernel becomes the program's kernel, before its fields are set.
        s_instance = this;
        String fileName = System.getProperty(PROPERTY_FILE);
        m_propertyFile = (fileName != null) ? new File(fileName)
            : new File(new File(System.getProperty("user.home"), ".cademia"), "cademia.properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Properties defaults = new Properties();
        // If the resource is missing, the defaults stay empty. A read error is printed and the
        // kernel starts anyway.
        try (InputStream in = Kernel.class.getResourceAsStream("Kernel.properties")) { //$NON-NLS-1$
            if (in != null) {
                defaults.load(in);
            }
        } catch (IOException e) {
            System.err.println(Messages.getString("kernel.Kernel.0") + e.getMessage()); //$NON-NLS-1$
        }
        // The file's properties override the defaults. The defaults stay separate, so
        // storeProperties writes only the properties that were set.
        m_properties = new Properties(defaults);
        if (m_propertyFile.isFile()) {
            try (InputStream in = new FileInputStream(m_propertyFile)) {
                m_properties.load(in);
            } catch (IOException e) {
                System.err.println(Messages.getString("kernel.Kernel.0") + e.getMessage()); //$NON-NLS-1$
            }
        }
        m_ui = new ConsoleUserInterface(this, System.in, System.out);
        m_db = new Database();
    }

    // ------------------------------------------------------------ commands

    /** Registers a command class under a name (names are case-insensitive). */
    public void addCmd(String name, Class<? extends Cmd> cmdClass) {
        // Locale.ROOT keeps lower-casing independent of the default locale (the Turkish dotless i,
        // for one), so adding, removing and looking up agree.
        m_cmds.put(name.toLowerCase(Locale.ROOT), cmdClass);
    }

    /** Unregisters a command name; returns its class, null if the name was not registered. */
    public Class<? extends Cmd> removeCmd(String name) {
        return m_cmds.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Returns the class registered under a command name, null if there is none. */
    public Class<? extends Cmd> getCmdClass(String name) {
        return m_cmds.get(name.toLowerCase(Locale.ROOT));
    }

    /** Returns the registered command names (lower case), sorted. */
    public Iterator<String> cmdNameIterator() {
        // A sorted snapshot; commands registered later do not change it.
        return new TreeSet<String>(m_cmds.keySet()).iterator();
    }

    /**
     * Runs the commands of a command line, <code>command args; command args; ...</code>.
     * A line that is an <code>#interrupt(...)</code> token runs the command line in it.
     */
    public void doCmdLine(String line) {
        String text = line;
        try {
            // checkCancel throws for any line that is not a cancel. A cancel while no command runs
            // does nothing.
            TokenInterpreter.checkCancel(line.trim());
            return; // a cancel with no command running cancels nothing
        } catch (IllegalArgumentException e) {
            // not a cancel
        }
        try {
            // An #interrupt(...) line runs the command line it holds; any other line is run as
            // typed.
            text = TextToken.literalToString(TokenInterpreter.getInterrupt(line));
        } catch (IllegalArgumentException e) {
            // not an interruption
        }
        // Each command of the format ends with ';', so the line gets one after its last command.
        CmdLineInterpreter interpreter = new CmdLineInterpreter(new StringReader(text + ';'));
        interpreter.addListener(new CmdLineInterpreter.Listener() {
            private String m_name = null;
            private StringBuilder m_cmdArgs = new StringBuilder();

            public void parsingCommand(String cmdName) {
                m_name = cmdName;
                m_cmdArgs.setLength(0);
            }

            public void parsingArgument(String arg) {
                // The arguments are joined with spaces, and doCmd tokenizes them again.
                m_cmdArgs.append(arg).append(' ');
            }

            public void parsingEndOfCommand() {
                doCmd(m_name, m_cmdArgs.toString());
            }
        });
        try {
            interpreter.start();
        } catch (ParseException | TokenMgrError e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Runs a command: its arguments are tokenized and queued before the
     * arguments still queued, then a new instance of the command class runs.
     * When it ends, it goes to the undo history if it changed the state and
     * is undoable (the redo history is cleared); a command that changed the
     * state but is not undoable clears both histories. Then the drawing
     * propagates its changes and the user interface updates. An aborted
     * command clears the argument queue. Unknown names are reported.
     * Commands may run while others run (interruptions, macros).
     */
    public void doCmd(String name, String args) {
        Class<? extends Cmd> cmdClass = m_cmds.get(name.toLowerCase(Locale.ROOT));
        if (cmdClass == null) {
            System.err.println(Messages.getString("kernel.Kernel.1") + name); //$NON-NLS-1$
            return;
        }
        Cmd cmd;
        try {
            List<CmdLineToken> tokens = m_tokenizer.getTokens(args == null ? "" : args); //$NON-NLS-1$
            cmd = cmdClass.getDeclaredConstructor().newInstance();
            // The command's own arguments go in front of those left over, so it reads them first.
            // Tokenizing and making the instance happen before this, so if either fails nothing is
            // queued.
            synchronized (m_args) {
                m_args.addAll(0, tokens);
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return;
        } catch (ReflectiveOperationException e) {
            System.err.println(Messages.getString("kernel.Kernel.2") + name + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        _runCmd(name, cmd);
    }

    private void _runCmd(String name, Cmd cmd) {
        boolean done = false;
        _Heard heard;
        synchronized (this) {
            m_nRunningCmds++;
            // A command run from the command loop is heard by the journals. A nested command is
            // heard only if it runs inside a heard, played macro or inside an interruption of a
            // heard command. A Play is never heard itself; its parts are heard instead.
            boolean parentTells = m_heard.isEmpty() || m_heard.peek()._tellsParts();
            heard = new _Heard(parentTells && !(cmd instanceof Play), parentTells && cmd instanceof Play);
            // The journals are fixed when the command starts. Those added later never hear of it,
            // even if they are listening when it ends.
            heard.m_journals.addAll(_listeners(true));
            m_heard.push(heard);
        }
        try {
            for (Listener l : _listeners(false)) {
                l.cmdStarts(name);
            }
            cmd.doCmd(this);
            done = true;
        } catch (CmdAbortedException | _Aborted e) {
            System.out.println(Messages.getString("kernel.Kernel.3") + name //$NON-NLS-1$
                + (e.getMessage() == null ? "" : ": " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (RuntimeException e) {
            System.err.println(Messages.getString("kernel.Kernel.4") + name + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            e.printStackTrace();
        } finally {
            synchronized (this) {
                m_nRunningCmds--;
                m_heard.pop();
            }
        }
        // After an abort, the arguments still queued are dropped so that the next command does not
        // read them as its own.
        if (!done) {
            synchronized (m_args) {
                m_args.clear();
            }
        } else if (cmd.changesState()) {
            synchronized (this) {
                // A state change that cannot be undone empties the undo history, so no earlier
                // command is undone across it. Any state change empties the redo history.
                if (cmd.isUndoable()) {
                    m_undoCmds.push(cmd);
                } else {
                    m_undoCmds.clear();
                }
                m_redoCmds.clear();
                // a command that stored, loaded or began the drawing itself or in its parts leaves it unmodified
                m_modified |= !m_unmodifiedBy.contains(heard);
            }
        }
        // This also runs after an abort or a failure, so whatever the command changed before it
        // stopped reaches the drawing and the user interface.
        getDatabase().update();
        m_ui.updateUserInterface();
        for (Listener l : _listeners(false)) {
            l.cmdEnds(name);
        }
        // The journals hear of the command only once it has ended, all at once: its start, the
        // arguments it read, and its end. So the commands of an interruption, which end first, are
        // heard before the command they interrupted. An aborted command is heard too, with the
        // arguments it read before the abort. Journals removed while it ran are dropped here.
        heard.m_journals.retainAll(_listeners(true));
        for (Listener l : heard.m_told ? heard.m_journals : Collections.<Listener>emptyList()) {
            l.cmdStarts(name);
            for (CmdLineToken token : heard.m_tokens) {
                l.tokenConsumed(token);
            }
            l.cmdEnds(name);
        }
    }

    /**
     * Runs the command loop: tells the listeners that the kernel waits, asks
     * the user interface for a command line and runs it, until the user
     * interface has no more input.
     */
    public void run() {
        for (;;) {
            for (Listener l : m_listeners) {
                l.waitingForCmd();
            }
            String line = m_ui.promptForCommand(Messages.getString("kernel.Kernel.5")); //$NON-NLS-1$
            if (line == null) {
                return;
            }
            doCmdLine(line);
        }
    }

    /** Returns the number of commands running: 1 while one runs, more while it is interrupted. */
    public synchronized int getCmdExecutionStatus() {
        return m_nRunningCmds;
    }

    /** Returns the command line that the command 'again' repeats, null if none. */
    public synchronized String getLastCmd() {
        return m_lastCmd;
    }

    /** Sets the command line that the command 'again' repeats. */
    public synchronized void setLastCmd(String cmdLine) {
        m_lastCmd = cmdLine;
    }

    // ------------------------------------------------------------ undo and redo

    /** Undoes the last command of the undo history and returns it, null if there is none. */
    public Cmd undo() {
        // The kernel's lock is not held while the command undoes itself.
        Cmd cmd;
        synchronized (this) {
            cmd = m_undoCmds.poll();
        }
        if (cmd != null) {
            cmd.undoCmd(this);
            synchronized (this) {
                m_redoCmds.push(cmd);
                // An undo or redo always counts as a change, even one that brings back the stored
                // state.
                m_modified = true;
            }
        }
        return cmd;
    }

    /** Redoes the last undone command and returns it, null if there is none. */
    public Cmd redo() {
        Cmd cmd;
        synchronized (this) {
            cmd = m_redoCmds.poll();
        }
        if (cmd != null) {
            cmd.redoCmd(this);
            synchronized (this) {
                m_undoCmds.push(cmd);
                m_modified = true;
            }
        }
        return cmd;
    }

    /** Tells whether a command changed the drawing since it was last stored, loaded or begun. */
    public synchronized boolean isModified() {
        return m_modified;
    }

    /** Notes that the drawing is as it was stored, loaded or begun. */
    public synchronized void setUnmodified() {
        m_modified = false;
        m_unmodifiedBy.clear();
        // Collects the innermost running command and the commands it runs in, innermost first, so
        // that their ends do not mark the drawing modified again. The walk stops at the first
        // enclosing command that was interrupted, because that command's own change still counts.
        // Example: a save typed as an interruption of a drawing command lists only the save.
        for (_Heard heard : m_heard) {
            if (!m_unmodifiedBy.isEmpty() && heard.m_interrupted) {
                break; // the command that it interrupted still counts as a change
            }
            m_unmodifiedBy.add(heard);
        }
    }

    public synchronized boolean canUndoMore() {
        return !m_undoCmds.isEmpty();
    }

    public synchronized boolean canRedoMore() {
        return !m_redoCmds.isEmpty();
    }

    /** Returns the commands that can be undone, the last one first. */
    public synchronized Iterator<Cmd> undoableCommandsIterator() {
        return new ArrayList<Cmd>(m_undoCmds).iterator();
    }

    /** Returns the commands that can be redone, the last undone first. */
    public synchronized Iterator<Cmd> redoableCommandsIterator() {
        return new ArrayList<Cmd>(m_redoCmds).iterator();
    }

    /**
     * Drops from the undo history the commands done after the given one (all
     * of them if it is null or no longer there): a command that ran others as
     * its parts (a macro cell) undoes them as a whole.
     */
    public synchronized void discardUndoableCommandsAfter(Cmd cmd) {
        // Commands are compared by identity, and the top of the stack is the last one done. If cmd
        // is not in the history, the whole history is dropped.
        while (!m_undoCmds.isEmpty() && m_undoCmds.peek() != cmd) {
            m_undoCmds.pop();
        }
    }

    // ------------------------------------------------------------ arguments

    /** Queues an argument at the end. */
    public void addArgument(CmdLineToken token) {
        synchronized (m_args) {
            m_args.addLast(token);
        }
    }

    /** Queues arguments at the end. */
    public void addArguments(List<CmdLineToken> tokens) {
        synchronized (m_args) {
            m_args.addAll(tokens);
        }
    }

    /**
     * Queues arguments in front of those queued, in their order: input read
     * and put back to be read again (the listeners are not told again).
     */
    public void pushBackArguments(CmdLineToken[] tokens) {
        synchronized (m_args) {
            // Arrays.asList keeps the given order in front of the queue. Only these instances
            // count as read again.
            m_args.addAll(0, Arrays.asList(tokens));
            m_reread.addAll(Arrays.asList(tokens));
        }
    }

    public boolean hasArgument() {
        synchronized (m_args) {
            return !m_args.isEmpty();
        }
    }

    /**
     * Takes the first queued argument and tells the listeners (unless it was
     * put back to be read again). A text argument
     * <code>$name</code> naming a variable argument stands for the tokens of
     * the variable (which are not expanded again).
     * @throws java.util.NoSuchElementException if no argument is queued
     */
    public CmdLineToken consumeArgument() {
        CmdLineToken token;
        boolean reread;
        _Heard reader;
        synchronized (this) {
            // The reader is the innermost command running at this moment. It is null while no
            // command runs, and then no command keeps the argument.
            reader = m_heard.peek();
        }
        synchronized (m_args) {
            token = m_args.removeFirst();
            // Only the token first taken counts as read again. The set compares by identity, so an
            // equal token that was queued anew is told again.
            reread = m_reread.remove(token);
            // A $name token that names a variable argument stands for the variable's tokens. The
            // first token is returned and the rest are queued in front, and the break keeps them
            // from being expanded again. Example: with $p set to [3, 4] and the queue [$p, x], the
            // result is 3 and the queue becomes [4, x]. An empty variable is skipped and the next
            // queued token is taken, which may itself be a variable; if nothing is queued, this
            // throws NoSuchElementException. A $name with no such variable stays text.
            while (token instanceof TextToken && token.toString().startsWith("$") //$NON-NLS-1$
                    && m_varArgs.containsKey(token.toString().substring(1))) {
                CmdLineToken[] value = m_varArgs.get(token.toString().substring(1));
                if (value.length > 0) {
                    m_args.addAll(0, Arrays.asList(value).subList(1, value.length));
                    token = value[0];
                    break;
                }
                token = m_args.removeFirst();
            }
        }
        for (Listener l : reread ? Collections.<Listener>emptyList() : _listeners(false)) {
            l.tokenConsumed(token);
        }
        if (!reread && reader != null) {
            synchronized (this) {
                // An interruption token is never kept among the command's arguments. It marks the
                // command interrupted until its next argument is read, and meanwhile the commands
                // that start are heard as well (see _Heard._tellsParts).
                reader.m_interrupted = token instanceof InterruptToken;
                if (!reader.m_interrupted && reader.m_told) {
                    reader.m_tokens.add(token);
                }
            }
        }
        return token;
    }

    /** Returns a copy of the queued arguments. */
    public List<CmdLineToken> getArguments() {
        synchronized (m_args) {
            return new ArrayList<CmdLineToken>(m_args);
        }
    }

    /** Clears the queued arguments and the variable arguments. */
    public void clearArguments() {
        synchronized (m_args) {
            m_args.clear();
            m_reread.clear();
            m_varArgs.clear();
        }
    }

    /** Sets a variable argument: <code>$name</code> as an argument then stands for the tokens. */
    public void setVariableArgument(String name, CmdLineToken[] value) {
        synchronized (m_args) {
            m_varArgs.put(name, value.clone());
        }
    }

    /** Returns a copy of the variable arguments by name. */
    public Map<String, CmdLineToken[]> getVariableArguments() {
        synchronized (m_args) {
            return new HashMap<String, CmdLineToken[]>(m_varArgs);
        }
    }

    /** Sets the given variable arguments (others stay). */
    public void putAllVariableArguments(Map<String, CmdLineToken[]> vars) {
        synchronized (m_args) {
            m_varArgs.putAll(vars);
        }
    }

    public ArgumentTokenizer getArgumentTokenizer() {
        return m_tokenizer;
    }

    /** Returns the reader of the numbers typed by the user. */
    public NumberInterpreter getNumberInterpreter() {
        return m_numberInterpreter;
    }

    // ------------------------------------------------------------ prompts

    /** Reads a text. */
    public String readString(String prompt) throws CmdAbortedException {
        return readString(prompt, null);
    }

    /** Reads a text, proposing a default (null for none). */
    public String readString(String prompt, String def) throws CmdAbortedException {
        CmdLineDialog dlg = _dialog(prompt);
        dlg.setDefaultText(def);
        return new _Prompt<String>() {
            public void textEntered(String text) {
                _set(text);
            }
        }.show(dlg);
    }

    /** Reads a number (or arithmetic expression); other text is rejected and asked again. */
    public double readDouble(String prompt) throws CmdAbortedException {
        return readDouble(prompt, Double.NaN);
    }

    /** Reads a number, proposing a default (<code>Double.NaN</code> for none). */
    public double readDouble(String prompt, double def) throws CmdAbortedException {
        CmdLineDialog dlg = _dialog(prompt);
        // NaN stands for no default, so a NaN cannot be proposed.
        if (!Double.isNaN(def)) {
            dlg.setDefaultText(Geo2D.formatDouble(def));
        }
        return new _Prompt<Double>() {
            public void textEntered(String text) {
                try {
                    // Text that is not a number is reported and _set is not called, so the dialog
                    // shows again.
                    _set(m_numberInterpreter.getNumber(text).doubleValue());
                } catch (IllegalArgumentException e) {
                    System.err.println(e.getMessage());
                }
            }
        }.show(dlg);
    }

    /** Waits until the user confirms with OK. */
    public void readOK(String prompt, int rows) throws CmdAbortedException {
        readOK(prompt, null, null, rows);
    }

    /**
     * Shows a text (printed under its title to the standard output, and as the
     * dialog's hints) and waits until the user confirms with OK.
     * @param rows the number of text rows a window showing the text should offer
     * @throws CmdAbortedException if the user cancels instead
     */
    public void readOK(String prompt, String title, String text, int rows) throws CmdAbortedException {
        if (text != null) {
            System.out.println((title != null ? title + ":\n" : "") + text); //$NON-NLS-1$ //$NON-NLS-2$
        }
        CmdLineDialog dlg = _choiceDialog(prompt, "OK"); //$NON-NLS-1$
        dlg.setPromptHints(text);
        dlg.setDefaultChoice(0);
        new _Prompt<Boolean>() {
            public void choiceSelected(int iChoice) {
                _set(Boolean.TRUE);
            }
        }.show(dlg);
    }

    /**
     * Asks a question to be answered with Yes or No.
     * @param rows the number of text rows a window showing the question should offer
     * @return false if the answer is No
     * @throws RuntimeException (unchecked, since its callers declare no abort) if the user cancels:
     *         the command that asked is aborted
     */
    public boolean readYesNo(String prompt, int rows) {
        try {
            return new _Prompt<Boolean>() {
                public void choiceSelected(int iChoice) {
                    // Choice 0 is Yes, the first one added.
                    _set(iChoice == 0);
                }
            }.show(_choiceDialog(prompt, "Yes", "No")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (CmdAbortedException e) {
            // Wrapped unchecked; _runCmd reports it as an abort like a CmdAbortedException.
            throw new _Aborted(e);
        }
    }

    /**
     * Reads a colour: <code>#rrggbb</code>, <code>0xrrggbb</code>, a decimal
     * RGB value or the name of a <code>java.awt.Color</code> constant (red, blue ...).
     */
    public Color readColor(String prompt) throws CmdAbortedException {
        return new _Prompt<Color>() {
            public void textEntered(String text) {
                try {
                    // Color.decode takes #rrggbb, 0xrrggbb and decimal values. Otherwise the name
                    // is looked up as an upper-case Color constant, so "red" gives Color.RED. A
                    // field that is not a Color is rejected.
                    _set(Color.decode(text.trim()));
                } catch (NumberFormatException e) {
                    try {
                        _set((Color) Color.class.getField(text.trim().toUpperCase(Locale.ROOT)).get(null));
                    } catch (ReflectiveOperationException | ClassCastException f) {
                        System.err.println(Messages.getString("kernel.Kernel.6") + text); //$NON-NLS-1$
                    }
                }
            }
        }.show(_dialog(prompt));
    }

    /** Reads the name of a font family installed here (or a logical one: Serif, SansSerif ...). */
    public String readFontFamily(String prompt) throws CmdAbortedException {
        return new _Prompt<String>() {
            public void textEntered(String text) {
                // The logical families are checked first. The listed spelling is returned,
                // whatever case was typed.
                List<String> names = new ArrayList<String>(Arrays.asList(
                    "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                names.addAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
                for (String name : names) {
                    if (name.equalsIgnoreCase(text.trim())) {
                        _set(name);
                        return;
                    }
                }
                System.err.println(Messages.getString("kernel.Kernel.7") + text); //$NON-NLS-1$
            }
        }.show(_dialog(prompt));
    }

    /**
     * Reads a file name as configured: a name without extension gets the
     * first extension of the configuration; the file must be accepted by the
     * configuration, and exist for an open dialog.
     */
    public File readFile(final FileDialogConfiguration config) throws CmdAbortedException {
        // With nothing queued and a window shown, the file chooser's choice is queued and read
        // below like typed text. It then goes through the same checks and is taken as an argument.
        // Cancelling the chooser aborts the command.
        if (!hasArgument() && getUserInterface().isDrawingEnabled()) {
            addArgument(new TextToken(_chooseFile(config).getPath()));
        }
        CmdLineDialog dlg = _dialog(config.getPrompt());
        if (config.getCurrentFile() != null) {
            dlg.setDefaultText(config.getCurrentFile().getPath());
        }
        return new _Prompt<File>() {
            public void textEntered(String text) {
                File file = new File(text.trim());
                String[] exts = config.getExtensions();
                // An extension is added only to a name that has no dot and does not exist.
                // Example: "plan" with extensions {"ext"} becomes plan.ext, while "plan.v2" is
                // kept.
                if (!file.exists() && !file.getName().contains(".") && exts != null && exts.length > 0) { //$NON-NLS-1$
                    file = new File(file.getPath() + '.' + exts[0]);
                }
                // A rejected name is reported and asked for again.
                if (file.isDirectory() || !config.accept(file) || (config.isOpenDialog() && !file.isFile())) {
                    System.err.println(Messages.getString("kernel.Kernel.8") + file.getPath() //$NON-NLS-1$
                        + " (" + config.getFileFormatDescription() + ')'); //$NON-NLS-1$
                    return;
                }
                _set(file);
            }
        }.show(dlg);
    }

    /** Lets the user choose the file in a file chooser of the window. */
    private File _chooseFile(final FileDialogConfiguration config) throws CmdAbortedException {
        final File[] chosen = new File[1];
        Runnable choose = new Runnable() {
            public void run() {
                JFileChooser chooser = new JFileChooser(config.getCurrentFile());
                chooser.setDialogTitle(config.getPrompt());
                chooser.setFileFilter(config);
                if (config.getCurrentFile() != null) {
                    chooser.setSelectedFile(config.getCurrentFile());
                }
                Component parent = getUserInterface() instanceof Component ? (Component) getUserInterface() : null;
                int answer = config.isOpenDialog() ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
                chosen[0] = answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
            }
        };
        try {
            // invokeAndWait must not be called on the event dispatch thread, so there the chooser
            // runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                choose.run();
            } else {
                SwingUtilities.invokeAndWait(choose);
            }
        } catch (Exception e) {
            // An interrupted wait or a failure in the chooser aborts the command.
            throw new CmdAbortedException(e.toString());
        }
        if (chosen[0] == null) {
            throw new CmdAbortedException();
        }
        return chosen[0];
    }

    /** Reads a mask of window ids: a window token, a window digitized in, or the mask typed. */
    public int readWindowIds(String prompt) throws CmdAbortedException {
        CmdLineDialog dlg = _dialog(prompt);
        dlg.enableDigitize(-1);
        return new _Prompt<Integer>() {
            public void windowSpecified(int winMask) {
                _set(winMask);
            }

            public void digitized(int x, int y, GeometryPanel panel) {
                _set(panel.getId());
            }

            public void textEntered(String text) {
                try {
                    _set(Integer.parseInt(text.trim()));
                } catch (NumberFormatException e) {
                    System.err.println(Messages.getString("kernel.Kernel.9") + text); //$NON-NLS-1$
                }
            }
        }.show(dlg);
    }

    /** Returns the construction of geometry for the commands. */
    public synchronized Construction getConstruction() {
        if (m_construction == null) {
            m_construction = new Construction(this);
        }
        return m_construction;
    }

    /** Reads a point through the construction of points. */
    public Point2D readPoint(String prompt) throws CmdAbortedException {
        Point2D p = new Point2D.Double();
        getConstruction().point2D(prompt, p);
        return p;
    }

    /** Reads a point digitized in a window. */
    public DigitizeObject readDigitizeObject(String prompt) throws CmdAbortedException {
        return readDigitizeObject(prompt, null);
    }

    /** Reads a point digitized in a window, showing the cursor (null: leave the cursors) meanwhile. */
    public DigitizeObject readDigitizeObject(String prompt, Cursor cursor) throws CmdAbortedException {
        CmdLineDialog dlg = _dialog(prompt);
        dlg.enableTextInput(false);
        dlg.enableDigitize(-1);
        _setCursor(cursor);
        try {
            return new _Prompt<DigitizeObject>() {
                public void digitized(int x, int y, GeometryPanel panel) {
                    _set(new DigitizeObject(panel, x, y));
                }
            }.show(dlg);
        } finally {
            // The default cursor is restored only if a cursor was set.
            _setCursor(cursor == null ? null : Cursor.getDefaultCursor());
        }
    }

    private void _setCursor(Cursor cursor) {
        if (cursor != null) {
            for (Iterator<GeometryPanel> it = m_ui.geometryPanelIterator(); it.hasNext();) {
                GeometryPanel panel = it.next();
                if (panel instanceof java.awt.Component) {
                    ((java.awt.Component) panel).setCursor(cursor);
                }
            }
        }
    }

    private CmdLineDialog _dialog(String prompt) {
        CmdLineDialog dlg = m_ui.getCmdLineDialog();
        dlg.setPrompt(prompt);
        dlg.enableTextInput();
        return dlg;
    }

    private CmdLineDialog _choiceDialog(String prompt, String... choices) {
        CmdLineDialog dlg = _dialog(prompt);
        dlg.setUniqueName("kernel.Kernel-menu0"); //$NON-NLS-1$
        dlg.enableTextInput(false);
        for (String choice : choices) {
            dlg.addChoice(choice);
        }
        return dlg;
    }

    /** An abort at a question whose callers declare none; it aborts the command as a CmdAbortedException does. */
    private static final class _Aborted extends RuntimeException {
        private static final long serialVersionUID = 0L;

        _Aborted(CmdAbortedException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** The listeners that are journals (CmdJournaler), or the others. */
    private List<Listener> _listeners(boolean journals) {
        List<Listener> listeners = new ArrayList<Listener>();
        for (Listener l : m_listeners) {
            // The journals are the CmdJournaler listeners; the other listeners are told as things
            // happen.
            if (l instanceof CmdJournaler == journals) {
                listeners.add(l);
            }
        }
        return listeners;
    }

    /**
     * A running command as the journals hear of it. They hear of each command
     * that the user runs, once it ended, with the arguments that it read: not
     * of those that run as its parts (exec, a macro cell), nor of arguments
     * read while no command runs. A macro played is heard as the commands that
     * it runs; an interruption of a command, as the commands that run in it,
     * before the command. A journal hears of the commands that started while
     * it listened. The other listeners hear of all, as it happens.
     */
    private static final class _Heard {
        /** Whether the journals hear of it. */
        final boolean m_told;
        /** Whether it is a macro played, heard as its parts. */
        final boolean m_played;
        /** The journals that listened when it started. */
        final List<Listener> m_journals = new ArrayList<Listener>();
        /** The arguments that it read, without its interruptions. */
        final List<CmdLineToken> m_tokens = new ArrayList<CmdLineToken>();
        /** Whether its last argument read was an interruption, which runs until it reads again. */
        boolean m_interrupted = false;

        _Heard(boolean told, boolean played) {
            m_told = told;
            m_played = played;
        }

        /** Tells whether the journals hear of the commands that start inside it now. */
        boolean _tellsParts() {
            // && binds before ||. A played macro always tells its parts; a heard command tells
            // them only while it is interrupted.
            return m_played || m_told && m_interrupted;
        }
    }

    /**
     * The answer to a dialog: the listener sets it (which disposes the
     * dialog); an abort disposes the dialog without one.
     */
    private abstract class _Prompt<T> extends CmdLineDialog.Listener {
        private T m_value = null;
        private boolean m_done = false;

        void _set(T value) {
            m_value = value;
            m_done = true;
            m_ui.disposeCmdLineDialog();
        }

        public void dialogAborted() {
            m_done = true;
            m_ui.disposeCmdLineDialog();
        }

        /** Shows the dialog until it is answered or aborted. */
        T show(CmdLineDialog dlg) throws CmdAbortedException {
            dlg.addListener(this);
            UserInterface ui = m_ui;
            // The dialog is shown again until _set or dialogAborted ends the loop.
            while (!m_done) {
                ui.showCmdLineDialog(dlg);
            }
            // A missing value means the dialog was aborted, so _set(null) aborts as well.
            if (m_value == null) {
                throw new CmdAbortedException();
            }
            return m_value;
        }
    }

    // ------------------------------------------------------------ listeners

    /** Told about the kernel's activity; the methods do nothing unless overridden. */
    public static class Listener {
        /** The kernel is about to prompt for a command. */
        public void waitingForCmd() {}
        /** A command starts. */
        public void cmdStarts(String cmdName) {}
        /** A command ended (done or aborted). */
        public void cmdEnds(String cmdName) {}
        /** A command took an argument. */
        public void tokenConsumed(CmdLineToken token) {}
        /** A drawing is about to replace the current one (load, new, a group opens or closes). */
        public void loadStarts() {}
        /** A drawing replaced the current one. */
        public void loadEnds() {}
        /** The drawing is about to be stored. */
        public void storeStarts() {}
        /** The drawing was stored. */
        public void storeEnds() {}
    }

    /** Adds a listener; listeners may be removed while they are told. */
    public boolean addListener(Listener l) {
        return m_listeners.add(l);
    }

    public boolean removeListener(Listener l) {
        return m_listeners.remove(l);
    }

    /** Tells the listeners that a drawing is about to be loaded (for the commands that load). */
    public void fireLoadStarts() {
        for (Listener l : m_listeners) {
            l.loadStarts();
        }
    }

    /** Tells the listeners that a drawing was loaded (after <code>setDatabase</code>). */
    public void fireLoadEnds() {
        for (Listener l : m_listeners) {
            l.loadEnds();
        }
    }

    /** Tells the listeners that the drawing is about to be stored (for the commands that store). */
    public void fireStoreStarts() {
        for (Listener l : m_listeners) {
            l.storeStarts();
        }
    }

    /** Tells the listeners that the drawing was stored. */
    public void fireStoreEnds() {
        for (Listener l : m_listeners) {
            l.storeEnds();
        }
    }

    // ------------------------------------------------------------ drawing, user interface

    /** Returns the drawing the commands work on: the open group's, or the whole drawing. */
    public synchronized Database getDatabase() {
        return m_db;
    }

    /** Returns the whole drawing, also while groups are open (the one to store). */
    public synchronized Database getRootDatabase() {
        // The last element of the deque is the outermost open group, and its parent is the whole
        // drawing.
        return m_groups.isEmpty() ? m_db : m_groups.getLast().m_parent;
    }

    /** Replaces the drawing (New, Load): open groups are closed (quietly), the histories cleared. */
    public synchronized void setDatabase(Database db) {
        // Group databases are closed innermost first, without telling the listeners.
        while (!m_groups.isEmpty()) {
            m_groups.pop().m_db.close();
        }
        m_db = db;
        // The histories are emptied so that no command of the replaced drawing is undone or
        // redone.
        m_undoCmds.clear();
        m_redoCmds.clear();
    }

    /**
     * Opens a group: until it is closed, the drawing the commands work on
     * ({@link #getDatabase()}) is the group's database (see
     * <code>Database(Database, Group)</code>). Groups open inside open groups.
     * @param quiet if false, the listeners are told as for a new drawing
     *        (<code>loadStarts</code>, <code>loadEnds</code>), also when it closes
     */
    public void openGroup(Group group, boolean quiet) {
        // The listeners are told outside the kernel's lock.
        if (!quiet) {
            fireLoadStarts();
        }
        synchronized (this) {
            _OpenGroup open = new _OpenGroup(group, m_db, quiet);
            m_groups.push(open);
            m_db = open.m_db;
        }
        if (!quiet) {
            fireLoadEnds();
        }
    }

    /** Closes the group opened last; nothing happens if none is open. */
    public void closeGroup() {
        _OpenGroup open;
        synchronized (this) {
            open = m_groups.peek();
        }
        if (open == null) {
            return;
        }
        if (!open.m_quiet) {
            fireLoadStarts();
        }
        synchronized (this) {
            m_groups.pop();
            // The group's database is closed before its parent becomes the drawing again.
            open.m_db.close();
            m_db = open.m_parent;
        }
        if (!open.m_quiet) {
            fireLoadEnds();
        }
    }

    /** Returns the group opened last, null if none is open. */
    public synchronized Group getOpenGroup() {
        // peek gives the innermost open group.
        return m_groups.isEmpty() ? null : m_groups.peek().m_group;
    }

    public synchronized int getOpenGroupCount() {
        return m_groups.size();
    }

    /** An open group: the group, its database and the database it is in. */
    private static class _OpenGroup {
        private final Group m_group;
        private final Database m_parent;
        private final Database m_db;
        private final boolean m_quiet;

        _OpenGroup(Group group, Database parent, boolean quiet) {
            m_group = group;
            m_parent = parent;
            m_db = new Database(parent, group);
            m_quiet = quiet;
        }
    }

    public UserInterface getUserInterface() {
        return m_ui;
    }

    /** Replaces the user interface (the GUI replaces the console one). */
    public void setUserInterface(UserInterface ui) {
        m_ui = ui;
    }

    /** Returns the colour of temporary geometry (rubber bands, axes). */
    public Color getTempGeometryDrawPaint() {
        return Color.RED;
    }

    /** Returns the fill colour of temporary geometry (construction aids). */
    public Color getTempGeometryFillPaint() {
        return Color.ORANGE;
    }

    // ------------------------------------------------------------ properties

    /** Returns a property, null if it is not set. */
    public String getProperty(String key) {
        return m_properties.getProperty(key);
    }

    public String getProperty(String key, String def) {
        return m_properties.getProperty(key, def);
    }

    /** Sets a property (kept in the property file by <code>storeProperties</code>). */
    public void setProperty(String key, String value) {
        m_properties.setProperty(key, value);
    }

    /** Returns the names of the properties, those set and the defaults, sorted. */
    public Iterator<String> propertyNameIterator() {
        return new TreeSet<String>(m_properties.stringPropertyNames()).iterator();
    }

    /**
     * Writes the properties set (not the defaults) to the property file.
     * @throws IOException if the file cannot be written
     */
    public void storeProperties() throws IOException {
        // Makes the directory (~/.cademia by default) on the first store.
        File dir = m_propertyFile.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(m_propertyFile)) {
            // Properties.store writes only the properties that were set, not the defaults.
            m_properties.store(out, "CADEMIA"); //$NON-NLS-1$
        }
    }

    // ------------------------------------------------------------ plug-ins

    /** Returns the class loader of the commands and plug-ins, to which plug-ins add their libraries. */
    public RuntimeExtensionClassLoader getClassLoader() {
        return m_classLoader;
    }

    /** Registers a plug-in: its name and the URL it was loaded from. */
    public synchronized void addPlugin(String name, URL url) {
        // A name registered again keeps its first place in the order.
        m_plugins.put(name, url);
    }

    /** Returns the URL of a plug-in, null if there is none of that name. */
    public synchronized URL getPluginURL(String name) {
        return m_plugins.get(name);
    }

    /** Returns the names of the plug-ins, in their order of registration. */
    public synchronized Iterator<String> pluginIterator() {
        return new ArrayList<String>(m_plugins.keySet()).iterator();
    }

    // ------------------------------------------------------------ file dialogs

    /**
     * What a command asks for when it reads a file: the prompt, the files
     * accepted, the extensions, a description of the format, whether the
     * file is to be opened (else saved), the file proposed. A file filter, so
     * that a graphical user interface can use it in a file chooser.
     */
    public abstract static class FileDialogConfiguration extends javax.swing.filechooser.FileFilter {
        public abstract boolean accept(File file);
        public abstract String[] getExtensions();
        public abstract String getPrompt();
        public abstract String getFileFormatDescription();

        /** Returns true if the file is to be opened (the default), false if to be saved. */
        public boolean isOpenDialog() {
            return true;
        }

        /** Returns the file proposed, null for none (the default). */
        public File getCurrentFile() {
            return null;
        }

        public String getDescription() {
            return getFileFormatDescription();
        }
    }
}
