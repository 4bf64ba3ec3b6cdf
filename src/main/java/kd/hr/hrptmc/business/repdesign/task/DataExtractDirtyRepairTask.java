/*
 * Finds entities made by data extraction, whose ids start with hrom_re_ or hrom_an_, that no
 * enabled extraction config binds any more, and removes them over two runs. execute gathers the
 * candidate entities and the bound entity numbers from both config sources. executeRepair then
 * compares them with the hrptmc_dirtydatarepair records. A first run records an unbound entity
 * with count 1; a later run that still finds it unbound deletes its metadata and table and drops
 * the record, while an entity bound again only has its record dropped.
 */
package kd.hr.hrptmc.business.repdesign.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;

public class DataExtractDirtyRepairTask extends AbstractTask implements RepQueryConfigConstants {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityinfo");
		// 查询数据抽取生成的实体
		QFilter qFilter = new QFilter("id", "like", "hrom_re_%");
		// In SQL LIKE the underscore matches any single character, so this filter can also return
		// ids without the literal prefix; executeRepair checks them again with startsWith.
		qFilter.or("id", "like", "hrom_an_%");
		DynamicObject[] dbEntities = serviceHelper.queryOriginalArray("id,tablename", new QFilter[] { qFilter });

		// 获取所有的已绑定的实体配置
		Map<String, String> anoBindingEntityMap = getAnoBindingEntityMap();
		Map<String, String> repBindingEntityMap = getRepBindingEntityMap();
		// On a key present in both maps the value from getAnoBindingEntityMap wins, but
		// executeRepair only tests keys, so the table values never change the result.
		repBindingEntityMap.putAll(anoBindingEntityMap);

		// 执行修复
		executeRepair(dbEntities, repBindingEntityMap);
	}

	private Map<String, String> getAnoBindingEntityMap() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjextract");
		DynamicObjectCollection anObjDataExtractConfigCol = helper.queryOriginalCollection("metadatanum",
				new QFilter[] { new QFilter("openextract", "=", true) });
		Map<String, String> bindingConfigMap = Maps.newHashMapWithExpectedSize(anObjDataExtractConfigCol.size());
		anObjDataExtractConfigCol.forEach(dy -> {
			String metaDataNum = dy.getString("metadatanum");
			if (HRStringUtils.isEmpty(metaDataNum)) {
				return;
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaDataNum);
			// Here the table name comes from the alias of the entity's runtime metadata, not from
			// a stored column as in getRepBindingEntityMap.
			String tableName = dataEntityType.getAlias();
			bindingConfigMap.put(metaDataNum, tableName);
		});
		return bindingConfigMap;
	}

	private Map<String, String> getRepBindingEntityMap() {
		HRBaseServiceHelper configServiceHelp = new HRBaseServiceHelper("hrptmc_paramconfig");
		DynamicObject[] configs = configServiceHelp.queryOriginalArray("newentitynum,newtable",
				new QFilter[] { new QFilter("enableextract", "=", true) });
		Map<String, String> bindingConfigMap = Maps.newHashMapWithExpectedSize(configs.length);
		for (DynamicObject config : configs) {
			String entityNum = config.getString("newentitynum");
			String table = config.getString("newtable");
			if (HRStringUtils.isEmpty(entityNum)) {
				continue;
			}
			bindingConfigMap.put(entityNum, table);
		}
		return bindingConfigMap;
	}

	private void executeRepair(DynamicObject[] dbEntities, Map<String, String> bindingEntityMap) {
		HRBaseServiceHelper dirtyServiceHelper = new HRBaseServiceHelper("hrptmc_dirtydatarepair");
		// An empty filter loads every record; the toMap below throws IllegalStateException if two
		// records share one entitynumber.
		DynamicObject[] dirtyDyn = dirtyServiceHelper.loadDynamicObjectArray(new QFilter[] {});
		// 封装脏数据
		Map<String, DynamicObject> dirtyMap = Arrays.stream(dirtyDyn)
				.collect(Collectors.toMap(dd -> dd.getString("entitynumber"), dd -> dd));
		Set<Long> delSet = Sets.newHashSetWithExpectedSize(dirtyMap.size());
		DynamicObjectCollection newDirtyCol = new DynamicObjectCollection();
		for (DynamicObject entity : dbEntities) {
			String entityNum = entity.getString("id");
			if (!(entityNum.startsWith("hrom_re_") || entityNum.startsWith("hrom_an_"))) {
				continue;
			}
			DynamicObject dirty = dirtyMap.get(entityNum);
			// 实体是否有执行抽取
			if (!bindingEntityMap.containsKey(entityNum)) {
				String table = entity.getString("tablename");
				// Example: unbound hrom_re_x with no record gets a new record with count 1. The
				// next run finds count 1, deletes the metadata and the table named by
				// bos_entityinfo's tablename, and deletes the record. A record with any other
				// count is left as it is.
				if (dirty == null) {
					dirty = dirtyServiceHelper.generateEmptyDynamicObject();
					dirty.set("entitynumber", entityNum);
					dirty.set("table", table);
					dirty.set("count", 1);
					newDirtyCol.add(dirty);
				} else if (dirty.getInt("count") == 1) {
					// 说明上次已标记过，这次需要删除
					ReportDataStoreServiceHelper.deleteMetadataAndTable(entityNum, table);
					delSet.add(dirty.getLong("id"));
				}

			} else if (dirty != null) {
				// 已执行数据抽取
				delSet.add(dirty.getLong("id"));
			}
		}

		// 删除脏数据
		dirtyServiceHelper.delete(delSet.toArray());
		// 保存脏数据
		dirtyServiceHelper.save(newDirtyCol);
	}
}
