package cib.cad.kernel;

import cib.cad.lang.Messages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A basic implementation of <code>InputDevice</code> that fires
 * input to all registered listeners.
 */
public class InputDeviceAdapter implements InputDevice{
  /** Stores the registered listeners. */
  protected Set<InputDevice.Listener> m_listeners = new HashSet<InputDevice.Listener>();
  private boolean m_enabled;
  
  /**
   * Creates a new InputDevice adapter.
   * The initial state is enabled.
   */
  public InputDeviceAdapter(){
    // A new device starts enabled, so input can be fired immediately.
    m_enabled = true;
  }
  
  public boolean addInputListener(Listener l){return m_listeners.add(l);}
  public boolean removeInputListener(Listener l){return m_listeners.remove(l);}
  public void setEnabled(boolean flag){
    m_enabled = flag;
  }
  public boolean isEnabled(){return m_enabled;}
  
  public void fireInput(String input) throws IllegalStateException{
    // A disabled device throws instead of silently dropping the input.
    if(!m_enabled)
      throw new IllegalStateException(Messages.getString(
          "kernel.InputDeviceAdapter.0")); //$NON-NLS-1$
    // Each listener gets the input once, in HashSet order.
    Iterator<InputDevice.Listener> it = m_listeners.iterator();
    while(it.hasNext())
      it.next().gotInput(input);
  }
  
  /**
   * Fires the specified input wrapped in an '#interrupt(...)' statement
   * to all listeners.
   */
  public void fireInterruptingInput(String input) throws IllegalStateException{
    if(!m_enabled)
      throw new IllegalStateException(Messages.getString(
          "kernel.InputDeviceAdapter.1")); //$NON-NLS-1$
    // The input goes through InterruptToken, so listeners receive the "#interrupt(...)" text form
    // rather than the plain input.
    String interruptedInput = new InterruptToken(input).toString();
    Iterator<InputDevice.Listener> it = m_listeners.iterator();
    while(it.hasNext())
      it.next().gotInput(interruptedInput);
  }
}
