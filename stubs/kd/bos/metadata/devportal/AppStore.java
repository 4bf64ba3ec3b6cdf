// Stand-in for the host platform's developer-portal app repository (kd.bos.metadata), written for this project's callers: apps kept in memory.
package kd.bos.metadata.devportal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Apps by id. An app is read on first use from the data layer's "bos_devportal_bizapp" rows (id,
 * number, name, type, isv, bizcloud, version when present) with its function groups from
 * "bos_devportal_bizunit" rows of the app (field "bizapp"); after that the saved app (menus,
 * function groups) is kept here. Loads hand out copies; a save replaces the kept app.
 */
public final class AppStore {

    private static final Log LOG = LogFactory.getLog(AppStore.class);
    private static final String BIZAPP = "bos_devportal_bizapp";
    private static final String BIZUNIT = "bos_devportal_bizunit";

    private static final Map<String, AppMetadata> APPS = new LinkedHashMap<>();

    private AppStore() {
    }

    /** A copy of the app with an id, or null when there is none. */
    public static synchronized AppMetadata load(String appId) {
        AppMetadata app = kept(appId);
        return app == null ? null : copy(app);
    }

    /** Copies of the apps kept (read or saved in this run), for a run to show. */
    public static synchronized List<AppMetadata> snapshot() {
        List<AppMetadata> result = new ArrayList<>();
        for (AppMetadata app : APPS.values()) {
            result.add(copy(app));
        }
        return result;
    }

    /** Keeps an app (a copy of it). */
    public static synchronized void save(AppMetadata app) {
        APPS.put(app.getId(), copy(app));
    }

    public static synchronized String appNumberOfId(String appId) {
        AppMetadata app = kept(appId);
        return app == null ? null : app.getNumber();
    }

    /** The id of the app with a number, or null. */
    public static synchronized String appIdOfNumber(String number) {
        if (number == null) {
            return null;
        }
        for (AppMetadata app : APPS.values()) {
            if (number.equalsIgnoreCase(app.getNumber())) {
                return app.getId();
            }
        }
        if (!EntityMetadataCache.exists(BIZAPP)) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(BIZAPP, "id,number", new QFilter[]{new QFilter("number", "=", number)});
        if (rows == null || rows.length == 0) {
            return null;
        }
        String id = rows[0].getString("id");
        kept(id);
        return id;
    }

    /** The numbers of all apps known (kept and in the data layer). */
    public static synchronized List<String> allNumbers() {
        List<String> numbers = new ArrayList<>();
        for (AppMetadata app : APPS.values()) {
            numbers.add(app.getNumber());
        }
        if (EntityMetadataCache.exists(BIZAPP)) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(BIZAPP, "id,number", new QFilter[0]);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    String number = row.getString("number");
                    if (number != null && !numbers.contains(number)) {
                        numbers.add(number);
                    }
                }
            }
        }
        return numbers;
    }

    private static AppMetadata kept(String appId) {
        if (appId == null) {
            return null;
        }
        AppMetadata app = APPS.get(appId);
        if (app == null) {
            app = fromDataLayer(appId);
            if (app != null) {
                APPS.put(appId, app);
            }
        }
        return app;
    }

    private static AppMetadata fromDataLayer(String appId) {
        if (!EntityMetadataCache.exists(BIZAPP)) {
            return null;
        }
        DynamicObject row;
        try {
            row = BusinessDataServiceHelper.loadSingleFromCache(appId, BIZAPP);
        } catch (RuntimeException e) {
            LOG.warn("app " + appId + " not read: " + e.getMessage());
            return null;
        }
        if (row == null) {
            return null;
        }
        AppMetadata app = new AppMetadata();
        app.setId(appId);
        app.setNumber(row.getString("number"));
        if (row.containsProperty("name")) {
            app.setName(row.getLocaleString("name"));
        }
        if (row.containsProperty("type")) {
            app.setDevType(row.getString("type"));
        }
        if (row.containsProperty("isv")) {
            app.setIsv(row.getString("isv"));
        }
        if (row.containsProperty("bizcloud")) {
            app.setCloudId(idOf(row.get("bizcloud")));
        }
        if (row.containsProperty("version")) {
            app.getAppElement().setVersion(row.getString("version"));
        }
        if (EntityMetadataCache.exists(BIZUNIT) && EntityMetadataCache.getDataEntityType(BIZUNIT).containsProperty("bizapp")) {
            DynamicObject[] units = BusinessDataServiceHelper.load(BIZUNIT, "id,number,name,bizapp",
                    new QFilter[]{new QFilter("bizapp", "=", appId)});
            if (units != null) {
                for (DynamicObject unit : units) {
                    LocaleString name = unit.containsProperty("name") ? unit.getLocaleString("name") : null;
                    app.getAppFunctionPackets().add(new AppFunctionPacketElement(unit.getString("id"),
                            unit.containsProperty("number") ? unit.getString("number") : null, name));
                }
            }
        }
        return app;
    }

    private static String idOf(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    private static AppMetadata copy(AppMetadata app) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(app);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (AppMetadata) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy app metadata " + app.getId(), e);
        }
    }
}
