// Stand-in for the host platform's Excel export writer base (kd.bos.mvc), written for this project's subclass.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Base of an export writer; the subclass creates and fills the streaming workbook.
 */
public class ExcelWriter {

    protected SXSSFWorkbook wb;

    public ExcelWriter() {
    }
}
