/*
 * Turns a Report into a flat list of Gson JsonObjects, one per row across all subreports, in their
 * iteration order. For each subreport, reportToJson reads the full header set with diff mode off
 * and builds one object per row through rowToJson. It then stamps each object with the subreport
 * type, the category given to the constructor and an @timestamp.
 */
package com.melvetia.reportframework;

import com.google.gson.JsonObject;
import com.melvetia.util.JsonGsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts a report to a list of JSON objects, one for each row of each
 * subreport.
 */
public class JsonReportRenderer {

    private final Log logger = LogFactory.getLog(getClass());

    private final String category;

    public JsonReportRenderer(String category) {
        this.category = category;
    }

    public List<JsonObject> render(Report report) {
        Collection<Subreport> confObjReports = report.subreports();

        List<JsonObject> jsons = new ArrayList<JsonObject>();
        for (Subreport confObjReport : confObjReports) {
            jsons.addAll(reportToJson(confObjReport));
        }

        return jsons;
    }

    private List<JsonObject> reportToJson(Subreport confObjReport) {
        // One timestamp is taken per subreport, so all rows of a subreport share the same
        // @timestamp.
        Date timestamp = new Date();

        Set<String> headers = confObjReport.getAllHeadersOrEmptyIfNoDiff(false);
        List<ReportRow> rows = confObjReport.getRows();

        List<JsonObject> jsons = new ArrayList<JsonObject>();
        for (ReportRow row : rows) {

            JsonObject jsonObj = rowToJson(headers, row);

            // These are added after the row's cells, so a header named type, category or
            // @timestamp is overwritten by them.
            jsonObj.addProperty("type", confObjReport.type());
            jsonObj.addProperty("category", category);
            jsonObj.addProperty("@timestamp", JsonGsonUtils.dateToIsoStr(timestamp));

            jsons.add(jsonObj);
        }

        return jsons;
    }

    private JsonObject rowToJson(Set<String> headers, ReportRow reportRow) {
        JsonObject jsonObj = new JsonObject();

        // Only cells with a non-null value are written; a missing cell or a null value leaves the
        // key out rather than writing JSON null.
        for (String header : headers) {
            ReportCell reportCell = reportRow.getCol(header);
            if (reportCell != null) {
                Object val = reportCell.value();
                if (val != null) {
                    ReportCell.Type t = reportCell.type();
                    if (t == ReportCell.Type.STRING) {
                        jsonObj.addProperty(header, val.toString());
                    } else if (t == ReportCell.Type.INT) {
                        // INT cells built through valCol hold an Integer or Long, so they stay
                        // JSON numbers.
                        jsonObj.addProperty(header, (Number) val);
                    } else if (t == ReportCell.Type.DATE || t == ReportCell.Type.DATE_TIME) {
                        jsonObj.addProperty(header, JsonGsonUtils.dateToIsoStr((Date) val));
                    }
                }
            }
        }

        return jsonObj;
    }

}
