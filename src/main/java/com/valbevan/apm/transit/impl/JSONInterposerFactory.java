/*
 * Captures the request and response bodies of transactions whose content type is JSON or Smile and
 * attaches a compact copy to the transaction. When capture is on, the first interposer request
 * with such a type creates one JSONInterposer, stored in processors under the transaction id and
 * returned for both directions. Its starting methods wrap the streams so that every byte passing
 * through is copied. When the transaction closes, finishing turns the copies into gzip-compressed,
 * length-limited JSON in a transaction context, and dispose drops the map entry. The switches and
 * limits are static volatile fields, set at activation and updated by "transitConfig" events.
 */
package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITransactionStreamInterposerFactory.class)
public class JSONInterposerFactory implements ITransactionStreamInterposerFactory, EventHandler {

    /**
     * Used only by reduceBytes for gzip and zlib decompression, Smile-to-JSON conversion and gzip
     * compression.
     */
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    IJsonSerializer serializer;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;
    /**
     * Kept so that deactivate can unregister the event handler that activate registered.
     */
    private ServiceRegistration eventListener;

    /**
     * Holds one interposer per live transaction id; getOrCreateInterposer adds entries and dispose
     * removes them, so an entry outlives its transaction only if dispose is never called.
     */
    private final Map<Long, JSONInterposer> processors = new ConcurrentHashMap<>();

    /**
     * A positive value other than 1024 overrides the configured jsonDataLimit in reduceBytes; an
     * explicit 1024, 0 or a negative value is treated as unset.
     */
    private static final int JSON_LIMIT = Integer.getInteger("fr.json.interposer.limit", 1024);
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; when it is
     * true, no interposers are handed out and finishing only removes an existing context.
     */
    private static final boolean DISABLE_JSON_INTERPOSER = Boolean.getBoolean("fr.json.interposer.disabled");

    /**
     * The four settings are static and volatile: activate and handleEvent write them, and request
     * threads read them without locking.
     */
    private static volatile boolean jsonDataEnabled = false;
    private static volatile int jsonDataLimit;
    private static volatile boolean jsonDataSmileEnabled = false;
    private static volatile int jsonDataSmileLimit;

    @Activate
    protected void activate(ComponentContext context) {
        // These are the starting values; handleEvent later replaces any value that an event
        // carries.
        jsonDataEnabled = configuration.getBooleanValue("request.jsondata.enabled");
        jsonDataLimit = configuration.getIntValue("request.jsondata.limit");
        jsonDataSmileEnabled = configuration.getBooleanValue("request.jsondata.smileenabled");
        jsonDataSmileLimit = configuration.getIntValue("request.jsondata.smilelimit");

        final Dictionary<String, Object> props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, "transitConfig");
        // Registers this instance as an EventHandler for the "transitConfig" topic, which is how
        // later configuration changes reach handleEvent.
        eventListener = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);
    }

    protected void deactivate(ComponentContext context) {
        // eventListener stays null if activate did not get as far as registering.
        if (eventListener != null) {
            eventListener.unregister();
        }
    }

    @Override
    public ITransactionStreamInterposer getInputInterposer(final BaseTransaction txn, InputStream inStream,
            final String mimeType) {
        // Input and output share the same gate and the same helper, so both directions of a
        // transaction get the same interposer instance.
        if (!DISABLE_JSON_INTERPOSER && jsonDataEnabled) {
            return getOrCreateInterposer(txn, mimeType);
        } else {
            return null;
        }
    }

    @Override
    public ITransactionStreamInterposer getOutputInterposer(final BaseTransaction txn, OutputStream outStream,
            final String mimeType) {
        if (!DISABLE_JSON_INTERPOSER && jsonDataEnabled) {
            return getOrCreateInterposer(txn, mimeType);
        } else {
            return null;
        }
    }

    /**
     * An existing interposer is returned whatever mimeType is: if the request was
     * "application/json", the response is captured as well, even if it is "text/html". A new
     * interposer is created only for a matching type; otherwise null means the stream is not
     * wrapped.
     */
    private ITransactionStreamInterposer getOrCreateInterposer(final BaseTransaction txn,
            String mimeType) {
        JSONInterposer jsonInterposer = processors.get(txn.getTransactionId());

        if (jsonInterposer != null) {
            return jsonInterposer;
        }
        if (isCorrectType(mimeType)) {

            final JSONInterposer newInterposer = new JSONInterposer();
            processors.put(txn.getTransactionId(), newInterposer);

            return newInterposer;
        }
        return null;
    }

    @Override
    public List<ITransactionStreamInterposer> getDecorator(final BaseTransaction txn) {
        // Returns null when capture is off or the transaction never got an interposer; the
        // finisher treats null as nothing to finish.
        if (!DISABLE_JSON_INTERPOSER && jsonDataEnabled) {
            final JSONInterposer jsonInterposer = processors.get(txn.getTransactionId());
            if (jsonInterposer != null) {
                return Collections.<ITransactionStreamInterposer>singletonList(jsonInterposer);
            }
        }
        return null;
    }

    /**
     * The type is trimmed and then prefix-matched, case-sensitively: " application/json;
     * charset=UTF-8" matches, but "Application/JSON" and "text/json" do not.
     */
    boolean isCorrectType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.trim();
        return mimeType.startsWith("application/json") || mimeType.startsWith("application/smile");
    }

    @Override
    public void handleEvent(Event event) {
        // Each property is optional, and an absent one leaves its setting unchanged. Values are
        // cast to String. parseBoolean gives false for anything but "true", and a non-numeric
        // limit makes parseInt throw, so the settings after it in this method are not applied.
        if (event.getTopic().equals("transitConfig")) {
            final Object jsonEnabledEvent = event.getProperty("request.jsondata.enabled");
            if (jsonEnabledEvent != null) {
                jsonDataEnabled = Boolean.parseBoolean((String) jsonEnabledEvent);
            }
            final Object jsonDataLimitEvent = event.getProperty("request.jsondata.limit");
            if (jsonDataLimitEvent != null) {
                jsonDataLimit = Integer.parseInt((String) jsonDataLimitEvent);
            }
            final Object jsonSmileEnabledEvent = event.getProperty("request.jsondata.smileenabled");
            if (jsonSmileEnabledEvent != null) {
                jsonDataSmileEnabled = Boolean.parseBoolean((String) jsonSmileEnabledEvent);
            }
            final Object jsonSmileDataLimitEvent = event.getProperty("request.jsondata.smilelimit");
            if (jsonSmileDataLimitEvent != null) {
                jsonDataSmileLimit = Integer.parseInt((String) jsonSmileDataLimitEvent);
            }
        }
    }

    protected void bindSerializer(IJsonSerializer serializer) {
        this.serializer = serializer;
    }

    protected void unbindSerializer(IJsonSerializer serializer) {
        // Clears the field only if the departing service is the one held, so a replacement bound
        // before the old one unbinds is kept.
        if (this.serializer == serializer) {
            this.serializer = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLogService(final LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(final LogService service) {
        if (logService == service) {
            logService = null;
        }
    }

    /**
     * Per-transaction capture state: the wrapping stream and the last non-null mime type for each
     * direction.
     */
    public class JSONInterposer implements ITransactionStreamInterposer {


        private JSONInputStream inputStream;
        private JSONOutputStream outputStream;
        private String inputType = null;
        private String outputType = null;

        /**
         * Identifies the transaction context that holds the captured data; finishing reuses the
         * payload of an existing context with this id.
         */
        private static final String CONTEXT_ID = "com.valbevan.fusionreactor.plugin.jsondatatracker.JsonDataContext";

        @Override
        public void starting(final BaseTransaction txn, InputStream inStream, String mimeType) {
            inputStream = new JSONInputStream(inStream);
            // A null type keeps any type recorded by an earlier starting call.
            inputType = mimeType == null ? inputType : mimeType;
        }

        @Override
        public void starting(final BaseTransaction txn, OutputStream outStream, String mimeType) {
            outputStream = new JSONOutputStream(outStream);
            outputType = mimeType == null ? outputType : mimeType;
        }

        @Override
        public IWrappedIO getWrappedIO(final BaseTransaction txn) {
            // The anonymous view reads the fields when called, so it returns the wrappers from the
            // latest starting calls, or null for a direction that was never started.
            return new IWrappedIO() {
                @Override
                public InputStream getWrappedInputStream() {
                    return inputStream;
                }

                @Override
                public OutputStream getWrappedOutputStream() {
                    return outputStream;
                }
            };
        }

        @Override
        public void finishing(final BaseTransaction txn) {
            if (!DISABLE_JSON_INTERPOSER && jsonDataEnabled) {
                Map<Object, Object> jsonContext = null;
                // If several contexts share the id, the payload of the last one wins.
                for (Context context : txn.getContexts()) {
                    if (CONTEXT_ID.equals(context.getId())) {
                        jsonContext = context.getPayload();
                    }
                }
                if (jsonContext == null) {
                    jsonContext = new HashMap<>();
                }
                if (inputStream != null) {
                    try {
                        final byte[] bytes = inputStream.getBytes();
                        if (bytes.length > 0) {
                            // Fills only keys that are absent or null, so data already present in
                            // a reused payload is never overwritten; an empty result from
                            // reduceBytes leaves the key out.
                            if (!jsonContext.containsKey("input_data") || jsonContext.get("input_data") == null) {
                                byte[] toAdd = reduceBytes(bytes, inputType, jsonContext);
                                if (toAdd.length > 0) {
                                    jsonContext.put("input_data", toAdd);
                                }
                            }
                            // The type is recorded whenever bytes were captured, even if
                            // reduceBytes discarded them as non-JSON.
                            if (!jsonContext.containsKey("input_type") || jsonContext.get("input_type") == null) {
                                jsonContext.put("input_type", inputType);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including SerializationException from compressing, is
                        // logged, and the output direction is still processed.
                        logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
                    }
                }

                if (outputStream != null) {
                    try {
                        final byte[] bytes = outputStream.getBytes();
                        if (bytes.length > 0) {
                            if (!jsonContext.containsKey("output_data") || jsonContext.get("output_data") == null) {
                                byte[] toAdd = reduceBytes(bytes, outputType, jsonContext);
                                if (toAdd.length > 0) {
                                    jsonContext.put("output_data", toAdd);
                                }
                            }
                            if (!jsonContext.containsKey("output_type") || jsonContext.get("output_type") == null) {
                                jsonContext.put("output_type", outputType);
                            }
                        }
                    } catch (Exception e) {
                        logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
                    }
                }
                // The context is attached when either direction has data; otherwise a stale
                // context with the same id is removed.
                if (jsonContext.get("output_data") != null || jsonContext.get("input_data") != null) {
                    txn.addContext(new Context(CONTEXT_ID, "Json Data", jsonContext));
                } else {
                    if (txn.getContext(CONTEXT_ID) != null) {
                        txn.removeContext(CONTEXT_ID);
                    }
                }
            } else {
                // With capture switched off, only cleanup happens, so data from an earlier context
                // is not kept.
                if (txn.getContext(CONTEXT_ID) != null) {
                    txn.removeContext(CONTEXT_ID);
                }
            }
        }

        /**
         * Decompresses and converts the captured data to JSON where possible, truncates it to the
         * configured limit and returns it gzip compressed.
         *
         * @param toReduce  the captured bytes
         * @param inputType the mime type of the captured data
         * @param jsonContext the context payload that records the compression used
         * @return the compressed JSON data, or an empty array if the data is not a JSON object or array
         * @throws SerializationException if compressing fails
         */
        byte[] reduceBytes(byte[] toReduce, String inputType, Map<Object, Object> jsonContext) throws SerializationException {
            // Built with the platform default charset; it is used only for the prefix checks.
            String byteString = new String(toReduce);

            // Decompression is tried only when the data is not blank and does not already start
            // like a JSON object "{", a Smile header ":)" or an array of objects "[{". A plain
            // array such as "[1]" still reaches the magic checks, but 0x5B matches neither of
            // them.
            if (!byteString.startsWith("{") && !byteString.startsWith(":)") && !byteString.startsWith("[{")
                    && !byteString.trim().isEmpty()) {
                // This is the Gzip magic numbers
                if (toReduce[0] == (byte) 0x1f && toReduce[1] == (byte) 0x8b) {
                    try {
                        final byte[] decompressed = serializer.decompress(toReduce, IJsonSerializer.ECompression.GZIP);
                        if (decompressed.length > 0) {
                            toReduce = decompressed;
                            byteString = new String(toReduce);
                        }
                    } catch (Throwable e) {
                        logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
                    }
                }
                // This is the zlib magic word
                if ((toReduce[0] & 0xF) == 0x8) {
                    try {
                        final byte[] decompressed = serializer.decompress(toReduce, IJsonSerializer.ECompression.ZLIB);
                        if (decompressed.length > 0) {
                            toReduce = decompressed;
                            byteString = new String(toReduce);
                        }
                    } catch (Throwable e) {
                        logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
                    }
                }
            }
            // Smile is converted only when it is enabled for this type and the size after
            // decompression is within jsonDataSmileLimit. Smile that is not converted fails the
            // '{' or '[' test below, so nothing is stored.
            if (inputType != null && inputType.startsWith("application/smile") && jsonDataSmileEnabled && toReduce.length <= jsonDataSmileLimit) {
                try {
                    if (byteString.startsWith(":)")) {
                        // Converting from Smile to JSON
                        final Object object = serializer.deserialize(toReduce, IJsonSerializer.Type.Smile, Object.class);
                        // A byte[] result from deserialization is used as-is; anything else is
                        // re-serialized as JSON text.
                        if (!(object instanceof byte[])) {
                            toReduce = serializer.serializeWith(object, IJsonSerializer.Type.Json);
                        } else {
                            toReduce = (byte[]) object;
                        }
                    }
                } catch (Throwable s) {
                    logService.log(LogService.LOG_ERROR, "Error: " + s.getLocalizedMessage());
                }
            }


            byte[] compressed = new byte[0];
            // only JSON objects or arrays are truncated and compressed
            if (toReduce.length > 0 && (toReduce[0] == '{' || toReduce[0] == '[')) {
                int calculatedJsonLimit;
                // Example: with the property unset, JSON_LIMIT is 1024 and the configured
                // jsonDataLimit applies; with -Dfr.json.interposer.limit=500, the limit is 500.
                if (JSON_LIMIT != 1024 && JSON_LIMIT > 0) {
                    calculatedJsonLimit = JSON_LIMIT;
                } else {
                    calculatedJsonLimit = jsonDataLimit;
                }
                if (calculatedJsonLimit < 0) {
                    calculatedJsonLimit = 0;
                }

                // The result is always the limit plus 3 bytes. For a limit of 1024, 2000 bytes
                // become the first 1024 followed by "...", and 1025 bytes become the first 1024
                // with "..." after them. The cut can split a multi-byte character.
                if (toReduce.length > calculatedJsonLimit) {
                    toReduce = Arrays.copyOf(toReduce, calculatedJsonLimit + 3);
                    toReduce[toReduce.length - 3] = ".".getBytes()[0];
                    toReduce[toReduce.length - 2] = ".".getBytes()[0];
                    toReduce[toReduce.length - 1] = ".".getBytes()[0];
                }
                compressed = serializer.compress(toReduce, IJsonSerializer.ECompression.GZIP);
                // Records the encoding in the shared payload so that readers of the context know
                // to gunzip the data.
                jsonContext.put("compress", IJsonSerializer.ECompression.GZIP);
            }
            return compressed;
        }

        @Override
        public void dispose(final BaseTransaction txn) {
            // Without this removal, processors would keep one entry per finished transaction.
            processors.remove(txn.getTransactionId());
        }

        /**
         * These accessors return null before the matching starting call.
         */
        protected JSONInputStream getInputStream() {
            return inputStream;
        }

        protected JSONOutputStream getOutputStream() {
            return outputStream;
        }

        String getInputType() {
            return inputType;
        }

        String getOutputType() {
            return outputType;
        }
    }

    /**
     * Of the reads only read() is overridden. InputStream's default bulk reads call it once per
     * byte, so every byte read is copied, and the copy grows with the body. available() and close()
     * go to the wrapped stream.
     */
    class JSONInputStream extends InputStream {
        private final InputStream inputStream;
        private final ByteArrayOutputStream byteArrayOutputStream;

        JSONInputStream(final InputStream inputStream) {
            this.inputStream = inputStream;
            this.byteArrayOutputStream = new ByteArrayOutputStream();
        }

        /**
         * Returns everything read so far; no limit applies here, and truncation happens only in
         * reduceBytes.
         */
        public byte[] getBytes() throws Exception {
            return byteArrayOutputStream.toByteArray();
        }

        @Override
        public int read() throws IOException {
            final int read = inputStream.read();
            // End of stream (-1) is passed through but not recorded.
            if (read != -1) {
                try {
                    // A failure while copying is logged, and the byte is still returned, so the
                    // reader is unaffected.
                    byteArrayOutputStream.write(read);
                } catch (Throwable t) {
                    logService.log(LogService.LOG_ERROR, "Error: " + t.getLocalizedMessage());
                }
            }
            return read;
        }

        @Override
        public int available() throws IOException {
            return inputStream.available();
        }

        @Override
        public void close() throws IOException {
            // Closing does not clear the copy, so finishing still sees the bytes after the
            // application closes the stream.
            inputStream.close();
        }
    }

    /**
     * Of the writes only write(int) is overridden. OutputStream's default bulk writes call it once
     * per byte, so every byte is both copied and forwarded. flush() and close() go to the wrapped
     * stream.
     */
    class JSONOutputStream extends OutputStream {
        private final OutputStream outputStream;
        private final ByteArrayOutputStream byteArrayOutputStream;

        JSONOutputStream(final OutputStream outputStream) {
            this.outputStream = outputStream;
            this.byteArrayOutputStream = new ByteArrayOutputStream();
        }

        public byte[] getBytes() throws Exception {
            return byteArrayOutputStream.toByteArray();
        }

        @Override
        public void write(int b) throws IOException {
            try {
                // The byte is copied before it is forwarded; if forwarding then throws, the
                // IOException reaches the writer, but the byte stays in the copy.
                byteArrayOutputStream.write(b);
            } catch (Throwable t) {
                logService.log(LogService.LOG_ERROR, "Error: " + t.getLocalizedMessage());
            }
            outputStream.write(b);
        }

        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }

        @Override
        public void close() throws IOException {
            outputStream.close();
        }
    }
}
