package uk.ac.ic.prism.jhc02.csp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary constraint between two variables. It is built from a map of each var1 value to the var2
 * values it allows, and the var2-to-var1 direction is derived from that map.
 */
public class Constraint
{
  private static final Logger LOG = LoggerFactory.getLogger(Constraint.class.getName());

  private Variable _var1;
  private Variable _var2;
  private Map<String,List<String>> _constraintMappingVar1Var2;
  private Map<String,List<String>> _constraintMappingVar2Var1;
  // Set when either of the two variables is repeatable.
  private boolean _repeatable = false;

  public Constraint(Variable pVar1, Variable pVar2, Map<String,List<String>> pMapping)
  {
    this._var1 = pVar1;
    this._var2 = pVar2;
    // pMapping is stored as given, while the reverse is computed once here. Later changes to
    // pMapping are not reflected in the reverse direction.
    this._constraintMappingVar1Var2 = pMapping;
    this._constraintMappingVar2Var1 = buildReverseMapping(pMapping);
    if(this._var1.isRepeatable() || this._var2.isRepeatable())
    {
      this._repeatable = true;
    }
  }

  public String getVariable1LocalName()
  {
    return this._var1.getLocalName();
  }

  public String getVariable2LocalName()
  {
    return this._var2.getLocalName();
  }

  public String getVariable1FQName()
  {
    return this._var1.getName();
  }

  public String getVariable2FQName()
  {
    return this._var2.getName();
  }


  public boolean isRepeatable() {
    return _repeatable;
  }

  /**
   * Returns the list of valid values for the other variable in the
   * constraint, given the value of the named variable.
   *
   * @param varName fully qualified name of the variable whose value is given
   * @param varValue the value of that variable
   * @return the valid values of the other variable, or null if the variable
   *         is not part of this constraint or the value has no mapping
   */
  public List<String> getValidValues(String varName, String varValue) {
    // var1 is tested first, so if both variables share a name the forward mapping is always used.
    if(_var1.getName().equals(varName)) {
      return this._constraintMappingVar1Var2.get(varValue);
    }
    else if(_var2.getName().equals(varName)) {
      return this._constraintMappingVar2Var1.get(varValue);
    }
    else {
      return null;
    }
  }

  // TODO: Also need constraintConsistentWithFixedValues

  public boolean constraintConsistent(AssignedVariable v1, AssignedVariable v2) throws InvalidAssignmentException
  {
    String v1Name = v1.getName();
    String v2Name = v2.getName();
    if(v1Name.equals(_var1.getName()) || v1Name.equals(_var2.getName()))
    {
      if(v2Name.equals(_var1.getName()) || v2Name.equals(_var2.getName()))
      {
        // A null value on either side counts as consistent. Only two assigned values are checked
        // against the mappings.
        if(v1.getValue() == null && v2.getValue() == null)
        {
          LOG.debug("Both variables provided to the consistency check are null!");
          return true;
        }
        else if(v1.getValue() == null)
        {
          LOG.debug("First variable provided to the consistency check is null. Restricting domain of v2");
          return true; // TODO Can we do better the consistency checks here?!!
        }
        else if(v2.getValue() == null)
        {
          LOG.debug("Second variable provided to the consistency check is null. Restricting domain of v1");
          return true; // TODO Can we do better the consistency checks here?!!
        }
        else
        {
          // Both variables have values, so check them against the mapping
          if(v1Name.equals(this.getVariable1FQName()))
          {
            List<String> validValues = this._constraintMappingVar1Var2.get(v1.getValue());
            if(validValues != null && validValues.contains(v2.getValue()))
            {
              return true;
            }
          }
          else
          {
            List<String> validValues = this._constraintMappingVar2Var1.get(v1.getValue());
            if(validValues != null && validValues.contains(v2.getValue()))
            {
              return true;
            }
          }
          // Inconsistent when v1's value has no mapping or its mapping lacks v2's value.
          return false;
        }
      }
      else
      {
        throw new InvalidAssignmentException("ERROR: Variable 2 is not part of this constraint <" + getName() + ">.");
      }
    }
    else
    {
      throw new InvalidAssignmentException("ERROR: Variable 1 is not part of this constraint <" + getName() + ">.");
    }
  }

  /**
   * Inverts source-to-targets into target-to-sources. Example: {a:[x,y], b:[x]} gives {x:[a,b],
   * y:[a]}, with list order unspecified. The sets drop duplicate sources. A source with an empty
   * target list does not appear.
   */
  private Map<String,List<String>> buildReverseMapping(Map<String,List<String>> mapping)
  {
    Map<String,List<String>> reverseMapping = new HashMap<String,List<String>>();
    Map<String,Set<String>> tempMap = new HashMap<String,Set<String>>();

    Set<String> s;
    for(String key : mapping.keySet())
    {
      List<String> values = mapping.get(key);
      for(String targetVal : values)
      {
        if(!tempMap.containsKey(targetVal))
        {
          s = new HashSet<String>();
          s.add(key);
          tempMap.put(targetVal, s);
        }
        else
        {
          s = tempMap.get(targetVal);
          s.add(key);
        }
      }
    }

    for(String key : tempMap.keySet())
    {
      s = tempMap.get(key);
      reverseMapping.put(key, new ArrayList<String>(s));
    }

    return reverseMapping;
  }

  public void printConstraintMapping()
  {

    // The text is built even when debug logging is off.
    StringBuffer buf = new StringBuffer("CONSTRAINT MAPPING VARIABLE 1 <" + _var1.getName() + "> -> VARIABLE 2 <" + _var2.getName() + ">\n\n");
    for(String key : _constraintMappingVar1Var2.keySet())
    {
      buf.append("Key: " + key + "\t\tValues: " + _constraintMappingVar1Var2.get(key).toString() + "\n");
    }

    buf.append("\n\nCONSTRAINT MAPPING VARIABLE 2 <" + _var2.getName() + "> -> VARIABLE 1 <" + _var1.getName() + ">\n\n");
    for(String key : _constraintMappingVar2Var1.keySet())
    {
      buf.append("Key: " + key + "\t\tValues: " + _constraintMappingVar2Var1.get(key).toString() + "\n");
    }

    LOG.debug("CONSTRAINT MAPPINGS:\n\n" + buf.toString());
  }

  // TODO: Hash function to work for repeatable variables!?
  public String getName() {
    // TODO: Is it safe to use the fully qualified variable names as part of
    //       the constraint name?
    return getVariable1FQName() + "::" + getVariable2FQName();
  }

  @Override
  public String toString() {
    // Uses the same pair of names as the "::" key in CSProblemDefinition.
    return "Constraint[" + getVariable1FQName() + " <-> " +
        getVariable2FQName() + "]";
  }
}
