// Stand-in for the host platform's ISimpleProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
