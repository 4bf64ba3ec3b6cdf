// Stand-in for the host platform's metadata designer utility (kd.bos.devportal), written for this project's callers.
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataStore;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * Blank designer models, saving designer content and number checks, over the in-memory metadata
 * store.
 */
public class MetaDataUtil {

    /**
     * A new, unsaved designer model. Reads from the parameters: "id" (the number), "name" (text or
     * LocaleString), "modelType", "bizappid", "bizunitid", "parentId", "devType" and "entityId".
     * The model gets a new id; its form and entity parts carry the number as Key of their first item,
     * the current developer as Isv, and an empty PermissionDimension on the first entity item.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> param) {
        String number = str(param.get("id"));
        Object name = param.get("name");
        LocaleString localeName = name instanceof LocaleString ? (LocaleString) name : new LocaleString(str(name));
        String nameText = localeName.getLocaleValue();
        String id = MetadataStore.newId();
        String isv = ISVService.getISVInfo().getId();
        String modelType = str(param.get("modelType"));
        String parentId = str(param.get("parentId"));
        String entityParentId = param.get("entityId") == null ? parentId : str(param.get("entityId"));

        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", id);
        content.put("number", number);
        content.put("caption", nameText);
        content.put("modelType", modelType);
        content.put("bizappid", param.get("bizappid"));
        content.put("bizunitid", param.get("bizunitid"));
        content.put("parentId", parentId);
        content.put("devType", param.get("devType") == null ? "0" : str(param.get("devType")));
        content.put("isDeveloper", Boolean.FALSE);

        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("Id", id);
        tree.put("Key", number);
        tree.put("Name", nameText);
        content.put("entitytree", tree);

        Map<String, Object> formMeta = part(id, number, localeName, parentId, isv);
        formMeta.put("ModelType", modelType);
        content.put("formmeta", formMeta);

        Map<String, Object> entityMeta = part(id, number, localeName, entityParentId, isv);
        @SuppressWarnings("unchecked")
        Map<String, Object> firstItem = ((ArrayList<Map<String, Object>>) entityMeta.get("Items")).get(0);
        Map<String, Object> permissionDimension = new LinkedHashMap<>();
        permissionDimension.put("PublishApps", null);
        firstItem.put("PermissionDimension", permissionDimension);
        content.put("entitymeta", entityMeta);

        Map<String, Object> localeItems = new LinkedHashMap<>();
        localeItems.put("form", new ArrayList<Map<String, Object>>());
        localeItems.put("entity", new ArrayList<Map<String, Object>>());
        content.put("localeItems", localeItems);
        return content;
    }

    /**
     * Saves designer content. An extension model (devType "2") needs an existing parent. Returns
     * "success" and "id", or "success" false with "errors" (a list of ErrorInfo).
     */
    public Map<String, Object> save(Map<String, Object> content) {
        if (content != null && "2".equals(str(content.get("devType")))) {
            String parentId = str(content.get("parentId"));
            if (parentId == null || MetadataStore.byId(parentId) == null) {
                Map<String, Object> result = new LinkedHashMap<>();
                ArrayList<ErrorInfo> errors = new ArrayList<>();
                errors.add(new ErrorInfo("the parent metadata " + parentId + " of the extension does not exist."));
                result.put("success", Boolean.FALSE);
                result.put("errors", errors);
                return result;
            }
        }
        return MetadataStore.saveDesigner(content);
    }

    /** True when metadata with the number exists. */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    private static Map<String, Object> part(String id, String number, LocaleString name, String parentId, String isv) {
        Map<String, Object> part = new LinkedHashMap<>();
        part.put("Id", id);
        part.put("Key", number);
        part.put("Name", name);
        part.put("ParentId", parentId);
        part.put("Isv", isv);
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Id", id);
        item.put("Key", number);
        item.put("Name", name);
        items.add(item);
        part.put("Items", items);
        return part;
    }

    private static String str(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}
