package kd.hr.hrptmc.common.constant.center;

/**
 * Constants of the report centre. Implemented by the report centre query services.
 */
public interface ReportCenterConstants {
}
