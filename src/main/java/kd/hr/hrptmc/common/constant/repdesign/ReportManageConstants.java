package kd.hr.hrptmc.common.constant.repdesign;

/**
 * Constants of the report management. Implemented by the report design services.
 */
public interface ReportManageConstants {

    /**
     * Constants of the report jump configuration.
     */
    interface RptJumpConfigConstants {
    }
}
