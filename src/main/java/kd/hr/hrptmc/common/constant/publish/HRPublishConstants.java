package kd.hr.hrptmc.common.constant.publish;

/**
 * Constants of report publishing. Implemented by the publish services.
 */
public interface HRPublishConstants {
}
