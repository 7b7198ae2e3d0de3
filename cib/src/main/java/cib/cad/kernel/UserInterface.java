package cib.cad.kernel;

import cib.util.geo.Vector2D;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * The user interface of the kernel: it prompts for commands, shows the
 * command line dialogs of the running commands and serves them from the
 * kernel's queued arguments and from the user's input, and shows the drawing
 * on its geometry panels. The kernel calls it from the thread that runs the
 * commands; <code>showCmdLineDialog</code> and <code>promptForCommand</code>
 * block that thread until the input has come.
 */
public interface UserInterface {

    /**
     * Returns the next command line: a queued argument if there is one, else
     * the user's input. Returns null when there will be no more input.
     */
    String promptForCommand(String prompt);

    /** Returns a new, empty dialog for a command to fill and show. */
    CmdLineDialog getCmdLineDialog();

    /**
     * Shows the dialog and returns when it is disposed: the queued arguments
     * are given to its listeners first (menu tokens as choices, text tokens as
     * text, digitize and window tokens, <code>#cancel()</code> as abort,
     * <code>#interrupt(...)</code> runs the commands in it), then the user's input.
     */
    void showCmdLineDialog(CmdLineDialog dlg);

    /** Disposes the dialog shown last; its <code>showCmdLineDialog</code> returns. */
    void disposeCmdLineDialog();

    /** Gives the queued arguments to the dialog being shown, if any. */
    void consumeArgsByCmdLineDialog();

    /**
     * Returns the dialog shown at an interruption level: 0 the innermost (the
     * running interruption), 1 the one it interrupted ... null if none shows there.
     * @throws IllegalArgumentException if there is no such level
     */
    CmdLineDialog getActiveCmdLineDialogAt(int index);

    /** Adds a device whose input is given to the dialogs (or taken as a command line). */
    boolean addInputDevice(InputDevice device);

    /** Returns the panels that show the drawing. */
    Iterator<GeometryPanel> geometryPanelIterator();

    /** Tells whether temporary geometry can be drawn on the panels. */
    boolean isDrawingEnabled();

    /** Brings the views up to date with the drawing. */
    void updateUserInterface();

    /** Repaints the views (after attribute changes). */
    void repaintUserInterface();

    /** Draws a temporary point on every panel. */
    void draw(Point2D p);

    /** Draws a temporary shape on every panel. */
    void draw(Shape s);

    /** Removes a temporary shape from every panel. */
    void undraw(Shape s);

    /** Draws a temporary infinite line through the line's points on every panel. */
    void drawLine(Line2D line);

    /** Draws a temporary vector at a base point on every panel. */
    void drawVector(Vector2D v, Point2D basePoint);
}
