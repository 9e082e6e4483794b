/*
 * Turns an exported configuration document into report rows, one per object element, keyed by the
 * object's class. Child elements become cells, or nested row columns when they have children of
 * their own. Each row also gets the object's Name plus the Device and Domain cells, and the
 * include and exclude header patterns are handed to the report with each row.
 */
package com.melvetia.dpbuddy.configreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRow;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom2.Document;
import org.jdom2.Element;

public class DPObjectsReportMaker {

    private Set<String> includeHeaders = new TreeSet<>();
    private Set<String> excludeHeaders = new TreeSet<>();

    public DPObjectsReportMaker(List<String> includeHeaders, List<String> excludeHeaders) {
        // The TreeSet initializers are always replaced here by HashSets, which also drop duplicate
        // patterns.
        this.includeHeaders = new HashSet<>(includeHeaders);
        this.excludeHeaders = new HashSet<>(excludeHeaders);
    }

    public void populateReports(Report report, Document dpConfigXml, Device device) {
        DPConfiguration dpXmlWrapper = new DPConfiguration(dpConfigXml);
        List<Element> dpoElts = dpXmlWrapper.getObjectElements();

        // Built once and merged into every object's row, so all rows from one export share the
        // same device and domain.
        ReportRow deviceColumns = identifyingColumnsFromDevice(device);

        for (Element dpoElt : dpoElts) {
            DPObject dpo = new DPObject(dpoElt);
            ReportRow dpObjectRow = dpObjectToRow(dpo, dpoElt);
            dpObjectRow.merge(deviceColumns);
            report.addConfObjRow(dpo.getClazz(), dpObjectRow, includeHeaders, excludeHeaders);
        }
    }

    private ReportRow dpObjectToRow(DPObject dpo, Element dpoElt) {
        ReportRow row = eltsToRow(dpoElt.getChildren());
        row.addCell("Name", dpo.getName());
        return row;
    }

    private ReportRow identifyingColumnsFromDevice(Device device) {
        ReportRow row = new ReportRow();
        row.addCell("Device", device.getName());
        row.addCell("Domain", device.getCurrentDomain());
        return row;
    }

    /**
     * Recursive: <Front><Port> 80 </Port></Front> gives a column Front holding a row with
     * Port="80", the text whitespace-normalized.
     */
    private ReportRow eltsToRow(List<Element> elts) {
        ReportRow row = new ReportRow();
        for (Element elt : elts) {
            List<Element> eltChildren = elt.getChildren();
            if (eltChildren.size() > 0) {
                ReportRow childRow = eltsToRow(eltChildren);
                row.addRowColumn(elt.getName(), childRow);
            } else {
                String val = elt.getTextNormalize();
                row.addCell(elt.getName(), val);
            }
        }
        return row;
    }


}
