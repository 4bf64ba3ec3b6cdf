// Stand-in for the host platform's IMetadata (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
