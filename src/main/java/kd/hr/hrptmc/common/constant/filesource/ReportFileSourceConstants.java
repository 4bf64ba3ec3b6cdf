package kd.hr.hrptmc.common.constant.filesource;

/**
 * Constants of the report file sources. Implemented by the file source services.
 */
public interface ReportFileSourceConstants {
}
