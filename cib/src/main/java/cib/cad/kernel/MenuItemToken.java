package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;

/**
 * Token naming a menu choice. Its string form is #menu("text"), and getText returns the text
 * between the quotes.
 */
public class MenuItemToken
             implements CmdLineToken
/******************************************************************************/
{
   // - - - - - - - - - - - - - - - - - - - -  Instance Variables

      /**
       *    <!-- m_text -->Text that is displayed on the menu.</!--> */
      private String m_text;


   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - Public Methods
   
     /* <<Constructor>> */
      public MenuItemToken()
     /*----------------*/
      {
         // An empty choice still prints as #menu("").
         m_text = "";
         return;
      }


     /* <<Constructor>> */
      public MenuItemToken(String choice)
     /*-----------------*/
      {
         m_text = choice;
         return;
      }


     /** <<Interface Impl.>> Instantiates this token object from the given
      * String.
      */
      public void fromString(String token)
     /*---------------------------------*/
      {
         // Replaces any text set by a constructor; whatever TokenInterpreter.getMenu returns or
         // throws for this input passes straight through.
         m_text = TokenInterpreter.getMenu(token);
         return;
      }


     /** <<Interface Impl.>> Returns the String form of this token, whose
      * syntax is "#menu(\"some menu choice\")".
      */
      public String toString()
     /*--------------------*/
      {
         return "#menu(\"" + m_text + "\")";
      }
     

     /** Gets the text that is displayed on the menu when this MenuItemToken is
       * evaluated.
       */
      public String getText()
     /*-------------------*/
      {
         return m_text;
      }


} // class MenuItemToken
