package kd.hr.hrptmc.common.constant.repdesign;

/**
 * Constants of the report query configuration. Implemented together with IDataStoreService,
 * so it declares no MAX_SIZE of its own.
 */
public interface RepQueryConfigConstants {
}
