/*
 * Converts between kd.bos.algo DataSet rows and lists of maps keyed by column name, in both
 * directions. dataSetToList walks a DataSet once and copies every field of each row into a new
 * map. listToDataset goes the other way: it orders each map's values by the columns of a RowMeta
 * built from the given fields, then appends those rows to a builder.
 */
package kd.hr.hrptmc.business.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * ClassName: kd.hr.hrptmc.business.common.DataSetTransUtil.java
 * Description: dataset工具类
 *
 */
public class DataSetTransUtil {

    public static List<Map<String, Object>> dataSetToList(DataSet dataSet) {
        Throwable error = null;
        // The Algo context stays open for the whole loop and is closed in finally. If the loop
        // already failed, any failure from close is added to the original throwable as suppressed,
        // so the first error is the one rethrown.
        AlgoContext ctx = Algo.newContext();
        List<Map<String, Object>> result;
        try {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            List<Map<String, Object>> dataList = new ArrayList<>(10);
            Map<String, Object> dataMap;
            // An empty DataSet yields an empty list, and each row gets its own map, so no map is
            // shared between rows.
            for (Row row : dataSet) {
                dataMap = new HashMap<>(16);

                for (String fieldName : fieldNames) {
                    // Values are read by field name, not position, and a null value is stored as a
                    // null entry, so every field name is present as a key.
                    dataMap.put(fieldName, row.get(fieldName));
                }

                dataList.add(dataMap);
            }

            result = dataList;
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (ctx != null) {
                if (error != null) {
                    try {
                        ctx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ctx.close();
                }
            }

        }

        return result;
    }

    public static DataSet listToDataset(List<Map<String, Object>> dataList, List<Field> fieldList) {
        // Rows follow the order of fieldList. Map keys not named by a field are dropped, and a
        // field missing from a map becomes null in that row.
        RowMeta nowDsRm = new RowMeta((Field[]) fieldList.toArray(new Field[0]));
        String[] columns = nowDsRm.getFieldNames();
        List<Object[]> rowList = new ArrayList(10);
        Iterator iterator = dataList.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> dataMap = (Map) iterator.next();
            List<Object> value = new ArrayList(10);
            String[] columnArray = columns;
            int columnCount = columns.length;

            for (int index = 0; index < columnCount; ++index) {
                String column = columnArray[index];
                value.add(dataMap.get(column));
            }

            rowList.add(value.toArray());
        }
        String algoKey = "DataSetTransUtil_";
        // All rows are built first and then appended in order to a builder on the same RowMeta, so
        // each Object[] length equals the field count.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(nowDsRm);
        iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Object[] objects = (Object[]) iterator.next();
            dataSetBuilder.append(objects);
        }
        return dataSetBuilder.build();
    }
}
