package com.nd.sdp.cs.utils;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the CS and sign-in APIs.
 */
public class DateUtils {

    /**
     * An RFC 1123 date in GMT, e.g. "Thu, 17 Dec 2026 22:14:23 GMT".
     */
    public static String timestampToGTM(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(timestamp));
    }

    /**
     * Epoch milliseconds of an ISO 8601 date with offset, e.g. "2026-12-18T06:14:23.000+08:00".
     */
    public static long iSO8601StringToDate(String iso8601) {
        return OffsetDateTime.parse(iso8601, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
    }
}
