// Stand-in for the HR module's EsDataType (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es;

/**
 * Type of a value written to the search index: it decides how the value is stored.
 */
public enum EsDataType {
    /** Stored as text (String.valueOf). */
    TEXT,
    /** Stored as a Long (numbers and numeric texts). */
    LONG,
    /** Stored as a list (from an array or a collection). */
    ARRAY
}
