// Stand-in for the host platform's account utilities (kd.bos.dc), written for this project's callers.
package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

/**
 * Accounts of this machine, kept in memory. An account is made on first use with one database
 * instance per route key named in the setting "kd.dc.routeKeys" (comma separated; default
 * "hmp,sys,hr,basedata,bos,log"), all of the type in "kd.dc.dbType" (default "6", whose column
 * catalogue query the embedded database answers) and the database name in "kd.dc.dbName"
 * (default "public").
 */
public class AccountUtils {

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        String key = accountId + "@" + tenantId;
        return ACCOUNTS.computeIfAbsent(key, k -> createAccount(accountId, tenantId));
    }

    private static Account createAccount(String accountId, String tenantId) {
        Account account = new Account(accountId, tenantId);
        String dbType = System.getProperty("kd.dc.dbType", "6");
        String dbName = System.getProperty("kd.dc.dbName", "public");
        String routeKeys = System.getProperty("kd.dc.routeKeys", "hmp,sys,hr,basedata,bos,log");
        for (String routeKey : routeKeys.split(",")) {
            String trimmed = routeKey.trim();
            if (!trimmed.isEmpty()) {
                account.getDBInstanceList().add(new DBInstance(trimmed, dbType, dbName));
            }
        }
        return account;
    }
}
