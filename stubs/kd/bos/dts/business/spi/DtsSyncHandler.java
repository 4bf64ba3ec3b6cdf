// Stand-in for the host platform's data-sync hand-over SPI (kd.bos.dts), written for this project's data-store services.
package kd.bos.dts.business.spi;

import java.util.List;

import kd.bos.dts.configoperator.DtsConfigOperatorInfo;

/**
 * Found through META-INF/services: the data sync hands it the ids of a saved, enabled
 * configuration's entity in batches, then ends the sync. A configuration of a business type that
 * is not its own is left alone.
 */
public interface DtsSyncHandler {

    void batchSynData(DtsConfigOperatorInfo config, List<Object> idList);

    void endSyn(DtsConfigOperatorInfo config);
}
