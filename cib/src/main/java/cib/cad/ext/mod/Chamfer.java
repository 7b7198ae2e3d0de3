package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.NoIntersectionException;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Operácia skosenia (chamfer) rohov medzi úsečkovými segmentmi.
 * <P>
 * Roh medzi dvoma koncovými vrcholmi sa skosí posunutím vrcholov a vložením
 * novej úsečky, vnútorný vrchol cesty sa nahradí novým úsečkovým segmentom.
 */
public class Chamfer extends Fillet {
/**
 * Režim zadávania parametrov
 */
private final static int MODE_DIST1_DIST2  = 0;
/**
 * The mode constants also index s_chamferValues and the first three dialog choices. Choice 3 is
 * OK.
 */
private final static int MODE_DIST1_ANGLE  = 1;
private final static int MODE_DIST2_ANGLE  = 2;
/**
 * Aktuálny režim zadávania hodnôt.
 */
private static int s_chamferMode = MODE_DIST1_DIST2;
/**
 * Hodnoty chamferu pre všetky módy zadávania.  
 * [MODE_DIST1_DIST2][0] = a
 * [MODE_DIST1_DIST2][1] = b
 * [MODE_DIST1_ANGLE][0] = a
 * [MODE_DIST1_ANGLE][1] = uhol [rad.]
 * [MODE_DIST2_ANGLE][0] = b
 * [MODE_DIST2_ANGLE][1] = uhol [rad.]
 * <br>
 * Veličiny:
 * a =     dĺžka chamferu na prvej úsečke,
 * b =     dĺžka chamferu na druhej úsečke.
 */
private static double[][] s_chamferValues =
                                    {{1.0, 1.0},
                                     {0.0, Math.PI / 2},
                                     {0.0, Math.PI / 2}};

//=========================================================================
/**
 * Počet skosených rohov.
 */
private int m_chamferedCorners = 0;

/**
 * Výsledok dialógu: index zvolenej voľby alebo CmdAbortedException.
 */
private transient Object m_input;



//=========================================================================
/**
 * Zistí, či výber obsahuje označené vrcholy, na ktorých je možné urobiť chamfer:
 * aspoň jeden vnútorný vrchol medzi dvoma úsečkami alebo párny počet koncových vrcholov.
 */
public static boolean isDoable() {
  // isDoable reads the selection of the Kernel singleton, not a passed context.
  Kernel krnl=Kernel.getInstance();
  Database db=krnl.getDatabase();
  Set<Component> selSet=db.getSelectSet();
  MarkerMap mm=db.getMarkerMap();
  int nEndVertices=0;
  int nInnerVertices=0;

  //... prehľadám selektovaný set a spočítam vhodné vrcholy
    for (Component comp:selSet) {//Iterate the selected components looking for the next defined vertices
        if (mm.hasMarkedPrimitives(comp,2) && comp instanceof CtrlSegments) {
          //... prejdeme všetky kontrolné body komponentu
            CtrlSegments ctrlSeg=(CtrlSegments) comp;
            NamedListIterator<Point2D> pit=comp.controlPointIterator();
            while (pit.hasNext())  {
              pit.next();
              int index=pit.previousIndex();
              // The marker map is queried by iteration index, while CtrlSegments is queried by
              // vertex name.
              int name= pit.previousName();//To get the vertices identity
              //... iba označené vrcholy
                if (mm.primitiveMarked(comp,2,index) &&
                  ctrlSeg.getCtrlType(name) == CtrlSegments.VERTEX ) {
                  int nSegs=ctrlSeg.getVertexSegmentCount( name);
                  // A vertex with a single segment is the end of an open path. It counts only if
                  // that segment is a line.
                  if ( nSegs == 1 ) {//End vertice is only there
                    // End vertice get the segment, only 1 and prove if it is line (type 8)
                    int segName=ctrlSeg.getVertexSegmentAt(name,0);
                    int segType=ctrlSeg.getCtrlType(segName);
                    if (segType == CtrlSegments.LINE)
                        nEndVertices++;
                  }
                  else if ( nSegs == 2 ) {//Inner vertice is between 2 segments
                      int segName0=ctrlSeg.getVertexSegmentAt(name,0);
                      int segName1=ctrlSeg.getVertexSegmentAt(name,1);
                      int segType0=ctrlSeg.getCtrlType(segName0);
                      int segType1=ctrlSeg.getCtrlType(segName1);
                      if ( segType0 == CtrlSegments.LINE &&
                           segType1 == CtrlSegments.LINE )
                          nInnerVertices++;
                      else if ( segType0 == CtrlSegments.MOVE &&
                           segType1 == CtrlSegments.LINE )
                          nEndVertices++;
                      else if ( segType1 == CtrlSegments.MOVE &&
                           segType0 == CtrlSegments.LINE )
                          nEndVertices++;
                  }
              }
            }
        }
      }


     // End vertices form corners in pairs, so an odd count is enough only together with an inner
     // vertex.
     if ( nInnerVertices >0 || ( nEndVertices>0 && nEndVertices%2==0 ) )
        return true;
      else
        return false;
}
/**
 * Vykoná chamfer na označených vrcholoch výberu.
 * Koncové vrcholy sa spracujú po pároch, vnútorné vrcholy jednotlivo.
 */
  public void doCmd(Object context) throws CmdAbortedException  {
    //... inicializácia
      Kernel krnl=(Kernel) context;
      Database db=krnl.getDatabase();
      Set<Component> cmpSet=db.getComponentSet();
      Set<Component> selSet=db.getSelectSet();
      MarkerMap mm=db.getMarkerMap();
      // One buffer is reused for every getSegmentCrds and setSegmentCrds call.
      double[] crds=new double[8];
      List<Fillet.Vertex> endVertices=new ArrayList<>();
      List<Fillet.Vertex> innerVertices=new ArrayList<>();

    // Ak nie je vyhovujúca kombinácia vyselektovaných entít, ukončíme spracovanie.
        if (!_analyseSelectedVertices(endVertices,innerVertices,CtrlSegments.LINE))
            return;

    // Spýtame sa na hodnotu chamferu.
      _promptForChamferValues();
    // Teraz vytvoríme chamfer v zmysle zoznamu selektovaných vertexov

      int nBadCorners=0;//Počet rohov, pre ktoré sa nedala vypočítať chamfer úsečka
      int nUnsupportedCorners=0;

     // Cyklus po všetkých chamferovaných rohoch.
       // End    -- End    - musím posunúť control pointy
        for (int i=0;i<endVertices.size();i+=2) {
          // 0.Prevezmi 2 vrcholy zo zoznamu a ich segmenty
            Fillet.Vertex vtx1=endVertices.get(i);
            Fillet.Vertex vtx2=endVertices.get(i+1);
            // For an end vertex only its first extendable segment is used.
            int seg1=vtx1.extendableSegments.get(0).intValue();
            int seg2=vtx2.extendableSegments.get(0).intValue();
         // 1a.Identifikovať typ zúčastnených segmentov (8 = úsečka)
           switch (vtx1.getCtrlSeg().getCtrlType(seg1)) {
             case  CtrlSegments.LINE: {
               if  (CtrlSegments.LINE != vtx1.getCtrlSeg().getSegmentCrds(seg1,crds))
                  throw new InternalError();
               Line2D l1=new Line2D.Double();
               // l1 runs from the vertex (P1) to the far end (P2), as _calculateChamferLine
               // expects.
               if  (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex1(seg1))
                  l1.setLine(crds[0], crds[1], crds[2], crds[3]);
               else if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex2(seg1))
                  l1.setLine(crds[2], crds[3], crds[0], crds[1]);
               else
                  throw new InternalError();

// 1b typ 2 segmenta
               switch (vtx2.getCtrlSeg().getCtrlType(seg2)) {
                    case  CtrlSegments.LINE: {
                      if  (CtrlSegments.LINE != vtx2.getCtrlSeg().getSegmentCrds(seg2,crds))
                         throw new InternalError();

                      Line2D l2=new Line2D.Double();
                      if  (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex1(seg2))
                        l2.setLine(crds[0], crds[1], crds[2], crds[3]);//line2D od vrcholu k druhému koncu
                      else if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2))
                        l2.setLine(crds[2], crds[3], crds[0], crds[1]);
                      else
                        throw new InternalError();

                  // 4.Ak sú oba vrcholy na tej istej ceste, vymeníme ich poradie
                       if (vtx1.comp==vtx2.comp && vtx1.subPath==vtx2.subPath) {
                           //Je nutné zmeniť poradie, tak aby vtx1 odkazoval na segment, ktorý sa rozdelí
                           Fillet.Vertex vtx=vtx1;
                           vtx1=vtx2;
                           vtx2=vtx;
                           Line2D l=l1;
                           l1=l2;
                           l2=l;
                           int seg=seg1;
                           seg1=seg2;
                           seg2=seg;
                       }

                      // 5.Vypočítaj chamfer úsečku
                      Line2D l=new Line2D.Double();
                        // The corner is skipped before anything has changed. continue goes to the
                        // next pair.
                        if  (!_calculateChamferLine(l1,l2,l)) {
                           nBadCorners++;
                           continue;
                        }

                        // Posunieme koncové vrcholy na konce chamfer úsečky
                           _saveState(vtx1.comp);
                           vtx1.comp.setControlPointStarts();
                           vtx1.comp.setControlPoint(l.getP1(),vtx1.name);
                           vtx1.comp.setControlPointEnds();

                           _saveState(vtx2.comp);
                           vtx2.comp.setControlPointStarts();
                           vtx2.comp.setControlPoint(l.getP2(),vtx2.name);
                           vtx2.comp.setControlPointEnds();

                            m_chamferedCorners++;

                        // 6.Pridaj medzi existujúci pár end vertexov nový chamfer segment
                          if (vtx1.comp==vtx2.comp && vtx1.subPath==vtx2.subPath) {
                              // The new segment from splitting seg1 becomes the chamfer from P1 to
                              // P2. Segment names have changed, so the vertex markers of the
                              // component are cleared.
                              int segNew=vtx1.getCtrlSeg().split(seg1);//Rozdeliť seg1
                              vtx1.getCtrlSeg().setCtrlType(CtrlSegments.LINE, segNew);
                              crds[0]=l.getX1(); crds[1]=l.getY1();
                              crds[2]=l.getX2(); crds[3]=l.getY2();
                              vtx1.getCtrlSeg().setSegmentCrds(segNew, crds);
                              //... Invalidate inner markers
                              mm.clearChain(vtx2.comp,2);
                          }
                          else {//Samostatná chamfer úsečka ako nová komponenta
                              // Ends on different components or sub paths get the chamfer as a
                              // separate line. The line is added to the drawing, the inserted list
                              // and the selection.
                              m_insertedComponent=new ComponentLine2D(l);
                              cmpSet.add(m_insertedComponent);
                              m_insertedComponents.add(m_insertedComponent);
                              selSet.add(m_insertedComponent);
                          }
                          break;
                        }//case 8
                        //... nesupported chamfer
                        default: {
                          nUnsupportedCorners++;
                        }
                     } //switch (vtx2.getCtrlSeg().getCtrlType(seg2))
                     // An unsupported second segment has already been counted once, so this break
                     // prevents counting it again as unsupported first segment.
                     break;
                  } //case 8
               default: {
                nUnsupportedCorners++;
               }                   
          }//switch(vtx1.getCtrlSeg().getCtrlType(seg1))          
     }//for (int i=0;i<endVertices.size();i+=2)
    // Inner -- vnútorné vrcholy
      for (Vertex vtx:innerVertices) {
          // An inner vertex without exactly two extendable segments is skipped without being
          // counted.
          if (vtx.extendableSegments.size()!=2)
              continue;
        // 1a.Identifikovať typ zúčastnených segmentov
            int seg1=vtx.extendableSegments.get(0).intValue();
            int seg2=vtx.extendableSegments.get(1).intValue();
           switch (vtx.getCtrlSeg().getCtrlType(seg1)) {
             case  CtrlSegments.LINE: {
               if (CtrlSegments.LINE != vtx.getCtrlSeg().getSegmentCrds(seg1,crds))
                  throw new InternalError();
               Line2D l1=new Line2D.Double();
               if  (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg1))
                  l1.setLine(crds[0], crds[1], crds[2], crds[3]);
               else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1))
                  l1.setLine(crds[2], crds[3], crds[0], crds[1]);
               else
                  throw new InternalError();

               switch (vtx.getCtrlSeg().getCtrlType(seg2)) {
                 case  CtrlSegments.LINE: {
                    // 1b typ 2 segmenta
                   if (CtrlSegments.LINE != vtx.getCtrlSeg().getSegmentCrds(seg2,crds))
                      throw new InternalError();

                   Line2D l2=new Line2D.Double();
                   if  (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg2))
                      l2.setLine(crds[0], crds[1], crds[2], crds[3]);
                   else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg2))
                     l2.setLine(crds[2], crds[3], crds[0], crds[1]);
                   else
                      throw new InternalError();

                   //    3.Vypočítaj chamfer úsečku
                   Line2D l=new Line2D.Double();
                     if  (!_calculateChamferLine(l1,l2,l)) {
			         nBadCorners++;
			         continue;
		         }

           //    4.Rozdeľ segment a novú časť pri vrchole nahraď chamfer úsečkou
                     _saveState(vtx.comp);

                     // After the split, the vertex lies on either seg1 or segNew. The piece
                     // touching the vertex is replaced by the chamfer.
                     int segNew=vtx.getCtrlSeg().split(seg1);//Rozdeliť seg1
                     int seg;//Segment, to be altered
                     boolean invert;//či treba obrátiť smer chamfer úsečky
                     // If the vertex is the first vertex of the piece, the piece runs from the
                     // seg2 side. The chamfer is then written P2 to P1, so its direction follows
                     // the path.
                     if  (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg1)) {
                         seg=seg1;
                         invert=true;
                     }
                     else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
                         seg=seg1;
                         invert=false;
                     }
                     else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(segNew)) {
                         seg=segNew;
                         invert=true;
                     }
                     else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(segNew)) {
                         seg=segNew;
                         invert=false;
                     }
                     else
                        throw new InternalError();

                     vtx.getCtrlSeg().setCtrlType(CtrlSegments.LINE, seg);
                     if(invert) {
                         crds[0]=l.getX2(); crds[1]=l.getY2();
                         crds[2]=l.getX1(); crds[3]=l.getY1();
                     }
                     else
                     {
                         crds[0]=l.getX1(); crds[1]=l.getY1();
                         crds[2]=l.getX2(); crds[3]=l.getY2();
                     }
                    vtx.getCtrlSeg().setSegmentCrds(seg, crds);

                     m_chamferedCorners++;

                //... Invalidate inner markers
                    mm.clearChain(vtx.comp,2);
                    break;
                } //case 8
                        //... nesupported chamfer
               default: {
                        nUnsupportedCorners++;
               }                   
          }//switch(vtx.getCtrlSeg().getCtrlType(seg2))
          break;
       } //case 8
              //... nesupported chamfer
       default: {
                 nUnsupportedCorners++;
      }                   
  }//switch(vtx.getCtrlSeg().getCtrlType(seg1))
 }//for (Vertex vtx:innerVertices)


    //... výpis výsledku
      String errMsg=null;
      // Failures are reported on System.err, while the count of chamfered corners is printed on
      // System.out every time, even when it is 0.
      if (nBadCorners!=0)
        errMsg=Messages.getString("ext.mod.Chamfer.0")
          + nBadCorners
          + Messages.getString("ext.mod.Chamfer.1");
      if(nUnsupportedCorners!=0) {
        String str=Messages.getString("ext.mod.Chamfer.2");
        if (errMsg==null)
            errMsg=str;
        else errMsg+="\n" + str;
       }
       if (errMsg!=null)
        System.err.println(errMsg);
        System.out.println(this);
  }




  /**
 *    Vráti správu o počte skosených rohov.
 */
public String toString() {
  return Messages.getString("ext.mod.Chamfer.4")
        +m_chamferedCorners
        +Messages.getString("ext.mod.Chamfer.5");
  }





  /**
 * Implementácia protokolu užívateľovho zadávania parametrov: a,b, resp. a,alfa, resp. b,beta.
 * Dialóg sa opakuje, kým užívateľ nezvolí OK.
 */
  private void _promptForChamferValues() throws CmdAbortedException
  {
    Kernel krnl=Kernel.getInstance();
    final UserInterface ui=krnl.getUserInterface();

    // The menu is shown again after each mode choice, with that mode checked and its values in the
    // prompt. Only OK (choice 3) returns.
    while (true) {
        CmdLineDialog dlg=ui.getCmdLineDialog();
          dlg.setUniqueName("ext.mod.Chamfer-menu0");
          dlg.setPrompt(Messages.getString("ext.mod.Chamfer.7"));
          dlg.addChoice("a b");
          dlg.setChoiceHints(0, Messages.getString("ext.mod.Chamfer.8"));
          dlg.addChoice("a alfa");
          dlg.setChoiceHints(1, Messages.getString("ext.mod.Chamfer.10"));
          dlg.addChoice("b beta");
          dlg.setChoiceHints(2, Messages.getString("ext.mod.Chamfer.12"));
          dlg.addSeparator();
          dlg.addChoice("OK");
          dlg.setDefaultChoice(3);
       //... nastaví aktuálne hodnoty do promptu
          if (s_chamferMode==MODE_DIST1_DIST2) {
              dlg.setChoiceChecked(0);
              double a=s_chamferValues[0][0];
              double b=s_chamferValues[0][1];
              dlg.setPrompt(Messages.getString("ext.mod.Chamfer.14")
                  + Geo2D.formatCoordinate(a)
                  + Messages.getString("ext.mod.Chamfer.15")
                  + Geo2D.formatCoordinate(b));
          }
          else if (s_chamferMode==MODE_DIST1_ANGLE) {
              dlg.setChoiceChecked(1);
              double a=s_chamferValues[1][0];
              double alfa=s_chamferValues[1][1];
              dlg.setPrompt(Messages.getString("ext.mod.Chamfer.16")
                 + Geo2D.formatCoordinate(a)
                 + Messages.getString("ext.mod.Chamfer.17")
                 + Geo2D.formatDegrees(Math.toDegrees(alfa)));
          }
          else if (s_chamferMode==MODE_DIST2_ANGLE) {
              dlg.setChoiceChecked(2);
              double b=s_chamferValues[2][0];
              double beta=s_chamferValues[2][1];
              dlg.setPrompt(Messages.getString("ext.mod.Chamfer.18")
                 + Geo2D.formatCoordinate(b)
                 + Messages.getString("ext.mod.Chamfer.19")
                 + Geo2D.formatDegrees(Math.toDegrees(beta)));
          }
       //... nastav callback pre zachytenie výsledku vo var-e m_input
          dlg.addListener(new CmdLineDialog.Listener() {
            public void choiceSelected(int iChoice) {
              m_input=new Integer(iChoice);
              ui.disposeCmdLineDialog();
          }
          public void dialogAborted() {
              m_input=new CmdAbortedException();
              ui.disposeCmdLineDialog();
          }
      });
      ui.showCmdLineDialog(dlg);

      // An abort propagates out of doCmd before any geometry is changed.
      if (m_input instanceof CmdAbortedException)
         throw (CmdAbortedException) m_input;

      if (m_input instanceof Integer) {
        switch((Integer) m_input) {
      // MODE_DIST1_DIST2

          case MODE_DIST1_DIST2: {
            double a=s_chamferValues[0][0];
            double b=s_chamferValues[0][1];
            while (true) {
               // The default length is 1.0, and values below Geo2D eps are asked again.
               a=krnl.getConstruction().distance2D(Messages.getString("ext.mod.Chamfer.20"),1.0);
               if (a<Geo2D.getEps())
                  System.err.println(Messages.getString("ext.mod.Chamfer.21"));
               else break;
            }
            while (true) {
               // The default for b is the a just entered, so confirming it gives an equal chamfer.
               b=krnl.getConstruction().distance2D(Messages.getString("ext.mod.Chamfer.22"),a);
               if (b<Geo2D.getEps())
                  System.err.println(Messages.getString("ext.mod.Chamfer.23"));
              else break;
            }
            // The mode and its values are stored only after all inputs for that mode have been
            // accepted.
            s_chamferMode=MODE_DIST1_DIST2;
            s_chamferValues[0][0]=a;
            s_chamferValues[0][1]=b;
            break;
          }
        // MODE_DIST1_ANGLE
           case MODE_DIST1_ANGLE:  {
              double a=s_chamferValues[1][0];
              double alfa=s_chamferValues[1][1];
              while (true) {
                a=krnl.getConstruction().distance2D(Messages.getString("ext.mod.Chamfer.24"),1.0);
                if (a<Geo2D.getEps())
                     System.err.println(Messages.getString("ext.mod.Chamfer.25"));
                else break;
            }
            while (true) {
                alfa=krnl.getConstruction().angle2D(Messages.getString("ext.mod.Chamfer.26"),
                Math.PI / 4);
                // The angle must lie strictly between 0 and π, by more than eps on each side. The
                // -1 only marks the rejected input before the next prompt.
                if (alfa<Geo2D.getEps() || alfa>Math.PI-Geo2D.getEps()) {
                  System.err.println(Messages.getString("ext.mod.Chamfer.27"));
                  alfa=-1;
                }
                else break;
            }
            s_chamferMode=MODE_DIST1_ANGLE;
            s_chamferValues[1][0]=a;
            s_chamferValues[1][1]=alfa;
            break;
          }
      // MODE_DIST2_ANGLE
          case MODE_DIST2_ANGLE:  {
              double b=s_chamferValues[2][0];
              double beta=s_chamferValues[2][1];
              while (true) {
                  b=krnl.getConstruction().distance2D(Messages.getString("ext.mod.Chamfer.28"),1.0);
                  if (b<Geo2D.getEps())
                       System.err.println(Messages.getString("ext.mod.Chamfer.29"));
                  else break;
              }
              while (true) {
                  beta=krnl.getConstruction().angle2D(Messages.getString("ext.mod.Chamfer.30"),
                  Math.PI / 4);
                  if (beta<Geo2D.getEps() || beta>Math.PI-Geo2D.getEps()) {
                      System.err.println(Messages.getString("ext.mod.Chamfer.31"));
                      beta=-1;
                  }
                  else break;
              }
              s_chamferMode=MODE_DIST2_ANGLE;
              s_chamferValues[2][0]=b;
              s_chamferValues[2][1]=beta;
              break;
            }
        // OK
          case 3: {
              return;
            }
      }//switch
    }//if
 }//while (true)
}//_promptForChamferValues


//=========================================================================
/**
 * Vypočíta chamfer úsečku medzi dvoma úsečkami, ktoré vychádzajú z rohového vrcholu
 * (bod P1 je pri vrchole, bod P2 je vzdialený koniec).
 * Koncové body chamferu sa určia od priesečníka predĺžených úsečiek
 * podľa aktuálneho režimu a hodnôt chamferu.
 * @param l1 prvá úsečka
 * @param l2 druhá úsečka 
 * @param l výsledná chamfer úsečka
 * @return  false, ak sa úsečky nepretínajú alebo chamfer presahuje za koniec niektorej z úsečiek.
 */
private boolean _calculateChamferLine(Line2D l1, Line2D l2, Line2D l)
{
    try {
      final double eps=Geo2D.getEps();

    // Priesečník predĺžených úsečiek
       Point2D  iscPnt=Geo2D.intersection(l1,true,l2,true,new Point2D.Double());
       l.setLine(iscPnt,iscPnt);

    // Urči vektory rovnobežné s oboma spojnicami
       Point2D ep1=l1.getP2();//Vzdialené konce pôvodných úsečiek
       Point2D ep2=l2.getP2();
      // Jednotkové smery od priesečníka

        Vector2D iscLeft=new Vector2D(iscPnt,ep1).normalize();
        Vector2D iscRight=new Vector2D(iscPnt,ep2).normalize();

        switch (s_chamferMode)  {
          case MODE_DIST1_DIST2: {
            double a=s_chamferValues[0][0];
            double b=s_chamferValues[0][1];
            // nastav dĺžky vektorov
              iscLeft.scaleBy(a);
              iscRight.scaleBy(b);
            break;
            }
          case MODE_DIST1_ANGLE: {
            double a=s_chamferValues[1][0];
            double beta=s_chamferValues[1][1];
            // gamma je uhol medzi úsečkami; sínusová veta:
            // b = a*sin(beta)/sin(alfa), alfa = PI - beta - gamma
            double gamma=iscLeft.getAngleSmallest(iscRight);
            double alfa=Math.PI - beta - gamma;
            // A triangle exists only if the two angles leave room for the third, so their sum must
            // stay below π.
            if (alfa<eps)
                return false;
            double b=(a*Math.sin(beta))/Math.sin(alfa);
            iscLeft.scaleBy(a);
            iscRight.scaleBy(b);
            break;
          }
          case MODE_DIST2_ANGLE: {
            double b=s_chamferValues[2][0];
            double alfa=s_chamferValues[2][1];
            // gamma je uhol medzi úsečkami; sínusová veta:
            // a = b*sin(alfa)/sin(beta), beta = PI - alfa - gamma
            double gamma=iscLeft.getAngleSmallest(iscRight);
            // The entered angle lies at the chamfer end on the second line. The same sine rule
            // gives a from b.
            double beta=Math.PI -alfa - gamma;
            if (beta<eps)
                return false;
            double a=(b*Math.sin(alfa))/Math.sin(beta);
            // nastav dĺžky vektorov
            iscLeft.scaleBy(a);
            iscRight.scaleBy(b);
            break;
          }  
          default: throw new InternalError();
        }//switch
        // Urči finálne súradnice chamfer čiary L(P1,P2)
        l.setLine(iscPnt.getX()+iscLeft.x,   iscPnt.getY()+iscLeft.y,
                         iscPnt.getX()+iscRight.x,iscPnt.getY()+iscRight.y);
        // Orientované predĺženie úsečiek od vrcholu po koncové body chamferu

                    Vector2D v=new Vector2D(l1.getP2(),l1.getP1());//Orientovaný úsek
                    Vector2D w=new Vector2D(l1.getP1(),l.getP1());
                    // This is the signed distance from the vertex to the chamfer end. It is
                    // positive beyond the vertex, where the line must be extended, and negative
                    // inside the line.
                    double extent1=w.length()*Math.signum(v.getScalarProduct(w));
                    v=new Vector2D(l2.getP2(),l2.getP1());//Orientovaný úsek
                    w=new Vector2D(l2.getP1(),l.getP2());
                    double extent2=w.length()*Math.signum(v.getScalarProduct(w));
            //... Chamfer nesmie presahovať za vzdialený koniec úsečky
                if (Geo2D.length(l1)+extent1<-eps  ||  Geo2D.length(l2)+extent2<-eps)
                        return false;
      }
      catch (NoIntersectionException e) {
        return false;
      }
      catch (NullVectorException e) {
        return false;
      }
      return true;
    }
}
