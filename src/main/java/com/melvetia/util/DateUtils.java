package com.melvetia.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateParser;
import org.apache.commons.lang3.time.FastDateFormat;

public class DateUtils {
    /**
     * The format is an 8-digit date, 'T', the time to milliseconds, then a literal Z. Because the
     * Z is quoted, parsing uses the JVM default time zone, not UTC. FastDateFormat instances are
     * immutable, so one shared instance serves every caller.
     */
    private static final DateParser ZULU_FORMAT_DATE_PARSER = FastDateFormat.getInstance("yyyyMMdd'T'HHmmss.SSS'Z'");

    /**
     * Parses a date string in ISO format
     * @param zuluDateTimeStr date string in ISO format
     * @return the parsed date, or null if it can't be parsed
     */
    public static Date parseZuluDateTime(String zuluDateTimeStr) {
        return parseDate(zuluDateTimeStr, ZULU_FORMAT_DATE_PARSER);
    }

    public static Date parseDate(String dateStr, DateParser dateParser) {
        try {
            Date parsedDate = dateParser.parse(dateStr);
            return parsedDate;
        } catch (ParseException e) {
            return null;
        }
    }

    public static int getYear(Date date) {
        // The year is taken in the default time zone and calendar system.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }


    /**
     * Returns date as String in the short format of the default locale
     * @param date
     * @return the formatted date
     */
    public static String asShortString(Date date) {
        // The output varies with the default locale.
        DateFormat dateFormatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        return dateFormatter.format(date);
    }


}
