/*
 * Checked exception that carries only a message, with no cause.
 */
package uk.ac.ic.prism.jhc02.csp;

public class CSPParseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CSPParseException(String pMessage)
  {
    super(pMessage);
  }
}
