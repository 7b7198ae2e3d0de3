/*
 * Holds a command line dialog's state in plain fields: an indexed list of choice strings,
 * per-index bit sets for separators, disabled and checked flags, a hint list that may be shorter
 * than the choices, a default choice index, text-input and digitize settings, and two listener
 * sets. The indices handed out by addChoice are positions in m_choices, and every per-index
 * accessor checks them against the current choice count. clearChoices empties the lists and bit
 * sets together but leaves m_defaultChoice as it was. Listeners are only stored and handed out
 * through iterators; this class calls none of them itself.
 */
package cib.cad.kernel;

import cib.cad.lang.Messages;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides functionality needed to implement the <code>CmdLineDialog</code> 
 * interface.<br>
 * A command line dialog basically requests the user to make a choice
 * from some options listed. Optionally further text
 * input can be requested.
 */
public class CmdLineDialogAdapter implements CmdLineDialog{
  private String m_uniqueName = null;
  protected String m_prompt = null;
  protected String m_promptHints = null;
  protected List<String> m_choices = new ArrayList<String>();
  protected BitSet m_separators = new BitSet();
  /**
   * May hold fewer entries than m_choices; getChoiceHints reports null for any index past its end.
   */
  protected List<String> m_choiceHints = new ArrayList<String>();
  /**
   * Stores disabled rather than enabled flags, so a choice with no bit set counts as enabled
   * because a BitSet reads false for unset bits.
   */
  protected BitSet m_disabledChoices = new BitSet();
  protected BitSet m_checkedChoices = new BitSet();
  /**
   * -1 means no choice is the default.
   */
  protected int m_defaultChoice = -1;
  protected boolean m_textEnabled = true;
  protected String m_defaultText = null;
  /**
   * Bit mask of the windows that accept digitizing; 0 disables digitizing.
   */
  protected int m_digWinMask = 0;
  protected boolean m_interruptable = true;
  
  /**
   * Being a HashSet, adding the same listener twice stores it once and the second add returns
   * false.
   */
  private Set<Listener> m_listeners = new HashSet<Listener>();
  private Set<ContextMenuListener> m_ctxtMenuListeners = new HashSet<ContextMenuListener>();
  
  /** 
   * Creates a dialog using the default prompt.
   */
  public CmdLineDialogAdapter() {
    // The default prompt text comes from the message bundle.
    this(Messages.getString("kernel.CmdLineDialogAdapter.0")); //$NON-NLS-1$
  }
  
  /**
   * Creates a dialog using the specified Prompt.
   */
  public CmdLineDialogAdapter(String prompt) {
    m_prompt = prompt;
  }

  // documented in <code>CmdLineDialog</code>.
  public void setUniqueName(String name) {m_uniqueName = name;}
  public String getUniqueName() {return m_uniqueName;}
  public void setPrompt(String prompt){m_prompt = prompt;}
  public String getPrompt(){return m_prompt;}
  public void setPromptHints(String hints){m_promptHints = hints;}
  public String getPromptHints() {return m_promptHints;}

  public void setInterruptable() {m_interruptable = true;}
  public void setInterruptable(boolean onOff) {m_interruptable = onOff;}
  public boolean isInterruptable(){return m_interruptable;}
  /**
   * Duplicate items are allowed; getChoiceIndex then returns the first match, because indexOf
   * searches from the start.
   */
  public int addChoice(String item){
    m_choices.add(item);
    return m_choices.size() - 1;
  }
  public int getChoiceIndex(String item){
    return m_choices.indexOf(item);
  }
  public void clearChoices(){
    m_choices.clear();
    m_separators.clear();
    m_choiceHints.clear();
    m_disabledChoices.clear();
    m_checkedChoices.clear();
  }
  public int getNumberOfChoices(){
    return m_choices.size();
  }
  public String getChoiceAt(int iChoice){
    return getChoice(iChoice);
  }
  public String getChoice(int iChoice){
    checkChoiceIndex(iChoice);
    return m_choices.get(iChoice);
  }
  public int setDefaultChoice(int iChoice){
    checkChoiceIndex(iChoice);
    m_defaultChoice = iChoice;
    return iChoice;
  }
  public int getDefaultChoice(){
    return m_defaultChoice;
  }
  public void setChoiceEnabled(int iChoice){
    checkChoiceIndex(iChoice);
    setChoiceEnabled(iChoice,true);
  }
  public void setChoiceEnabled(int iChoice, boolean on){
    checkChoiceIndex(iChoice);
    m_disabledChoices.set(iChoice, !on);
  }
  public boolean isChoiceEnabled(int iChoice){
    checkChoiceIndex(iChoice);
    return !m_disabledChoices.get(iChoice);
  }
  public void setChoiceChecked(int iChoice){
    checkChoiceIndex(iChoice);
    setChoiceChecked(iChoice,true);
  }
  public void setChoiceChecked(int iChoice,boolean on){
    checkChoiceIndex(iChoice);
    m_checkedChoices.set(iChoice, on);
  }
  public boolean isChoiceChecked(int iChoice){
    checkChoiceIndex(iChoice);
    return m_checkedChoices.get(iChoice);
  }
  public void setChoiceHints(int iChoice, String hints){
    checkChoiceIndex(iChoice);
    // Pads the hint list with nulls up to iChoice. For example, with one hint stored and iChoice
    // 3, nulls go to indices 1 and 2 and the hint is added at 3, so the size becomes 4; an index
    // below the old size is replaced in place.
    int oldSize = m_choiceHints.size();
    for(int i = oldSize; i < iChoice; i++)
      m_choiceHints.add(i,null);
    if(iChoice < oldSize)
      m_choiceHints.set(iChoice,hints);
    else
      m_choiceHints.add(iChoice,hints);
  }
  public String getChoiceHints(int iChoice){
    checkChoiceIndex(iChoice);
    return iChoice < m_choiceHints.size() ?
        m_choiceHints.get(iChoice) :
          null;
  }
  /**
   * Also throws on every index when no choices exist yet.
   */
  private void checkChoiceIndex(int iChoice){
    if(!(iChoice >= 0 && iChoice < m_choices.size()))
      throw new IllegalArgumentException();
  }
  public void addSeparator(){
    // The separator attaches to the last added choice; with no choices the call does nothing.
    int i = m_choices.size() - 1;
    if(i >= 0)
      m_separators.set(i);
  }
  public boolean hasSeparatorAt(int iChoice){
    checkChoiceIndex(iChoice);
    return m_separators.get(iChoice);
  }
  public void enableTextInput(){
    m_textEnabled = true;
  }
  public void enableTextInput(boolean on){
    m_textEnabled = on;
  }
  public boolean textEnabled(){
    return m_textEnabled;
  }
  public void setDefaultText(String text){
    m_defaultText = text;
  }
  public String getDefaultText(){
    return m_defaultText;
  }
  public void enableDigitize(int winMask){
    m_digWinMask = winMask;
  }
  public void enableDigitize(int winMask, boolean on){
    if(on)
      m_digWinMask |= winMask;
    else{
      // Clears only the given bits: a mask of 0111 with winMask 0010 becomes 0101.
      int flippedWinMask = ~winMask;
      m_digWinMask &= flippedWinMask;
    }
  }
  public int digitizeEnabledWinMask(){
    return m_digWinMask;
  }
  public boolean addListener(Listener l){
    return m_listeners.add(l);
  }
  public boolean removeListener(Listener l){
    return m_listeners.remove(l);
  }
  public void clearListeners(){
    m_listeners.clear();
  }
  /**
   * Returns the live set's iterator, so adding or removing listeners during the iteration makes it
   * throw ConcurrentModificationException.
   */
  public Iterator<Listener> listenerIterator(){
    return m_listeners.iterator();
  }
  public boolean addListener(ContextMenuListener l){
    return m_ctxtMenuListeners.add(l);
  }
  public boolean removeListener(ContextMenuListener l){
    return m_ctxtMenuListeners.remove(l);
  }
  public void clearContextMenuListeners(){
    m_ctxtMenuListeners.clear();
  }
  public Iterator<ContextMenuListener> contextMenuListenerIterator(){
    return m_ctxtMenuListeners.iterator();
  }
}
