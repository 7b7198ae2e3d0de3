package cib.cad.view;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.InputDevice;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MouseStroke;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.Grid;
import cib.util.geo.Vector2D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The main window of CADEMIA and the kernel's graphical user interface: the
 * menu bar, the tool bar panel, the desktop with the draw panels, the info
 * area that shows what the commands print, and the command line, whose
 * InputManager serves the prompts and dialogs of the commands. Build it on
 * the event dispatch thread; the kernel calls it from its command thread.
 */
public class GraphicalUserInterface extends JFrame implements UserInterface {

	private static final long serialVersionUID = 0;

	private final Kernel m_krnl;
	private final Desktop m_desktop;
	private final CmdLineDialogPanel m_cmdLinePanel;
	private final InputManager m_inputManager;
	private final JPanel m_northPanel = new JPanel(new BorderLayout());
	private JPanel m_toolBarPanel = null;
	private final JTextArea m_infoArea = new JTextArea(6, 80);
	/** Input of the window itself: digitized points, mouse strokes, closing. */
	private final InputDeviceAdapter m_inputDevice = new InputDeviceAdapter();
	private MouseStroke m_mouseStroke = null;
	/**
	 * These are captured when the fields are set, before the constructor redirects the streams.
	 * dispose puts them back, and _InfoStream echoes to them.
	 */
	private final PrintStream m_out = System.out, m_err = System.err;

	/** Builds the window (not shown yet) for the kernel. */
	public GraphicalUserInterface(Kernel krnl) {
		super(Messages.getString("view.GraphicalUserInterface.0")); //$NON-NLS-1$
		m_krnl = krnl;
		// Closing the window only sends "exit" to the kernel; the kernel decides whether the
		// window goes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setJMenuBar(new JMenuBar());
		m_desktop = new Desktop(krnl);
		m_desktop.setPreferredSize(new Dimension(960, 560));
		m_cmdLinePanel = new CmdLineDialogPanel();
		m_inputManager = new InputManager(krnl, m_cmdLinePanel);
		m_inputManager.addInputDevice(m_inputDevice);
		m_infoArea.setEditable(false);
		m_infoArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_desktop, new JScrollPane(m_infoArea));
		// Extra height goes to the desktop, and the info area keeps its size.
		split.setResizeWeight(1);
		split.setOneTouchExpandable(true);
		getContentPane().add(m_northPanel, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(m_cmdLinePanel, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				_fireInterruptingInput("exit"); //$NON-NLS-1$
			}
		});
		krnl.addListener(new Kernel.Listener() {
			@Override
			public void waitingForCmd() {
				// Temporary geometry of a finished command is cleared on every draw panel.
				for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
					((DrawPanel) it.next()).clearTempGeometry();
			}
		});
		// With autoflush, println ends in flush, so each printed line reaches the info area even
		// without a trailing newline byte.
		System.setOut(new PrintStream(new _InfoStream(m_out), true));
		System.setErr(new PrintStream(new _InfoStream(m_err), true));
		pack();
		setLocationByPlatform(true);
	}

	/** Shows the window; the first time, mouse strokes start on the draw panels. */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Mouse strokes are created only once, and only while this window is the kernel's user
		// interface.
		if (b && m_mouseStroke == null && m_krnl.getUserInterface() == this) {
			m_mouseStroke = new MouseStroke(m_krnl);
			m_mouseStroke.addListener(new MouseStroke.Listener() {
				public void gotMouseStroke(String stroke, String cmd, String expCmd) {
					// Strokes without an expanded command fire no input.
					if (expCmd != null)
						_fireInput(expCmd);
				}
			});
			m_mouseStroke.setEnabled(true);
		}
	}

	/** Closes the window and gives System.out and System.err back. */
	@Override
	public void dispose() {
		// The streams are restored before the frame goes, so later output no longer targets this
		// info area.
		System.setOut(m_out);
		System.setErr(m_err);
		super.dispose();
	}

	// ---------------------------------------------------------------- frame parts

	/** Returns the panel of the tool bars, null before {@link #createToolBarPanel()}. */
	public JPanel getToolBarPanel() {
		return m_toolBarPanel;
	}

	/** Puts a new, empty tool bar panel at the top of the window (replacing the old one) and returns it. */
	public JPanel createToolBarPanel() {
		m_northPanel.removeAll();
		m_toolBarPanel = new JPanel();
		m_northPanel.add(m_toolBarPanel, BorderLayout.CENTER);
		m_northPanel.revalidate();
		return m_toolBarPanel;
	}

	/** Empties the info area. */
	public void clearInfoArea() {
		// Queued on the Swing thread, so it runs after appends that were already posted.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_infoArea.setText(""); //$NON-NLS-1$
			}
		});
	}

	/** Returns the upper left corner on the screen of the component, or of the drawing area if it is null. */
	public Point getUpperLeftLocationOnScreen(Component c) {
		Component comp = (c != null ? c : m_desktop);
		// getLocationOnScreen throws while the component is not showing, so the frame's location
		// is used instead.
		return (comp.isShowing() ? comp.getLocationOnScreen() : getLocation());
	}

	public Desktop getDesktop() {
		return m_desktop;
	}

	public int getDrawPanelLayout() {
		return m_desktop.getLayoutPattern();
	}

	/**
	 * Sets the layout of the desktop (Desktop.LAYOUT_1_PANEL ... LAYOUT_4_PANELS).
	 * A new panel takes the viewport, flags and grid of the old panel with its
	 * id, else of the first old panel.
	 */
	public void setDrawPanelLayout(int layout) {
		// Panels are collected by id before the layout changes them, so the new panels can copy
		// grid, flags and projection.
		Map<Integer, DrawPanel> old = new HashMap<Integer, DrawPanel>();
		DrawPanel first = null;
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();) {
			DrawPanel p = (DrawPanel) it.next();
			old.put(p.getId(), p);
			if (first == null)
				first = p;
		}
		m_desktop.setLayoutPattern(layout);
		m_desktop.revalidate();
		m_desktop.repaint();
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();) {
			DrawPanel p = (DrawPanel) it.next();
			// A panel with a new id copies the first old panel. If there were no old panels, it
			// keeps its own settings.
			DrawPanel src = (old.containsKey(p.getId()) ? old.get(p.getId()) : first);
			if (src != null) {
				Grid grid = src.getGrid();
				p.setGrid(grid, false);
				p.setFlags(src.getFlags());
				p.setProjection(src.getProjection());
			}
		}
		if (m_mouseStroke != null)
			m_mouseStroke.setEnabled(true);
		updateUserInterface();
	}

	// ---------------------------------------------------------------- UserInterface

	public String promptForCommand(String prompt) {
		return m_inputManager.promptForCommand(prompt);
	}

	public CmdLineDialog getCmdLineDialog() {
		return m_inputManager.getCmdLineDialog();
	}

	public void showCmdLineDialog(CmdLineDialog dlg) {
		m_inputManager.showCmdLineDialog(dlg);
	}

	/**
	 * Wakes the kernel thread that waits in the dialog. On the Swing thread, outside the input
	 * manager's passing on of arguments (which stops at a wake-up), it is woken after the present
	 * event: a form's OK, Cancel or closing closes the form right after this, and a close that the
	 * woken kernel thread requests meanwhile is dropped by Java, leaving it waiting for good.
	 */
	public void disposeCmdLineDialog() {
		if (SwingUtilities.isEventDispatchThread() && !Thread.holdsLock(m_inputManager))
			SwingUtilities.invokeLater(m_inputManager::disposeCmdLineDialog);
		else
			m_inputManager.disposeCmdLineDialog();
	}

	public void consumeArgsByCmdLineDialog() {
		m_inputManager.consumeArgsByCmdLineDialog();
	}

	public CmdLineDialog getActiveCmdLineDialogAt(int index) {
		return m_inputManager.getActiveCmdLineDialogAt(index);
	}

	public boolean addInputDevice(InputDevice device) {
		return m_inputManager.addInputDevice(device);
	}

	/** Returns the draw panels of the desktop. */
	public Iterator<GeometryPanel> geometryPanelIterator() {
		return m_desktop.panelIterator();
	}

	/** Tells whether the window is on the screen. */
	public boolean isDrawingEnabled() {
		return isShowing();
	}

	/** The draw panels follow the drawing. */
	public void updateUserInterface() {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().updatePanel();
	}

	/** The draw panels rebuild all views. */
	public void repaintUserInterface() {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().repaintPanel();
	}

	public void draw(Point2D p) {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().draw(p);
	}

	public void draw(Shape s) {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().draw(s);
	}

	public void undraw(Shape s) {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().undraw(s);
	}

	public void drawLine(Line2D line) {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().drawLine(line);
	}

	public void drawVector(Vector2D v, Point2D basePoint) {
		for (Iterator<GeometryPanel> it = geometryPanelIterator(); it.hasNext();)
			it.next().drawVector(v, basePoint);
	}

	// ---------------------------------------------------------------- private

	/** Gives input of the window (a digitized point, a mouse stroke command) to the input manager. */
	void _fireInput(String input) {
		// Input is dropped while the window's device is disabled.
		if (m_inputDevice.isEnabled())
			m_inputDevice.fireInput(input);
	}

	private void _fireInterruptingInput(String input) {
		if (m_inputDevice.isEnabled())
			m_inputDevice.fireInterruptingInput(input);
	}

	/** Passes the bytes on to a stream and appends the text, line by line, to the info area. */
	private class _InfoStream extends OutputStream {
		private final PrintStream m_stream;
		private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();

		_InfoStream(PrintStream stream) {
			m_stream = stream;
		}

		/**
		 * Every byte is echoed to the original stream at once. The info area gets whole lines,
		 * sent at each '\n'.
		 */
		@Override
		public synchronized void write(int b) throws IOException {
			m_stream.write(b);
			m_line.write(b);
			if (b == '\n')
				flush();
		}

		@Override
		public synchronized void flush() throws IOException {
			m_stream.flush();
			// An empty buffer posts nothing; only the original stream is flushed.
			if (m_line.size() == 0)
				return;
			// The line is copied and the buffer reset before posting, so the queued append sees
			// only this line.
			final String text = m_line.toString();
			m_line.reset();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_infoArea.append(text);
					// Moves the caret to the end, so the area scrolls to the newest output.
					m_infoArea.setCaretPosition(m_infoArea.getDocument().getLength());
				}
			});
		}
	}
}
