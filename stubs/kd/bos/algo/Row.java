// Stand-in for the host platform's data set row (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    int size();

    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);
}
