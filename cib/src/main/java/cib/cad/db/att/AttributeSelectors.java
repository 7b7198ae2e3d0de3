package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

/**
 * A class that serves as a shell for creating modal dialogs to
 * select attributes. Each public method shows a dialog and returns
 * the name of the selected attribute.
 *
 */
public class AttributeSelectors {
	
	/** The single instance of this class. */
	private static AttributeSelectors s_instance = null;

	/** The associated command line kernel. */
	private Kernel m_krnl;
		
	/** The attribute retrieved from the dialog. */
	private String m_attr = null;
	
	/** The variable that indicates if the current dialog was aborted. */
	private boolean m_aborted = false;
	
	/**
	 * A private constructor to allow for singleton control.
	 */
	private AttributeSelectors(Kernel krnl) {
		
		// Set this instance as the singleton
		if (s_instance == null) {
			// Only the first instance becomes the singleton. The kernel passed at that first
			// creation is the one all later dialogs use.
			s_instance = this;
		}
		
		// Keep track of the command-line kernel
		m_krnl = krnl;				
	}
	
	/**
	 * An accessor for the single instance.
	 * 
	 * @return the single instance
	 */
	public static AttributeSelectors getSelectors(Kernel krnl) {
		// The kernel argument is used only when no instance exists yet. Later calls return the
		// existing selectors and ignore it.
		if (s_instance == null) {
			new AttributeSelectors(krnl);
		}
		return s_instance;
	}
	
	/* ################################################################ *
	 *                         PUBLIC METHOD HOOKS                      *
	 * ################################################################ */
	
	/**
	 * Lets the user select a draw paint using the default prompt.
	 * 
	 * @return the drawing paint
	 * 
	 * @throws CmdAbortedException
	 */
	public String drawPaint() throws CmdAbortedException {
		return drawPaint(
				Messages.getString("db.att.AttributeSelectors.0")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a draw paint using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the drawing paint
	 * 
	 * @throws CmdAbortedException
	 */
	public String drawPaint(String prompt) throws CmdAbortedException {
		// A fresh dialog object is built for each request, so no listener or dialog state carries
		// over between selections.
		SelDrawPaint selDrawPaint = new SelDrawPaint(m_krnl);
		selDrawPaint.setPrompt(prompt);		
		
		return _getAttribute(selDrawPaint);
	}
	
	/**
	 * Lets the user select a fill paint using the default prompt.
	 * 
	 * @return the filling paint
	 * 
	 * @throws CmdAbortedException
	 */
	public String fillPaint() throws CmdAbortedException {
		return fillPaint(
				Messages.getString("db.att.AttributeSelectors.1")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a fill paint using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the filling paint
	 * 
	 * @throws CmdAbortedException
	 */
	public String fillPaint(String prompt) throws CmdAbortedException {
		SelFillPaint selFillPaint = new SelFillPaint(m_krnl);
		selFillPaint.setPrompt(prompt);		
		
		return _getAttribute(selFillPaint);
	}
	
	/**
	 * Lets the user select a font family using the default prompt.
	 * 
	 * @return the font family
	 * 
	 * @throws CmdAbortedException
	 */
	public String fontFamily() throws CmdAbortedException {
		return fontFamily(
				Messages.getString("db.att.AttributeSelectors.2")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a font family using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the font family
	 * 
	 * @throws CmdAbortedException
	 */
	public String fontFamily(String prompt) throws CmdAbortedException {
		SelFontFamily selFontFamily = new SelFontFamily(m_krnl);
		selFontFamily.setPrompt(prompt);		
		
		return _getAttribute(selFontFamily);
	}
	
	/**
	 * Lets the user select a line pattern using the default prompt.
	 * 
	 * @return the line pattern
	 * 
	 * @throws CmdAbortedException
	 */
	public String linePattern() throws CmdAbortedException {
		return linePattern(
				Messages.getString("db.att.AttributeSelectors.3")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a line pattern using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the line pattern
	 * 
	 * @throws CmdAbortedException
	 */
	public String linePattern(String prompt) throws CmdAbortedException {
		SelLinePattern selLinePattern = new SelLinePattern(m_krnl);
		selLinePattern.setPrompt(prompt);		
		
		return _getAttribute(selLinePattern);
	}
	
	/**
	 * Lets the user select a line width using the default prompt.
	 * 
	 * @return the line width
	 * 
	 * @throws CmdAbortedException
	 */
	public String lineWidth() throws CmdAbortedException {
		return lineWidth(
				Messages.getString("db.att.AttributeSelectors.4")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a line width using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the line width
	 * 
	 * @throws CmdAbortedException
	 */
	public String lineWidth(String prompt) throws CmdAbortedException {
		SelLineWidth selLineWidth = new SelLineWidth(m_krnl);
		selLineWidth.setPrompt(prompt);		
		
		return _getAttribute(selLineWidth);
	}
	
	/**
	 * Lets the user select a text size using the default prompt.
	 * 
	 * @return the text size
	 * 
	 * @throws CmdAbortedException
	 */
	public String textSize() throws CmdAbortedException {
		return textSize(
				Messages.getString("db.att.AttributeSelectors.5")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a text size using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the text size
	 * 
	 * @throws CmdAbortedException
	 */
	public String textSize(String prompt) throws CmdAbortedException {
		SelTextSize selTextSize = new SelTextSize(m_krnl);
		selTextSize.setPrompt(prompt);		
		
		return _getAttribute(selTextSize);
	}
	
	/**
	 * Lets the user select a visibility using the default prompt.
	 * 
	 * @return the visibility
	 * 
	 * @throws CmdAbortedException
	 */
	public String visibility() throws CmdAbortedException {
		return visibility(
				Messages.getString("db.att.AttributeSelectors.6")); //$NON-NLS-1$
	}
	
	/**
	 * Lets the user select a visibility using the specified prompt.
	 * 
	 * @param prompt the prompt to show
	 * @return the visibility
	 * 
	 * @throws CmdAbortedException
	 */
	public String visibility(String prompt) throws CmdAbortedException {
		SelVisibility selVisibility = new SelVisibility(m_krnl);
		selVisibility.setPrompt(prompt);		
		
		return _getAttribute(selVisibility);
	}
	
	/**
	 * Returns the filled attribute from the specified SelObject.
	 * 
	 * @param selObj the attribute selection dialog
	 * @return the attribute
	 * @throws CmdAbortedException
	 */
	private String _getAttribute(final SelObject selObj) 
			throws CmdAbortedException {
		
		// Results are passed back through the shared fields m_attr and m_aborted, so only one
		// selection may be in progress at a time.
		selObj.addListener(new SelObject.Listener() {
			
			@Override public void attributeSelected(String attr) {
				m_attr = attr;
				// Clears an abort flag left by an earlier dialog. Without this, a later successful
				// selection would still throw.
				m_aborted = false;
				selObj.dispose();	
			}
			
			@Override public void dialogAborted()  {
				m_aborted = true;
				// m_attr keeps its old value on abort. The exception below keeps that value from
				// being returned.
				selObj.dispose();
			}
			
		});
		
		// Show dialog
		selObj.show();
		// Reading the fields right after show() relies on the dialog being modal, so show()
		// returns only after a callback has run. If it returns with neither callback called, the
		// values from the previous dialog decide the result.
		if (m_aborted) {
			throw new CmdAbortedException();
		}
		
		return m_attr;
	}
	
}
