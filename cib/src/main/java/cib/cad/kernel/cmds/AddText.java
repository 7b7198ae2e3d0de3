/*
 * Interactive command that places one text component at a point read from the user. doCmd loops
 * over a menu whose listener does one of three things: it stores typed text, flags an abort, or
 * marks angle, justification or scale for reading by setting it to a sentinel (NaN or
 * Integer.MIN_VALUE). After the dialog returns, the marked value is read. Once text exists, doCmd
 * builds the component, adds it to the database's component set and caches a summary for toString.
 * The static textJustificationDialog, also called from AddSymbol, asks for horizontal and then
 * vertical alignment and combines them into one justification code.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Set;

public class AddText implements Cmd
{
	// the component
	//
	private ComponentText2D m_comp= null;
	private String m_toString= null;

	// scratch memory for properties, interface
	//
	private String m_text= null;
	private double m_angle= 0.0;
	private int m_justification= 0;
	private double m_scaleX= 1.0;
	/**
	 * Set by the abort listener and checked after showCmdLineDialog returns.
	 */
	private boolean m_abort= false;
	/**
	 * Shared result slot for _hJust and _vJust, where -1 means no choice was made.
	 */
	private static int s_tjust;

/*
**
*/
public void doCmd(Object context) throws CmdAbortedException
{
	Kernel krnl= (Kernel)context;
	UserInterface ui= krnl.getUserInterface();
	Point2D plp= krnl.readPoint(Messages.getString("kernel.cmds.AddText.0"));
	do {
		// user interface ...
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddText-menu0");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddText.2"));
		dlg.addChoice("Angle");
		dlg.addChoice("Justificaton");
		dlg.addChoice("Scale");
		dlg.setDefaultText(TextToken.stringToLiteral(""));
		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text)
			{
				m_text= text;
				ui.disposeCmdLineDialog();
			}
			public void choiceSelected(int iChoice)
			{
				// Sentinels mark which value to read once the dialog has closed; an index outside
				// 0..2 returns without closing the dialog.
				if (iChoice == 0) {
					m_angle= Double.NaN;
				} else if (iChoice == 1) {
					m_justification= Integer.MIN_VALUE;
				} else if (iChoice == 2) {
					m_scaleX= Double.NaN;
				} else {
					return;
				}
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				m_abort= true;
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		// Each sentinel is replaced by a read value before the next pass; 0.0 and 1.0 are passed
		// as second arguments to the angle and scale reads.
		if (Double.isNaN(m_angle)) {
			m_angle= krnl.getConstruction().angle2D(Messages.getString("kernel.cmds.AddText.6"),0.0);
		} else if (m_justification == Integer.MIN_VALUE) {
			m_justification= AddText.textJustificationDialog();
		} else if (Double.isNaN(m_scaleX)) {
			m_scaleX= krnl.readDouble(Messages.getString("kernel.cmds.AddText.7"),1.0);
		} else if (m_abort) {
			throw new CmdAbortedException();
		}
	} while (m_text == null);
	// resume
	AffineTransform at= AffineTransform.getTranslateInstance(plp.getX(),plp.getY());
	at.rotate(m_angle);
	AttributedString as= new AttributedString(m_text);
	m_comp= new ComponentText2D(as,at);
	m_comp.setJustification(m_justification);
	m_comp.setScaleInTextDirection(m_scaleX);
	// grab database
	Database db= krnl.getDatabase();
	Set<Component> cmpSet= db.getComponentSet();
	cmpSet.add(m_comp);
	// print message of our note, with a ... if it contains line breaks
	String outText= m_text;
	// Only the first line goes into the summary, so a text with the lines "ab" and "cd" is shown
	// as "ab...".
	int posNewLine= m_text.indexOf("\n");
	if (posNewLine != -1) {
		outText= m_text.substring(0,posNewLine) + "...";
	}
	m_toString= Messages.getString("kernel.cmds.AddText.9") + outText + Messages.getString("kernel.cmds.AddText.10") 
		+ Geo2D.formatCoordinate(plp.getX()) + Messages.getString("kernel.cmds.AddText.11") + Geo2D.formatCoordinate(plp.getY()) + Messages.getString("kernel.cmds.AddText.12");
	System.out.println(this);
}

/*
**
*/
public void undoCmd(Object context)
{
	Kernel krnl= (Kernel)context;
	Database db= krnl.getDatabase();
	Set<Component> cmpSet= db.getComponentSet();
	// Undo and redo remove and re-add the instance built by doCmd.
	cmpSet.remove(m_comp);
}

/*
**
*/
public void redoCmd(Object context)
{
	Kernel krnl= (Kernel)context;
	Database db= krnl.getDatabase();
	Set<Component> cmpSet= db.getComponentSet();
	cmpSet.add(m_comp);
}

/*
**
*/
public boolean changesState()
{
	if (m_comp != null) {
		return true;
	} else {
		return false;
	}
}

/*
**
*/
public boolean isUndoable()
{
	return true;
}

/*
**
*/
public String toString()
{
	return (m_toString == null) ? super.toString() : m_toString;
}

/*
**
*/
public ComponentText2D getComponent()
{
	return m_comp;
}

/*
** dialog
*/
public static int textJustificationDialog() throws CmdAbortedException
{
	Kernel krnl= Kernel.getInstance();
	UserInterface ui= krnl.getUserInterface();
	// The codes combine the two choices: left gives 0, 9, 1, 2 for baseline, bottom, center and
	// top, center gives 3, 10, 4, 5, and right gives 6, 11, 7, 8. For example, Center then Top
	// returns 5.
	switch (_hJust(ui)) {
	case 0:	// left
		switch (_vJust(ui)) {
		case 0: return 0;	// baseline
		case 1: return 9;	// bottom
		case 2: return 1;	// center
		default: return 2;	// top
		}
	case 1: // center
		switch (_vJust(ui)) {
		case 0: return 3;	// baseline
		case 1: return 10;	// bottom
		case 2: return 4;	// center
		default: return 5;	// top
		}
	default: // right:
		switch (_vJust(ui)) {
		case 0: return 6;	// baseline
		case 1: return 11;	// bottom
		case 2: return 7;	// center
		default: return 8;	// top
		}
	}
}

/*
**
*/
private static int _hJust(UserInterface ui) throws CmdAbortedException
{
	// Reset before the dialog, so an abort, whose listener leaves the slot untouched, is seen as
	// -1 and becomes CmdAbortedException; any real choice ends the loop on the first pass.
	s_tjust= -1;
	do {
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddText-menu1");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddText.14"));
		dlg.addChoice("Left");
		dlg.addChoice("Center");
		dlg.addChoice("Right");
		dlg.enableTextInput(false);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice)
			{
				s_tjust= iChoice;
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (s_tjust == -1) {
			throw new CmdAbortedException();
		}
	} while (s_tjust == -1);
	return s_tjust;
}

/*
**
*/
private static int _vJust(UserInterface ui) throws CmdAbortedException
{
	// Same scheme as _hJust. The static slot is reset here only after _hJust has already returned
	// its value, so the horizontal choice is not lost.
	s_tjust= -1;
	do {
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddText-menu2");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddText.19"));
		dlg.addChoice("Baseline");
		dlg.addChoice("Bottom");
		dlg.addChoice("Center");
		dlg.addChoice("Top");
		dlg.enableTextInput(false);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice)
			{
				s_tjust= iChoice;
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (s_tjust == -1) {
			throw new CmdAbortedException();
		}
	} while (s_tjust == -1);
	return s_tjust;
}
}
