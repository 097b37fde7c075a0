// Stand-in for the Flutter engine's BinaryMessenger. It keeps each channel's handler by name, and lets
// the engine's part (the Dart side) be played in-process: invoke a method and read what its Result got,
// listen to an event channel and read what its sink got.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Calls a method as Dart would; the reply holds what the handler answered. */
    public Reply invokeMethod(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Subscribes to an event channel as Dart would; the returned sink records every event. */
    public Events listen(String channel) {
        Events events = new Events();
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events);
        return events;
    }

    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
    }

    public static class Reply implements MethodChannel.Result {
        public Object value;
        public String errorCode;
        public boolean implemented = true;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { errorCode = code; }
        @Override public void notImplemented() { implemented = false; }
    }

    /** Successes are kept as sent; an error is kept as a map with its code and message. */
    public static class Events implements EventChannel.EventSink {
        public final List<Object> received = new ArrayList<>();

        @Override public synchronized void success(Object event) { received.add(event); }

        @Override public synchronized void error(String code, String message, Object details) {
            Map<String, Object> error = new HashMap<>();
            error.put("error", code);
            error.put("message", message);
            received.add(error);
        }
    }
}
