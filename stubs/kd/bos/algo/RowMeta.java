// Stand-in for the host platform's data set row layout (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The columns of a data set. Look-ups scan the fields each time, because callers rename Field
 * objects in place after a meta was built; a name no field has any more is still found under the
 * name it had when the meta was built (callers rename the fields of an input's meta and go on
 * reading its rows by the old names).
 */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    private final String[] builtNames;

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        this.builtNames = getFieldNames();
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null || i >= types.length ? DataType.AnyType : types[i]);
        }
        this.builtNames = getFieldNames();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean failIfMissing) {
        int index = getFieldIndex(name, failIfMissing);
        return index < 0 ? null : fields[index];
    }

    /** The index of the named field; an AlgoException when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the named field, matched by name, then alias, then name ignoring case; -1 or an exception when missing. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (name == null ? fields[i].getName() == null : name.equals(fields[i].getName())) {
                return i;
            }
        }
        if (name != null) {
            for (int i = 0; i < fields.length; i++) {
                if (name.equals(fields[i].getAlias())) {
                    return i;
                }
            }
            for (int i = 0; i < fields.length; i++) {
                if (name.equalsIgnoreCase(fields[i].getName())) {
                    return i;
                }
            }
            for (int i = 0; i < builtNames.length; i++) {
                if (name.equals(builtNames[i])) {
                    return i;
                }
            }
        }
        if (failIfMissing) {
            throw new AlgoException("Field '" + name + "' not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
