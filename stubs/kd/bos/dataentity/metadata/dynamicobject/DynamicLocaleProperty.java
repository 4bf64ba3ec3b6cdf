// Stand-in for the host platform's DynamicLocaleProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

/** The per-language rows of an entity's multilingual texts ("multilanguagetext"). */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
