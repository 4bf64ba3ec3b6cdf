/*
 * Picks the cache backend for the given config, and falls back to the disk cache when the chosen
 * backend reports itself unhealthy.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache;

import kd.bos.exception.KDBizException;
import kd.hr.hrptmc.business.repcalculate.org.cache.disc.AdminOrgDiskCache;
import kd.hr.hrptmc.business.repcalculate.org.cache.es.AdminOrgEsCache;

public class AdminOrgCacheFactory {

    public static AdminOrgCacheInterface getAdminOrgCache(AdminOrgCacheConfig adminOrgCacheConfig) {
        AdminOrgCacheInterface adminOrgCacheInterface;
        // ES maps to the ES cache, while DISK and any other value, including null, map to the disk
        // cache.
        if (adminOrgCacheConfig == AdminOrgCacheConfig.ES) {
            adminOrgCacheInterface = new AdminOrgEsCache();
        } else if (adminOrgCacheConfig == AdminOrgCacheConfig.DISK) {
            adminOrgCacheInterface = new AdminOrgDiskCache();
        } else {
            adminOrgCacheInterface = new AdminOrgDiskCache();
        }

        // 判断服务器是否正常
        if (!adminOrgCacheInterface.isCacheServiceHeath()) {
            adminOrgCacheInterface = new AdminOrgDiskCache();

            // 磁盘缓存也不可用
            if (!adminOrgCacheInterface.isCacheServiceHeath()) {
                // Thrown only when the disk cache is unhealthy as well, so callers never receive a
                // backend that failed its health check.
                throw new KDBizException("AdminOrgCacheConfig_is_error");
            }
        }

        return adminOrgCacheInterface;
    }

}
