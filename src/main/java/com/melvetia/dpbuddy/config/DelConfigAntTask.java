/*
 * Ant and command-line task that deletes DataPower objects chosen by patterns. The option setters
 * collect name and class patterns, include and exclude object lists, quiet and dry-run flags and
 * domain patterns; executeDPTask then turns them into a DelConfigCommand, runs it through the base
 * task, and, unless it is a dry run, raises an audit event and saves the domain configuration. The
 * setters have to be called before executeDPTask, which reads the fields once.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class DelConfigAntTask extends BaseDPBuddyTask {

    private List<DPObject> objects = new ArrayList<DPObject>();
    private List<DPObject> excludeObjects = new ArrayList<DPObject>();
    private boolean isQuiet = false;
    private boolean isDryRun = false;
    private String namePattern;
    private String classPattern;
    /**
     * Held as the raw comma-delimited string and handed to the base task through
     * getDomainPatterns.
     */
    private String domainPatternsString;
    
    @Option(name="-domainPatterns",
            aliases={"-domains"},
            usage="Comma-delimited list of regular expression patterns defining what domains to apply the command to. " +
            	"Use '.*' for all domains except the default. Use '.*,default' to include the default.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }
    @Override
    protected String getDomainPatterns() {
        return domainPatternsString;
    }
    
    @Option(name="-quiet", 
            handler=BoolOptionHandler.class,
            usage="Do not fail if no matching object is found. ")
    public void setQuiet(boolean isQuiet) {
        this.isQuiet = isQuiet;
    }
    
    @Option(name="-dryRun", 
            handler=BoolOptionHandler.class,
            usage="Do not delete anything, just print the matched objects.")
    public void setDryRun(boolean isDryRun) {
        this.isDryRun = isDryRun;
    }
    
    @Option(name="-namePattern", usage="Regular expression defining what objects to delete")
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }
    @Option(name="-classPattern", usage="Regular expression defining what classes (types) to delete.")
    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }

    @Option(name="-objects", 
            usage="Comma-delimited list of object patterns to delete in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setObjects(String includeObjectsList) {
        // Parsed entries are appended, so repeated -objects values accumulate rather than replace
        // each other.
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        objects.addAll(objs);
    }
    
    @Option(name="-exclude", 
            usage="Comma-delimited list of object patterns to exclude in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        // Accumulates like setObjects; the list is later handed to the command by reference.
        excludeObjects.addAll(objs);
    }


    public void addObject(DPObject object) {
        this.objects.add(object);
    }

    @Override
    public void executeDPTask() throws BuildException {
        // At least one selection source is required; an exclude list alone is rejected.
        if (namePattern == null && classPattern == null && objects.isEmpty())
            throw new BuildException("You must provide namePattern or classPattern or 'objects'");
        DelConfigCommand delConfigCommand = new DelConfigCommand(isQuiet);
        if (namePattern != null || classPattern != null) {
            // Name and class patterns are combined into one DPObject, so with only one of them set
            // the other is passed as null.
            delConfigCommand.addObjectPattern(new DPObject(classPattern, namePattern));
        }
        delConfigCommand.addObjectPatterns(objects);
        delConfigCommand.setExcludePatterns(excludeObjects);
        delConfigCommand.setDryRun(isDryRun);
        executeRequest(delConfigCommand);
        // Dry runs skip both the audit event and the save, since the command deletes nothing in
        // that mode.
        if (!isDryRun) {
            AuditEvent auditEvent = createAuditEvent("delConfig");
            // Only the objects list is recorded; the pattern built from namePattern or
            // classPattern is not added to it.
            auditEvent.setObjects(objects);
            if (auditEventHandler != null) {
                auditEventHandler.handleAuditEvent(auditEvent, getDevice());
            }
            // Reached only after executeRequest returns without throwing, and after the audit
            // event has been handled.
            saveDomainConfigIfEnabled();
        }
    }
    
}
