package cib.cad.kernel.constr;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.util.ArcAngleRubberBand;
import cib.cad.kernel.cmds.util.ArcBy3PointsRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/** An object constructor supporting the construction of 2D arcs.
 *  This class allows the creation of an object (an {@link Arc2D arc})
 *  incrementally (by picking an existing arc, from a circle and angles,
 *  or by points on the circumference). When a new object is created, the
 *  registered listeners are notified.
 *  @see Arc2D
 *  @see ArcBy3PointsRubberBand
 *  @see ArcAngleRubberBand
 *  @see ConCircle2D
 *  @see ConPoint2D
 */
public class ConArc2D extends ConObject {
	
	/** A listener to construction event.
	 *  Classes implementing this interface must be registered as listeners
	 *  of this constructor.
	 */
	public static interface Listener extends ConObject.Listener {
		/** Invoked when the construction of an arc is completed.
		 *  This is when the object is actually created.
		 *  @param arc the new object
		 */
		public void arcConstructed(Shape arc);
	}
	
	/** This is a helper class that is equivalent to implementing the interface {@link Listener}
	 *  but does not force the user to implement all the methods.
	 *  @see Listener
	 */
	public static class Adapter implements Listener {
		@Override public void dialogAborted() { }
		@Override public void arcConstructed(Shape arc) { }
		}
	
	/** The arc used as default data when showing the dialog to the user. */
	private Arc2D m_defArc = null;
	
	/** Creates ConArc2D objects.
	 *  @param krnl the kernel controlling the construction
	 */
	public ConArc2D(Kernel krnl) {
		super(krnl);
		_init();
		}
	
	protected ConArc2D(final ConObject con) {
		super(con);
		_init();
		}
	
	private void _init() {		
		setPrompt(Messages.getString("kernel.constr.ConArc2D.0"));
	}
	
	/**
	 * Sets an arc to use as default data when showing the GUI dialog.
	 * @param arc the new default arc
	 */
	 public void setDefault(final Arc2D arc) { m_defArc = arc==null?null:(Arc2D)arc.clone(); }
	 
	/**
	 * The current default arc.
	 * @see #setDefault(Arc2D)
	 */ 
	 public Arc2D getDefault() { return m_defArc==null?null:(Arc2D)m_defArc.clone(); }
	
		@Override
		public void show() {
			showConArcDialog();		
		}
		
		@Override
		public void dispose() {
			// Resets the pick cursor as well, since dispose can come while an arc pick is in
			// progress.
			_setPickCursor(false);
			_getUI().disposeCmdLineDialog();
		}
		
	/** Sets the kind of cursor to use when digitizing points.
	 *  @param on <code>true</code> to use the digitize cursor;
	 *  <code>false</code> to restore the standard cursor
	 */
	@Override
	public void setDigitizeCursor(final boolean on) {
		ConPoint2D conPoint = new ConPoint2D(m_krnl);
		conPoint.setDigitizeCursor(on);
	}
		
	/** The last input received from a dialog.
	 *  @see #showConArcDialog()
	 */
	private transient Object m_input = null;
	
	/** Shows up a dialog to the user.
	 *  This dialog is used to select the type of construction for an arc.
	 */
	private void showConArcDialog() {
			// Only a failed pick or an unknown choice repeats this loop. Every other path returns
			// or breaks out.
			menu0: //dialog loop
			while(true) {
		//main menu: choose the construction type
				CmdLineDialog dlg = _getUI().getCmdLineDialog();
				dlg.setUniqueName("kernel.constr.ConArc2D-menu0");
				// This point constructor only drives the digitize cursor and the
				// relative-coordinates aid. Both are switched off during interrupts and after the
				// dialog closes.
				final ConPoint2D conPoint = new ConPoint2D(m_krnl);
				conPoint.setFilter(m_filter);
				dlg.setPrompt(getPrompt()+(
						ConPoint2D.getRelCoordFlag()? Messages.getString("kernel.constr.ConArc2D.2"):""));
				dlg.enableTextInput(true);
				// The default text is the centre of the default arc.
				if(m_defArc != null) //has default data?
					dlg.setDefaultText(Geo2D.formatCoordinate(m_defArc.getCenterX())+ " "+
									   Geo2D.formatCoordinate(m_defArc.getCenterY()));
				dlg.enableDigitize(-1); //any geometry
				dlg.addChoice("Pick");
				dlg.addChoice("Circle and angles");
				// The switch below relies on these indices: Pick 0, Circle and angles 1,
				// Circumference 2.
				dlg.setChoiceChecked(1,true);
				dlg.addChoice("Circumference");
	
				dlg.addListener(new CmdLineDialog.Listener() {
					public void choiceSelected(int iChoice) {
								m_input = new Integer(iChoice);
								_getUI().disposeCmdLineDialog();
							 }
					public void dialogAborted() {
								m_input = new CmdAbortedException();
								_getUI().disposeCmdLineDialog();
							 }
					public void digitized(int x, int y, GeometryPanel gp) {
								m_input = new DigitizeToken(x,y,gp.getId());
								_getUI().disposeCmdLineDialog();
					 		 	}
					public void textEntered(String text) {
								m_input = new TextToken(text);
								_getUI().disposeCmdLineDialog();
							 }
					public void interruptStarts(String argList) {
					 			conPoint.setDigitizeCursor(false);//restore standard cursor
					 			conPoint.showRelativeCoordinatesAid(false);//restore absolute cursor input
					 		 }
					public void interruptEnds() {
								conPoint.setDigitizeCursor(true);
								conPoint.showRelativeCoordinatesAid(true);
							 }
					});
				conPoint.setDigitizeCursor(true);
				conPoint.showRelativeCoordinatesAid(true);//relative coordinates usage

				_getUI().showCmdLineDialog(dlg);
				conPoint.setDigitizeCursor(false);//restore standard cursor
				conPoint.showRelativeCoordinatesAid(false);//restore absolute cursor input
					if(m_input instanceof Integer) {
						int iChoice = ((Integer)m_input).intValue();				
						switch(iChoice) {
							case 0://Pick a valid Arc from drawing
								if(showPickArcDialog()) return;
								break; // continue loop
							case 1://Circle+Angles
								showCircleAngleDialog();
								return;
							case 2://Circumference Arc 
								showCircumferenceDialog();
								break menu0;
							default: System.err.println(Messages.getString("kernel.constr.ConArc2D.8")); //$NON-NLS-1$
						} // switch
					} // end if choice
					else if(m_input instanceof CmdAbortedException) {
						notifyAborted();
						break menu0;
					}
					else if(m_input instanceof DigitizeToken) {
						// A digitized point or typed text is pushed back, so the circle
						// construction reads it as its first input.
						m_krnl.pushBackArguments(new CmdLineToken[] {(DigitizeToken)m_input});
						showCircleAngleDialog();
						return;
					} else if(m_input instanceof TextToken) {
						m_krnl.pushBackArguments(new CmdLineToken[] {(TextToken)m_input});
						showCircleAngleDialog();
						return;
					}
			} // menu0 loop
		}
	
		/** Lets the user pick an existing arc in a view.
		 * @return <code>true</code> if the construction is finished (arc constructed or aborted)
		 */
		private boolean showPickArcDialog() {
			// Returns true when aborted or when an arc was reported. False keeps the main menu
			// open.
			CmdLineDialog dlg = _getUI().getCmdLineDialog();
			dlg.setUniqueName("kernel.constr.ConArc2D-menu1");
			dlg.setPrompt(getPrompt()+Messages.getString("kernel.constr.ConArc2D.10")); //$NON-NLS-1$
			dlg.enableDigitize(-1); //any geometry
			dlg.addListener(new CmdLineDialog.Listener() {
				public void dialogAborted() {
							m_input = new CmdAbortedException();
							_getUI().disposeCmdLineDialog();
						 }
				public void digitized(int x, int y, GeometryPanel gp) {
							m_input = new DigitizeObject(gp,x,y);
							_getUI().disposeCmdLineDialog();
				 		 	}
				});
				
			_setPickCursor(true);
			_getUI().showCmdLineDialog(dlg);
			_setPickCursor(false);
			
			if(m_input instanceof CmdAbortedException) {
				notifyAborted();
				return true;
			}
			if(m_input instanceof DigitizeObject) {
				final DigitizeObject dig = (DigitizeObject)m_input;
				// A 10 by 10 pixel box centred on the click, in view coordinates.
				final Rectangle2D pickBox = new Rectangle2D.Double(dig.getX()-5,dig.getY()-5,10,10);
				final GeometryPanel gp = dig.getGeometryPanel();
				final double[] crds = new double[8];
				Iterator<Component> it = gp.objectIterator(pickBox,true);
				// search loop, until no more objects
				while(it.hasNext()) {
					Component o = it.next();
					if(_accepts(o,-1,-1)) {
						GeometryPanel.SegmentIterator git = gp.intersectionSegmentIterator(o,pickBox);
						while(git.hasNext()) //look for the first arc segment of the object
							if(git.next(crds) == CtrlSegments.ARC) {//arc segment
 								final java.awt.geom.Point2D sp = new java.awt.geom.Point2D.Double(crds[0],crds[1]);
 								final java.awt.geom.Point2D ap = new java.awt.geom.Point2D.Double(crds[2],crds[3]); //apex
 								final java.awt.geom.Point2D ep = new java.awt.geom.Point2D.Double(crds[4],crds[5]); //end
 								Shape shape = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
 								// Collinear points yield no arc, so a line from start to end is
 								// reported instead, and listeners may receive a Line2D.
 								if (shape == null) { // Collinear 3 points? It is line2D then ...
 									shape = new Line2D.Double(sp,ep);
 								}
 								notifyArcConstructed(shape);
								return true;
								}
						}
					} //continue with next object				
				System.err.println(Messages.getString("kernel.constr.ConArc2D.11")); //$NON-NLS-1$
				return false;		
			}
			return false;		
		}
	
	/** Shows up the <i>Circle+Angles</i> construction dialog.
	 */
	private void showCircleAngleDialog() {
			// The circle comes from a nested circle constructor with the same prompt and filter. A
			// default arc supplies its frame as the default circle.
			ConCircle2D conCircle = new ConCircle2D(m_krnl);
			final java.awt.geom.Ellipse2D circle = new java.awt.geom.Ellipse2D.Double();
			// An x of NaN marks that no point on the circumference was given.
			final java.awt.geom.Point2D pntOnCircumference = new java.awt.geom.Point2D.Double(Double.NaN,0);
			conCircle.setPrompt(getPrompt());
			conCircle.setFilter(m_filter); // use same filter ...
			if(m_defArc != null) { //has default data?
				Ellipse2D defCircle = new Ellipse2D.Double();
				defCircle.setFrame(m_defArc.getFrame()); //Circle may set a default based on an Arc!
				conCircle.setDefault(defCircle);
				}
			conCircle.addListener(new ConCircle2D.Listener() {
					@Override public void circleConstructed(final java.awt.geom.Ellipse2D c) {
												circle.setFrame(c.getFrame()); //just need that shape for convenience,not the type
												m_input = c;
												conCircle.dispose();
												}
					@Override public void dialogAborted() {
						m_input = new CmdAbortedException();
						conCircle.dispose();
						}
					@Override public void pointOnCircumferenceConstructed(final java.awt.geom.Point2D pnt) {
						pntOnCircumference.setLocation(pnt);
						}
				});
			// The intermediate circle is not drawn; only the finished arc is.
			conCircle.setDrawEnabled(false);
			conCircle.show();//shows up dialog
		if(m_input instanceof CmdAbortedException) {
			notifyAborted();
			return;
		}//end if operation aborted
		//here a circle had been created and stored into circle variable
		if(Geo2D.isNull(circle)) { // zero-size circle?
			Arc2D arc = new Arc2D.Double();
			arc.setArc(circle.getCenterX(),circle.getCenterY(),
					   circle.getWidth(),circle.getHeight(),0,0,Arc2D.OPEN);
			notifyArcConstructed(arc);
			return; //degenerate arc for zero-size circles
			}
			
		final java.awt.geom.Point2D ctr =
			new java.awt.geom.Point2D.Double(circle.getCenterX(),circle.getCenterY());
		// The radius is half the width, so the circle is taken as round.
		final double rad = .5*circle.getWidth();
		double startAngle=0,sweepAngle=360;
		if(m_defArc != null) {// existing arc? then use default values
			startAngle=-m_defArc.getAngleStart();
			sweepAngle=-m_defArc.getAngleExtent();
			}
		boolean confirmAngle = false;
		ArcAngleRubberBand rb = null;
		try {
		rb = new ArcAngleRubberBand(m_krnl,ctr,rad);
		// A point given with the circle fixes the start angle as its direction from the centre,
		// and the start-angle dialog is skipped.
		if(!Double.isNaN(pntOnCircumference.getX())) { //point on circumference given?
			double dx = pntOnCircumference.getX()-ctr.getX();
			double dy = pntOnCircumference.getY()-ctr.getY();
			startAngle = Math.atan2(dy,dx);//center->point angle
		} else {// otherwise ask for the start angle
			CmdLineDialog dlg = _getUI().getCmdLineDialog();
			dlg.setUniqueName("kernel.constr.ConArc2D-menu2");			
			//symbolic pointer to access ConPoint from anywhere within the listener
			final ConPoint2D conPoint = new ConPoint2D(m_krnl);
			conPoint.setFilter(m_filter);
			dlg.setPrompt(getPrompt()+Messages.getString("kernel.constr.ConArc2D.13")); //$NON-NLS-1$
			dlg.enableTextInput(true);
			dlg.setDefaultText(Geo2D.formatDegrees(startAngle));
			dlg.enableDigitize(-1); //any geometry
			//candidates
			dlg.addChoice("Start angle");
			dlg.addChoice("Radial point");
			dlg.setChoiceChecked(1,true);
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice) {
							m_input = new Integer(iChoice);
							_getUI().disposeCmdLineDialog();
						 }
				public void dialogAborted() {
							m_input = new CmdAbortedException();
							_getUI().disposeCmdLineDialog();
						 }
				public void digitized(int x, int y, GeometryPanel gp) {
							m_input = new DigitizeToken(x,y,gp.getId());
							_getUI().disposeCmdLineDialog();
				 		 	}
				public void textEntered(String text) {
							m_input = new TextToken(text);
							_getUI().disposeCmdLineDialog();
						 }
				public void interruptStarts(String argList) {
				 			conPoint.setDigitizeCursor(false);
				 		 }
				public void interruptEnds() { conPoint.setDigitizeCursor(true); }
				});
			conPoint.setDigitizeCursor(true);
			_getUI().showCmdLineDialog(dlg);
			conPoint.setDigitizeCursor(false);
			try {
				if(m_input instanceof Integer) {
					int iChoice = ((Integer)m_input).intValue();				
					switch(iChoice) {
						case 0://angle typed in
							startAngle = Construction.getConstruction(m_krnl).angle2D(Messages.getString("kernel.constr.ConArc2D.16"),Double.NaN,m_filter); //$NON-NLS-1$
							break;
						case 1://Digitized point
							java.awt.geom.Point2D pnt = new java.awt.geom.Point2D.Double();
						// With relative coordinates on, the centre becomes the origin for the
						// entered point.
						if(ConPoint2D.getRelCoordFlag()) //cursor relative coordinates enabled?
							ConPoint2D.setRelCoord(ctr);
						Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConArc2D.17"),pnt,null,m_filter); //$NON-NLS-1$
						// atan2 gives the direction from the centre in radians, so a point
						// straight above the centre gives pi/2.
						startAngle = Math.atan2(pnt.getY()-ctr.getY(),pnt.getX()-ctr.getX());
						break;
						default: System.err.println(Messages.getString("kernel.constr.ConArc2D.18")); //$NON-NLS-1$
					}
				} // end if
				else if(m_input instanceof CmdAbortedException) {
					notifyAborted();
					rb.close();
					return; // !
				}
				else if(m_input instanceof DigitizeToken) {
					m_krnl.pushBackArguments(new CmdLineToken[] {(DigitizeToken)m_input});
					java.awt.geom.Point2D pnt = new java.awt.geom.Point2D.Double();
					if(ConPoint2D.getRelCoordFlag()) //cursor relative coordinates enabled?
						ConPoint2D.setRelCoord(ctr);
					Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConArc2D.19"),pnt,null,m_filter); //$NON-NLS-1$
					startAngle = Math.atan2(pnt.getY()-ctr.getY(),pnt.getX()-ctr.getX());
				} else if(m_input instanceof TextToken) {
						m_krnl.pushBackArguments(new CmdLineToken[] {(TextToken)m_input});
						startAngle = Construction.getConstruction(m_krnl).angle2D(Messages.getString("kernel.constr.ConArc2D.20"),Double.NaN,m_filter); //$NON-NLS-1$
					}
				} catch(CmdAbortedException e) {
					notifyAborted();
					rb.close();
					return; // !
				}
		} // else: start angle asked for
//	here the start angle had been determined and rb must be at that angle
		rb.setStartAngle(startAngle);
		
		//now ask for the sweep angle
			CmdLineDialog dlg = _getUI().getCmdLineDialog();
			dlg.setUniqueName("kernel.constr.ConArc2D-menu3");
			//symbolic pointer to access ConPoint from anywhere within the listener
			final ConPoint2D conPoint = new ConPoint2D(m_krnl);
			conPoint.setFilter(m_filter);
			dlg.setPrompt(getPrompt()+Messages.getString("kernel.constr.ConArc2D.22")); //$NON-NLS-1$
			dlg.enableTextInput(true);
			dlg.setDefaultText(Geo2D.formatDegrees(sweepAngle));
			dlg.enableDigitize(-1); //any geometry
			//candidates
			dlg.addChoice("Sweep angle");
			dlg.addChoice("Radial point");
			dlg.setChoiceChecked(1,true);
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice) {
							m_input = new Integer(iChoice);
							_getUI().disposeCmdLineDialog();
						 }
				public void dialogAborted() {
							m_input = new CmdAbortedException();
							_getUI().disposeCmdLineDialog();
						 }
				public void digitized(int x, int y, GeometryPanel gp) {
							m_input = new DigitizeToken(x,y,gp.getId());
							_getUI().disposeCmdLineDialog();
				 		 	}
				public void textEntered(String text) {
							m_input = new TextToken(text);
							_getUI().disposeCmdLineDialog();
						 }
				public void interruptStarts(String argList) {
				 			conPoint.setDigitizeCursor(false);
				 		 }
				public void interruptEnds() { conPoint.setDigitizeCursor(true); }
				});
			conPoint.setDigitizeCursor(true);
			_getUI().showCmdLineDialog(dlg);
			conPoint.setDigitizeCursor(false);
		try {
			if(m_input instanceof Integer) {
				int iChoice = ((Integer)m_input).intValue();				
				switch(iChoice) {
				case 0://angle typed in
						sweepAngle = Construction.getConstruction(m_krnl).angle2D(Messages.getString("kernel.constr.ConArc2D.25"),Double.NaN,m_filter); //$NON-NLS-1$
						break;
					case 1://Digitized point
						java.awt.geom.Point2D pnt = new java.awt.geom.Point2D.Double();
						if(ConPoint2D.getRelCoordFlag()) //cursor relative coordinates enabled?
							ConPoint2D.setRelCoord(ctr);
						DigitizeObject dig = Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConArc2D.26"),pnt,null,m_filter); //$NON-NLS-1$
						// The sweep is taken from the rubber band for the radial point and marked
						// for confirmation, where it can still be inverted.
						sweepAngle = rb.sweepAngleFromPoint(pnt);
						// If no argument is pending, the sweep is queued in degrees as if it had
						// been typed.
						if(dig != null && !m_krnl.hasArgument()) //if nothing happened, push back value as if it was typed
							m_krnl.addArgument(new TextToken(""+Math.toDegrees(sweepAngle)));
						confirmAngle = true;
						break;
					default: System.err.println(Messages.getString("kernel.constr.ConArc2D.28")); //$NON-NLS-1$
				}
			} // end if
			else if(m_input instanceof CmdAbortedException) {
				notifyAborted();
				rb.close();
				return; // !
			}
			else if(m_input instanceof DigitizeToken) {
					m_krnl.pushBackArguments(new CmdLineToken[] {(DigitizeToken)m_input});
					java.awt.geom.Point2D pnt = new java.awt.geom.Point2D.Double();
					if(ConPoint2D.getRelCoordFlag()) //cursor relative coordinates enabled?
						ConPoint2D.setRelCoord(ctr);
						DigitizeObject dig = Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConArc2D.29"),pnt,null,m_filter); //$NON-NLS-1$
						sweepAngle = rb.sweepAngleFromPoint(pnt);
						if(dig != null && !m_krnl.hasArgument()) //if nothing happened, push back value as if it was typed
							m_krnl.addArgument(new TextToken(""+Math.toDegrees(sweepAngle)));
						confirmAngle = true;
				} else if(m_input instanceof TextToken) {
						m_krnl.pushBackArguments(new CmdLineToken[] {(TextToken)m_input});
						sweepAngle = Construction.getConstruction(m_krnl).angle2D(Messages.getString("kernel.constr.ConArc2D.31"),Double.NaN,m_filter); //$NON-NLS-1$
					}
			} catch(CmdAbortedException e) {
						notifyAborted();
						rb.close();
						return; // !
			}
		} finally {
			// Closes the rubber band on every path, including the abort returns that already
			// closed it.
			if(rb != null) rb.close();
		}
//	here sweep angle had been determined
		if(confirmAngle) { sweepAngle = showConfirmAngleDialog(sweepAngle); //angle from a radial point: let the user confirm or invert it
			if(m_input instanceof CmdAbortedException) return; }
		
		notifyArcConstructed(newArc2D(ctr.getX(),ctr.getY(),rad,startAngle,sweepAngle));
	}
	
	/** Shows up a dialog inquiring if angle is ok or should be inverted.
	 *  @param angle angle to be inquired if has to be inverted
	 *  @return same, inverted or newly entered angle
	 */
	private double showConfirmAngleDialog(double angle) {
		CmdLineDialog dlg = _getUI().getCmdLineDialog();
		dlg.setUniqueName("kernel.constr.ConArc2D-menu4");
		dlg.setPrompt(getPrompt()+Messages.getString("kernel.constr.ConArc2D.33")); //$NON-NLS-1$
		dlg.setDefaultText(Geo2D.formatDegrees(Math.toDegrees(angle)));
		dlg.enableTextInput(true);
		//candidates
		dlg.addChoice("Invert");
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
						m_input = new Integer(iChoice);
						_getUI().disposeCmdLineDialog();
					 }
			public void dialogAborted() {
						m_input = new CmdAbortedException();
						_getUI().disposeCmdLineDialog();
					 }
			public void textEntered(String text) {
						// The text is read as degrees, and unparsable text keeps the dialog open.
						try { m_input = new Double(text);
						_getUI().disposeCmdLineDialog();
						} catch(NumberFormatException e) {
								System.err.println(Messages.getString("kernel.constr.ConArc2D.35")); //$NON-NLS-1$
						 }
					 }
			});
		m_input = null;
		_getUI().showCmdLineDialog(dlg);
		if(m_input instanceof Integer) {
			int iChoice = ((Integer)m_input).intValue();
			switch(iChoice) {
			case 0://inverted angle
				// Same end ray, other turning direction: 90 degrees becomes -270, and -90 becomes
				// 270.
				if(angle < 0) angle += 2*Math.PI;
				else angle -= 2*Math.PI;
				break;
			default: System.err.println(Messages.getString("kernel.constr.ConArc2D.36")); //$NON-NLS-1$
			}//end switch
		} else
		if(m_input instanceof Double) {//Angle was directly entered by user
			angle = ((Double)m_input).doubleValue(); //direct value (in degrees)
			angle =Math.toRadians(angle);
			return angle;
		} else if(m_input instanceof CmdAbortedException) {
				notifyAborted();
				return angle; // !
		}
		//ask for confirmation again
		return showConfirmAngleDialog(angle);
	}
	
	/** Shows up the circumference construction dialog.
	 */
	private void showCircumferenceDialog() {
		//ask for 1st arc end
			java.awt.geom.Point2D sp = new java.awt.geom.Point2D.Double();
			try {
			Construction.getConstruction(m_krnl).point2D(getPrompt()+Messages.getString("kernel.constr.ConArc2D.37"),sp,null,m_filter); //$NON-NLS-1$
			} catch(CmdAbortedException e) {
				notifyAborted();
				return;
				}
		//------------------------------------------
		ArcBy3PointsRubberBand rb = new ArcBy3PointsRubberBand(m_krnl,sp);
		try { //to close rubber band if token command aborted
		java.awt.geom.Point2D ep = new java.awt.geom.Point2D.Double();
		try {
		Construction.getConstruction(m_krnl).point2D(getPrompt()+Messages.getString("kernel.constr.ConArc2D.38"),ep,null,m_filter); //$NON-NLS-1$
		} catch(CmdAbortedException e) {
			notifyAborted();
			rb.close();
			return;
			}
		rb.setEP(ep);
		
		//ask for a point on the arc
		java.awt.geom.Point2D p = new java.awt.geom.Point2D.Double();
		try {
			ConPoint2D conPoint = new ConPoint2D(m_krnl);
			conPoint.setFilter(m_filter);
			if(ConPoint2D.getRelCoordFlag()) //cursor relative coordinates enabled?
				ConPoint2D.setRelCoord(sp);
			Construction.getConstruction(m_krnl).point2D(getPrompt()+Messages.getString("kernel.constr.ConArc2D.39"),p,null,m_filter); //$NON-NLS-1$
		} catch(CmdAbortedException e) {
					notifyAborted();
					rb.close();
					return;
			}
		//------------------------------------------
		Arc2D arc = Geo2D.calculateArc2D(sp,p,ep,new Arc2D.Double());
		notifyArcConstructed(arc == null?new Line2D.Double(sp,ep):arc);
		} finally {
			if(rb != null) rb.close();
		}
	}

	/** Creates a new arc given the required parameters.
	 *  @param cx x-center
	 *  @param cy y-center
	 *  @param r radius
	 *  @param startAngleRad start angle in radians
	 *  @param sweepAngleRad sweep angle in radians
	 *  @return a new <code>Arc2D</code>
	 */
	public static Arc2D newArc2D(final double cx, final double cy,
								final double r,
								final double startAngleRad,final double sweepAngleRad) {
		Arc2D arc = new Arc2D.Double();
		// Arc2D puts angle a at (cx + r cos a, cy - r sin a). Negating the degrees matches the
		// atan2 convention used by the callers. For example, a start of pi/2 and a sweep of pi/4
		// give setArcByCenter(cx, cy, r, -90, -45).
		double startAngle = -Math.toDegrees(startAngleRad);
		double sweepAngle = -Math.toDegrees(sweepAngleRad);
		arc.setArcByCenter(cx,cy,r,startAngle,sweepAngle,Arc2D.OPEN);
		return arc;
	}
	
	/** Returns the radius of the given arc.
	 *  @param arc the arc
	 *  @return the radius of a circle containing the arc or <code>Double.NaN</code>
	 *  if the arc is an ellipse-like arc
	 */
	public static double getRadius(final Arc2D arc) {
		if(arc == null) return Double.NaN;
		double diameterX = arc.getWidth(); 
		double diameterY = arc.getHeight();
		// Width and height that differ by less than Geo2D.getEps() count as a circle: 10 by 10
		// gives 5, while 10 by 6 gives NaN.
		if(Math.abs(diameterX-diameterY) < Geo2D.getEps()) return .5*arc.getWidth();
		else return Double.NaN;
	}
	
	private void notifyArcConstructed(final Shape shape) {
		// Each listener is cast to ConArc2D.Listener, and the shape it receives may be an Arc2D or
		// a Line2D.
		if(isDrawEnabled()) //feedback graphics if enabled
			_getUI().draw(shape);		
		ConObject.Listener l;
		for(Iterator<ConObject.Listener> it = listenerIterator();it.hasNext();) {
			l = it.next();
			((ConArc2D.Listener)l).arcConstructed(shape);
			}
		}
		
}
