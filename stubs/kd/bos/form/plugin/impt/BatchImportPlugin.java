// Stand-in for the host platform's batch import plug-in base (kd.bos.form), written for this project's import plug-in.
package kd.bos.form.plugin.impt;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of an import plug-in. The host sets the context and calls {@link #execute()}: the uploaded
 * files are parsed by {@link #resolveExcel()} on a parsing thread while {@link #importData()} takes
 * the parsed rows on the calling thread. When the parsing thread ends, every file counts as parsed.
 */
public abstract class BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(BatchImportPlugin.class);

    protected ImportContext ctx;

    protected abstract void resolveExcel();

    protected abstract void importData();

    public ImportContext getContext() {
        return ctx;
    }

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public void execute() {
        if (ctx == null) {
            throw new IllegalStateException("import context is not set");
        }
        final RequestContext requestContext = RequestContext.get();
        Thread resolver = new Thread(() -> {
            RequestContext.set(requestContext);
            try {
                resolveExcel();
            } catch (Throwable e) {
                LOGGER.error("import: parsing failed", e);
            } finally {
                for (String url : ctx.getAllUrls()) {
                    ctx.setResolveComplete(url);
                }
            }
        }, "import-resolve-" + ctx.getBillFormId());
        resolver.setDaemon(true);
        resolver.start();
        try {
            importData();
        } finally {
            try {
                resolver.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
