package uk.ac.ic.prism.jhc02.csp;

/**
 * A variable with one assigned value from its domain, or null while it is unassigned.
 */
public class AssignedVariable extends Variable
{
  private String _value;

  public AssignedVariable(Variable pVariable, String pValue)
  {
    super(pVariable);
    _value = pValue;
  }

  public String getValue()
  {
    return _value;
  }
}
