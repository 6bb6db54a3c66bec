/*
 * Checked exception for a problem that cannot be loaded, optionally wrapping the cause.
 */
package uk.ac.ic.prism.jhc02.csp;

public class CSPInitException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CSPInitException(String pMessage)
  {
    super(pMessage);
  }

  public CSPInitException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
