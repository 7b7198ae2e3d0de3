package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;

/**
 * Names one or more windows (geometry panels) by the mask of their ids:
 * <code>#win(mask)</code>.
 */
public class WindowToken implements CmdLineToken {

    /**
     * Zero until set, which names no window.
     */
    private int m_winMask = 0;

    public WindowToken() {
    }

    /** @param winMask the window ids, or-ed */
    public WindowToken(int winMask) {
        m_winMask = winMask;
    }

    public void fromString(String token) {
        m_winMask = TokenInterpreter.getWindow(token);
    }

    public String toString() {
        // The mask is written in decimal, for example `#win(3)` for windows 1 and 2 or-ed.
        return "#win(" + m_winMask + ')'; //$NON-NLS-1$
    }

    /** Returns the mask of the window ids. */
    public int getWindows() {
        return m_winMask;
    }
}
