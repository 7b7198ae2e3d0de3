package cib.cad.kernel;

import java.util.Iterator;

import javax.swing.JPopupMenu;

/**
 * A class that implements this interface is used to query the user to select 
 * one of several options, to enter text or to digitize points.
 * Depending on the specific usage, these dialogs are rendered differently,
 * e.g. through menus, popup-menus or buttons.
 */
public interface CmdLineDialog{
  /**
   * Sets a unique id/name for the dialog so it can be identified.
   * @param name unique id
   */
  void setUniqueName(String name);
  
  /**
   * Gets the unique id/name for this dialog assigned with <code>setUniqueName()</code>.
   */
  String getUniqueName();
  
  /**
   * Sets the text to appear in header of the dialog.
   * @param prompt prompt text
   */
  void setPrompt(String prompt);
  /**
   * Gets the prompt being displayed in the dialog as set with
   * <code>setPrompt(String prompt)</code>.
   * @return the text making the prompt
   */
  String getPrompt();
  
  /**
   * Sets a text that is used as a tooltip to the prompt. This could
   * include a detailed help message telling the user about the 
   * options of the dialog.
   * @param hints prompt hints
   */
  void setPromptHints(String hints);
  /**
   * Gets the text for the prompt hints.
   * @return prompt hints text
   */
  String getPromptHints();

  /**
   * Declares this dialog as interruptable so other commands
   * can run within this one.
   */
  void setInterruptable();
  
  /**
   * Declares this dialog as interruptable if the parameter is true.
   * @param onOff false if interruptions are to be ignored
   */
  void setInterruptable(boolean onOff);
  
  /**
   * Checks if this dialog may be interrupted by other commands.
   * @return true if interruptable
   */
  boolean isInterruptable();
  
  /**
   * Adds an option. The return value gives the numeric<br>
   * index of this option.
   * @param item the option
   * @return the index of the option
   */
  int addChoice(String item);
  
  /**
   * Gets the numeric index of an item or -1 if not found.
   * @param item the item which index is queried
   * @return item's index or -1
   */
  int getChoiceIndex(String item);
  
  /** Delete all choices. */
  void clearChoices();
  
  /** Gets the number of options in the dialog. */
  int getNumberOfChoices();
  
  /**
   * Equivalent <code>getChoice(int iChoice)</code>.
   * @param iChoice index that holds a choice
   * @return the specified choice
   */
  String getChoiceAt(int iChoice);

  /**
   * Gets the option as collected by
   * <code>addChoice(..)</code> at position <code>iChoice</code>.
   * @param iChoice index that holds a choice
   * @return the specified choice
   */
  String getChoice(int iChoice);

  /**
   * Sets the choice that becomes active when only <return>
   * is entered.
   *
   * @param iChoice - index of the choice that is to become the default
   * @return index of the choice
   */
  int setDefaultChoice(int iChoice);
  
  /** 
   * Gets the index of the choice that is the default.
   * If no choice is declared to be the default -1 is returned.
   * @return the index of the default choice or -1
   */
  int getDefaultChoice();
  
  /**
   * Sets the choice to be 'enabled', that is
   * it will not appear in a disabled state in GUI.
   * @param iChoice index to the enabled option
   */
  void setChoiceEnabled(int iChoice);
  
  /**
   * Sets 'enabled' state of the item at index <code>iChoice</code>.
   * @param iChoice index of the option being enabled/disabled
   * @param flag if true this choice is enabled else disabled
   */
  void setChoiceEnabled(int iChoice, boolean flag);
  
  /**
   * Tests if a choice is enabled.
   * @param iChoice index of the choice to get the state of
   */
  boolean isChoiceEnabled(int iChoice);
  
  /**
   * Sets the specified <code>choice</code> to be
   * checked. A checkbox will appear next to this item if i.e.
   * displayed in a menu.
   * @param iChoice index of the choice to check
   */
  void setChoiceChecked(int iChoice);
  
  /**
   * Sets the state of the item at <code>iChoice</code>
   * to be checked.
   * @param iChoice index of the choice to check
   * @param flag new status of the specified choice
   */
  void setChoiceChecked(int iChoice, boolean flag);
  
  /**
   * Checks if the choice is checked.
   * @param iChoice index of the choice to check for
   */
  boolean isChoiceChecked(int iChoice);

  /**
   * Sets the tool tip for a specified choice.
   * @param iChoice index of the choice that should show the specified tooltip
   */
  void setChoiceHints(int iChoice, String hints);

  /**
   * Returns the tool tip assigned to the specified option 
   * (or null if none was set yet).
   * @param iChoice index of the choice to get the tooltip for
   * @return the hint text if set or null
   */
  String getChoiceHints(int iChoice);
  
  /**
   * Marks a separator after the most recently added choice
   * (e.g. a menu separator if items are displayed in a menu).
   */
  void addSeparator();

  /**
   * Checks if an item was marked with a separator.
   * @param iChoice index of the choice to check if separator was set
   */
  boolean hasSeparatorAt(int iChoice);

  /** Makes the user to be queried for text input. */
  void enableTextInput();
  
  /**
   * Determines if the user is allowed to enter text to be
   * used in the command that is to be executed.
   * @param flag if true a text input is allowed
   */
  void enableTextInput(boolean flag);
  
  /** Returns true if text field is enabled. */
  boolean textEnabled();
  
  /** Sets the text inserted in the dialog as the default text. */
  void setDefaultText(String text);
  
  /** Returns the text to be the default input if not further specified
   * by user.
   * @return default text if set or null
   */
  String getDefaultText();
  
  /**
   * Sets the mask of all windows where the user 
   * can select point locations by digitization.
   * @param winMask digitization window mask
   */
  void enableDigitize(int winMask);
  
  /** 
   * Adds the specified windows to or removes them from the digitization mask.
   * @param winMask window(s) to change the digitization flags
   * @param flag when set specified windows are digitizable, otherwise not
   */
  void enableDigitize(int winMask, boolean flag);
  
  /**
   * Returns the mask of windows in which the user can digitize points.
   * @return mask of digitizing windows or 0 if digitizing is disabled
   */
  int digitizeEnabledWinMask();
  
  /**
   * Adds a listener that is notified about the user's interactions
   * with this dialog.
   * @return true if the listener was added
   */
  boolean addListener(Listener l);
  /**
   * Unregisters a listener added with addListener and returns whether it was removed.
   */
  boolean removeListener(Listener l);
  /**
   * Drops all interaction listeners; context menu listeners are kept by clearContextMenuListeners.
   */
  void clearListeners();
  /**
   * Iterates over the registered interaction listeners; order depends on the implementation.
   */
  Iterator<Listener> listenerIterator();
  
  /**
   * Becomes invoked when a contextmenu is to be displayed. This allows
   * listeners to extend the default popup menu available from a dialog.
   */
  interface ContextMenuListener {
    /**
     * Receives the dialog's default popup menu before it is shown, so items added here appear in
     * that menu.
     */
    public void extendContextMenu(JPopupMenu menu);
  }
  /**
   * Registers a context menu listener and returns true if it was added.
   */
  public boolean addListener(ContextMenuListener l);
  /**
   * Unregisters a context menu listener and returns whether it was removed.
   */
  public boolean removeListener(ContextMenuListener l);
  /**
   * Removes only context menu listeners; interaction listeners stay registered.
   */
  public void clearContextMenuListeners();
  /**
   * Iterates over the registered context menu listeners.
   */
  Iterator<ContextMenuListener> contextMenuListenerIterator();

  /**
   * Receives the user's interactions with a dialog.
   */
  public static class Listener {
    /**
     * Becomes invoked when the prompt processed and tokenized a token.
     */
    public void gotToken(CmdLineToken t) {}
    /**
     * Becomes invoked when one of the options has been selected.
     */
    public void choiceSelected(int iChoice) {}
    /**
     * Becomes invoked once the user has digitized a point on the screen.
     */
    public void digitized(int x, int y, GeometryPanel panel) {}
    /**
     * Becomes invoked after the user has specified a window.
     */
    public void windowSpecified(int winMask) {}
    /**
     * Becomes invoked once the user has entered some valid text into
     * a text input field.
     */
    public void textEntered(String text) {}
    /**
     * Becomes invoked is the user has aborted the dialog.
     */
    public void dialogAborted() {}
    /**
     * Becomes invoked when an interruption starts.
     * The text passed contains the interruption's arguments.
     */
    public void interruptStarts(String argList) {}
    /**
     * Becomes invoked when an interruption ends.
     */
    public void interruptEnds() {}
  }
}
