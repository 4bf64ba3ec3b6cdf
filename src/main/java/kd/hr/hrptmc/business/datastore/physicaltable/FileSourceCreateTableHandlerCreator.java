package kd.hr.hrptmc.business.datastore.physicaltable;

import kd.bos.db.DBRoute;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;

/**
 * Builds the PhysicalTableHandler for a file-source table. File-source tables live in the "hmp"
 * database, so the route is set here whatever the bo held.
 */
public class FileSourceCreateTableHandlerCreator {

    /**
     * 文件数据源表所在的库路由
     */
    public static final String FILE_SOURCE_DB_ROUTE = "hmp";

    private FileSourceCreateTableHandlerCreator() {
    }

    public static PhysicalTableHandler getHandler(DataStoreTableBo dataStoreTableBo) {
        dataStoreTableBo.setDbRoute(DBRoute.of(FILE_SOURCE_DB_ROUTE));
        return new PhysicalTableHandler(dataStoreTableBo);
    }
}
