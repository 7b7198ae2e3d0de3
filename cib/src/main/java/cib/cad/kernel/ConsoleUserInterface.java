package cib.cad.kernel;

import cib.cad.lang.Messages;
import cib.util.geo.Vector2D;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The user interface of the kernel on a text console, the one it has before
 * (or without) the graphical one. It serves the command line dialogs from the
 * kernel's queued arguments as the graphical one does; when none is left it
 * prints the prompt with its choices and reads the next line: an empty line
 * takes the default, a word that names a choice selects it, other lines are
 * queued as arguments. At the end of the input it aborts the dialog.
 * It has no geometry panels: it draws nothing, and digitize arguments find
 * no window. The input of the input devices added counts as typed lines.
 */
public class ConsoleUserInterface implements UserInterface {

    private final Kernel m_krnl;

    private final BufferedReader m_in;

    private final PrintStream m_out;

    private final Set<InputDevice> m_devices = new HashSet<InputDevice>();

    /**
     * Lines from the input devices. They are read before the typed input.
     */
    private final Queue<String> m_deviceInput = new ConcurrentLinkedQueue<String>();

    /** The dialogs shown, per interruption level (the innermost level first). */
    private final Deque<Deque<_Frame>> m_levels = new ArrayDeque<Deque<_Frame>>();

    /**
     * @param krnl the kernel whose arguments the dialogs take
     * @param in the typed input
     * @param out where the prompts go
     */
    public ConsoleUserInterface(Kernel krnl, InputStream in, PrintStream out) {
        m_krnl = krnl;
        m_in = new BufferedReader(new InputStreamReader(in));
        m_out = out;
        // The bottom level is always present, so peek on the levels never returns null.
        m_levels.push(new ArrayDeque<_Frame>());
    }

    public String promptForCommand(String prompt) {
        // Queued arguments answer the prompt before anything is read.
        if (m_krnl.hasArgument()) {
            return m_krnl.consumeArgument().toString();
        }
        m_out.print(prompt + ": "); //$NON-NLS-1$
        m_out.flush();
        return _nextLine();
    }

    public CmdLineDialog getCmdLineDialog() {
        return new CmdLineDialogAdapter();
    }

    public void showCmdLineDialog(CmdLineDialog dlg) {
        _Frame frame = new _Frame(dlg);
        Deque<_Frame> level = m_levels.peek();
        level.push(frame);
        try {
            // Queued arguments are consumed first. The prompt is printed and a line read only
            // while the dialog is not yet disposed.
            for (_consume(frame); !frame.m_disposed; _consume(frame)) {
                _print(dlg);
                String line = _nextLine();
                // At the end of the input every listener is told the dialog was aborted. The
                // finally block still removes the frame.
                if (line == null) {
                    for (CmdLineDialog.Listener l : _listeners(dlg)) {
                        l.dialogAborted();
                    }
                    return;
                }
                _queue(dlg, line);
            }
        } finally {
            // remove rather than pop, since the frame may no longer be at the head of its level.
            level.remove(frame);
        }
    }

    public void disposeCmdLineDialog() {
        // The innermost dialog of the current level, if any is shown.
        _Frame frame = m_levels.peek().peek();
        if (frame != null) {
            frame.m_disposed = true;
        }
    }

    public void consumeArgsByCmdLineDialog() {
        _Frame frame = m_levels.peek().peek();
        if (frame != null) {
            _consume(frame);
        }
    }

    public CmdLineDialog getActiveCmdLineDialogAt(int index) {
        // Index 0 is the innermost level.
        if (index < 0 || index >= m_levels.size()) {
            throw new IllegalArgumentException();
        }
        Iterator<Deque<_Frame>> it = m_levels.iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        _Frame frame = it.next().peek();
        return frame == null ? null : frame.m_dlg;
    }

    public boolean addInputDevice(InputDevice device) {
        device.addInputListener(new InputDevice.Listener() {
            public void gotInput(String input) {
                m_deviceInput.add(input);
            }
        });
        return m_devices.add(device);
    }

    public Iterator<GeometryPanel> geometryPanelIterator() {
        return Collections.<GeometryPanel>emptyIterator();
    }

    public boolean isDrawingEnabled() {
        return false;
    }

    // The console shows no drawing: there is nothing to update, repaint or draw on.

    public void updateUserInterface() {
    }

    public void repaintUserInterface() {
    }

    public void draw(Point2D p) {
    }

    public void draw(Shape s) {
    }

    public void undraw(Shape s) {
    }

    public void drawLine(Line2D line) {
    }

    public void drawVector(Vector2D v, Point2D basePoint) {
    }

    /** Gives the queued arguments to the dialog's listeners until it is disposed. */
    private void _consume(_Frame frame) {
        CmdLineDialog dlg = frame.m_dlg;
        while (!frame.m_disposed && m_krnl.hasArgument()) {
            CmdLineToken arg = m_krnl.consumeArgument();
            String interrupt = null;
            // A token counts as taken unless a listener's test rejects it, so with no listeners it
            // passes.
            boolean taken = true;
            for (CmdLineDialog.Listener l : _listeners(dlg)) {
                if (arg instanceof MenuItemToken) {
                    int i = dlg.getChoiceIndex(((MenuItemToken) arg).getText());
                    taken = i >= 0 && dlg.isChoiceEnabled(i);
                    if (taken) {
                        l.choiceSelected(i);
                    }
                } else if (arg instanceof WindowToken) {
                    taken = (((WindowToken) arg).getWindows() & dlg.digitizeEnabledWinMask()) != 0;
                    if (taken) {
                        l.windowSpecified(((WindowToken) arg).getWindows());
                    }
                } else if (arg instanceof TextToken) {
                    taken = dlg.textEnabled();
                    if (taken) {
                        l.textEntered(arg.toString());
                    }
                } else if (arg instanceof CancelToken) {
                    l.dialogAborted();
                } else if (arg instanceof InterruptToken) {
                    interrupt = ((InterruptToken) arg).getText();
                    l.interruptStarts(interrupt);
                } else {
                    taken = false; // digitizing: the console has no windows
                }
            }
            // A token that was not taken is reported and dropped. The loop goes on with the next
            // argument.
            if (!taken) {
                System.err.println(Messages.getString("kernel.ConsoleUserInterface.0") + arg); //$NON-NLS-1$
                continue;
            }
            for (CmdLineDialog.Listener l : _listeners(dlg)) {
                l.gotToken(arg);
            }
            // The interruption runs only after gotToken, and interruptEnds follows it.
            if (interrupt != null) {
                _interrupt(interrupt);
                for (CmdLineDialog.Listener l : _listeners(dlg)) {
                    l.interruptEnds();
                }
            }
        }
    }

    /** Runs an interruption with arguments of its own, on a level of its own. */
    private void _interrupt(String cmdLine) {
        // The outer arguments and variables are set aside, so the interruption starts with none.
        // The finally block restores them even if the command line fails.
        List<CmdLineToken> args = m_krnl.getArguments();
        Map<String, CmdLineToken[]> vars = m_krnl.getVariableArguments();
        m_krnl.clearArguments();
        // A level of its own, so dispose and consume reach only the dialogs of the interruption.
        m_levels.push(new ArrayDeque<_Frame>());
        try {
            // An empty interruption command line is asked for at a prompt.
            String line = cmdLine.trim().length() != 0 ? cmdLine
                : promptForCommand(Messages.getString("kernel.ConsoleUserInterface.1")); //$NON-NLS-1$
            if (line != null) {
                m_krnl.doCmdLine(line);
            }
        } finally {
            m_levels.pop();
            m_krnl.clearArguments();
            m_krnl.addArguments(args);
            m_krnl.putAllVariableArguments(vars);
        }
    }

    /** Queues a typed line as arguments of the dialog. */
    private void _queue(CmdLineDialog dlg, String line) {
        // An empty line takes the default text if text is enabled and has a default. Otherwise it
        // takes the default choice, and with neither it is ignored.
        if (line.trim().length() == 0) {
            if (dlg.textEnabled() && dlg.getDefaultText() != null) {
                line = dlg.getDefaultText();
            } else if (dlg.getDefaultChoice() >= 0) {
                m_krnl.addArgument(new MenuItemToken(dlg.getChoice(dlg.getDefaultChoice())));
                return;
            } else {
                return;
            }
        }
        List<CmdLineToken> tokens;
        try {
            tokens = m_krnl.getArgumentTokenizer().getTokens(line);
        } catch (IllegalArgumentException e) {
            // A line the tokenizer rejects is dropped, and the dialog prompts again.
            System.err.println(e.getMessage());
            return;
        }
        // A single word that matches an enabled choice or its label, ignoring case, becomes that
        // choice. The first match wins.
        if (tokens.size() == 1 && tokens.get(0) instanceof TextToken) {
            String word = tokens.get(0).toString();
            for (int i = 0; i < dlg.getNumberOfChoices(); i++) {
                if (dlg.isChoiceEnabled(i) && (word.equalsIgnoreCase(dlg.getChoice(i))
                        || word.equalsIgnoreCase(_label(dlg, i)))) {
                    tokens.set(0, new MenuItemToken(dlg.getChoice(i)));
                    break;
                }
            }
        }
        m_krnl.addArguments(tokens);
    }

    /** Prints the prompt, the choices and the default. */
    private void _print(CmdLineDialog dlg) {
        StringBuilder sb = new StringBuilder(dlg.getPrompt() == null ? "" : dlg.getPrompt()); //$NON-NLS-1$
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < dlg.getNumberOfChoices(); i++) {
            if (dlg.isChoiceEnabled(i)) {
                // The star marks the default choice.
                labels.add(_label(dlg, i) + (i == dlg.getDefaultChoice() ? "*" : "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (!labels.isEmpty()) {
            sb.append(" [").append(String.join(" | ", labels)).append(']'); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (dlg.textEnabled() && dlg.getDefaultText() != null) {
            sb.append(" <").append(dlg.getDefaultText()).append('>'); //$NON-NLS-1$
        }
        m_out.print(sb.append(": ")); //$NON-NLS-1$
        m_out.flush();
    }

    /** Returns the localized label of a choice (bundle key: unique name of the dialog + '.' + choice). */
    private static String _label(CmdLineDialog dlg, int i) {
        String key = dlg.getUniqueName() + '.' + dlg.getChoice(i);
        // Without a bundle entry, the choice's own name is its label.
        return Messages.containsKey(key) ? Messages.getString(key) : dlg.getChoice(i);
    }

    private static List<CmdLineDialog.Listener> _listeners(CmdLineDialog dlg) {
        // A copy, so listeners may be added or removed while they are notified.
        List<CmdLineDialog.Listener> listeners = new ArrayList<CmdLineDialog.Listener>();
        for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();) {
            listeners.add(it.next());
        }
        return listeners;
    }

    /** Returns the next line of the input devices or else of the input, null at its end. */
    private String _nextLine() {
        String line = m_deviceInput.poll();
        if (line != null) {
            return line;
        }
        try {
            return m_in.readLine();
        } catch (IOException e) {
            // A read error is reported and treated as the end of the input.
            System.err.println(e.getMessage());
            return null;
        }
    }

    /** A dialog being shown. */
    private static class _Frame {
        private final CmdLineDialog m_dlg;
        private boolean m_disposed = false;

        _Frame(CmdLineDialog dlg) {
            m_dlg = dlg;
        }
    }
}
