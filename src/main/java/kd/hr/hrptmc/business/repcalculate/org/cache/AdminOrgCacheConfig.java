/*
 * Lists the tree cache storage backends; getAdminOrgCacheConfig always returns ES.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache;

/**
 * 树的缓存配置，可以配置存储在ES 磁盘
 */
public enum AdminOrgCacheConfig {
    ES,
    DISK;

    public static AdminOrgCacheConfig getAdminOrgCacheConfig() {
        return AdminOrgCacheConfig.ES;
    }
}
