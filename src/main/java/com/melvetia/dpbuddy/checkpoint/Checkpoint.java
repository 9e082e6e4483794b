/*
 * Builds a checkpoint record, holding a name and a creation time, from one checkpoint status
 * element. The element's separate date and time values are joined into one parsed timestamp. A
 * checkpoint whose date does not parse is rejected with an exception rather than kept with a null
 * time, and callers can only read the fields.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.util.DateUtils;

import java.util.Date;

import org.apache.commons.lang3.time.DateParser;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom2.Element;

public class Checkpoint {
    /**
     * FastDateFormat is thread-safe, so one shared parser serves every call; the pattern expects
     * the date, a literal T, the time, a space and a time-zone name.
     */
    private static final DateParser CHECKPOINT_FORMAT_DATE_PARSER = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss zzz");

    private Date timestamp;
    private String name;

    public static Checkpoint fromCheckpointStatusXml(Element checkpointStatusElt)  {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.timestamp = parseDate(JDomUtils.getRequiredChildElementValue(checkpointStatusElt, "Date"),
                JDomUtils.getRequiredChildElementValue(checkpointStatusElt, "Time"));
        checkpoint.name = JDomUtils.getRequiredChildElementValue(checkpointStatusElt, "ChkName");
        return checkpoint;
    }

    private static Date parseDate(String dateStr, String timeStr) {
        String dateTimeStr = dateStr + 'T' + timeStr;
        Date dateTime = DateUtils.parseDate(dateTimeStr, CHECKPOINT_FORMAT_DATE_PARSER);
        if (dateTime == null) {
            throw new DPBuddyException("Invalid checkpoint date, unable to parse it: %s", dateTimeStr);
        }
        return dateTime;
    }

    public Date timestamp() {
        return timestamp;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Checkpoint [timestamp=" + timestamp + ", name=" + name + "]";
    }

}
