package cib.cad.db.comp;

import cib.cad.db.att.Attributes;
import cib.cad.db.feature.Feature;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.ObservableObject;
import cib.util.coll.NamedListIterator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Iterator;


/**
 * A <code>Component</code> is a geometric element of the model. It provides
 * named collections of attributed shapes, texts and images, a set of control
 * points identified by integers, attributes and features.
 */

public interface Component extends Serializable, Cloneable, ObservableObject  {

    /**
     * Redeclared as public, since Object.clone is protected. Callers can then copy a component
     * through this interface without casting to a concrete class.
     */
    public Object clone( );


    /**
     * The argument is typed as the interface, so any implementation may be passed. Unlike the
     * setters, no exception is declared for an argument of another kind.
     */
    public void  assign(Component comp);


    /**
     * The transform maps each point by a 3x3 matrix. For example,
     * AffineTransform.getTranslateInstance(5, 0) maps (1, 2) to (6, 2), and a scale of 2 maps it
     * to (2, 4).
     */
    public void  transformBy(AffineTransform at);


    /*------------------------------------------------------------
     |
     |    Shape Access Methods
     |
     +-----------------------------------------------------------*/
    /** Returns the ith shape. */
    public AttributedShape  getShape(int ith) throws IllegalArgumentException;

    /**
     * Uses the same index as getShape. Like setControlPoint, it is declared to throw
     * UnsupportedOperationException where a component does not allow replacing its shapes.
     */
    public void  setShape(AttributedShape shape, int ith) throws UnsupportedOperationException;

    /** Returns a named forward iterator over the shapes. */
    @SuppressWarnings("deprecation")
    public NamedListIterator<AttributedShape>  shapeIterator( );


    /*------------------------------------------------------------
     |
     |    Text Access Methods
     |
     +-----------------------------------------------------------*/
    /** Returns the ith attributed text. */
    public AttributedText  getText(int ith) throws IllegalArgumentException;

    /**
     * Uses the same index as getText. Components whose texts cannot be replaced signal it with
     * UnsupportedOperationException.
     */
    public void  setText(AttributedText text, int ith) throws UnsupportedOperationException;

    /** Returns a named forward iterator over all attributed texts. */
    @SuppressWarnings("deprecation")
    public NamedListIterator<AttributedText>  textIterator( );



    /*------------------------------------------------------------
     |
     |    Access, Modification of Control Points
     |
     +-----------------------------------------------------------*/
    /**
     * Returns <code>true</code> if this component has a control point of type 'num'.
     */
    public boolean  hasControlPoint(int num);


    /**
     * Returns the control point 'num' of this component.
     * @throws IllegalArgumentException if the component has no such control point.
     */
    public Point2D  getControlPoint(int num) throws IllegalArgumentException;


    /**
     * Returns the number of children nodes of 'node' in the control point tree.
     */
    public int  getControlPointChildrenCount(int node);


    /**
     * Returns the ith child of node in the control point tree.
     */
    public int  getControlPointChild(int node, int ith);


    /**
     * Marks the start of a series of <code>setControlPoint</code> calls.
     */
    public void  setControlPointStarts( );


    /**
     * Sets a control point for this <code>Component</code>.
     *
     * @param num The control point type.
     * @throws UnsupportedOperationException Is thrown when the component
     *         does not have this control point, or the component does not
     *         support set operations.
     */
    public void  setControlPoint(Point2D pt, int num) throws UnsupportedOperationException;


    /**
     * Marks the end of a series of <code>setControlPoint</code> calls.
     */
    public void  setControlPointEnds( );


    /**
     * Marks the start of a series of <code>removeControlPoint</code> calls.
     */
    public void  removeControlPointStarts( );


    /**
     * Removes a control point of this <code>Component</code>.
     *
     * @param num The control point type.
     * @throws UnsupportedOperationException Is thrown when the component does not
     *         support this operation.
     */
    public void  removeControlPoint(int num) throws UnsupportedOperationException;


    /**
     * Marks the end of a series of <code>removeControlPoint</code> calls.
     */
    public void  removeControlPointEnds( );


    /**
     * Returns the control points iterator for this <code>Component</code>.
     */
    public @SuppressWarnings("deprecation") NamedListIterator<Point2D>  controlPointIterator( );







    /*------------------------------------------------------------
     |
     |    Access Methods on Images
     |
     +-----------------------------------------------------------*/
    public AttributedImage  getImage(int ith) throws IllegalArgumentException;


    /**
     * Uses the same index as getImage. UnsupportedOperationException marks components whose images
     * cannot be replaced, matching setShape and setText.
     */
    public void  setImage(AttributedImage image, int ith) throws UnsupportedOperationException;


    /**
     * Named forward iterator over the images, in the same form as shapeIterator and textIterator.
     * The annotation silences deprecation warnings raised by this declaration.
     */
    public @SuppressWarnings("deprecation") NamedListIterator<AttributedImage>  imageIterator( );



    /*------------------------------------------------------------
     |
     |    Access to Attributes
     |
     +-----------------------------------------------------------*/

    public void  setAttributes(Attributes attr) throws UnsupportedOperationException;


    /**
     * Returns a reference to the attributes defining the external properties of this
     * component.
     */
    public Attributes  getAttributes( );



    /*------------------------------------------------------------
     |
     |    Methods to deal with Self-Contained Features
     |
     +-----------------------------------------------------------*/
    /**
     * <code>hasFeature</code> answers the question whether a particular
     * <code>Feature</code> is part of the external property representation
     * of the component.
     */
    public boolean  hasFeature(String type);


     /**
      * Returns a <code>Feature</code> if this component specifies this kind of feature.
      * If 'type' is unknown to the component, or the component does not support
      * self-contained attributes, an exception is thrown.
      */
   public Feature getFeature(String type) throws UnsupportedOperationException, IllegalArgumentException;


    /**
     * Sets a <code>Feature</code> for this <code>Component</code>.
     *
     * @param feature The <code>Feature</code>.
     * @throws IllegalArgumentException Is thrown, when the type of the feature
     *         is not supported by the <code>Component</code>.
     * @throws UnsupportedOperationException Is thrown, when the component does not
     *         support self-contained attributes.
     */
    public void setFeature(Feature feature) throws UnsupportedOperationException, IllegalArgumentException;


    /**
     * Returns an iterator over the features actually available in this <code>Component</code>.
     */
    public Iterator<Feature> featureIterator( );

}
