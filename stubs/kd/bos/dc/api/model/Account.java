// Stand-in for the host platform's data-centre account (kd.bos.dc), written for this project's callers.
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Account implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accountId;
    private final String tenantId;
    private final List<DBInstance> dbInstanceList = new ArrayList<>();

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }
}
