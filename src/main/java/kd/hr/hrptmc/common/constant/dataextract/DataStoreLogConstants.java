package kd.hr.hrptmc.common.constant.dataextract;

/**
 * Constants of the data store log. Implemented by the data store log service.
 */
public interface DataStoreLogConstants {
}
