package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;

/**
 * A token representing an '#interrupt(arglist)' statement.
 */
public class InterruptToken implements CmdLineToken {
  private String m_argList;
  
  public InterruptToken() {
    // Starts with an empty argument list, so toString works before fromString is called.
    m_argList = "";
  }
  
  /**
   * Creates a new InterruptToken with the specified argument list.
   * @param argList argument list of the interruption
   */
  public InterruptToken(String argList){
    // The argument is taken as a literal and stored decoded; toString encodes it again.
    m_argList = TextToken.literalToString(argList);
  }

  public void fromString(String token) {
    String interrupt = TokenInterpreter.getInterrupt(token);
    m_argList = TextToken.literalToString(interrupt);
  }

  public String toString() {
    // Re-encodes the stored text so that fromString can read the output back.
    return "#interrupt(" + TextToken.stringToLiteral(m_argList) + ")";
  }
  
  /**
   * Returns the text which is used as argument list to this interruption.
   * @return interruption arguments
   */
  public String getText(){
    return m_argList;
  }
}
