package kd.hr.hrptmc.common.constant.display;

/**
 * Constants of the report display settings. Implemented by the display helper.
 */
public interface DisplayConstants {
}
