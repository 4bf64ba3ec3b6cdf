// Stand-in for the host platform's data-sync destination types (kd.bos.dts), written for this project's callers.
package kd.bos.dts.enmu;

public enum DtsDestTypeEnum {
    /** The full-text search index. */
    FULLTEXT
}
