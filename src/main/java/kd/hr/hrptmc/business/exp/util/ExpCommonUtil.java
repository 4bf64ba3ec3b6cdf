/*
 * Builds an export file name by appending today's date, formatted yyyy-MM-dd, and the .xlsx
 * extension to the given name.
 */
package kd.hr.hrptmc.business.exp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpCommonUtil {
    public static String getTempFilename(String fileName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currDateTime = dateFormat.format(new Date());
        return fileName + currDateTime + ".xlsx";
    }
}
