// Stand-in for the HR module's FieldDefineService (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * Builds the field trees of an analysis object's entities from their metadata.
 */
public class FieldDefineService {

    /**
     * One entity node per joined entity (in the given order). Its children are the entity's fields
     * (entries included): a plain field gives a field node with alias "entityAlias.prop" and path
     * "entityNumber.prop"; a base data field gives an id node "entityAlias.prop.id" whose children
     * are the base data entity's own plain fields ("entityAlias.prop.number", ".name", ...).
     * Fields already chosen (in queryFields) are marked selected and take the chosen name.
     */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities,
                                                  List<QueryFieldCommonBo> queryFields) {
        List<FieldTreeNode> result = new ArrayList<>();
        if (joinEntities == null) {
            return result;
        }
        Map<String, QueryFieldCommonBo> chosen = new HashMap<>();
        if (queryFields != null) {
            for (QueryFieldCommonBo field : queryFields) {
                if (field != null && field.getFieldAlias() != null) {
                    chosen.put(field.getFieldAlias(), field);
                }
            }
        }
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            String entityNumber = joinEntity.getEntityNumber();
            DynamicObjectType type = AnalyseObjectUtil.entityType(entityNumber, util);
            if (type == null) {
                continue;
            }
            String entityAlias = joinEntity.getEntityAlias() == null || joinEntity.getEntityAlias().isEmpty()
                    ? entityNumber : joinEntity.getEntityAlias();
            LocaleString displayName = type.getDisplayName();
            String entityName = displayName == null || displayName.getLocaleValue() == null
                    ? entityNumber : displayName.getLocaleValue();
            FieldTreeNode entityNode = new FieldTreeNode(new LocaleString(entityName), entityAlias, entityNumber,
                    Boolean.FALSE, Boolean.FALSE);
            entityNode.setEntityName(entityName);
            entityNode.setEntityNumber(entityNumber);
            for (IDataEntityProperty prop : fields(type)) {
                if (AnalyseObjectUtil.isRefIdProperty(type, prop)) {
                    continue;
                }
                FieldTreeNode node = fieldNode(prop, entityName, entityNumber, entityAlias, entityNumber, util, chosen);
                if (node != null) {
                    entityNode.getChildren().add(node);
                }
            }
            result.add(entityNode);
        }
        return result;
    }

    private static List<IDataEntityProperty> fields(DynamicObjectType type) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if (type instanceof MainEntityType) {
            list.addAll(((MainEntityType) type).getAllFields().values());
        } else {
            list.addAll(type.getProperties());
        }
        return list;
    }

    private static FieldTreeNode fieldNode(IDataEntityProperty prop, String entityName, String entityNumber,
                                           String aliasPrefix, String pathPrefix, MainEntityTypeUtil util,
                                           Map<String, QueryFieldCommonBo> chosen) {
        if (prop instanceof ICollectionProperty && !(prop instanceof MulBasedataProp)) {
            return null;
        }
        String name = prop.getName();
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            DynamicObjectType refType = prop instanceof BasedataProp
                    ? AnalyseObjectUtil.refType((BasedataProp) prop, util)
                    : AnalyseObjectUtil.refType((MulBasedataProp) prop, util);
            String baseDataNum = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                    : ((MulBasedataProp) prop).getBaseEntityId();
            String alias = aliasPrefix + "." + name;
            String path = pathPrefix + "." + name;
            FieldTreeNode idNode = node(prop, entityName, entityNumber, alias + ".id", path + ".id",
                    AnalyseObjectUtil.valueType(prop, refType), displayName(prop), chosen);
            String complexType = AnalyseObjectUtil.complexType(prop);
            String controlType = AnalyseObjectUtil.controlType(prop);
            idNode.setComplexType(complexType);
            idNode.setControlType(controlType);
            idNode.setBaseDataNum(baseDataNum);
            if (refType != null) {
                for (IDataEntityProperty sub : refType.getProperties()) {
                    if (sub == refType.getPrimaryKey() || "id".equals(sub.getName())
                            || sub instanceof ICollectionProperty || sub instanceof BasedataProp
                            || AnalyseObjectUtil.isRefIdProperty(refType, sub)) {
                        continue;
                    }
                    String subAlias = alias + "." + sub.getName();
                    FieldTreeNode subNode = node(sub, entityName, entityNumber, subAlias, path + "." + sub.getName(),
                            AnalyseObjectUtil.valueType(sub, null), displayName(prop) + "." + displayName(sub), chosen);
                    subNode.setComplexType(complexType);
                    subNode.setControlType(AnalyseObjectUtil.isRefSubField(sub.getName()) ? controlType
                            : AnalyseObjectUtil.controlType(sub));
                    subNode.setBaseDataNum(baseDataNum);
                    subNode.setChild(Boolean.TRUE);
                    idNode.getChildren().add(subNode);
                }
            }
            return idNode;
        }
        FieldTreeNode node = node(prop, entityName, entityNumber, aliasPrefix + "." + name, pathPrefix + "." + name,
                AnalyseObjectUtil.valueType(prop, null), displayName(prop), chosen);
        node.setComplexType(FieldComplexType.NORMAL.getValue());
        node.setControlType(AnalyseObjectUtil.controlType(prop));
        if (AnalyseObjectUtil.isEnumType(node.getControlType())) {
            node.setEnumEntityNum(entityNumber);
        }
        return node;
    }

    private static FieldTreeNode node(IDataEntityProperty prop, String entityName, String entityNumber, String alias,
                                      String path, String valueType, String displayName,
                                      Map<String, QueryFieldCommonBo> chosen) {
        QueryFieldCommonBo chosenField = chosen.get(alias);
        FieldTreeNode node = new FieldTreeNode(entityName, entityNumber, new LocaleString(displayName), prop.getName(),
                alias, path, valueType, chosenField != null, Boolean.FALSE, "");
        if (chosenField != null && chosenField.getFieldName() != null) {
            node.setName(chosenField.getFieldName());
        }
        return node;
    }

    private static String displayName(IDataEntityProperty prop) {
        LocaleString name = prop.getDisplayName();
        return name == null || name.getLocaleValue() == null || name.getLocaleValue().isEmpty()
                ? prop.getName() : name.getLocaleValue();
    }
}
