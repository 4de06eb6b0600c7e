package com.minelia.core.template;

import com.minelia.core.exception.TemplateCompilationException;
import com.minelia.core.utils.DateUtils;
import com.minelia.core.utils.EncryptionUtils;
import com.minelia.core.utils.JsonUtils;
import com.minelia.core.utils.NumberUtils;
import com.minelia.core.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.SortTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides VM Template functionality to compile VM, add and get utilities, evaluate template
 * </p>
 * 
 */
public class Template {

    private static final Logger            LOG                = LoggerFactory.getLogger(Template.class);

    private org.apache.velocity.Template   velocityTemplate;

    private VelocityContext                context;

    private static RuntimeServices         runtimeServices    = RuntimeSingleton.getRuntimeServices();

    private Template() {
    }

    /**
     * <p>
     * Typically maps a utility with some utility variable
     * </p>
     */
    private static final Map<String, Object> utilitiesContext = new HashMap<String, Object>();
    static {
        utilitiesContext.put("dateutils", new DateUtils());
        utilitiesContext.put("stringutils", new StringUtils());
        utilitiesContext.put("numberutils", new NumberUtils());
        utilitiesContext.put("jsonutils", new JsonUtils());
        utilitiesContext.put("math", new MathTool());
        utilitiesContext.put("sorter", new SortTool());
        utilitiesContext.put("templateutils", new TemplateUtils());
        utilitiesContext.put("encryptionutils", new EncryptionUtils());
        utilitiesContext.put("characters", new Character('A'));
    }

    /**
     * <p>
     * Add an utility
     * </p>
     * 
     * @param name
     *            name of the utility
     * @param utility
     * @see Template
     */
    public static void addUtility(String name, Object utility) {
        utilitiesContext.put(name, utility);
    }

    /**
     * <p>
     * Compile a vm
     * </p>
     * 
     * @param name
     *            name of the vm
     * @param template
     *            velocity content
     * @return Template object to evaluate the vm
     * @throws TemplateCompilationException
     *             if vm compilation fails
     */
    public static Template compile(String name, String template) throws TemplateCompilationException {
        Template t = new Template();
        t.velocityTemplate = new org.apache.velocity.Template();
        StringReader reader = new StringReader(template);
        SimpleNode node = null;
        try {
            node = runtimeServices.parse(reader, name);
            reader.close();
        } catch (ParseException e) {
            LOG.error("Unable to compile template: {}", name);
            throw new TemplateCompilationException("Invalid VM: " + name, e);
        }
        t.velocityTemplate.setRuntimeServices(runtimeServices);
        t.velocityTemplate.setData(node);
        t.velocityTemplate.initDocument();
        return t;
    }

    /**
     * <p>
     * Evaluate a template
     * </p>
     * 
     * @param params
     *            parameters required for evaluation
     * @return output after evaluation
     */
    public String evaluate(Map<String, Object> params) {
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, Object> entry : utilitiesContext.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        StringWriter outWriter = new StringWriter();
        velocityTemplate.merge(context, outWriter);
        this.context = context;
        String response = outWriter.toString();
        try {
            outWriter.close();
        } catch (IOException e) {
            try {
                outWriter.close();
            } catch (IOException e1) {}
        }

        return response;
    }

    /**
     * <p>
     * get object from template context
     * </p>
     * 
     * @param key
     *            key for the object
     * @return object associated with the given key, null if no object is associated
     */
    public Object getObjectFromContext(String key) {
        // The context exists once evaluate has run.
        if (StringUtils.isNotBlank(key) && context != null) {
            return context.get(key);
        }
        return null;
    }
}
