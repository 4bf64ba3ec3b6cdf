// Stand-in for the host platform's IDataEntityProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    LocaleString getDisplayName();

    boolean isDbIgnore();

    int getOrdinal();

    /** The table group of the field (its split table suffix), empty when none. */
    String getTableGroup();
}
