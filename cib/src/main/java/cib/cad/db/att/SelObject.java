package cib.cad.db.att;

import cib.cad.db.comp.Component;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for command-line pickers of one attribute kind. The user types a name, picks a listed
 * choice or digitizes a component, and listeners receive the attribute's system name. Subclasses
 * supply the name map and the way to read the attribute from a component.
 */
public abstract class SelObject
{
	/**
	 * Kept in a HashSet, so adding a listener twice has no effect and notification order is
	 * unspecified.
	 */
	private Set<Listener> m_listeners = new HashSet<Listener>();
	private String m_prompt = Messages.getString("db.att.SelObject.0"); //$NON-NLS-1$
	protected Kernel m_krnl = null;
	
	public static interface Listener {
		public void attributeSelected(String attr);
		public void dialogAborted();
	}
	
	public SelObject(Kernel krnl)
	{
		m_krnl = krnl;
	}
	
	/**
	 * Set the prompt text for the command line dialog.
	 */
	public void setPrompt(String prompt)
	{
		m_prompt = prompt;
	}
	
	/**
	 * Get the prompt text for the command line dialog.
	 */
	public String getPrompt()
	{
		return m_prompt;
	}
	
	/**
	 * Get the map of localized names for select attributes.
	 */
	protected abstract Map<String,String> locNameMap();
	
	/**
	 * Get the localized default name for select attributes.
	 */
	protected abstract String locDefaultName();
	
	/**
	 * Return true if the argument is an attribute.
	 */
	protected abstract boolean attributeExists(String attr);
	
	/**
	 * Extract the attribute of interest from the argument.
	 */
	protected abstract String extractAttribute(Component c);
	
	/**
	 * -1 means no input yet or aborted; 0 means an attribute was selected.
	 */
	private int m_input = -1;

	/**
	 * Show the command-line dialog. Listeners are notified
	 * when an attribute is selected by name or digitized, or
	 * when the dialog is aborted.
	 */
	public void show()
	{
		final String DEFAULT = "DEFAULT"; //$NON-NLS-1$
		final String SYSTEM_NAME = Messages.getString("db.att.SelObject.2") + ": "; //$NON-NLS-1$ //$NON-NLS-2$
 		
		CmdLineDialog dlg = getUI().getCmdLineDialog();
		m_input = -1; // none
		dlg.setPrompt(m_prompt);
		dlg.setPromptHints(Messages.getString("db.att.SelObject.4")); //$NON-NLS-1$
		dlg.enableTextInput();
		dlg.enableDigitize(-1);
		//
		// ------------------------- sorted choices -------------------
		//
		final Map<String,String> locNameMap = locNameMap();
		// Keys are localized names and values are system names; sorting makes the listed choices
		// alphabetical.
		List<String> locNameList = new ArrayList<String> (locNameMap.keySet());
		Collections.sort(locNameList);
		final String defaultText = locDefaultName();
		// The default choice is added before any other, so it is choice 0; setChoiceHints(0, ...)
		// and choiceSelected rely on that index.
		dlg.setDefaultChoice(dlg.addChoice(defaultText));
		dlg.setChoiceHints(0, SYSTEM_NAME + DEFAULT);
		dlg.setDefaultText(TextToken.stringToLiteral("")); //$NON-NLS-1$
		if(!locNameList.isEmpty())
			dlg.addSeparator();
		for(String locName : locNameList) {
			int iChoice = dlg.addChoice(locName);
			dlg.setChoiceHints(
					iChoice,
					SYSTEM_NAME + locNameMap.get(locName));
		}
		//
		// ---------------------------- listener -----------------------
		//
		dlg.addListener(
				new CmdLineDialog.Listener() {
					
			public void textEntered(String name) {
				// map locale-specific name to system name if necessary
				if(!attributeExists(name)) {
					String locName = name;
					name =
						locName.equals(defaultText) ? DEFAULT :
							locNameMap.get(locName);
				}
				if(SelObject.this.attributeExists(name)) {
					m_input = 0;
					SelObject.this.notifyAttributeSelected(name);
				} else {
					System.err.println(Messages.getString("db.att.SelObject.6")); //$NON-NLS-1$
				}
			}

			public void choiceSelected(int iChoice) {
				m_input = 0;
				String name = iChoice == 0 ? DEFAULT :
					locNameMap.get(dlg.getChoiceAt(iChoice));
				SelObject.this.notifyAttributeSelected(name);
			}

			public void digitized(int x, int y, GeometryPanel gp) {
				// find a component near the digitized point
				Rectangle2D pickBox = new Rectangle2D.Double(x-5, y-5, 10, 10);
				Iterator<Component> it =
					gp.objectIterator(pickBox, true);
				if(it.hasNext()) {
					Component c = it.next();
					String dp = SelObject.this.extractAttribute(c);
					m_input = 0;
					SelObject.this.notifyAttributeSelected(dp);
				} else {
					System.err.println(Messages.getString("db.att.SelObject.7")); //$NON-NLS-1$
				}
			}

			public void dialogAborted() {
				m_input = -1;
				SelObject.this.notifyAborted();
			}
		});
		// show dialog 
		_setCursor(true);
		getUI().showCmdLineDialog(dlg);
		if(m_input != 0 && m_input != -1) {
			// neither selected nor aborted; show again
			show();
		} else {
			_setCursor(false);
		}
	}
	
	/**
	 * Restore graphic panel cursors and dispose the command line dialog.
	 */
	public void dispose()
	{
		_setCursor(false);
		getUI().disposeCmdLineDialog();
	}

	/**
	 * Add a listener. Return true if the listener
	 * was not previously added.
	 */
	public boolean addListener(Listener l)
	{
		return m_listeners.add(l);
	}
	
	  /**
	   * Remove a listener. Return true if the listener
	   * was previously added.
	   */
	public boolean removeListener(Listener l)
	{
		return m_listeners.remove(l);
	}
	  
	/**
	 * Return an iterator for the container of Listener objects.
	 */
	public Iterator<Listener> listenerIterator()
	{
		return m_listeners.iterator();
	}

	/* to show the pick cursor on the geometry panels while selecting */
	protected void _setCursor(boolean on)
	{
		Cursor cursor = on ? Construction.getPickNearCursor() :
			Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		// Each geometry panel must be a java.awt.Component, or the cast throws ClassCastException.
		for(Iterator<GeometryPanel> it = getUI().geometryPanelIterator();  it.hasNext(); )
			((java.awt.Component) (it.next())).setCursor(cursor);
	}
	
	protected void notifyAttributeSelected(String attr)
	{
		for(Iterator<Listener> it = listenerIterator(); it.hasNext(); ) {
			Listener l = it.next();
			l.attributeSelected(attr);
		}
	}
	
	protected void notifyAborted()
	{
		for(Iterator<Listener> it = listenerIterator(); it.hasNext(); ) {
			Listener l = it.next();
			l.dialogAborted();
		}
	}
	
	protected UserInterface getUI()
	{
		return m_krnl.getUserInterface();
	}
}
