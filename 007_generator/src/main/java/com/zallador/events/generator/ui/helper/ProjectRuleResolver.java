/*
 * Resolves rule and rate settings by name for validation within one Eclipse project. Each lookup
 * first treats the name as a file name and reads that file directly. If that yields nothing, it
 * scans every rule or rate file in the matching folder, parses each one and returns the first
 * whose settings name equals the requested name. Files that fail to read or parse during the scan
 * are skipped and logged only at debug level, so one broken file does not stop the search. A null
 * result means nothing matched.
 */
package com.zallador.events.generator.ui.helper;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ProjectRuleResolver extends RuleResolver {

    private final static Logger logger = LoggerFactory.getInstance();
    
    private IProject project;
    
    /**
     * Static deserializers shared by every resolver and used only for the folder scans; the direct
     * file-name lookups build fresh ones on each call.
     */
    private final static RulesConfigurationStubDeserializer rulesSerializer = new RulesConfigurationStubDeserializer(
        EventTypesHelper.getEventTypeProvider(), EventTypesHelper.getTypeFactory());
    private final static EventRatesConfigurationStubDeserializer ratesSerializer = new EventRatesConfigurationStubDeserializer(EventTypesHelper.getTypeFactory());

    public ProjectRuleResolver(IProject project) {
        this.project = project;
    }
    
    @Override
    public Settings getRuleSettings(String ruleName) {
        // A name that resolves to a file wins over scanning, even when the settings inside that
        // file carry a different name.
        Settings settings = getRuleFileNameSettings(ruleName);
        if (settings != null) {
            return settings;
        }
        
        // The scan parses files until one matches, e.g. with three rule files where only the third
        // has the name, all three are parsed.
        List<IFile> files = ResourceUtil.getFiles(project, "Rules", "reg");
        for (final IFile file : files) {
            try (InputStream is = new FileInputStream(file.getLocation().toFile())) {
                settings = rulesSerializer.fromJson(is);
                // A file that parses to null is skipped before its name is compared.
                if (settings == null) {
                    continue;
                } 
                if (settings.getName().equals(ruleName)) {
                    return settings;
                }
            } catch (EventsGeneratorRuntimeException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("An exception occurred while parsing file \"" + file.toString() + "\"  within a project " + this.project, e);
                }
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("An exception occurred while retrieving file \"" + file.toString() + "\" within a project " + this.project, e);
                }
            } 
        }
        return null;
    }

    @Override
    public Settings getRateSettings(String rateName) {
        // Same two-step lookup as getRuleSettings, using the rate definitions folder, the rad
        // extension and the rate deserializer.
        Settings settings = getRateFileNameSettings(rateName);
        if (settings != null) {
            return settings;
        }
        
        List<IFile> files = ResourceUtil.getFiles(project, "Event Rate Definitions", "rad");
        for (IFile file : files) {
            try (FileInputStream is = new FileInputStream(file.getLocation().toFile())) {
                settings = ratesSerializer.fromJson(is);
                if (settings == null) {
                    continue;
                }
                if (settings.getName().equals(rateName)) {
                    return settings;
                }
            } catch (EventsGeneratorRuntimeException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("An exception occurred while parsing file \"" + file.toString() + "\"  within a project " + this.project, e);
                }
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("An exception occurred while retrieving files within a project", e);
                }
            }
        }
        
        return null;
    }
    
    private Settings getRuleFileNameSettings(String ruleFileName) {
        // A null or empty name skips the direct lookup, so the caller goes straight to scanning.
        if (ruleFileName == null || ruleFileName.isEmpty()) {
            return null;
        }
        
        IFile ruleFile = ResourceUtil.getRuleFile(project, ruleFileName);
        // ResourceUtil returns null when it finds no rule file for the name, which also sends the
        // caller on to the scan.
        if (ruleFile == null) {
            return null;
        }
        
        try (
            FileInputStream fis = new FileInputStream(ruleFile.getLocation().toFile());
        ) {
            final RulesConfigurationStubDeserializer sd = 
                new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(),
                    EventTypesHelper.getTypeFactory());
            return sd.fromJson(fis);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        
        return null;
    }
    
    private Settings getRateFileNameSettings(String rateFileName) {
        // Mirrors getRuleFileNameSettings for rate files: a null or empty name, a missing file or
        // any failure all give null so the caller falls back to scanning.
        if (rateFileName == null || rateFileName.isEmpty()) {
            return null;
        }
        
        IFile rateFile = ResourceUtil.getRateFile(project, rateFileName);
        if (rateFile == null) {
            return null;
        }
        
        try (
            FileInputStream fis = new FileInputStream(rateFile.getLocation().toFile());
        ) {
            final EventRatesConfigurationStubDeserializer sd = 
                new EventRatesConfigurationStubDeserializer(EventTypesHelper.getTypeFactory());
            return sd.fromJson(fis);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        
        return null;
    }


}
