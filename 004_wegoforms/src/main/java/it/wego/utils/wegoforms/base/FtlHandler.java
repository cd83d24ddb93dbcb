/*
 * Renders a component through its FreeMarker template: a required "ftl" template gives the HTML,
 * and an optional "js" template gives script. The public getters are callable from the template to
 * build header attributes, read values and data, render children inline, build action URLs, fetch
 * remote content and make data URLs. Children are appended in a wrapping div after the template
 * output unless the template rendered them itself by calling getChilds. That call must happen
 * during template rendering, before doRender checks the flag.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import freemarker.template.Template;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.HtmlRenderingResultImpl;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.FtlField")
public class FtlHandler extends ContainerHandler {

    /**
     * Per-instance flag that getChilds switches off, so children rendered inside the template are
     * not appended a second time.
     */
    private boolean shouldAppendSubComponentsAfterFtl = true;

    public boolean shouldAppendSubComponentsAfterFtl() {
        return shouldAppendSubComponentsAfterFtl;
    }

    @Override
    public RenderingResult doRender() throws Exception {

        Stopwatch stopwatch = null;

        // Timing is measured only when debug logging is on, and the slow-render warning needs that
        // too.
        if (logger.isDebugEnabled()) {
            stopwatch = new Stopwatch();
            stopwatch.start();
        }

        RenderingResult res = new HtmlRenderingResultImpl() {
            {
                // Both templates are rendered inside the instance initializer, so any getChilds
                // call made by the template has already cleared the flag before the check below.
                getHtmlStream().append(FtlHandler.this.renderTemplate(FtlHandler.this.requireTemplate(FtlHandler.this.getComponent(), null, "ftl")));
                Template templateJs = FtlHandler.this.getTemplate(FtlHandler.this.getComponent(), null, "js", false);
                if (templateJs != null) {
                    getJsStream().append(FtlHandler.this.renderTemplate(templateJs));
                }
            }
        };

        if (stopwatch != null) {
            stopwatch.stop();
            if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 500) {
                logger.warn("long rendering time for ftlfield = {} : {}", getComponent().getIdShort(), stopwatch);
            }
        }

        // Wrapping happens only when the template did not render the children itself and there are
        // children. The template output comes first and then each child result, all inside a new
        // div that carries the component signature.
        if (shouldAppendSubComponentsAfterFtl() && !getComponent().getComponentList().isEmpty()) {
            Element ret = getDocument().createElement("div");
            res = addComponentSignatureToResult(new AbstractHtmlBuilder.BuilderDomRenderingResult(ret, Iterables.concat(Collections.singleton(res), getComponentsRenderingResults())));
        }

        return res;

    }

    //used in template
    @SuppressWarnings("unused")
    public String getValue() {
        return getStringValueFromDataOrForm();
    }

    /**
     * The raw value is passed through the localization context before the template shows it.
     */
    public String getDisplayValue() {
        return getFormContext().getLocalizationContext().processText(getValue());
    }

    public Object getData(String key) {
        return FormContext.getFormContext().getData(key);
    }

    //used in template
    @SuppressWarnings("unused")
    public String getHeader(@Nullable String id, @Nullable String extraClasses) {
        // Builds the attribute text for the template's root tag: component id and name data
        // attributes, the classes "wgf-component" plus the extra and component classes, and an id.
        // A null or empty id falls back to the root element id.
        return " data-wgf-componentid=\"" + getComponent().getId()
                + "\" data-wgf-componentname=\"" + getComponent().getName()
                + "\" class=\"wgf-component " + Strings.nullToEmpty(extraClasses) + " " + getClassNames(getComponent().getHtmlClasses())
                + "\" id=\"" + Objects.firstNonNull(Strings.emptyToNull(id), getRootElementId()) + "\" ";
    }

    //used in template
    @SuppressWarnings("unused")
    public String getHeader(@Nullable String extraClasses) {
        return getHeader(null, extraClasses);
    }

    //used in template
    @SuppressWarnings("unused")
    public String getHeader() {
        return getHeader(null, null);
    }

    //used in template
    @SuppressWarnings("unused")
    public String getChilds() {
        // Clearing the flag here stops doRender from appending the children again after the
        // template output.
        shouldAppendSubComponentsAfterFtl = false;
        getDocument();
        // Each child goes through the engine's rendering function, and the results are
        // concatenated with no separator in list order.
        List<RenderingResult> list = Lists.transform(getComponent().getComponentList(), FormEngine.getFormEngine().getRenderingFunction());
        return Joiner.on("").join(Iterables.transform(list, new Function<RenderingResult, String>() {
            @Override
            public String apply(RenderingResult renderingResult) {
                return renderingResult.getResult();
            }
        }));
    }

    //used by template
    @SuppressWarnings("unused")
    public String getActionUrl() {
        return buildActionUrl(null);
    }

    //used by template
    @SuppressWarnings("unused")
    public String includeResourceByUrl(String url, @Nullable Map<String, String> extraHeaders) throws IOException {

        // Makes a plain GET to the given URL, with any extra headers as request properties. A null
        // header map means no extra headers.
        HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();

        for (Map.Entry<String, String> e : ((Map<String, String>) Objects.firstNonNull(extraHeaders, Collections.EMPTY_MAP)).entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }

        InputStream in = null;
        try {
            con.connect();
            in = con.getInputStream();
            // The body is read with the platform default charset. The stream and the connection
            // are released in the finally block even when reading fails.
            return IOUtils.toString(in);
        } finally {
            IOUtils.closeQuietly(in);
            con.disconnect();
        }
    }

    public String includeResourceByUrl(String url) throws IOException {
        return includeResourceByUrl(url, null);
    }

    //used by template
    @SuppressWarnings("unused")
    public String createDataUrl(String data) {
        // Encodes the text with the platform default charset as a base64 HTML data URL, e.g. "hi"
        // → "data:text/html;base64,aGk=".
        return "data:text/html;base64," + Base64.encodeBase64String(data.getBytes());
    }

}
