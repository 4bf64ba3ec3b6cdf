// Stand-in for the HR module's complex-object query parser (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.ksql;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * Reads the entity structure of a complex-object context and splits field paths into the entity
 * they belong to and the property path inside it. A path's first segment names a joined entity
 * when it is the alias of a join relation (or the number of one); otherwise the path belongs to
 * the main entity (an explicit main entity number or main alias prefix is dropped). A date-split suffix
 * ("birthday!year") is not part of the property path.
 */
public class KSqlParser implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key of the main entity. */
    public static final String MAIN = "";

    private final String mainEntityNumber;

    private final Map<String, String> relEntityMap = new LinkedHashMap<>(8);

    /** Aliases the relations give the main entity (the entity alias of relations joined to it). */
    private final Set<String> mainAliases = new HashSet<>(2);

    public KSqlParser(HRComplexObjContext context) {
        this.mainEntityNumber = context.getEntityNumber();
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (relation == null) {
                    continue;
                }
                String alias = relation.getRelEntityAlias() == null ? relation.getRelEntityNumber() : relation.getRelEntityAlias();
                relEntityMap.put(alias, relation.getRelEntityNumber());
            }
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (relation != null && relation.getEntityAlias() != null && mainEntityNumber != null
                        && mainEntityNumber.equals(relation.getEntityNumber())
                        && !relEntityMap.containsKey(relation.getEntityAlias())) {
                    mainAliases.add(relation.getEntityAlias());
                }
            }
        }
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    /** Joined entity alias to entity number, in join order. */
    public Map<String, String> getRelEntityMap() {
        return relEntityMap;
    }

    /** The entity number for an entity key (MAIN or a join alias). */
    public String getEntityNumber(String entityKey) {
        return MAIN.equals(entityKey) ? mainEntityNumber : relEntityMap.get(entityKey);
    }

    /** {entityKey, propertyPath} for a field path. */
    public String[] parsePath(String fullPath) {
        String path = basePath(fullPath);
        int dot = path.indexOf('.');
        if (dot > 0) {
            String prefix = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            if (relEntityMap.containsKey(prefix)) {
                return new String[]{prefix, rest};
            }
            for (Map.Entry<String, String> entry : relEntityMap.entrySet()) {
                if (prefix.equals(entry.getValue())) {
                    return new String[]{entry.getKey(), rest};
                }
            }
            if (prefix.equals(mainEntityNumber) || mainAliases.contains(prefix)) {
                return new String[]{MAIN, rest};
            }
        }
        return new String[]{MAIN, path};
    }

    /** The path without a date-split suffix ("a.b!year" gives "a.b"). */
    public static String basePath(String path) {
        if (path == null) {
            return null;
        }
        int index = path.indexOf('!');
        return index > 0 ? path.substring(0, index) : path;
    }

    /** The date-split suffix of a path, or null ("a.b!year" gives "year"). */
    public static String splitKey(String path) {
        if (path == null) {
            return null;
        }
        int index = path.indexOf('!');
        return index > 0 ? path.substring(index + 1) : null;
    }
}
