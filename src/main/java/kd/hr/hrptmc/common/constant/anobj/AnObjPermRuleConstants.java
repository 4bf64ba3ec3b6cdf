package kd.hr.hrptmc.common.constant.anobj;

/**
 * Constants of the analysis object permission rules. Implemented by the permission rule service.
 */
public interface AnObjPermRuleConstants {
}
