package cib.cad.view;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.CollUtilities;
import cib.util.coll.ReverseAccessMap;
import cib.util.view.FillPaint;
import cib.util.view.Projection2D;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Editable, modeless form dialog that asks the user to enter some values.
 * Each value is shown with a label and an input component (text field,
 * combo box or check box); the values can also be chosen and entered
 * through the command line dialog of the user interface.
 * 
 * - BasicUserForm.AttributePreviewIcon extends JLabel
 *		implements Icon
 *		Displays a small preview of drawing attributes
 *		(fill and draw paints, line pattern, line width and text font).
 * 
 * @see JDialog
 * @see Kernel
 */
public class BasicUserForm extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Character used to mark the mnemonic in a label.
	 * In any label, the character after this one is used as mnemonic.
	 * 
	 */
	public static final char MNEMONIC_CHAR = '&';

	// The default buttons at the bottom of the form.
	protected JButton btnESC = new JButton(Messages.getString("view.BasicUserForm.0"));	// the 'Cancel' button //$NON-NLS-1$

	protected JButton btnOK = new JButton(Messages.getString("view.BasicUserForm.1"));		// the 'OK' button //$NON-NLS-1$

	/**
	 * The value returned by the cancel OK button actions.
	 * User has cancel all of its input.
	 */
	public static final int CANCEL = -1;

	/**
	 * The value returned by the cancel OK button actions.
	 * User has accepted its input by clicking the 'OK' button.
	 * (the values are currently set)
	 */
	public static final int OK = -2;

	/**
	 * List of each label
	 */
	protected LinkedList<String> m_labels;

	/**
	 * List of each initial value of each corresponding label
	 */
	protected LinkedList<Object> m_startValues;

	/**
	 * List of each help (or tool) indication (can be the same as the labels)
	 */
	protected LinkedList<String> m_help;

	/**
	 * The map name <-> input component that is used to retrieve each value
	 */
	protected ReverseAccessMap<String, Component> m_values = 
		CollUtilities.reverseAccessMap(new HashMap<String, Component>());

	/**
	 * User defined button that will be shown in bottom of the form
	 */
	protected List<JButton> m_buttons = new LinkedList<JButton>();

	/**
	 * The result value that will be returned by start()
	 */
	protected int m_result = OK;

	/**
	 * The kernel that will be used to get the parent frame (ui) on which
	 * may be parented the dialog (the parent should be set this way in order to
	 * inherit the Look And Feel of the GUI).
	 */
	protected Kernel m_krnl = null;

	/**
	 * The constructor casts the kernel's user interface, so it must be a GraphicalUserInterface or
	 * a ClassCastException is thrown.
	 */
	protected GraphicalUserInterface m_ui = null;

	/**
	 * The main icon, shown on the left of the form
	 */
	protected Icon m_icon = UIManager.getIcon("OptionPane.questionIcon");	//$NON-NLS-1$

	/**
	 * The help icon, when supplied
	 */
	protected Icon m_helpIcon = null;

	/**
	 * Indicates the actual location on which to display the help panel.
	 * It can be put on the east or south sides.
	 */
	protected int m_helpPanelLoc = HELP_RIGHT;

	/**
	 * Indicates to display the help panel (if any) on the right hand side of the input panel
	 */
	public static final int HELP_RIGHT = 0;

	/**
	 * Indicates to display the help panel (if any) at the bottom of the input panel
	 */
	public static final int HELP_BOTTOM = 1;

	/**
	 * Any location other than HELP_RIGHT or HELP_BOTTOM, NO_HELP included, leaves the help icon
	 * out in _init.
	 */
	public static final int NO_HELP = 2;

	/**
	 * Simple key listener that turns the up/down arrow keys into
	 * shift-tab/tab events, so that the arrows move the focus to the
	 * previous/next component.
	 */
	protected KeyListener keyUpDownListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			switch (e.getKeyCode()) {
			
			// up arrow
			case 38:{
				// The arrow press is sent again as a Tab press from the same component, with shift
				// for up, keeping the event id and time.
				BasicUserForm.this.dispatchEvent
					(new KeyEvent
							(e.getComponent(),
							 e.getID(), 
							 e.getWhen(), 
							 KeyEvent.SHIFT_DOWN_MASK, 
							 KeyEvent.VK_TAB, 
							 e.getKeyChar()));
				
				break;
			}
			
			// down arrow
			case 40:{
				BasicUserForm.this.dispatchEvent
					(new KeyEvent
							(e.getComponent(),
							 e.getID(), 
							 e.getWhen(), 
							 0, 
							 KeyEvent.VK_TAB, 
							 e.getKeyChar()));
	
				break;
			}
			}
		}
	};

	/**
	 * Simple key listener that presses the associated buttons (ok or esc),
	 * in reaction to respective key events (enter->ok, esc->esc).
	 */
	protected KeyListener keyEnterEscListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			switch (e.getKeyCode()) {
			
			case KeyEvent.VK_ENTER:
				BasicUserForm.this.btnOK.doClick();
				break;
				
			case KeyEvent.VK_ESCAPE:
				BasicUserForm.this.btnESC.doClick();
				break;
			}
		}
	};

	public BasicUserForm(Kernel krnl, String title) {
		// Modeless; parented on the user interface frame.
		super((GraphicalUserInterface) krnl.getUserInterface(), title, false);
		m_krnl = krnl;
		m_ui = (GraphicalUserInterface) krnl.getUserInterface();
		m_labels = new LinkedList<String>();
		m_startValues = new LinkedList<Object>();
		m_help = new LinkedList<String>();
	}
	
	/**
	 * Creates the form (a modeless JDialog).
	 * The labels, values and helps are read from the arrays at the same index.
	 * 
	 * @param krnl
	 * 		The Kernel used to get the parent frame of this form
	 * @param title
	 * 		The title of this form
	 * @param labels
	 * 		The labels of each values ('&' marks the mnemonic character)
	 * @param values
	 * 		The start values; they decide the kind of input that'll be used:
	 * 			Object[] => combo box listing the elements, the first one selected
	 * 			Boolean => check box
	 * 			anything else => text field showing the value's text (empty for null)
	 * @param help
	 * 		The help (tooltip) of each label and its input
	 */
	public BasicUserForm
	(Kernel krnl, String title, String[] labels, Object[] values, String[] help) {

		this(krnl, title);
		// values and help are read at the same index as labels, so each array must be at least as
		// long as labels.
		m_startValues.addAll(Arrays.asList(values));
		m_help.addAll(Arrays.asList(help));
		
		for(int i=0; i<labels.length; i++) {
			m_labels.add(labels[i]);
			// Only the first input asks for the focus. A label equal to an earlier one after '&'
			// removal replaces that earlier component in m_values.
			m_values.put(_name(i), _createInputComponent(labels[i], values[i], m_help.get(i), i==0));
		}
	}

	// returns the name for a component (removes all '&' characters)
	private String _name(String name) {
		// '&' has no special meaning in a regex; every '&' is removed: "&Width" gives "Width" and
		// "A&&B" gives "AB".
		return name.replaceAll("&", "");	//$NON-NLS-1$
	}

	private String _name(int index) {
		return _name(m_labels.get(index).toString());
	}

	/**
	 * Returns a String for text fields and combo boxes and a Boolean for check boxes. Any failure
	 * reading the input gives null, e.g. a combo box with nothing selected.
	 */
	private Object _getInput(Object inputComp) {
		
		try {
			if(inputComp instanceof JTextField)
				return ((JTextField) inputComp).getText();
			
			if(inputComp instanceof JComboBox<?>)
				return ((JComboBox<?>) inputComp).getSelectedItem().toString();
			
			if(inputComp instanceof JCheckBox)
				return new Boolean(((JCheckBox) inputComp).isSelected());
		} catch(Exception e) {

			return null;
		}
		
		// Reached for other components and for null, which a name without component yields.
		String cls = (inputComp == null ? "null" : inputComp.getClass().getName());	//$NON-NLS-1$
		
		throw new IllegalArgumentException
		(Messages.getString("view.BasicUserForm.6") + cls + Messages.getString("view.BasicUserForm.7")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Sets the value for a predefined input.
	 * 
	 * @param inputComp
	 * 		A JTextField, JComboBox or JCheckBox; other components are left unchanged.
	 * 		Note that the setSelectedItem method wil not work if the
	 * 		item is not present in the JComboBox.
	 * @param value
	 * 		The new value; a String for a JTextField or a JCheckBox.
	 * @exception IllegalArgumentException
	 * 		When the value cannot be set on the supplied component,
	 * 		e.g. for a JTextField, the value is not a String.
	 */
	private void _setInput(Object inputComp, Object value) {
		
		try {
			
			if(inputComp instanceof JTextField)
				((JTextField) inputComp).setText((String) value);
			
			if(inputComp instanceof JComboBox<?>)
				((JComboBox<?>) inputComp).setSelectedItem(value);
			
			// A check box value must be a String read with Boolean.parseBoolean; a Boolean value
			// fails the cast and is reported as IllegalArgumentException.
			if(inputComp instanceof JCheckBox)
				((JCheckBox) inputComp).setSelected(Boolean.parseBoolean((String) value));
			
		} catch(Exception e) {
			
			throw new IllegalArgumentException
			(Messages.getString("view.BasicUserForm.8") + inputComp.getClass().getName() + Messages.getString("view.BasicUserForm.9") + 
					Messages.getString("view.BasicUserForm.10") + value + Messages.getString("view.BasicUserForm.11")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Runs the form to let the user input its data;
	 * call this method after instantiating.
	 * 
	 * @return
	 * 		Returns the code of how the dialog was closed (OK or CANCEL)
	 */
	public int start() {
		
		// Builds and lays out the dialog; no input may be added after this.
		_init();
		
		// Listeners get every start value, with a null old value, before the user can change
		// anything.
		_notifyAll();
		
		// Returns once a choice ends the command line loop with OK, CANCEL or an abort.
		_generalCmdLineDialog();
		
		dispose();

		return m_result;
	}
	
	/**
	 * Adds an other input to this form (and to the corresponding label),
	 * using the label as help.
	 * 
	 * @param name
	 * 		The name of on which to attach the input (and the label)
	 * @param value
	 * 		The start value
	 */
	public void addInput(String name, Object value) {
		
		addInput(name, value, name);
	}

	/**
	 * Adds an other input(s) to this form (and to the corresponding label).
	 * 
	 * @param label
	 * 		The name of the label, and subsequently the input named as this one (without the '&')
	 * @param value
	 * 		The start value
	 * @param help
	 * 		The help (tooltip) of the label and its input
	 */
	public void addInput(String label, Object value, String help) {
		
		m_labels.add(label);
		// indexOf finds the first equal label, so a repeated label never counts as the first input
		// and never takes the focus.
		int index = m_labels.indexOf(label);
		
		String name = _name(label);
		
		// Start values and help stay parallel to m_labels; _createFormPanel reads all three by
		// index.
		m_startValues.add(value);
		m_help.add(help);
		
		// Registered under the label without '&'; an equal name replaces the earlier component.
		m_values.put(name, _createInputComponent(label, value, help, index==0));
  	}

	/**
	 * Adds an other input to this form (and to the corresponding label).
	 * 
	 * @param name
	 * 		The name of on which to attach the input (and the label)
	 * @param value
	 * 		The start value
	 * @param help
	 * 		The help (tooltip) of the label and its input
	 * @param verifyer
	 * 		The InputVerifier which is used to check the inputed information of this field
	 */
	public void addInput(String name, Object value, String help, InputVerifier verifyer) {

		addInput(name, value, help);
		
		// The name is registered by the call above, so the name check in putVerification passes.
		putVerification(name, verifyer);
	}

	/**
	 * Retrieves the value stored at the 'name' field;
	 * any '&' characters in the name are removed.
	 * Notice that boolean values are selected by means of a checkbox.
	 * 
	 * @param name
	 * 		The proxy of the inserted value
	 * @return
	 * 		The stored value
	 * @exception NullPointerException
	 * 		When the given name is null
	 * @exception IllegalArgumentException
	 * 		When the given name doesn't correspond to any name of the set of pairs
	 */
	public Object getValue(String name) {

		name = _checkName(name);
		
		Object o = m_values.get(name);
		
		return _getInput(o);
	}

	/**
	 * Retrieves the value stored at the given position;
	 * it is a convenient way to get a value when confronted at two values
	 * with the same label.
	 * 
	 * @param index
	 * 		The index of the inserted value int the set of pairs
	 * @return
	 * 		The stored value
	 * @exception IndexOutOfBoundsException
	 * 		When the given index is out of bounds in this set of pairs
	 */
	public Object getValue(int index) {

		String name = _name(index);
		
		return getValue(name);
	}

	/**
	 * Retrieves the value stored at the 'name' field,
	 * casts it in a string if it is not null;
	 * any '&' characters in the name are removed.
	 * 
	 * @param name
	 * 		The proxy of the inserted value
	 * @return
	 * 		The stored value
	 * @exception NullPointerException
	 * 		When the given name is null
	 * @exception IllegalArgumentException
	 * 		When the given name doesn't correspond to any name of the set of pairs
	 */
	public String getStringValue(String name) {

		Object o = getValue(name);
		
		if(o != null)
			return o.toString();
		else
			return null;
	}

	/**
	 * Retrieves the value stored at the given position,
	 * casts it in a string if it is not null;
	 * it is a convenient way to get a value when confronted at two values
	 * with the same label.
	 * 
	 * @param index
	 * 		The index of the inserted value in the set of pairs
	 * @return
	 * 		The stored value
	 * @exception IndexOutOfBoundsException
	 * 		When the given index is out of bounds in this set of pairs
	 */
	public String getStringValue(int index) {

		String name = _name(index);
		
		return getStringValue(name);
	}

	/**
	 * Retrieves the value stored at the 'name' field,
	 * makes sure it is not null;
	 * Notice that this needs to be a "true" boolean;
	 * else an IllegalArgumentException is raised.
	 * 
	 * @param name
	 * 		The proxy of the inserted value
	 * @return
	 * 		The stored value
	 * @exception NullPointerException
	 * 		When the given name is null
	 * @exception IllegalArgumentException
	 * 		When the given name doesn't correspond to any name of the set of pairs
	 * 		OR when the value is not a boolean.
	 */
	public boolean getBooleanValue(String name) {

		Object o = getValue(name);
		
		// Only check box inputs yield a Boolean; the text "true" in a text field is a String and
		// is rejected.
		if (o != null && o instanceof Boolean )
			return (Boolean)o;
		
		else throw new IllegalArgumentException
		(Messages.getString("view.BasicUserForm.12") + name + Messages.getString("view.BasicUserForm.13")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Retrieves the value stored at the given position,
	 * makes sure it is not null;
	 * it is a convenient way to get a value when confronted at two values
	 * with the same label.
	 * Notice that this needs to be a "true" boolean;
	 * else an IllegalArgumentException is raised.
	 * 
	 * @param index
	 * 		The index of the inserted value in the set of pairs
	 * @return
	 * 		The stored value
	 * @exception IndexOutOfBoundsException
	 * 		When the given index is out of bounds in this set of pairs
	 * @exception IllegalArgumentException
	 * 		When the value is not a boolean.
	 */
	public boolean getBooleanValue(int index) {

		String name = _name(index);
		
		return getBooleanValue(name);
	}

	/**
	 * Sets the value of an already present value attached to this form.
	 * 
	 * @param name
	 * 		The proxy of the inserted value
	 * @param value
	 * 		The new value (must be consistent with the input component
	 * 		created for the start value).
	 * @return
	 * 		The previous value
	 * @exception NullPointerException
	 * 		When the given name is null
	 * @exception IllegalArgumentException
	 * 		i- When the given name doesn't correspond to any name of the set of pairs.
	 * 		ii- When the supplied 'value' cannot be set on the input component.
	 */
	public Object setValue(String name, Object value) {

		name = _checkName(name);
		
		Object o = m_values.get(name);
		// The old value is read before the new one is set so it can be returned.
		Object oldValue = _getInput(o);
		
		_setInput(o, value);
	
		return oldValue;
	}

	/**
	 * Sets the value for an already present value attached to this form.
	 * 
	 * @param index
	 * 		The index of the inserted value int the set of pairs
	 * @param value
	 * 		The new value (must be consistent with the input component
	 * 		created for the start value).
	 * @return
	 * 		The previous value
	 * @exception IndexOutOfBoundsException
	 * 		When the given index is out of bounds in this set of pairs
	 * @exception IllegalArgumentException
	 * 		When the supplied 'value' cannot be set on the input component.
	 */
	public Object setValue(int index, Object value) {

		String name = _name(index);
		
		return setValue(name, value);
	}

	/**
	 * Gets the icon that will provided the main information of this form
	 * 
	 * @return
	 * 		The icon that'll be shown at the left top of this form
	 */
	public Icon getIcon() {
		return m_icon;
	}

	/**
	 * Sets the icon of this form.
	 * Allows changing the default question icon.
	 * 
	 * @param icon
	 * 		The icon to set
	 */
	public void setIcon(Icon icon) {
		m_icon = icon;
	}

	/**
	 * Sets the location of the help panel (if any).
	 * 
	 * @param loc
	 * 		The location of this panel
	 * @see #HELP_RIGHT
	 * @see #HELP_BOTTOM
	 */
	public void setHelpPanelLocation(int loc) {
		m_helpPanelLoc = loc;
	}

	/**
	 * Sets the help icon, shown on the right of or below the form panel.
	 */
	public void setHelpIcon(Icon help) {
		m_helpIcon = help;
	}

	/**
	 * Adds a button at the bottom of the form, after the default buttons.
	 * The buttons must be added before using the start() method.
	 * 
	 * @param btn
	 * 		The button to add at the bottom of the form.
	 */
	public void addButton(JButton btn) {
		m_buttons.add(btn);
	}

	/**
	 * Map of the field names -> their input verifiers.
	 */
	protected Map<String, InputVerifier> m_verifiers = new HashMap<String, InputVerifier>();
	
	/**
	 * Map of the used class -> their default border.
	 * Used in restoring the borders of error-freed components.
	 */
	protected static Map<Class<?>, Border> m_borders = new HashMap<Class<?>, Border>();

	/**
	 * Static intializations that gets:
	 * - the default border for each custom used GUI component
	 * Is executed on class load.
	 */
	static {
		
		// Default borders are taken from throwaway components once per class load. _verifyAll puts
		// them back on fields that pass after failing.
		m_borders.put(JTextField.class, new JTextField().getBorder());
		m_borders.put(JComboBox.class, new JComboBox<Object>().getBorder());
		m_borders.put(JCheckBox.class, new JCheckBox().getBorder());
	}

	/**
	 * Associates an input verifier with the 'name' field.
	 * 
	 * @param name
	 * 		The name of the parameter to check
	 * @param verifyer
	 * 		The input verifier to associate with this parameter (it is applied
	 * 		when the field loses the focus and when the user presses 'OK')
	 */
	public void putVerification(String name, InputVerifier verifyer) {
		
		name = _checkName(name);
		m_verifiers.put(name, verifyer);
	}

	/**
	 * Tells the user that the inserted value is not correct.
	 * 
	 * @param msg
	 * 		the message to report to the user
	 */
	public void informError(String msg) {
		
		// '&' is stripped from the message as from labels.
		JOptionPane.showMessageDialog
		(null, _name(msg), Messages.getString("view.BasicUserForm.14"), JOptionPane.ERROR_MESSAGE);	//$NON-NLS-1$
	}

	/**
	 * Checks if the name is present in its values
	 * 
	 * @param name
	 * 		The name to check
	 * @return
	 * 		The name without its '&' characters
	 * @exception NullPointerException
	 * 		When the given name is null
	 * @exception IllegalArgumentException
	 * 		When the given name doesn't correspond to any name of the set of pairs
	 */
	protected String _checkName(String name) {
		
		if(name == null){
			throw new NullPointerException(Messages.getString("view.BasicUserForm.15")); //$NON-NLS-1$
		}
		
		else{
			name = _name(name);
			if(!m_values.containsKey(name)){
				throw new IllegalArgumentException
				(Messages.getString("view.BasicUserForm.16") + name + Messages.getString("view.BasicUserForm.17")); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
		}
		return name;
	}
	
	/**
	 * Applies all the supplied verifiers.
	 * When a component has not any verifiers, it not processed.
	 * @return
	 * 		True when all of the verifiers has been processed and returned true
	 */
	protected boolean _verifyAll() {
		
		boolean result = true;
		
		// After _createFormPanel the map also holds the raw labels as keys. Verifiers are keyed by
		// stripped names, so raw keys with '&' are skipped here.
		Iterator<String> it = m_values.keySet().iterator();
		
		while(it.hasNext()) {
			String name = it.next();
			
			if(!m_verifiers.containsKey(name))
				continue;
			
			Object value = getValue(name);
			InputVerifier iv = m_verifiers.get(name);
			
			// Every verifier runs even after one fails, so all failing fields get marked.
			boolean _result = iv.verify(value);
			JComponent c = ((JComponent) m_values.get(name));
 			
			if(!_result) {
				// A 3-px red border marks a field that failed.
				c.setBorder(BorderFactory.createLineBorder(new Color(0xe7, 0x00, 0x00), 3));
			} 
			
			else {
				Border b = m_borders.get(c.getClass());
				c.setBorder(b);
			}
			
			result &= _result;
		}
		
		return result;
	}

	/**
	 * Verifies that the text is not the name of an object already existing in the namespace.
	 * When the value typed is the same as the supplied objName one,
	 * the verification ends up valid.
	 */
	public class NonExistingNameVerifier implements InputVerifier {
		
		private String m_name = null;
		private String m_objName = null;
		private InputVerifier m_verifyer = null;
		
		public NonExistingNameVerifier(String name, String objName) {
			
			// Stores the name without '&'. The wrapped NonEmptyTextVerifier makes an empty name
			// fail too.
			m_name = _name(name);
			m_objName = objName;
			m_verifyer = new NonEmptyTextVerifier(name);
		}

		public NonExistingNameVerifier(InputVerifier verifyer) {
			
			// m_objName stays null, so verify takes its second branch.
			m_name = verifyer.getName();
			m_verifyer = verifyer;
		}
		
		public boolean verify(Object value) {
			
			if(m_objName != null){
				// A "NullLayer" object keeps its name: any other value is reset to it and
				// rejected. A value equal to the object's current name passes.
				if(m_objName.equals("NullLayer") && ! "NullLayer".equals(value)){ //$NON-NLS-1$ //$NON-NLS-2$
					setValue(m_name, m_objName );
					informError(Messages.getString("view.BasicUserForm.20")); //$NON-NLS-1$
					return false;
				}
				else if(m_objName.equals("NullLayer") || m_objName.equals(value) || !m_krnl.getDatabase().getNameSpace().containsName(value.toString())) //$NON-NLS-1$
					return m_verifyer == null ? true : m_verifyer.verify(value);
				else{
					// The field is reset to the object's current name before the user is told.
					setValue(m_name, m_objName );
					informError(Messages.getString("view.BasicUserForm.22") + value.toString() + Messages.getString("view.BasicUserForm.23")); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
			else{
				// Without an object name, "NullLayer" or a name already in the namespace clears
				// the field and is rejected.
				if("NullLayer".equals(value) || m_krnl.getDatabase().getNameSpace().containsName(value.toString()) ){ //$NON-NLS-1$
					setValue(m_name, "" ); //$NON-NLS-1$
					informError(Messages.getString("view.BasicUserForm.26") + value.toString() + Messages.getString("view.BasicUserForm.27")); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
				else
					return m_verifyer == null ? true : m_verifyer.verify(value);
			}
		}
		
		public String getName() {
			return m_name;
		}
	}

	/**
	 * The most common verifiers the encapsulated text is not either null or empty.
	 */
	public class NonEmptyTextVerifier implements InputVerifier {
		
		private String m_name = null;
		private InputVerifier m_verifyer = null;
		
		public NonEmptyTextVerifier(String name) {
			
			m_name = _name(name);
		}

		public NonEmptyTextVerifier(InputVerifier verifyer) {
			
			m_name = verifyer.getName();
			m_verifyer = verifyer;
		}
		
		public boolean verify(Object value) {
			
			// Null and "" are rejected with a message before the wrapped verifier runs.
			if(value == null) {
				informError(m_name + Messages.getString("view.BasicUserForm.28")); //$NON-NLS-1$
			}
			
			else if("".equals(value)) { //$NON-NLS-1$
				informError(m_name + Messages.getString("view.BasicUserForm.30")); //$NON-NLS-1$
			} 
			
			else {
				return m_verifyer == null ? true : m_verifyer.verify(value);
			}
			
			return false;
		}
		
		public String getName() {
			return m_name;
		}
	}

	/**
	 * Verifies that the text doesn't exist as an object in the namespace.
	 */
	public class NonExistingTextVerifier implements InputVerifier {
		
		private String m_name = null;
		private InputVerifier m_verifyer = null;
		
		public NonExistingTextVerifier(String name) {
			// The name is kept as given, '&' included.
			m_name = name;
		}

		public NonExistingTextVerifier(InputVerifier verifyer) {
			
			m_name = verifyer.getName();
			m_verifyer = verifyer;
		}
		
		public boolean verify(Object value) {
			
			NameSpace ns = m_krnl.getDatabase().getNameSpace();
			// Null is looked up as "".
			String name = value == null ? "" : value.toString(); //$NON-NLS-1$

			if(ns.containsName(name)) {
				informError(name + Messages.getString("view.BasicUserForm.32") + ns.getObject(name).getClass().getName() + Messages.getString("view.BasicUserForm.33")); //$NON-NLS-1$
				return false;
			}
			
			else {
				return m_verifyer == null ? true : m_verifyer.verify(value);
			}
		}
		
		public String getName() {
			return m_name;
		}
	}
	
	/**
	 * Verifiers a value to be not empty and not found in its namespace.
	 */
	public class NonEmptyNonExistingTextVerifier implements InputVerifier {
		
		InputVerifier iv = null;  // not supposed to be null
		
		public NonEmptyNonExistingTextVerifier(String name) {
			// Emptiness is checked first, so empty text gets only the empty-text message.
			iv = new NonEmptyTextVerifier(new NonExistingTextVerifier(name));
		}
		
		public boolean verify(Object value) {
			return iv.verify(value);
		}
		
		public String getName() {
			return iv.getName();
		}
	}

	/**
	 * The listeners notified of each value modification.
	 */
	protected Set<Listener> m_listeners = new HashSet<Listener>();
	
	/**
	 * Assigns an input listener to this object, that will be notified
	 * of each value modification.
	 * Null listeners are ignored.
	 * 
	 * @param l
	 * 		The new listener
	 */
	public void addListener(Listener l) {
		
		if(l != null)
			m_listeners.add(l);
	}


	/**
	 * Interface whose aim is to detect the change of a value made
	 * by the user during its input on this GUI.
	 */
	public static interface Listener {
		
		/**
		 * Called whenever a change of value on a component is validated.
		 * 
		 * @param name
		 * 		The name of the parameter that made raise this event
		 * @param oldValue
		 * 		The value before modification (null if unknown)
		 * @param newValue
		 * 		The value after modification
		 */
		void valueChanged(String name, Object oldValue, Object newValue);
	}

	/**
	 * Removes the given listener
	 * 
	 * @param l
	 * 		The listener to remove
	 * @return
	 * 		True if the given listener has been removed (was already present)
	 */
	public boolean removeListener(Listener l) {
		
		return m_listeners.remove(l);
	}

	/**
	 * Notifies the new value of the given 'name' field to its listeners.
	 * 
	 * @param name
	 * 		The name of the field whose value has changed
	 * @param oldValue
	 * 		The previous value of this field
	 * @param newValue
	 * 		The new value of this field
	 */
	protected void _notify(String name, Object oldValue, Object newValue) {
		
		// m_listeners is a HashSet: each listener is told once, in no fixed order.
		Iterator<Listener> it = m_listeners.iterator();
		
		while(it.hasNext()) {
			Listener l = it.next();
			l.valueChanged(name, oldValue, newValue);
		}
	}

	/** 
	 * Forces the notification of all listeners by sending them all current
	 * user or default values of this dialog.
	 */
	protected void _notifyAll() {
		
		Iterator<String> it = m_values.keySet().iterator();
		
		while(it.hasNext()) {
			String name = it.next();
			// Keys include the raw labels added by _createFormPanel, so a component may be
			// reported under two names.
			Object value = getValue(name);
			_notify(name, null, value);
		}
	}

	/**
	 * Protected class dedicated to send values changing events
	 * to its listeners, after checking the value with the field's verifier.
	 */
	protected class ValueListener extends FocusAdapter {
		
		/**
		 * The value when the component gained the focus
		 */
		Object m_oldValue = null;

		public void focusGained(FocusEvent event) {
			// The value at focus gain is kept so focus loss can tell whether it changed.
			m_oldValue = _getInput(event.getComponent());
		}

		public void focusLost(FocusEvent event) {
			
			Component c = event.getComponent();
			Object value = _getInput(c);
			String name = m_values.getKey(c);

			if( (value == null && m_oldValue != null || !value.equals(m_oldValue)) ) {
				// A value the field's verifier rejects is not reported; it stays in the field
				// until OK checks all fields again.
				if(m_verifiers.containsKey(name)) {
					InputVerifier iv = m_verifiers.get(name);
					if(iv.verify(value))
						_notify(name, m_oldValue, value);
				}
				else {
					_notify(name, m_oldValue, value);
				}
			}
		}
	}

	/**
	 * Shows the form and the command line dialog listing the fields;
	 * called from the start() method.
	 */
	private void _generalCmdLineDialog() {
		
		CmdLineDialog dlg = m_ui.getCmdLineDialog();
		
		dlg.setPrompt(Messages.getString("view.BasicUserForm.34")); //$NON-NLS-1$
		
		for(int i=0; i<m_labels.size(); i++) {
			dlg.addChoice(_name(i));
		}

		// This extra last choice has index m_labels.size() and accepts the form below.
		dlg.addChoice(Messages.getString("view.BasicUserForm.35"));		 //$NON-NLS-1$
		
		dlg.addListener(new CmdLineDialog.Listener() {
			
			public void textEntered(String text) {
				// Typed text goes to the first field and then counts as accepting the form; this
				// needs at least one field.
				BasicUserForm.this.setValue(_name(0), text);
				BasicUserForm.this.m_result = m_labels.size();
				m_ui.disposeCmdLineDialog();
			}

			public void choiceSelected(int iChoice) {
				BasicUserForm.this.m_result = iChoice;
				m_ui.disposeCmdLineDialog();
			}

			public void dialogAborted() {
				BasicUserForm.this.m_result = CANCEL;			
				m_ui.disposeCmdLineDialog();
			}			
		});
		
		// The form is made visible before the command line dialog is shown.
		setVisible(true);
		m_ui.showCmdLineDialog(dlg);
		
		// A choice index is 0..m_labels.size(); OK (-2) and CANCEL (-1) are negative so they
		// cannot be taken for one. Picking a field reads its new value and shows the dialog again,
		// one recursion per edit.
		if(m_result>=0 && m_result<m_labels.size()) {
			_inputCmdLineDialog(_name(m_result));
			_generalCmdLineDialog();
		}
		
		else if(m_result == m_labels.size()) {
			// If any verifier fails, the dialog is shown again instead of closing.
			if(_verifyAll()) {
				m_result = OK;
				m_ui.disposeCmdLineDialog();
			}
			else
				_generalCmdLineDialog();
		}
	}

	/**
	 * Additionnal CmdLine wait that is used to get the new value of the 'text'
	 * input of the general dialog.
	 * 
	 * @param name
	 * 		The name of the text input to change its value
	 */
	private void _inputCmdLineDialog(String name) {
		
		try {
			// Aborting the read leaves the field unchanged.
			String val = m_krnl.readString(name);
			setValue(name, val);
		}
		
		catch(CmdAbortedException e) {}
	}

	/**
	 * Creates the panel of buttons 'ok' and 'cancel' (followed by the user defined buttons)
	 * shown at the bottom of the form.
	 * 
	 * @return
	 * 		The panel that contains the buttons
	 */
	protected JPanel _createButtonPanel() {
		
		// Listeners are added each time this runs; start calls it once through _init.
		btnESC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				BasicUserForm.this.m_result = CANCEL;
				m_ui.disposeCmdLineDialog();
				dispose();
			}
		});
		btnESC.addKeyListener(keyUpDownListener);
		
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				BasicUserForm.this.btnOK.requestFocus();
				// On a failed check the form stays open with the bad fields marked.
				if(!_verifyAll())
					return;
				BasicUserForm.this.m_result = OK;
				m_ui.disposeCmdLineDialog();
				dispose();
			}
		});
		btnOK.addKeyListener(keyUpDownListener);
		
		// the OK button must have the same size as the cancel one
		btnOK.setPreferredSize(btnESC.getPreferredSize());

		JPanel panel = new JPanel(new FlowLayout());
		panel.add(btnOK);
		panel.add(btnESC);
		
		Iterator<JButton> it = m_buttons.iterator();
		while(it.hasNext()) {
			panel.add(it.next());
		}
		
		panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		
		return panel;
	}

	/**
	 * Creates a label given to its value and tooltip.
	 * 
	 * @param label
	 * 		Th text displayed in the label
	 * @param help
	 * 		The tool tip of this label
	 * @return
	 * 		The corresponding label whose tooltip has already been set.
	 */
	protected JLabel _createLabel(String label, String help) {
		
		JLabel l;
    	char mnemonic = 0;

    	if(label.indexOf('&') != -1) {
    		
    		// The mnemonic is the character after the first '&', so a label must not end with '&'
    		// (charAt would throw).
    		mnemonic = (label.charAt(label.indexOf('&') + 1));
        	label.replace('&',(char)0);
    	}

    	// The label shows its text with every '&' removed.
    	l = new JLabel(_name(label), JLabel.LEFT);

    	if(mnemonic != 0)
    		l.setDisplayedMnemonic(mnemonic);
    	
    	l.setToolTipText(help);

    	return l;
	}
	
	protected JComponent _createInputComponent
	(final String label, Object value, String help, boolean requestFocus) {
		JComponent input = null;

		if(value instanceof Object[]) {
			
			final JComboBox<Object> combo = new JComboBox<Object>();
			Object[] values = (Object[]) value; 
			// The first element is the start selection; an empty array throws here.
			String sel = values[0].toString();

			for(int j=0; j<values.length; j++) {
				combo.addItem(values[j]);
			}
			
			combo.setSelectedItem(sel);
			// The maximum height is pinned to the preferred height so the box does not stretch
			// vertically; the same is done for the other inputs.
			combo.setMaximumSize(new Dimension(combo.getMaximumSize().width, combo.getPreferredSize().height));
			
			// alt+down shows the listed values, alt+up hides them
			combo.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					// Reacts only when Alt is the sole modifier.
					if(event.getModifiers() == KeyEvent.ALT_MASK) {
						if(event.getKeyCode() == KeyEvent.VK_DOWN) 
							combo.showPopup();
						else if(event.getKeyCode() == KeyEvent.VK_UP)
							combo.hidePopup();
					}
				}
			});
	    	
			// notify the listeners when the selection changes
	    	combo.addItemListener(new ItemListener() {
	    		
	    		private String m_oldValue = null;
	    		
	    		@SuppressWarnings("synthetic-access")
				public void itemStateChanged(ItemEvent event) {

					// Selection changes are reported here at once, without the field's verifier;
					// the focus listener may report the same change again.
					int state = event.getStateChange();
					String name = BasicUserForm.this.m_values.getKey(combo);
					String value = combo.getSelectedItem() == null ? null : combo.getSelectedItem().toString();
					
					switch(state) {
					
					case ItemEvent.SELECTED:
						_notify(name, m_oldValue, value);
						break;
						
					case ItemEvent.DESELECTED:
						m_oldValue = value;
						break;
					}
				}
			});
	    	
	    	input = combo;
		}
		
		else if(value instanceof Boolean) {

			final boolean bool = ((Boolean) value).booleanValue();
			
			// The check box carries its own text; _createFormPanel blanks the grid label for
			// Boolean values.
			final JCheckBox check = new JCheckBox(_name(label));
			boolean b = ((Boolean) value).booleanValue();
			check.setSelected(b);
			check.setFocusPainted(true);
			check.setMaximumSize(new Dimension(check.getMaximumSize().width, check.getPreferredSize().height));
			check.setSelected(bool);
	    	check.addKeyListener(keyUpDownListener);
	    	
			// update the mnemoric char to the check box
			if(label.indexOf('&') != -1) {
				char mnemonic = label.charAt(label.indexOf('&') + 1);
		    	check.setMnemonic(mnemonic);
			}
			
			// suppress the left padding of the check box
			Insets ins = check.getBorder().getBorderInsets(check);
			// The left inset is removed so the box lines up with the left edge of its column.
			check.setBorder(BorderFactory.createEmptyBorder(ins.top, 0, ins.bottom, ins.right));
			
	    	input = check;
		}
		
		else {
			// 10 columns set the preferred width.
			JTextField textField = new JTextField(10);
			textField.setMaximumSize(new Dimension(textField.getMaximumSize().width, textField.getPreferredSize().height));
			
			if(value != null) {
				textField.setText(value.toString());
			}
	    	
			// select all text when the component is selected
	    	textField.addFocusListener(new FocusAdapter(){
	    		public void focusGained(FocusEvent event) {
	    			textField.selectAll();
	    		}
	    	});
	    	
	    	// up/down arrows move the focus
	    	textField.addKeyListener(keyUpDownListener);
	    	
	    	input = textField;
		}
		
		// implement common behavior
		input.setToolTipText(help);
		// In every input Enter clicks OK and Escape clicks Cancel.
		input.addKeyListener(keyEnterEscListener);
		// Field initializers, m_listener included, run before the constructor body, so it is set
		// when the constructor creates inputs.
		input.addFocusListener(m_listener);
    	
		// only the first aligned label's focus wil be requested
		if(requestFocus) {
			input.requestFocus();
		}
		
		return input;
	}

	/**
	 * creates the panel for the user to input its data.
	 * 
	 * @return
	 * 		A JPanel aligning label/input couples.
	 */
	protected JPanel _createFormPanel() {
	    JPanel formPanel = new JPanel(new SpringLayout());
	    formPanel.setOpaque(true);
	    
	    // One row per label: label in column 0, input in column 1.
	    int numPairs = m_labels.size();
	    
	    for(int i=0; i<numPairs; i++) {
	    	String help = m_help.get(i);
	    	Object startValue = m_startValues.get(i);
	    	String label = m_labels.get(i);
	    	
	    	JLabel l = _createLabel(label, help);
		
	    	// replace the label text by '' if 'startValue' is of Boolean type
	    	if(startValue instanceof Boolean)
	        	l.setText("");	//$NON-NLS-1$
	        
	    	formPanel.add(l);
	
	    	// The component is looked up by the stripped name and then also stored under the raw
	    	// label, so the map holds both keys from here on.
	    	JComponent input = (JComponent) m_values.get(_name(label));	    		
	    	l.setLabelFor(input);
	        
	    	// register the component under the raw label too
	    	m_values.put(label, input);
	    	
	        formPanel.add(input);
	    }

	    // Two columns, starting 6 px from the top-left corner, with 6 px padding.
	    _makeCompactGrid(formPanel, numPairs, 2, 6, 6, 6, 6);

	    formPanel.setBorder(
	    		new CompoundBorder
	    		( new EmptyBorder(10, 0, 0, 0),
	    		  new CompoundBorder
	    		  ( new TitledBorder(new EtchedBorder(), getTitle()),
	    		    new EmptyBorder(15, 5, 5, 5))));
	    
	    return formPanel;
	}

	/**
	 * initiates the layout of this BasicUserForm.
	 * NOTE: the icon is on the west, the form panel in the center
	 * and the button panel in the south.
	 */
	private void _init() {
		
		JPanel btnPanel = _createButtonPanel();
		JPanel formPanel = _createFormPanel();

		// the scroll pane takes over the border of the form panel
		JScrollPane scroll = new JScrollPane(formPanel);
		scroll.setOpaque(false);
		// The border moves to the scroll pane so the titled frame stays in place while the content
		// scrolls.
		scroll.setBorder(formPanel.getBorder());
		formPanel.setBorder(BorderFactory.createEmptyBorder());
		
		// limits the height of the scroll pane to half the screen height
		double maxh = Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0;
		// With a 1080-px high screen both heights are capped at 540 px.
		scroll.setMaximumSize(new Dimension
				(   (int) scroll.getMaximumSize().getWidth(),
					(int) Math.min(scroll.getMaximumSize().getHeight(), maxh)));

		scroll.setPreferredSize(new Dimension
				(   (int) scroll.getPreferredSize().getWidth(),
					(int) Math.min(scroll.getPreferredSize().getHeight(), maxh)));
		
		JLabel iconLabel = new JLabel(m_icon);
		iconLabel.setVerticalAlignment(JLabel.TOP);
		iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(scroll, BorderLayout.NORTH);
		panel.setMinimumSize(panel.getSize());
		
		add(iconLabel, BorderLayout.WEST);				// note : the icon is located at top-left of the GUI
		add(panel, BorderLayout.CENTER);				// the panel at center
		add(btnPanel , BorderLayout.SOUTH);			// the button panel at south
		
		// An icon that reports -1 for either size is left out.
		if(m_helpIcon != null && m_helpIcon.getIconHeight() != -1 && m_helpIcon.getIconWidth() != -1) {
			
			JLabel helpLabel = new JLabel(m_helpIcon);
			helpLabel.setVerticalAlignment(JLabel.CENTER);
			helpLabel.setBorder
				(new CompoundBorder
						( BorderFactory.createEmptyBorder(10, 0, 0, 0),
						  new CompoundBorder
						  (  new TitledBorder(new EtchedBorder(), Messages.getString("view.BasicUserForm.37")),	//$NON-NLS-1$
						    new EmptyBorder(15, 5, 5, 5))));
			
			switch(m_helpPanelLoc) {
			
			case HELP_RIGHT:
				add(helpLabel, BorderLayout.EAST);
				break;
				
			case HELP_BOTTOM:
				// At the bottom the help goes below the scroll pane, inside the centre panel.
				panel.add(helpLabel, BorderLayout.CENTER);
				break;
			}
		}

		// Closing the window counts as cancel and also closes the command line dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				BasicUserForm.this.m_result = CANCEL;
				m_ui.disposeCmdLineDialog();
				dispose();
			}
		});
		
		pack();
		// The packed size is kept; the resize listener below uses it as a lower bound.
		int h = getHeight();
		int w = getWidth();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centred on the screen: a 400x300 dialog on a 1920x1080 screen goes to (760, 390).
		setLocation((screenSize.width-w)/2, (screenSize.height-h)/2);
		
		// keeps the packed height and width as lower bound on resize
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				// The height is always reset to the packed height; the width may grow but not
				// shrink below the packed width.
				BasicUserForm.this.setSize(Math.max(w, BasicUserForm.this.getWidth()), h);
			}
		});
		
		setMinimumSize(getSize());	// prevents shrinking below the packed size
	}

	/**
	 * Use SpringLayout to lay out a container's components in a grid. The
	 * container must first have been initialized with a SpringLayout. The
	 * container's children are laid out in rows rows and cols columns,
	 * starting at their container's top left corner. From left to right, each
	 * column is made only as wide as necessary. The parameter initialX specifies
	 * the x coordinate to use for the left edges of all the widgets in the
	 * first column; the parameter xPad specifies the amount of horizontal
	 * padding space to put at the left and right of each widget in every column.
	 * Similarly, each row is made only as high as the tallest component it
	 * contains. The parameter initialY specifies the y coordinate to use for the
	 * top edges of all the widgets in the first row; the parameter yPad
	 * specifies the amount of vertical padding space to put at the top and
	 * bottom of each widget in every row. xPad and yPad can be negative, which
	 * makes the widgets overlap.
	 * 
	 * @param parent
	 * 		The container to lay whose comonents to layout out (not necessarily a JPanel).
	 * @param rows
	 * 		The number of rows to display for the grid
	 * @param cols
	 * 		The number of columns to display for the grid
	 * @param initialX
	 * 		The top left (W) corner of the given container
	 * @param initialY
	 * 		The top left (N) corner of the given container
	 * @param xPad
	 * 		The horizontal padding (left and right side + components)
	 * @param yPad
	 * 		The vertical padding (top and bottom side + components)
	 */
	private void _makeCompactGrid
	(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad){
		
		SpringLayout layout;
		try {
			layout = (SpringLayout) parent.getLayout();
		} catch (ClassCastException exc) {
			// Without a SpringLayout the container is left as it is.
			System.err.println("The first argument to makeCompactGrid must use SpringLayout.");	//$NON-NLS-1$
			return;
		}

		// Align all cells in each column and make them the same width.
		Spring x = Spring.constant(initialX);
		// Each column is as wide as its widest cell. With widths 80 and 120, initialX 6 and xPad
		// 6, the columns start at 6 and 92 and the right edge is 218.
		for (int c = 0; c < cols; c++) {

			Spring width = Spring.constant(0);

			// Get width from each cell
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, _getConstraintsForCell(r, c, parent, cols).getWidth());
			}

			// Align and size each width
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = _getConstraintsForCell(r, c, parent, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}

			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		// Align all cells in each row and make them the same height.
		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {

			Spring height = Spring.constant(0);

			// Get height from each cell
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, _getConstraintsForCell(r, c, parent, cols).getHeight());
			}

			// Align and size each height
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = _getConstraintsForCell(r, c, parent, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}

			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// Set the parent's size.
		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		// The parent's right and bottom edges follow the summed columns and rows, trailing padding
		// included.
		pCons.setConstraint(SpringLayout.SOUTH, y);
		pCons.setConstraint(SpringLayout.EAST, x);
	}

	/**
	 * Get a component's constraints
	 * 
	 * @param row
	 * 		The row coordinates
	 * @param col
	 * 		The column coordinate (row, col = theorical component coordinates)
	 * @param parent
	 * 		The container onto which the component is referenced
	 * @param cols
	 * 		The number of columns of the table of its parent
	 * @return
	 * 		The corresponding SpringLayout.Constraint of the component with the taken coordinates
	 */
	private SpringLayout.Constraints _getConstraintsForCell
	(int row, int col, Container parent, int cols) {
		
		SpringLayout layout = (SpringLayout) parent.getLayout();
		// Children are taken in row-major order: with 2 columns, row 2 column 1 is child 5. The
		// parent needs at least rows*cols children.
		Component c = parent.getComponent(row * cols + col);
		
		return layout.getConstraints(c);
	}

	/**
	 * Label and icon that shows a preview of drawing attributes:
	 * fill and draw paints, line pattern, line width and text font.
	 */
	public static class AttributePreviewIcon extends JLabel implements Icon {

		private static final long serialVersionUID = 1L;
		
		private int m_height = -1;
		private int m_width = -1;
		private int m_lineWidth = 1;
		private Paint m_drawPaint = null;
		private Paint m_fillPaint = null;
		private Font m_textFont = null;
		private float[] m_linePattern = null;
		private String m_text = null;
		/**
		 * Scales dash lengths, line width and text size from model units to pixels.
		 */
		private double m_unit = 11;	// the default multiplication factor
		
		public AttributePreviewIcon(int width, int height) {
			
			m_height = height;
			m_width = width;
			
			// The label shows itself as its icon.
			setIcon(this);
		}

		public void setDrawPaint(Paint drawPaint) {
			m_drawPaint = drawPaint;
		}

		public void setFillPaint(Paint paint) {
			
			if(paint instanceof Color) {
				
				Color c = (Color) paint;
				// Alpha 180 of 255 makes the fill partly transparent.
				m_fillPaint = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
			}
			else if(paint instanceof FillPaint) {
				
				FillPaint fp = (FillPaint) paint;

				try {
					// A 5x5 model viewport is mapped onto the icon size so the fill pattern shows
					// at icon scale.
					Rectangle2D viewPort = new Rectangle2D.Double(0, 0, 5, 5);
					Projection2D prj = new Projection2D(viewPort, m_width, m_height);
					AffineTransform m2v = prj.getModelToView();

					// The given FillPaint object itself is changed; if the transform cannot be
					// inverted, the paint is used as it was.
					fp.setTransparency(180);
					fp.setModelToView(m2v);
				
				} catch(NoninvertibleTransformException e) {}
				
				m_fillPaint = (paint);
			}
			else {
				m_fillPaint = (paint);
			}
		}

		/**
		 * @param pattern
		 * 		The dash pattern of the line, scaled by the unit factor.
		 * 		When null, a solid pattern is used.
		 */
		public void setLinePattern(double[] pattern) {
			
			if(pattern != null) {

				m_linePattern = new float[pattern.length];

				for(int i=0; i<pattern.length; i++) {
					// With the factor 11, the pattern {0.5, 0.3} becomes {5.5, 3.3} px.
					m_linePattern[i] = (float) (m_unit * pattern[i]);
				}
			}
			
			else {
				// 1 px on and 0 px off draws a solid line.
				m_linePattern = new float[]{1, 0};	
			}
		}

		/**
		 * @param lineWidth
		 * 		The width of the line to use, scaled by the unit factor.
		 * 		Any resulting width below 1 is raised to 1 (minimal width).
		 */
		public void setLineWidth(double lineWidth) {

			// Truncated and at least 1: 0.05 gives 1 and 0.35 gives 3 (from 3.85).
			m_lineWidth = (int) Math.max(1, m_unit * lineWidth);
		}

		public void setTextFont(String textFont, double textSize) {

			// slight scaling of the real text size (so be nicer for this preview icon)
			textSize = (int) Math.max( 6, m_unit * textSize / 2.);
			// The size decoded from the font text is replaced by the scaled size: half the scaled
			// value, truncated, at least 6; size 2.5 gives 13 and size 1 gives 6.
			m_textFont = Font.decode(textFont).deriveFont((float) textSize);
		}

		public void setText(String text) {
			m_text = text;
		}

		/**
		 * Paints the attribute icon preview for display
		 * 
		 * @param c
		 * 		The Icon's component
		 * @param g
		 * 		The graphics context of this icon
		 * @param x
		 * 		The top-left x coordinate of the icon to paint
		 * @param y
		 * 		The top-left y coordinate of the icon to paint
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
		
			// A 20 px margin on each side; the rest is split into thirds for an L-shape. For a
			// 100x100 icon the inner box is 60x60 and l = h = 20.
			int m = 20;		// margin size (in px)

			int x1 = x + m;
			int y1 = y + m;
			int x2 = x1 + m_width - 2 * m;
			int y2 = y1 + m_height - 2 * m;
			int l = (x2 - x1) / 3;
			int h = (y2 - y1) / 3;

			Graphics2D g2d = (Graphics2D) g;

			Polygon poly = new Polygon();
			poly.addPoint(x1, y1);
			poly.addPoint(x1 + 3 * l, y1);
			poly.addPoint(x1 + 3 * l, y1 + h);
			poly.addPoint(x1 + l, y1 + h);
			poly.addPoint(x1 + l, y1 + 3 * h);
			poly.addPoint(x1, y1 + 3 * h);
			poly.addPoint(x1, y1);

			// Fills the shape with the fill paint
			if(m_fillPaint != null) {
				g2d.setPaint(m_fillPaint);
				g.fillPolygon(poly);
			}

			// Draws the pattern stroke with the given line pattern and line
			// width
			if(m_drawPaint != null && m_linePattern != null) {

				g2d.setPaint(m_drawPaint);
				// No outline is drawn until setLinePattern has been called, since the pattern
				// starts null.
				g2d.setStroke(new BasicStroke( m_lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, m_linePattern, 0));
				g.drawPolygon(poly);
			}

			if(m_text != null && m_textFont != null) {

				Rectangle2D rect = m_textFont.getStringBounds(m_text, g2d.getFontRenderContext());

				double wf = rect.getWidth();

				// Draws the text centered above the shape
				g.setFont(m_textFont);
				// The text is centred over the shape, with its baseline half a margin above the
				// top.
				g.drawString(m_text, (int) ((x1 + x2 - wf) / 2.), y1 - m / 2);
			}
		}

		public int getIconWidth() {
			return m_width;
		}

		public int getIconHeight() {
			return m_height;
		}
	}

	/**
	 * Interface whose aim is to detect some verification around values made
	 * by the user during its input on this GUI.
	 */
	public static interface InputVerifier {
		
		/**
		 * Restrictions on the final accepted value.
		 * 
		 * @param value
		 * 		The value to be checked
		 * @return
		 * 		True when the value is accepted
		 */
		boolean verify(Object value);

		/**
		 * @return
		 * 		The name on which the restriction is made;
		 * 		used for retrieving the field whose to tell the restrictions
		 */
		String getName();
	}

	/**
	 * Focus listener shared by all input components, reporting value changes
	 * to the listeners.
	 */
	protected ValueListener m_listener = new ValueListener();
}
