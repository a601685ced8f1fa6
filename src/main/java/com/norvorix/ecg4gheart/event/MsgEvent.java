package com.norvorix.ecg4gheart.event;

/**
 * The one EventBus event type: an action code and an optional payload of any type.
 */
public class MsgEvent<T> {
    private final int action;
    private T t;

    public MsgEvent(int action) {
        this.action = action;
    }

    public MsgEvent(int action, T t) {
        this.action = action;
        this.t = t;
    }

    public int getAction() {
        return action;
    }

    public T getT() {
        return t;
    }
}
