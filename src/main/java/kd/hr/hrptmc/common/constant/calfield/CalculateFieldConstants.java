package kd.hr.hrptmc.common.constant.calfield;

/**
 * Constants of the calculated fields. Implemented by the calculated field services.
 */
public interface CalculateFieldConstants {
}
