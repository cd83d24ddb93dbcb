/*
 * Adds an image captcha to a text field. Each render asks the injected captcha service for an
 * image under a fresh random id, embeds it as a base64 JPEG, and stores the id in a hidden input
 * next to a reload button. On submit, the id and the typed text are read back and checked by the
 * service, and a reload action returns fresh captcha markup with a new id. The parsed value
 * carries nothing, so the typed text is never kept as form data.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.octo.captcha.service.image.ImageCaptchaService;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Captcha")
public class CaptchaHandler extends TextFieldHandler implements ComponentRenderer, ComponentHandler {

    /**
     * Appended to the component name to name the hidden input that holds the captcha id, which
     * parseValue reads back.
     */
    private static final String CAPTCHA_ID_SUFFIX = "-captchaId";
    public static final String CAPTCHA_ID = CaptchaHandler.class.getName() + ".CAPTCHA_ID";
    public static final String CAPTCHA_PASSPARTOUT = "CAPTCHA_PASSPARTOUT_PLACEHOLDER";
    @Inject
    private ImageCaptchaService imageCaptchaService;

    protected String getCaptchaImageUrl(final String id) {
        try {
            // The challenge image is always requested with the Italian locale.
            BufferedImage captchaImage = imageCaptchaService.getImageChallengeForID(id, Locale.ITALIAN);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(captchaImage, "jpg", baos);
            // The image becomes a data URI, so no separate image request is needed.
            return "data:image/jpg;base64," + Base64.encodeBase64String(baos.toByteArray());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    protected Element buildCaptchaImageElement(final String id) {
        Element imageElement = getDocument().createElement("img");
        imageElement.setAttribute("src", getCaptchaImageUrl(id));
        return imageElement;
    }

    protected Element buildCaptchaReloadButton() {
        Element button = getDocument().createElement("button");
        button.setTextContent("reload");
        addClassToElement(button, "wgf-reloadCaptchaButton");
        return button;
    }

    protected Element buildCaptcha(final String captchaId) {
        Element wrapper = getDocument().createElement("div");
        addClassToElement(wrapper, "wf-captchawrapper");
        wrapper.appendChild(buildCaptchaImageElement(captchaId));
        wrapper.appendChild(buildCaptchaReloadButton());
        wrapper.appendChild(buildElement("input", "hidden", getComponent().getName() + CAPTCHA_ID_SUFFIX, captchaId));
        return wrapper;
    }

    @Override
    public RenderingResult doRender() {

        final String captchaId = UUID.randomUUID().toString();
        logger.debug("rendering captcha with id {}", captchaId);
        AbstractHtmlBuilder.BuilderDomRenderingResult renderedInputField = (AbstractHtmlBuilder.BuilderDomRenderingResult) super.doRender();
        final String rootComponentId = getIdForElement(renderedInputField.getHtmlDomElement());
        // The captcha block goes before the first child of the text field wrapper, so it comes
        // ahead of the input.
        renderedInputField.getHtmlDomElement().insertBefore(buildCaptcha(captchaId), renderedInputField.getHtmlDomElement().getFirstChild());
        // If no action URL can be built, the script gets the literal missingCaptchaUrl instead of
        // a null.
        final String js = renderTemplate("captchaBuilder.js", ImmutableMap.of("rootComponentId", rootComponentId, "reloadCaptchaUrl",
                Objects.firstNonNull(buildActionUrl(RELOAD_CAPTCHA_ACTION), "missingCaptchaUrl")));
        return new AbstractHtmlBuilder.BuilderDomRenderingResult(renderedInputField) {
            {
                // The id is also exposed as a result attribute under CAPTCHA_ID.
                putAttribute(CaptchaHandler.CAPTCHA_ID, captchaId);
                getStringBuilderForStream("js").append(js);
            }
        };
    }
    public static final String RELOAD_CAPTCHA_ACTION = "reloadCaptcha";

    @WgfActionHandler(RELOAD_CAPTCHA_ACTION)
    public String handleReloadCaptchaAction() throws Exception {
        // Each reload makes a new id and image, and the returned markup includes its own hidden id
        // input.
        return convertElementToHtmlString(buildCaptcha(UUID.randomUUID().toString()));
    }

    @WgfActionHandler("PARSING_ACTION")
    @Override
    public Object parseValue() {
        // A missing id or an empty answer fails with a NullPointerException before validation. A
        // wrong answer throws an IllegalArgumentException whose message starts with a localization
        // key; it is logged here and rethrown.
        String captchaId = Strings.emptyToNull(getStringParameter(getComponent().getName() + CAPTCHA_ID_SUFFIX));
        Preconditions.checkNotNull(captchaId, "missing captcha id!!");
        String value = Strings.emptyToNull(WgfValueUtils.fromObject(super.parseValue()).asString());
        Preconditions.checkNotNull(value, "missing captcha value!!");
        try {
            Preconditions.checkArgument(imageCaptchaService.validateResponseForID(captchaId, value),
                    "$wgf.error.invalidCaptchaCode '%s' !!", value);
        } catch (RuntimeException ex) {
            logger.error("captcha error with id = {} , value = '{}'", captchaId, value);
            throw ex;
        }
        return WgfValueUtils.newSimpleWgfValue(getComponent(), null);
    }

}
