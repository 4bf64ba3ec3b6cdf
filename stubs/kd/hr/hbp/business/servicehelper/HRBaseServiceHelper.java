// Stand-in for the HR module's HRBaseServiceHelper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Data access for one entity. load / query / queryOne give full objects (copies; the select list
 * does not narrow them); the queryOriginal* methods give flat rows with the selected names.
 */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static QFilter[] arr(QFilter filter) {
        return filter == null ? null : new QFilter[] {filter};
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk)};
    }

    // ---- new objects ----

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(entryProperty(entryName).getItemType());
    }

    /** A new empty collection of the entry, set on the object (replacing its rows). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject obj, String entryName) {
        DynamicObjectCollection col = new DynamicObjectCollection(entryProperty(entryName).getItemType(), obj);
        obj.set(entryName, col);
        return col;
    }

    private DynamicCollectionProperty entryProperty(String entryName) {
        IDataEntityProperty p = type().findProperty(entryName);
        if (!(p instanceof DynamicCollectionProperty)) {
            throw new IllegalArgumentException("No entry " + entryName + " in " + entityName);
        }
        return (DynamicCollectionProperty) p;
    }

    // ---- full objects ----

    public DynamicObject loadSingle(Object pk) {
        return DataStore.loadSingle(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(arr(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> list = DataStore.load(entityName, filters, null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] query(String selectFields, QFilter... filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return loadDynamicObjectArray(filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) {
            return loadDynamicObject((QFilter) pk);
        }
        if (pk instanceof QFilter[]) {
            return loadDynamicObject((QFilter[]) pk);
        }
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = DataStore.load(entityName, filters, orderBy, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    // ---- flat rows ----

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter... filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.toCollection(entityName, DataStore.query(entityName, selectFields, filters, orderBy, 0, -1));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.toCollection(entityName, DataStore.query(entityName, selectFields, filters, orderBy, 0, top));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter... filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection col = queryOriginalCollection(selectFields, filters, null, 1);
        return col.isEmpty() ? null : col.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, arr(filter));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) {
            return queryOriginalOne(selectFields, (QFilter) pk);
        }
        if (pk instanceof QFilter[]) {
            return queryOriginalOne(selectFields, (QFilter[]) pk);
        }
        if (pk instanceof java.util.Collection && !((java.util.Collection<?>) pk).isEmpty()
                && ((java.util.Collection<?>) pk).iterator().next() instanceof QFilter) {
            // a list of filters, as some callers hand them over
            return queryOriginalOne(selectFields, ((java.util.Collection<?>) pk).toArray(new QFilter[0]));
        }
        return queryOriginalOne(selectFields, byPk(pk));
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityName, selectFields, filters, orderBy, 0, -1));
    }

    // ---- checks ----

    public boolean isExists(QFilter filter) {
        return DataStore.exists(entityName, arr(filter));
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }

    public boolean isExists(Object pk) {
        if (pk instanceof QFilter) {
            return isExists((QFilter) pk);
        }
        return DataStore.loadSingle(entityName, pk) != null;
    }

    public int count(String entityNumber, QFilter[] filters) {
        return DataStore.ids(entityNumber, filters).size();
    }

    // ---- writing ----

    public DynamicObject[] save(DynamicObject[] objs) {
        return DataStore.save(objs);
    }

    public DynamicObject[] save(DynamicObjectCollection objs) {
        return DataStore.save(objs.toArray(new DynamicObject[0]));
    }

    /** Saves the object (assigning its id when missing) and returns it. */
    public DynamicObject saveOne(DynamicObject obj) {
        DataStore.save(new DynamicObject[] {obj});
        return obj;
    }

    public void update(DynamicObject[] objs) {
        DataStore.save(objs);
    }

    public DynamicObject updateOne(DynamicObject obj) {
        DataStore.save(new DynamicObject[] {obj});
        return obj;
    }

    public int delete(Object[] pks) {
        return DataStore.delete(entityName, pks);
    }

    public void deleteOne(Object pk) {
        DataStore.delete(entityName, new Object[] {pk});
    }

    public int deleteByFilter(QFilter... filters) {
        return DataStore.delete(entityName, filters);
    }
}
