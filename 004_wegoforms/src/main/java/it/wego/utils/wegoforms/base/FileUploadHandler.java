/*
 * Handles a file-upload component whose markup comes from a FreeMarker template, plus two extra
 * actions: upload, which checks the posted bytes and stores them in the form context's temporary
 * storage, and download, which serves stored bytes back by id. The template receives the URLs of
 * both actions, and the id and name of any file the component already holds. On submit, parseValue
 * loads the bytes for the posted file id from temporary storage and wraps them with the cleaned
 * file name as a FileData value.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.ByteArrayRenderingResult;
import it.wego.utils.wegoforms.rendering.GsonRenderingResult;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.tika.Tika;

@WgfComponentHandler("it.wego.utils.wegoforms.base.FileUpload")
public class FileUploadHandler extends FtlHandler {

    public static final String FILE_UPLOAD_ACTION = "fileUpload";
    public static final String FILE_DOWNLOAD_ACTION = "fileDownload";
    public static final String FILE_ID_SUFFIX = "_file_id";
    public static final String FILE_NAME_SUFFIX = "_file_name";
    public static final String FILE_ALLOWED_MIMES = "file-allowedMimes";

    /**
     * The id is generated once per handler instance, so each rendering of the template gets one
     * wrapper id.
     */
    private final String wrapperId = getRandomId();

    @Override
    protected Map<String, Object> getTemplateModelExtraParams() {
        ImmutableMap.Builder<String, Object> ret = ImmutableMap.builder();

        Object obj = getRawValueFromData();
        if (obj != null) {
            FileData data = (FileData) obj;
            // An existing value is copied into temporary storage so the template can show its name
            // and build a download link from the returned id, the same way it would for a freshly
            // uploaded file.
            String fileId = FormContext.getFormContext().getTemporaryStorage().storeData(data.getData());
            ret.put("currentFileName", data.getFileName()).put("currentFileId", fileId);
        }

        ret.put("wrapperId", wrapperId);
        ret.put("formTargetUrl", buildActionUrl(FILE_UPLOAD_ACTION));
        ret.put("fileDownloadUrl", buildActionUrl(FILE_DOWNLOAD_ACTION));

        return ret.build();
    }

    /**
     * A single Tika instance is shared by all handlers to detect MIME types from content rather
     * than from the file name.
     */
    private final static Tika tika = new Tika();

    @WgfActionHandler(FILE_UPLOAD_ACTION)
    public Object handleFileUploadAction() throws Exception {

        String paramName = "file";

        Object dataObj = getParameter(paramName);

        Preconditions.checkNotNull(dataObj, "File data not found for component name = %s", getComponent().getName());

        // A non-byte-array parameter is turned into bytes with the platform default charset.
        byte[] data = (dataObj instanceof byte[]) ? (byte[]) dataObj : dataObj.toString().getBytes();

        // The name is read from the instance data under "file_file_name" and stripped to its last
        // path segment before validation and in the response.
        String fileName = cleanFileName((String) FormContext.getFormContext().getInstanceDataValue(paramName + FILE_NAME_SUFFIX));

        testUploadedFile(fileName, data);

        String id = FormContext.getFormContext().getTemporaryStorage().storeData(data);

        return new GsonRenderingResult(JsonBuilder.newInstance().withRecord("fileId", id).withRecord("fileName", fileName).buildResponse());
    }

    protected void testUploadedFile(String fileName, byte[] data) {
        final Number maxSize = getComponent().getMax();
        final String allowedFileTypesStr = (String) getComponent().getAttribute(FILE_ALLOWED_MIMES);

        // A missing or non-positive maximum disables the size check. Otherwise, with max 1000, a
        // 1000-byte file passes and a 1001-byte one fails.
        if (maxSize != null && maxSize.intValue() > 0) {
            Preconditions.checkArgument(data.length <= maxSize.intValue(), "$wgf.error.uploadSizeExceeded");
        }

        if (!Strings.isNullOrEmpty(allowedFileTypesStr)) {
            final String mime = tika.detect(data);
            // The allowed list is lower-cased and split on commas, and the check passes if the
            // detected MIME type matches any entry.
            Preconditions.checkArgument(Iterables.any(Arrays.asList(allowedFileTypesStr.toLowerCase().split(",")), new Predicate<String>() {
                @Override
                public boolean apply(String allowedMime) {
                    return mime.matches(("\\Q" + allowedMime + "\\E").replace("*", "\\E.*\\Q"));
                }
            }), "$wgf.error.unsupportedFileType = %s", mime);
        }
    }

    @WgfActionHandler(FILE_DOWNLOAD_ACTION)
    public Object handleFileDownloadAction() throws Exception {

        // The id and name come from the request's instance data. An empty or missing id fails with
        // UnsupportedOperationException, and an unknown id fails the null check below.
        String fileId = (String) FormContext.getFormContext().getInstanceDataValue("fileId");
        final String fileName = Strings.nullToEmpty((String) FormContext.getFormContext().getInstanceDataValue("fileName"));
        if (!Strings.isNullOrEmpty(fileId)) {
            byte[] data = FormContext.getFormContext().getTemporaryStorage().getData(fileId);
            Preconditions.checkNotNull(data, "file not found for id = %s", fileId);

            logger.debug("sending file {} ({} bytes)", fileId, data.length);

            return new ByteArrayRenderingResult(data) {
                {
                    if (fileName != null) {
                        // The file name is sent stripped of its path, as an attachment download.
                        // An empty name still gives the header, with an empty filename.
                        putAttribute("html_header_Content-Disposition", "attachment; filename=\"" + FileUploadHandler.this.cleanFileName(fileName) + "\"");
                    }
                }
            };
        } else {
            throw new UnsupportedOperationException("unable to retrieve file");
        }
    }

    /**
     * Holds an uploaded file as a value: its raw bytes and its name.
     */
    public static interface FileData {

        public byte[] getData();

        public String getFileName();
    }

    public static class FileDataImpl implements FileData {

        private final byte[] data;
        private final String fileName;

        public FileDataImpl(String fileName, byte[] data) {
            this.data = data;
            this.fileName = fileName;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getFileName() {
            return fileName;
        }
    }

    @WgfActionHandler("PARSING_ACTION")
    @Override
    public Object parseValue() {

        String name = getComponent().getName();
        // The form posts the stored id and name in fields named after the component with the
        // suffixes "_file_id" and "_file_name". Empty strings count as absent.
        String fileId = Strings.emptyToNull(getStringParameter(name + FileUploadHandler.FILE_ID_SUFFIX));
        String fileName = Strings.emptyToNull(getStringParameter(name + FileUploadHandler.FILE_NAME_SUFFIX));

        // A required component without an id fails before any storage lookup.
        if (getComponent().isRequired()) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(fileId), "$wgf.error.missingMandatoryField %s", getComponent().getDisplayLabel());
        }
        if (fileId == null) {
            return WgfValueUtils.newSimpleWgfValue(getComponent(), null);
        } else {
            Preconditions.checkNotNull(fileName);
            final String actualFileName = cleanFileName(fileName);
            // The id must still be present in temporary storage, and a posted id must come with a
            // name, otherwise parsing fails with NullPointerException.
            final byte[] data = FormContext.getFormContext().getTemporaryStorage().getData(fileId);
            Preconditions.checkNotNull(data);

            FileData fileData = new FileData() {
                @Override
                public byte[] getData() {
                    return data;
                }

                @Override
                public String getFileName() {
                    return actualFileName;
                }
            };

            logger.debug("loaded file name = {} size = {}", actualFileName, data.length);

            return WgfValueUtils.newSimpleWgfValue(getComponent(), fileData);
        }
    }

    @Nullable
    public String cleanFileName(@Nullable String fileName) {
        // Only the last path segment is kept, e.g. "dir/sub/report.pdf" → "report.pdf". A null or
        // empty name is returned as is.
        return Strings.isNullOrEmpty(fileName) ? fileName : new File(fileName).getName();
    }

}
