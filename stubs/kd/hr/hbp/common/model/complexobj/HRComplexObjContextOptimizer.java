// Stand-in for the HR module's complex-object join optimizer (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Drops left joins that nothing reads: a left-joined entity whose alias (or number) is used by no
 * field, group field, sort field, filter or other join (as its left entity or in its conditions)
 * is removed from the context, as it adds no values to the result.
 */
public final class HRComplexObjContextOptimizer {

    private HRComplexObjContextOptimizer() {
    }

    public static void optimize(HRComplexObjContext context) {
        List<HRComplexObjJoinRelation> relations = context.getJoinRelationList();
        if (relations == null || relations.isEmpty()) {
            return;
        }
        boolean removed = true;
        while (removed) {
            removed = false;
            Iterator<HRComplexObjJoinRelation> iterator = relations.iterator();
            while (iterator.hasNext()) {
                HRComplexObjJoinRelation relation = iterator.next();
                if (relation == null || !"left".equalsIgnoreCase(relation.getJoinType())) {
                    continue;
                }
                if (!isUsed(context, relation)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
    }

    private static boolean isUsed(HRComplexObjContext context, HRComplexObjJoinRelation relation) {
        Set<String> prefixes = new HashSet<>(4);
        if (relation.getRelEntityAlias() != null) {
            prefixes.add(relation.getRelEntityAlias());
        }
        if (relation.getRelEntityNumber() != null) {
            prefixes.add(relation.getRelEntityNumber());
        }
        Set<String> paths = new HashSet<>(32);
        addFields(paths, context.getComplexObjFieldInfoList());
        addFields(paths, context.getGroupFieldList());
        addFields(paths, context.getPresetIndexFieldInfoList());
        if (context.getSortFieldInfoList() != null) {
            for (SortFieldInfo sortFieldInfo : context.getSortFieldInfoList()) {
                paths.add(sortFieldInfo.getFieldAlias());
            }
        }
        if (context.getOrderBy() != null) {
            for (String part : context.getOrderBy().split(",")) {
                paths.add(part.trim().split("\\s+")[0]);
            }
        }
        if (context.getQfilterList() != null) {
            for (QFilter filter : context.getQfilterList()) {
                if (filter != null) {
                    paths.add(filter.getProperty());
                    paths.add(filter.toString());
                }
            }
        }
        for (HRComplexObjJoinRelation other : context.getJoinRelationList()) {
            if (other == relation || other == null) {
                continue;
            }
            if (other.getEntityAlias() != null && prefixes.contains(other.getEntityAlias())) {
                return true;
            }
            for (HRComplexObjConditionRow row : other.getCondition()) {
                paths.add(row.getLeftField());
                if (row.isRightField()) {
                    paths.add(row.getRight());
                }
            }
        }
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            for (String prefix : prefixes) {
                if (path.startsWith(prefix + ".") || path.contains("$" + prefix + ".") || path.contains(" " + prefix + ".")
                        || path.contains("(" + prefix + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void addFields(Set<String> paths, List<HRComplexObjFieldInfo> fields) {
        if (fields == null) {
            return;
        }
        for (HRComplexObjFieldInfo field : fields) {
            paths.add(field.getFullPath());
            paths.add(field.getAlias());
            if (field.getRefFieldAliasSet() != null) {
                paths.addAll(field.getRefFieldAliasSet());
            }
        }
    }
}
