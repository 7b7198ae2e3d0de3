/*
 * Builds and draws the on-screen views of one CAD component. updateViews turns the component's
 * control segments, shapes, texts, images and control points into View objects in view
 * coordinates, growing two bounding boxes as it goes and dropping items that miss the panel
 * bounds. The new list replaces m_views under its lock, and draw, viewIterator and intersects read
 * that same list under the same lock. The static paint helpers add transparency and the hatched
 * look of marked items. setComponent must be called before updateViews, which reads m_comp without
 * a null check.
 */
package cib.cad.view;

import cib.cad.db.Marker;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.db.comp.Group;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.View;
import cib.cad.kernel.ViewController;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.view.FillPaint;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * BasicViewController provides default implementations for setting CIB/CAD components, building Views 
 * and drawing.
 * 
 */
public class BasicViewController implements ViewController
{
	/**
	 * Used for unmarked borders, for the bounding box, and for text outlines that are not marked.
	 */
	public static final BasicStroke DEFAULT_STROKE = new BasicStroke(1f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,0f,null,0f);
	/**
	 * Two units wide, dashed with 2 units on and 4 units off; used for marked items and also as
	 * the pen of the texture built by SELECT_DRAW_PAINT.
	 */
	public static final BasicStroke SELECT_STROKE = new BasicStroke(2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,0f,new float[] { 2f,4f },0);

	/**
	 * Transform from text points to model units, with the y axis flipped.
	 */
	protected static final AffineTransform TEXT_TRF = new AffineTransform();

    /**
     * Component of this ViewController.
     */
	protected Component m_comp=null;
    /**
     * Marker of this ViewController.
     */
	protected Marker m_marker=null;

	/**
	 * When false, draw paints at 20% opacity, and neither axis views nor control points are built.
	 */
	private boolean m_isAccessible=true;

    /**
     * Ready to draw item views (List of Views).
     */
	protected ArrayList<View> m_views=new ArrayList<>();

    /**
     * Tells if bounding box should be shown.
     */
	protected boolean m_showBoundingBox=false;
    /**
     * Bounding box.
     */
	protected Rectangle2D m_boundingBox=null;
    /**
     * Raw bounding box (of drawn model rectangles only).
     */
	protected Rectangle2D m_rawBoundingBox=null;

    /**
     * For situations where items should be hidden.
     */
	protected boolean m_isVisible=true;

	/**
	 * Texts whose view bounds are smaller than this are shown as boxes (ShapeView).
	 */
	protected double m_minTextHeight=6;

	/**
	 * Builds TEXT_TRF once: preConcatenate applies the uniform SCALE first and the y mirror
	 * second, so text drawn downward in font space points upward in model space.
	 */
	static
	{
		//points per inch and inches per meter
		final double SCALE=0.00035277848333474445;
		AffineTransform mirrorTrf=new AffineTransform(1f,0f,0f,-1f,0f,0f);
		TEXT_TRF.preConcatenate(AffineTransform.getScaleInstance(SCALE,SCALE));
		TEXT_TRF.preConcatenate(mirrorTrf);
	}

	/**
	 * Threshold in view units: _createTextView replaces a text whose view bounds are lower or
	 * narrower than this with a plain box.
	 */
	public void setMinTextHeight(double f){
		this.m_minTextHeight=f;
	}
	public double getMinTextHeight(){
		return this.m_minTextHeight;
	}
	/**
	 * Returns the Component of this ViewController.
	 */
	@Override
	public Component getComponent()
	{
		return m_comp;
	}

	/**
	 * Sets Component and Marker and accessibility of this ViewController.
	 */
	@Override
	public void setComponent(Component c, Marker m, boolean isAccessible)
	{
		// Only stores references; nothing is rebuilt until the next updateViews call.
		m_comp=c;
		m_marker=m;
		m_isAccessible=isAccessible;
	}

	/**
	 * Builds views of this ViewController's Component as reference to the model, 
	 * implementing the current panel's state setup for the view; specified via the given parameter set.
	 */
	@Override public void updateViews(AffineTransform modelToView, Rectangle2D panelBounds,
			int panelFlags, Graphics graphics)
	{
		// Views are first collected in a local list and swapped into m_views at the end, so
		// concurrent readers see either the old or the new set, never a half-built one.
		Kernel krnl=Kernel.getInstance();
		AttributeManager atm=AttributeManager.getAttributeManager();
		
		Graphics2D g=(Graphics2D)graphics;

		double crds[]=new double[8];
		AxisView av;
		ShapeView sv;
		ImageView iv;

		//bounding box
		m_boundingBox=null;
		// Both boxes are rebuilt from scratch on each call by the _add* helpers.
		m_rawBoundingBox=null;
		// Starts true; each shape, each text drawn as text (TEXT_ON) and each image drawn with
		// IMAGE_ON clears it. So the BoundingBoxView is added only when none of these produced
		// output.
		m_showBoundingBox=true;

		//visibility flag
		Attributes attr=m_comp.getAttributes();
		// A component with no Attributes counts as visible.
		m_isVisible=(attr==null? true : atm.getVisibility(attr.getVisibility()));

		//temporary views
		ArrayList<View> views=new ArrayList<>();

		//axis views (control points shown)
		if ((m_comp instanceof CtrlSegments) && m_isVisible && m_isAccessible &&
			(panelFlags&GeometryPanel.CONSTRUCTION_HINTS_ON)!=0)
		{
			int name;

			// One AxisView per segment control point; name is the point's name as returned by
			// previousName right after next.
			NamedListIterator<Point2D> axisIt=m_comp.controlPointIterator();
			while (axisIt.hasNext())
			{
				axisIt.next();
				name=axisIt.previousName();

				CtrlSegments cs=(CtrlSegments)m_comp;
				int type=cs.getCtrlType(name);

				// Types with no bit set above the lowest two are skipped, as are MOVE and CLOSE
				// entries.
				if ((type&0xfc)==0) continue;
				if (type==CtrlSegments.MOVE || type==CtrlSegments.CLOSE) continue;

				cs.getSegmentCrds(name,crds);
				// crds holds four points (eight doubles) filled by getSegmentCrds; all four are
				// mapped to view space in place.
				modelToView.transform(crds,0,crds,0,4);

				av=new AxisView(name,type,crds,krnl.getTempGeometryDrawPaint());
				views.add(av);

				Shape shape=av.getAxis();

				_addBoundingBox(shape.getBounds2D());
			}
		}

		//shapes
		Iterator<AttributedShape> shapeIt=m_comp.shapeIterator();
		while (shapeIt.hasNext())
		{
			AttributedShape as=shapeIt.next();

			// The view is null when its padded bounds miss panelBounds; the shape still enlarges
			// both bounding boxes.
			sv=_createShapeView(as,modelToView,panelBounds,panelFlags,false);
			if (sv!=null) views.add(sv);

			// Cleared even when the shape was culled.
			m_showBoundingBox=false;
		}

		

		//texts
		FontRenderContext frc=g.getFontRenderContext();

		Iterator<AttributedText> textIt=m_comp.textIterator();
		while (textIt.hasNext())
		{
			AttributedText at=textIt.next();
			
			if (at==null) continue;
			
			AttributedString as=at.getAttributedString();

			AttributedCharacterIterator aci=as.getIterator();

			// A run limit of 0 at the start means the string has no characters; then layouts stays
			// null and w, h, dx, dy and scl keep 0, 0, 0, 0 and 1.
			boolean emptyText=(aci.getRunLimit()==0);

			//horizontal scaling factor
			double s=at.getScaleInTextDirection();

			TextLayout[] layouts=null;
			
			double w=0.0,h=0.0,dx=0,dy=0;

			//get max size of text
			double scl=1.0;
			if (!emptyText)
			{

			// First pass: scans each attribute run and keeps the largest numeric
			// TextAttribute.SIZE.
			double max = 0;
			int index = 0;
			while (aci.setIndex(index) != CharacterIterator.DONE) {
				index = aci.getRunLimit();
				Map<AttributedCharacterIterator.Attribute, Object> map = aci.getAttributes();
				//font size
				Object s1 = map.get(TextAttribute.SIZE);
				if ((s1 != null) && (s1 instanceof Number)) {
					double value=((Number)s1).doubleValue();
					if (value>max) { max=value; }
				}
			}
	
			// MAX_TEXT_SIZE and OPT_TEXT_SIZE are both 1000, so a too large or too small text is
			// brought to a largest size of exactly 1000.
			final double MAX_TEXT_SIZE = 1000;
			final double OPT_TEXT_SIZE = 1000;
			final double MIN_TEXT_SIZE = 5;

			//rescale font sizes out of range to the optimal size
			if ( (max > 0) && ((max > MAX_TEXT_SIZE) || (max < MIN_TEXT_SIZE)) ) {
				// Example: a largest size of 2000 gives scl 0.5 and each run is halved; a largest
				// size of 2 gives scl 500. The 1/scl scale applied later brings the drawn text
				// back to its stated size.
				scl = OPT_TEXT_SIZE / max; 
				index = 0;
				while (aci.setIndex(index) != CharacterIterator.DONE) {
					// start is read before getRunLimit moves index, so each SIZE is rewritten over
					// exactly its own run.
					int start = aci.getIndex();
					index = aci.getRunLimit();
					Map<AttributedCharacterIterator.Attribute, Object> map = aci.getAttributes();
					//font size
					Object s1 = map.get(TextAttribute.SIZE);
					if ((s1 != null) && (s1 instanceof Number)) {
						double fontSize = ((Number)s1).doubleValue();
						as.addAttribute(TextAttribute.SIZE, new Float( fontSize * scl ) , start, index);
					}
				}
			}
			

			//eol positions
			List<Integer> eolPos=new ArrayList<>();
			CharacterIterator cit=as.getIterator();
			char chr=cit.first();
			while (chr!=CharacterIterator.DONE)
			{
				if (chr=='\n')
				{
					int p=cit.getIndex();
					eolPos.add(new Integer(p));
				}

				chr=cit.next();
			}

			//decompose into layouts
			layouts=new TextLayout[eolPos.size()+1];

			int s2=0,e2=0;
			for (int i=0; i<layouts.length; i++)
			{
				s2=(i==0? 0 : eolPos.get(i-1).intValue()+1);
				e2=(i==layouts.length-1? cit.getEndIndex() : eolPos.get(i).intValue());

				layouts[i]=null;
				// An empty line, such as one between two adjacent newlines, leaves a null layout,
				// since a TextLayout cannot be built from an empty range.
				if (s2!=e2)
				{
					AttributedCharacterIterator acit=as.getIterator(null,s2,e2);
					layouts[i]=new TextLayout(acit,frc);
				}
			}

			// Ascent of the first line only, taken before empty lines get placeholders, so an
			// empty first line gives 0.
			double asent=(layouts[0]==null? (float)0 : layouts[0].getAscent());

			w=0; h=0;

			// First pass: h sums ascent plus descent of the non-empty lines and w keeps the widest
			// advance.
			int nEmptyLines=0;
			for (int i=0; i<layouts.length; i++)
			{
				if (layouts[i]==null)
				{
					nEmptyLines++;
					continue;
				}

				h+=(layouts[i].getAscent()+layouts[i].getDescent());
				if (layouts[i].getAdvance()>w) w=layouts[i].getAdvance();
			}

			int n=layouts.length-nEmptyLines;
			// Mean height of the non-empty lines, guarded for the all-empty case. Example: h=30
			// over 2 lines gives 15, the point size of the placeholder font for each empty line.
			int lineHeight=(n==0? 0 : (int)Math.round(h/n));
			for (int i=0; i<layouts.length; i++)
				if (layouts[i]==null)
				{
					// A single space in a plain SansSerif font stands in for an empty line, so
					// every later loop can treat all entries as non-null and h includes the blank
					// lines.
					layouts[i]=new TextLayout(" ",new Font("SansSerif",Font.PLAIN,lineHeight),frc);
					h+=(layouts[i].getAscent()+layouts[i].getDescent());
				}

			// Only the width takes the horizontal text scale s; heights stay in font units.
			w*=s;

			//justification offset
			switch (at.getJustification())
			{
			// Cases 0-11 pick dx from three columns (0, -w/2, -w) and dy from four rows (0, a
			// middle value, asent, asent-h); any other value acts like 0. Example: case 4, one
			// line, asent 10, w 60 gives dx=-30, dy=5. With several lines the middle row uses
			// asent-0.5*h.
			case 0:
				dx=0;
				dy=0;
				break;
			case 1:
				dx=0;
				dy=(eolPos.isEmpty()? 0.5*asent : asent-0.5*h);
				break;
			case 2:
				dx=0;
				dy=asent;
				break;
			case 3:
				dx=-0.5*w;
				dy=0;
				break;
			case 4:
				dx=-0.5*w;
				dy=(eolPos.isEmpty()? 0.5*asent : asent-0.5*h);
				break;
			case 5:
				dx=-0.5*w;
				dy=asent;
				break;
			case 6:
				dx=-w;
				dy=0;
				break;
			case 7:
				dx=-w;
				dy=(eolPos.isEmpty()? 0.5*asent : asent-0.5*h);
				break;
			case 8:
				dx=-w;
				dy=asent;
				break;
			case 9:
				dx=0;
				dy=asent-h;
				break;
			case 10:
				dx=-0.5*w;
				dy=asent-h;
				break;
			case 11:
				dx=-w;
				dy=asent-h;
				break;
			default:
				dx=0;
				dy=0;
				break;
			}
			}

			// With TEXT_ON off no text view is built; the text only grows both bounding boxes, and
			// since m_showBoundingBox stays true a box may stand in for it.
			if ((panelFlags&GeometryPanel.TEXT_ON)==0)
			{
				//y 
				if (layouts!=null && layouts.length>0)
					dy-=layouts[0].getAscent();
				
				//top-level transform
				//TRF_topLevel  is just setting the size and the orientation of the text
				AffineTransform trfTextHeightWithSize	= AffineTransform.getTranslateInstance(dx,dy);
				// The scale undoes the font rescale from above, and TEXT_TRF then maps font units
				// to model units with y flipped.
				trfTextHeightWithSize.preConcatenate(AffineTransform.getScaleInstance(1/scl,1/scl));
				trfTextHeightWithSize.preConcatenate(TEXT_TRF);
				
				AffineTransform TRF_topLevel 	= new AffineTransform(trfTextHeightWithSize);
				AffineTransform atTrf=at.getTransform();
				
				// Only when the masked type is exactly the flip flag or exactly the full rotation
				// mask is the text transform's own axis scale divided out. Example: if atTrf maps
				// (1,0) to a point 2 units from its origin, scx is 0.5.
				int f=atTrf.getType()&(AffineTransform.TYPE_FLIP|AffineTransform.TYPE_MASK_ROTATION);
				if (f==AffineTransform.TYPE_FLIP || f==AffineTransform.TYPE_MASK_ROTATION)
				{
					Point2D o=new Point2D.Double(0,0);
					Point2D x=new Point2D.Double(1,0);
					Point2D y=new Point2D.Double(0,1);

					Point2D o_=atTrf.transform(o,null);
					Point2D x_=atTrf.transform(x,null);
					Point2D y_=atTrf.transform(y,null);

					double scx=1/Geo2D.distance(o_,x_);
					double scy=1/Geo2D.distance(o_,y_);

					TRF_topLevel.preConcatenate(AffineTransform.getScaleInstance(scx,scy));
				}

				//add the text object's transform
				TRF_topLevel.preConcatenate(atTrf);
				TRF_topLevel.preConcatenate(modelToView);

				//bounding box
				Point2D p=new Point2D.Double(0,0);

				// The four corners (0,0), (w,0), (w,h) and (0,h) of the text block are mapped to
				// view space and joined into one rectangle, so a rotated text gets its
				// axis-aligned view box.
				TRF_topLevel.transform(p,p);
				Rectangle2D r=new Rectangle2D.Double(p.getX(),p.getY(),0,0);

				p.setLocation(w,0);
				TRF_topLevel.transform(p,p);
				r.add(p);

				p.setLocation(w,h);
				TRF_topLevel.transform(p,p);
				r.add(p);

				p.setLocation(0,h);				
				TRF_topLevel.transform(p,p);
				r.add(p);

				_addBoundingBox(r);
				_addRawBoundingBox(r);
			}
			else
			{
				m_showBoundingBox=false;
				
				//transform
				AffineTransform trf=AffineTransform.getScaleInstance(s,1);
				trf.preConcatenate(AffineTransform.getTranslateInstance(dx,dy));
				trf.preConcatenate(AffineTransform.getScaleInstance(1/scl,1/scl));
				trf.preConcatenate(TEXT_TRF);
				
				AffineTransform atTrf=at.getTransform();

				int f=atTrf.getType()&(AffineTransform.TYPE_FLIP|AffineTransform.TYPE_MASK_ROTATION);
				if (f==AffineTransform.TYPE_FLIP || f==AffineTransform.TYPE_MASK_ROTATION)
				{
					Point2D o=new Point2D.Double(0,0);
					Point2D x=new Point2D.Double(1,0);
					Point2D y=new Point2D.Double(0,1);

					Point2D o_=atTrf.transform(o,null);
					Point2D x_=atTrf.transform(x,null);
					Point2D y_=atTrf.transform(y,null);

					double scx=1/Geo2D.distance(o_,x_);
					double scy=1/Geo2D.distance(o_,y_);

					trf.preConcatenate(AffineTransform.getScaleInstance(scx,scy));
				}

				trf.preConcatenate(atTrf);
				
				//move translation of text transform into model-to-view transformation
				double trfNrmX=trf.getTranslateX();
				double trfNrmY=trf.getTranslateY();
				trf.preConcatenate(AffineTransform.getTranslateInstance(-trfNrmX,-trfNrmY));
				
				//create shape
				Shape shape=null;
				
				if (layouts==null || layouts.length==0)
				{
					// A text with no characters gets a circle of 400 font units around its origin,
					// so it still has a visible, pickable shape.
					shape=trf.createTransformedShape(new Ellipse2D.Double(-200,-200,400,400));
				}
				else
				{
					Shape outline=layouts[0].getOutline(trf);
					Path2D path=new Path2D.Double(outline);

					double tx=0,ty=0;
					for (int i=1; i<layouts.length; i++)
					{
						ty+=(layouts[i].getAscent()+layouts[i].getDescent());
						AffineTransform trfText=AffineTransform.getTranslateInstance(tx,ty);
						trfText.preConcatenate(trf);

						outline=layouts[i].getOutline(trfText);
						path.append(outline,false);
					}

					shape=path;
				}
				
				AffineTransform textModelToView=new AffineTransform(modelToView);
				textModelToView.translate(trfNrmX,trfNrmY);

				//create shape view
				sv=_createTextView(shape,at.getDrawPaint(),textModelToView,panelBounds,panelFlags);
				if (sv!=null) views.add(sv);

				//set text object view properties for the case the text is different (a ShapeView)
				if (sv instanceof TextView)
				{
					// Only a TextView gets these properties; a text too small to read comes back
					// as a plain ShapeView box.
					TextView tv=(TextView)sv;

					//text offset x,y - the offset of textLayout to text line origin ((0,0) to the left and baseline)
					tv.setOffset(dx,dy);

					//text bounding box on current zoom state in dots
					tv.setBoundingBox(w,h);
					
					//current total transformation from text dots to view
					AffineTransform trfWithModel=new AffineTransform(trf);
					trfWithModel.preConcatenate(textModelToView);

					//get isotropic transformation from text dots to view (only for dot/pt)
					Point2D o=new Point2D.Double(0,0);
					Point2D x=new Point2D.Double(1,0);

					Point2D o_=trfWithModel.transform(o,null);
					Point2D x_=trfWithModel.transform(x,null);

					// Length in view units of one font unit along the text's x axis after every
					// transform.
					double dotPerPt=Geo2D.distance(o_,x_);

					tv.setDotsPerPt(dotPerPt);
				}
			}//else
		}//while

		//images
		Iterator<AttributedImage> imageIt=m_comp.imageIterator();
		while (imageIt.hasNext())
		{
			AttributedImage ai=imageIt.next();

			// The returned transform is changed in place by preConcatenate.
			AffineTransform trf=ai.getTransform();
			trf.preConcatenate(modelToView);

			iv=new ImageView(ai.getImage(),ai.getWidth(),ai.getHeight(),trf);
			iv.setBorder(_isMarked()? SELECT_STROKE : DEFAULT_STROKE);

			// The image always grows both boxes; it becomes a view only when IMAGE_ON is set and
			// it meets panelBounds, or panelBounds is null.
			Rectangle2D bounds=iv.getBounds();
			_addBoundingBox(bounds);
			_addRawBoundingBox(bounds);

			if ((panelFlags&GeometryPanel.IMAGE_ON)!=0)
			{
				if (panelBounds==null || bounds.intersects(panelBounds))
					views.add(iv);

				m_showBoundingBox=false;
			}
		}

		//control points
		//they should also be clipped independently because they are transformed points
		if (m_isVisible && m_isAccessible && (panelFlags&GeometryPanel.CONSTRUCTION_HINTS_ON)!=0)
		{
			//first, calc total rect
			Rectangle2D rct=new Rectangle2D.Double();
			Point2D pnt;

			NamedListIterator<Point2D> pointIt=m_comp.controlPointIterator();
			while (pointIt.hasNext())
			{
				// First pass: each control point in view space enlarges m_boundingBox as a
				// zero-size rectangle.
				pnt=modelToView.transform(pointIt.next(),null);

				ControlPointView.calculateBounds(pnt,rct);
				_addBoundingBox(new Rectangle2D.Double(pnt.getX(),pnt.getY(),0,0));
			}

				// Control point views are built only when there is no panel clip or when the whole
				// bounding box, grown by all earlier steps, meets the panel.
				if (panelBounds==null ||
						(m_boundingBox!=null && m_boundingBox.intersects(panelBounds))) {
				//recalc current
				pointIt=m_comp.controlPointIterator();
				while (pointIt.hasNext())
				{
					Point2D mPnt=pointIt.next();
					int name=pointIt.previousName();
					pnt=modelToView.transform(mPnt,null);
					
					Color color=Color.BLACK;
					if (m_comp instanceof CtrlSegments)
					{
						CtrlSegments cs=(CtrlSegments)m_comp;
						// POINT is black, VERTEX red and any other type blue; MOVE and CLOSE
						// points get no view. Components that are not CtrlSegments use black.
						switch(cs.getCtrlType(pointIt.previousName()))
						{
						case CtrlSegments.POINT: color=Color.BLACK; break;
						case CtrlSegments.VERTEX: color=Color.RED; break;
						case CtrlSegments.MOVE: continue;
						case CtrlSegments.CLOSE: continue;
						default: color=Color.BLUE; break;
						}
					}
					
					// Marker chain 2 with the iterator's previousIndex says whether this single
					// point is marked; a marked point is filled with its own color, the others
					// with white.
					boolean marked=_primitiveMarked(2,pointIt.previousIndex());
					ControlPointView cpv;
					cpv = new ControlPointView(name,pnt,
							color,(marked? color : Color.WHITE),
							(m_comp instanceof Group? ControlPointView.SHAPE_CIRCLE : ControlPointView.SHAPE_SQUARE),
								_isMarked());
					views.add(cpv);
				}
			}
		}

		if (m_showBoundingBox && m_boundingBox!=null)
		{
			views.add(new BoundingBoxView(m_boundingBox,_isMarked()? SELECT_STROKE : DEFAULT_STROKE));
		}
		
		
		//copy to permanent views
		synchronized (m_views) {
			m_views.clear();
			m_views.addAll(views);
		}
	}

	/**
	 * Returns a ListIterator across this ViewController's Views.
	 */
	@Override public ListIterator<View> viewIterator()
	{
		synchronized (m_views)
		{
			// The copy is made under the lock, so callers can walk the returned iterator while
			// updateViews replaces m_views.
			List<View> clonedViews=(List<View>)m_views.clone();

			return clonedViews.listIterator();
		}
	}

	/**
	 * Draws Views, which this ViewController controls.
	 */
	@Override public void draw(Graphics graphics)
	{
		Graphics2D g=(Graphics2D)graphics;

		Composite svComposite=g.getComposite();
		// Hidden or inaccessible components are painted at 0.2 alpha; all others are painted fully
		// opaque.
		Composite composite=(m_isVisible && m_isAccessible?
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER) :
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.2f));
		
		synchronized (m_views)
		{
			for (Iterator<View> it=m_views.iterator(); it.hasNext();)
			{
				// Set again before each view, since a view's draw may leave a different composite
				// on g.
				g.setComposite(composite);
				it.next().draw(g);
			}
		}
		
		// Restores the caller's composite.
		g.setComposite(svComposite);
	}

		/**
		 * Checks if given rectangle intersects with any view except axis views.
		 */
		@Override
		public boolean intersects(Rectangle2D r){
			
			View v;

			synchronized (m_views){
				for (Iterator<View> it=m_views.iterator(); it.hasNext();){
					v=it.next();
					// Axis views never count as hits.
					if (v instanceof AxisView) continue;

					if (v.intersects(r)) return true;
				}
			}

		return false;
	}
	
	/**
	 * Returns bounding box (including thickness and a margin).
	 */
	@Override
	public Rectangle2D getBounds(){
		// Null until updateViews has added something. Each side grows by margin plus 1: a box
		// (10,10,100,50) gives (4,4,112,62).
		if(m_boundingBox == null) return null;
		double margin =5;
		return new Rectangle2D.Double(m_boundingBox.getX()-margin-1, m_boundingBox.getY()-margin-1, 
				                  m_boundingBox.getWidth()+margin*2+2, m_boundingBox.getHeight()+margin*2+2);
	}
	
	/**
	 * Returns bounding box (without thickness).
	 */
	@Override
	public Rectangle2D getRawBounds(){
		// A copy, so callers cannot change the stored box.
		return (m_rawBoundingBox==null? null : (Rectangle2D)m_rawBoundingBox.clone());
	}
	
	/**
	 * Creates ShapeView item for passed AttributedShape, Transformation, visiblity.
	 * @param as - shape to add as ShapeView
	 * @param m2v - transform for shape path
	 * @param panelBounds - bounds of selection (set by Mouse interaction -> intersection mode for selections)
	 * @param panelFlags - configuration of properties set at surface (e.g. layer configuration)
	 * @param isInteriorPickable - if ShapeView item is released for Mouse interaction 
	 */
	protected ShapeView _createShapeView(AttributedShape as, AffineTransform m2v,
			Rectangle2D panelBounds, int panelFlags, boolean isInteriorPickable)
	{
		// lw is the model line width, turned into view units by the x scale of m2v; strokes that
		// are not BasicStroke count as width 0.
		Stroke stroke=(as.getStroke()==null? DEFAULT_STROKE : as.getStroke());
		double lw=(stroke instanceof BasicStroke? ((BasicStroke)stroke).getLineWidth() : 0);

		//subst: line type
		boolean linePatternOff=((panelFlags&GeometryPanel.LINE_PATTERN_ON)==0);
		
		//subst: line width
		boolean lineWidthOff=((panelFlags&GeometryPanel.LINE_WIDTH_ON)==0);
		lw*=m2v.getScaleX();

		if ((linePatternOff) && (stroke instanceof BasicStroke))
		{
			BasicStroke oldStroke=(BasicStroke)stroke;
			// Same stroke without its dash array, so lines draw solid.
			stroke=new BasicStroke(oldStroke.getLineWidth(),
					oldStroke.getEndCap(),oldStroke.getLineJoin(),oldStroke.getMiterLimit(),
					null,oldStroke.getDashPhase());
		}
		
		if (lineWidthOff)
		{
			if (stroke instanceof BasicStroke)
			{
				BasicStroke oldStroke=(BasicStroke)stroke;
				// Width 0 gives the thinnest line the renderer can draw; lw=0 also keeps the
				// bounds padding and thick-line path below from running.
				stroke=new BasicStroke(0,
						oldStroke.getEndCap(),oldStroke.getLineJoin(),oldStroke.getMiterLimit(),
						oldStroke.getDashArray(),oldStroke.getDashPhase());
			}
			
			lw=0;
		}
		
		//transform bounding box
		Rectangle2D shapeBounds=as.getBounds2D();
		
		// The four corners of the model bounds are mapped one by one, so a rotated m2v still gives
		// a box that encloses the shape.
		Point2D p1=new Point2D.Double(shapeBounds.getX(),shapeBounds.getY()),
				p2=new Point2D.Double(shapeBounds.getX()+shapeBounds.getWidth(),shapeBounds.getY()),
				p3=new Point2D.Double(shapeBounds.getX()+shapeBounds.getWidth(),shapeBounds.getY()+shapeBounds.getHeight()),
				p4=new Point2D.Double(shapeBounds.getX(),shapeBounds.getY()+shapeBounds.getHeight());
		
		m2v.transform(p1,p1); m2v.transform(p2,p2); m2v.transform(p3,p3); m2v.transform(p4,p4);

		Rectangle2D r=new Rectangle2D.Double(p1.getX(),p1.getY(),0,0);
		r.add(p2.getX(),p2.getY()); r.add(p3.getX(),p3.getY()); r.add(p4.getX(),p4.getY());

		_addRawBoundingBox(r);

		// Padding of half the view line width plus 1; example lw=4 gives 3 units on each side.
		double lw2=0.5*lw+1;
		
		r.setRect(p1.getX()-lw2,p1.getY()-lw2,lw,lw);
		r.add(p2.getX()-lw2,p2.getY()-lw2); r.add(p2.getX()+lw2,p2.getY()+lw2);
		r.add(p3.getX()-lw2,p3.getY()-lw2); r.add(p3.getX()+lw2,p3.getY()+lw2);
		r.add(p4.getX()-lw2,p4.getY()-lw2); r.add(p4.getX()+lw2,p4.getY()+lw2);
		
		_addBoundingBox(r);
		
		//visibility test
		if (panelBounds!=null)
		{
			// The culling happens after both boxes were grown, so shapes outside the panel still
			// count toward the bounds.
			if (!panelBounds.intersects(r)) return null;
		}

		//line paint
		Paint paint=as.getDrawPaint();
		if (paint==null) paint=Color.BLACK;

		Paint boundaryPaint=DRAW_PAINT(paint);
		Paint boundaryBorderPaint=boundaryPaint;
		
		Stroke boundaryBorderStroke=DEFAULT_STROKE;
		// A marked shape gets the hatched texture and the dashed select stroke for its border.
		if (_isMarked())
		{
			boundaryPaint=SELECT_DRAW_PAINT(boundaryPaint);
			boundaryBorderStroke=SELECT_STROKE;
		}
		else if (!linePatternOff && (stroke instanceof BasicStroke))
		{
			BasicStroke basicStroke=(BasicStroke)stroke;
			float[] dash=basicStroke.getDashArray();
			float maxGapLength=0;
			if (dash!=null)
			{
				// Odd dash entries are gaps. If the largest gap is under 1.5 view units, dashes
				// are dropped: a gap of 2 at scale 0.5 is 1 unit, so the line draws solid.
				for (int i=1; i<dash.length; i+=2)
					if (dash[i]>maxGapLength) maxGapLength=dash[i];

				maxGapLength=(float)(maxGapLength*m2v.getScaleX());
				if (maxGapLength<1.5)
					stroke=new BasicStroke(basicStroke.getLineWidth(),basicStroke.getEndCap(),basicStroke.getLineJoin(),
							basicStroke.getMiterLimit(),null,basicStroke.getDashPhase());
			}
		}

		//check size for optimization
		Shape shape=null;
		// Lines over 2.5 view units wide are drawn as a filled stroke outline instead of a stroked
		// path.
		if (lw>2.5)
		{
			Rectangle2D bounds=as.getBounds2D();
			double size=Math.max(bounds.getWidth(),bounds.getHeight());

			// A shape under one view unit in size is reduced to a circle as wide as the stroke,
			// centred on the shape, in model units.
			if (size*m2v.getScaleX()<1)
			{
				double width=(stroke instanceof BasicStroke? ((BasicStroke)stroke).getLineWidth() : 0);
				double x=bounds.getCenterX()-0.5*width,
					y=bounds.getCenterY()-0.5*width;

				shape=new Ellipse2D.Double(x,y,width,width);
			}
			else
			{
				//scale and create shape
				final double OPTIMAL_SIZE=1000.0;

				// The shape is scaled so its larger side is 1000 units and centred at the origin
				// before stroking, then scaled back; example: a 0.01-wide shape uses scale 100000.
				// The stroke width, miter limit and dashes are scaled by the same factor.
				double scale=OPTIMAL_SIZE/size;
				AffineTransform nrm=AffineTransform.getScaleInstance(scale,scale);
				nrm.translate(-bounds.getCenterX(),-bounds.getCenterY());

				shape=nrm.createTransformedShape(as);

				//scale stroke
				Stroke scaledStroke=stroke;
				if (scaledStroke instanceof BasicStroke)
				{
					BasicStroke basicStroke=(BasicStroke)scaledStroke;
					float width=(float)(scale*basicStroke.getLineWidth()),
							miterLimit=Math.max(1,(float)(scale*basicStroke.getMiterLimit()));
					float[] dashArray=basicStroke.getDashArray();
					if (dashArray!=null)
						for (int i=0; i<dashArray.length; i++)
							dashArray[i]=(float)(dashArray[i]*scale);

					float dashPhase=(float)(scale*basicStroke.getDashPhase());
					scaledStroke=new BasicStroke(width,basicStroke.getEndCap(),basicStroke.getLineJoin(),miterLimit,dashArray,dashPhase);
				}

				//get stroke shape and check border-case
				shape=scaledStroke.createStrokedShape(shape);
				// A NaN width means the outline failed; shape becomes null and the plain-stroke
				// path below is used instead.
				if (Double.isNaN(shape.getBounds2D().getWidth()))
				{
					shape=null;
				}
				else
				{
					//re-scale resulting shape, re-position
					AffineTransform nrmInv=AffineTransform.getTranslateInstance(bounds.getCenterX(),bounds.getCenterY());
					nrmInv.scale(1/scale,1/scale);

					shape=nrmInv.createTransformedShape(shape);

					// The filled outline carries the line width, so its border needs only the thin
					// default stroke.
					boundaryBorderStroke=DEFAULT_STROKE;
				}
			}
		}

		//if outline has failed or thin
		if (shape==null)
		{
			shape=as;

			// No outline fill here: the shape is drawn by the border stroke alone.
			boundaryPaint=null;

			if (!_isMarked())
			{
				if (stroke instanceof BasicStroke)
				{
					float m2vScale=(float)m2v.getScaleX();

					BasicStroke basicStroke=(BasicStroke)stroke;

					// View-space width, miter limit and dash lengths, each at least 1, are built
					// from the model stroke so thin lines stay visible; a marked shape keeps
					// SELECT_STROKE.
					float width=Math.max(1,basicStroke.getLineWidth()*m2vScale);
					int cap=basicStroke.getEndCap();
					int join=basicStroke.getLineJoin();
					float miterlimit=Math.max(1,basicStroke.getMiterLimit()*m2vScale);
					float[] dash=basicStroke.getDashArray();
					if (dash!=null)
						for (int i=0; i<dash.length; i++)
							if ((dash[i]*=m2vScale)<1) dash[i]=1;
					float dash_phase=basicStroke.getDashPhase()*m2vScale;

					boundaryBorderStroke=new BasicStroke(width,cap,join,miterlimit,dash,dash_phase);
				}
			}
		}

		//transform
		Shape boundaryShape=m2v.createTransformedShape(shape);

		ShapeView view=new ShapeView(boundaryShape,boundaryPaint,
				boundaryBorderPaint,boundaryBorderStroke);
		
		view.setInteriorPickable(isInteriorPickable);
		
		//fill (0x10 grayscale, 0x08 normal)
		if ((panelFlags&(GeometryPanel.FILL_SOLID|GeometryPanel.FILL_ON))!=0)
		{
			//interior paint
			Paint interiorPaint=as.getFillPaint();

			if (interiorPaint!=null)
			{
				if ((panelFlags&GeometryPanel.FILL_SOLID)!=0)
				{
					interiorPaint=Color.LIGHT_GRAY;
				}

				if (interiorPaint instanceof FillPaint)
				{
					// Cloned before setModelToView, so the paint held by the AttributedShape is
					// not changed.
					interiorPaint=(Paint)((FillPaint)interiorPaint).clone();
					((FillPaint)interiorPaint).setModelToView(m2v);
				}
				interiorPaint=FILL_PAINT(interiorPaint,panelFlags);

				if (_isMarked())
				{
					interiorPaint=SELECT_FILL_PAINT(interiorPaint);
				}
				
				// The interior uses the original shape, not the stroke outline built above.
				Shape interiorShape=m2v.createTransformedShape(as);
				
				view.setInteriorShape(interiorShape);
				view.setInteriorPaint(interiorPaint);
			}
		}
		
		return view;
	}

	/**
	 * Creates specific View for Text.
	 * @param shape - text path border, before applying AffineTransform
	 * @param paint - border paint
	 * @param m2v - transform for border
	 * @param panelBounds - bounds of selection (set by Mouse interaction -> intersection mode for selections)
	 * @param panelFlags - configuration of properties set at surface (e.g. layer configuration)
	 */
	protected ShapeView _createTextView(Shape shape, Paint paint, AffineTransform m2v,
			Rectangle2D panelBounds, int panelFlags)
	{
//		transform bounding box
		Rectangle2D shapeBounds=shape.getBounds2D();
		
		Point2D p1=new Point2D.Double(shapeBounds.getX(),shapeBounds.getY()),
				p2=new Point2D.Double(shapeBounds.getX()+shapeBounds.getWidth(),shapeBounds.getY()),
				p3=new Point2D.Double(shapeBounds.getX()+shapeBounds.getWidth(),shapeBounds.getY()+shapeBounds.getHeight()),
				p4=new Point2D.Double(shapeBounds.getX(),shapeBounds.getY()+shapeBounds.getHeight());
		
		m2v.transform(p1,p1); m2v.transform(p2,p2); m2v.transform(p3,p3); m2v.transform(p4,p4);

		Rectangle2D r=new Rectangle2D.Double(p1.getX(),p1.getY(),0,0);
		r.add(p2.getX(),p2.getY()); r.add(p3.getX(),p3.getY()); r.add(p4.getX(),p4.getY());

		_addRawBoundingBox(r);

		// Padding is always based on DEFAULT_STROKE, since text outlines have no stroke of their
		// own.
		double lw2=0.5*DEFAULT_STROKE.getLineWidth()+1;
		
		r.setRect(p1.getX()-lw2,p1.getY()-lw2,0,0);
		r.add(p2.getX()-lw2,p2.getY()-lw2); r.add(p2.getX()+lw2,p2.getY()+lw2);
		r.add(p3.getX()-lw2,p3.getY()-lw2); r.add(p3.getX()+lw2,p3.getY()+lw2);
		r.add(p4.getX()-lw2,p4.getY()-lw2); r.add(p4.getX()+lw2,p4.getY()+lw2);
		
		_addBoundingBox(r);
		
		//visibility test
		if (panelBounds!=null)
		{
			if (!panelBounds.intersects(r)) return null;
		}

		//line paint
		if (paint==null) paint=Color.BLACK;

		Paint boundaryPaint=DRAW_PAINT(paint);
		Paint boundaryBorderPaint=boundaryPaint;
		
		Stroke boundaryBorderStroke=DEFAULT_STROKE;
		if (_isMarked())
		{
			boundaryPaint=SELECT_DRAW_PAINT(boundaryPaint);
			boundaryBorderStroke=SELECT_STROKE;
		}
		
		//transform
		Shape boundaryShape=m2v.createTransformedShape(shape);

		//build ShapeView
		ShapeView view=new TextView(boundaryShape,boundaryPaint,boundaryBorderPaint,boundaryBorderStroke);
		// Text is always pickable by its interior.
		view.setInteriorPickable(true);
		
		//Too small texts are shown as boxes.
		if((view.getBounds().getHeight()<this.m_minTextHeight) || (view.getBounds().getWidth()<this.m_minTextHeight)){
			Rectangle b=boundaryShape.getBounds();
			view=new ShapeView(b.getBounds2D(),null, boundaryBorderPaint, boundaryBorderStroke);
		} else {

			//interior paint
			Paint interiorPaint=paint;
			if (interiorPaint!=null) 
			{
				if (interiorPaint instanceof FillPaint)
					interiorPaint=(Paint)((FillPaint)interiorPaint).clone();
				interiorPaint=FILL_PAINT(interiorPaint,panelFlags);

				if (_isMarked())
				{
					interiorPaint=SELECT_FILL_PAINT(interiorPaint);
				}
				Shape interiorShape=boundaryShape;
				view.setInteriorShape(interiorShape);
				view.setInteriorPaint(interiorPaint);
			}
		}//else
		return view;
	}

	/**
	 * Returns Paint for draw.
	 */
	public static Paint DRAW_PAINT(Paint draw)
	{
		// Returns its argument as is.
		return draw;
	}

	/**
	 * Returns Paint for a border fill.
	 * @param panelFlags - flags controlling the look of the border fill.
	 */
	public static Paint FILL_PAINT(Paint fill, int panelFlags)
	{
		//transparent fill
		if ((panelFlags&GeometryPanel.RENDER_TRANSPARENTLY)!=0)
		{
			// Alpha is scaled to 180/255: 255 becomes 180, and 100 becomes 70 by integer division.
			if (fill instanceof java.awt.Color)
			{
				Color c=(Color)fill;
				return new Color(c.getRed(),c.getGreen(),c.getBlue(),c.getAlpha()*180/255);
			}
			else if (fill instanceof FillPaint)
				((FillPaint)fill).setTransparency(180);
		}

		return fill;
	}

	//select flags
	/**
	 * Returns Paint for a marked border.
	 */
	protected static Paint SELECT_DRAW_PAINT(Paint draw)
	{
		//create texture for color
		BufferedImage bi=new BufferedImage(12,12,BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d=(Graphics2D)bi.getGraphics();
		
		g2d.setPaint(draw);
		g2d.setStroke(SELECT_STROKE);

		g2d.drawLine(2,0,5,3);
		g2d.drawLine(0,6,3,7);
		g2d.drawLine(8,2,9,3);
		g2d.drawLine(6,9,9,6);
		
		return new TexturePaint(bi,new Rectangle2D.Double(0,0,12,12));
	}

	/**
	 * Returns Paint for marked border fill.
	 */
	protected static Paint SELECT_FILL_PAINT(Paint fill)
	{
		if (fill instanceof java.awt.Color)
		{
			Color cfill=(Color)fill;
			// Pure white is turned into black with the same alpha, so a marked white fill stays
			// visible.
			if (cfill.getRed()==Color.WHITE.getRed() && cfill.getGreen()==Color.WHITE.getGreen() && cfill.getBlue()==Color.WHITE.getBlue())
			{
				cfill=new Color(Color.BLACK.getRed(),Color.BLACK.getGreen(),Color.BLACK.getBlue(),cfill.getAlpha());
			}

			int[] mask=new int[4];
			mask[0]=cfill.getRed();
			mask[1]=cfill.getGreen();
			mask[2]=cfill.getBlue();
			mask[3]=cfill.getAlpha();

			// A new ABGR image starts fully transparent; only its 2x2 upper-left block is set, so
			// the 4x4 tile covers a quarter of the area with the fill color.
			BufferedImage bi=new BufferedImage(4,4,BufferedImage.TYPE_4BYTE_ABGR);
			WritableRaster wr=bi.getRaster();
			wr.setPixel(0,0,mask);
			wr.setPixel(0,1,mask);
			wr.setPixel(1,0,mask);
			wr.setPixel(1,1,mask); 
			bi.flush();

			return new TexturePaint(bi,new Rectangle2D.Double(0,0,4,4));
		}
		else if (fill instanceof FillPaint)
			((FillPaint)fill).setMarked(true);

		return fill;
	}
	
	/**
	 * Enlarges bounding box by given rectangle. 
	 */
	protected void _addBoundingBox(Rectangle2D r)
	{
		// The first rectangle is copied, so later changes to the caller's rectangle (as setRect in
		// _createShapeView) do not reach the stored box.
		if (m_boundingBox==null)
			m_boundingBox=new Rectangle2D.Double(r.getX(),r.getY(),r.getWidth(),r.getHeight());
		else
			m_boundingBox.add(r);
	}

	/**
	 * Enlarges raw bounding box by given rectangle. 
	 */
	protected void _addRawBoundingBox(Rectangle2D r)
	{
		// Copies the first rectangle for the same reason as _addBoundingBox.
		if (m_rawBoundingBox==null)
			m_rawBoundingBox=new Rectangle2D.Double(r.getX(),r.getY(),r.getWidth(),r.getHeight());
		else
			m_rawBoundingBox.add(r);
	}
	
	/**
	 * Returns if the items ViewController currently controls are marked
	 * (according to Marker).
	 */
	protected boolean _isMarked()
	{
		// Without a Marker nothing counts as marked.
		return (m_marker!=null? m_marker.isMarked() : false);
	}

	/**
	 * Returns if the item controlled by current ViewController is marked.
	 * @param chain - marker chain
	 * @param index - index in the objects enumeration list
	 */
	protected boolean _primitiveMarked(int chain, int index)
	{
		// Without a Marker no primitive counts as marked.
		return (m_marker!=null? m_marker.primitiveMarked(chain,index) : false);
	}
}
