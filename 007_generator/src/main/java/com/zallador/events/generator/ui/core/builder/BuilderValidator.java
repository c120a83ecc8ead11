/*
 * Checks the generator project's configuration files and reports each problem as an Eclipse marker
 * on the resource it belongs to. Each validate method first removes that resource's configuration
 * markers. It then parses the file with a stub deserializer, compares the file name with the name
 * the content declares, and runs the stub validator. Generator and rule validation record which
 * rate and rule names each file links to, while rule and rate validation remember every rule and
 * rate file seen. checkUnusedResources later compares these sets, and they keep growing across
 * calls until cleanLocalState empties them. Exceptions are caught, logged and turned into error
 * markers on the same resource.
 */
package com.zallador.events.generator.ui.core.builder;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.EventTypeConfigurationsStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;
import com.zallador.events.generator.seqfile.SequenceFileDeserializer;
import com.zallador.events.generator.seqfile.TypeProvider;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.helper.MessageHelper;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.repository.TypeRepository;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class BuilderValidator {
  private Logger log;
  /**
   * Rate names referenced, keyed by the referring resource; only generator files add entries here.
   */
  private ReferenceManager rateReferences = new ReferenceManager();
  /**
   * Every rate file passed to validateRate since the last cleanLocalState, whether or not it
   * parsed.
   */
  private Set<IResource> allRateResources = new HashSet<>();
  /**
   * Rule names referenced, keyed by the referring resource; filled by generator files and by rule
   * files that contain further settings.
   */
  private ReferenceManager ruleReferences = new ReferenceManager();
  /**
   * Every rule file passed to validateRule since the last cleanLocalState, whether or not it
   * parsed.
   */
  private Set<IResource> allRuleResources = new HashSet<>();
  private ProjectManager projectManager;
  /**
   * Given to the stub validator for generator and rule files; rate validation builds its validator
   * without it.
   */
  private RuleResolver ruleResolver;
  private TypeFactory tf;
  /**
   * Used only to build the type provider for sequence files.
   */
  private TypeRepository typeRepo;

  /**
   * projectManager, ruleResolver and typeRepo stay null until their setters are called, so set
   * them before calling the validate methods that use them.
   */
  public BuilderValidator(TypeFactory tf, Logger log) {
    this.tf = tf;
    this.log = log;
  }
  
  public void setProjectManager(ProjectManager pm) {
    projectManager = pm;
  }
  
  public void setRuleResolver(RuleResolver rr) {
    ruleResolver = rr;
  }
  
  public void setTypeRepos(TypeRepository tepos) {
    typeRepo = tepos;
  }

  /**
   * Validates the Project.
   * @param resource
   * @throws CoreException
   */
  public void validateProject(IResource resource) throws CoreException {
    // Deletes both marker types on the resource itself only (DEPTH_ZERO), so markers on its
    // children stay. The build path problem type is cleared here because
    // reportMissingGeneratorFile creates that type, so a later build that finds the generator file
    // removes the old error.
    try {
      // delete generator markers
      resource.deleteMarkers("com.zallador.events.generator.configurationmarker", false, IResource.DEPTH_ZERO);
      // delete marker regarding to generator file
      resource.deleteMarkers("org.eclipse.jdt.core.buildpath_problem", false, IResource.DEPTH_ZERO);
      if (!projectManager.hasGeneratorFile()) {
        reportMissingGeneratorFile(resource, projectManager.getName());
      }
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      reportException(resource, e);
    }
  }
  
  /**
   * Validates the Generator implementation file (*.deg).
   * @param resource
   * @throws CoreException
   */
  public void validateGenerator(IResource resource) throws CoreException {
    try {
      // The expected name is the project name plus ".deg". For example, project "demo" needs
      // "demo.deg"; a file named "other.deg" gets an error marker but is still parsed and
      // validated.
      resource.deleteMarkers("com.zallador.events.generator.configurationmarker", false, IResource.DEPTH_ZERO);
      String projName = projectManager.getName();
      String expName  = projName + ".deg";
      String actName = resource.getName();
      if (!expName.equals(actName)) {
        reportWrongGeneratorName(resource, actName, projName);
      }
      
      File genFile = resource.getLocation().toFile();
      List<EventTypeConfiguration> eventTypes = null;
      // On any read or parse failure the method returns before the reference lists are set, so
      // this resource keeps whatever links it recorded in an earlier build.
      try (FileInputStream fis = new FileInputStream(genFile)) {
        eventTypes = new EventTypeConfigurationsStubDeserializer().fromJson(fis);
      } catch (JsonParseException jpe) {
        reportParsingError(resource, jpe);
        return;
      }
      catch (Exception e) {
        reportException(resource, e);
        return;
      }
      ValidationResults results = new ValidationResults();
      new StubMainValidator(ruleResolver).validate(results, null, eventTypes, FieldNamesHelper.GENERATOR_FIELD_NAMES_HELPER.getReplacer());
      reportValidationErrors(resource, results);
      
      // keep all referenced rates and rules
      List<String> curRateLinks = new ArrayList<>(); 
      List<String> curRuleLinks = new ArrayList<>();
      for (EventTypeConfiguration conf : eventTypes) {
        Settings rs = conf.getEventRateSettings();
        if (rs != null) {
          curRateLinks.add(rs.getName());
        }
        Settings rus = conf.getEventRuleSettings();
        if (rus != null) {
          curRuleLinks.add(rus.getName());
        }
      }
      // set replaces the lists stored for this resource earlier, so links removed from the file
      // stop counting as references.
      rateReferences.set(resource, curRateLinks);
      ruleReferences.set(resource, curRuleLinks);      
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      reportException(resource, e);
    }    
  }
  
  /**
   * Validates the Rule Implementation file (*.reg).
   * @param resource
   * @throws CoreException
   */
  public void validateRule(IResource resource) throws CoreException {
    try {
      // Recorded before parsing, so a rule file that fails to parse is still included in the
      // unused check.
      allRuleResources.add(resource);
      resource.deleteMarkers("com.zallador.events.generator.configurationmarker", false, IResource.DEPTH_ZERO);
      File ruleFile = resource.getLocation().toFile();
      Settings settings; 
      try (FileInputStream fis = new FileInputStream(ruleFile)) {
        settings = (new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(), tf)).fromJson(fis);
      } catch (JsonParseException jpe) {
        reportParsingError(resource, jpe);
        return;
      }
      catch (Exception e) {
        reportException(resource, e);
        return;
      }
      // The name declared inside the file sets the expected file name. For example, settings named
      // "peak" must sit in "peak.reg"; a mismatch is marked, but validation continues.
      String name = settings.getName();
      String expName  = name + ".reg";
      String actName = resource.getName();
      if (!expName.equals(actName)) {
        reportWrongResourceName(resource, actName, name);
      }
      // validate
      ValidationResults results = new ValidationResults();
      new StubMainValidator(ruleResolver).validate(results, settings, FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
      reportValidationErrors(resource, results);
          
      Map<String, Settings> collectedSettings = new HashMap<>();
      settings.collectSettings(collectedSettings);
      // Removing the file's own name keeps a rule from counting as referenced by itself. It stays
      // unused unless a generator or another rule file links to it.
      collectedSettings.remove(settings.getName());
      ruleReferences.set(resource, collectedSettings.keySet());
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      reportException(resource, e);
    }
  }
  
  
  /**
   * Validates the Rate Implementation file (*.rad).
   * @param resource
   * @throws CoreException
   */
  public void validateRate(IResource resource) throws CoreException {
    try {
      // Recorded before parsing, so a rate file that fails to parse still takes part in the unused
      // check.
      allRateResources.add(resource);
      resource.deleteMarkers("com.zallador.events.generator.configurationmarker", false, IResource.DEPTH_ZERO);
      File rateFile = resource.getLocation().toFile();
      Settings settings; 
      try (FileInputStream fis = new FileInputStream(rateFile)) {
        settings = (new EventRatesConfigurationStubDeserializer(tf)).fromJson(fis);
      } catch (JsonParseException jpe) {
        reportParsingError(resource, jpe);
        return;
      }
      catch (Exception e) {
        reportException(resource, e);
        return;
      }
      // Same name rule as for rules but with ".rad": settings named "base" must sit in "base.rad".
      String name = settings.getName();
      String expName  = name + ".rad";
      String actName = resource.getName();
      if (!expName.equals(actName)) {
        reportWrongResourceName(resource, actName, name);
      }
      // validate
      ValidationResults results = new ValidationResults();
      // Rate files record no references of their own, so only generator files can make a rate
      // count as used.
      new StubMainValidator().validate(results, settings, FieldNamesHelper.RATE_FIELD_NAMES_HELPER.getReplacer());
      reportValidationErrors(resource, results);
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      reportException(resource, e);
    }
  }
  
  
  /**
   * Validates the sequence file (*.seq).
   * Reports the syntax errors found by the SequenceFileDeserializer and events whose
   * timestamp lies before the timestamp of the preceding event.
   * @param resource
   * @throws CoreException
   */
  public void validateSeqfile(IResource resource) throws CoreException {
    try {
      resource.deleteMarkers("com.zallador.events.generator.configurationmarker", false, IResource.DEPTH_ZERO);
      Path seqfilePath = resource.getLocation().toFile().toPath();
      SequenceFileDeserializer sdeser = null;
      try {
        TypeProvider etp = new TypeProvider(typeRepo);
        sdeser = new SequenceFileDeserializer(seqfilePath, etp, tf);
        // Holds the time of the last event that was read successfully. Failed events leave it
        // unchanged, so the next good event is compared with the last good one.
        Date lastEventTime = null;
        while (true) {
          GeneratorEvent e = null;
          try {
            // A JSON syntax error ends the scan after one marker. Any other failure marks the
            // current event at the deserializer's line and offset, and the loop moves on to the
            // next event.
            e = sdeser.getNextEvent();
          } catch (JsonParseException jpe) {
            reportParsingError(resource, jpe);
            return;
          } catch(Exception ev) {
            int line = sdeser.getEventLine();
            int offset = (int)sdeser.getEventOffest();
            reportEventError(resource, ev, line, offset);
            continue;
          }
          // A null event marks the end of the file; returning still runs the finally block that
          // closes the deserializer.
          if (e == null) {
            return;
          }
          if (lastEventTime != null) {
            Date eventTime = e.getTime();
            // Only a strictly earlier time is an error; equal times pass. For example, 10:00:05
            // followed by 10:00:03 gives a marker naming both times.
            if (lastEventTime.after(eventTime)) {
              int line = sdeser.getEventLine();
              int offset = (int)sdeser.getEventOffest();
              reportTimestampError(resource, lastEventTime, eventTime, line, offset);
            }
          }
          lastEventTime = e.getTime();
        }
      } catch (JsonParseException jpe) {
        reportParsingError(resource, jpe);
      } catch (Exception ev) {
        reportException(resource, ev);
        return;
      } finally {
        // sdeser is still null when construction failed, so there is nothing to close.
        if (sdeser != null) {
          sdeser.close();
        }
      }
    } catch(Exception e) {
      log.error(e.getMessage(), e);
      reportException(resource, e);
    }
  }
  
  /**
   * Marks one character: the range ends at the char offset and starts one before it, held at zero.
   * Offset 42 gives 41..42, and offset 0 gives 0..0.
   */
  private void reportParsingError(IResource resource, JsonParseException jpe) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    marker.setAttribute(IMarker.MESSAGE, jpe.getMessage());
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    JsonLocation errorLocation = jpe.getLocation();
    int offset = (int)errorLocation.getCharOffset();
    marker.setAttribute(IMarker.CHAR_START, offset == 0 ? 0 : offset - 1);
    marker.setAttribute(IMarker.CHAR_END, offset);
    marker.setAttribute(IMarker.LINE_NUMBER, errorLocation.getLineNr());
  }
  
  /**
   * Error marker carrying only the exception message, with no line or character range.
   */
  private void reportException(IResource resource, Exception e) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    marker.setAttribute(IMarker.MESSAGE, e.getMessage());
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
  }

  /**
   * Adds one marker per problem, with the message prefix stripped. INFO and WARNING keep their
   * level, and every other severity becomes an error.
   */
  private void reportValidationErrors(IResource resource, ValidationResults results) throws CoreException {
    for (EventsGeneratorValidationException issue : results.getProblems()) {
      IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
      String msg = MessageHelper.stripPrefix(issue.getMessage());
      marker.setAttribute(IMarker.MESSAGE, msg);
      if (issue.getValidationSeverity() == EventsGeneratorValidationException.ValidationSeverity.INFO) {
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
      }
      else if(issue.getValidationSeverity() == EventsGeneratorValidationException.ValidationSeverity.WARNING) { 
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
      } else {
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
      }
    }
  }
  
  /**
   * Uses the same one-character range rule as reportParsingError, but takes its line and offset
   * from the sequence file deserializer.
   */
  private void reportEventError(IResource resource, Exception e, int line, int offset) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    marker.setAttribute(IMarker.MESSAGE, e.getMessage());
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    marker.setAttribute(IMarker.CHAR_START, offset == 0 ? 0 : offset - 1);
    marker.setAttribute(IMarker.CHAR_END, offset);
    marker.setAttribute(IMarker.LINE_NUMBER, line);
  }
  
  private void reportTimestampError(IResource resource, Date lastEventTime, Date eventTime, int line, int offset) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    // Message arguments are the out-of-order event's time first, then the earlier event's time,
    // both in XML date format.
    marker.setAttribute(IMarker.MESSAGE, Messages.getMessage("DEVDEGM1167", DateConverter.toXMLFormat(eventTime), DateConverter.toXMLFormat(lastEventTime)));
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    marker.setAttribute(IMarker.CHAR_START, offset == 0 ? 0 : offset - 1);
    marker.setAttribute(IMarker.CHAR_END, offset);
    marker.setAttribute(IMarker.LINE_NUMBER, line);
  }
  
  private void reportWrongGeneratorName(IResource resource, String currentGeneratorName, String projectName) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    // Arguments are the actual file name and the project name the ".deg" file must match.
    marker.setAttribute(IMarker.MESSAGE, Messages.getMessage("DEVDEGM1168", currentGeneratorName, projectName));
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
  }
  
  private void reportWrongResourceName(IResource resource, String currentName, String definedName) throws CoreException {
    IMarker marker = resource.createMarker("com.zallador.events.generator.configurationmarker");
    // Arguments are the actual file name and the name declared inside the file.
    marker.setAttribute(IMarker.MESSAGE, Messages.getMessage("DEVDEGM1173", currentName, definedName));
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
  }
  
  
  private void reportMissingGeneratorFile(IResource resource, String projectName) throws CoreException {
    // Uses the build path problem type rather than the configuration marker type; validateProject
    // deletes this type on each run.
    IMarker marker = resource.createMarker("org.eclipse.jdt.core.buildpath_problem");
    marker.setAttribute(IMarker.MESSAGE, Messages.getMessage("DEVDEGM1172", projectName, projectName + ".deg"));
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
  }
  
  private void reportUnusedResource(IResource resource, String name) throws CoreException {
    // Uses its own marker type, so the validate methods, which only delete configuration markers,
    // leave it alone; checkUnusedResources alone clears and sets it.
    IMarker marker = resource.createMarker("com.zallador.events.generator.unusedmarker");
    marker.setAttribute(IMarker.MESSAGE, Messages.getMessage("DEVDEGM1174", name));
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
  }
  
  /**
   * Marks the rate and rule files that are not referenced by any other configuration file.
   * @throws CoreException
   */
  public void checkUnusedResources() throws CoreException {
    checkUnusedResources(allRateResources, rateReferences);
    checkUnusedResources(allRuleResources, ruleReferences);
  }
  
  /**
   * Strips the text after the last dot, so "peak.reg" is looked up as "peak". Old unused markers
   * are deleted first, so each call leaves at most one per resource.
   */
  private void checkUnusedResources(Set<IResource> allRefs, ReferenceManager refs) throws CoreException {
    for (IResource resource : allRefs) {
      String resourceNameWithExt = resource.getName();
      int i = resourceNameWithExt.lastIndexOf('.');
      String resourceNameWithoutExt = resourceNameWithExt.substring(0, i);
      resource.deleteMarkers("com.zallador.events.generator.unusedmarker", false, IResource.DEPTH_ZERO);
      if(!refs.hasReference(resourceNameWithoutExt)) {
        reportUnusedResource(resource, resourceNameWithExt);
      }
    }
  }
  
  /**
   * Empties all four collections. After this, checkUnusedResources finds nothing until files are
   * validated again.
   */
  public void cleanLocalState() {
    allRateResources.clear();
    allRuleResources.clear();
    rateReferences.clear();
    ruleReferences.clear();
  }
}
