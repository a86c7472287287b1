/*
 * Records the single answer Dart gets for a method call and passes it to an optional callback. The
 * three MethodChannel.Result methods are synchronized and all go through answer, which fills the
 * fields and then marks the kind. Another thread can poll the volatile fields, and toString prints
 * the outcome for the script's output.
 */
package com.pelvotec.zome.launcher;

import io.flutter.plugin.common.MethodChannel;

import java.util.function.Consumer;

/** What Dart gets back from a method call: a value, an error or "not implemented". */
public final class Reply implements MethodChannel.Result {
    public enum Kind { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

    /**
     * Written last in answer, so a reader that sees a kind other than PENDING also sees the value
     * and error fields.
     */
    public volatile Kind kind = Kind.PENDING;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    private final Consumer<Reply> onAnswer;

    public Reply(Consumer<Reply> onAnswer) {
        this.onAnswer = onAnswer;
    }

    @Override
    public synchronized void success(Object result) {
        answer(Kind.SUCCESS, result, null, null);
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        // details is dropped; only the code and the message are kept.
        answer(Kind.ERROR, null, code, message);
    }

    @Override
    public synchronized void notImplemented() {
        answer(Kind.NOT_IMPLEMENTED, null, null, null);
    }

    /** Throws on a second answer, as the engine does. */
    private void answer(Kind answered, Object result, String code, String message) {
        if (kind != Kind.PENDING) {
            throw new IllegalStateException("Reply already submitted: " + this);
        }
        value = result;
        errorCode = code;
        errorMessage = message;
        kind = answered;
        // The callback runs on the answering thread while the lock is held.
        if (onAnswer != null) {
            onAnswer.accept(this);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case SUCCESS:
                return "success " + Json.write(value);
            case ERROR:
                return "error " + errorCode + ": " + errorMessage;
            case NOT_IMPLEMENTED:
                return "not implemented";
            default:
                return "pending";
        }
    }
}
