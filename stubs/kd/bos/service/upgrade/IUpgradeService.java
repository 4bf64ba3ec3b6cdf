// Stand-in for the host platform's upgrade service interface (kd.bos.service.upgrade), written for this project's callers.
package kd.bos.service.upgrade;

/**
 * A data upgrade the host runs around the SQL scripts of a version.
 */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
