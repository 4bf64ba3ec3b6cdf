// Stand-in for the host platform's metadata DAO (kd.bos.metadata), written for this project's callers; metadata kept in memory (MetadataStore).
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {

    private static final String UNIT_REL = "bos_devportal_unitrelform";

    private MetadataDao() {
    }

    /** The id of the metadata with a number in a category, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        MetadataStore.Record record = MetadataStore.resolve(number, category);
        return record == null ? null : record.getId();
    }

    /** The number of the metadata with an id, or null. */
    public static String getNumberById(String id) {
        MetadataStore.Record record = MetadataStore.byId(id);
        return record == null ? null : record.getNumber();
    }

    /** True when metadata (or a data-layer entity) with the number exists. */
    public static boolean checkNumber(String number) {
        return MetadataStore.resolve(number, null) != null;
    }

    /**
     * The function group (unit) of a form: the one it was deployed or saved under, else the one of
     * its "bos_devportal_unitrelform" row in the data layer (fields form, bizunit); null if none.
     */
    public static String getUnitIdFromUnitrel(String formId) {
        MetadataStore.Record record = MetadataStore.byId(formId);
        if (record != null && record.getUnitId() != null) {
            return record.getUnitId();
        }
        if (formId == null || !EntityMetadataCache.exists(UNIT_REL)) {
            return null;
        }
        DynamicObject[] rels = BusinessDataServiceHelper.load(UNIT_REL, "form,bizunit", new QFilter[]{new QFilter("form", "=", formId)});
        if (rels == null || rels.length == 0) {
            return null;
        }
        Object unit = rels[0].get("bizunit");
        if (unit instanceof DynamicObject) {
            unit = ((DynamicObject) unit).getPkValue();
        }
        return unit == null ? null : unit.toString();
    }

    /** Keeps deployed metadata content (see MetadataStore.deploy for what is read from it). */
    public static void deployMetadata(String content, String unitId, String appId) {
        MetadataStore.deploy(content, unitId, appId);
    }

    public static void clearSubRuntimeMeta(List<String> ids) {
        MetadataStore.clearRuntime(ids);
    }

    public static void rebuildRuntimeMetaById(String id) {
        MetadataStore.rebuild(id);
    }

    /** The runtime metadata of an id: an EntityMetadata for Entity, a FormMetadata for Form; null if none. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return MetadataStore.readRuntime(id, category);
    }

    /** A copy of the designer content of an id, or null when there is no metadata with the id. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        return MetadataStore.loadDesigner(id);
    }
}
