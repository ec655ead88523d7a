// Stand-in for the Dart half of the Flutter app (no Dart VM runs here): runs and tests use it to send
// method calls and messages to the app's channels, listen on event channels, record what the app
// sends to Dart, and create platform views, each encoded and decoded with the channel's codec.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class DartSide {
    private final FlutterEngine engine;
    private final DartExecutor messenger;
    private final StandardMethodCodec methodCodec = StandardMethodCodec.INSTANCE;

    public DartSide(FlutterEngine engine) {
        this.engine = engine;
        this.messenger = engine.getDartExecutor();
    }

    public static DartSide of(FlutterFragmentActivity activity) {
        return new DartSide(activity.getFlutterEngine());
    }

    /** A MethodChannel call. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // Dart's MethodChannel.invokeMethod answers with a Future, but here this callback fills
        // the Reply. Because DartExecutor delivers synchronously, the Reply is done on return only
        // if the app's handler answered before returning.
        messenger.dartSend(channel, methodCodec.encodeMethodCall(new MethodCall(method, arguments)), envelope -> {
            if (envelope == null) {
                reply.complete(null, null, null, null, true);
                return;
            }
            try {
                reply.complete(methodCodec.decodeEnvelope(envelope), null, null, null, false);
            } catch (FlutterException e) {
                reply.complete(null, e.code, e.getMessage(), e.details, false);
            }
        });
        return reply;
    }

    /** A BasicMessageChannel message (a pigeon host API call takes its argument list). */
    public Reply send(String channel, MessageCodec<Object> codec, Object message) {
        Reply reply = new Reply();
        messenger.dartSend(channel, codec.encodeMessage(message),
                bytes -> reply.complete(codec.decodeMessage(bytes), null, null, null, bytes == null));
        return reply;
    }

    /** Listens on an EventChannel; the list fills with the events (errors as EventError). */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new CopyOnWriteArrayList<>();
        messenger.setDartHandler(channel, (envelope, reply) -> {
            // A null message is the app's end of stream, on which Dart's EventChannel closes its
            // stream; here nothing is added, so the list cannot show that the stream ended.
            if (envelope != null) {
                try {
                    events.add(methodCodec.decodeEnvelope(envelope));
                } catch (FlutterException e) {
                    events.add(new EventError(e.code, e.getMessage(), e.details));
                }
            }
            reply.reply(null);
        });
        Reply reply = invokeMethod(channel, "listen", arguments);
        // A reply the app gives later is not seen here, so this throws only when an error or a
        // missing handler is answered at once.
        if (reply.errorCode() != null || reply.isNotImplemented()) {
            throw new IllegalStateException("listen on " + channel + " failed: " + reply);
        }
        return events;
    }

    /** Records what the app sends on the channel and answers each message with answer. */
    public List<Object> record(String channel, MessageCodec<Object> codec, Object answer) {
        List<Object> messages = new CopyOnWriteArrayList<>();
        messenger.setDartHandler(channel, (message, reply) -> {
            messages.add(codec.decodeMessage(message));
            reply.reply(codec.encodeMessage(answer));
        });
        return messages;
    }

    /** Creates a platform view of a registered type, as Flutter does for an AndroidView widget. */
    public PlatformView createView(String viewType, int id, Object args) {
        PlatformViewFactory factory = engine.getPlatformViewFactory(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for " + viewType);
        }
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        Object decoded = codec == null ? null : codec.decodeMessage(codec.encodeMessage(args));
        return factory.create(engine.getActivity(), id, decoded);
    }

    public static final class EventError {
        public final String code;
        public final String message;
        public final Object details;

        EventError(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "EventError(" + code + ", " + message + ", " + details + ")";
        }
    }

    public static final class Reply {
        private volatile boolean done;
        private Object result;
        private String errorCode;
        private String errorMessage;
        private Object errorDetails;
        private boolean notImplemented;

        synchronized void complete(Object result, String errorCode, String errorMessage, Object errorDetails, boolean notImplemented) {
            this.result = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            this.notImplemented = notImplemented;
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public Object result() {
            return result;
        }

        public String errorCode() {
            return errorCode;
        }

        public String errorMessage() {
            return errorMessage;
        }

        public Object errorDetails() {
            return errorDetails;
        }

        public boolean isNotImplemented() {
            return notImplemented;
        }

        @Override
        public String toString() {
            if (!done) {
                return "(no reply yet)";
            }
            if (notImplemented) {
                return "(not implemented)";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(result);
        }
    }
}
