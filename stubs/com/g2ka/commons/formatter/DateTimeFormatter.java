// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.commons.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFormatter {

    public static String formatDateTime(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(data);
    }
}
