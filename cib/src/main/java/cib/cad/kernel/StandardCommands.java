/*
 * Registers the built-in command names on a Kernel. addAll calls krnl.addCmd once per name,
 * passing the name string and the class that implements it as a Class literal, so no command
 * object is created here. The method keeps no state of its own; all of its effect goes through the
 * kernel passed in, and a null kernel fails on the first call with a NullPointerException. Several
 * names are aliases for one class, and many names differ from their class names, so the string a
 * user types has to be looked up here rather than guessed from the class.
 */
package cib.cad.kernel;

import cib.cad.db.att.AddAttributeCmds;
import cib.cad.db.layer.AddLayerCmds;
import cib.cad.ext.dxf.ExportDXF;
import cib.cad.ext.dxf.ImportDXF;
import cib.cad.ext.dxf.ImportDXFGroup;
import cib.cad.ext.mod.BreakSegments;
import cib.cad.ext.mod.Chamfer;
import cib.cad.ext.mod.ChangeSegmentType;
import cib.cad.ext.mod.CloseAllGroups;
import cib.cad.ext.mod.CloseGroup;
import cib.cad.ext.mod.DragTool;
import cib.cad.ext.mod.Extend;
import cib.cad.ext.mod.Fillet;
import cib.cad.ext.mod.GroupComponents;
import cib.cad.ext.mod.Join;
import cib.cad.ext.mod.NewGroup;
import cib.cad.ext.mod.Offset;
import cib.cad.ext.mod.OpenGroup;
import cib.cad.ext.mod.SelectControlPoints;
import cib.cad.ext.mod.UnselectControlPoints;
import cib.cad.ext.mod.Smash;
import cib.cad.ext.mod.SplitSegments;
import cib.cad.ext.mod.Trim;
import cib.cad.ext.mod.UngroupComponents;
import cib.cad.kernel.cmds.About;
import cib.cad.kernel.cmds.AddArc;
import cib.cad.kernel.cmds.AddBezierCurve;
import cib.cad.kernel.cmds.AddCircle;
import cib.cad.kernel.cmds.AddClasspath;
import cib.cad.kernel.cmds.AddDINTitleBlock;
import cib.cad.kernel.cmds.AddDimAngle;
import cib.cad.kernel.cmds.AddDimParallel;
import cib.cad.kernel.cmds.AddImage;
import cib.cad.kernel.cmds.AddLine;
import cib.cad.kernel.cmds.AddMacroCell;
import cib.cad.kernel.cmds.AddPath;
import cib.cad.kernel.cmds.AddPlugin;
import cib.cad.kernel.cmds.AddRectangle;
import cib.cad.kernel.cmds.AddResourceDir;
import cib.cad.kernel.cmds.AddStringFeature;
import cib.cad.kernel.cmds.AddSymbol;
import cib.cad.kernel.cmds.AddText;
import cib.cad.kernel.cmds.AddTextFeature;
import cib.cad.kernel.cmds.Again;
import cib.cad.kernel.cmds.AttriRestore;
import cib.cad.kernel.cmds.AttriSave;
import cib.cad.kernel.cmds.ChangeFeatures;
import cib.cad.kernel.cmds.CheckForUpdates;
import cib.cad.kernel.cmds.Checksum;
import cib.cad.kernel.cmds.CommandLogging;
import cib.cad.kernel.cmds.ConRestore;
import cib.cad.kernel.cmds.ConSave;
import cib.cad.kernel.cmds.ContextMenu;
import cib.cad.kernel.cmds.ContinuePath;
import cib.cad.kernel.cmds.CopyMirror;
import cib.cad.kernel.cmds.CopyRectArray;
import cib.cad.kernel.cmds.CopyRotate;
import cib.cad.kernel.cmds.CopyScale;
import cib.cad.kernel.cmds.CopyTranslate;
import cib.cad.kernel.cmds.DrawingSettings;
import cib.cad.kernel.cmds.DumpBindings;
import cib.cad.kernel.cmds.DumpClasspath;
import cib.cad.kernel.cmds.DumpComponents;
import cib.cad.kernel.cmds.DumpDatabaseStatistics;
import cib.cad.kernel.cmds.DumpMouseStrokeProp;
import cib.cad.kernel.cmds.DumpPlugins;
import cib.cad.kernel.cmds.DumpProperties;
import cib.cad.kernel.cmds.DumpResourcePath;
import cib.cad.kernel.cmds.Echo;
import cib.cad.kernel.cmds.Exec;
import cib.cad.kernel.cmds.Exit;
import cib.cad.kernel.cmds.GetConAngle2D;
import cib.cad.kernel.cmds.GetConArc2D;
import cib.cad.kernel.cmds.GetConCircle2D;
import cib.cad.kernel.cmds.GetConDistance2D;
import cib.cad.kernel.cmds.GetConLine2D;
import cib.cad.kernel.cmds.GetConLineSeg2D;
import cib.cad.kernel.cmds.GetConPoint2D;
import cib.cad.kernel.cmds.GetConScale2D;
import cib.cad.kernel.cmds.GetConVector2D;
import cib.cad.kernel.cmds.Help;
import cib.cad.kernel.cmds.HelpCommands;
import cib.cad.kernel.cmds.HelpDev;
import cib.cad.kernel.cmds.Info;
import cib.cad.kernel.cmds.Intro;
import cib.cad.kernel.cmds.Load;
import cib.cad.kernel.cmds.MacroLoad;
import cib.cad.kernel.cmds.Message;
import cib.cad.kernel.cmds.Mirror;
import cib.cad.kernel.cmds.ModifyImages;
import cib.cad.kernel.cmds.New;
import cib.cad.kernel.cmds.PickNear;
import cib.cad.kernel.cmds.Play;
import cib.cad.kernel.cmds.PosBack;
import cib.cad.kernel.cmds.PosBackward;
import cib.cad.kernel.cmds.PosForward;
import cib.cad.kernel.cmds.PosFront;
import cib.cad.kernel.cmds.PosSwap;
import cib.cad.kernel.cmds.Preferences;
import cib.cad.kernel.cmds.Print;
import cib.cad.kernel.cmds.PrintCrossPlatform;
import cib.cad.kernel.cmds.PrintDefault;
import cib.cad.kernel.cmds.PrintSelector;
import cib.cad.kernel.cmds.PutCmd;
import cib.cad.kernel.cmds.Record;
import cib.cad.kernel.cmds.Redo;
import cib.cad.kernel.cmds.ReferenceDialog;
import cib.cad.kernel.cmds.Remove;
import cib.cad.kernel.cmds.RemoveCmd;
import cib.cad.kernel.cmds.RemoveFeature;
import cib.cad.kernel.cmds.RepaintGUI;
import cib.cad.kernel.cmds.Resume;
import cib.cad.kernel.cmds.Rotate;
import cib.cad.kernel.cmds.Scale;
import cib.cad.kernel.cmds.SelectAll;
import cib.cad.kernel.cmds.SelectByName;
import cib.cad.kernel.cmds.SelectByPickInside;
import cib.cad.kernel.cmds.SelectByPickIntersect;
import cib.cad.kernel.cmds.SetAgainCmd;
import cib.cad.kernel.cmds.SetConSettings;
import cib.cad.kernel.cmds.SetDimMaster;
import cib.cad.kernel.cmds.SetDrawPanelLayout;
import cib.cad.kernel.cmds.SetGridParam;
import cib.cad.kernel.cmds.SetMouseStrokeProperty;
import cib.cad.kernel.cmds.SetNaturalUnit;
import cib.cad.kernel.cmds.SetProperty;
import cib.cad.kernel.cmds.SetScale;
import cib.cad.kernel.cmds.SetUserCoordinateSystem;
import cib.cad.kernel.cmds.SetViewport;
import cib.cad.kernel.cmds.SetWorldUnits;
import cib.cad.kernel.cmds.StartGui;
import cib.cad.kernel.cmds.Stop;
import cib.cad.kernel.cmds.Store;
import cib.cad.kernel.cmds.StoreAs;
import cib.cad.kernel.cmds.Suspend;
import cib.cad.kernel.cmds.Translate;
import cib.cad.kernel.cmds.TranslateByMouseDrag;
import cib.cad.kernel.cmds.Undo;
import cib.cad.kernel.cmds.UnselectAll;
import cib.cad.kernel.cmds.UnselectByName;
import cib.cad.kernel.cmds.UnselectByPickInside;
import cib.cad.kernel.cmds.UnselectByPickIntersect;
import cib.cad.kernel.cmds.VarDistance;
import cib.cad.kernel.cmds.VarMMperNU;
import cib.cad.kernel.cmds.VarText;
import cib.cad.kernel.cmds.VisitCADENAS;
import cib.cad.kernel.cmds.WinFit;
import cib.cad.kernel.cmds.WinFlagsConstruction;
import cib.cad.kernel.cmds.WinFlagsFill;
import cib.cad.kernel.cmds.WinFlagsFillTransparency;
import cib.cad.kernel.cmds.WinFlagsGrid;
import cib.cad.kernel.cmds.WinFlagsGroupContext;
import cib.cad.kernel.cmds.WinFlagsImage;
import cib.cad.kernel.cmds.WinFlagsLinePattern;
import cib.cad.kernel.cmds.WinFlagsLineWidth;
import cib.cad.kernel.cmds.WinFlagsRender;
import cib.cad.kernel.cmds.WinFlagsText;
import cib.cad.kernel.cmds.WinMove;
import cib.cad.kernel.cmds.WinMoveByMouseDrag;
import cib.cad.kernel.cmds.WinMoveByMouseWheel;
import cib.cad.kernel.cmds.WinScale;
import cib.cad.kernel.cmds.WinScaleByMouseWheel;
import cib.cad.kernel.cmds.WinZoom;

/**
	 * This class registers the standard commands.
	 * To use a command an identifyier is bound 
	 * to a class which implements the command.
	 */
	public class StandardCommands   {
	 
		 /** 
			* Binds the information of the standard commands to
			* an instance of kernel.  
			*/
		 public static void addAll( Kernel krnl) {
							  
		  // AddCmd and PutCmd are both bound to PutCmd, so the two names reach the same
		  // implementation; removing one of these lines leaves the other name working.
		  krnl.addCmd( "AddCmd", PutCmd.class);
		  krnl.addCmd( "PutCmd", PutCmd.class);
		  krnl.addCmd( "RemoveCmd", RemoveCmd.class);
		  // The history commands; setagain is bound to SetAgainCmd, whose class name has a Cmd
		  // suffix that the key does not.
		  krnl.addCmd( "undo", Undo.class);
		  krnl.addCmd( "redo", Redo.class);
		  krnl.addCmd( "again", Again.class);
		  krnl.addCmd( "setagain", SetAgainCmd.class);
		  
		  // intro
		  krnl.addCmd( "intro", Intro.class);
		  // Each help key gets its own class, for example helpCmds maps to HelpCommands; the keys
		  // are not cased alike (helpdev and helpCmds), so callers must copy them exactly as
		  // written here.
		  krnl.addCmd( "help", Help.class);
		  krnl.addCmd( "helpdev", HelpDev.class);
		  krnl.addCmd( "helpCmds", HelpCommands.class);
		  krnl.addCmd( "info", Info.class);
		  krnl.addCmd( "about", About.class);
		  
		  // Three keys map to Exit, so bye, exit and quit all reach one implementation; changing
		  // Exit changes all three.
		  krnl.addCmd( "bye", Exit.class);
		  krnl.addCmd( "exit", Exit.class);
		  krnl.addCmd( "quit", Exit.class);
		  
		  // the drawing settings
		  krnl.addCmd( "setScale", SetScale.class);   
		  // The setting keys mostly follow their class names; setUCS is the one abbreviation and
		  // maps to SetUserCoordinateSystem.
		  krnl.addCmd( "setWorldUnits", SetWorldUnits.class);   
		  krnl.addCmd( "setNaturalUnit", SetNaturalUnit.class);   
		  krnl.addCmd( "setUCS", SetUserCoordinateSystem.class);
		  krnl.addCmd( "setDimMaster", SetDimMaster.class);			 
		  
		  krnl.addCmd( "settings", DrawingSettings.class);
		  
		  // Short keys with long classes: dump maps to DumpComponents and stat maps to
		  // DumpDatabaseStatistics.
		  krnl.addCmd( "dump", DumpComponents.class);
		  krnl.addCmd( "dumpBindings", DumpBindings.class);
		  krnl.addCmd( "stat", DumpDatabaseStatistics.class);
		  
		  // These two keys bind classes from the db.att and db.layer packages, as the imports
		  // show, rather than from kernel.cmds like most entries in this method.
		  krnl.addCmd( "addAttributeCmds", AddAttributeCmds.class);
		  krnl.addCmd( "addLayerCmds", AddLayerCmds.class);
		  krnl.addCmd( "addLine", AddLine.class);
		  krnl.addCmd( "addCircle", AddCircle.class);
		  krnl.addCmd( "addPath", AddPath.class);
		  krnl.addCmd( "addBezierCurve", AddBezierCurve.class);
		  krnl.addCmd( "addRectangle", AddRectangle.class);
		  // addDim binds AddDimAngle and addDimPar binds AddDimParallel, so the shorter key is the
		  // angle dimension, not a general one.
		  krnl.addCmd( "addDim", AddDimAngle.class);
		  krnl.addCmd( "addDimPar", AddDimParallel.class);  
		  krnl.addCmd( "addText", AddText.class);
		  krnl.addCmd( "addImage", AddImage.class);
		
		  krnl.addCmd( "addSymbol", AddSymbol.class);
		  // addTitleBlock maps to AddDINTitleBlock; the key omits the DIN part of the class name.
		  krnl.addCmd( "addTitleBlock", AddDINTitleBlock.class);
		  
		  krnl.addCmd( "remove", Remove.class);
		  krnl.addCmd( "new", New.class);
		  krnl.addCmd( "store", Store.class);
		  krnl.addCmd( "storeas", StoreAs.class);
		  krnl.addCmd( "load", Load.class);
		  krnl.addCmd( "macroload", MacroLoad.class);
		  krnl.addCmd( "checksum", Checksum.class);
		  

		  // The pick keys without a suffix, selectByPick and unselectByPick, are bound to the
		  // Intersect classes; the Inside classes need keys ending in Inside.
		  krnl.addCmd( "selectAll", SelectAll.class);
		  krnl.addCmd( "unselectAll", UnselectAll.class);
		  krnl.addCmd( "selectByName", SelectByName.class);
		  krnl.addCmd( "unselectByName", UnselectByName.class);
		  krnl.addCmd( "pickNear", PickNear.class);
		  krnl.addCmd( "selectByPick", SelectByPickIntersect.class);
		  krnl.addCmd( "unselectByPick", UnselectByPickIntersect.class);
		  krnl.addCmd( "selectByPickInside", SelectByPickInside.class);
		  krnl.addCmd( "unselectByPickInside", UnselectByPickInside.class);
		  krnl.addCmd( "translate", Translate.class);
		  krnl.addCmd( "translateByMouseDrag", TranslateByMouseDrag.class);
		  krnl.addCmd( "rotate", Rotate.class);
		  krnl.addCmd( "scale", Scale.class);
		  krnl.addCmd( "mirror", Mirror.class);
		  // copy and copyTranslate both map to CopyTranslate, so a plain copy is the translating
		  // copy, not a rotate, scale or mirror copy.
		  krnl.addCmd( "copy", CopyTranslate.class);
		  krnl.addCmd( "copyTranslate", CopyTranslate.class);
		  krnl.addCmd( "copyRotate", CopyRotate.class);
		  krnl.addCmd( "copyScale", CopyScale.class);
		  krnl.addCmd( "copyMirror", CopyMirror.class);
		  krnl.addCmd( "copyRectArray", CopyRectArray.class);
		 
		  
		  // GUI maps to StartGui; the key is all capitals, unlike most keys in this method.
		  krnl.addCmd( "GUI", StartGui.class);
		  
		  // print and print1 both bind Print, print0 binds PrintDefault, print2 binds
		  // PrintCrossPlatform and _print binds PrintSelector, so each printing class has a
		  // numbered or prefixed key of its own while print stays an alias for Print.
		  krnl.addCmd( "print", Print.class);
		  krnl.addCmd( "_print", PrintSelector.class);
		  krnl.addCmd( "print0", PrintDefault.class);
		  krnl.addCmd( "print1", Print.class);
		  krnl.addCmd( "print2", PrintCrossPlatform.class);
		  krnl.addCmd( "RepaintGUI", RepaintGUI.class);
		  
		  // The window keys are capitalized exactly like their classes, for example WinScale maps
		  // to WinScale.
		  krnl.addCmd( "WinScale", WinScale.class);
		  krnl.addCmd( "WinMove", WinMove.class);
		  krnl.addCmd( "WinZoom", WinZoom.class);
		  krnl.addCmd( "WinFit", WinFit.class);
	
		  // Each WinFlags key matches its class name, so there is one key per flag class.
		  krnl.addCmd( "WinFlagsConstruction", WinFlagsConstruction.class);
		  krnl.addCmd( "WinFlagsFill", WinFlagsFill.class);
		  krnl.addCmd( "WinFlagsFillTransparency", WinFlagsFillTransparency.class);
		  krnl.addCmd( "WinFlagsGrid", WinFlagsGrid.class);
		  krnl.addCmd( "WinFlagsImage", WinFlagsImage.class);
		  krnl.addCmd( "WinFlagsLineWidth", WinFlagsLineWidth.class);
		  krnl.addCmd( "WinFlagsLinePattern", WinFlagsLinePattern.class);
		  krnl.addCmd( "WinFlagsRender", WinFlagsRender.class);
		  krnl.addCmd( "WinFlagsText", WinFlagsText.class);
		  krnl.addCmd( "WinFlagsGroupContext", WinFlagsGroupContext.class);
		  
		  krnl.addCmd( "WinScaleByMouseWheel", WinScaleByMouseWheel.class);
		  krnl.addCmd( "WinMoveByMouseWheel", WinMoveByMouseWheel.class);
		  krnl.addCmd( "WinMoveByMouseDrag", WinMoveByMouseDrag.class);
		  // SetViewport, Play and AddMacroCell are bound under keys equal to their class names.
		  krnl.addCmd( "SetViewport", SetViewport.class);
		  krnl.addCmd( "Play", Play.class);
		  krnl.addCmd( "AddMacroCell", AddMacroCell.class);
	
		  // Logging maps to CommandLogging; Record, Suspend, Resume and Stop keep their class
		  // names as keys.
		  krnl.addCmd( "Logging", CommandLogging.class);
		  krnl.addCmd( "Record", Record.class);
		  krnl.addCmd( "Suspend", Suspend.class);
		  krnl.addCmd( "Resume", Resume.class);
		  krnl.addCmd( "Stop", Stop.class);
		  krnl.addCmd( "Echo", Echo.class);
		  krnl.addCmd( "Message", Message.class);
		  // AddArc starts with a capital letter, while addLine and addCircle above do not; whether
		  // lookups ignore case is up to Kernel, which is not decided in this method.
		  krnl.addCmd( "AddArc", AddArc.class);
		  
		  krnl.addCmd( "AttriSave", AttriSave.class);
		  krnl.addCmd( "AttriRestore", AttriRestore.class);
		  krnl.addCmd( "ConSave", ConSave.class);
		  krnl.addCmd( "ConRestore", ConRestore.class);
		  krnl.addCmd( "SetConSettings", SetConSettings.class);
		  // The Con keys drop the Get prefix and 2D suffix of their classes, so ConPoint maps to
		  // GetConPoint2D and ConArc to GetConArc2D.
		  krnl.addCmd( "ConPoint", GetConPoint2D.class);
		  krnl.addCmd( "ConVector", GetConVector2D.class);
		  krnl.addCmd( "ConAngle", GetConAngle2D.class);
		  krnl.addCmd( "ConDistance", GetConDistance2D.class);
		  krnl.addCmd( "ConScale", GetConScale2D.class);
		  krnl.addCmd( "ConLine", GetConLine2D.class);
		  krnl.addCmd( "ConLineSeg", GetConLineSeg2D.class);
		  krnl.addCmd( "ConCircle", GetConCircle2D.class);
		  krnl.addCmd( "ConArc", GetConArc2D.class);	  
					
		  // SetRectangularGrid is bound to SetGridParam, so the key and the class share no name.
		  krnl.addCmd( "SetRectangularGrid", SetGridParam.class);
		  
		  krnl.addCmd( "AddStringFeature", AddStringFeature.class);
		  krnl.addCmd( "AddTextFeature", AddTextFeature.class);
		  krnl.addCmd( "RemoveFeature", RemoveFeature.class);
		  krnl.addCmd( "ChangeFeatures", ChangeFeatures.class);
		  // SetProp maps to SetProperty, DumpProps to DumpProperties and RefDlg to
		  // ReferenceDialog, all shortened keys.
		  krnl.addCmd( "SetProp", SetProperty.class);
		  krnl.addCmd( "DumpProps", DumpProperties.class);
		  krnl.addCmd( "SetMouseStrokeProp", SetMouseStrokeProperty.class);
		  krnl.addCmd( "DumpMouseStrokeProp", DumpMouseStrokeProp.class);
		  krnl.addCmd( "RefDlg", ReferenceDialog.class);
		  
		  // The DXF classes come from ext.dxf; AddDXFGroup is bound to ImportDXFGroup, so the key
		  // says Add where the class says Import.
		  krnl.addCmd( "ImportDXF", ImportDXF.class);
		  krnl.addCmd( "AddDXFGroup", ImportDXFGroup.class);
		  krnl.addCmd( "ExportDXF", ExportDXF.class);
		  
		  krnl.addCmd( "AddClasspath", AddClasspath.class);
		  // DumpClassPath has a capital P in Path, while its class DumpClasspath and the key
		  // AddClasspath use a small p.
		  krnl.addCmd( "DumpClassPath", DumpClasspath.class);
		  krnl.addCmd( "AddResourceDir", AddResourceDir.class);
		  krnl.addCmd( "DumpResourcePath", DumpResourcePath.class);

		  krnl.addCmd( "AddPlugin", AddPlugin.class);
		  krnl.addCmd( "DumpPlugins", DumpPlugins.class);
		  // SetLayout maps to SetDrawPanelLayout; PosBack and the other Pos keys below match their
		  // class names.
		  krnl.addCmd( "SetLayout", SetDrawPanelLayout.class);
		  krnl.addCmd( "PosBack", PosBack.class);
		  krnl.addCmd( "PosFront", PosFront.class);
		  krnl.addCmd( "PosBackward", PosBackward.class);
		  krnl.addCmd( "PosForward", PosForward.class);
		  krnl.addCmd( "PosSwap", PosSwap.class);	
		  krnl.addCmd( "ContextMenu", ContextMenu.class);
		  
		  // modifications
		  krnl.addCmd( "chamfer", Chamfer.class);
		  krnl.addCmd( "fillet", Fillet.class);
		  krnl.addCmd( "extend", Extend.class);
		  krnl.addCmd( "trim", Trim.class);
		  krnl.addCmd( "offset", Offset.class);
		  krnl.addCmd( "join", Join.class);
		  krnl.addCmd( "smash", Smash.class);
		  krnl.addCmd( "split", SplitSegments.class);
		  krnl.addCmd( "break", BreakSegments.class);
		  krnl.addCmd( "changeType", ChangeSegmentType.class);
		  krnl.addCmd( "selectPoints", SelectControlPoints.class);
		  krnl.addCmd( "unselectPoints", UnselectControlPoints.class);
		  krnl.addCmd( "dragTool", DragTool.class);
		  krnl.addCmd( "group", GroupComponents.class);
		  krnl.addCmd( "ungroup", UngroupComponents.class);
		  krnl.addCmd( "newGroup", NewGroup.class);
		  krnl.addCmd( "openGroup", OpenGroup.class);
		  krnl.addCmd( "closeGroup", CloseGroup.class);
		  krnl.addCmd( "closeAllGroups", CloseAllGroups.class);
		  
		  // continuePath, modifyImages, exec and checkForUpdates use lower camel case keys that
		  // match their class names apart from the first letter.
		  krnl.addCmd( "continuePath", ContinuePath.class);	
		  krnl.addCmd( "modifyImages", ModifyImages.class);	
		  krnl.addCmd( "exec", Exec.class);
		  krnl.addCmd( "checkForUpdates", CheckForUpdates.class);  
		  
		  // Each var key maps to the class with the same name apart from the first letter, for
		  // example varMMperNU maps to VarMMperNU.
		  krnl.addCmd( "varText", VarText.class);
		  krnl.addCmd( "varDistance", VarDistance.class);
		  krnl.addCmd( "varMMperNU", VarMMperNU.class);
		  
		  // prefs maps to Preferences; visitCADENAS is the last registration and matches its class
		  // name apart from the first letter.
		  krnl.addCmd( "prefs", Preferences.class);
		  krnl.addCmd( "visitCADENAS", VisitCADENAS.class);
	  }
	}
