/*
 * Routes user input to the command in progress. Device text is tokenized into the kernel's
 * argument queue and handed to the current command-line dialog, or returned as a whole line when a
 * command name is awaited, and m_promptingForCommand picks between these two paths. Command
 * threads block in promptForCommand and showCmdLineDialog on the guard of the top _State until
 * input or disposeCmdLineDialog resumes them. An interrupt token saves the kernel arguments,
 * rubber-band listeners, annotation renderers and cursors in the current _State, pushes a fresh
 * one, runs the nested command, then pops it and restores everything.
 */
package cib.cad.view;

import cib.cad.kernel.CancelToken;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineDialogAdapter;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.InputDevice;
import cib.cad.kernel.InterruptToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.NormDigitizeToken;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.WindowToken;
import cib.cad.kernel.interpreter.ArgumentTokenizer;
import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.kernel.interpreter.ParseException;
import cib.cad.kernel.interpreter.TokenMgrError;
import cib.cad.lang.Messages;

import java.awt.Component;
import java.awt.Cursor;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JFrame;

public class InputManager
{
	private final boolean showErrors = false;
	
  /** Creates a new instance of InputManager */
  protected InputManager() { }

  /**
   * Pushes the bottom state so that getCurrentState always finds an entry; the command-line panel
   * becomes the first input device.
   */
  public InputManager(Kernel krnl, CmdLineDialogPanel panel)
  {
    m_krnl = krnl;
    m_cmdLineDialogPanel = panel;
    
    addInputDevice(new CmdLineDialogInputDevice(m_cmdLineDialogPanel));
   
    m_stateStack.push(new _State());
  }

  /**
   * 
   * Adds a new input device to the input manager.
   * 
   * @param device - <code>InputDevice</code> object to be added.
   * 
   * @return - boolean <value>true</value> if this collection changed as result of the call.
   * 
   */
  public boolean addInputDevice(InputDevice device)
  {
  	// Every device reports to the one shared listener, so input from any of them takes the same
  	// path.
  	device.addInputListener(m_inputDeviceListener);
    return m_inputDevices.add(device);
  }

  /**
   * 
   * Removes an input device from the input manager.
   * 
   * @param device - <code>InputDevice</code> object to be removed.
   * 
   * @return - boolean <value>true</value> if this collection changed as result of the call.
   * 
   */
  public boolean removeInputDevice(InputDevice device)
  {
    return m_inputDevices.remove(device);
  }
	
	private InputDevice.Listener 
	m_inputDeviceListener = new InputDevice.Listener()
	{
  	// Synchronized on the listener, so input from different devices is handled one line at a time.
  	public synchronized void gotInput(String str)
    {
      try {
      	// While a dialog waits, the line is split into tokens and queued; while a command name is
      	// awaited, the raw line goes back to promptForCommand.
      	if (!m_promptingForCommand) {
          ArgumentTokenizer tokenizer = m_krnl.getArgumentTokenizer();	
						List<CmdLineToken> tokens = tokenizer.getTokens(str);
					
					// the command argument "PICKNEAR" must be removed
					// for interactive input
					
					int n = tokens.size();
					
					// Removing at i shifts later tokens down, so n and i both step back to check
					// the element now at i; e.g. [A, picknear, B] becomes [A, B], with B checked
					// at index 1.
					for(int i = 0; i < n; i++) {
						CmdLineToken token = tokens.get(i);
						
						if(token instanceof TextToken 
								&& token.toString().equalsIgnoreCase("picknear")) {
							tokens.remove(i);
							n--; i--;
						}
					}
					
        	m_krnl.addArguments(tokens);
					consumeArgsByCmdLineDialog();
        }
        else {
          m_rawInput = str;
          // Wakes the thread suspended in promptForCommand, which then returns m_rawInput.
          InputManager.this.resume();
        }
      }
      catch (IllegalArgumentException e) {
      }
    }
  };
  
  private String m_rawInput = null;
  private boolean m_promptingForCommand = true;
  
  public String promptForCommand(String prompt)
  {
		m_promptingForCommand = true;
    _setCursor(Cursor.DEFAULT_CURSOR);
    
    // Queued arguments answer the prompt without showing the dialog or blocking.
    if (m_krnl.hasArgument())
      return m_krnl.consumeArgument().toString();

  	CmdLineDialog dlg = getCmdLineDialog();
  	
  	dlg.setPrompt(prompt);
  	dlg.enableTextInput();
  	
    m_cmdLineDialogPanel._showGUIlater(dlg, true);
  	// Blocks the calling thread until gotInput stores a line and resumes this level.
  	suspend();
  	
  	return m_rawInput;
  }
  
  public CmdLineDialog getCmdLineDialog()
  {
		// Each call returns a new adapter.
		return new CmdLineDialogAdapter();
  }
  
  public void showCmdLineDialog(CmdLineDialog dlg)
  {	
  	// From here on gotInput sends input down the token path.
  	m_promptingForCommand = false;
  	// Turns wait cursors back to default while the dialog expects input.
  	_replaceCursor(Cursor.WAIT_CURSOR, Cursor.DEFAULT_CURSOR);

  	_State state = getCurrentState();
  	state.m_cmdLineDialog = dlg;
  	
  	// save the original cursors of all UI components
  	
    UserInterface ui = m_krnl.getUserInterface();
    
		// The user interface must be a JFrame; only cursors set explicitly are saved, and
		// _interrupt restores them after a nested command.
		JFrame frame = (JFrame) ui;	
		
		if(frame.isCursorSet())
			state.m_cursors.put(frame, frame.getCursor());
		
		for(Iterator<GeometryPanel> gpit = ui.geometryPanelIterator();
				gpit.hasNext();) {
			Component panel = (Component) gpit.next();
			
			if(panel.isCursorSet())
				state.m_cursors.put(panel, panel.getCursor());
		}
  	
  	// Queued arguments may already finish the dialog: consumeArguments returns true when a resume
  	// happened meanwhile, and then the GUI is neither shown nor waited on.
  	if (!consumeArguments(dlg)) {
      m_cmdLineDialogPanel._showGUIlater(dlg, false);
      
      // Waits until disposeCmdLineDialog resumes this level; the wait cursor then marks the
      // command as busy again.
      suspend();
  		_setCursor(Cursor.WAIT_CURSOR);
      m_cmdLineDialogPanel._disposeGUI();
    }
  	
  	// With the dialog cleared, consumeArgsByCmdLineDialog no longer feeds later tokens to it.
  	state.m_cmdLineDialog = null;
  }
  
  public CmdLineDialog getActiveCmdLineDialogAt(int index)
  {
  	if(index < 0 || index >= m_stateStack.size())
  		throw new IllegalArgumentException();
  	
  	// Index 0 is the top of the stack, the innermost command; e.g. with 3 states, index 0 reads
  	// element 2 and index 2 the bottom state.
  	return m_stateStack.get(m_stateStack.size() - index - 1).m_cmdLineDialog;
  }
  
  private void _setCursor(int cursor_id)
  {
		JFrame frame = (JFrame) m_krnl.getUserInterface();

		UserInterface ui = m_krnl.getUserInterface();
		
		// Cursors are left untouched while drawing is disabled.
		if(!ui.isDrawingEnabled())
			return;
		
		frame.setCursor(Cursor.getPredefinedCursor(cursor_id));		
		
		for(Iterator<GeometryPanel> it =
				ui.geometryPanelIterator(); it.hasNext();) {
			Component panel = (Component) it.next();
			
			panel.setCursor(Cursor.getPredefinedCursor(cursor_id));
		}
  }
  
  private void _replaceCursor(int cursor_id, int replacement_id)
  {
		JFrame frame = (JFrame) m_krnl.getUserInterface();

		UserInterface ui = m_krnl.getUserInterface();
		
		if(!ui.isDrawingEnabled())
			return;
		
		// Only components whose cursor currently has type cursor_id change; the others keep
		// theirs.
		if(frame.getCursor().getType() == cursor_id)
			frame.setCursor(Cursor.getPredefinedCursor(replacement_id));		
		
		for(Iterator<GeometryPanel> it =
				ui.geometryPanelIterator(); it.hasNext();) {
			Component panel = (Component) it.next();
			
			if(panel.getCursor().getType() == cursor_id)
				panel.setCursor(Cursor.getPredefinedCursor(replacement_id));
		}
  }
    
  public void disposeCmdLineDialog()
  {
		// Resumes the thread blocked at the top state, in showCmdLineDialog or promptForCommand.
		resume();
  }
  
  public void consumeArgsByCmdLineDialog()
  {
  	_State state = getCurrentState();
  	CmdLineDialog dlg = state.m_cmdLineDialog;
  	
  	if(dlg != null)
  		consumeArguments(dlg);
  }
  
  @SuppressWarnings("unchecked")
  private synchronized boolean consumeArguments(CmdLineDialog dlg)
  {
  	UserInterface ui = m_krnl.getUserInterface();
  	
  	// Snapshot of the resume count: once a listener resumes the waiting thread, the loop stops and
  	// leaves the remaining arguments queued.
  	int nResumed = m_nResumed;
  	
  	while (m_krnl.hasArgument() && 
  			nResumed == m_nResumed) {  		
      CmdLineToken arg = m_krnl.consumeArgument();
      String interruptArguments = null;
      
      if (arg instanceof MenuItemToken) {
      	MenuItemToken token = (MenuItemToken) arg;
      	
        int index = dlg.getChoiceIndex(token.getText());
        
        // A token the dialog does not accept is still consumed, but arg becomes null so gotToken
        // is skipped.
        if (index == -1)
        	arg = null;
        else {
        	if(dlg.isChoiceEnabled(index)) {
		        for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        	it.next().choiceSelected(index);
        	}
        	else
        		arg = null;
        }
      }
      else if (arg instanceof DigitizeToken) {
      	DigitizeToken token = (DigitizeToken) arg;
      	
      	GeometryPanel gp = null;
      	
      	for(Iterator<GeometryPanel> it = ui.geometryPanelIterator();
      			gp == null && it.hasNext();) {
      		GeometryPanel _gp = it.next();
      		
      		// The panel is matched by its id, which is then tested as a bit flag against the
      		// dialog's mask; e.g. id 2 passes with mask 3 but not with mask 1.
      		if(_gp.getId() == token.getWindow())
      			gp = _gp;
      	}
      	
      	if ((gp.getId() & dlg.digitizeEnabledWinMask()) != 0)
		      for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        it.next().digitized(token.getX(), token.getY(), gp);
      	else
      		arg = null;
      }
      else if (arg instanceof NormDigitizeToken) {
      	NormDigitizeToken token = (NormDigitizeToken) arg;
      	
      	GeometryPanel gp = null;
      	
      	for(Iterator<GeometryPanel> it = ui.geometryPanelIterator();
      			gp == null && it.hasNext();) {
      		GeometryPanel _gp = it.next();
      		
      		if(_gp.getId() == token.getWindow())
      			gp = _gp;
      	}
      	
      	if ((gp.getId() & dlg.digitizeEnabledWinMask()) != 0) {
	      	// The token turns its normalized coordinates into coordinates of the matched panel.
	      	DigitizeToken digToken = token.getDigitizeToken(gp);
		      for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        it.next().digitized(digToken.getX(), digToken.getY(), gp);
      	}
      	else
      		arg = null;
      }
      else if(arg instanceof WindowToken) {
      	WindowToken token = (WindowToken) arg;
        // Acceptance needs one enabled window in the set, yet listeners receive the token's full
        // window set.
        int winMask = token.getWindows() & dlg.digitizeEnabledWinMask();
        
        if(winMask != 0) {
		      for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        it.next().windowSpecified(token.getWindows());
        }
        else
        	arg = null;
      }
      else if(arg instanceof TextToken) {
        if (dlg.textEnabled()) {
        	TextToken token = (TextToken) arg;
		      for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        it.next().textEntered(token.toString());
        }
        else
        	arg = null;
      }      
      else if(arg instanceof CancelToken) {
		      // Cancel is passed on whatever the dialog enables.
		      for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
		        it.next().dialogAborted();
      }
      else if(arg instanceof InterruptToken) {
      	InterruptToken token = (InterruptToken) arg;        	
        for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
          it.next().interruptStarts(token.getText());
        
        // The interrupt text is kept so that the nested command runs only after gotToken.
        interruptArguments = token.getText();
      }
      
      if(arg != null) {
        for (Iterator<CmdLineDialog.Listener> it = dlg.listenerIterator(); it.hasNext();)
          it.next().gotToken(arg);
      }
      
      if(interruptArguments != null) {
				// Runs the nested command, then keeps consuming the outer arguments that
				// _interrupt put back; the recursive call takes its own resume snapshot.
				interruptCommand(TextToken.literalToString(interruptArguments));
				return consumeArguments(dlg);
      }
    }
  	
  	// True means this dialog was resumed while its arguments were consumed.
  	if(nResumed != m_nResumed)
  		return true;
  	else
  		return false;
  }
  
  /**
   * One entry per nesting level of interrupted commands: the guard its thread blocks on, its open
   * dialog, and what interruptCommand saved from the kernel and panels for restoring later.
   */
  class _State
  {
  	private _Guard m_guard = new _Guard();
  	  
    private CmdLineDialog
    m_cmdLineDialog = null;
    
    private List<CmdLineToken>
    m_argList = null;

    private Map<String, CmdLineToken[]>
    m_variableArgMap = null;
    
    private Map<Component, Cursor>
    m_cursors = new HashMap<Component, Cursor>();
    
    private Map<GeometryPanel, 
        Set<GeometryPanel.RubberbandListener>>
    m_rubberBands = new HashMap<GeometryPanel, 
        Set<GeometryPanel.RubberbandListener>>();    
    
    private Map<GeometryPanel, 
        Set<GeometryPanel.AnnotationRenderer>>
    m_annotationRenderers = new HashMap<GeometryPanel, 
        Set<GeometryPanel.AnnotationRenderer>>();
  };
  
	private Set<InputDevice> 
	m_inputDevices = new HashSet<InputDevice>();
	  
	private Kernel 
	m_krnl;
	
	/**
	 * The constructor pushes the bottom entry; interruptCommand pushes one per nesting level and
	 * _interrupt pops it.
	 */
	private Stack<_State> m_stateStack = new Stack<_State>();

	private CmdLineDialogPanel
    m_cmdLineDialogPanel;

  /**
   * Runs a nested command on its own thread when the interrupted command is blocked.
   */
  private class InterruptThread
  extends Thread
  {
    private String m_argList = ""; //$NON-NLS-1$
    
    private InterruptThread(String argList)
    {
      super("CADEMIA command interrupt thread"); //$NON-NLS-1$
      m_argList = argList;
    }
    
    public void run()
    {
      _interrupt(m_argList);
    }
  }
  
  private _State getCurrentState()
  {
  	return m_stateStack.peek();
  }
  
  private void interruptCommand(String args)
  {
  	_State lastState = getCurrentState();
  	
  	// store the current arguments
    
  	lastState.m_argList = m_krnl.getArguments();  	
    lastState.m_variableArgMap = m_krnl.getVariableArguments();
    
    m_krnl.clearArguments();
    
    UserInterface ui = m_krnl.getUserInterface();
    
    // remove and store the current rubberband listeners of all geometry panels
    
    for(Iterator<GeometryPanel> gpit = ui.geometryPanelIterator(); gpit.hasNext();) {
      GeometryPanel drawPanel = gpit.next();
    	
      // rubberband listeners

      Set<GeometryPanel.RubberbandListener> listeners =
        new HashSet<GeometryPanel.RubberbandListener>();

      lastState.m_rubberBands.put(drawPanel, listeners);
          
      for(Iterator<GeometryPanel.RubberbandListener> it = drawPanel.listenerIterator();
      		it.hasNext();) {
      	GeometryPanel.RubberbandListener l = it.next();
      	
        // Each listener is reset, saved and detached through the iterator, so the panel carries
        // none of the outer command's rubber bands during the nested one.
        l.reset();
        
        listeners.add(l);
        it.remove();
      }
      
      // annotation renderers
      
      Set<GeometryPanel.AnnotationRenderer> renderers =
        new HashSet<GeometryPanel.AnnotationRenderer>();
      
      lastState.m_annotationRenderers.put(drawPanel, renderers);
      
      for(Iterator<GeometryPanel.AnnotationRenderer> arit = drawPanel.annotationRendererIterator();
          arit.hasNext();) {
        GeometryPanel.AnnotationRenderer ar = arit.next();
        renderers.add(ar);
        arit.remove();
      }
    }
    
  	m_stateStack.push(new _State());
  	
  	// Nesting depth shown in the prompt prefix, e.g. 1 for the first interrupt.
  	int nInterrupted = m_stateStack.size() - 1;
    
    m_cmdLineDialogPanel.setPromptPrefix
    	(Messages.getString("view.InputManager.13") + nInterrupted + ": ");  	 //$NON-NLS-1$//$NON-NLS-2$
    
    // If the outer command's thread is not waiting, the nested command runs on the calling thread.
    // Otherwise it gets its own thread, so the caller can return and deliver the input that the
    // nested command waits for.
    if(!lastState.m_guard.isSuspended())
    	_interrupt(args);
    else {
    	Thread thread = new InterruptThread(args);
    	thread.start();
    }
  }
  
  private void _interrupt(String args)
  {
    // An interrupt without text asks for the command name first.
    if (args.equals("")) //$NON-NLS-1$
      args = promptForCommand(Messages.getString("view.InputManager.16"));    	      //$NON-NLS-1$
    
    Reader reader = new StringReader(args + ";"); //$NON-NLS-1$

    CmdLineInterpreter interpreter = new CmdLineInterpreter(reader);
  	interpreter.addListener(new CmdLineInterpreter.Listener() {
  		private String m_cmdName = null;
  		private String m_args = ""; //$NON-NLS-1$
  		
			public void parsingCommand(String cmdName) {
				m_cmdName = cmdName;
				m_args = " "; //$NON-NLS-1$
			}
  		public void parsingArgument(String arg) {
  			m_args += arg + " "; //$NON-NLS-1$
  		}
  		public void parsingEndOfCommand() 
  		{
  			m_krnl.doCmd(m_cmdName, m_args); 
  		}
  	});
  	 
    try {
      interpreter.ReInit(reader);
      interpreter.start();
		}
    catch(TokenMgrError e) {
    	// After a parse error the outer command is restored all the same.
    	System.err.println(e);
    }
    catch(ParseException e) {
    	System.err.println(e);
    }

    // Resumes the nested level's guard before it is popped; the outer dialog goes back to the
    // token path.
    disposeCmdLineDialog();
    m_promptingForCommand = false;
    
    m_stateStack.pop();
    
    // From here the state is the outer level; its saved arguments, listeners, renderers and
    // cursors are put back.
    _State state = getCurrentState();
    
    m_krnl.addArguments(state.m_argList);
    m_krnl.putAllVariableArguments(state.m_variableArgMap);

    Set<GeometryPanel> drawPanels = state.m_rubberBands.keySet();
    
    // Now retrieve the rubberband listeners and restore them to their 
    // GeometryPanel:
    
    for (GeometryPanel drawPanel : drawPanels) {
      Set<GeometryPanel.RubberbandListener> listeners = state.m_rubberBands.get(drawPanel);
      
      for (GeometryPanel.RubberbandListener l : listeners)
        drawPanel.addListener(l);
      
      Set<GeometryPanel.AnnotationRenderer> renderers = state.m_annotationRenderers.get(drawPanel);
      
      for (GeometryPanel.AnnotationRenderer ar : renderers)
        drawPanel.addAnnotationRenderer(ar);
    }
    
  	// restore cursors:
  	
  	Set<Component> uiComponents = state.m_cursors.keySet();
  	
  	for(Component uiComponent : uiComponents) {
  		Cursor cursor = state.m_cursors.get(uiComponent);
  		uiComponent.setCursor(cursor);
  	}
  	
		// Listeners of the outer dialog learn that the interrupt has ended, and the dialog is
		// shown again.
		if(state.m_cmdLineDialog != null)
			for (Iterator<CmdLineDialog.Listener> it = state.m_cmdLineDialog.listenerIterator(); it.hasNext();)
				it.next().interruptEnds();
		
    int nInterrupted = m_stateStack.size() - 1;
  	
  	// At depth 0 the prefix is cleared.
  	String prompt = nInterrupted == 0 ? "" :   
  		Messages.getString("view.InputManager.22") + nInterrupted + ": "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  		m_cmdLineDialogPanel.setPromptPrefix(prompt);  		
  		
  	if(state.m_cmdLineDialog != null)
  		m_cmdLineDialogPanel._showGUIlater(state.m_cmdLineDialog, false);
  }
  
  private class _Guard
  {
  	private boolean m_suspended = false;
  	
  	public synchronized void suspend()
  	{
  		// Only one thread may wait per level; a second suspend on the same guard is an internal
  		// error.
  		if(m_suspended)
  			throw new InternalError(
  					Messages.getString("view.InputManager.24")); //$NON-NLS-1$
  		
  		m_suspended = true;
  		
  		// Waits again after spurious wakeups or interrupts, until resume clears the flag.
  		while(m_suspended) {
	  		try {
	  			wait();
	  		}
	  		catch(InterruptedException e) {}
  		}
  	}
  	
  	public synchronized void resume()
  	{
  		m_suspended = false;
  		notifyAll();
  	}
  	
  	public synchronized boolean isSuspended()
  	{
  		return m_suspended;
  	}
  }
  
  private void suspend()
  {
  	_State state = getCurrentState();
  	state.m_guard.suspend();
  }
  
  private int m_nResumed = 0;
      
  private void resume()
  {
  	_State state = getCurrentState();
		m_nResumed++; // counted before the waiting thread wakes, which may at once consume arguments
		
		state.m_guard.resume();
  }
}
