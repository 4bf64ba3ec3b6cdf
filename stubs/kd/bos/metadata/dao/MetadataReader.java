// Stand-in for the host platform's metadata reader (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.dao;

public class MetadataReader {

    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
