package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConst;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.export.ExportBackupBase;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.xmlutil.FileSavingStreamParser;
import com.melvetia.util.StringPatternUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Representation of the backup command.
 */
public class BackupCommand extends ExportBackupBase implements DPCommand<FileResponse> {
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Patterns only accumulate; nothing here removes them, so execute reuses them on every call.
     */
    private List<Pattern> domainPatterns = new ArrayList<Pattern>();
    private boolean isDomainMatchRequired = true;

    public BackupCommand() {
        super("do-backup");
    }

    private void addDomain(String name) {
        // getDomains and removeAllDomains look up "domain" children in DPConst.DP_JDOM_NS. This
        // URI has to be that namespace for them to see these elements.
        Element domainElement = new Element("domain", "http://www.datapower.com/schemas/management");
        domainElement.setAttribute("name", name);
        getOperationElement().addContent(domainElement);
    }

    /**
     * Add the specified regular expression pattern to the list of domains to back up.
     * @param namePatterns Comma delimited list of regular expression patterns defining what domains to back up.
     */
    public void addDomainPatterns(String namePatterns) {
        // The string goes through the same comma-delimited parsing as the -domainPatterns option.
        domainPatterns.addAll(StringPatternUtils.stringToPatternList(namePatterns));
    }

    /**
     * Add the specified regular expression pattern to the list of domains to back up.
     * @param namePatterns List of regular expression patterns defining what domains to back up.
     */
    public void addDomainPatterns(List<Pattern> namePatterns) {
        domainPatterns.addAll(namePatterns);
    }

    /**
     * Add the specified regular expression pattern to the list of domains to back up.
     * @param namePattern Regular expression pattern defining what domain to back up.
     */
    public void addDomainPattern(Pattern namePattern) {
        domainPatterns.add(namePattern);
    }

    /**
     * Set if the backup operation should fail if no domains match the list provided
     */
    public void setDomainMatchRequired(boolean isDomainMatchRequired) {
        this.isDomainMatchRequired = isDomainMatchRequired;
    }

    private void removeAllDomains() {
        getOperationElement().removeChildren("domain", DPConst.DP_JDOM_NS);
    }

    /**
     * @return list of domains to be backed up,
     */
    public List<String> getDomains() {
        List<Element> domainElts = getOperationElement().getChildren("domain", DPConst.DP_JDOM_NS);
        List<String> domains = new ArrayList<String>();
        for (Element domainElt : domainElts) {
            domains.add(domainElt.getAttributeValue("name"));
        }
        return domains;
    }

    /**
     * {@inheritDoc}
     * @see DPCommand#execute(Device)  device
     */
    @Override
    public FileResponse execute(Device device) {
        // Checked before any request to the device.
        if (getToFile() == null) {
            throw new DPBuddyException("You must provide a file to save to save the backup to");
        }

        // add the current domain to the list of domains, if the user didn't
        // specify a set of domains to match:
        if (domainPatterns.size() == 0) {
            // The current domain name is parsed as a pattern string and stays in domainPatterns
            // after this call.
            // Without a domain the device is addressed in the default domain.
            addDomainPatterns(device.getCurrentDomain() != null ? device.getCurrentDomain() : Device.DEFAULT_DOMAIN_NAME);
        }

        // query the current domain from the device:
        logger.info("Querying the device to determine domains to backup ...");
        // Domain elements from an earlier execute are removed first, so a repeated call does not
        // send duplicates.
        removeAllDomains();
        Set<String> domains = device.fetchEnabledDomains(domainPatterns,
                isDomainMatchRequired);
        // With no matching enabled domain, nothing is requested, no file is written and null is
        // returned.
        if (domains.size() == 0) {
            return null;
        }

        // add domain elements to the result payload:
        for (String domain : domains) {
            addDomain(domain);
        }

        // the deployment policy is configured on the device before the backup refers to it
        if (hasDeploymentPolicy()) {
            getDeploymentPolicyConfigCommand().execute(device);
        }

        logger.info("Performing backup of the following domain(s): " + getDomains());
        // The response is streamed into the target file by the parser rather than held for the
        // caller.
        FileSavingStreamParser parser = new FileSavingStreamParser(new File(getToFile()));
        Document responseDoc = device.executeRequest(parser, this);
        FileResponse response = new FileResponse(responseDoc);
        // Validated only after the response has been saved to the file.
        response.validate();
        logger.info("Backup was saved to '" + getToFile() + "'");
        return response;
    }
}
