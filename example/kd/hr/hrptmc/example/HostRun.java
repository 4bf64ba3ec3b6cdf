package kd.hr.hrptmc.example;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.alibaba.fastjson.serializer.ValueFilter;


import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.cache.PageCache;
import kd.bos.metadata.dao.MetadataStore;
import kd.bos.metadata.devportal.AppStore;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsMemoryIndex;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hrptmc.business.exp.HReportConfExpEntityConf;
import kd.hr.hrptmc.business.exp.HReportConfExpEntityConfHolder;
import kd.hr.hrptmc.business.exp.HReportConfExpService;
import kd.hr.hrptmc.business.exp.HReportConfExpWriter;
import kd.hr.hrptmc.business.imp.HReportImportUtil;
import kd.hr.hrptmc.business.imp.model.ReportImportBaseDataBo;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.model.exp.ExpEntityBo;

/**
 * The host's part, and no more: loads a data file (schema and rows for the store, SQL for the
 * databases), runs one job the way the host runs it, prints the result and writes the store's rows
 * after the run to example-out/store.json.
 *
 * <pre>
 * task    DATA TASK_CLASS [PARAMS_JSON]
 * service DATA CLASS METHOD [ARGS_JSON_ARRAY] [CONSTRUCTOR_ARGS_JSON_ARRAY]
 * import  DATA PLUGIN_CLASS WORKBOOK [OPTION_JSON]
 * export  DATA WORKBOOK ENTITY:ID[,ENTITY:ID...]   (report configurations to an .xlsx, one sheet per entity)
 * </pre>
 */
public final class HostRun {

    private HostRun() {
    }

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            // the search client's threads would keep the process alive
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: task|service|import|export DATA ...");
            System.exit(2);
        }
        // arguments may name the module's own field types ("@type"), as the pages hand them over
        ParserConfig.getGlobalInstance().addAccept("kd.hr.hrptmc.");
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
            case "export":
                result = runExport(args[2], args[3].split(","));
                break;
            default:
                throw new IllegalArgumentException("unknown start: " + args[0]);
        }
        print(result);
        File out = new File(System.getProperty("example.out", "example-out"), "store.json");
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), DataStore.dumpJson().getBytes(StandardCharsets.UTF_8));
        System.out.println("store written to " + out.getPath());
        if (!MetadataStore.all().isEmpty() || !AppStore.snapshot().isEmpty()) {
            // what the job wrote to the metadata designer and the developer portal
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("metadata", MetadataStore.snapshot());
            kept.put("apps", AppStore.snapshot());
            File metaOut = new File(out.getParentFile(), "metadata.json");
            Files.write(metaOut.toPath(), JSON.toJSONString(kept, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
            System.out.println("metadata and apps written to " + metaOut.getPath());
        }
    }

    /** {"schema": [...], "rows": {...}, "sql": {"route": ["statement", ...]}, "es": {"index": [documents]}} */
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
        JSONObject es = JSON.parseObject(json).getJSONObject("es");
        if (es != null) {
            // documents of the report centre's search indices, each with its "id"
            for (String index : es.keySet()) {
                EsMemoryIndex.delete(index);
                EsMemoryIndex.create(index, null);
                for (Object doc : es.getJSONArray(index)) {
                    EsMemoryIndex.put(index, ((JSONObject) doc).getString("id"), (JSONObject) doc);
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
        int bestFit = -1;
        // of the overloads, in one order on every run, the first whose parameter types fit the most arguments
        Method[] methods = clazz.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
        for (Method m : methods) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                int fit = 0;
                for (int i = 0; i < args.size(); i++) {
                    fit += fits(args.get(i), m.getParameterTypes()[i]) ? 1 : 0;
                }
                if (fit > bestFit) {
                    method = m;
                    bestFit = fit;
                }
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
            if (target == null && cArgs.isEmpty()) {
                // a service kept as one instance is reached the way its callers reach it
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals("getInstance") && m.getParameterCount() == 0
                            && Modifier.isStatic(m.getModifiers())) {
                        target = m.invoke(null);
                    }
                }
            }
            if (target == null) {
                throw new NoSuchMethodException(className + " constructor with " + cArgs.size() + " arguments");
            }
        }
        Object[] values = convert(args, method.getGenericParameterTypes());
        Object result = method.invoke(target, values);
        if (Boolean.getBoolean("example.printArgs")) {
            // what the method wrote into its arguments (maps, lists, message builders)
            System.out.println("arguments after the call:");
            print(values);
        }
        return result;
    }

    /** A JSON list fits a collection or array, an object a map or bean, a number a number, a text a text, ... */
    private static boolean fits(Object arg, Class<?> type) {
        if (arg instanceof JSONArray) {
            return type.isInstance(arg) || type.isArray();
        }
        if (arg instanceof JSONObject && !type.getName().startsWith("java.")) {
            return true;
        }
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        return arg == null ? !type.isPrimitive() : boxed.isInstance(arg) || arg instanceof Number && Number.class.isAssignableFrom(boxed);
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // a page's cache is the host's: the argument names the page id
            values[i] = types[i] == IPageCache.class ? new PageCache(args.getString(i)) : args.getObject(i, types[i]);
            if (types[i] == StringBuilder.class && values[i] == null) {
                // a message builder the page hands in and shows afterwards
                values[i] = new StringBuilder(args.getString(i) == null ? "" : args.getString(i));
            }
            // a page or list plug-in gets its view from the host; the view keeps what it is asked to show
            if (types[i] == IFormView.class && values[i] == null) {
                values[i] = new RecordingFormView();
            } else if (values[i] instanceof AbstractListPlugin && ((AbstractListPlugin) values[i]).getView() == null) {
                ((AbstractListPlugin) values[i]).setView(new RecordingFormView());
            }
        }
        return values;
    }

    /**
     * The export page: each entity number with all its selected ids, "entity number:id" (an analysis
     * object, a report, ... or, for the entities kept under another, that one's id), on one sheet
     * "index#entity number" of one workbook, copied to the given file. Returns the temp-file url.
     */
    public static String runExport(String workbook, String... entities) throws Exception {
        HReportConfExpWriter writer = new HReportConfExpWriter();
        Map<String, List<Long>> idsByEntity = new LinkedHashMap<>();
        for (String entity : entities) {
            String[] entityAndId = entity.split(":");
            idsByEntity.computeIfAbsent(entityAndId[0], key -> new ArrayList<>()).add(Long.valueOf(entityAndId[1]));
        }
        int index = 0;
        for (Map.Entry<String, List<Long>> entity : idsByEntity.entrySet()) {
            HReportConfExpEntityConf conf = HReportConfExpEntityConfHolder.getExpConfInstance(new MainEntityTypeUtil(),
                    HREXPImpEnum.getByNumber(entity.getKey()));
            String sheet = index++ + "#" + entity.getKey();
            writer.genSheetAndTitle(sheet, conf);
            HReportConfExpService service = new HReportConfExpService();
            for (Long id : entity.getValue()) {
                for (ExpEntityBo bo : conf.getRelField() == null ? Collections.singletonList(service.getExpEntityData(conf, id))
                        : service.getExpEntityDataList(conf, id)) {
                    writer.genData(sheet, bo);
                }
            }
        }
        String url = writer.writeFile("hrptmc_conf");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, Paths.get(workbook), StandardCopyOption.REPLACE_EXISTING);
        }
        return url;
    }

    /** The import plug-in on a workbook: the host parses the file and imports its rows. */
    public static Object runImport(String pluginClass, String workbook, Map<String, Object> option) throws Exception {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        String url;
        try (InputStream in = Files.newInputStream(Paths.get(workbook))) {
            // uploaded to the attachment service, as the host does before the plug-in reads it
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(new File(workbook).getName(), null, in));
        }
        // the plug-in reads the import log id as a Long
        ImportContext ctx = new ImportContext("hrptmc", "hrptmc_reportmanage", 1L, new HashMap<>(option),
                Collections.singletonList(url));
        plugin.setContext(ctx);
        IAppCache cache = AppCache.get("HRPTMC");
        String askKey = HReportImportUtil.getImportCacheKeySuffix("HR_REPORT_IMP_BaseDataId");
        String answerKey = HReportImportUtil.getImportCacheKeySuffix("HR_REPORT_IMP_baseDataIdResult");
        Thread page = new Thread(() -> {
            // the page shows the base data that did not match and the user takes them by their numbers
            try {
                while (cache.get(askKey, String.class) == null) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                return;
            }
            List<ReportImportBaseDataBo> bos = JSON.parseArray(cache.get(askKey, String.class), ReportImportBaseDataBo.class);
            bos.forEach(bo -> bo.setNameMatched(true));
            cache.put(answerKey, JSON.toJSONString(bos));
            cache.put("notify", "true");
        });
        page.start();
        try {
            plugin.execute();
        } finally {
            page.interrupt();
        }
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
        } else if (result instanceof DynamicObject || result instanceof QFilter) {
            // an entity row or a filter is shown by its own text (a row's metadata is no JSON)
            System.out.println(result);
        } else if (result instanceof DynamicObject[] || result instanceof DynamicObjectCollection) {
            for (Object row : result instanceof DynamicObject[] ? Arrays.asList((DynamicObject[]) result) : (Iterable<?>) result) {
                System.out.println(row);
            }
        } else {
            // a row inside the result (e.g. a report result's rows) is shown as its values by field name
            ValueFilter rowValues = (object, name, value) -> {
                if (!(value instanceof Row)) {
                    return value;
                }
                Row row = (Row) value;
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < row.size(); i++) {
                    values.put(row instanceof AbstractRow ? ((AbstractRow) row).getRowMeta().getFieldNames()[i] : String.valueOf(i),
                            row.get(i));
                }
                return values;
            };
            // and an entity row inside it by its own text, as above
            SerializeConfig rowText = new SerializeConfig();
            rowText.put(DynamicObject.class, ToStringSerializer.instance);
            System.out.println(JSON.toJSONString(result, rowText, rowValues, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        }
    }
}
