/*
 * Interactive command that builds a symbol component from paper-unit shapes and texts, driven by
 * nested command-line menus. doCmd places an empty symbol at a construction point and inserts it
 * into the database's component set at once. It then loops over a top menu that calls _addShape or
 * _addText, and each of those appends a part to that same m_comp. Every menu listener writes the
 * picked index or an abort exception into the shared m_input, which the calling loop reads after
 * showCmdLineDialog returns. Undo and redo remove and re-add the same instance, and an abort
 * during doCmd removes it and rethrows.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentSymbol;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.AttributedShapeSerializable;
import cib.util.AttributedText;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Set;

/**
 * m_comp holds the symbol, set once in doCmd and shared by the helpers, undo, redo and toString;
 * m_input holds the last dialog result, which is an Integer index, a CmdAbortedException, or (in
 * _addText) null to end its loop.
 */
public class AddSymbol implements Cmd
{
	// conversion paperunits <-> points
	//
	private final double PT_PER_IN= 72.0;		// points per inch
	private final double IN_PER_M= 39.37;		// inches per meter
	/**
	 * Converts text size from millimetres to points in _addText, so the default 3.5 mm becomes 3.5
	 * × 2.83464 ≈ 9.92 points.
	 */
	private final double PT_PER_MM= 2.83464;	// points per mm

	// data
	//
	private ComponentSymbol m_comp= null;

	// scratch memory for properties, input
	//
	private transient Object m_input= null;

/*
**
*/
public void doCmd(Object context) throws CmdAbortedException
{
	Kernel krnl= (Kernel)context;
	UserInterface ui= krnl.getUserInterface();
	// starigh away create the symbol and add it into the database
	Point2D plp= new Point2D.Double();
	// The symbol's first control point comes from the construction point, and toString later
	// prints it.
	krnl.getConstruction().point2D(plp);
	m_comp= new ComponentSymbol();
	m_comp.setControlPoint(plp,0);
	Database db= krnl.getDatabase();
	Set<Component> cmpSet= db.getComponentSet();
	// Inserted before any input so the parts show while they are drawn; the catch below takes it
	// out again if the user aborts.
	cmpSet.add(m_comp);	// add it to database ...
	try {
		for (;;) {
			CmdLineDialog dlg= ui.getCmdLineDialog();
			dlg.setUniqueName("kernel.cmds.AddSymbol-menu0");
			dlg.setPrompt(Messages.getString("kernel.cmds.AddSymbol.1"));
			dlg.enableTextInput(false);
			dlg.enableDigitize(0);
			// Choice indices follow insertion order and the separator takes no index, so Shape=0
			// (default), Text=1, Image=2 and Done=3, matching the switch below.
			dlg.setDefaultChoice(dlg.addChoice("Shape"));
			dlg.addChoice("Text");
			dlg.addChoice("Image");
			// Image stays greyed out, and its case below does nothing.
			dlg.setChoiceEnabled(2,false);
			dlg.addSeparator();
			dlg.addChoice("Done");
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice)
				{
					// The listener only stores the result and closes the dialog; the loop acts on
					// m_input after showCmdLineDialog returns.
					m_input= new Integer(iChoice);
					ui.disposeCmdLineDialog();
				}
				public void dialogAborted()
				{
					m_input= new CmdAbortedException();
					ui.disposeCmdLineDialog();
				}
			});
			ui.showCmdLineDialog(dlg);
			if (m_input instanceof Integer) {
				int iChoice= ((Integer)m_input).intValue();
				switch (iChoice) {
				case 0: // shape
					_addShape();
					break;
				case 1: // text
					_addText();
					break;
				case 2: // image
					break;
				case 3: // done
					// Prints the summary built by toString, then leaves with the symbol kept in
					// the database.
					System.out.println(this);
					return;		// all done!
				default:
					System.err.println(Messages.getString("kernel.cmds.AddSymbol.6"));
				}
			} else if (m_input instanceof CmdAbortedException) {
				throw (CmdAbortedException)m_input;
			}
		}
	} catch (CmdAbortedException e) {
		// An abort from this menu or from either helper undoes the early insert, so a cancelled
		// command leaves the component set as it was; the exception is rethrown to the caller.
		cmpSet.remove(m_comp);
		throw e;
	}
}

/*
**
*/
public void undoCmd(Object context)
{
	Kernel krnl= (Kernel)context;
	Database db= krnl.getDatabase();
	Set<Component> cmpSet= db.getComponentSet();
	// Removes the same instance that doCmd inserted, and redo puts it back, so both rely on m_comp
	// staying the same object after doCmd.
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
	// True as soon as doCmd has created the symbol.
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
	if (m_comp == null) {
		return super.toString();
	}
	// Reports the position of control point 0, the point set in doCmd.
	Point2D plp= m_comp.getControlPoint(0);
	return Messages.getString("kernel.cmds.AddSymbol.7") + Geo2D.formatCoordinate(plp.getX()) + Messages.getString("kernel.cmds.AddSymbol.8") +
		Geo2D.formatCoordinate(plp.getY()) + Messages.getString("kernel.cmds.AddSymbol.9");
}

/*
** add an attributed shape to the symbol
*/
private void _addShape() throws CmdAbortedException
{
	Kernel krnl= Kernel.getInstance();
	UserInterface ui= krnl.getUserInterface();
	// user interface ...
	BasicStroke stroke= null;
	java.awt.Color drawPaint= null;
	java.awt.Color fillPaint= null;
	boolean done= false;
	// Each menu item toggles its property: picking a set value clears it back to null, and picking
	// an unset one asks for it. The check marks show which are set, and only Done (index 3, after
	// the separator) leaves the loop.
	while (!done) {
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddSymbol-menu1");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddSymbol.11"));
		dlg.enableTextInput(false);
		dlg.enableDigitize(0);
		dlg.addChoice("Line width"); dlg.setChoiceChecked(0,stroke != null);
		dlg.addChoice("Draw color"); dlg.setChoiceChecked(1,drawPaint != null);
		dlg.addChoice("Fill color"); dlg.setChoiceChecked(2,fillPaint != null);
		dlg.addSeparator();
		dlg.addChoice("Done"); dlg.setDefaultChoice(3);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice)
			{
				m_input= new Integer(iChoice);
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				m_input= new CmdAbortedException();
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (m_input instanceof Integer) {
			int iChoice= ((Integer)m_input).intValue();
			switch (iChoice) {
			case 0: // stroke
				// The line width is read as a double with 0.25 given as second argument, then
				// narrowed to float with round caps and joins.
				stroke= (stroke != null) ? null : new BasicStroke((float)krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.16"),0.25),
					BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
				break;
			case 1: // draw color
				drawPaint= (drawPaint != null) ? null : krnl.readColor(Messages.getString("kernel.cmds.AddSymbol.17"));
				break;
			case 2: // fill color
				fillPaint= (fillPaint != null) ? null : krnl.readColor(Messages.getString("kernel.cmds.AddSymbol.18"));
				break;
			case 3: // done
				done= true;
				break;
			default:
				System.err.println(Messages.getString("kernel.cmds.AddSymbol.19"));
			}
		} else if (m_input instanceof CmdAbortedException) {
			throw (CmdAbortedException)m_input;
		}
	}
	// read shape vector chain
	Path2D path= new Path2D.Double();
	// The shape wraps the still-empty path and is registered before any point exists; later steps
	// mutate the same path and store it again at index iShape.
	AttributedShapeSerializable attributedShape= new AttributedShapeSerializable(path,stroke,drawPaint,fillPaint);
	int iShape= m_comp.addPaperUnitsShape(attributedShape);
	// The first point starts the chain with a moveTo, so the path has a current point from here
	// on, which the arc case depends on.
	double x= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.20"));
	double y= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.21"));
	// first point
	path.moveTo(x,y);
	for (;;) {
		// user interface ...
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddSymbol-menu2");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddSymbol.23"));
		dlg.enableTextInput(false);
		dlg.enableDigitize(0);
		dlg.addChoice("Move");
		// Indices are Move=0, Line=1 (default), Arc=2, Close=3 and Done=4, matching the switch.
		dlg.setDefaultChoice(dlg.addChoice("Line"));
		dlg.addChoice("Arc");
		dlg.addChoice("Close");
		dlg.addSeparator();
		dlg.addChoice("Done");	// no automatic close if Done ...!
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice)
			{
				m_input= new Integer(iChoice);
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				m_input= new CmdAbortedException();
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (m_input instanceof Integer) {
			int iChoice= ((Integer)m_input).intValue();
			switch (iChoice) {
			case 0:
				x= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.29"));
				y= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.30"));
				path.moveTo(x,y);
				break;
			case 1:
				x= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.31"));
				y= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.32"));
				path.lineTo(x,y);
				break;
			case 2: {
				double cx= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.33"));
				double cy= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.34"));
				double signedAngle= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.35")); // degrees
				// Never null here, because the chain began with a moveTo before this loop.
				Point2D cur= path.getCurrentPoint();	// after an arc or a close too
				x= cur.getX();
				y= cur.getY();
				// The radius is the distance from the entered center to the current point, so the
				// arc starts exactly where the chain stands.
				double r= Math.sqrt((cx-x)*(cx-x) + (cy-y)*(cy-y));
				// angle from the center to the current point, in degrees
				double startAngle= Math.toDegrees(Math.atan2(y-cy,x-cx));	// starts in x,y
				// Arc2D measures angles with y pointing down, so both angles are negated to sweep
				// in the atan2 sense. Example: current point (10,0), center (0,0), signed angle 90
				// gives r=10 and startAngle=0, and the arc ends at (0,10).
				Arc2D arc= new Arc2D.Double(cx-r,cy-r,r+r,r+r,-startAngle,-signedAngle,Arc2D.OPEN);
				// With connect true, the arc's start joins the path by a zero-length line instead
				// of opening a new subpath.
				path.append(arc,true);	// startPt here is x,y
				break; }
			case 3:
				path.closePath();
				break;
			case 4:	// Done: let's finish it
				// Returns before the store below; the shape already holds every segment from the
				// previous pass.
				return;	// done
			default:
				System.err.println(Messages.getString("kernel.cmds.AddSymbol.36"));
			}
		} else if (m_input instanceof CmdAbortedException) {
			throw (CmdAbortedException)m_input;
		}
		// Stores the mutated shape again after each pass, unknown choices included, so the display
		// refreshed next shows the chain so far.
		m_comp.setPaperUnitsShape(attributedShape,iShape);
		ui.updateUserInterface();	// we need the graphics now ...
	}
}

/*
** dialog to enter a text in the kernel
*/
private void _addText() throws CmdAbortedException
{
	Kernel krnl= Kernel.getInstance();
	UserInterface ui= krnl.getUserInterface();
	// default values
	double x= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.37"));
	// The position is read before the menu; the defaults below are 3.5 mm, black, SansSerif, angle
	// 0 and justification 0.
	double y= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.38"));
	double size= 3.5;
	Color paint= Color.BLACK;
	String fontFamily= "SansSerif";
	double angle= 0.0;
	int justification= 0;
	do {
		// user interface ...
		CmdLineDialog dlg= ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.AddSymbol-menu3");
		dlg.setPrompt(Messages.getString("kernel.cmds.AddSymbol.41"));
		dlg.enableTextInput(false);
		dlg.enableDigitize(0);
		// Each check mark shows whether a property differs from its default; size and angle
		// compare within Geo2D.getEps().
		dlg.addChoice("Size"); dlg.setChoiceChecked(0,size < 3.5 - Geo2D.getEps() || size > 3.5 + Geo2D.getEps());
		dlg.addChoice("Family"); dlg.setChoiceChecked(1,!fontFamily.equalsIgnoreCase("SansSerif"));
		dlg.addChoice("Color"); dlg.setChoiceChecked(2,!paint.equals(Color.BLACK));
		dlg.addSeparator();
		dlg.addChoice("Angle"); dlg.setChoiceChecked(3,angle < -Geo2D.getEps() || angle > Geo2D.getEps());
		dlg.addChoice("Justification"); dlg.setChoiceChecked(4,justification != 0);
		dlg.addSeparator();
		dlg.addChoice("Done"); dlg.setDefaultChoice(5);
		// A textEntered call would store a String, which keeps the loop going, since only Done
		// sets m_input to null.
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice)
			{
				m_input= new Integer(iChoice);
				ui.disposeCmdLineDialog();
			}
			public void textEntered(String text)
			{
				m_input= text;
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted()
			{
				m_input= new CmdAbortedException();
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (m_input instanceof Integer) {
			int iChoice= ((Integer)m_input).intValue();
			switch (iChoice) {
			case 0: // size
				// Size toggles: at the default it asks for a new value and repeats until that
				// value is at least Geo2D.getEps(); otherwise it resets to 3.5.
				if (3.5 - Geo2D.getEps() < size && size < 3.5 + Geo2D.getEps()) {
					do {
						size= krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.49"));
						if (size < Geo2D.getEps()) {
							System.err.println(Messages.getString("kernel.cmds.AddSymbol.50"));
						}
					} while (size < Geo2D.getEps());
				} else {
					size= 3.5;
				}
				break;
			case 1: // font
				fontFamily= fontFamily.equalsIgnoreCase("SansSerif") ? krnl.readFontFamily(Messages.getString("kernel.cmds.AddSymbol.52")) : "SansSerif";
				break;
			case 2: // draw color
				paint= paint.equals(Color.BLACK) ? krnl.readColor(Messages.getString("kernel.cmds.AddSymbol.54")) : Color.BLACK;
				break;
			case 3: // angle
				// The angle is read in degrees and kept in radians, so 90 becomes about 1.5708; a
				// non-zero angle toggles back to 0.
				angle= (-Geo2D.getEps() < angle && angle < Geo2D.getEps()) ?
					Math.toRadians(krnl.readDouble(Messages.getString("kernel.cmds.AddSymbol.55"),0.0)) : 0.0;
				break;
			case 4: // justification
				justification= (justification == 0) ? AddText.textJustificationDialog() : 0;
				break;
			case 5: // done
				// Null ends the do-while; every other outcome leaves m_input non-null and shows
				// the menu again.
				m_input= null;
				break;
			default:
				System.err.println(Messages.getString("kernel.cmds.AddSymbol.56"));
			}
		} else if (m_input instanceof CmdAbortedException) {
			throw (CmdAbortedException)m_input;
		}
	} while (m_input != null);
	// read string
	String text= krnl.readString(Messages.getString("kernel.cmds.AddSymbol.57"));
	// resume
	AttributedString as= new AttributedString(text);
	// Converts millimetres to the point size given to TextAttribute.SIZE, so 3.5 mm gives 9.92124.
	size*= PT_PER_MM;
	as.addAttribute(TextAttribute.SIZE,new Double(size));
	as.addAttribute(TextAttribute.FAMILY,fontFamily);
	// The transform translates to the read position first and then rotates, so the text turns
	// about that position.
	AffineTransform trf= AffineTransform.getTranslateInstance(x,y);
	trf.rotate(angle);
	AttributedText at= new AttributedText(as,trf);
	at.setJustification(justification);
	// Draw and fill share one colour.
	at.setDrawPaint(paint);
	at.setFillPaint(paint);
	m_comp.addPaperUnitsText(at);
	// Redraws so the new text appears before control returns to the top menu.
	ui.updateUserInterface();
}
}
