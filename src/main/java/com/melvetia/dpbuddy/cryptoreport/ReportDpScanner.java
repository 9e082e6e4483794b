/*
 * Adds one report row per crypto object of a given class found in a device domain. fetchDpConfig
 * keeps only the enabled, up objects of cryptoClass from the status set and pulls them in a single
 * XML export. scan then hands each exported element, with certificate details when it is a
 * certificate, to the configured factory and enriches the resulting row with change-audit cells,
 * policy violations and usages. Lombok generates fluent chained accessors; logger and report are
 * dereferenced unconditionally and must be set before populateReport, while validator and
 * usageInspector may stay null to skip those steps.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.dpbuddy.audit.ObjectChangeEventService;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.export.ExportCommand;
import com.melvetia.dpbuddy.export.ExportObject;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.usage.UsageInspector;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportCell;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.TextCol;
import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.policy.SecurityPolicyValidator;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.jdom2.Element;
import org.joda.time.DateTime;
import org.joda.time.Days;

@Data
@Accessors(fluent = true, chain = true)
public class ReportDpScanner implements ReportConst {

    private Log logger;
    private Device device;
    /**
     * Key under which every row is added to the report.
     */
    private String reportName;
    /**
     * Matched case-insensitively against each ObjectStatus class to choose which objects are
     * exported.
     */
    private String cryptoClass;
    private List<TextCol> textCols;
    /**
     * Builds the holder and its base row; it is only called when the export returned elements.
     */
    private CryptoHolderFactory cryptoHolderFactory;
    private Report report;
    private UsageInspector usageInspector;
    private SecurityPolicyValidator validator;

    /**
     * The device parameter, switched to the scanned domain, hides the field.
     */
    public void populateReport(final Device device, final String domain, Set<ObjectStatus> dpObjects) {

        // All holders are built before any row is added, so an exception during scanning leaves
        // the report without rows from this call.
        List<ReportHolder> cryptoHolders = scan(device, domain, dpObjects);
        for (ReportHolder holder : cryptoHolders) {
            report.addConfObjRow(reportName, holder.reportRow());
        }
    }

    private List<ReportHolder> scan(final Device device, final String domain, Set<ObjectStatus> dpObjects) {

        List<Element> elts = fetchDpConfig(device, dpObjects);

        List<ReportHolder> holders = new ArrayList<ReportHolder>();
        for (Element dpElt : elts) {

            // Stays null for non-certificate elements, and the factory receives it as such.
            Cert cert = null;
            if (isCert(dpElt)) {
                cert = fetchCertDetails(device, dpElt);
            }

            ReportHolder holder = cryptoHolderFactory.getCryptoHolder(device, dpElt, cert);
            DPObject dpo = new DPObject(dpElt);

            // Audit runs before validation, so the crypto item passed to validateCrypto already
            // carries the change event when one is found.
            populateAuditFields(device, holder.reportRow(), dpo, holder.cryptoItem());

            if (validator != null) {
                List<Violation> violations = validator.validateCrypto(holder.cryptoItem());
                holder.reportRow()
                        .setViolations(violations);
            }

            if (usageInspector != null) {
                List<DPObject> usage = usageInspector.findUsages(dpo);
                holder.setUsage(usage);
            }

            holders.add(holder);
        }
        return holders;
    }

    private void populateAuditFields(final Device device, ReportRow row, DPObject dpo, CryptoItem cryptoItem) {

        // A new service is created for every scanned object; when no change event is found the row
        // gets no audit cells.
        ObjectChangeEventService oceService = new ObjectChangeEventService();
        ObjectChangeEvent event = oceService.findChangeEvent(device, dpo);

        if (event != null) {
            if (event.expiration() != null) {
                row.addCell(EXPIRATION_HEADER, expirationInDays(event.expiration()));
            }
            // The change date gets an explicit cell name and the DATE type, unlike the header-only
            // form used for the other cells.
            row.addCell(ReportCell.headerToName(CHANGED_HEADER), CHANGED_HEADER, event.updated(), ReportCell.Type.DATE);
            row.addCell(CHANGED_BY_HEADER, event.userName());
            cryptoItem.auditInfo(event);
        }
    }

    // Days left until the expiration date; negative once it has passed
    private int expirationInDays(Date expiration) {
        DateTime startDate = new DateTime(expiration);
        DateTime endDate = new DateTime();
        // Days.daysBetween counts whole days from expiration to now, so negating it gives days
        // remaining. Example: an expiry 10 days and a few hours ahead gives -10, returned as 10;
        // an expiry 3 days ago gives 3, returned as -3.
        return -Days.daysBetween(startDate, endDate).getDays();
    }

    private boolean isCert(final Element dpElt) {
        return StringUtils.equalsIgnoreCase(dpElt.getName(), CRYPTO_CERT_CLASS);
    }

    private List<Element> fetchDpConfig(final Device device, Set<ObjectStatus> dpObjects) {

        List<Element> elts = new ArrayList<Element>();
        List<ExportObject> exportObjects = new ArrayList<ExportObject>();

        logger.info(String.format("Fetching crypto objects %s from the domain '%s' ...", cryptoClass, device
                .getCurrentDomain()));
        for (ObjectStatus dpo : dpObjects) {
            if (StringUtils.equalsIgnoreCase(cryptoClass, dpo.getClazz())) {

                // Disabled and down objects are logged and never exported, so they get no row.
                if (!dpo.isEnabled()) {
                    logger.info(String.format("Object %s is disabled, skipping", dpo.toClassObjectStr()));
                    continue;
                }

                if (!dpo.isUp()) {
                    logger.info(String.format("Object %s is down, skipping", dpo.toClassObjectStr()));
                    continue;
                }

                ExportObject eo = new ExportObject(dpo);
                // The export is limited to the listed objects themselves, without their referenced
                // files or objects.
                eo.setRefFiles(false);
                eo.setRefObjects(false);

                exportObjects.add(eo);
            }
        }
        // With nothing selected, the device export is not run at all.
        if (exportObjects.isEmpty()) {
            return elts;
        }

        ExportCommand exportCommand = new ExportCommand();

        exportCommand.setFormat(ExportImportFileType.XML);
        exportCommand.setDisableExportObjectPatterns(true);
        exportCommand.addExportObjects(exportObjects);

        // One export call covers every selected object, rather than one call per object.
        FileResponse exportResponse = exportCommand.execute(device);

        XMLInput configXml = exportResponse.getFileAsXML();
        DPConfiguration dpXmlWrapper = new DPConfiguration(configXml.getDocument());

        // Each object element of the export becomes one holder in scan.
        elts = dpXmlWrapper.getObjectElements();

        return elts;
    }

    private Cert fetchCertDetails(final Device device, final Element certElt) {

        DPObject dpo = new DPObject(certElt);
        String certObjName = dpo.getName();

        logger.info(String.format("Fetching certificate details for the certificate object '%s'", certObjName));

        // Each certificate costs one extra device command beyond the shared export.
        DPViewCertDetailsCommand command = new DPViewCertDetailsCommand(certObjName);

        return command.execute(device);
    }
}
