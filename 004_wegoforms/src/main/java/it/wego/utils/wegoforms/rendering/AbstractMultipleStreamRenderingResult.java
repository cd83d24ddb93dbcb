/*
 * Keeps named text buffers, called streams, for a rendering result; each is created the first time
 * it is asked for. Callers get the stored builder itself, so appending to it changes the stream.
 * Subclasses read streams as strings, reach the whole map, and merge another result's streams into
 * their own.
 */
package it.wego.utils.wegoforms.rendering;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class AbstractMultipleStreamRenderingResult extends RenderingResultImpl implements RenderingResult {

    private final Map<String, StringBuilder> renderingStreams = Maps.newHashMap();

    /**
     * This never returns null: an unknown name creates and stores an empty builder, so even a read
     * through getStreamData adds the stream.
     */
    public StringBuilder getStringBuilderForStream(String streamName) {
        StringBuilder stringBuilder = renderingStreams.get(streamName);
        if (stringBuilder == null) {
            renderingStreams.put(streamName, stringBuilder = new StringBuilder());
        }
        return stringBuilder;
    }

    protected String getStreamData(String streamName) {
        return getStringBuilderForStream(streamName).toString();
    }

    protected Map<String, StringBuilder> getAllStreams() {
        return renderingStreams;
    }

    /**
     * Empty source streams are skipped, so merging adds no empty entries. Non-empty ones are
     * appended to the stream of the same name, so js "a" plus js "b" gives "ab".
     */
    protected final void appendAllStreams(Map<String, StringBuilder> streams) {
        for (Map.Entry<String, StringBuilder> record : streams.entrySet()) {
            StringBuilder stringBuilder = record.getValue();
            if (stringBuilder.length() > 0) {
                getStringBuilderForStream(record.getKey()).append(stringBuilder);
            }
        }
    }

    public AbstractMultipleStreamRenderingResult(AbstractMultipleStreamRenderingResult other) {
        appendAllStreams(other.renderingStreams);
    }

    public AbstractMultipleStreamRenderingResult() {
    }
}
