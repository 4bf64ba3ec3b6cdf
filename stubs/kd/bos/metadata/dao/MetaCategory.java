// Stand-in for the host platform's metadata category (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
