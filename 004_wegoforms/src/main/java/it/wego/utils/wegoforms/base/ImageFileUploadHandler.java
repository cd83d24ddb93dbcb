/*
 * Extends the file upload checks for ImageFileUpload components: after the base checks pass, the
 * bytes must decode as an image and stay within optional width and height limits read from
 * component attributes.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Preconditions;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.base.ImageFileUpload")
public class ImageFileUploadHandler extends FileUploadHandler {

	/**
	 * Attribute names holding the pixel limits; when an attribute is absent, that dimension is not
	 * checked.
	 */
	public static final String IMAGE_MAX_WIDTH = "imagefile-maxwidth";
	public static final String IMAGE_MAX_HEIGHT = "imagefile-maxheight";

	@Override
	protected void testUploadedFile(String fileName, byte[] data) {
		super.testUploadedFile(fileName, data);
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			// ImageIO.read returns null when no reader recognises the bytes, which this turns into
			// a NullPointerException naming the file.
			Preconditions.checkNotNull(image, "unable to read uploaded image file = %s", fileName);
			Integer maxWidth = getComponent().getAttributeInteger(IMAGE_MAX_WIDTH);
			Integer maxHeight = getComponent().getAttributeInteger(IMAGE_MAX_HEIGHT);
			if (maxHeight != null) {
				Preconditions.checkArgument(image.getHeight() <= maxHeight, "$wgf.error.imageHeightExceeeded = %s", maxHeight);
			}
			if (maxWidth != null) {
				Preconditions.checkArgument(image.getWidth() <= maxWidth, "$wgf.error.imageWidthExceeded = %s", maxWidth);
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

}
