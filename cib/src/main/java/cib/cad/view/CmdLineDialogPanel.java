/*
 * Shows a command-line style prompt panel: a prompt label, a text field with a special-character
 * picker and a busy indicator, and a row of choice buttons below. _showGUI fills the panel from a
 * CmdLineDialog, and _disposeGUI empties and disables it. Typed text, key shortcuts and button
 * presses all end in _gotInput, which passes a string to every registered Listener, but only while
 * m_enabled is true. A focus listener, attached to the frame on the first _setEnabled call that
 * finds one, remembers the input field or the focused button and refocuses it when the window
 * regains focus.
 */
package cib.cad.view;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineDialogAdapter;
import cib.cad.lang.Messages;
import cib.util.view.SingleRowLayout;
import cib.util.view.ViewUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CmdLineDialogPanel extends JPanel {

	// Versionsnummer
	//
	private static final long serialVersionUID = 0;

	/**
	 * Entries for the special-character popup in menu order; each space becomes a separator
	 * instead of a menu item.
	 */
	private static final char[] SPECIAL_CHARS = new char[] { '\u00B1', '\u00B0', '\u00D8', '\u00B5', '\u03C0', ' ', '\u00B2', '\u00B3',
		'\u00BC', '\u00BD', '\u00BE', ' ', '\u00A9', '\u00AE' };

	/**
	 * Buttons in the order they are added: Cancel at index 0, Interrupt at index 1, then the
	 * dialog's choices, which the default-focus logic in _showGUI depends on.
	 */
	private List<JButton> m_buttons = new ArrayList<JButton>();
	private Set<Listener> m_inputListeners = new HashSet<Listener>();
	/**
	 * Gate for _gotInput; while false, key presses and button clicks are silently dropped.
	 */
	private boolean m_enabled = false;
	/**
	 * Text placed in front of each dialog prompt.
	 */
	private String m_promptPrefix = "";

	private final JPanel m_textPanel = new JPanel();
	private final JPanel m_menuPanel = new JPanel();
	private final JLabel m_promptLabel = new JLabel();
	private final JTextField m_inputField = new JTextField();
	private final JButton m_specialCharacters = new JButton("\u00D8,\u00B1,...");
	private final JProgressBar m_progressBar = new JProgressBar();

	/**
	 * Shared by every choice button; it is set up in constructGUI before any button is added.
	 */
	private ActionListener m_actionListener;

	/**
	 * Attached to the frame only once, in _setEnabled, which then sets this field to null.
	 */
	private FocusListener m_focusListener = new FocusListener() {

		// Component to restore when the window gets focus back; null means fall back to the input
		// field.
		private Component m_focusedComponent = null;

		@Override
		public void focusGained(FocusEvent e) {
			JFrame frame = (JFrame) getTopLevelAncestor();
			// Restore the remembered component only if the frame really has focus; otherwise send
			// focus to the input field.
			if (m_focusedComponent != null && frame != null && frame.isFocused()) {
				m_focusedComponent.requestFocusInWindow();
			} else if (m_inputField != null) {
				m_inputField.requestFocusInWindow();
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			m_focusedComponent = null;
			// With the input field enabled it is always the target; otherwise the button holding
			// focus is remembered, and if none has focus the field stays null.
			if (!m_inputField.isEnabled()) {
				for (JButton button : m_buttons) {
					if (button.hasFocus()) {
						m_focusedComponent = button;
						return;
					}
				}
			} else {
				m_focusedComponent = m_inputField;
			}
		}
	};

	private static final String CANCEL_TEXT = "Cancel";
	private static final String KEY_CANCEL_TEXT_LOC = "view.CmdLineDialogPanel.2";
	private static final String KEY_CANCEL_HINTS = "view.CmdLineDialogPanel.3";
	private static final String INTERRUPT_TEXT = "Interrupt";
	private static final String KEY_INTERRUPT_TEXT_LOC = "view.CmdLineDialogPanel.5";
	private static final String KEY_INTERRUPT_HINTS = "view.CmdLineDialogPanel.6";

	private static final String KEY_SPECIAL_CHARACTERS_TOOL_TIP_TEXT = "view.CmdLineDialogPanel.11";

	private static final boolean MAC_OS = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	private static final boolean LINUX = System.getProperty("os.name").toLowerCase().startsWith("linux");

	private static final int MOD_SELECT_ALL = ViewUtilities.SHORTCUT;
	private static final int KEY_SELECT_ALL = KeyEvent.VK_A;

	private static final int MOD_REMOVE = 0;
	private static final int KEY_REMOVE = KeyEvent.VK_DELETE;

	private static final int MOD_CANCEL = 0;
	private static final int KEY_CANCEL = KeyEvent.VK_ESCAPE;

	public CmdLineDialogPanel() {
		constructGUI();
	}

	public CmdLineDialogPanel(String prompt) {
		constructGUI();
	}

	private void constructGUI() {
		m_specialCharacters.setToolTipText(Messages.getString(KEY_SPECIAL_CHARACTERS_TOOL_TIP_TEXT));
		m_promptLabel.setText("");
		Dimension dim = m_progressBar.getPreferredSize();
		// Fixes the busy indicator at 40 pixels wide while keeping its normal height.
		m_progressBar.setPreferredSize(new Dimension(40, dim.height));

		m_specialCharacters.putClientProperty("JButton.buttonType", "textured");

		JPanel buttonAndTextPanel = new JPanel();
		BorderLayout bl = new BorderLayout();
		bl.setHgap(0);
		buttonAndTextPanel.setLayout(bl);
		buttonAndTextPanel.add(m_specialCharacters, BorderLayout.WEST);
		buttonAndTextPanel.add(m_inputField, BorderLayout.CENTER);
		buttonAndTextPanel.add(m_progressBar, BorderLayout.EAST);

		m_specialCharacters.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ActionListener al = new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Inserts the chosen character at the caret and moves the caret just past
						// it: text "ab" with caret 1 and a picked character becomes that character
						// between "a" and "b", with the caret at 2.
						String text = m_inputField.getText();
						int pos = m_inputField.getCaretPosition();
						String specChar = e.getActionCommand();
						text = text.substring(0, pos) + specChar + text.substring(pos);
						m_inputField.setText(text);
						m_inputField.setCaretPosition(pos + 1);
					}
				};

				final JPopupMenu popupMenu = new JPopupMenu();
				for (int i = 0; i < SPECIAL_CHARS.length; i++) {
					if (SPECIAL_CHARS[i] == ' ') {
						popupMenu.addSeparator();
					} else {
						String str = new String(new char[] { SPECIAL_CHARS[i] });
						JMenuItem menuItem = new JMenuItem(str);
						menuItem.addActionListener(al);
						popupMenu.add(menuItem);
					}
				}

				// Opens the popup at the picker button's top-left corner once the current event
				// has finished processing.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						popupMenu.show(m_specialCharacters, 0, 0);
					}

				});
			}
		});

		bl = new BorderLayout();
		bl.setHgap(10);
		m_textPanel.setLayout(bl);
		m_textPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		m_textPanel.add(m_promptLabel, BorderLayout.WEST);
		m_textPanel.add(buttonAndTextPanel, BorderLayout.CENTER);

		JButton continuationButton = new JButton("\u00BB");
		continuationButton.setFont(new Font("sansserif", Font.PLAIN, 20));
		continuationButton.putClientProperty("JButton.buttonType", "toolbar");
		continuationButton.setFocusable(false);
		// The continuation button is passed to SingleRowLayout together with a gap of 5.
		m_menuPanel.setLayout(new SingleRowLayout(continuationButton, 5));
		if (!MAC_OS) {
			continuationButton.setBorderPainted(false);
			continuationButton.setBorder(new EmptyBorder(0, 2, 0, 2));
			m_menuPanel.setBorder(new EmptyBorder(6, 0, 4, 0));
		}

		setLayout(new BorderLayout());
		add(m_textPanel, BorderLayout.NORTH);
		add(m_menuPanel, BorderLayout.SOUTH);

		// Maps a button to a command string using its name, which holds the untranslated item, not
		// the localized label. Cancel and Interrupt send fixed commands; any other name N is sent
		// as #menu("N").
		m_actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JButton button = (JButton) e.getSource();
				if (button.getName().equals(CANCEL_TEXT)) {
					_gotInput("#cancel()");
				} else if (button.getName().equals(INTERRUPT_TEXT)) {
					_gotInput("#interrupt()");
				} else {
					_gotInput("#menu(\"" + button.getName() + "\")");
				}
			}
		};

		m_inputField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Enter without modifiers sends the field's current text, which may be empty.
				if (e.getKeyChar() == '\n' && e.getModifiers() == 0) {
					_gotInput(m_inputField.getText());
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// These two shortcuts act only while the field is empty, so they do not interfere
				// with normal text editing; they are consumed so the field does not also handle
				// them.
				if (m_inputField.getText().isEmpty()) {
					if (e.getModifiers() == MOD_SELECT_ALL && e.getKeyCode() == KEY_SELECT_ALL) {
						e.consume();
						_gotInput("#interrupt(\"selectAll #menu(Done)\")");
					} else if (e.getModifiers() == MOD_REMOVE && e.getKeyCode() == KEY_REMOVE) {
						e.consume();
						_gotInput("#interrupt(remove)");
					}
				}
				// Escape sends cancel whatever the field holds.
				if (e.getModifiers() == MOD_CANCEL && e.getKeyCode() == KEY_CANCEL) {
					_gotInput("#cancel()");
				}

			}
		});

		// Starts in the start-command state: an empty adapter dialog, with only the Cancel and
		// Interrupt buttons, both disabled.
		_showGUI(new CmdLineDialogAdapter(), true);
	}

	/**
	 * Queues _showGUI for the event thread; revalidate runs straight away, before _showGUI has
	 * run.
	 */
	protected void _showGUIlater(final CmdLineDialog dlg, final boolean startCmd) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				_showGUI(dlg, startCmd);
			}
		});
		revalidate();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// CUSTOMIZING
	// ////////////////////////////////////////////////////////////////////////////////

	protected void setPromptPrefix(String prefix) {
		m_promptPrefix = prefix;
	}

	/**
	 * Rebuilds the menu row with only Cancel and Interrupt, so both always sit at indices 0 and 1
	 * of m_buttons.
	 */
	protected void _clearChoices(boolean isCancelable, boolean isInterruptable) {
		m_menuPanel.removeAll();
		m_buttons.clear();
		_addChoice(CANCEL_TEXT, Messages.getString(KEY_CANCEL_TEXT_LOC), Messages.getString(KEY_CANCEL_HINTS), isCancelable, false);
		_addChoice(INTERRUPT_TEXT, Messages.getString(KEY_INTERRUPT_TEXT_LOC), Messages.getString(KEY_INTERRUPT_HINTS), isInterruptable,
			false);
	}

	protected void _addChoice(String item, String itemLocalized, String hints, boolean enabled, boolean checked) {
		// A checked choice gets a check-mark prefix on its label.
		JButton button = new JButton((checked ? "\u2713 " : "") + itemLocalized);
		m_buttons.add(button);

		// The untranslated item becomes the button name, and m_actionListener turns that name into
		// the command.
		button.setName(item);
		if (hints != null) {
			button.setToolTipText(hints);
		}

		button.addActionListener(m_actionListener);

		button.setEnabled(enabled);

		m_menuPanel.add(button);
	}

	/**
	 * Needs at least one component in the menu panel; after _clearChoices the first is the Cancel
	 * button. The separator takes that button's preferred height with a fixed width of 8, or 8x30
	 * if the first component is not a button.
	 */
	protected void _addSeparator() {
		Dimension dim = new Dimension(8, 30);
		Component comp = m_menuPanel.getComponent(0);
		if (comp instanceof JButton) {
			dim = ((JButton) comp).getPreferredSize();
		}
		dim.width = 8;

		// Linux gets a plain letter as the separator glyph.
		JLabel separator = new JLabel(LINUX ? "o" : "\u25CF");
		separator.setPreferredSize(dim);

		m_menuPanel.add(separator);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// LISTENER
	// ////////////////////////////////////////////////////////////////////////////////

	public static class Listener {

		public void gotInput(String input) {
		}
	}

	protected boolean addListener(Listener l) {
		return m_inputListeners.add(l);
	}

	protected boolean removeListener(Listener l) {
		return m_inputListeners.remove(l);
	}

	protected Iterator<Listener> listenerIterator() {
		return m_inputListeners.iterator();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PRIVATE STUFF
	// ////////////////////////////////////////////////////////////////////////////////

	private void _gotInput(String input) {
		// Input that arrives while the panel is disabled is dropped, not queued.
		if (!m_enabled)
			return;
		for (Listener l : m_inputListeners) {
			l.gotInput(input);
		}
	}

	/**
	 * Localizes a choice with the key uniqueName + "." + choice, for example "draw" and "Done"
	 * give "draw.Done". With no unique name the raw choice is used, and text that both starts and
	 * ends with "!" also falls back to the raw choice.
	 */
	private String _getLocalizedChoiceAt(int iChoice, CmdLineDialog dlg) {
		String uniqueName = dlg.getUniqueName();
		String choice = dlg.getChoiceAt(iChoice);
		String choiceText = (uniqueName == null ? choice : Messages.getString(uniqueName + "." + choice));
		if (choiceText.startsWith("!") && choiceText.endsWith("!"))
			choiceText = choice;
		return choiceText;
	}

	/**
	 * Loads the dialog's prompt, default text and choices. With startCmd true only the two
	 * disabled fixed buttons are shown; otherwise Cancel is enabled, Interrupt follows
	 * dlg.isInterruptable(), and a separator precedes the choices when there are any.
	 */
	private void _showGUI(CmdLineDialog dlg, boolean startCmd) {
		m_specialCharacters.setToolTipText(Messages.getString(KEY_SPECIAL_CHARACTERS_TOOL_TIP_TEXT));

		m_promptLabel.setText(" " + m_promptPrefix + dlg.getPrompt());
		if (dlg.getPromptHints() != null)
			m_promptLabel.setToolTipText(dlg.getPromptHints());
		m_inputField.setEnabled(true);
		m_specialCharacters.setEnabled(true);
		String text = (dlg.getDefaultText() != null ? dlg.getDefaultText() : "");
		m_inputField.setText(text);
		// A default text ending in a quote puts the caret before that quote: text "\"ab\"" of
		// length 4 gives caret 3, so typing lands inside the quotes.
		m_inputField.setCaretPosition((text.endsWith("\"") ? text.length() - 1 : text.length()));
		_setProgressEnabled(false);

		if (!startCmd) {
			_clearChoices(true, dlg.isInterruptable());
			if (dlg.getNumberOfChoices() > 0) {
				_addSeparator();
			}
			// Each choice may be followed by its own separator when hasSeparatorAt reports one.
			for (int i = 0; i < dlg.getNumberOfChoices(); i++) {
				_addChoice(dlg.getChoiceAt(i), _getLocalizedChoiceAt(i, dlg), dlg.getChoiceHints(i), dlg.isChoiceEnabled(i),
					dlg.isChoiceChecked(i));
				if (dlg.hasSeparatorAt(i)) {
					_addSeparator();
				}
			}
		} else {
			_clearChoices(false, false);
		}
		// Enables input before focus is chosen; this call also attaches the focus listener once a
		// frame exists.
		_setEnabled(true);

		// Select an appropriate default focus
		//
		JFrame frame = (JFrame) getTopLevelAncestor();
		if (frame != null && frame.isFocused()) {
			Component componentToFocus = null;
			// Focus is chosen in rising priority: the first button, then the input field when
			// enabled, then the default choice if the dialog names one.
			if (m_buttons.get(0) != null) {
				componentToFocus = m_buttons.get(0);
			}
			if (m_inputField.isEnabled()) {
				componentToFocus = m_inputField;
			}
			if (dlg.getDefaultChoice() < 0) {
				if (m_inputField.isEnabled())
					componentToFocus = m_inputField;
			} else {
				// Cancel and Interrupt buttons always precede the choices
				int iButton = dlg.getDefaultChoice() + 2;
				// For example, default choice 0 selects m_buttons index 2, the first dialog
				// choice.
				JButton button = m_buttons.get(iButton);
				if (button != null)
					componentToFocus = button;
			}
			if (componentToFocus != null)
				componentToFocus.requestFocusInWindow();
		}
		repaint();
	}

	protected void _disposeGUI() {
		// Disables input first, so nothing typed during teardown reaches listeners; the
		// indeterminate progress bar then signals the busy state.
		_setEnabled(false);
		_clearChoices(false, false);
		m_promptLabel.setText("...");
		m_specialCharacters.setEnabled(false);
		m_inputField.setText("");
		m_inputField.setEnabled(false);
		_setProgressEnabled(true);
		setEnabled(false);
	}

	protected void _setEnabled(boolean enabled) {
		m_enabled = enabled;

		// If no frame is available yet, move on.
		//
		JFrame frame = (JFrame) getTopLevelAncestor();
		// Before the panel is inside a frame this does nothing and is tried again on the next
		// call; once attached, the null field stops a second registration.
		if (frame != null && m_focusListener != null) {
			frame.addFocusListener(m_focusListener);
			m_focusListener = null;
		}
	}

	protected void _setProgressEnabled(final boolean on) {
		// The change is queued on the event thread, so it takes effect after any code already
		// queued there.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				m_progressBar.setIndeterminate(on);
			}
		});
	}

}
