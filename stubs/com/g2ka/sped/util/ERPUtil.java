// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ERPUtil {

    /** A date as the ERP reads it in the text returns. */
    public static String formatDate(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
    }
}
