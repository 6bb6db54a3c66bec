/*
 * Holds one constraint-problem variable: a dotted name split into a path and a local name, a list
 * of domain values, and a repeatable flag with an optional repeat id. Every constructor funnels
 * into the five-argument one, which derives the local name and, when no path is given, the path
 * from the dotted name; getName joins them back together.
 */
package uk.ac.ic.prism.jhc02.csp;

import java.util.Arrays;
import java.util.List;

public class Variable
{
  private String _name;
  private String _path;
  private Boolean _repeatable;
  private String _repeatId;
  private List<String> _domain;

  public Variable(String pName, String[] pValues)
  {
    this(pName, null, pValues, false, null);
  }

  public Variable(String pName, String pPath, String[] pValues)
  {
    this(pName, pPath, pValues, false, null);
  }

  public Variable(String pName, String pPath, String[] pValues, boolean pRepeatable, String pRepeatId)
  {
    // For "a.b.c" with no path given, the local name becomes "c" and the path "a.b", so getName
    // returns "a.b.c" again; the split yields an empty array only when the name is all periods.
    String[] nameParts = pName.split("\\."); // regex for period
    if(nameParts.length == 0)
    {
      throw new IllegalArgumentException("An invalid variable name has been specified.");
    }
    else
    {
      _name = nameParts[nameParts.length - 1];
      if(pPath == null)
      {
        _path = pName.substring(0, pName.lastIndexOf('.'));
      }
      else
      {
        _path = pPath;
      }
    }

    // Arrays.asList gives a fixed-size list backed by the given array, so callers of getValues
    // cannot add or remove values.
    _domain = Arrays.asList(pValues);
    _repeatable = pRepeatable;
    _repeatId = pRepeatId;
  }

  protected Variable(Variable v)
  {
    // The copy keeps only the local name, path and domain, so its repeatable flag is false and its
    // repeat id null.
    this(v.getLocalName(), v.getPath(), v.getValues().toArray(new String[v.getValues().size()]));
  }

  public String getLocalName()
  {
    return _name;
  }

  public String getName()
  {
    return _path + "." + _name;
  }

  public String getPath()
  {
    return _path;
  }

  public List<String> getValues()
  {
    return _domain;
  }

  public String getValue(int i)
  {
    return _domain.get(i);
  }

  /**
   * Indicates whether a variable represents a repeatable property -- i.e., one
   * that requires multiple constraints to be processed for a single variable.
   *
   * @return true if the variable represents a repeatable property; otherwise
   *         false.
   */
  public boolean isRepeatable() {
    return _repeatable;
  }

  public String getDetails()
  {
    StringBuffer buf = new StringBuffer("Variable information for variable <" + _name + "> with path <" + _path + ">:\n");
    for(String value : _domain)
    {
      buf.append("\tValue: " + value + "\n");
    }

    return buf.toString();
  }
}
