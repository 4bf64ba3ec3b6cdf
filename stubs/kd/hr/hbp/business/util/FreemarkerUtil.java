// Stand-in for the HR module's FreemarkerUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.util;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * Renders Freemarker templates loaded from the classpath, from a folder relative to a class.
 */
public class FreemarkerUtil {

    private final Configuration configuration;

    /** Templates are found under templateDir (e.g. "/MetadataTemplate") through the class's loader. */
    public FreemarkerUtil(Class<?> resourceClass, String templateDir) {
        configuration = new Configuration(Configuration.VERSION_2_3_31);
        configuration.setClassForTemplateLoading(resourceClass, templateDir);
        configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
    }

    /** The template (e.g. "/EntityMetadataContent") rendered with the data model (a bean or a map). */
    public String process(Object dataModel, String templateName) throws IOException, TemplateException {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        Template template = configuration.getTemplate(name);
        StringWriter writer = new StringWriter();
        template.process(dataModel, writer);
        return writer.toString();
    }
}
