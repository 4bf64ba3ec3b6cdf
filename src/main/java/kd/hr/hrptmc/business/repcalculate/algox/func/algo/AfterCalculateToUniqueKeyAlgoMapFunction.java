/*
 * Renames calculated columns from AlgoX alias form to unique-key form and copies row values into
 * that renamed layout. The constructor builds the result meta once and indexes each final name by
 * its position. map then computes the final name of each source column not flagged by the parser
 * as a depend field and writes its value at that index. Several source columns can resolve to one
 * final name; the meta keeps the first one's data type, while map lets the later column's value
 * overwrite.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func.algo;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;

/**
 * 将计算后的字段别名转换为唯一标识
 */
public class AfterCalculateToUniqueKeyAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 5818491646587609431L;

    private RowMeta rowMeta;

    private RowFieldParser rowFieldParser;

    private Field[] metaFields;

    /**
     * Parse-type codes read by getFinalFieldName: "2" enables the γ/λ prefix stage, and "1" or "2"
     * the β stage.
     */
    private Set<String> parseTypeSet;

    /**
     * Final field name to its position in metaFields, filled once by initFieldIndexMap.
     */
    private Map<String, Integer> fieldIndexMap = new HashMap<>(30);

    public AfterCalculateToUniqueKeyAlgoMapFunction(RowMeta rowMeta, RowFieldParser rowFieldParser, Set<String> parseTypeSet) {
        this.rowMeta = rowMeta;
        this.rowFieldParser = rowFieldParser;
        this.parseTypeSet = parseTypeSet;
        // metaFields must be set before initFieldIndexMap runs, because that method searches it.
        this.metaFields = buildResultRowMeta().getFields();
        initFieldIndexMap();
    }

    @Override
    public Object[] map(Row row) {
        Object[] objects = new Object[metaFields.length];
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (rowFieldParser.checkIfDependField(field.getAlias())) {
                continue;
            }
            String finalFieldName = getFinalFieldName(field);
            int index = fieldIndexMap.get(finalFieldName);
            objects[index] = row.get(field.getAlias());
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Builds a fresh meta on each call; it matches metaFields as long as the parser's lookups
        // give the same answers.
        return buildResultRowMeta();
    }

    private RowMeta buildResultRowMeta() {
        Set<String> hasFieldNameSet = Sets.newHashSetWithExpectedSize(11);
        List<Field> fieldList = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (rowFieldParser.checkIfDependField(field.getAlias())) {
                continue;
            }
            String finalFieldName = getFinalFieldName(field);
            if (hasFieldNameSet.add(finalFieldName)) {
                fieldList.add(new Field(finalFieldName, field.getDataType()));
            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Rebuilds an alias in up to three stages. With type "2" and a 'γ', each λ-separated piece
     * before the first γ becomes its unique key; with "1" or "2" and a 'β' in the rest, text up to
     * the last β is kept as is. The remainder, or its part before the first α, is mapped to its
     * unique key, falling back to the raw text on an empty lookup only outside the α case. For
     * example, aλbγxβc under {"2"} becomes U(a)λU(b)γxβU(c), U being the parser lookup.
     */
    public String getFinalFieldName(Field field) {
        String fieldName = field.getAlias();
        StringBuilder finalStringBuilder = new StringBuilder();
        boolean hasTranspose = parseTypeSet.contains("2") && fieldName.contains("γ");
        if (hasTranspose) {
            int index = fieldName.indexOf('γ');
            String transKey = fieldName.substring(0, index);
            // split takes a regular expression, but λ has no special meaning there, so it splits
            // on the literal character.
            String[] transKeySplit = transKey.split("λ");
            for (int i = 0; i < transKeySplit.length; i++) {
                finalStringBuilder.append(rowFieldParser.getUniqueKeyByAlgoXAliasExtend(transKeySplit[i]));
                if (i < transKeySplit.length - 1) {
                    finalStringBuilder.append("λ");
                }
            }
            finalStringBuilder.append('γ');
            fieldName = fieldName.substring(index + 1);
        }
        boolean hasDimensionIndex = (parseTypeSet.contains("2") || parseTypeSet.contains("1")) && fieldName.contains("β");
        if (hasDimensionIndex) {
            int index = fieldName.lastIndexOf("β");
            finalStringBuilder
                    .append(fieldName, 0, index)
                    .append("β");
            fieldName = fieldName.substring(index + 1);
        }
        if (fieldName.contains("α")) {
            int index = fieldName.indexOf("α");
            finalStringBuilder.append(rowFieldParser.getUniqueKeyByAlgoXAliasExtend(fieldName.substring(0, index)))
                    .append("α")
                    .append(fieldName.substring(index + 1));
        } else {
            String alias = rowFieldParser.getUniqueKeyByAlgoXAliasExtend(fieldName);
            finalStringBuilder.append(HRStringUtils.isEmpty(alias) ? fieldName : alias);
        }
        return finalStringBuilder.toString();
    }

    /**
     * Returns -1 when absent; since metaFields was built from the same fields with the same
     * naming, every name looked up by initFieldIndexMap is found.
     */
    private int getFieldIndex(String finalFieldName) {
        for (int i = 0; i < metaFields.length; i++) {
            if (finalFieldName.equals(metaFields[i].getAlias())) {
                return i;
            }
        }
        return -1;
    }

    private void initFieldIndexMap() {
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (rowFieldParser.checkIfDependField(field.getAlias())) {
                continue;
            }
            String finalFieldName = getFinalFieldName(field);
            int index = getFieldIndex(finalFieldName);
            fieldIndexMap.put(finalFieldName, index);
        }
    }
}
