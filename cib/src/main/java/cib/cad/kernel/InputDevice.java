package cib.cad.kernel;

/**
 * A device that allows the user to enter text.
 * The input is delivered to the registered listeners.
 */
public interface InputDevice{
  /** Adds a listener. */
  public boolean addInputListener(Listener l);
  /** Removes a listener. */
  public boolean removeInputListener(Listener l);
  /** 
   * Tells the implementation whether or not the user can provide its input.
   * @param flag if true this inputdevice is active
   */
  public void setEnabled(boolean flag);
  /** Returns true if this InputDevice is active. */
  public boolean isEnabled();
  
  /**
   * Notified about the text that has been put by the user.
   */
  public static interface Listener{
    /**
     * Called once per input; the adapter passes the same string to every registered listener.
     */
    public void gotInput(String input);
  }
}
