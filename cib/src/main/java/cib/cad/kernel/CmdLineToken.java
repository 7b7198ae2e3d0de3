package cib.cad.kernel;

/**
 * Interface to be implemented by specific command line tokens.
 */
public interface CmdLineToken {

  /**
   * Sets the state of an instance to match the state described
   * by the specified token string.
   * @param token
   */
  public void fromString(String token);

}
