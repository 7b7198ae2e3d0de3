package cib.cad.kernel;

import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.kernel.interpreter.ParseException;
import cib.cad.kernel.interpreter.TokenInterpreter;
import cib.cad.kernel.interpreter.TokenMgrError;
import cib.util.ExtendedMouseAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

public class MouseStroke 
             extends ExtendedMouseAdapter
             implements MouseWheelListener
/*-----------------------------------------------------------------------------
 *  This class reports mouse button actions as "mouse strokes".
 *  
 *  A mouse stroke is simply a collection of MouseEvent(s), each of which are
 *  reported to this class by mouse listeners in registered components.
 *  
 *  Once the stroke has been reported, it is encoded as a String and used as the
 *  key into the kernel properties to look up the string representation of
 *  the associated command(s), which are argument expanded and passed on to
 *  the listeners.
 *-------------------------------------------------------------------------*/
{
   // - - - - - - - - - - - - - - - - - - - -  Instance Variables

      private Kernel                   m_krnl         = null;
      private Map<JPanel,Graphics>     m_panelToGfx   = new HashMap<JPanel,Graphics>();
   // _stroke: events grouped by line segments
      private List<List<MouseEvent> >  m_stroke       = new ArrayList<List<MouseEvent> >();
      private boolean                  m_disabled     = true;
      private boolean                  m_isStroking   = false;

      
   // - - - - - - - - - - - - - - - - - - - -  Instance Variables

      /**
       *    <!-- m_lastEvent -->Id of the last mouse event received.</!--> */
      private int                      m_lastEvent    = -1;

      /**
       *    <!-- m_listeners -->Listeners notified of mouse strokes.</!--> */
      private Set<MouseStroke.Listener> m_listeners    = new HashSet <MouseStroke.Listener>();

      private GlassPane                m_glassPane =  new GlassPane();


   // - - - - - - - - - - - - - - - - - - - -  Public Methods

     /** Adds the argument as the listener for mouse strokes.
       */
      public boolean addListener(MouseStroke.Listener l)
     /*----------------------------------------------*/
      {
         return m_listeners.add(l);
      }


     /** Removes the argument as a mouse stroke listener.
       */
      public boolean removeListener(MouseStroke.Listener l)
     /*-------------------------------------------------*/
      {
         return m_listeners.remove(l);
      }


     /*---------------------*/
      public MouseStroke(Kernel krnl)
     /*---------------------*/
      {
         super(1);

         m_krnl = krnl;

         //Setup the glass pane
         UserInterface ui  = m_krnl.getUserInterface();
         // The user interface must be a JFrame, or this cast throws ClassCastException.
         JFrame        frame = (JFrame)ui;
         frame.setGlassPane(m_glassPane);
         GlassPaneMouseListener mmil = 
            new GlassPaneMouseListener(m_glassPane, frame.getContentPane());
         m_glassPane.addMouseListener(mmil);
         m_glassPane.addMouseMotionListener(mmil);
         m_glassPane.addMouseWheelListener(mmil);
         
         return;
      }


      public void setEnabled(boolean enable)
     /*----------------------------------*/
      {
         if (enable) _enable();
         else        _disable();
      }


     /** Enables mouse stroking on all geometry panels.
       */
      private void _enable()
     /*----------------------*/
      {
         // Clears earlier registrations first, so enabling twice does not add the listeners twice.
         // The first enable skips this, because m_disabled starts true.
         _disable();

         m_disabled = false;

         UserInterface ui = m_krnl.getUserInterface();

       // Setup glass pane
         JFrame frame = (JFrame)ui;
         frame.setGlassPane(m_glassPane);
      
       // Register as something of a MouseListener
         Iterator<GeometryPanel> it = ui.geometryPanelIterator();
         while (it.hasNext()) {
            GeometryPanel gp = it.next();
            JPanel panel = (JPanel)gp;
            // Removal in _disable matches listeners by identity, so asMouseInputListener must
            // return the same object on each call.
            panel.addMouseListener(      this.asMouseInputListener());
            panel.addMouseMotionListener(this.asMouseInputListener());
            panel.addMouseWheelListener(this);
            Graphics gfx = panel.getGraphics();
            gfx.setColor(panel.getForeground());
            // XOR mode lets a second draw of the same shape restore the background.
            gfx.setXORMode(panel.getBackground());
            m_panelToGfx.put(panel,gfx);
         }

         return;
      }


     /** Disables mouse stroking on all geometry panels.
       */
      private void _disable()
     /*-----------------------*/
      {
         // Repeated calls do nothing after the first until the next enable.
         if (m_disabled) return;
         m_disabled = true; 

         //Hide the glass pane
         _setGlassPaneVisible(false);
         
         UserInterface ui = m_krnl.getUserInterface();

         Iterator<GeometryPanel> it = ui.geometryPanelIterator();
         while (it.hasNext()) {
            JPanel panel = (JPanel)it.next();
            panel.removeMouseListener(     this.asMouseInputListener());
            panel.removeMouseMotionListener(this.asMouseInputListener());
            panel.removeMouseWheelListener(this);
            Graphics gfx = m_panelToGfx.get(panel);
            if (gfx != null) gfx.dispose();
         }

         m_stroke.clear();
         m_panelToGfx.clear();
         
         return;
      }

      
     /* Usual 3-button assignments */
      public static int  LEFT_BUTTON = -1;
      /**
       * LEFT is -1, not 0. Compare against these constants rather than raw numbers.
       */
      public static int MIDDLE_BUTTON = 0;
      public static int  RIGHT_BUTTON = 1;
      
     /* Returned when none of the supported buttons is involved */
      public static int  UNSUPPORTED_BUTTON = 2;
      
      
     /** Looks at the MouseEvent to determine the logical mouse button (left,
       * middle or right) used for the action. Button 1 together with Alt counts
       * as the middle button, together with Meta or Control as the right button.
       */
      public static int getLogicalMouseButton(MouseEvent e)
     /*-------------------------------------------------*/
      {
         int modifiers = e.getModifiers();
       
         // BUTTON2_MASK and BUTTON3_MASK share bits with ALT_MASK and META_MASK. Testing button 1
         // first keeps modified left clicks from being read as those buttons. Alt is checked
         // before Meta/Control, so Alt+Ctrl+button 1 counts as middle.
         if ((modifiers&InputEvent.BUTTON1_MASK) != 0) {
            if (e.isAltDown()) return MIDDLE_BUTTON;
            if (e.isMetaDown() || e.isControlDown()) return RIGHT_BUTTON;
            return LEFT_BUTTON;
         }
       
         if ((modifiers&InputEvent.BUTTON2_MASK) != 0) return MIDDLE_BUTTON;
         if ((modifiers&InputEvent.BUTTON3_MASK) != 0) return  RIGHT_BUTTON;
         
         return UNSUPPORTED_BUTTON;
      }


      @Override
      public void mousePressed(MouseEvent e)
     /*----------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_PRESSED;
         
       // A right button press starts a new stroke.
         if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
            // This must run before the segment is added, because switching stroking on clears
            // m_stroke. A right press made while already stroking skips the clear and starts a
            // further segment.
            _setStroking(true);
            List<MouseEvent> segment = new ArrayList<MouseEvent>();
            segment.add(e);
            m_stroke.add(segment);
            _setGlassPaneVisible(true);
         }
         
         return;
      }


     /** Called when the mouse has been held down for long time.
       */
      @Override
      public void mouseHolding(MouseEvent e)
     /*-------------------------------------*/
      {
         // A hold cancels any stroke in progress before reporting its own key, e.g.
         // "MouseStroke-RH".
         if (_isStroking()) {
            _setStroking(false);
            m_stroke.clear();
            m_panelToGfx.clear();
            _setGlassPaneVisible(false);
         }

         
         String mouseButton = "";
         if        (getLogicalMouseButton(e) == LEFT_BUTTON) {
            mouseButton = "L";
         } else if (getLogicalMouseButton(e) == MIDDLE_BUTTON) {
            mouseButton = "M";
         } else if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
            mouseButton = "R";
         } else {
            return;
         }
         
         List<MouseEvent> segment = new ArrayList<MouseEvent>();
         segment.add(e);
         m_stroke.add(segment);
         String code =  "MouseStroke-" + mouseButton + "H";
         notifyListeners(code);
         _setGlassPaneVisible(false);
         return;
      }
      

      @Override
      public void mouseDragged(MouseEvent e)
     /*----------------------------------*/
      {
         // The previous event id is kept before it is overwritten, so only the first drag right
         // after a press reports a drag stroke such as "MouseStroke-LD". Later drags see
         // MOUSE_DRAGGED and return.
         int lastEvent = m_lastEvent;
         m_lastEvent = MouseEvent.MOUSE_DRAGGED;

       // While stroking, right button drags extend the current segment.
         if (_isStroking()) {
            if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
               if (m_stroke.size() > 0) {
                  List<MouseEvent> segment = m_stroke.get(m_stroke.size()-1);
                  segment.add(e);
                  _setGlassPaneVisible(true);
               }
            }
            return;
         }

       //Stroking has not started, but a drag directly following a press is
       //reported as a drag stroke
         if (lastEvent != MouseEvent.MOUSE_PRESSED) return;
         
         String mouseButton = "";
         if        (getLogicalMouseButton(e) == LEFT_BUTTON) {
            mouseButton = "L";
         } else if (getLogicalMouseButton(e) == MIDDLE_BUTTON) {
            mouseButton = "M";
         } else if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
            mouseButton = "R";
         } else {
            return;
         }
         
         List<MouseEvent> segment = new ArrayList<MouseEvent>();
         segment.add(e);
         m_stroke.add(segment);
         String code =  "MouseStroke-" + mouseButton + "D";
         notifyListeners(code);
         _setGlassPaneVisible(false);
         
         return;
      }


      @Override
      public void mouseReleased(MouseEvent e)
     /*-----------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_RELEASED;

       // We start in a mouse stroking action only when the RIGHT_BUTTON is down
         if (_isStroking()) {
            if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
               if (m_stroke.size() > 0) {
                  List<MouseEvent> segment = m_stroke.get(m_stroke.size()-1);
                  // The release closes the current segment, so its last event is the release
                  // point.
                  segment.add(e);
                  _setGlassPaneVisible(true);
               }
            }
         }
         return;
      }


      @Override
      public void mouseClicked(MouseEvent e)
     /*----------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_CLICKED;

       // While stroking, a LEFT_BUTTON click ends the stroke and reports it.
         if (_isStroking()) {
            // Only a left click ends a stroke. Other clicks while stroking are ignored.
            if (getLogicalMouseButton(e) == LEFT_BUTTON) {
             // Add the click as the last segment; encode() leaves it out
               List<MouseEvent> segment = new ArrayList<MouseEvent>();
               segment.add(e);
               m_stroke.add(segment);
               _setStroking(false);
               String code = encode();
               // Modifiers are appended in the fixed order SHFT, CTRL, ALT, META, so property keys
               // must use that order, e.g. "MouseStroke-30000+SHFT+CTRL".
               if (e.isShiftDown())   code += "+SHFT";
               if (e.isControlDown()) code += "+CTRL";
               if (e.isAltDown())     code += "+ALT";
               if (e.isMetaDown())    code += "+META";
               notifyListeners(code);
               _setGlassPaneVisible(false);
            }
            return;
         }


       // Not stroking: the single/multi click is reported immediately.
         String mouseButton = "";
         if        (getLogicalMouseButton(e) == LEFT_BUTTON) {
            mouseButton = "L";
         } else if (getLogicalMouseButton(e) == MIDDLE_BUTTON) {
            mouseButton = "M";
         } else if (getLogicalMouseButton(e) == RIGHT_BUTTON) {
            mouseButton = "R";
         } else {
            return;
         }
         
       //Reset the stroke
         m_stroke.clear();
         
       //Create the new stroke (this could contain more than one click)
         List<MouseEvent> segment = new ArrayList<MouseEvent>();
         segment.add(e);
         m_stroke.add(segment);

         String event = "MouseStroke-";
         int clickCount = e.getClickCount(); 
         // A count of 0 or 1 gives "LC". A double click gives "L2", a triple click "L3".
         if        (clickCount   == 0 || clickCount == 1) {
            event += (mouseButton + "C");
         } else if (clickCount > 1) {
            event += (mouseButton + clickCount);
         }
         if (e.isShiftDown())   event += "+SHFT";
         if (e.isControlDown()) event += "+CTRL";
         if (e.isAltDown())     event += "+ALT";
         if (e.isMetaDown())    event += "+META";
         notifyListeners(event);

         _setGlassPaneVisible(false);

         return;
      }


      @Override
      public void mouseEntered(MouseEvent e)
     /*----------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_ENTERED;
         return;
      }


      @Override
      public void mouseExited(MouseEvent e)
     /*---------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_EXITED;
         return;
      }


      @Override
      public void mouseMoved(MouseEvent e)
     /*--------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_MOVED;
         return;
      }


      @Override public void mouseWheelMoved(MouseWheelEvent e)
     /*----------------------------------------------------*/
      {
         m_lastEvent = MouseEvent.MOUSE_WHEEL;

       // Wheel moves are not reported in the middle of a stroke.
         if (_isStroking()) return;
         
         // The wheel position is stored so #strokestart0 can refer to it. Direction and amount are
         // not part of the key.
         List<MouseEvent> segment = new ArrayList<MouseEvent>();
         segment.add(e);
         m_stroke.add(segment);
         if (e.isControlDown()) {
            notifyListeners("MouseStroke-MW+CTRL");
         } else {
            notifyListeners("MouseStroke-MW");
         }
         _setGlassPaneVisible(false);

         return;
      }
      

   // - - - - - - - - - - - - - - - - - - - -  Private Methods
   
     /* Switches the stroking mode on or off and sets the frame cursor.
      */
      private void _setStroking(boolean on)
     /*---------------------------------*/
      {
         // The stroke is cleared only on the off-to-on change. Calling this with true while
         // stroking keeps the collected segments.
         if (on && !m_isStroking) { // SET the mode ON
            JFrame frame = (JFrame)m_krnl.getUserInterface();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            m_stroke.clear();
         } else if (!on && m_isStroking) {
            JFrame frame = (JFrame)m_krnl.getUserInterface();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
         
         m_isStroking = on;
         
         return;
      }


     /* Get the state of the mouse stroking action
      */
      private boolean _isStroking()
     /*-------------------------*/
      {
         return m_isStroking;
      }


     /* Expands the stroke arguments of every command in the command line.
      */
      private String expandCommand(String cmd)
     /*-------------------------------------*/
      {
         //Strip interrupt, if present
         boolean isInterrupt = false;
         try {
            // getInterrupt throws IllegalArgumentException for a non-interrupt command, which
            // leaves isInterrupt false. Otherwise the inner command is expanded and wrapped again
            // below.
            cmd = TokenInterpreter.getInterrupt(cmd);
            cmd = TextToken.literalToString(cmd);
            isInterrupt = true;
         } catch(IllegalArgumentException e) {;/* not an interrupt */}
            
       // Find and expand all arguments
         final StringBuffer expCmd = new StringBuffer();
            
         // The trailing ";" terminates the last command for the parser. Output gets a ";" after
         // every command from parsingEndOfCommand.
         CmdLineInterpreter interpreter
            = new CmdLineInterpreter(new StringReader(cmd + ";"));
         interpreter.addListener(new CmdLineInterpreter.Listener() {
            public void parsingCommand(String cmdName){
               expCmd.append(cmdName);
               return;
            }
            public void parsingArgument(String arg) {
               expCmd.append(" " + expandArg(arg));
               return;
            }
            public void parsingEndOfCommand(){//Called at every ";"
               expCmd.append(";");
               return;
            }
         });
         
         try {
            interpreter.start();
         } catch(TokenMgrError e) {
            System.err.println(e);
         } catch(ParseException e) {
            System.err.println(e);
         }

         // After a parse error, whatever was expanded before the error is still returned.
         cmd = new String(expCmd);
         
         if (isInterrupt) {
            InterruptToken interrupt = new InterruptToken(cmd);
            return interrupt.toString();
         }
         return cmd;
         
      }// expandCommand


     // Replaces #strokestartN, #strokeendN and #strokewinN by the start point,
     // end point or window of segment N of the current stroke.
      private String expandArg(String _arg)
     /*---------------------------------*/
      {
         // Matching is case-insensitive. The text after the prefix must be a decimal segment
         // index, or parseInt throws. For example, "#StrokeEnd1" becomes the end point of the
         // second segment.
         String arg = _arg.toLowerCase();

         if (arg.startsWith("#strokestart")) {
            // Get the stroke number
            int iSeg = Integer.parseInt(arg.substring("#strokestart".length()));
            // An index past the last segment leaves the argument unchanged.
            if (iSeg < m_stroke.size() ){
               List<MouseEvent> seg = m_stroke.get(iSeg);
               MouseEvent e = seg.get(0);
               DigitizeToken token
                  = new DigitizeToken(
                     e.getX(), e.getY(),
                     ((GeometryPanel)e.getComponent()).getId()
                  );
               return token.toString();
            }
         } else if (arg.startsWith("#strokeend")) {
            // Get the stroke number
            int iSeg = Integer.parseInt(arg.substring("#strokeend".length()));
            if (iSeg < m_stroke.size() ){
               List<MouseEvent> seg = m_stroke.get(iSeg);
               // The end point is the last event of the segment, usually the release. Coordinates
               // are relative to the panel that received the event.
               MouseEvent e = seg.get(seg.size()-1);
               DigitizeToken token
                  = new DigitizeToken(
                      e.getX(),e.getY(),
                      ((GeometryPanel)e.getComponent()).getId()
                  );
               return token.toString();
            }
         } else if (arg.startsWith("#strokewin")) {
            // Get the stroke number
            int iSeg = Integer.parseInt(arg.substring("#strokewin".length()));
            if (iSeg < m_stroke.size() ){
               List<MouseEvent> seg = m_stroke.get(iSeg);
               // Only the panel id of the last event is used for the window token.
               MouseEvent e = seg.get(seg.size()-1);
               WindowToken token
                  = new WindowToken(((GeometryPanel)e.getComponent()).getId());
               return token.toString();
            }
         }

         // If no conversion, keep arg as given to us
         return _arg;
         
      }// expandArg
      

     /** Notify all Listeners of a stroke that just occured.
       * @param code is a key into the stroke table which gives a command
       */
      private void notifyListeners(String code)
     /*-------------------------------------*/
      {
         // Look up the stroke in our table. If not found only notify the
         // listeners of the stroke but don't bother expanding empty command
         String cmd = m_krnl.getProperty(code);
         // Listeners are called even when no property matches, with cmd and expCmd both null.
         String expCmd = (cmd == null ? null : expandCommand(cmd));
         
         Iterator<MouseStroke.Listener> it = m_listeners.iterator();
         while (it.hasNext()) {
             MouseStroke.Listener l = it.next();
             l.gotMouseStroke(code, cmd, expCmd);
         }

         // The expansion above reads m_stroke, so it must run before this clear. Every report
         // leaves the next stroke starting empty.
         m_stroke.clear();
         m_panelToGfx.clear();
         
         return;
      }


     /** Gives a String key for the stroke.
       */
      private String encode()
     /*-------------------*/
      {
         String code = "MouseStroke-";

         // The last segment holds the click that ended the stroke, so it is
         // left out when there is more than one segment.
         int nSegs = (m_stroke.size() == 1 ? m_stroke.size() : m_stroke.size()-1);
         
         // A stroke is one or more right-button segments followed by the click segment that ended
         // it. With three segments, nSegs is 2, so the key looks like "MouseStroke-30000-01100".
         // Only a single segment is encoded by itself.
         code += encodeSegment(m_stroke.get(0));
         for (int iSeg = 1; iSeg < nSegs; iSeg++)
            code += ('-' + encodeSegment(m_stroke.get(iSeg)));
         
         return code;
      }
      
      
     /** Encodes a stroke as a series of characters where each character
       * represents its relationship to the box.
       */
      private String encodeSegment(List<MouseEvent> seg)
     /*----------------------------------------------*/
      {
         if (seg.isEmpty()) return null;

       // Find the rectangular bounding box of the stroke
         MouseEvent e = seg.get(0);
         Rectangle bounds = new Rectangle(e.getPoint());
         for (int j = 1; j < seg.size(); j++) {
            e = seg.get(j);
            bounds.add(e.getPoint());
         }

       // Divide this rectangle into a 3x3 grid of subrectangles.
         int left   = bounds.x                   + bounds.width /3;
         // The thirds use integer division. With bounds.x 0 and width 90, left is 30 and right is
         // 60.
         int right  = bounds.x               + 2*bounds.width /3;
         int top    = bounds.y                   + bounds.height/3;
         int bottom = bounds.y               + 2*bounds.height/3;
         e = seg.get(0);
         // The field is column (0..2) plus 3 times the row, taken from the first event of the
         // segment. For example, a start right of centre and at the bottom gives 2 + 6 = 8.
         int x = e.getX(), y = e.getY();
         int field; // Just used to generate the code
       // field is the grid cell (0..8, row by row from the top) in which the
       // stroke starts.
         if   (x < left)  field = 0;
         else if (x > right) field = 2;
         else                field = 1;
         if   (y < top)    field += 0;
         else if (y > bottom) field += 6;
         else                field += 3;

       // Now we count crossings of the inner grid lines for each line segment
       // in the given stroke
         int nleft = 0,   niright   = 0;
         int ntop  = 0,   nbottom   = 0;
         MouseEvent e0, e1;
         for (int iEvent = 1; iEvent < seg.size(); iEvent++) {
            e0 = seg.get(iEvent-1);
            e1 = seg.get(iEvent);
            int minx = Math.min(e0.getX(), e1.getX());
            int miny = Math.min(e0.getY(), e1.getY());
            int maxx = Math.max(e0.getX(), e1.getX());
            int maxy = Math.max(e0.getY(), e1.getY());
            // Each step between two events counts at most one vertical-line crossing, and the left
            // line wins when both are crossed. The same holds for the top line in the next test.
            if        (minx < left  && maxx >= left) {
               nleft++;
            } else if (minx < right && maxx >= right) {
               niright++;
            }
            if        (miny < top     && maxy >= top) {
               ntop++;
            } else if (miny < bottom  && maxy >= bottom) {
               nbottom++;
            }
         }

       // Simplify dots and nearly horizontal or vertical strokes
       if        (bounds.width < 3 && bounds.height < 3) { // A sloppy dot
         // Any segment under 3x3 pixels, however it moved, encodes as "00000".
         field = 0;
         nleft = niright = 0; ntop = nbottom = 0;
       } else if (bounds.height == 0 || bounds.getHeight()/bounds.getWidth()<0.2){

         // Checking height == 0 first keeps a flat segment out of the width test below. A height
         // of 15 over a width of 100 (0.15) is treated as horizontal. After this, horizontal and
         // vertical segments share field values 0..2 and differ only in which counts are left.
         field %= 3; //keep only the column
         ntop = nbottom = 0;
         
       } else if (bounds.width == 0 || bounds.getWidth()/bounds.getHeight()<0.2){
       
         // A zero width makes getWidth()/getHeight() finite only when height is nonzero, and that
         // case is caught first; the width == 0 test covers the rest.
         field /= 3; //keep only the row
         nleft = niright = 0;
       
       }

       // Only the first hex digit is kept, so a count of 16 or more ("10", "11", ...) collapses to
       // '1'. Each key character therefore stays a single hex digit. The field is at most 8.
       return new StringBuilder().append(Integer.toHexString(field).charAt(0))
                                 .append(Integer.toHexString(nleft).charAt(0))
                                 .append(Integer.toHexString(niright).charAt(0))
                                 .append(Integer.toHexString(ntop).charAt(0))
                                 .append(Integer.toHexString(nbottom).charAt(0))
                                 .toString();
      }


      private void _setGlassPaneVisible(boolean on)
     /*-----------------------------------------*/
      {
       // Avoid needless repaints when the visibility doesn't change
         if (on == m_glassPane.isVisible()) return;
         
         m_glassPane.setVisible(on);
         
         return;
      }


     // - - - - - - - - - - - - - - - - - - - -  Private Class
      
      private class GlassPane 
                      extends JComponent
       {
         private static final long serialVersionUID = 1L;


         @Override
         protected synchronized void paintComponent(Graphics _g)
        /*---------------------------------------------------*/
         {
            Graphics2D g  = (Graphics2D)_g;
            super.paintComponent(g);
            g.setColor(Color.RED);
            // Drawing is not limited to the clip given with this paint call.
            g.setClip(null);

          // Visually roughen the stroke by just filling rectangles at all
          // our mouse locations
            for (int iSeg = 0; iSeg < m_stroke.size(); iSeg++) {
               List<MouseEvent> seg = m_stroke.get(iSeg);
               for (int iEvent = 0; iEvent < seg.size(); iEvent++) {
                  MouseEvent e = seg.get(iEvent);
                  
                //Convert mouse point from this component back to the glass pane:
                  Point glassPanePoint = SwingUtilities.convertPoint(
                                   e.getComponent() // Relative to this component
                                  ,e.getPoint()     // The point
                                  ,this             // to pretent as this component
                               );

                  // Each event is drawn as a 2x2 square at its position converted from its source
                  // panel to glass pane coordinates.
                  g.fillRect(glassPanePoint.x, glassPanePoint.y, 2, 2);
                  this.repaint(glassPanePoint.x, glassPanePoint.y, 2, 2);
               }
            }

            return;
         }

      } // class GlassPane



      /**
       * While the glass pane is visible it receives the mouse events. This forwards them to the
       * deepest component under the same point, so the geometry panels keep feeding the stroke. A
       * drag is sent to whatever lies under the current point, not to the component where it
       * started.
       */
      private static class GlassPaneMouseListener
                              implements MouseInputListener
                                        ,MouseWheelListener
     /*--------------------------------------------------*/
      {
         private Component m_glassPane;
         private Container m_contentPane;

      
         private static class _MouseEvent extends MouseEvent {
            private static final long serialVersionUID = 1L;
            private int m_modifiers = 0;
            
            private _MouseEvent(Component  source
                               ,int        id
                               ,long       when
                               ,int        modifiers
                               ,int        x
                               ,int        y
                               ,int        clickCount
                               ,boolean    popupTrigger
                               ) {
               super(source,id,when,modifiers,x,y,clickCount,popupTrigger);
               m_modifiers = modifiers;
            }
            
          /** Return the modifiers given at construction.
            */
            public int getModifiers() {
               // Returns exactly the modifiers given at construction, so getLogicalMouseButton
               // sees the same button and modifier bits the glass pane received.
               return m_modifiers;
            }
            
         } // class _MouseEvent


         public GlassPaneMouseListener(Component glassPane
                                      ,Container contentPane
                                      )
        /*-------------------------------------------------*/
         {
            m_glassPane   = glassPane;
            m_contentPane = contentPane;
         }

      
         @Override
         public void mouseClicked(MouseEvent e)
        /*----------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mouseEntered(MouseEvent e)
        /*----------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mouseExited(MouseEvent e)
        /*---------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mousePressed(MouseEvent e)
        /*----------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mouseReleased(MouseEvent e)
        /*-----------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mouseDragged(MouseEvent e)
        /*----------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

      
         @Override
         public void mouseMoved(MouseEvent e)
        /*--------------------------------*/
         {
            _redispatchMouseEvent(e);
         }

         @Override
         public void mouseWheelMoved(MouseWheelEvent e) {
            _redispatchMouseWheelEvent(e);
         }

         private void _redispatchMouseEvent(MouseEvent e)
        /*---------------------------------------------*/
         {
            Point containerPoint = SwingUtilities.convertPoint(
                             m_glassPane         // relative to glassPane
                            ,e.getPoint()        // the point
                            ,m_contentPane       // to make it as it was on this
                         );

            Component component1 = SwingUtilities.getDeepestComponentAt(
                             m_contentPane    //under this component
                            ,containerPoint.x // at this point
                            ,containerPoint.y //
                         );
            
            // Events over no component of the content pane are dropped.
            if (component1 != null) {
               Point componentPoint = SwingUtilities.convertPoint(
                                m_glassPane        // relative to
                               ,e.getPoint()       // point 
                               ,component1         // to make it as if it were on this
                            );

               component1.dispatchEvent(
                  new _MouseEvent(component1,e.getID(),e.getWhen(),e.getModifiers(),
                                 componentPoint.x,componentPoint.y,
                                 e.getClickCount(),e.isPopupTrigger())
               );

            }

            return;
         }


         private void _redispatchMouseWheelEvent(MouseWheelEvent e)
        /*---------------------------------------------*/
         {
            Point containerPoint = SwingUtilities.convertPoint(
                             m_glassPane         // relative to glassPane
                            ,e.getPoint()        // the point
                            ,m_contentPane       // to make it as it was on this
                         );

            Component component1 = SwingUtilities.getDeepestComponentAt(
                             m_contentPane    //under this component
                            ,containerPoint.x // at this point
                            ,containerPoint.y //
                         );

            if (component1 != null) {
               Point componentPoint = SwingUtilities.convertPoint(
                  m_glassPane        // relative to
                  ,e.getPoint()       // point
                  ,component1         // to make it as if it were on this
               );

               // Scroll type, amount and rotation are copied unchanged; only the source and point
               // change.
               component1.dispatchEvent(new MouseWheelEvent(component1,e.getID(),e.getWhen(),e.getModifiers(),
                                 componentPoint.x,componentPoint.y,
                                 e.getClickCount(),e.isPopupTrigger(),
                                 e.getScrollType(), e.getScrollAmount(), e.getWheelRotation()));

            }

            return;
         }



      } // class GlassPaneMouseListener


      /**
       * The listener interface for receiving mouse stroke events.
       */
      public interface Listener {

         /**
          * @param stroke is the encoded mouse stroke
          * @param cmd is the result of the look up
          * @param expCmd is the expanded looked up command line
          */
         public void gotMouseStroke(String stroke, String cmd, String expCmd);

      }
      
}
