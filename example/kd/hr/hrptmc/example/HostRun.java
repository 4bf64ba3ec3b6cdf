package kd.hr.hrptmc.example;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;

/**
 * The host's part, and no more: loads a data file (schema and rows for the store, SQL for the
 * databases), runs one job the way the host runs it, prints the result and writes the store's rows
 * after the run to example-out/store.json.
 *
 * <pre>
 * task    DATA TASK_CLASS [PARAMS_JSON]
 * service DATA CLASS METHOD [ARGS_JSON_ARRAY] [CONSTRUCTOR_ARGS_JSON_ARRAY]
 * import  DATA PLUGIN_CLASS WORKBOOK [OPTION_JSON]
 * </pre>
 */
public final class HostRun {

    private HostRun() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: task|service|import DATA ...");
            System.exit(2);
        }
        load(args[1]);
        Object result;
        switch (args[0]) {
            case "task":
                result = runTask(args[2], args.length > 3 ? JSON.parseObject(args[3]) : new JSONObject());
                break;
            case "service":
                result = callService(args[2], args[3], args.length > 4 ? JSON.parseArray(args[4]) : new JSONArray(),
                        args.length > 5 ? JSON.parseArray(args[5]) : null);
                break;
            case "import":
                result = runImport(args[2], args[3], args.length > 4 ? JSON.parseObject(args[4]) : new JSONObject());
                break;
            default:
                throw new IllegalArgumentException("unknown start: " + args[0]);
        }
        print(result);
        File out = new File(System.getProperty("example.out", "example-out"), "store.json");
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), DataStore.dumpJson().getBytes(StandardCharsets.UTF_8));
        System.out.println("store written to " + out.getPath());
        System.exit(0);
    }

    /** {"schema": [...], "rows": {...}, "sql": {"route": ["statement", ...]}} */
    public static void load(String dataFile) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        DataStore.load(json);
        JSONObject sql = JSON.parseObject(json).getJSONObject("sql");
        if (sql != null) {
            for (String route : sql.keySet()) {
                for (Object statement : sql.getJSONArray(route)) {
                    DB.execute(DBRoute.of(route), String.valueOf(statement));
                }
            }
        }
    }

    /** A task through the scheduler, with its params. */
    public static Object runTask(String taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setId("example-job");
        job.setName(taskClass);
        job.setTaskClassname(taskClass);
        job.setParams(params);
        JobClient.dispatch(job);
        return JobClient.getRuns().get(JobClient.getRuns().size() - 1);
    }

    /** A public service method, its arguments given as JSON and turned into the parameter types. */
    public static Object callService(String className, String methodName, JSONArray args, JSONArray ctorArgs)
            throws Exception {
        Class<?> clazz = Class.forName(className);
        Method method = null;
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
        }
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            JSONArray cArgs = ctorArgs == null ? new JSONArray() : ctorArgs;
            for (Constructor<?> c : clazz.getConstructors()) {
                if (c.getParameterCount() == cArgs.size()) {
                    target = c.newInstance(convert(cArgs, c.getGenericParameterTypes()));
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException(className + " constructor with " + cArgs.size() + " arguments");
            }
        }
        return method.invoke(target, convert(args, method.getGenericParameterTypes()));
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = args.getObject(i, types[i]);
        }
        return values;
    }

    /** The import plug-in on a workbook: the host parses the file and imports its rows. */
    public static Object runImport(String pluginClass, String workbook, Map<String, Object> option) throws Exception {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        String url = new File(workbook).getAbsolutePath();
        ImportContext ctx = new ImportContext("hrptmc", "hrptmc_reportmanage", "example-import", new HashMap<>(option),
                Collections.singletonList(url));
        plugin.setContext(ctx);
        plugin.execute();
        Map<String, Object> result = new HashMap<>();
        result.put("total", ctx.getTotal());
        result.put("failed", ctx.getFailed());
        result.put("loggers", ctx.getUrlLoggers());
        return result;
    }

    private static void print(Object result) {
        if (result instanceof DataSet) {
            DataSet dataSet = (DataSet) result;
            String[] names = dataSet.getRowMeta().getFieldNames();
            System.out.println(String.join("\t", names));
            for (Row row : dataSet) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < names.length; i++) {
                    line.append(i == 0 ? "" : "\t").append(row.get(i));
                }
                System.out.println(line);
            }
        } else {
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        }
    }
}
