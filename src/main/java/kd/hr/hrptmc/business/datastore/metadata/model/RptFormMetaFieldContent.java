package kd.hr.hrptmc.business.datastore.metadata.model;

/**
 * One column of the list scheme of a store form, mirroring an entity field of the store entity
 * (filled by RptFormMetadataContent and read by the form metadata template).
 */
public class RptFormMetaFieldContent {

    private String id;

    private String number;

    private String name;

    /**
     * 列表中的位置，从 0 开始
     */
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "RptFormMetaFieldContent{" +
                "id='" + id + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", index=" + index +
                '}';
    }
}
