/*
 * Checked exception for a variable outside the constraint being checked.
 */
package uk.ac.ic.prism.jhc02.csp;

public class InvalidAssignmentException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidAssignmentException(String pMessage)
  {
    super(pMessage);
  }
}
