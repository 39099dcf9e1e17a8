/*
 * Runs the Neo4j bulk import command once, at the driver, from a saved configuration. After
 * construction, init builds the command provider and an execution context rooted at the configured
 * Neo4j home. run then asks the provider for a fresh import command, turns the configuration into
 * command-line style arguments and hands both to picocli to parse and execute. The argument list
 * comes from one protected method that chains private helpers for nodes, relationships and
 * optional CSV settings in a fixed order.
 */
package org.talend.components.neo4j.importTool.runtime;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.neo4j.cli.ExecutionContext;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.importer.ImportCommand;
import org.neo4j.importer.ImportCommandProvider;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import picocli.CommandLine;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j-import")
@DriverRunner(name = "Tool")
@Documentation("Neo4j ImportTool component.")
public class Neo4jImportTool implements Serializable {

  /**
   * Created in init and reused by every run call to create import commands.
   */
  private ImportCommandProvider provider;
  private final Neo4jImportToolConfiguration configuration;
  /**
   * Built in init, so run must not be called before init.
   */
  private ExecutionContext context;

  public Neo4jImportTool(@Option("configuration") final Neo4jImportToolConfiguration configuration) {
    this.configuration = configuration;
  }

  @PostConstruct
  public void init() {
    this.provider = new ImportCommandProvider();
    // The Neo4j home comes from the dataset's connection; the second path is the current working
    // directory.
    context = new ExecutionContext(Paths.get(configuration.getLocalDataset().getLocalConnection().getNeo4jHome()),
        Paths.get("."));
  }

  @RunAtDriver
  public void run() {
    ImportCommand command = provider.createCommand(context);
    List<String> parametersList = populateParametersFromConfigurationToList();

    // run the command with picocli's class loader as context loader, then restore the previous one
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(CommandLine.class.getClassLoader());
    try {
      // populateCommand fills the command's options from the argument array and returns that same
      // command, which execute then runs; any exception still passes through the finally block
      // that restores the loader.
      CommandLine.populateCommand(command, parametersList.toArray(new String[] {})).execute();
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  /**
   * The result is ordered as database, nodes, relationships, then CSV, verbose and force flags;
   * for example, database "neo4j" with one node entry labelled "Person" on file "people.csv" and
   * nothing else set gives ["--database=neo4j", "--nodes=Person=people.csv"].
   */
  protected List<String> populateParametersFromConfigurationToList() {
    List<String> parameters = new ArrayList<>();
    parameters.add("--database=" + configuration.getLocalDataset().getDatabaseName());
    parameters.addAll(populateNodesParameters());
    parameters.addAll(populateRelationshipParameters());

    if (configuration.isCustomCsvFormat()) {
      parameters.addAll(populateCustomCSVParameters());
    }

    if (configuration.isVerbose()) {
      parameters.add("--verbose");
    }
    if (configuration.isForce()) {
      parameters.add("--force");
    }

    return parameters;
  }

  private List<String> populateRelationshipParameters() {
    // -- relationship-parameters
    List<String> relationshipParameters = new ArrayList<>();
    if (configuration.getRelationshipFiles() != null) {
      configuration.getRelationshipFiles().forEach(relation -> {
        relationshipParameters.add("--relationships=" + relation);
      });
    }
    if (configuration.isSkipBadRelationships()) {
      relationshipParameters.add("--skip-bad-relationships=true");
    }
    return relationshipParameters;
  }

  private List<String> populateNodesParameters() {
    // -- node-parameters (label prefix only when a label is set)
    List<String> nodesParameters = new ArrayList<>();
    configuration.getNodesTable().forEach(nodeConfig -> {
      StringBuilder nodeParameterBuilder = new StringBuilder();
      nodeParameterBuilder.append("--nodes=");
      // An empty label yields "--nodes=" plus the file with no label prefix; a label "Person" with
      // file "p.csv" yields "--nodes=Person=p.csv".
      if (!nodeConfig.getLabel().isEmpty()) {
        nodeParameterBuilder.append(nodeConfig.getLabel()).append("=");
      }
      nodeParameterBuilder.append(nodeConfig.getFile());
      nodesParameters.add(nodeParameterBuilder.toString());
    });

    if (configuration.isSkipDuplicateNodes()) {
      nodesParameters.add("--skip-duplicate-nodes=true");
    }
    return nodesParameters;
  }

  private List<String> populateCustomCSVParameters() {
    List<String> csvParameters = new ArrayList<>();

    // Each of the three characters follows the same rule: a single character is used as entered,
    // an empty string falls back to the default comma-format character, and a longer string is cut
    // to its first character, so "||" becomes "--delimiter=|".
    if (configuration.getDelimiter().length() == 1) {
      csvParameters.add("--delimiter=" + configuration.getDelimiter());
    } else if (configuration.getDelimiter().length() < 1) {
      csvParameters.add("--delimiter=" + Configuration.COMMAS.delimiter());
    } else {
      csvParameters.add("--delimiter=" + configuration.getDelimiter().charAt(0));
    }
    if (configuration.getArrayDelimiter().length() == 1) {
      csvParameters.add("--array-delimiter=" + configuration.getArrayDelimiter());
    } else if (configuration.getArrayDelimiter().length() < 1) {
      csvParameters.add("--array-delimiter=" + Configuration.COMMAS.arrayDelimiter());
    } else {
      csvParameters.add("--array-delimiter=" + configuration.getArrayDelimiter().charAt(0));
    }
    if (configuration.getQuote().length() == 1) {
      csvParameters.add("--quote=" + configuration.getQuote());
    } else if (configuration.getQuote().length() < 1) {
      csvParameters.add("--quote=" + Configuration.COMMAS.quotationCharacter());
    } else {
      csvParameters.add("--quote=" + configuration.getQuote().charAt(0));
    }
    // Encoding is passed through as entered, with no length check.
    csvParameters.add("--input-encoding=" + configuration.getEncoding());

    return csvParameters;
  }

}
