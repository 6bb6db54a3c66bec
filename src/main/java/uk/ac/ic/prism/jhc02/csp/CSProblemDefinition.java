package uk.ac.ic.prism.jhc02.csp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderXSDFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constraint problem read from a PRISMConstraints XML document. Variables are keyed by fully
 * qualified name and constraints by "var1::var2". Each constraint is also listed under both of its
 * variables. Instances are made only through fromXML.
 */
public class CSProblemDefinition {

  private static final Logger LOG = LoggerFactory.getLogger(CSProblemDefinition.class.getName());

  private static final Namespace PRISM_CONSTRAINTS_NS = Namespace.getNamespace(
      "http://libhpc.doc.ic.ac.uk/prism/constraints");

  private String _solver;
  private Map<String, Variable> _variables;
  private Map<String, Constraint> _constraints;
  private Map<String, List<Constraint>> _constraintsByVariable;

  private CSProblemDefinition(String solverName) {
    // Only the per-variable index starts non-null. The variable and constraint maps stay null
    // until fromXML sets them.
    _constraintsByVariable = new HashMap<String, List<Constraint>>();
    _solver = solverName;
  }

  public String getSolverName()
  {
    return _solver;
  }

  /**
   * Returns a fresh list in HashMap order, which is unspecified.
   */
  public List<Variable> getVariables() {
    return new ArrayList<Variable>(_variables.values());
  }

  public Variable getVariable(String pName) {
    return _variables.get(pName);
  }

  /**
   * Keys come from getName(), so when two variables share a fully qualified name only the later
   * one is kept.
   */
  private void setVariables(List<Variable> pVars) {
    Map<String, Variable> varMap = new HashMap<String, Variable>();
    for(Variable v : pVars) {
      varMap.put(v.getName(), v);
    }
    setVariables(varMap);
  }

  private void setVariables(Map<String, Variable> pVarMap) {
    this._variables = pVarMap;
  }

  public List<Constraint> getConstraints() {
    return new ArrayList<Constraint>(_constraints.values());
  }

  private void setConstraints(List<Constraint> pConstraints) {
    Map<String, Constraint> constMap = new HashMap<String, Constraint>();
    for(Constraint c : pConstraints) {
      String var1Name = c.getVariable1FQName();
      String var2Name = c.getVariable2FQName();
      // The key is ordered, so A::B and B::A are separate entries.
      constMap.put(var1Name+"::"+var2Name, c);

      // Also update the map of constraints by variable (by adding the current
      // constraint to each of the two variables)
      if(!_constraintsByVariable.containsKey(var1Name)) {
        _constraintsByVariable.put(var1Name, new ArrayList<Constraint>());
      }
      if(!_constraintsByVariable.containsKey(var2Name)) {
        _constraintsByVariable.put(var2Name, new ArrayList<Constraint>());
      }
      // A constraint is reachable from either end. If both ends share a name, it is added to that
      // one list twice.
      _constraintsByVariable.get(var1Name).add(c);
      _constraintsByVariable.get(var2Name).add(c);
    }
    setConstraints(constMap);
  }

  private void setConstraints(Map<String, Constraint> pConstraintMap) {
    this._constraints = pConstraintMap;
  }


  /**
   * Lines are joined with no separator, so line breaks vanish: "<a>\n<b/>" becomes "<a><b/>". Text
   * that spans lines loses its break. Files.readAllLines decodes as UTF-8.
   */
  public static CSProblemDefinition fromXML(File xmlFile) throws CSPInitException, CSPParseException {
    Path xmlPath = xmlFile.toPath();
    if(!Files.exists(xmlPath)) {
      throw new CSPInitException("The specified file <" + xmlPath.toString()
          + "> does not exist.");
    }
    List<String> xmlLines;
    try
    {
      xmlLines = Files.readAllLines(xmlPath);
    }
    catch(IOException e)
    {
      LOG.error("Error reading data from XML file: " + e.getMessage());
      throw new CSPInitException("Error reading data from XML file.", e);
    }
    StringBuffer xmlBuffer = new StringBuffer();
    for(String line : xmlLines) {
      xmlBuffer.append(line);
    }
    return fromXML(xmlBuffer.toString());
  }

  /**
   * Decodes with the platform default charset and drops line breaks, as the File overload does.
   * The stream is read to its end but not closed here.
   */
  public static CSProblemDefinition fromXML(InputStream xmlStream) throws CSPInitException, CSPParseException {
    StringBuffer xmlBuf = new StringBuffer();
    BufferedReader reader = new BufferedReader(new InputStreamReader(xmlStream));

    String line = null;
    try
    {
      while((line = reader.readLine()) != null) {
        xmlBuf.append(line);
      }
    }
    catch (IOException e)
    {
      LOG.error("Error reading XML data from resource file: " + e.getMessage());
      throw new CSPInitException("Error reading XML data from resource file.", e);
    }

    return fromXML(xmlBuf.toString());
  }

  /**
   * The schema is looked up first as a file relative to the working directory, then as a classpath
   * resource. Read and validation failures surface as CSPInitException. CSPParseException is
   * thrown only for a wrong root element.
   */
  public static CSProblemDefinition fromXML(String xmlData) throws CSPInitException, CSPParseException {
    // TODO: Refactor this to use JAXB rather than JDOM unmarshalling!
    File schemaFile = new File("src/main/resources/xml/PRISMConstraints.xsd"); // TODO: Use a URI.
    InputStream is = null;
    if(!schemaFile.exists()) {
      is = CSProblemDefinition.class.getClassLoader().getResourceAsStream(
          "xml/PRISMConstraints.xsd");

      if(is == null) {
        throw new CSPInitException("Unable to get access to schema file...");
      }
    }
    else {
      try
      {
        is = new FileInputStream(schemaFile);
      }
      catch (FileNotFoundException e)
      {
        throw new CSPInitException("Unable to get access to schema file...");
      }
    }


    // Parse the XML file and read in all constraint information
    XMLReaderXSDFactory xsdFactory;
    Document doc;
    try {
      // Every document built below is validated against this schema. Later steps lean on that for
      // required elements and attributes.
      xsdFactory = new XMLReaderXSDFactory(new Source[] {new StreamSource(is)});
    } catch (JDOMException e1) {
      LOG.error("The provided XML was invalid and could not be parsed: "
          + e1.getMessage());
      LOG.error("Check that the provided XML conforms to the PRISMConstraints schema.");
      throw new CSPInitException("Error parsing XML.", e1);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        // The schema has been read or rejected by now, so a failed close loses nothing.
      }
    }

    try
    {
      SAXBuilder parser = new SAXBuilder(xsdFactory);
      // Reject DOCTYPE declarations to prevent external entity resolution
      parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = parser.build(new StringReader(xmlData));
    }
    catch (JDOMException e)
    {
      LOG.error("The provided XML was invalid and could not be parsed: "
          + e.getMessage());
      LOG.error("Check that the provided XML conforms to the PRISMConstraints schema.");
      throw new CSPInitException("Error parsing XML.", e);
    }
    catch(IOException e) {
      LOG.error("Error reading XML file: " + e.getMessage());
      throw new CSPInitException("Error reading XML file.", e);
    }

    Element root = doc.getRootElement();
    // Only the local name is compared; the namespace is not checked here.
    if(!root.getName().equals("PrismConstraints")) {
      throw new CSPParseException("ERROR: Unexpected root element found.");
    }

    // We know the root element is PrismConstraints, so we can safely read off
    // the solver to use for this solve.
    Element solverEl = root.getChild("solver", PRISM_CONSTRAINTS_NS);
    // getChild returns null when there is no solver element in this namespace, so this line needs
    // it present.
    String solverName = solverEl.getText();
    LOG.debug("Processing XML for solver <{}>", solverName);

    CSProblemDefinition prob = new CSProblemDefinition(solverName);

    // Parse out the variables we need to solve for.
    Map<String, Variable> idVariableMap = prob.getVariablesFromXML(root);

    // Build reverse maps to allow us to create a sensible representation of
    // the constraints for the inner solver to act upon.
    Map<String, String> varIdNameMap = new HashMap<String, String>();
    // Maps XML ids to fully qualified names, because mapping elements refer to variables by id.
    for(String varId : idVariableMap.keySet()) {
      varIdNameMap.put(varId, idVariableMap.get(varId).getName());
    }

    // Set the variables for the problem instance and then grab the
    // constraints from the XML file.
    prob.setVariables(new ArrayList<Variable>(idVariableMap.values()));

    // Parse out the constraints between variables.
    List<Constraint> constraints = prob.getConstraintsFromXML(root, varIdNameMap);

    prob.setConstraints(constraints);

    return prob;
  }

  private Map<String, Variable> getVariablesFromXML(Element pRoot) {
    // TODO: Use the XPath versions of the methods rather than the col ones
    //       that we have used below, where sensible!
    Map<String, Variable> idVarMap = new HashMap<String, Variable>();
    // Only the first variables child of the root is read. With none, get(0) throws
    // IndexOutOfBoundsException.
    Element variablesEl = pRoot.getContent(
        new ElementFilter("variables", PRISM_CONSTRAINTS_NS)).get(0);
    List<Element> variables = variablesEl.getContent(new ElementFilter("variable", PRISM_CONSTRAINTS_NS));
    LOG.debug("We have <{}> variables...", variables.size());

    Variable var;
    for(Element v : variables) {
      // If the name or path attribute is missing, getAttribute returns null and this throws
      // NullPointerException.
      String id = v.getAttribute("name").getValue();
      String fqName = v.getAttribute("path").getValue();
      boolean repeatable = false;
      String repeatId = null;
      if(v.getAttribute("repeatable") != null) {
        try {
          // An absent or unparseable value leaves the variable non-repeatable.
          repeatable = v.getAttribute("repeatable").getBooleanValue();
        } catch (DataConversionException e) {
          // TODO Should probably throw an error here rather than just
          //      silently ignoring it!
          // TODO At least this is safe though because the Schema will not
          //      validate unless it's a boolean.
          repeatable = false;
        }
      }
      if(v.getAttribute("repeat-id") != null) {
        repeatId = v.getAttribute("repeat-id").getValue();
      }
      LOG.debug("Processing variable <{}> with id <{}>", fqName, id);

      Element domain = v.getContent(new ElementFilter("domain", PRISM_CONSTRAINTS_NS)).get(0);
      List<Element> domainValues = domain.getContent(new ElementFilter("value", PRISM_CONSTRAINTS_NS));
      LOG.debug("We have <{}> domain values...", domainValues.size());

      String[] values = new String[domainValues.size()];
      for(int i = 0; i < domainValues.size(); i++) {
        values[i] = domainValues.get(i).getValue();
      }

      // The path is passed as null, so Variable splits the fully qualified name itself.
      var = new Variable(fqName, null, values, repeatable, repeatId);
      // A repeated id replaces the earlier variable.
      idVarMap.put(id, var);
    }

    return idVarMap;
  }

  private List<Constraint> getConstraintsFromXML(Element pRoot,
      Map<String, String> pVarIdNameMap) {
    // Now process the constraints between the variables
    List<Constraint> cList = new ArrayList<Constraint>();
    Element constraintsEl = pRoot.getContent(new ElementFilter("constraints", PRISM_CONSTRAINTS_NS)).get(0);
    List<Element> mappings = constraintsEl.getContent(new ElementFilter("mapping", PRISM_CONSTRAINTS_NS));
    LOG.debug("We have <{}> constraint mappings...", mappings.size());

    // Group the mapping elements from the XML by their pair of variables, so
    // that a single constraint is built for each pair.
    Map<String, List<Element>> mappingList = new HashMap<String, List<Element>>();
    for(Element mapping : mappings) {
      String var1Id = mapping.getAttributeValue("variable");
      String var2Id = mapping.getAttributeValue("targetVariable");
      // An unknown id maps to null, which is never a key in _variables. Such mappings are logged
      // and skipped rather than thrown.
      if(!_variables.containsKey(pVarIdNameMap.get(var1Id))) {
        LOG.error("ERROR: Unable to process mapping for variable <"
            + pVarIdNameMap.get(var1Id) + "> to <" + pVarIdNameMap.get(var2Id)
            + ">. Variable 1 doesn't exist.");
      }
      else if(!_variables.containsKey(pVarIdNameMap.get(var2Id))) {
        LOG.error("ERROR: Unable to process mapping for variable <"
            + pVarIdNameMap.get(var1Id) + "> to <" + pVarIdNameMap.get(var2Id)
            + ">. Variable 2 doesn't exist.");
      }
      else {
        // Mappings are grouped by the ordered pair of fully qualified names, and all mappings for
        // one pair feed a single constraint.
        if(!mappingList.containsKey(pVarIdNameMap.get(var1Id)+"::"+pVarIdNameMap.get(var2Id))) {
          mappingList.put(pVarIdNameMap.get(var1Id)+"::"+pVarIdNameMap.get(var2Id),
              new ArrayList<Element>());
        }
        mappingList.get(pVarIdNameMap.get(var1Id)+"::"+pVarIdNameMap.get(var2Id)).add(mapping);
      }


      // TODO Need to handle order of the constraints here (probably by testing
      // if an item exists in the list of all items first!).

      // TODO Also need to work out whether we need to process the constraint
      // mapping in a different way if we are processing a repeatable variable
      // on the other hand!

      // TODO When we have a repeatable variable -- we essentially want to add
      // the constraint once for variable1 repeated x times, and once for
      // variable 2 repeated y times, and that should be it (even if there are
      // two repeatable variables in here!).


    }

    for(String key : mappingList.keySet()) {
      // Relies on neither fully qualified name containing "::".
      String[] vars = key.split("::");
      Variable v1 = _variables.get(vars[0]);
      Variable v2 = _variables.get(vars[1]);

      List<Element> el = mappingList.get(key);

      Map<String,List<String>> valueMappings = new HashMap<String,List<String>>();
      for(Element e : el) {
        // TODO We need to have a switch that should be set to true
        // whenever we have a repeatable mapping -- these mappings
        // need to be processed differently.

        String sourceVal = e.getAttributeValue("varvalue");
        List<String> targetList = new ArrayList<String>();
        for(Element targetEl : e.getContent(new ElementFilter(
            "targetValue", PRISM_CONSTRAINTS_NS))) {
          targetList.add(targetEl.getText());
        }
        // A repeated varvalue within one pair replaces the earlier target list. A mapping with no
        // targetValue children gives an empty list, so no value of the other variable is allowed
        // for it.
        valueMappings.put(sourceVal, targetList);
      }

      Constraint c = new Constraint(v1,v2,valueMappings);
      cList.add(c);
    }
    return cList;
  }

  /**
   * Returns null for a variable that is in no constraint. The list returned is the internal one,
   * so changes to it change this definition.
   */
  public List<Constraint> getConstraintsForVariable(String pVarName) {
    return _constraintsByVariable.get(pVarName);
  }

}
