/*
 * Command-line demo that loads a constraint problem from the file named by the first argument and
 * prints its solver name and each variable's details. For each constraint it prints which values
 * of the second variable each value of the first allows. It ends by giving both variables of the
 * first constraint their first domain value and printing whether that pair is consistent.
 */
import java.io.File;
import java.util.List;

import uk.ac.ic.prism.jhc02.csp.AssignedVariable;
import uk.ac.ic.prism.jhc02.csp.CSPInitException;
import uk.ac.ic.prism.jhc02.csp.CSProblemDefinition;
import uk.ac.ic.prism.jhc02.csp.Constraint;
import uk.ac.ic.prism.jhc02.csp.Variable;

/**
 * Loads the problem file named on the command line and prints what the library answers about it.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    CSProblemDefinition problem;
    try
    {
      problem = CSProblemDefinition.fromXML(new File(args[0]));
    }
    catch(CSPInitException e)
    {
      System.out.println("Cannot load the problem: " + e.getMessage());
      System.exit(1);
      // System.exit never returns, but the compiler cannot tell; this return keeps problem
      // definitely assigned after the catch.
      return;
    }

    System.out.println("Solver: " + problem.getSolverName());
    for(Variable v : problem.getVariables())
    {
      System.out.print(v.getDetails());
    }

    List<Constraint> constraints = problem.getConstraints();
    for(Constraint c : constraints)
    {
      System.out.println(c);
      for(String value : problem.getVariable(c.getVariable1FQName()).getValues())
      {
        System.out.println("\t" + c.getVariable1FQName() + " = " + value + " allows "
            + c.getVariable2FQName() + " in " + c.getValidValues(c.getVariable1FQName(), value));
      }
    }

    // This assumes the problem defines at least one constraint; an empty list makes get(0) throw.
    Constraint first = constraints.get(0);
    Variable v1 = problem.getVariable(first.getVariable1FQName());
    Variable v2 = problem.getVariable(first.getVariable2FQName());
    AssignedVariable a1 = new AssignedVariable(v1, v1.getValue(0));
    AssignedVariable a2 = new AssignedVariable(v2, v2.getValue(0));
    System.out.println(a1.getName() + " = " + a1.getValue() + " and " + a2.getName() + " = " + a2.getValue()
        + " consistent with " + first.getName() + ": " + first.constraintConsistent(a1, a2));
  }
}
