package kd.hr.hrptmc.common.constant.preindex;

/**
 * Constants of the preset indexes. Implemented by the preset index handlers.
 */
public interface PresetIndexConstants {
}
