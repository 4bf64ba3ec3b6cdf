// Stand-in for the host platform's IDataEntityType (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A type of data entity (what a property belongs to). */
public interface IDataEntityType extends IMetadata {
    String getAlias();

    String getDBRouteKey();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityProperty getProperty(String name);
}
