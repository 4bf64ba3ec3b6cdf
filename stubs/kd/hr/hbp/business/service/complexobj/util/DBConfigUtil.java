// Stand-in for the HR module's database config lookup (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.db.DB;

/**
 * Tells which database a route key uses: two route keys share a database when their sharing ids
 * (the connection address the route resolves to) are equal.
 */
public class DBConfigUtil {

    public String getDBConfigSharingId(String dbRouteKey) {
        String url = DB.url(dbRouteKey);
        return url == null ? String.valueOf(dbRouteKey) : url;
    }
}
