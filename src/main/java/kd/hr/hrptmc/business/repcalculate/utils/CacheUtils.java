/*
 * Builds keys for, and reads and writes, page-scoped cache entries used in report calculation.
 * generateCacheKey folds a report's id, filters, non-dependent row and column fields, the
 * sub-organization flag and the current user id into an MD5 hex string, so equal inputs from the
 * same user give the same key. putPageCache writes under a page id, and getListFromPageCache reads
 * a JSON array back from the same page id and key as a typed list.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

import org.springframework.util.DigestUtils;

/**
 * 缓存工具类
 */
public class CacheUtils {

    /**
     * 生成缓存key
     * @param reportId 报表Id
     * @param qFilters 过滤条件
     * @param rowFieldList 行字段列表
     * @param columnFieldList 列字段列表
     * @param isIncludeSubOrg 是否包含下级组织
     * @return String 生成标识key
     */
    public static String generateCacheKey(Long reportId, List<QFilter> qFilters, List<ReportField> rowFieldList, List<ReportField> columnFieldList, boolean isIncludeSubOrg) {
        StringBuilder sb = new StringBuilder();
        sb.append(reportId);
        // A null filter list and null entries are skipped, but filter order still counts: the same
        // filters in another order produce a different key.
        if (qFilters != null) {
            qFilters.stream().filter(Objects::nonNull).forEach(qFilter -> {
                sb.append(qFilter.toSerializedString());
            });
        }
        // Dependent fields are left out so they do not change the key, and each list is appended
        // through its toString. Neither rowFieldList nor columnFieldList may be null.
        for (List<ReportField> reportFields : Arrays.asList(rowFieldList.stream().filter(f -> !f.isDependField()).collect(Collectors.toList()), columnFieldList.stream().filter(f -> !f.isDependField()).collect(Collectors.toList()))) {
            sb.append(reportFields);
        }
        sb.append("isIncludeSubOrg=").append(isIncludeSubOrg);
        // The current user's id goes into the digest, so two users with identical report settings
        // get different keys.
        sb.append(RequestContext.get().getCurrUserId());
        return DigestUtils.md5DigestAsHex(sb.toString().getBytes());
    }

    /**
     *  存入当前页面缓存
     * @param pageId 当前页面id
     * @param key 缓存key
     * @param value 缓存值
     */
    public static void putPageCache(String pageId, String key, Object value) {
        IPageCache pageCache = new PageCache(pageId);
        // Strings are stored unchanged, without JSON quoting; anything else is stored as JSON
        // text, so getListFromPageCache can only read entries that hold JSON array text.
        if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSONObject.toJSONString(value));
        }
    }

    /**
     * 从页面缓存中获取列表数据
     * @param pageId 当前页面id
     * @param key 缓存key
     * @param clazz 对象类型
     * @return List 列表数据
     */
    public static <T> List<T> getListFromPageCache(String pageId, String key, Class<T> clazz) {
        IPageCache pageCache = new PageCache(pageId);
        String valueStr = pageCache.get(key);
        // A missing or empty entry yields null, not an empty list.
        if (HRStringUtils.isEmpty(valueStr)) {
            return null;
        }
        return JSONArray.parseArray(valueStr, clazz);
    }

}
