/*
 * Sorts the fields of a complex-object context into three alias-keyed maps of AlgoXFieldInfo:
 * plain entity fields, calculated fields and preset index fields. Construction fills the
 * alias-to-entity-number map from the join relations before parsing any field, because each plain
 * field is classed as main or related by checking its path prefix against those entity numbers.
 * Non-plain fields also register the plain fields they reference, rebuilding a full path from the
 * alias when the referenced field is not in the list. Lookup by alias tries the plain map, then
 * the calculated map, then the preset map.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 参悟解析器
 */
public class AlgoXFieldParser implements Serializable {

    private static final long serialVersionUID = 9040589370130912845L;
    protected final HRComplexObjContext context;

    // 实体字段信息
    private final Map<String, AlgoXFieldInfo> allFieldInfoMap = Maps.newHashMapWithExpectedSize(16);
    // 报表取数计算字段信息
    private final Map<String, AlgoXFieldInfo> calculateFieldInfoMap = Maps.newHashMapWithExpectedSize(16);
    // 报表取数预置指标字段信息
    private final Map<String, AlgoXFieldInfo> presetIndexFieldInfoMap = Maps.newHashMapWithExpectedSize(16);

    // key是别名,value是编码
    private final Map<String, String> entityAliasToNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * All parsing happens here, so the maps are already filled when the constructor returns.
     */
    public AlgoXFieldParser(HRComplexObjContext context) {
        this.context = context;
        init();
    }

    private void init() {
        // 构造映射关系
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // With no join relations, no prefix can match an entity number, so every field is classed
        // as a main-entity field.
        if (joinRelationList != null) {
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                // A repeated relation alias keeps the number from the later relation.
                entityAliasToNumberMap.put(joinRelation.getRelEntityAlias(), joinRelation.getRelEntityNumber());
            }
        }

        // 解析实体字段的信息
        parseAndAddEntityFieldInfo(context.getComplexObjFieldInfoList());

        // 解析预置指标字段
        List<HRComplexObjFieldInfo> presetIndexFieldInfoList = context.getPresetIndexFieldInfoList();
        if (presetIndexFieldInfoList != null) {
            presetIndexFieldInfoList.forEach(this::addPresetIndexFieldInfo);
        }
    }

    /**
     * 解析并添加实体字段信息
     */
    public void parseAndAddEntityFieldInfo(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        // 字段别名和计算字段集合
        Set<String> calculateFieldSet = complexObjFieldInfoList.stream()
                .filter(complexObjFieldInfo1 -> !HRStringUtils.equals(complexObjFieldInfo1.getFieldType(), "1"))
                .map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());

        // 别名和字段信息的映射
        Map<String, HRComplexObjFieldInfo> complexObjFieldAliasMap = complexObjFieldInfoList.stream()
                .collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, context -> context, (x, y) -> y));

        // Fields of type 1 are plain entity fields and every other type is treated as calculated;
        // for duplicate aliases the alias map keeps the last field.
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            // 实体普通字段
            if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "1")) {
                addEntityFieldInfo(complexObjFieldInfo);
                continue;
            }
            // 非实体普通字段（计算字段、复合字段、别名字段）
            // 字段别名集合
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            for (String refFieldAlias : refFieldAliasSet) {
                // 如果是计算字段,则无需额外加载
                if (isCalculateField(refFieldAlias, calculateFieldSet)) {
                    // A referenced calculated field gets its own entry when the outer loop reaches
                    // it, since its alias came from this same list.
                    continue;
                }
                // 透视指标
                if (complexObjFieldInfo.getRefFieldIsAnObjPivotIndexSet().contains(refFieldAlias)) {
                    // Pivot index references point at no entity field, so nothing is registered
                    // for them.
                    continue;
                }
                // 根据别名,获取到实体字段对象
                HRComplexObjFieldInfo refFieldInfo = complexObjFieldAliasMap.get(refFieldAlias);
                // A reference missing from the list is built from its alias text alone; for
                // example, alias p.name, with relation alias p mapped to number per, gets the path
                // per.name.
                if (refFieldInfo == null) {
                    addEntityFieldInfo(refFieldAlias);
                } else {
                    addEntityFieldInfo(refFieldInfo);
                }
            }
            // 最外部计算字段
            addCalculateFieldInfo(complexObjFieldInfo);
        }
    }

    public void addEntityFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        String alias = fieldInfo.getAlias();
        String prefixFullPath = getPrefixFullPath(fieldInfo);
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        // The first registration of an alias wins and later calls for it are ignored; a field with
        // no matching entity-number prefix is created as a main-entity field.
        if (algoxFieldInfo == null) {
            algoxFieldInfo = HRStringUtils.isEmpty(prefixFullPath) ?
                    AlgoXFieldInfo.createMainFieldInfo(fieldInfo) : AlgoXFieldInfo.createRelFieldInfo(fieldInfo);
            allFieldInfoMap.put(alias, algoxFieldInfo);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void addEntityFieldInfo(String alias) {
        String fullPath = parseAliasReturnFullPath(alias);
        String prefixFullPath = getPrefixFullPath(fullPath);
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            // Only the path and alias are known here, so the new field info is built from just
            // those two values.
            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(fullPath, alias);
            algoxFieldInfo = HRStringUtils.isEmpty(prefixFullPath) ?
                    AlgoXFieldInfo.createMainFieldInfo(fieldInfo) : AlgoXFieldInfo.createRelFieldInfo(fieldInfo);
            allFieldInfoMap.put(alias, algoxFieldInfo);
        }
    }

    public void addCalculateFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Unlike entity fields, a repeated alias overwrites the earlier calculated entry.
        calculateFieldInfoMap.put(complexObjFieldInfo.getAlias(), AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo));
    }

    public void addPresetIndexFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Preset indexes use the calculated-field factory but sit in their own map, which
        // getAlgoXFieldInfo searches last.
        presetIndexFieldInfoMap.put(complexObjFieldInfo.getAlias(), AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo));
    }

    public boolean isCalculateField(String refFieldAlias, Set<String> calculateFieldSet) {
        return calculateFieldSet.contains(refFieldAlias);
    }

    public AlgoXFieldInfo getNormalAlgoXFieldInfo(String alias) {
        return allFieldInfoMap.get(alias);
    }

    public AlgoXFieldInfo getCalculateFieldInfo(String alias) {
        return calculateFieldInfoMap.get(alias);
    }

    public AlgoXFieldInfo getAlgoXFieldInfo(String alias) {
        AlgoXFieldInfo algoxFieldInfo = getNormalAlgoXFieldInfo(alias);
        if (algoxFieldInfo != null) {
            return algoxFieldInfo;
        }
        AlgoXFieldInfo calculateFieldInfo = getCalculateFieldInfo(alias);
        if (calculateFieldInfo != null) {
            return calculateFieldInfo;
        }
        return presetIndexFieldInfoMap.get(alias);
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    private String parseFullPathReturnPrefix(String alias) {
        // Returns the text before the first dot, or the whole string when it has no dot.
        return alias.split("\\.")[0];
    }

    public String getPrefixFullPath(HRComplexObjFieldInfo fieldInfo) {
        return getPrefixFullPath(fieldInfo.getFullPath());
    }

    public String getPrefixFullPath(String fullPath) {
        String prefixFullPath = null;
        // For example, per.name gives per when per is a related entity number and null otherwise;
        // a path without a dot gives null, which callers read as a main-entity field.
        if (fullPath != null && fullPath.contains(".")) {
            prefixFullPath = parseFullPathReturnPrefix(fullPath);
            if (!entityAliasToNumberMap.containsValue(prefixFullPath)) {
                prefixFullPath = null;
            }
        }
        return prefixFullPath;
    }

    private String parseAliasReturnFullPath(String alias) {
        String prefixAlias = parseFullPathReturnPrefix(alias);
        return parseAliasReturnFullPath(prefixAlias, alias);
    }

    public String parseAliasReturnFullPath(String relEntityAlias, String fieldAlias) {
        // Assumes fieldAlias starts with relEntityAlias. With p mapped to per, the arguments p and
        // p.name give per.name; an unknown relation alias returns fieldAlias unchanged.
        if (containsRelEntity(relEntityAlias)) {
            String entityNumber = getRelEntityNumber(relEntityAlias);
            return entityNumber + fieldAlias.substring(relEntityAlias.length());
        } else {
            return fieldAlias;
        }
    }

    public boolean containsRelEntity(String relEntityAlias) {
        return entityAliasToNumberMap.containsKey(relEntityAlias);
    }

    public String getRelEntityNumber(String relEntityAlias) {
        return entityAliasToNumberMap.get(relEntityAlias);
    }
}
