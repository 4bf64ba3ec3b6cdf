package kd.hr.hrptmc.common.constant.dataextract;

/**
 * Constants of the analysis object data extraction. Implemented together with IDataStoreService,
 * so it declares no MAX_SIZE of its own.
 */
public interface AnObjExtractConstants {
}
