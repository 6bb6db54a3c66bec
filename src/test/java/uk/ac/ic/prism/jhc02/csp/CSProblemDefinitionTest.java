/*
 * Checks loading and querying a constraint problem through one XML fixture, which each test parses
 * afresh. Variables are looked up by their dotted path plus name, and constraints are built from
 * the mapping elements. The tests cover the values each side permits, consistency of assigned
 * pairs in either argument order, the exceptions for bad input and bad assignments, and the
 * mapping dump written to standard error.
 */
package uk.ac.ic.prism.jhc02.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSProblemDefinitionTest
{
  /**
   * The two os-to-cc mappings cover the same pair, and the last mapping names a gpu variable that
   * is never declared. Mapping attributes use the bare variable name, while lookups elsewhere use
   * path plus name, such as build.compiler.
   */
  private static final String PROBLEM = """
      <PrismConstraints xmlns="http://libhpc.doc.ic.ac.uk/prism/constraints">
        <solver>simple</solver>
        <variables>
          <variable name="os" path="platform.os">
            <domain><value>linux</value><value>windows</value></domain>
          </variable>
          <variable name="cc" path="build.compiler" repeatable="true">
            <domain><value>gcc</value><value>msvc</value><value>clang</value></domain>
          </variable>
          <variable name="mpi" path="build.mpi">
            <domain><value>openmpi</value><value>msmpi</value></domain>
          </variable>
        </variables>
        <constraints>
          <mapping variable="os" targetVariable="cc" varvalue="linux">
            <targetValue>gcc</targetValue><targetValue>clang</targetValue>
          </mapping>
          <mapping variable="os" targetVariable="cc" varvalue="windows">
            <targetValue>msvc</targetValue><targetValue>clang</targetValue>
          </mapping>
          <mapping variable="cc" targetVariable="mpi" varvalue="gcc">
            <targetValue>openmpi</targetValue>
          </mapping>
          <mapping variable="os" targetVariable="gpu" varvalue="linux">
            <targetValue>cuda</targetValue>
          </mapping>
        </constraints>
      </PrismConstraints>
      """;

  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so a file written in
   * one test never reaches another.
   */
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private CSProblemDefinition load() throws Exception
  {
    return CSProblemDefinition.fromXML(PROBLEM);
  }

  private Constraint osCompiler(CSProblemDefinition pProblem)
  {
    // Per the counts asserted below, platform.os sits in exactly one constraint, the os/compiler
    // pair.
    return pProblem.getConstraintsForVariable("platform.os").get(0);
  }

  @Test
  public void loadsWithEachOverload() throws Exception
  {
    File file = _folder.newFile("problem.xml");
    Files.writeString(file.toPath(), PROBLEM);
    // The same text is parsed from a string, a UTF-8 byte stream and a file, and every result must
    // report the same solver and counts.
    CSProblemDefinition[] loaded = {
      CSProblemDefinition.fromXML(PROBLEM),
      CSProblemDefinition.fromXML(new ByteArrayInputStream(PROBLEM.getBytes(StandardCharsets.UTF_8))),
      CSProblemDefinition.fromXML(file)
    };
    for(CSProblemDefinition prob : loaded)
    {
      assertEquals("simple", prob.getSolverName());
      assertEquals(3, prob.getVariables().size());
      // Four mappings yield two constraints: os/cc is merged from two mappings, cc/mpi stands
      // alone, and the mapping to the undeclared gpu is dropped.
      assertEquals(2, prob.getConstraints().size());
    }
  }

  @Test
  public void rejectsMissingFileInvalidDocumentDoctypeAndNonXml()
  {
    // Every failure must surface as CSPInitException rather than an I/O or parser exception: a
    // missing file, a document without its solver element, a DOCTYPE declaring an entity, and
    // plain text.
    assertThrows(CSPInitException.class,
        () -> CSProblemDefinition.fromXML(new File(_folder.getRoot(), "missing.xml")));
    assertThrows(CSPInitException.class,
        () -> CSProblemDefinition.fromXML(PROBLEM.replace("<solver>simple</solver>", "")));
    assertThrows(CSPInitException.class,
        () -> CSProblemDefinition.fromXML("<!DOCTYPE PrismConstraints [<!ENTITY e \"x\">]>" + PROBLEM));
    assertThrows(CSPInitException.class, () -> CSProblemDefinition.fromXML("not xml"));
  }

  @Test
  public void groupsMappingsByPairAndSkipsUnknownIds() throws Exception
  {
    CSProblemDefinition prob = load();
    assertEquals("build.compiler", prob.getVariable("build.compiler").getName());
    // Lookup needs the full path-qualified name, so the bare name cc yields null rather than an
    // exception.
    assertNull(prob.getVariable("cc"));
    // Counts follow from the pairs: os is in one constraint, compiler in two (with os and with
    // mpi), and mpi in one. An unknown name gives null, not an empty list.
    assertEquals(1, prob.getConstraintsForVariable("platform.os").size());
    assertEquals(2, prob.getConstraintsForVariable("build.compiler").size());
    assertEquals(1, prob.getConstraintsForVariable("build.mpi").size());
    assertNull(prob.getConstraintsForVariable("gpu"));
  }

  @Test
  public void readsAVariable() throws Exception
  {
    CSProblemDefinition prob = load();
    Variable v = prob.getVariable("build.compiler");
    // The full name build.compiler splits into path build and local name compiler. Domain values
    // keep document order, so index 1 is msvc.
    assertEquals("compiler", v.getLocalName());
    assertEquals("build", v.getPath());
    assertEquals(Arrays.asList("gcc", "msvc", "clang"), v.getValues());
    assertEquals("msvc", v.getValue(1));
    // Only the compiler variable has repeatable="true"; os omits the attribute and must read as
    // false.
    assertTrue(v.isRepeatable());
    assertFalse(prob.getVariable("platform.os").isRepeatable());
    assertTrue(v.getDetails().contains("<compiler> with path <build>") && v.getDetails().contains("Value: clang"));
  }

  @Test
  public void givesValidValuesInBothDirections() throws Exception
  {
    Constraint c = osCompiler(load());
    assertEquals("platform.os::build.compiler", c.getName());
    assertEquals("Constraint[platform.os <-> build.compiler]", c.toString());
    // The constraint joins os with the repeatable compiler variable, and the test expects it to
    // report repeatable too.
    assertTrue(c.isRepeatable());
    // Forward lookup keeps the mapping's target order: linux allows gcc then clang.
    assertEquals(Arrays.asList("gcc", "clang"), c.getValidValues("platform.os", "linux"));
    List<String> reverse = c.getValidValues("build.compiler", "clang");
    // clang is listed under both linux and windows, so the reverse lookup returns both; the test
    // does not fix their order, so it sorts before comparing.
    reverse.sort(null);
    assertEquals(Arrays.asList("linux", "windows"), reverse);
    assertEquals(Arrays.asList("windows"), c.getValidValues("build.compiler", "msvc"));
    // A variable that is not one of the pair gets null, not an empty list.
    assertNull(c.getValidValues("build.mpi", "openmpi"));
  }

  @Test
  public void checksAssignedVariablesInEitherOrder() throws Exception
  {
    CSProblemDefinition prob = load();
    Constraint c = osCompiler(prob);
    Variable os = prob.getVariable("platform.os");
    Variable cc = prob.getVariable("build.compiler");
    // Each pair must give the same answer whichever side it is passed on: linux with gcc passes,
    // linux with msvc fails, and the swapped pairs below agree.
    assertTrue(c.constraintConsistent(new AssignedVariable(os, "linux"), new AssignedVariable(cc, "gcc")));
    assertFalse(c.constraintConsistent(new AssignedVariable(os, "linux"), new AssignedVariable(cc, "msvc")));
    assertTrue(c.constraintConsistent(new AssignedVariable(cc, "msvc"), new AssignedVariable(os, "windows")));
    assertFalse(c.constraintConsistent(new AssignedVariable(cc, "gcc"), new AssignedVariable(os, "windows")));
    // A null value means unassigned, and a pair with an unassigned side is expected to count as
    // consistent.
    assertTrue(c.constraintConsistent(new AssignedVariable(os, null), new AssignedVariable(cc, "msvc")));
    assertTrue(c.constraintConsistent(new AssignedVariable(os, "linux"), new AssignedVariable(cc, null)));
  }

  @Test
  public void rejectsAVariableOutsideTheConstraint() throws Exception
  {
    CSProblemDefinition prob = load();
    Constraint c = osCompiler(prob);
    AssignedVariable os = new AssignedVariable(prob.getVariable("platform.os"), "linux");
    AssignedVariable mpi = new AssignedVariable(prob.getVariable("build.mpi"), "openmpi");
    // build.mpi belongs to another constraint, so passing it in either position must throw
    // InvalidAssignmentException instead of returning false.
    assertThrows(InvalidAssignmentException.class, () -> c.constraintConsistent(mpi, os));
    assertThrows(InvalidAssignmentException.class, () -> c.constraintConsistent(os, mpi));
  }

  @Test
  public void logsBothMappings() throws Exception
  {
    Constraint c = osCompiler(load());
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The dump goes to standard error, so the stream is swapped for an autoflushing in-memory one.
    // The finally block restores the original even if printing throws, so later tests still write
    // to the real stream.
    System.setErr(new PrintStream(out, true));
    try
    {
      c.printConstraintMapping();
    }
    finally
    {
      System.setErr(err);
    }
    String log = out.toString();
    // Both directions must be logged: forward keyed by os values and reverse keyed by compiler
    // values. The log is also the failure message, so a failing test shows what was printed.
    assertTrue(log, log.contains("VARIABLE 1 <platform.os> -> VARIABLE 2 <build.compiler>"));
    assertTrue(log, log.contains("Key: linux\t\tValues: [gcc, clang]"));
    assertTrue(log, log.contains("VARIABLE 2 <build.compiler> -> VARIABLE 1 <platform.os>"));
    assertTrue(log, log.contains("Key: msvc\t\tValues: [windows]"));
  }
}
