package cib.cad.view;

import cib.cad.db.att.SelDrawPaint;
import cib.cad.db.att.SelFillPaint;
import cib.cad.db.att.SelFontFamily;
import cib.cad.db.att.SelLinePattern;
import cib.cad.db.att.SelLineWidth;
import cib.cad.db.att.SelObject;
import cib.cad.db.att.SelTextSize;
import cib.cad.db.att.SelVisibility;
import cib.cad.db.comp.ComponentText2DFeature;
import cib.cad.db.feature.AngleFeature;
import cib.cad.db.feature.AreaFeature;
import cib.cad.db.feature.BooleanFeature;
import cib.cad.db.feature.ChoiceFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.DoubleFeature;
import cib.cad.db.feature.DrawPaintFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.FillPaintFeature;
import cib.cad.db.feature.FontFamilyFeature;
import cib.cad.db.feature.IntegerFeature;
import cib.cad.db.feature.LayerFeature;
import cib.cad.db.feature.LinePatternFeature;
import cib.cad.db.feature.LineWidthFeature;
import cib.cad.db.feature.Point2DFeature;
import cib.cad.db.feature.StringFeature;
import cib.cad.db.feature.TextSizeFeature;
import cib.cad.db.feature.Vector2DFeature;
import cib.cad.db.feature.VisibilityFeature;
import cib.cad.db.layer.SelLayer;
import cib.cad.kernel.CancelToken;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.constr.ConAngle2D;
import cib.cad.kernel.constr.ConDistance2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.kernel.constr.ConVector2D;
import cib.cad.kernel.interpreter.ArgumentTokenizer;
import cib.cad.lang.Messages;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;
import cib.util.view.ViewUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * This class implements the dialog for editing the properties of any feature
 * list for a command line operation.
 *
 */
public class FeatureDialog extends JDialog implements WindowListener {
	/**
	 * For serialization:
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Mac OS X or not?
	 */
	private static final boolean IS_MAC_OS_X = System.getProperty("os.name")
			.toLowerCase().startsWith("mac os x");

	/**
	 * Input result: a value was entered.
	 */
	private static final int INPUT_TEXT = -1;

	/**
	 * Input result: the input was cancelled.
	 */
	private static final int INPUT_CANCEL = -2;

	/**
	 * Single instance of the listener:
	 */
	private FeatureChangeListener m_listener = null;

	/**
	 * Length of all text fields in "characters" (using font broadness)
	 */
	private final int TEXTFIELD_LENGTH = 20;

	/**
	 * JPanel on which to place all features:
	 */
	private JPanel m_propPanel = new JPanel();

	/**
	 * JTabbedPane to show all features:
	 */
	private JTabbedPane m_tabbedPane = new JTabbedPane();

	/**
	 * List of all features ordered by tab:
	 */
	private Map<String, List<Feature>> m_tabList = new TreeMap<String, List<Feature>>();

	/**
	 * JScrollPane for the propPanel:
	 */
	private JScrollPane m_scroll = new JScrollPane(m_propPanel);

	/**
	 * To talk to the kernel.
	 */
	private Kernel m_krnl = null;

	/**
	 * To talk to the GUI:
	 */
	private GraphicalUserInterface m_ui = null;

	/**
	 * List of names of features shown in the dialog:
	 */
	private List<String> m_featureNames = new ArrayList<String>();

	/**
	 * List of all feature groups mentioned:
	 */
	private List<String> m_featureGroups = new ArrayList<String>();

	/**
	 * A feature's name is mapped to a FeatureData instance:
	 */
	private Map<String, FeatureData> m_featureMap = new HashMap<String, FeatureData>();

	/**
	 * Consolidates all in-core information about a feature to a single
	 * instance.
	 */
	private static class FeatureData {
		/**
		 * The feature in question:
		 */
		private Feature m_feature = null;

		/**
		 * The button showing the feature's (localized) name:
		 */
		private JButton m_button = null;

		/**
		 * The text field showing the feature's value as a string or the
		 * combobox/checkbox used for editing:
		 */
		private JComponent m_input = null;

		/**
		 * Constructs a feature data item.
		 *
		 * @param f
		 *            the feature in question.
		 * @param b
		 *            the button showing the feature's (localized) name.
		 * @param c
		 *            the text field showing the feature's value as a string or
		 *            the combobox/checkbox used for editing.
		 */
		private FeatureData(Feature f, JButton b, JComponent c) {
			m_feature = f;
			m_button = b;
			m_input = c;
		}
	}

	/**
	 * A listener interface for others to get informed of feature changes:
	 *
	 */
	public interface FeatureChangeListener {
		/**
		 * Invoked if the value of a feature was changed.
		 *
		 * @param name
		 *            the name of the feature that changed.
		 * @param newValue
		 *            the new value of the feature as a string.
		 */
		public void wasChanged(String name, String newValue);
	}

	/**
	 * Maps every feature type to some data regarding that type. This enables
	 * this class to know what methods to call and what type to parse.
	 */
	private Map<Class<? extends Feature>, FeatureTypeData> m_featureTypeMap = new HashMap<Class<? extends Feature>, FeatureTypeData>();

	/**
	 * Stores some information for each type of feature:
	 *
	 */
	private static class FeatureTypeData {
		/**
		 * Explanation of that type of feature:
		 */
		private String m_explanation = "";

		/**
		 * The corresponding command line GUI dialog method:
		 */
		private Method m_cmdLineMethod = null;

		/**
		 * Set to true if the feature should be enclosed in quotes when
		 * extracting the corresponding argument for consumption, else false.
		 */
		private boolean m_asStringLiteral = false;

		/**
		 * Constructs a feature type informer:
		 *
		 * @param expl
		 *            the explantion.
		 * @param method
		 *            the command line method.
		 * @param asStringLiteral
		 *            see m_asStringLiteral.
		 */
		private FeatureTypeData(String expl, Method method,
				boolean asStringLiteral) {
			m_explanation = expl;
			m_cmdLineMethod = method;
			m_asStringLiteral = asStringLiteral;
		}
	}

	/**
	 * Localized text of the OK button:
	 */
	private static final String LOC_OK_TEXT = Messages
			.getString("view.FeatureDialog.1");

	/**
	 * Localized text of the cancel button:
	 */
	private static final String LOC_CANCEL_TEXT = Messages
			.getString("view.FeatureDialog.2");

	/**
	 * Localized name of the tab for features without a group:
	 */
	private static final String LOC_MISC_TEXT = Messages
			.getString("view.FeatureDialog.3");

	/**
	 * Was the dialog aborted with <ESC>?
	 */
	private boolean m_aborted = false;

	/**
	 * Terminate the dialog as soon as there is no more input?
	 */
	private boolean m_terminateRequested = false;

	/**
	 * Request focus for the dialog again after the next command line input?
	 */
	private boolean m_requestFocus = false;

	/**
	 * Constructs the dialog.
	 *
	 * @param owner
	 *            the top level frame owning the dialog.
	 * @param krnl
	 *            the kernel.
	 */
	public FeatureDialog(JFrame owner, Kernel krnl) {
		super(owner, Messages.getString("view.FeatureDialog.4"));

		// Set up defaults:
		m_krnl = krnl;
		m_ui = (GraphicalUserInterface) krnl.getUserInterface();

		try {
			// Keys are exact classes; lookups use feature.getClass(), so a subclass finds no
			// entry. Each method named here must be declared in this class with a single String
			// parameter, or construction ends in InternalError. The boolean decides whether
			// addArguments enqueues the text as one TextToken instead of splitting it with the
			// kernel tokenizer.
			m_featureTypeMap.put(LinePatternFeature.class,
					new FeatureTypeData(
							Messages.getString("view.FeatureDialog.5"), getClass()
									.getDeclaredMethod("linePatternDialog",
											String.class), false));
			m_featureTypeMap.put(LineWidthFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.7"), getClass()
							.getDeclaredMethod("lineWidthDialog", String.class),
					false));
			m_featureTypeMap.put(DrawPaintFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.9"), getClass()
							.getDeclaredMethod("drawPaintDialog", String.class),
					false));
			m_featureTypeMap.put(FillPaintFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.11"),
					getClass().getDeclaredMethod("fillPaintDialog",
							String.class), false));
			m_featureTypeMap.put(TextSizeFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.13"), getClass()
							.getDeclaredMethod("textSizeDialog", String.class),
					false));
			m_featureTypeMap.put(FontFamilyFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.15"), getClass()
							.getDeclaredMethod("fontFamilyDialog", String.class),
					false));
			m_featureTypeMap.put(VisibilityFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.17"), getClass()
							.getDeclaredMethod("visibilityDialog", String.class),
					false));
			m_featureTypeMap.put(LayerFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.19"), getClass()
							.getDeclaredMethod("layerDialog", String.class),
					false));
			m_featureTypeMap.put(Point2DFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.21"), getClass()
							.getDeclaredMethod("point2DDialog", String.class),
					false));
			m_featureTypeMap.put(Vector2DFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.23"), getClass()
							.getDeclaredMethod("vector2DDialog", String.class),
					false));
			m_featureTypeMap.put(AngleFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.25"), getClass()
							.getDeclaredMethod("angleDialog", String.class),
					false));
			m_featureTypeMap.put(DistanceFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.27"), getClass()
							.getDeclaredMethod("distanceDialog", String.class),
					false));
			// Area values are entered through the same numeric dialog as plain doubles.
			m_featureTypeMap.put(AreaFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.29"), getClass()
							.getDeclaredMethod("doubleDialog", String.class),
					false));
			m_featureTypeMap.put(StringFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.31"), getClass()
							.getDeclaredMethod("stringDialog", String.class), true));
			m_featureTypeMap.put(ComponentText2DFeature.class,
					new FeatureTypeData(
							Messages.getString("view.FeatureDialog.32"),
							getClass().getDeclaredMethod("textDialog",
									String.class), true));
			m_featureTypeMap.put(BooleanFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.33"), getClass()
							.getDeclaredMethod("booleanDialog", String.class),
					true));
			m_featureTypeMap.put(ChoiceFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.35"), getClass()
							.getDeclaredMethod("choiceDialog", String.class),
					false));
			m_featureTypeMap.put(DoubleFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.37"), getClass()
							.getDeclaredMethod("doubleDialog", String.class),
					false));
			m_featureTypeMap.put(IntegerFeature.class, new FeatureTypeData(
					Messages.getString("view.FeatureDialog.39"), getClass()
							.getDeclaredMethod("intDialog", String.class), false));
		} catch (SecurityException e) {
			throw new InternalError(); // How can this happen?
		} catch (NoSuchMethodException e) {
			throw new InternalError(); // How can this happen?
		}

		// Listen to window events:
		addWindowListener(this);

		// Set up key bindings:
		final InputMap im = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap am = getRootPane().getActionMap();
		// The binding holds for the whole window, so ESC cancels whatever component has focus.
		im.put(KeyStroke.getKeyStroke("ESCAPE"), "CLOSE");

		am.put("CLOSE", new AbstractAction() {
			private static final long serialVersionUID = 0L;

			public void actionPerformed(ActionEvent e) {
				m_krnl.addArgument(new CancelToken());
				m_requestFocus = false;
				m_ui.consumeArgsByCmdLineDialog();
			}
		});
	}

	/**
	 * Initializes the dialog.
	 */
	private void initialize() {
		// Set up the property panel:
		m_scroll.setFocusable(false);
		m_scroll.setAutoscrolls(true);
		add(m_tabbedPane, BorderLayout.CENTER);

		// Tabs follow m_featureGroups, the order in which groups were first added. That is also
		// the order of the group choices on the command line.
		for (String tab : m_featureGroups) {
			JPanel panel = new JPanel();
			JScrollPane scrollPane = new JScrollPane(panel);
			scrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// The empty group is shown under the localized misc text.
			String tabText = LOC_MISC_TEXT;
			if (tab.isEmpty() == false) {
				String key = "FEATURE." + tab;
				tabText = Messages.containsKey(key) ? Messages.getString(key)
						: tab;
			}

			m_tabbedPane.addTab(tabText, scrollPane);
			List<Feature> fList = m_tabList.get(tab);

			// Add all features:
			{
				GroupLayout gl = new GroupLayout(panel);
				panel.setLayout(gl);

				gl.setAutoCreateGaps(false);
				gl.setAutoCreateContainerGaps(true);

				// Set up horizontal group:
				GroupLayout.SequentialGroup horGroup = gl
						.createSequentialGroup();

				GroupLayout.ParallelGroup pg = gl
						.createParallelGroup(GroupLayout.Alignment.LEADING,
								true);
				horGroup.addGroup(pg);

				// Set up vertical group:
				GroupLayout.SequentialGroup verGroup = gl
						.createSequentialGroup();

				// Add the features:
				boolean first = true;
				List<JPanel> fPanels = new ArrayList<JPanel>();

				for (Feature feat : fList) {
					String name = feat.getName();

					JPanel fPanel = new JPanel();
					fPanels.add(fPanel);
					// Each row splits into two equal cells, the name button and the input.
					GridLayout gridLayout = new GridLayout(1, 2);
					gridLayout.setHgap(1);
					gridLayout.setVgap(3);
					fPanel.setLayout(gridLayout);
					FeatureData fd = m_featureMap.get(name);
					fPanel.add(fd.m_button);
					JComponent in = fd.m_input;
					fPanel.add(fd.m_input);

					// first is reset for every tab, so the first input of each tab asks for focus.
					if (first == true) {
						first = false; // Only once
						in.requestFocusInWindow();
					}
				}

				for (JPanel p : fPanels) {
					pg = pg.addComponent(p);
					verGroup.addGroup(gl
							.createParallelGroup(GroupLayout.Alignment.LEADING,
									false).addComponent(p));
				}

				gl.setHorizontalGroup(horGroup);
				gl.setVerticalGroup(verGroup);
			}

		}

		// Create panel with the buttons:
		JButton esc = new JButton(LOC_CANCEL_TEXT);
		esc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_krnl.addArgument(new CancelToken());
				m_requestFocus = false;
				m_ui.consumeArgsByCmdLineDialog(); // Escape action
			}
		});

		JButton ok = new JButton(LOC_OK_TEXT);
		// OK takes the cancel button's preferred size so that both buttons have equal width.
		ok.setPreferredSize(esc.getPreferredSize());

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_krnl.addArgument(new MenuItemToken(LOC_OK_TEXT));
				// Marks termination: from now on a text field losing focus enqueues nothing, and
				// combobox changes append OK.
				m_terminateRequested = true;
				m_requestFocus = false;
				m_ui.consumeArgsByCmdLineDialog();
			}
		});

		JPanel btnPanel = new JPanel(new FlowLayout());

		btnPanel.add(ok);
		btnPanel.add(esc);
		btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		this.getContentPane().add(btnPanel, BorderLayout.SOUTH);
	}

	/**
	 * Remembers if the dialog has already been initialized:
	 */
	private boolean m_initialized = false;

	/**
	 * @see java.awt.Dialog#setVisible(boolean)
	 */
	public void setVisible(boolean b) {
		// Hiding is ignored, and only the first show builds and positions the dialog. That first
		// call then runs the command line loop until OK or a cancel ends it.
		if (b == false) {
			return; // Ignore
		}

		if (m_initialized == true) {
			return;
		}

		m_initialized = true;
		initialize();

		// Now it's initialized for sure:
		Point location = null;
		String property = null;
		property = m_krnl.getProperty("FeatureDialogLocation");

		if (property != null) {
			String[] loc = property.split(" ");

			try {
				// The property holds "x y" as written by close(), e.g. "120 80". A missing part or
				// a non-number falls back to the GUI's upper-left position.
				int x = new Integer(loc[0]);
				int y = new Integer(loc[1]);
				location = new Point(x, y);
			} catch (Exception e) {
				location = m_ui.getUpperLeftLocationOnScreen(null);
			}
		} else {
			location = m_ui.getUpperLeftLocationOnScreen(null);
		}

		// Given location:
		final Dimension screenSize = Toolkit.getDefaultToolkit()
				.getScreenSize();

		// A position that would push the dialog past the right or bottom screen edge is reset to 0
		// on that axis only.
		if ((location.x + getWidth()) > screenSize.width) {
			location.x = 0;
		}

		if ((location.y + getHeight()) > screenSize.height) {
			location.y = 0;
		}

		setLocation(location);
		pack();
		super.setVisible(b);
		ViewUtilities.requestFocusAsynchronously(this);
		m_requestFocus = false;

		// Fire up text input dialog:
		generalCmdLineDialog();
	}

	/**
	 * @return true if the dialog was aborted with ESC, else false.
	 */
	public boolean wasAborted() {
		return m_aborted;
	}

	/**
	 * Closes the feature properties panel.
	 */
	private void close() {
		// Store position:
		try {
			// Written in the "x y" form that setVisible parses. A failure to store is only
			// reported; the dialog is still disposed.
			m_krnl.setProperty("FeatureDialogLocation", getLocation().x + " "
					+ getLocation().y);
			m_krnl.storeProperties();
		} catch (IOException e) {
			System.err
					.println(Messages.getString("view.FeatureDialog.51") + e.getMessage());
		}

		dispose();
		ViewUtilities.requestFocusAsynchronously(m_ui);
	}

	/**
	 * Adds the specified feature. This method is supposed to be the only method
	 * for adding features to the dialog.
	 *
	 * @param feature
	 *            the feature to be added. If a feature of the same name has
	 *            already been added and its value differs, its input field is
	 *            invalidated.
	 * @param enumerators
	 *            enumeration over the output representation of the set of
	 *            unique possible values of the feature, in case the set is
	 *            finite (used for filling the ComboBox).
	 */
	public void addFeature(final Feature feature, Iterator<String> enumerators) {
		// The name splits at its first dot into tab and label: "Line.Width" gives tab "Line" and
		// label "Width", unless "FEATURE.Line.Width" or "FEATURE.Line" has a localized text.
		// Without a dot idx is -1, so substring(0) keeps the whole name as the label and the
		// feature goes to the misc group "".
		final String name = feature.getName();
		int idx = name.indexOf(".");
		String key = "FEATURE." + name;
		final String featureText = Messages.containsKey(key) ? Messages
				.getString(key) : name.substring(idx + 1, name.length());
		final String tabName;
		final String tabText;
		final String group;

		if (idx == -1) { // No extension, i.e. misc feature:
			tabName = "";
			tabText = LOC_MISC_TEXT;
			group = "";
		} else {
			tabName = name.substring(0, idx);
			key = "FEATURE." + tabName;
			tabText = Messages.containsKey(key) ? Messages.getString(key)
					: tabName;
			group = tabName;
		}

		// Add to standard tab list:
		if (m_tabList.containsKey(tabName) == false) {
			m_tabList.put(tabName, new ArrayList<Feature>());
		}

		m_tabList.get(tabName).add(feature);

		// A name seen before gets no new components. If the new value differs from the one shown,
		// the input is blanked, deselected or unchecked, so that no single value is claimed for
		// features that differ.
		if (m_featureNames.contains(name) == true) {
			FeatureData fd = m_featureMap.get(name);

			if (fd.m_input instanceof JTextField) {
				JTextField textField = (JTextField) fd.m_input;
				String oldText = fd.m_feature.localizedValueToString();
				String text = feature.localizedValueToString();

				if (text.equals(oldText) == false) {
					textField.setText("");
				}
			} else if (fd.m_input instanceof JComboBox) {
				JComboBox comboBox = (JComboBox) fd.m_input;
				String oldText = (String) comboBox.getSelectedItem();
				String text = feature.localizedValueToString();

				if (text.equals(oldText) == false) {
					comboBox.setSelectedIndex(-1); // None selected
				}
			} else if (fd.m_input instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) fd.m_input;
				// The checkbox state is compared as "true" or "false", the form Boolean.toString
				// gives.
				String oldText = Boolean.toString(checkBox.isSelected());
				String text = feature.localizedValueToString();

				if (text.equals(oldText) == false) {
					checkBox.setSelected(false); // Not selected
				}
			}
		} else { // Add a new feature:
			// Update feature groups and names:
			if (m_featureGroups.contains(group) == false) {
				m_featureGroups.add(group);
			}
			m_featureNames.add(name);

			FeatureTypeData ftd = m_featureTypeMap.get(feature.getClass());

			JComponent inputComp = null;

			// Fill the data:
			if (enumerators.hasNext() == true) {
				final JComboBox comboBox = new JComboBox();
				inputComp = comboBox;
				comboBox.setBackground(Color.WHITE);
				comboBox.setEditable(false);

				while (enumerators.hasNext() == true) {
					String value = enumerators.next();
					comboBox.addItem(value);
				}

				comboBox.setSelectedItem(feature.localizedValueToString());

				// Both the deselect and the select event of one change arrive here; m_lastItem
				// lets only the first of them enqueue arguments. A null item, as after
				// setSelectedIndex(-1), enqueues nothing.
				comboBox.addItemListener(new ItemListener() {
					private String m_lastItem = null;

					public void itemStateChanged(ItemEvent e) {
						String text = (String) comboBox.getSelectedItem();

						if ((text != null) && (text.equals(m_lastItem) == false)) {
							m_lastItem = text;
							// Enqueues the same path a user would take on the command line: group
							// choice, feature choice, then the value, and OK only if termination
							// was already requested. consumeArgsByCmdLineDialog then feeds these
							// to the waiting command line dialogs.
							m_krnl.addArgument(new MenuItemToken(tabText));
							m_krnl.addArgument(new MenuItemToken(featureText));
							addArguments(name, TextToken.stringToLiteral(text));

							if (m_terminateRequested == true) {
								m_krnl.addArgument(new MenuItemToken(
										LOC_OK_TEXT));
							}

							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						}
					}
				});

				// On Mac OS X, Return in a combobox only requests termination
				// instead of enqueuing "OK" directly:
				comboBox.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							if (IS_MAC_OS_X == true) {
								// Only the flag is set here; OK is enqueued together with the next
								// selection change.
								m_terminateRequested = true; // OK
							} else {
								m_krnl.addArgument(new MenuItemToken(LOC_OK_TEXT));
								m_requestFocus = false;
								m_ui.consumeArgsByCmdLineDialog();
							}
						} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							m_krnl.addArgument(new CancelToken());
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog(); // Escape action
						}
					}
				});
			} else if (feature.getClass() == BooleanFeature.class) {
				final JCheckBox checkBox = new JCheckBox();
				inputComp = checkBox;
				checkBox.setHorizontalAlignment(SwingConstants.CENTER);
				checkBox.setSelected(((BooleanFeature) feature).getBoolean());
				checkBox.setEnabled(feature.isChangeable() == true);

				checkBox.addActionListener(new ActionListener() {
					// Starts as null, so the first click always enqueues.
					private String m_lastState;

					public void actionPerformed(ActionEvent e) {
						String text = Boolean.toString(checkBox.isSelected());

						if ((text != null) && (text.equals(m_lastState) == false)) {
							m_lastState = text;
							m_krnl.addArgument(new MenuItemToken(tabText));
							m_krnl.addArgument(new MenuItemToken(featureText));
							addArguments(name, text);
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						}
					}
				});

				checkBox.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							m_krnl.addArgument(new MenuItemToken(LOC_OK_TEXT));
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							m_krnl.addArgument(new CancelToken());
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog(); // Escape action
						}
					}
				});
			} else if (feature.getClass() == ChoiceFeature.class) {
				final JComboBox comboBox = new JComboBox();
				inputComp = comboBox;
				comboBox.setBackground(Color.WHITE);
				comboBox.setEditable(false);

				Map<String, String> localizedChoiceMap = ((ChoiceFeature) feature)
						.localizedChoiceMap(null);
				List<String> localizedChoiceList = new ArrayList<String>(
						localizedChoiceMap.keySet());
				Collections.sort(localizedChoiceList, Collator.getInstance());

				for (String choice : localizedChoiceList) {
					comboBox.addItem(choice);
				}

				comboBox.setSelectedItem(feature.localizedValueToString());

				comboBox.addItemListener(new ItemListener() {
					private String m_lastItem = null;

					public void itemStateChanged(ItemEvent e) {
						String text = (String) comboBox.getSelectedItem();

						if ((text != null) && (text.equals(m_lastItem) == false)) {
							m_lastItem = text;
							m_krnl.addArgument(new MenuItemToken(tabText));
							m_krnl.addArgument(new MenuItemToken(featureText));
							addArguments(name, TextToken.stringToLiteral(text));

							if (m_terminateRequested == true) {
								m_krnl.addArgument(new MenuItemToken(
										LOC_OK_TEXT));
							}

							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						}
					}
				});

				// On Mac OS X, Return in a combobox only requests termination
				// instead of enqueuing "OK" directly:
				comboBox.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							if (IS_MAC_OS_X == true) {
								m_terminateRequested = true; // OK
							} else {
								m_krnl.addArgument(new MenuItemToken(LOC_OK_TEXT));
								m_requestFocus = false;
								m_ui.consumeArgsByCmdLineDialog();
							}
						} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							m_krnl.addArgument(new CancelToken());
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog(); // Escape action
						}
					}
				});
			} else { // All other features use a text field
				final JTextField textField = new JTextField();
				inputComp = textField;
				textField.setColumns(TEXTFIELD_LENGTH);
				textField.setEditable(feature.isChangeable() == true);

				String text = feature.localizedValueToString();
				// A multi-line value shows only its first line plus "...". The field is disabled
				// so that the shortened text cannot be committed back as the value.
				String textShown = extractLine1(text);

				if (textShown.equals(text) == false) {
					textShown += "...";
					textField.setEnabled(false);
				}

				textField.setText(textShown);

				textField.addFocusListener(new FocusListener() {
					private String m_svText = null;

					// The text at focus gain is the baseline that focusLost compares against.
					public void focusGained(FocusEvent e) {
						m_svText = textField.getText();
						textField.selectAll();
					}

					public void focusLost(FocusEvent e) {
						// Enqueue the command if the feature value changed:
						if ((m_terminateRequested == false)
								&& (m_svText.equals(textField.getText()) == false)) {
							m_krnl.addArgument(new MenuItemToken(tabText));
							m_krnl.addArgument(new MenuItemToken(featureText));
							addArguments(name, textField.getText());
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						}
					}
				});

				textField.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							// A read-only field only confirms; its text is not enqueued as a
							// value.
							if (textField.isEditable() == true) {
								m_krnl.addArgument(new MenuItemToken(tabText));
								m_krnl.addArgument(new MenuItemToken(
										featureText));
								addArguments(name, textField.getText());
							}

							m_krnl.addArgument(new MenuItemToken(LOC_OK_TEXT));
							m_terminateRequested = true;
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog();
						} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							m_krnl.addArgument(new CancelToken());
							m_requestFocus = false;
							m_ui.consumeArgsByCmdLineDialog(); // Escape action
						}
					}
				});
			}

			// Add a button with the feature's name:
			final JButton button = new JButton();
			button.setText(featureText);
			button.setBorderPainted(false);
			button.setHorizontalAlignment(SwingConstants.LEFT);

			button.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					((JButton) e.getSource()).setBorderPainted(true);
				}

				public void mouseExited(MouseEvent e) {
					((JButton) e.getSource()).setBorderPainted(false);
				}
			});

			button.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					button.setBorderPainted(true);
				}

				public void focusLost(FocusEvent e) {
					button.setBorderPainted(false);
				}
			});

			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_krnl.addArgument(new MenuItemToken(tabText));
					m_krnl.addArgument(new MenuItemToken(featureText));
					// Only group and feature are enqueued, so the command line asks for the value
					// with the type's own dialog. The flag makes the loop give focus back
					// afterwards.
					m_requestFocus = true; // Button clicked
					m_ui.consumeArgsByCmdLineDialog();
				}
			});

			// Add tool tip:
			button.setToolTipText(ftd.m_explanation);

			// Add to the feature map:
			m_featureMap.put(name, new FeatureData(feature, button, inputComp));
		}

		if (feature.isChangeable() == false) {
			FeatureData fd = m_featureMap.get(name);
			fd.m_button.setEnabled(false);

			// A read-only text field stays enabled but not editable, so it can still take focus
			// and its text can be selected. All other inputs are disabled instead.
			if (fd.m_input instanceof JTextField) {
				((JTextField) fd.m_input).setEditable(false);
			} else {
				fd.m_input.setEnabled(false);
			}
		}
	}

	/**
	 * Enqueues all arguments for the consumption of a specific feature. The
	 * string representation of the feature's new value is parsed.
	 *
	 * @param featureName
	 *            the name of the feature in question.
	 * @param argText
	 *            the new feature value as a string.
	 */
	private void addArguments(final String featureName, final String argText) {
		// Find out that feature's corresponding method:
		FeatureData fd = m_featureMap.get(featureName);
		Feature f = fd.m_feature;
		FeatureTypeData ftd = (FeatureTypeData) m_featureTypeMap.get(f
				.getClass());
		String args = argText;

		// String-like features go in as one TextToken, so spaces in the text do not split the
		// value. All others are split into tokens by the kernel tokenizer.
		if (ftd.m_asStringLiteral == true) {
			TextToken tt = new TextToken(args);
			m_krnl.addArgument(tt);
		} else {
			// We need to parse (split):
			ArgumentTokenizer tokenizer = m_krnl.getArgumentTokenizer();
			List<CmdLineToken> tokens = tokenizer.getTokens(args);

			for (int i = 0; i < tokens.size(); i++) {
				m_krnl.addArgument(tokens.get(i));
			}
		}
	}

	/**
	 * Sets the current feature change listener. If a listener is already set,
	 * it will be replaced.
	 *
	 * @param l
	 *            the new listener.
	 */
	public void setFeatureChangeListener(FeatureChangeListener l) {
		m_listener = l;
	}

	/**
	 * Sets the current properties of this dialog to the ones of the specified
	 * list. All feature properties must be mapped to their appropriate feature
	 * names. Those names map directly to the keys in this method's augument.
	 *
	 * @param map
	 *            the feature list. If a feature property has been added herein
	 *            and is not supposed to be modified anymore then the
	 *            corresponding feature pointer must have the value "null" in
	 *            the list.
	 */
	public void updateFeatureDialog(Map<String, Feature> map) {
		Iterator<String> names = map.keySet().iterator();

		while (names.hasNext() == true) {
			String name = names.next();
			Feature feature = map.get(name);
			FeatureData fd = m_featureMap.get(name);

			if (fd != null) {
				// A null entry invalidates the input: the value is cleared below, while the
				// enabled state and the stored feature stay as they were.
				if (feature != null) {
					fd.m_button.setEnabled(feature.isChangeable());

					if (fd.m_input instanceof JTextField) {
						if (feature.isChangeable() == true) {
							fd.m_input.setEnabled(true);
							((JTextField) fd.m_input).setEditable(true);
						} else {
							fd.m_input.setEnabled(true);
							((JTextField) fd.m_input).setEditable(false);
						}
					} else {
						fd.m_input.setEnabled(feature.isChangeable());
					}
				}

				if (fd.m_input instanceof JTextField) {
					JTextField textField = (JTextField) fd.m_input;

					if (feature == null) {
						textField.setText("");
					} else {
						String text = feature.localizedValueToString();
						String textShown = extractLine1(text);

						if (textShown.equals(text) == false) {
							textShown += "...";
							textField.setEnabled(false);
						}

						textField.setText(textShown);
					}
				} else if (fd.m_input instanceof JComboBox) {
					JComboBox comboBox = (JComboBox) fd.m_input;

					if (feature == null) {
						comboBox.setSelectedIndex(-1);
					} else {
						comboBox.setSelectedItem(feature
								.localizedValueToString());
					}
				} else if (fd.m_input instanceof JCheckBox) {
					JCheckBox checkBox = (JCheckBox) fd.m_input;

					if (feature == null) {
						checkBox.setSelected(false);
					} else {
						// Only a value reading "true", in any letter case, checks the box.
						checkBox.setSelected(Boolean.parseBoolean(feature
								.localizedValueToString()));
					}
				}

				if (feature != null) { // Not just invalidated?
					fd.m_feature = feature; // Update the reference
				}
			}
		}
	}

	/**
	 * Assigns a value entered on the command line to the feature, shows it in
	 * the feature's input component and informs the listener.
	 *
	 * @param name
	 *            the name of the feature.
	 * @param newText
	 *            the new value of the feature as a string.
	 */
	private void dialogGotValues(String name, String newText) {
		FeatureData fd = m_featureMap.get(name);
		JComponent comp = fd.m_input;
		// The feature takes the value first; the component only mirrors it.
		fd.m_feature.valueFromString(newText);

		if (comp instanceof JTextField) {
			JTextField tf = (JTextField) comp;
			String textShown = extractLine1(newText);

			if (textShown.equals(newText) == false) {
				textShown += "...";
				tf.setEnabled(false);
			}

			tf.setText(textShown);
		} else if (comp instanceof JComboBox) {
			JComboBox cb = (JComboBox) comp;
			// The listeners are detached so that showing the new value does not enqueue it again
			// as user input. Selecting and re-attaching run together later on the event thread, so
			// the listeners come back only after the selection has changed.
			ItemListener[] il = cb.getItemListeners();

			for (int i = 0; i < il.length; i++) {
				cb.removeItemListener(il[i]);
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cb.setSelectedItem(newText);

					for (int i = 0; i < il.length; i++) {
						cb.addItemListener(il[i]);
					}
				}
			});
		} else if (comp instanceof JCheckBox) {
			JCheckBox cb = (JCheckBox) comp;
			ChangeListener[] il = cb.getChangeListeners();

			for (int i = 0; i < il.length; i++) {
				cb.removeChangeListener(il[i]);
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cb.setSelected(Boolean.parseBoolean(newText));

					for (int i = 0; i < il.length; i++) {
						cb.addChangeListener(il[i]);
					}
				}
			});
		}
		// For a combobox or checkbox the visible change may still be pending when the listener is
		// told.
		if (m_listener != null) {
			m_listener.wasChanged(name, newText);
		}
	}

	/**
	 * To be called if the user aborts the feature dialog.
	 */
	private void dialogAborted() {
		// Setting m_aborted stops the loop in generalCmdLineDialog once the current type dialog
		// returns.
		m_aborted = true;
		close();
	}

	/**
	 * Result of the last command line input: the selected choice, INPUT_TEXT
	 * or INPUT_CANCEL.
	 */
	private int m_input;

	/**
	 * Command line input dialog for the general feature dialog.
	 */
	private void generalCmdLineDialog() {
		// The main loop:
		while (m_aborted == false) {
			// Each pass shows the group menu, then the feature menu of the chosen group, then the
			// input dialog of that feature's type. The loop relies on showCmdLineDialog returning
			// only after a listener has set m_input. It ends when OK closes the dialog or a cancel
			// calls dialogAborted.
			CmdLineDialog dlg = m_ui.getCmdLineDialog();
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice) {
					m_input = iChoice;
					m_ui.disposeCmdLineDialog();
				}

				public void dialogAborted() {
					m_input = INPUT_CANCEL;
					m_ui.disposeCmdLineDialog();
				}
			});

			// Add all groups:
			for (int i = 0; i < m_featureGroups.size(); i++) {
				String name = m_featureGroups.get(i);
				String text = LOC_MISC_TEXT;

				if (name.isEmpty() == false) {
					String key = "FEATURE." + name;
					text = Messages.containsKey(key) ? Messages.getString(key)
							: name;
				}

				dlg.addChoice(text);
			}

			// Add "OK":
			dlg.setDefaultChoice(dlg.addChoice(LOC_OK_TEXT));
			dlg.setPrompt(Messages.getString("view.FeatureDialog.72"));
			dlg.enableTextInput(false);

			// As soon as the dialog can be seen again, focus must be obtained:
			if (m_requestFocus == true) {
				setVisible(true);
				m_requestFocus = false;
			}

			m_ui.showCmdLineDialog(dlg);

			// New focus was requested?
			if (m_requestFocus == true) {
				ViewUtilities.requestFocusAsynchronously(m_ui);
			}

			// Choices are the groups in m_featureGroups order, followed by OK as the last entry.
			// With the groups "", "Line" and "Text", OK is index 3 and any smaller index selects a
			// group. INPUT_TEXT and INPUT_CANCEL are negative, so they cannot collide with a
			// choice index.
			if (m_input == INPUT_CANCEL) { // ESC was
				// pressed
				dialogAborted();
				return;
			} else if (m_input == (dlg.getNumberOfChoices() - 1)) {
				// "OK"
				close();
				return;
			} else { // Feature modification:
				// Get all features for this group:
				List<String> groupFeatureNames = new ArrayList<String>();
				String group = m_featureGroups.get(m_input);

				if (group.equals("") == true) {
					for (String name : m_featureNames) {
						if (name.contains(".") == false) {
							groupFeatureNames.add(name);
						}
					}
				} else {
					// The trailing dot keeps group "Line" from matching a feature named "LineX.y".
					// The empty group instead collects the names without any dot.
					group += ".";

					for (String name : m_featureNames) {
						if (name.startsWith(group) == true) {
							groupFeatureNames.add(name);
						}
					}
				}

				dlg = m_ui.getCmdLineDialog();
				dlg.addListener(new CmdLineDialog.Listener() {
					public void choiceSelected(int iChoice) {
						m_input = iChoice;
						m_ui.disposeCmdLineDialog();
					}

					public void dialogAborted() {
						m_input = INPUT_CANCEL;
						m_ui.disposeCmdLineDialog();
					}
				});

				for (int i = 0; i < groupFeatureNames.size(); i++) {
					String name = groupFeatureNames.get(i);
					int idx = name.indexOf(".");
					String key = "FEATURE." + name;
					String featureText = Messages.containsKey(key) ? Messages
							.getString(key) : name.substring(idx + 1,
							name.length());

					int iChoice = dlg.addChoice(featureText);
					FeatureData fd = m_featureMap.get(name);
					// A feature whose button is disabled, i.e. not changeable, stays listed but
					// cannot be picked.
					dlg.setChoiceEnabled(iChoice, fd.m_button.isEnabled());
				}

				dlg.setPrompt(Messages.getString("view.FeatureDialog.78"));
				dlg.enableTextInput(false);
				m_ui.showCmdLineDialog(dlg);

				if (m_input == INPUT_CANCEL) { // ESC was
					// pressed
					dialogAborted();
					return;
				} else { // Feature value modification:
					// m_input indexes groupFeatureNames because the choices were added in that
					// order, disabled ones included.
					String name = groupFeatureNames.get(m_input);
					FeatureData fd = m_featureMap.get(name);
					Feature f = fd.m_feature;

					// Find out that feature's corresponding method:
					FeatureTypeData ftd = (FeatureTypeData) m_featureTypeMap
							.get(f.getClass());
					Method m = ftd.m_cmdLineMethod;

					try {
						// Calls the method registered for the exact class of the feature, passing
						// the feature's name. An exception thrown inside it has its stack trace
						// printed and then surfaces as InternalError.
						m.invoke(this, new Object[] { name });
					} catch (IllegalArgumentException e) {
						throw new InternalError(); // Should never happen
					} catch (IllegalAccessException e) {
						throw new InternalError(); // Should never happen
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						throw new InternalError(); // Should never happen
					}
				}
			}
		}
	}

	/**
	 * Returns the (localized) name of a feature as a string, given its
	 * unlocalized name.
	 *
	 * @param name
	 *            the unlocalized name of the feature in question.
	 * @return the feature's localized name as a string.
	 */
	private String featureText(String name) {
		// The label here comes from kernel properties, not from Messages as in addFeature. Without
		// a property "FEATURE." plus the name, the label is the part after the first dot, so
		// "Line.Width" gives "Width".
		int idx = name.indexOf(".");
		return m_krnl.getProperty("FEATURE." + name,
				name.substring(idx + 1, name.length()));
	}

	/**
	 * Input dialog (general) for the draw paint feature:
	 */
	protected void drawPaintDialog(final String name) {
		// All type dialogs follow one pattern: show returns after the listener has set m_input. A
		// cancel aborts the whole feature dialog; an assigned value returns to the group menu. Any
		// other m_input throws InternalError.
		final SelDrawPaint selDrawPaint = new SelDrawPaint(m_krnl);
		// The prompt key is built from the label returned by featureText. Without a kernel
		// property, "Line.Width" gives the key "FEATURE.ATTRIBUTES.Width".
		selDrawPaint.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selDrawPaint.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selDrawPaint.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selDrawPaint.dispose();
			}
		});

		selDrawPaint.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the line pattern feature:
	 */
	protected void linePatternDialog(final String name) {
		final SelLinePattern selLinePattern = new SelLinePattern(m_krnl);
		selLinePattern.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selLinePattern.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selLinePattern.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selLinePattern.dispose();
			}
		});

		selLinePattern.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the line width feature:
	 */
	protected void lineWidthDialog(final String name) {
		final SelLineWidth selLineWidth = new SelLineWidth(m_krnl);
		selLineWidth.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selLineWidth.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selLineWidth.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selLineWidth.dispose();
			}
		});

		selLineWidth.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the fill paint feature:
	 */
	protected void fillPaintDialog(final String name) {
		final SelFillPaint selFillPaint = new SelFillPaint(m_krnl);
		selFillPaint.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selFillPaint.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selFillPaint.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selFillPaint.dispose();
			}
		});

		selFillPaint.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the text size feature:
	 */
	protected void textSizeDialog(final String name) {
		final SelTextSize selTextSize = new SelTextSize(m_krnl);
		selTextSize.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selTextSize.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selTextSize.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selTextSize.dispose();
			}
		});

		selTextSize.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the font family feature:
	 */
	protected void fontFamilyDialog(final String name) {
		final SelFontFamily selFontFamily = new SelFontFamily(m_krnl);
		selFontFamily.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selFontFamily.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selFontFamily.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selFontFamily.dispose();
			}
		});

		selFontFamily.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the visibility feature:
	 */
	protected void visibilityDialog(final String name) {
		final SelVisibility selVisibility = new SelVisibility(m_krnl);
		selVisibility.setPrompt(Messages.getString("FEATURE.ATTRIBUTES." + featureText(name)));

		selVisibility.addListener(new SelObject.Listener() {
			public void attributeSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selVisibility.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selVisibility.dispose();
			}
		});

		selVisibility.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the layer feature:
	 */
	protected void layerDialog(final String name) {
		final SelLayer selLayer = new SelLayer(m_krnl);
		selLayer.setPrompt(featureText(name));

		selLayer.addListener(new SelLayer.Listener() {
			public void layerSelected(String attr) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, attr);
				selLayer.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				selLayer.dispose();
			}
		});

		selLayer.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the point2D feature:
	 */
	protected void point2DDialog(final String name) {
		final ConPoint2D conPoint = new ConPoint2D(m_krnl);
		FeatureData fd = m_featureMap.get(name);
		Point2DFeature feature = (Point2DFeature) fd.m_feature;
		conPoint.setDefault(feature.getPoint2D());
		conPoint.setPrompt(featureText(name));

		conPoint.addListener(new ConPoint2D.Listener() {
			public void pointConstructed(Point2D p) {
				m_input = INPUT_TEXT;
				// The value is the two coordinates, formatted by Geo2D.formatCoordinate and
				// separated by one space.
				String xText = Geo2D.formatCoordinate(p.getX());
				String yText = Geo2D.formatCoordinate(p.getY());
				dialogGotValues(name, xText + " " + yText);
				conPoint.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				conPoint.dispose();
			}
		});

		conPoint.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the vector2D feature:
	 */
	protected void vector2DDialog(final String name) {
		final ConVector2D conVector = new ConVector2D(m_krnl);
		FeatureData fd = m_featureMap.get(name);
		Vector2DFeature feature = (Vector2DFeature) fd.m_feature;
		conVector.setDefault(feature.getVector2D());
		conVector.setPrompt(featureText(name));

		conVector.addListener(new ConVector2D.Listener() {
			public void vectorConstructed(Vector2D v) {
				m_input = INPUT_TEXT;
				// Same "x y" form as for points, with the vector's components.
				String xText = Geo2D.formatCoordinate(v.getX());
				String yText = Geo2D.formatCoordinate(v.getY());
				dialogGotValues(name, xText + " " + yText);
				conVector.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				conVector.dispose();
			}
		});

		conVector.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the angle feature:
	 */
	protected void angleDialog(final String name) {
		final ConAngle2D conAngle = new ConAngle2D(m_krnl);
		FeatureData fd = m_featureMap.get(name);
		AngleFeature feature = (AngleFeature) fd.m_feature;
		conAngle.setDefault(feature.getAngle());
		conAngle.setPrompt(featureText(name));

		conAngle.addListener(new ConAngle2D.Listener() {
			public void angleConstructed(double ang) {
				m_input = INPUT_TEXT;
				// The constructor reports radians and the feature receives degrees; an angle of
				// π/2 is passed as 90 before formatting.
				dialogGotValues(name, Geo2D.formatDegrees(Math.toDegrees(ang)));
				conAngle.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				conAngle.dispose();
			}
		});

		conAngle.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the distance feature:
	 */
	protected void distanceDialog(final String name) {
		final ConDistance2D conDist = new ConDistance2D(m_krnl);
		FeatureData fd = m_featureMap.get(name);
		DistanceFeature feature = (DistanceFeature) fd.m_feature;
		conDist.setDefault(feature.getDistance());
		conDist.setPrompt(featureText(name));

		conDist.addListener(new ConDistance2D.Listener() {
			public void distanceConstructed(double dist) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, Geo2D.formatCoordinate(dist));
				conDist.dispose();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				conDist.dispose();
			}
		});

		conDist.show();

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the double feature.
	 * <p>
	 * Note: This method uses the number interpreter to convert a number which
	 * can have any format (even using e.g. units) to the cannonical text
	 * representation. Other formats, e.g. currency, are therefore lost!
	 */
	protected void doubleDialog(final String name) {
		final CmdLineDialog dlg = m_ui.getCmdLineDialog();
		FeatureData fd = m_featureMap.get(name);
		String defaultValue = fd.m_feature.localizedValueToString();
		dlg.setPrompt(Messages.getString("view.FeatureDialog.83"));
		dlg.enableTextInput(true);
		dlg.setDefaultText(defaultValue);

		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text) {
				try {
					// A parse failure leaves the dialog open for another try. m_input is set only
					// after the value has been assigned.
					Number n = m_krnl.getNumberInterpreter().getNumber(text);
					double d = n.doubleValue();
					dialogGotValues(name, Geo2D.formatDouble(d));
					m_input = INPUT_TEXT;
					m_ui.disposeCmdLineDialog();
				} catch (IllegalArgumentException e) {
					System.err.println(Messages.getString("view.FeatureDialog.84")); // Error, just try again...
				}
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				m_ui.disposeCmdLineDialog();
			}
		});

		m_ui.showCmdLineDialog(dlg);

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the integer feature.
	 * <p>
	 * Note: This method uses the number interpreter to convert a number which
	 * can have any format (even using e.g. units) to the cannonical text
	 * representation. Other formats, e.g. currency, are therefore lost!
	 */
	protected void intDialog(final String name) {
		final CmdLineDialog dlg = m_ui.getCmdLineDialog();
		FeatureData fd = m_featureMap.get(name);
		String defaultValue = fd.m_feature.localizedValueToString();
		dlg.setPrompt(Messages.getString("view.FeatureDialog.85"));
		dlg.enableTextInput(true);
		dlg.setDefaultText(defaultValue);

		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text) {
				try {
					Number n = m_krnl.getNumberInterpreter().getNumber(text);
					// A fractional result loses its fraction here, e.g. 2.7 becomes 2 and -2.7
					// becomes -2.
					int i = n.intValue();
					dialogGotValues(name, Integer.toString(i));
					m_input = INPUT_TEXT;
					m_ui.disposeCmdLineDialog();
				} catch (IllegalArgumentException e) {
					System.err.println(Messages.getString("view.FeatureDialog.86")); // Error, just try again...
				}
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				m_ui.disposeCmdLineDialog();
			}
		});

		m_ui.showCmdLineDialog(dlg);

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the string feature.
	 */
	protected void stringDialog(final String name) {
		final CmdLineDialog dlg = m_ui.getCmdLineDialog();
		FeatureData fd = m_featureMap.get(name);
		String defaultValue = fd.m_feature.localizedValueToString();
		// The current value is offered in the literal form that TextToken.stringToLiteral
		// produces.
		defaultValue = TextToken.stringToLiteral(defaultValue);

		dlg.setPrompt(Messages.getString("view.FeatureDialog.87"));
		dlg.enableTextInput(true);
		dlg.setDefaultText(defaultValue);

		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text) {
				m_input = INPUT_TEXT;
				dialogGotValues(name, text);
				m_ui.disposeCmdLineDialog();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				m_ui.disposeCmdLineDialog();
			}
		});

		m_ui.showCmdLineDialog(dlg);

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the (component) text feature.
	 */
	protected void textDialog(final String name) {
		stringDialog(name);
	}

	/**
	 * Input dialog (general) for the boolean feature.
	 */
	protected void booleanDialog(final String name) {
		final CmdLineDialog dlg = m_ui.getCmdLineDialog();
		FeatureData fd = m_featureMap.get(name);
		String defaultValue = fd.m_feature.localizedValueToString();

		dlg.setPrompt(Messages.getString("view.FeatureDialog.88"));
		dlg.enableTextInput(true);
		dlg.setDefaultText(defaultValue);
		final String trueText = Messages.getString("view.FeatureDialog.89");
		final String falseText = Messages.getString("view.FeatureDialog.90");
		dlg.addChoice(trueText); // 0
		dlg.addChoice(falseText); // 1

		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text) {
				// The result is true if the text equals the localized true text ignoring case, or
				// reads "true" in any case. Any other text, including the localized false text,
				// gives false.
				boolean b = text.equalsIgnoreCase(trueText) || Boolean.parseBoolean(text);
				dialogGotValues(name, Boolean.toString(b));
				m_input = INPUT_TEXT;
				m_ui.disposeCmdLineDialog();
			}

			public void choiceSelected(int choice) {
				switch (choice) {
				case 0: // True
					dialogGotValues(name, Boolean.toString(true));
					m_input = INPUT_TEXT;
					m_ui.disposeCmdLineDialog();
					break;

				case 1: // False
					dialogGotValues(name, Boolean.toString(false));
					m_input = INPUT_TEXT;
					m_ui.disposeCmdLineDialog();
					break;

				default:
					throw new IllegalArgumentException(Messages
							.getString("view.FeatureDialog.93") + choice);
				}
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				m_ui.disposeCmdLineDialog();
			}
		});

		m_ui.showCmdLineDialog(dlg);

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Input dialog (general) for the choice feature.
	 */
	protected void choiceDialog(final String name) {
		final CmdLineDialog dlg = m_ui.getCmdLineDialog();
		FeatureData fd = m_featureMap.get(name);
		String defaultValue = fd.m_feature.localizedValueToString();

		// The reflection map sends only exact ChoiceFeature instances here; anything else is
		// rejected by name of its class.
		if ((fd.m_feature instanceof ChoiceFeature) == false) {
			throw new IllegalArgumentException(
					Messages.getString("view.FeatureDialog.94") + fd.m_feature.getClass().getSimpleName());
		}

		@SuppressWarnings("unchecked")
		final ChoiceFeature<String> cf = (ChoiceFeature<String>) fd.m_feature;

		dlg.setPrompt(Messages.getString("view.FeatureDialog.95"));
		dlg.enableTextInput(true);

		Map<String, String> localizedChoiceMap = cf.localizedChoiceMap(null);
		List<String> localizedChoiceList = new ArrayList<String>(
				localizedChoiceMap.keySet());
		// Choices are sorted with the default locale's collation. The current value, if it is
		// among them, becomes the default choice.
		Collections.sort(localizedChoiceList, Collator.getInstance());

		for (String choice : localizedChoiceList) {
			int iChoice = dlg.addChoice(choice);

			if (choice.equals(defaultValue)) {
				dlg.setDefaultChoice(iChoice);
			}
		}

		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String locText) {
				// Typed text must match a localized display name exactly; the feature receives
				// that name's value from the map. An unknown text keeps the dialog open.
				String text = localizedChoiceMap.get(locText);

				if (text == null) {
					return; // Unknown choice, just try again...
				}

				dialogGotValues(name, text);
				m_input = INPUT_TEXT;
				m_ui.disposeCmdLineDialog();
			}

			public void choiceSelected(int choice) {
				// The choice text is a localized key of the map, since the choices were added from
				// its key set.
				String locText = dlg.getChoice(choice);
				String text = localizedChoiceMap.get(locText);
				dialogGotValues(name, text);
				m_input = INPUT_TEXT;
				m_ui.disposeCmdLineDialog();
			}

			public void dialogAborted() {
				m_input = INPUT_CANCEL;
				m_ui.disposeCmdLineDialog();
			}
		});

		m_ui.showCmdLineDialog(dlg);

		if (m_input == INPUT_CANCEL) {
			// ESC was pressed
			dialogAborted();
		} else if (m_input == INPUT_TEXT) {
			// The feature value was assigned:
			return;
		} else {
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowOpened(WindowEvent e) {
		// Stub
	}

	/**
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowActivated(WindowEvent e) {
		// Stub
	}

	/**
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowClosed(WindowEvent e) {
		// Stub
	}

	/**
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowClosing(WindowEvent e) {
		// Closing the window acts like ESC: a cancel is enqueued for the waiting command line
		// dialog.
		m_krnl.addArgument(new CancelToken());
		m_requestFocus = false;
		m_ui.consumeArgsByCmdLineDialog(); // Close action
	}

	/**
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowDeactivated(WindowEvent e) {
		// Stub
	}

	/**
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowDeiconified(WindowEvent e) {
		// Stub
	}

	/**
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent
	 *      )
	 */
	public void windowIconified(WindowEvent e) {
		// Stub
	}

	/**
	 * @param text
	 *            a text.
	 * @return the text's first line.
	 */
	private String extractLine1(String text) {
		// Example: "a\nb" gives "a". Without a break the same string comes back, so callers detect
		// truncation with equals.
		int iLineBreak = text.indexOf('\n');

		if (iLineBreak == -1) { // No line break:
			return text;
		}

		return text.substring(0, iLineBreak);
	}
}
