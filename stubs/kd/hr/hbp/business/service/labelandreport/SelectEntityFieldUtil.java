// Stand-in for the HR module's SelectEntityFieldUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;

/**
 * The selectable field tree of one entity and lookups in it.
 */
public class SelectEntityFieldUtil {

    private SelectEntityFieldUtil() {
    }

    /**
     * The entity node (alias = entity alias) with one node per field ("alias.prop"); a base data
     * field also gets the nodes "alias.prop.id" and one per plain field of its base data entity
     * ("alias.prop.number", ...). The main entity's entry fields are included; for a joined entity
     * only its header fields. Unknown entities give a node without children.
     */
    public static SelectFieldTreeNode getEntityFields(String entityNumber, String entityAlias, boolean isMainEntity) {
        String alias = entityAlias == null || entityAlias.isEmpty() ? entityNumber : entityAlias;
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        DynamicObjectType type = AnalyseObjectUtil.entityType(entityNumber, util);
        SelectFieldTreeNode root = new SelectFieldTreeNode(alias, name(type == null ? null : type.getDisplayName(),
                entityNumber), alias, entityNumber);
        root.setEntityNumber(entityNumber);
        if (type == null) {
            return root;
        }
        Iterable<IDataEntityProperty> props = isMainEntity && type instanceof MainEntityType
                ? ((MainEntityType) type).getAllFields().values() : type.getProperties();
        for (IDataEntityProperty prop : props) {
            if (prop instanceof ICollectionProperty || AnalyseObjectUtil.isRefIdProperty(type, prop)) {
                continue;
            }
            String fieldAlias = alias + "." + prop.getName();
            String fieldPath = entityNumber + "." + prop.getName();
            SelectFieldTreeNode node = new SelectFieldTreeNode(fieldAlias, name(prop.getDisplayName(), prop.getName()),
                    fieldAlias, fieldPath);
            node.setEntityNumber(entityNumber);
            if (prop instanceof BasedataProp) {
                DynamicObjectType refType = AnalyseObjectUtil.refType((BasedataProp) prop, util);
                node.setValueType(AnalyseObjectUtil.valueType(prop, refType));
                node.addChild(child(entityNumber, fieldAlias + ".id", fieldPath + ".id", "id",
                        AnalyseObjectUtil.valueType(prop, refType)));
                if (refType != null) {
                    for (IDataEntityProperty sub : refType.getProperties()) {
                        if ("id".equals(sub.getName()) || sub instanceof ICollectionProperty || sub instanceof BasedataProp
                                || AnalyseObjectUtil.isRefIdProperty(refType, sub)) {
                            continue;
                        }
                        node.addChild(child(entityNumber, fieldAlias + "." + sub.getName(),
                                fieldPath + "." + sub.getName(), name(sub.getDisplayName(), sub.getName()),
                                AnalyseObjectUtil.valueType(sub, null)));
                    }
                }
            } else {
                node.setValueType(AnalyseObjectUtil.valueType(prop, null));
            }
            root.addChild(node);
        }
        return root;
    }

    /** Adds to result every node under (and including) the given one whose alias equals fieldAlias. */
    public static void findNode(String fieldAlias, SelectFieldTreeNode node, List<SelectFieldTreeNode> result) {
        if (node == null || fieldAlias == null) {
            return;
        }
        if (fieldAlias.equals(node.getFieldAlias())) {
            result.add(node);
        }
        if (node.getChildren() != null) {
            for (SelectFieldTreeNode child : node.getChildren()) {
                findNode(fieldAlias, child, result);
            }
        }
    }

    private static SelectFieldTreeNode child(String entityNumber, String alias, String path, String name,
                                             String valueType) {
        SelectFieldTreeNode node = new SelectFieldTreeNode(alias, name, alias, path);
        node.setEntityNumber(entityNumber);
        node.setValueType(valueType);
        return node;
    }

    private static String name(LocaleString displayName, String fallback) {
        return displayName == null || displayName.getLocaleValue() == null || displayName.getLocaleValue().isEmpty()
                ? fallback : displayName.getLocaleValue();
    }
}
