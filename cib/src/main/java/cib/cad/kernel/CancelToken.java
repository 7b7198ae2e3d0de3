package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;

/**
 * Indicates that the current command has been cancelled.
 */
public class CancelToken implements CmdLineToken{
  public void fromString(String token) {
    // The token's text is handed to the interpreter's cancel check.
    TokenInterpreter.checkCancel(token);
  }
  
  public String toString() {
    // The form the token takes on a command line.
    return "#cancel()";
  }
}
