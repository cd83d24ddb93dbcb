/*
 * Connects a form engine to a portlet request or response: one method prepares the engine before
 * rendering, and the other sends a rendering result's headers and body into the portlet response.
 * Each method takes a plain Object and acts only on the portlet interfaces it implements. An
 * object that is both a MimeResponse and a PortletRequest gets both treatments.
 * parsePortletResponse returns whether it handled the object, so callers can fall back to another
 * output target.
 */
package it.wego.utils.wegoforms.portlet;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.data.DataProvider;
import it.wego.utils.wegoforms.rendering.RawRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.portlet.MimeResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

public class PortletUtils {

    public static void parsePortletEnvironment(final FormEngine formEngine, List<Module> injectionModules, Object environment) {
        if (environment instanceof MimeResponse) {
            final MimeResponse mimeResponse = (MimeResponse) environment;
            // PortletResponse and MimeResponse are both bound to this same instance, so code that
            // injects either type receives this response.
            injectionModules.add(new AbstractModule() {

                @Override
                protected void configure() {
                    bind(PortletResponse.class).toInstance(mimeResponse);
                    bind(MimeResponse.class).toInstance(mimeResponse);
                }
            });
            // An action URL set earlier is kept; a resource URL with ID componentAction is
            // generated only when none exists.
            if(!formEngine.hasComponentActionUrl()) {
                ResourceURL resourceURL = mimeResponse.createResourceURL();
                resourceURL.setResourceID("componentAction");
                formEngine.withComponentActionUrl(resourceURL.toString());
            }
            formEngine.withDataProvider(new DataProvider() {
                
                {
                    // The builder accepts either a mode alone, as "edit", which gets window state
                    // NORMAL, or "mode:state", as "view:maximized", where the part before the
                    // colon is the portlet mode and the part after it the window state.
                    put("DATA_RENDER_URL_BUILDER", new Function<String, String>() {

                        @Override
                        public String apply(String input) {
                            // Function.apply cannot declare checked exceptions, so errors for a
                            // rejected mode or state are rethrown unchecked.
                            try {
                                PortletURL portletURL = mimeResponse.createRenderURL();
                                if(input.contains(":")) {
                                    String [] split = input.split(":");
                                    portletURL.setWindowState(new WindowState(split[1]));
                                    portletURL.setPortletMode(new PortletMode(split[0]));
                                } else {
                                    portletURL.setWindowState(WindowState.NORMAL);
                                    portletURL.setPortletMode(new PortletMode(input));
                                }
                                return portletURL.toString();
                            } catch (WindowStateException ex) {
                                throw new RuntimeException(ex);
                            } catch (PortletModeException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    });
                }
            });
        }
        // This check runs independently of the response branch, so an object that implements both
        // interfaces also supplies its server name as instance data.
        if (environment instanceof PortletRequest) {
            PortletRequest portletRequest = (PortletRequest) environment;
            formEngine.withInstanceDataValue("REQUEST_SERVER_NAME", portletRequest.getServerName());
        }
    }

    /**
     * The content type is copied only when non-empty. Attributes whose key starts with
     * html_header_ become response properties with that prefix stripped, so
     * html_header_Cache-Control sets Cache-Control. The result's HTTP header map is written after
     * them.
     */
    public static boolean parsePortletResponse(FormEngine formEngine, @Nullable RenderingResult renderingResult, Object response) throws IOException {
        if (response instanceof MimeResponse) {
            MimeResponse mimeResonse = (MimeResponse) response;
            if(renderingResult != null) {
                String contentType = renderingResult.getContentType();
                if (!Strings.isNullOrEmpty(contentType)) {
                    mimeResonse.setContentType(contentType);
                }

                for (Map.Entry<String, String> entry : Maps.filterKeys(renderingResult.<String>getAttributes(), Predicates.containsPattern("^html_header_.*")).entrySet()) {
                    mimeResonse.setProperty(entry.getKey().toString().substring(RawRenderingResult.HTML_HEADER_ATTR_PREFIX.length()), entry.getValue().toString());
                }

                for (Map.Entry<String, String> entry : renderingResult.getHttpHeaders().entrySet()) {
                    mimeResonse.setProperty(entry.getKey(), entry.getValue());
                }
            }
            
            // A null or raw result is written through the byte output stream, and any other result
            // through the character writer. Byte array results therefore reach the response
            // unchanged.
            if(renderingResult == null || renderingResult instanceof RawRenderingResult) {
                formEngine.withOutputStream(mimeResonse.getPortletOutputStream());
            } else {
                formEngine.withWriter(mimeResonse.getWriter());
            }
            
            return true;
        }

        return false;
    }
}
