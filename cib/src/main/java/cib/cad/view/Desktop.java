/*
 * Lays out one to four drawing windows inside the desktop component and turns picks in each
 * window's caption-bar menu into command lines for the kernel. setLayoutPattern tears down the
 * current layout object and builds a new one. The new layout fills the shared m_iFrames array with
 * frames, each holding a caption bar at child index 0 and a DrawPanel at child index 1, and places
 * them by hand on every resize. getWindow builds each caption bar and its popup menu, whose items
 * send text commands through _fireInput, which registers an input device with the kernel's user
 * interface on first use. panelIterator walks the current frames and hands out their draw panels
 * as geometry panels, and the chosen pattern is read from and written back to a kernel property.
 */
package cib.cad.view;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.WindowToken;
import cib.cad.lang.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The desktop is the layer of the user interface where the drawings are displayed.
 * It can contain up to four windows with different layout patterns.
 */
public class Desktop extends JComponent {

	private static final long serialVersionUID = 0;

	/**
	 * Preferred height in pixels of each caption bar; the frame's BorderLayout gives the caption
	 * this height and the draw panel the rest.
	 */
	public static final int WINDOW_CAPTION_HEIGHT = 22;

	/**
	 * Kernel property key holding the layout pattern as a decimal string, e.g. "3" for two windows
	 * one above the other.
	 */
	private static final String PROP_LAYOUT = "Desktop.layout";

	/** One window */
	public static final int LAYOUT_1_PANEL = 1;
	/** Two windows side by side */
	public static final int LAYOUT_2_PANELS_VERTICAL = 2;
	/** Two windows, one above the other */
	public static final int LAYOUT_2_PANELS_HORIZONTAL = 3;
	/** Three windows, one large on the left and two small on the right */
	public static final int LAYOUT_3_PANELS = 4;
	/** Four windows in quadrants */
	public static final int LAYOUT_4_PANELS = 5;
	
	/** Abstract layout manager */
	private interface _Layout {
		/** Removes the frames and the resize listener of this layout from the desktop */
		void _remove();
	}
	
	/**
	 * Layout with one panel
	 */
	private class _Layout1 implements _Layout {
		/**
		 * Kept so _remove can detach exactly this listener instance from the desktop.
		 */
		private ComponentListener m_componentListener = null;
		/**
		 * Builds one frame for window 1 and sizes it to the current desktop bounds at once,
		 * because the resize listener reacts only to later size changes.
		 */
		private _Layout1() {
			m_iFrames = new JPanel[1];
			m_iFrames[0] = new JPanel(new BorderLayout());
			// Only a 1-pixel top line in the border color; the left, bottom and right widths are
			// 0.
			m_iFrames[0].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			DrawPanel drawPanel = _getDrawPanel(1);
			// Child order matters: caption at index 0 and draw panel at index 1, which
			// _PanelIterator reads with getComponent(1).
			m_iFrames[0].add(getWindow(1, drawPanel), BorderLayout.NORTH, 0);
			m_iFrames[0].add(drawPanel, BorderLayout.CENTER, 1);
			// Added with no constraint; the frame is placed by the explicit setLocation and
			// setSize calls rather than by a layout manager.
			add(m_iFrames[0]);
			m_componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// The event source is the desktop itself, since the listener is registered on
					// it.
					JComponent desktop = (JComponent) e.getComponent();
					_setLocationAndSize(desktop);
				}
			};
			addComponentListener(m_componentListener);
			_setLocationAndSize(Desktop.this);
		}
		/**
		 * Detaches the listener before dropping the frames, so later resizes no longer call into
		 * this layout; m_iFrames stays null until the next layout constructor fills it.
		 */
		public void _remove() {
			removeComponentListener(m_componentListener);
			remove(m_iFrames[0]);
			m_iFrames = null;
		}
		/**
		 * The single frame covers the whole desktop; revalidate schedules a layout pass so the
		 * frame's BorderLayout places the caption and draw panel at the new size.
		 */
		private void _setLocationAndSize(JComponent d) {
			int width = d.getWidth();
			int height = d.getHeight();
			m_iFrames[0].setLocation(0, 0);
			m_iFrames[0].setSize(width, height);
			revalidate();
		}
	}
	/**
	 * Layout with two panels vertical
	 */
	private class _Layout2Vertical implements _Layout {
		private ComponentListener m_componentListener = null;
		/**
		 * Builds two frames with window ids 1 << i, that is 1 and 2.
		 */
		private _Layout2Vertical() {
			m_iFrames = new JPanel[2];
			for (int i = 0; i < 2; i++) {
				m_iFrames[i] = new JPanel(new BorderLayout());
				DrawPanel drawPanel = _getDrawPanel(1 << i);
				m_iFrames[i].add(getWindow(1 << i, drawPanel), BorderLayout.NORTH, 0);
				m_iFrames[i].add(drawPanel, BorderLayout.CENTER, 1);
				add(m_iFrames[i]);
			}
			// The left frame gets an extra 1-pixel right edge, which draws the divider between the
			// two windows.
			m_iFrames[0].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, BORDER_COLOR));
			m_iFrames[1].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					JComponent desktop = (JComponent) e.getComponent();
					_setLocationAndSize(desktop);
				}
			};
			addComponentListener(m_componentListener);
			_setLocationAndSize(Desktop.this);
		}
		public void _remove() {
			removeComponentListener(m_componentListener);
			// Frames are removed in reverse order of addition, and the array is nulled until the
			// next layout fills it.
			remove(m_iFrames[1]);
			remove(m_iFrames[0]);
			m_iFrames = null;
		}
		/**
		 * Splits the width in half: for an 800 x 600 desktop both frames are 400 x 600, and the
		 * second starts at x = 400.
		 */
		public void _setLocationAndSize(JComponent d) {
			int width = d.getWidth();
			int height = d.getHeight();
			m_iFrames[0].setLocation(0, 0);
			m_iFrames[0].setSize(width * 1 / 2, height);
			m_iFrames[1].setLocation(width * 1 / 2, 0);
			m_iFrames[1].setSize(width * 1 / 2, height);
			revalidate();
		}
	}
	/**
	 * Layout with two panels horizontal
	 */
	private class _Layout2Horizontal implements _Layout {
		private ComponentListener m_componentListener = null;
		/**
		 * Same frames and window ids 1 and 2 as the side-by-side layout, stacked instead.
		 */
		private _Layout2Horizontal() {
			m_iFrames = new JPanel[2];
			for (int i = 0; i < 2; i++) {
				m_iFrames[i] = new JPanel(new BorderLayout());
				DrawPanel drawPanel = _getDrawPanel(1 << i);
				m_iFrames[i].add(getWindow(1 << i, drawPanel), BorderLayout.NORTH, 0);
				m_iFrames[i].add(drawPanel, BorderLayout.CENTER, 1);
				add(m_iFrames[i]);
			}
			// Both frames get only a top line, so the lower frame's top edge is the divider
			// between them.
			m_iFrames[0].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_iFrames[1].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					JComponent desktop = (JComponent) e.getComponent();
					_setLocationAndSize(desktop);
				}
			};
			addComponentListener(m_componentListener);
			_setLocationAndSize(Desktop.this);
		}
		public void _remove() {
			removeComponentListener(m_componentListener);
			remove(m_iFrames[1]);
			remove(m_iFrames[0]);
			m_iFrames = null;
		}
		/**
		 * Splits the height: for 800 x 600 each frame is 800 x 300, and the lower one starts at y
		 * = 300.
		 */
		private void _setLocationAndSize(JComponent d) {
			int width = d.getWidth();
			int height = d.getHeight();
			m_iFrames[0].setLocation(0, 0);
			m_iFrames[0].setSize(width, height * 1 / 2);
			m_iFrames[1].setLocation(0, height * 1 / 2);
			m_iFrames[1].setSize(width, height * 1 / 2);
			revalidate();
		}
	}
	/**
	 * Layout with three panels
	 */
	private class _Layout3 implements _Layout {
		private ComponentListener m_componentListener = null;
		/**
		 * Three frames with window ids 1, 2 and 4; frame 0 is the large left window.
		 */
		private _Layout3() {
			m_iFrames = new JPanel[3];
			for (int i = 0; i < 3; i++) {
				m_iFrames[i] = new JPanel(new BorderLayout());
				DrawPanel drawPanel = _getDrawPanel(1 << i);
				m_iFrames[i].add(getWindow(1 << i, drawPanel), BorderLayout.NORTH, 0);
				m_iFrames[i].add(drawPanel, BorderLayout.CENTER, 1);
				add(m_iFrames[i]);
			}
			// Only the left frame has a right edge, which separates it from both right-hand
			// frames.
			m_iFrames[0].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, BORDER_COLOR));
			m_iFrames[1].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_iFrames[2].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					JComponent desktop = (JComponent) e.getComponent();
					_setLocationAndSize(desktop);
				}
			};
			addComponentListener(m_componentListener);
			_setLocationAndSize(Desktop.this);
		}
		public void _remove() {
			removeComponentListener(m_componentListener);
			remove(m_iFrames[2]);
			remove(m_iFrames[1]);
			remove(m_iFrames[0]);
			m_iFrames = null;
		}
		/**
		 * Right-hand sizes are computed as the remainder, width - width * 3 / 4, so the frames
		 * reach the desktop edge despite integer division. For 801 x 601 the left frame is 600 x
		 * 601, the top right frame sits at (600, 0) and is 201 x 450, and the bottom right frame
		 * sits at (600, 450) and is 201 x 151.
		 */
		private void _setLocationAndSize(JComponent d) {
			int width = d.getWidth();
			int height = d.getHeight();
			m_iFrames[0].setLocation(0, 0); // left
			m_iFrames[0].setSize(width * 3 / 4, height);
			m_iFrames[1].setLocation(width * 3 / 4, 0); // right top
			m_iFrames[1].setSize(width -
					width * 3 / 4, height * 3 / 4);
			m_iFrames[2].setLocation(width * 3 / 4, height * 3 / 4); // right bottom
			m_iFrames[2].setSize(width -
					width * 3 / 4, height -
					height * 3 / 4);
			revalidate();
		}
	}
	/**
	 * Layout with four panels
	 */
	private class _Layout4 implements _Layout {
		private ComponentListener m_componentListener = null;
		/**
		 * Four frames with window ids 1, 2, 4 and 8, filled row by row: 0 top left, 1 top right, 2
		 * bottom left, 3 bottom right.
		 */
		private _Layout4() {
			m_iFrames = new JPanel[4];
			for (int i = 0; i < 4; i++) {
				m_iFrames[i] = new JPanel(new BorderLayout());
				DrawPanel drawPanel = _getDrawPanel(1 << i);
				m_iFrames[i].add(getWindow(1 << i, drawPanel), BorderLayout.NORTH, 0);
				m_iFrames[i].add(drawPanel, BorderLayout.CENTER, 1);
				add(m_iFrames[i]);
			}
			// The left column (frames 0 and 2) gets the right-edge divider; every frame gets a top
			// line, which also separates the two rows.
			m_iFrames[0].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, BORDER_COLOR));
			m_iFrames[1].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_iFrames[2].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, BORDER_COLOR));
			m_iFrames[3].setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
			m_componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					JComponent desktop = (JComponent) e.getComponent();
					_setLocationAndSize(desktop);
				}
			};
			addComponentListener(m_componentListener);
			_setLocationAndSize(Desktop.this);
		}
		public void _remove() {
			removeComponentListener(m_componentListener);
			remove(m_iFrames[3]);
			remove(m_iFrames[2]);
			remove(m_iFrames[1]);
			remove(m_iFrames[0]);
			m_iFrames = null;
		}
		/**
		 * Each quadrant is half the width by half the height; for 1000 x 700 every frame is 500 x
		 * 350, and the lower-right one starts at (500, 350).
		 */
		private void _setLocationAndSize(JComponent d) {
			int width = d.getWidth();
			int height = d.getHeight();
			m_iFrames[0].setLocation(0, 0); // top left
			m_iFrames[0].setSize(width * 1 / 2, height * 1 / 2);
			m_iFrames[1].setLocation(width * 1 / 2, 0); // top right
			m_iFrames[1].setSize(width * 1 / 2, height * 1 / 2);
			m_iFrames[2].setLocation(0, height * 1 / 2); // bottom left
			m_iFrames[2].setSize(width * 1 / 2, height * 1 / 2);
			m_iFrames[3].setLocation(width * 1 / 2, height * 1 / 2); // bottom right
			m_iFrames[3].setSize(width * 1 / 2, height * 1 / 2);
			revalidate();
		}
	}

	/** Color of the window border */
	private final Color BORDER_COLOR = Color.BLACK;

	/** Current layout manager */
	private _Layout m_layout = null;
	/** Current layout pattern */
	private int m_layoutPattern = 0;

	/** Document frame components */
	private JPanel[] m_iFrames = null;

	/** Kernel object */
	private Kernel m_krnl;

	/** Desktop background color */
	private static Color BACKGROUND;

	/** Input device to fire commands */
	private InputDeviceAdapter m_inputDevice = null;

	static {
		// The default background comes from the look and feel's "window" color; the checks below
		// replace it with white on some platforms.
		BACKGROUND = UIManager.getColor("window");

		// Check the operating system and desktop environment used
		// in order to set different background colors for different environments
		String os = System.getProperty("os.name");
		// On Linux, white is used only when the sun.desktop property names a GNOME session; if the
		// property is absent, the look-and-feel color stays.
		if (os.startsWith("Linux")) {
			String desktop = System.getProperty("sun.desktop");
			if (desktop != null && desktop.startsWith("gnome")) {
				BACKGROUND = Color.WHITE;
			}
		}
		else if (os.equals("Mac OS X")) {
			// On Mac OS X, white is used only when the VM vendor property equals the checked
			// string; any other or missing vendor keeps the look-and-feel color.
			String javaVMVendor = System.getProperty("java.vm.vendor");
			if (javaVMVendor != null && javaVMVendor.equals("Oracle Corporation")) {
				BACKGROUND = Color.WHITE;
			}
		}
	}

	/** Iterator to the geometry panels */
	private class _PanelIterator implements Iterator<GeometryPanel> {
		/**
		 * Index of the next frame in m_iFrames to return.
		 */
		private int m_i = 0;
		_PanelIterator() {
		}
		/**
		 * Reads m_iFrames on every call, so it follows whatever array the current layout holds; a
		 * layout must be installed, since the array is null between _remove and the next layout
		 * constructor.
		 */
		public boolean hasNext() {
			if (m_i < m_iFrames.length)
				return true;
			else
				return false;
		}
		/**
		 * Child 1 of each frame is the DrawPanel added by the layout constructor, cast to
		 * GeometryPanel. Calling this after hasNext returns false indexes past the array and
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public GeometryPanel next() {
			return (GeometryPanel) m_iFrames[m_i++].getComponent(1);
		}
		/**
		 * The frames are fixed by the layout, so removal through the iterator is not supported.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Builds an empty desktop: no kernel is stored and no layout or frames are created.
	 */
	protected Desktop() {
	}

	/**
	 * Constructor.
	 *
	 * @param krnl reference to the kernel
	 */
	public Desktop(Kernel krnl) {
		super();
		m_krnl = krnl;
		// Double buffering reduces flicker when the frames repaint.
		setDoubleBuffered(true);
		int layout = 1;
		// The stored pattern defaults to "1"; a value that does not parse, such as "abc", is
		// ignored and layout stays 1.
		String prop = m_krnl.getProperty(PROP_LAYOUT, "1");
		try {
			layout = Integer.parseInt(prop);
		}
		catch (NumberFormatException e) {
		}
		// Installs the initial layout, which also writes the pattern back to the property.
		setLayoutPattern(layout);
	}

	/**
	 * Sets the window layout pattern.
	 * The layout pattern is read by the constructor from the kernel properties
	 * and stored back into them whenever it is set.
	 *
	 * @param layout value of the predefined layout patterns
	 *  (LAYOUT_1_PANEL, LAYOUT_2_PANELS_VERTICAL, LAYOUT_2_PANELS_HORIZONTAL, LAYOUT_3_PANELS, LAYOUT_4_PANELS)
	 */
	public void setLayoutPattern(int layout) {
		// The old layout must be removed first. The new layout's constructor overwrites m_iFrames,
		// so after that the old frames and resize listener could no longer be reached.
		if (m_layout != null) {
			m_layout._remove();
		}
		// Any value outside 2..5, including 0 and LAYOUT_1_PANEL itself, falls to the one-window
		// layout.
		switch (layout) {
		case LAYOUT_2_PANELS_VERTICAL:
			m_layout = new _Layout2Vertical();
			break;
		case LAYOUT_2_PANELS_HORIZONTAL:
			m_layout = new _Layout2Horizontal();
			break;
		case LAYOUT_3_PANELS:
			m_layout = new _Layout3();
			break;
		case LAYOUT_4_PANELS:
			m_layout = new _Layout4();
			break;
		default:
			m_layout = new _Layout1();
			break;
		}
		// The argument itself is stored and saved: after setLayoutPattern(9), one window is shown,
		// getLayoutPattern returns 9 and the property holds "9".
		m_layoutPattern = layout;
		m_krnl.setProperty(PROP_LAYOUT, String.valueOf(layout));
	}

	/**
	 * Returns the value last passed to setLayoutPattern.
	 */
	public int getLayoutPattern() {
		return m_layoutPattern;
	}

	/**
	 * Gets an iterator to the geometry panels.
	 * Some objects need to iterate over the geometry panels so this method returns
	 * an iterator to such panels according to the layout panel.
	 *
	 * @return iterator to the geometry panels
	 */
	public Iterator<GeometryPanel> panelIterator() {
		// Each call returns a fresh iterator starting at the first frame, in the layout's frame
		// order, i.e. window ids 1, 2, 4, 8.
		return new _PanelIterator();
	}

	/**
	 * Gets the window caption bar.
	 * The caption bar is a button to handle window operations such as fitting, zooming, moving, etc. through
	 * a popup menu.
	 *
	 * @param winID the id of the corresponding window (1, 2, 4 or 8)
	 * @param drawPanel the draw panel that corresponds to this caption bar
	 * @return the caption bar component to be located at the top of the window
	 */
	private JComponent getWindow(int winID, final DrawPanel drawPanel) {
		// The icon is looked up on the class path relative to the class loader's root.
		URL url = Desktop.class.getClassLoader().getResource("cib/cad/img/more2.gif");
		ImageIcon icon = new ImageIcon(url);
		JPanel panel = new JPanel(new BorderLayout());
		// The caption is a borderless, non-focusable button with its text left of the icon;
		// clicking it toggles the popup menu built below.
		final JButton button = new JButton(Messages.getString("view.Desktop.0"), icon); //$NON-NLS-1$
		// The tooltip ends with the window id, e.g. the localized text followed by 4 for the third
		// window.
		button.setToolTipText(Messages.getString("view.Desktop.1") + winID); //$NON-NLS-1$
		button.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$
		button.setFocusable(false);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setBorderPainted(false);
		// One popup menu per caption bar; the button's listener and the kernel listener below
		// reach it and its items through final locals.
		final JPopupMenu m = new JPopupMenu();

		// Fit window
		JMenuItem itemWindowFit = new JMenuItem(Messages.getString("view.Desktop.15")); //$NON-NLS-1$
		itemWindowFit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Commands name their target window by the draw panel id, e.g. "WinFit 2" for
				// window 2.
				_fireInput("WinFit " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		m.add(itemWindowFit);

		// Zoom window; the window argument is supplied once the command has consumed its second token
		JMenuItem itemWindowZoom = new JMenuItem(Messages.getString("view.Desktop.17")); //$NON-NLS-1$
		itemWindowZoom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Kernel.Listener l = new Kernel.Listener() {
					int m_i = 0;
					public void tokenConsumed(CmdLineToken token) {
						m_i++;
						if (m_i == 2) {
							m_krnl.addArgument(new WindowToken(drawPanel.getId()));
						}
					}
					public void cmdEnds(String cmdName) {
						// Unregisters once the command ends, so listeners from earlier clicks do
						// not pile up in the kernel.
						m_krnl.removeListener(this);
					}
				};
				// Registered before the command is fired so it sees the command's first consumed
				// token; each click creates a new listener, so the counter starts at 0 every time.
				m_krnl.addListener(l);
				_fireInput("WinZoom"); //$NON-NLS-1$
			}
		});
		m.add(itemWindowZoom);

		// Window zoom in / zoom out
		JMenu menuWindowScale = new JMenu(Messages.getString("view.Desktop.19")); //$NON-NLS-1$
		JMenuItem itemWindowZoomOut = new JMenuItem(Messages.getString("view.Desktop.20")); //$NON-NLS-1$
		itemWindowZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This item sends a scale factor of 2 and the next one sends 0.5; the kernel
				// command interprets the factor.
				_fireInput("WinScale 2 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowScale.add(itemWindowZoomOut);
		JMenuItem itemWindowZoomIn = new JMenuItem(Messages.getString("view.Desktop.22")); //$NON-NLS-1$
		itemWindowZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinScale 0.5 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowScale.add(itemWindowZoomIn);
		m.add(menuWindowScale);

		// Move window
		JMenu menuWindowMove = new JMenu(Messages.getString("view.Desktop.24")); //$NON-NLS-1$
		JMenuItem itemWindowRight = new JMenuItem(Messages.getString("view.Desktop.25")); //$NON-NLS-1$
		itemWindowRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Moves are given as fractions, here 0.5 in x; the other three items vary the sign
				// and the axis.
				_fireInput("WinMove 0.5 0 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowMove.add(itemWindowRight);
		JMenuItem itemWindowLeft = new JMenuItem(Messages.getString("view.Desktop.27")); //$NON-NLS-1$
		itemWindowLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinMove -0.5 0 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowMove.add(itemWindowLeft);
		JMenuItem itemWindowUp = new JMenuItem(Messages.getString("view.Desktop.29")); //$NON-NLS-1$
		itemWindowUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinMove 0 0.5 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowMove.add(itemWindowUp);
		JMenuItem itemWindowDown = new JMenuItem(Messages.getString("view.Desktop.31")); //$NON-NLS-1$
		itemWindowDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinMove 0 -0.5 " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		menuWindowMove.add(itemWindowDown);
		m.add(menuWindowMove);

		// Drawing order of the selection
		final JMenu menuPosition = new JMenu(Messages.getString("view.Desktop.33")); //$NON-NLS-1$
		final JMenuItem itemPosBack = new JMenuItem(Messages.getString("view.Desktop.34")); //$NON-NLS-1$
		itemPosBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Drawing-order commands carry no window id; the kernel listener near the end
				// enables these items from the selection size.
				_fireInput("posBack"); //$NON-NLS-1$
			}
		});
		menuPosition.add(itemPosBack);
		final JMenuItem itemPosBackward = new JMenuItem(Messages.getString("view.Desktop.36")); //$NON-NLS-1$
		itemPosBackward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("posBackward"); //$NON-NLS-1$
			}
		});
		menuPosition.add(itemPosBackward);
		final JMenuItem itemPosSwap = new JMenuItem(Messages.getString("view.Desktop.38")); //$NON-NLS-1$
		itemPosSwap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("posSwap"); //$NON-NLS-1$
			}
		});
		menuPosition.add(itemPosSwap);
		final JMenuItem itemPosForward = new JMenuItem(Messages.getString("view.Desktop.40")); //$NON-NLS-1$
		itemPosForward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("posForward"); //$NON-NLS-1$
			}
		});
		menuPosition.add(itemPosForward);
		final JMenuItem itemPosFront = new JMenuItem(Messages.getString("view.Desktop.42")); //$NON-NLS-1$
		itemPosFront.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("posFront"); //$NON-NLS-1$
			}
		});
		menuPosition.add(itemPosFront);
		m.add(menuPosition);

		// Grid
		JMenuItem itemRectangularGrid = new JMenuItem(Messages.getString("view.Desktop.44")); //$NON-NLS-1$
		itemRectangularGrid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends the panel id as the target window.
				_fireInput("SetRectangularGrid " + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		m.add(itemRectangularGrid);

		// Window layout
		JMenu menuWindowLayout = new JMenu(Messages.getString("view.Desktop.46")); //$NON-NLS-1$
		JMenuItem itemSetWindowLayout1 = new JMenuItem(Messages.getString("view.Desktop.47")); //$NON-NLS-1$
		itemSetWindowLayout1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Layout picks go through the kernel as SetLayout commands rather than calling
				// setLayoutPattern directly; this submenu is disabled while a command runs.
				_fireInput("SetLayout #menu(1)"); //$NON-NLS-1$
			}
		});
		menuWindowLayout.add(itemSetWindowLayout1);
		JMenuItem itemSetWindowLayout2V = new JMenuItem(Messages.getString("view.Desktop.49")); //$NON-NLS-1$
		itemSetWindowLayout2V.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("SetLayout #menu(2V)"); //$NON-NLS-1$
			}
		});
		menuWindowLayout.add(itemSetWindowLayout2V);
		JMenuItem itemSetWindowLayout2H = new JMenuItem(Messages.getString("view.Desktop.51")); //$NON-NLS-1$
		itemSetWindowLayout2H.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("SetLayout #menu(2H)"); //$NON-NLS-1$
			}
		});
		menuWindowLayout.add(itemSetWindowLayout2H);
		JMenuItem itemSetWindowLayout3 = new JMenuItem(Messages.getString("view.Desktop.53")); //$NON-NLS-1$
		itemSetWindowLayout3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("SetLayout #menu(3)"); //$NON-NLS-1$
			}
		});
		menuWindowLayout.add(itemSetWindowLayout3);
		JMenuItem itemSetWindowLayout4 = new JMenuItem(Messages.getString("view.Desktop.55")); //$NON-NLS-1$
		itemSetWindowLayout4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("SetLayout #menu(4)"); //$NON-NLS-1$
			}
		});
		menuWindowLayout.add(itemSetWindowLayout4);
		m.add(menuWindowLayout);
		m.addSeparator();
		// Declared ahead so the button's listener below can set their states when the menu opens.
		final JCheckBoxMenuItem itemFlagLineWidth;
		final JCheckBoxMenuItem itemFlagLinePattern;
		final JCheckBoxMenuItem itemFlagFillTransparency;
		final JCheckBoxMenuItem itemFlagText;
		final JCheckBoxMenuItem itemFlagImage;
		final JCheckBoxMenuItem itemFlagGrid;
		final JCheckBoxMenuItem itemFlagConstruction;
		final JCheckBoxMenuItem itemFlagGroupContext;
		final JCheckBoxMenuItem itemFlagBestRenderingQuality;

		// Window flags
		JMenu menuWindowFlags = new JMenu(Messages.getString("view.Desktop.57")); //$NON-NLS-1$
		itemFlagLineWidth = new JCheckBoxMenuItem(Messages.getString("view.Desktop.58")); //$NON-NLS-1$
		itemFlagLineWidth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getState already reflects the toggle when the action fires, so a click that
				// checks the item sends #menu(Yes) followed by the panel id.
				_fireInput("WinFlagsLineWidth " + //$NON-NLS-1$
						(itemFlagLineWidth.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagLineWidth);
		itemFlagLinePattern = new JCheckBoxMenuItem(Messages.getString("view.Desktop.62")); //$NON-NLS-1$
		itemFlagLinePattern.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsLinePattern " + //$NON-NLS-1$
						(itemFlagLinePattern.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagLinePattern);
		JMenu menuWindowFill = new JMenu(Messages.getString("view.Desktop.66")); //$NON-NLS-1$
		// The ButtonGroup makes the three fill modes exclusive, so picking one clears the others.
		JRadioButtonMenuItem rbFillOff = new JRadioButtonMenuItem(Messages.getString("view.Desktop.67")); //$NON-NLS-1$
		JRadioButtonMenuItem rbFillOn = new JRadioButtonMenuItem(Messages.getString("view.Desktop.68")); //$NON-NLS-1$
		JRadioButtonMenuItem rbFillSolid = new JRadioButtonMenuItem(Messages.getString("view.Desktop.69")); //$NON-NLS-1$
		ButtonGroup group = new ButtonGroup();
		rbFillOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsFill #menu(No)" + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		group.add(rbFillOff);
		menuWindowFill.add(rbFillOff);
		rbFillOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsFill #menu(Yes)" + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		group.add(rbFillOn);
		menuWindowFill.add(rbFillOn);
		rbFillSolid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsFill #menu(Solid)" + drawPanel.getId()); //$NON-NLS-1$
			}
		});
		group.add(rbFillSolid);
		menuWindowFill.add(rbFillSolid);
		menuWindowFlags.add(menuWindowFill);
		itemFlagFillTransparency = new JCheckBoxMenuItem(Messages.getString("view.Desktop.73")); //$NON-NLS-1$
		itemFlagFillTransparency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsFillTransparency " + //$NON-NLS-1$
						(itemFlagFillTransparency.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagFillTransparency);
		itemFlagText = new JCheckBoxMenuItem(Messages.getString("view.Desktop.77")); //$NON-NLS-1$
		itemFlagText.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsText " + //$NON-NLS-1$
						(itemFlagText.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagText);
		itemFlagImage = new JCheckBoxMenuItem(Messages.getString("view.Desktop.81")); //$NON-NLS-1$
		itemFlagImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsImage " + //$NON-NLS-1$
						(itemFlagImage.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagImage);
		menuWindowFlags.addSeparator();
		itemFlagGrid = new JCheckBoxMenuItem(Messages.getString("view.Desktop.85")); //$NON-NLS-1$
		itemFlagGrid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsGrid " + //$NON-NLS-1$
						(itemFlagGrid.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagGrid);
		itemFlagConstruction = new JCheckBoxMenuItem(Messages.getString("view.Desktop.89")); //$NON-NLS-1$
		itemFlagConstruction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsConstruction " + //$NON-NLS-1$
						(itemFlagConstruction.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagConstruction);
		itemFlagGroupContext = new JCheckBoxMenuItem(Messages.getString("view.Desktop.91")); //$NON-NLS-1$
		itemFlagGroupContext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsGroupContext " + //$NON-NLS-1$
						(itemFlagGroupContext.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagGroupContext);
		itemFlagBestRenderingQuality = new JCheckBoxMenuItem(Messages.getString("view.Desktop.93")); //$NON-NLS-1$
		itemFlagBestRenderingQuality.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_fireInput("WinFlagsRender " + //$NON-NLS-1$
						(itemFlagBestRenderingQuality.getState() ? "#menu(Yes)" : "#menu(No)") + //$NON-NLS-1$ //$NON-NLS-2$
						drawPanel.getId());
			}
		});
		menuWindowFlags.add(itemFlagBestRenderingQuality);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opening the menu first syncs every check and radio item with the panel's flags,
				// so the items show the panel's state at the moment the menu opens.
				if (!m.isVisible()) {
					// Reflect the current draw panel flags in the menu items
					int flags = drawPanel.getFlags();
					itemFlagLineWidth.setState((flags & GeometryPanel.LINE_WIDTH_ON) != 0);
					itemFlagLinePattern.setState((flags & GeometryPanel.LINE_PATTERN_ON) != 0);
					// Off is selected first as the fallback. setSelected(false) on a grouped radio
					// button does not clear it, so Off stays selected unless a later line selects
					// On or Solid; if both bits are set, Solid wins.
					rbFillOff.setSelected(true);
					rbFillOn.setSelected((flags & GeometryPanel.FILL_ON) != 0);
					rbFillSolid.setSelected((flags & GeometryPanel.FILL_SOLID) != 0);
					itemFlagFillTransparency.setState((flags & GeometryPanel.RENDER_TRANSPARENTLY) != 0);
					itemFlagText.setState((flags & GeometryPanel.TEXT_ON) != 0);
					itemFlagImage.setState((flags & GeometryPanel.IMAGE_ON) != 0);
					itemFlagGrid.setState((flags & GeometryPanel.GRID_ON) != 0);
					itemFlagConstruction.setState((flags & GeometryPanel.CONSTRUCTION_HINTS_ON) != 0);
					// Inverted: the item is checked when GROUP_CONTEXT_OFF is clear.
					itemFlagGroupContext.setState((flags & GeometryPanel.GROUP_CONTEXT_OFF) == 0);
					itemFlagBestRenderingQuality.setState((flags & GeometryPanel.RENDER_BEST_QUALITY) != 0);
					// Shown just below the button, at a y offset equal to the button's height.
					m.show(button, 0, button.getHeight());
				}
				else {
					// A second click on the button while the menu is open closes it.
					m.setVisible(false);
				}
			}
		});
		m.add(menuWindowFlags);

		// Enable / disable menus according to the situation
		m_krnl.addListener(new Kernel.Listener() {
			// Layout changes are allowed only while the kernel waits for a command, and they stay
			// blocked from cmdStarts until then.
			public void waitingForCmd() {
				menuWindowLayout.setEnabled(true);
			}
			public void cmdStarts(String cmdName) {
				menuWindowLayout.setEnabled(false);
			}
			public void cmdEnds(String cmdName) {
				// After each command the position menu follows the selection size. With no
				// selection every item is off; with one or more, all are on except swap, which
				// needs exactly two. For example, three selected components enable everything but
				// swap.
				Database db = m_krnl.getDatabase();
				Set<Component> selSet = db.getSelectSet();
				menuPosition.setEnabled(!selSet.isEmpty());
				itemPosBack.setEnabled(!selSet.isEmpty());
				itemPosBackward.setEnabled(!selSet.isEmpty());
				itemPosSwap.setEnabled(selSet.size() == 2);
				itemPosForward.setEnabled(!selSet.isEmpty());
				itemPosFront.setEnabled(!selSet.isEmpty());
			}
		});

		// panel.getWidth() is still 0 here. Only the height matters, since the NORTH slot of the
		// frame's BorderLayout stretches the caption to the frame width and uses its preferred
		// height.
		panel.setPreferredSize(new Dimension(panel.getWidth(), WINDOW_CAPTION_HEIGHT));
		// The button sits at the left end of the caption bar.
		panel.add(button, BorderLayout.WEST);
		return panel;
	}

	/**
	 * Static accessor for the background chosen in the static initializer, which is also applied
	 * to every draw panel.
	 */
	public static Color BACKGROUND() {
		return BACKGROUND;
	}

	/**
	 * Gets a new draw panel.
	 *
	 * @param id the id of the draw panel
	 * @return a draw panel
	 */
	private DrawPanel _getDrawPanel(int id) {
		// Each layout change creates new draw panels; the id is the window id 1, 2, 4 or 8.
		DrawPanel drawPanel = new DrawPanel(m_krnl, id, true);
		drawPanel.setBackground(BACKGROUND);
		drawPanel.setVisible(true);
		return drawPanel;
	}

	/**
	 * Fires commands
	 */
	private void _fireInput(String input) {
		// The input device is created on first use
		if (m_inputDevice == null) {
			// Created and registered with the kernel's user interface on the first command only;
			// later calls reuse it.
			m_inputDevice = new InputDeviceAdapter();
			m_krnl.getUserInterface().addInputDevice(m_inputDevice);
		}
		// Input is dropped silently while the device is disabled.
		if (m_inputDevice.isEnabled()) {
			// The command is sent twice in one line, the second time prefixed with setagain, so
			// "WinFit 2" becomes "WinFit 2;setagain WinFit 2". It goes out as interrupting input,
			// unlike _CmdListener, which uses fireInput.
			m_inputDevice.fireInterruptingInput(input + ";setagain " + input); //$NON-NLS-1$
		}
	}

	/**
	 * Command listener that fires a fixed command line through the desktop input device.
	 */
	protected class _CmdListener implements ActionListener {
		/** Command to be executed */
		private String m_cmd = null;
		/**
		 * Stores the command line that is sent unchanged on every action.
		 */
		public _CmdListener(String cmd) {
			m_cmd = cmd;
		}
		public void actionPerformed(ActionEvent e) {
			// Does not create the input device, so it relies on an earlier _fireInput call having
			// set m_inputDevice; the line is sent once, without the setagain part.
			if (m_inputDevice.isEnabled()) {
				m_inputDevice.fireInput(m_cmd);
			}
		}
	}

}
