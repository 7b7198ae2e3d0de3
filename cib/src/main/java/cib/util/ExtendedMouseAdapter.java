package cib.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A mouse adapter that also reports holding a button pressed without moving
 * the mouse (<code>mouseHolding</code>). Register
 * <code>asMouseInputListener()</code> as mouse and mouse motion listener: it
 * passes all events on to this adapter's methods. After a hold the click and
 * the drags of the same press are not reported.
 */
public class ExtendedMouseAdapter extends MouseAdapter {

    /** Time in milliseconds a press must last to count as holding. */
    public static final int HOLD_DELAY = 600;
    /** Distance in pixels the mouse may move while holding. */
    public static final int HOLD_TOLERANCE = 4;

    private final int m_button;
    private final Timer m_timer;
    private MouseEvent m_pressEvent = null;
    private boolean m_held = false;
    /**
     * Always the same instance, so it can be removed with the object it was added as.
     */
    private final MouseInputListener m_listener = new _Listener();

    /**
     * @param button the button whose holding is reported, e.g.
     *        <code>MouseEvent.BUTTON1</code>
     */
    public ExtendedMouseAdapter(int button) {
        m_button = button;
        // A release stops the timer, but a tick may already be queued; m_pressEvent is then null
        // and no hold is reported.
        m_timer = new Timer(HOLD_DELAY, e -> {
            if (m_pressEvent != null) {
                m_held = true;
                mouseHolding(m_pressEvent);
                // Cleared so later drags no longer check the tolerance; m_held stays true until
                // the next press and suppresses the click and the drags.
                m_pressEvent = null;
            }
        });
        // Fires once per press.
        m_timer.setRepeats(false);
    }

    /** Called when the button has been held down for <code>HOLD_DELAY</code>. */
    public void mouseHolding(MouseEvent e) {
    }

    /** Returns the listener to register with components (always the same). */
    public MouseInputListener asMouseInputListener() {
        return m_listener;
    }

    private void _cancelHold() {
        m_timer.stop();
        m_pressEvent = null;
    }

    private class _Listener extends MouseInputAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // Reset on a press of any button, so a new press reports clicks and drags again.
            m_held = false;
            if (e.getButton() == m_button) {
                m_pressEvent = e;
                m_timer.restart();
            }
            ExtendedMouseAdapter.this.mousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // A release of any button cancels a pending hold.
            _cancelHold();
            ExtendedMouseAdapter.this.mouseReleased(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (!m_held) {
                ExtendedMouseAdapter.this.mouseClicked(e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The distance is measured from the press point, not the last drag; more than 4 pixels
            // cancels the hold.
            if (m_pressEvent != null
                && e.getPoint().distance(m_pressEvent.getPoint()) > HOLD_TOLERANCE) {
                _cancelHold();
            }
            if (!m_held) {
                ExtendedMouseAdapter.this.mouseDragged(e);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            ExtendedMouseAdapter.this.mouseMoved(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            ExtendedMouseAdapter.this.mouseEntered(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            ExtendedMouseAdapter.this.mouseExited(e);
        }
    }
}
