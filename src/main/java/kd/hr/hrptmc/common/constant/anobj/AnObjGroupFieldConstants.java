package kd.hr.hrptmc.common.constant.anobj;

/**
 * Constants of the analysis object group fields. Implemented by the group field service.
 */
public interface AnObjGroupFieldConstants {
}
