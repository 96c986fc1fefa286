package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Handlers are keyed by the exact event class, and events published before a() is called are held
 * back until it is.
 */
class EventBus implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>> a = new HashMap<>();
    // Events published before a() is called are held here; null once drained
    private Queue<com.google.firebase.events.Event<?>> b = new ArrayDeque<>();
    private final Executor c;

    EventBus(Executor defaultExecutor) {
        this.c = defaultExecutor;
    }

    /**
     * The lookup is by exact class, so a handler registered for a supertype is not matched. If no
     * handler is registered for the type, this returns an empty set.
     */
    private synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> b(com.google.firebase.events.Event<?> event) {
        Map<com.google.firebase.events.EventHandler<Object>, Executor> handlers = this.a.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    /**
     * The queue is detached under the lock and delivered outside it, so handlers never run while
     * this monitor is held. Only the first call delivers anything. Later calls find b null and do
     * nothing.
     */
    void a() {
        Queue<com.google.firebase.events.Event<?>> queue;
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (com.google.firebase.events.Event<?> event : queue) {
                publish(event);
            }
        }
    }

    public void publish(com.google.firebase.events.Event<?> event) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(event);
        synchronized (this) {
            // Until a() has drained the queue, events are only queued.
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // The set is a live ConcurrentHashMap view iterated without the lock. A handler registered
        // during this loop may or may not receive this event.
        for (Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(() -> ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        subscribe(type, this.c, handler);
    }

    /**
     * Registering the same handler again for a type replaces its executor rather than adding a
     * second entry.
     */
    public synchronized <T> void subscribe(Class<T> type, Executor executor, com.google.firebase.events.EventHandler<? super T> handler) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(type);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(handler);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(executor);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap<>());
        }
        this.a.get(type).put((com.google.firebase.events.EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        if (this.a.containsKey(type)) {
            this.a.get(type).remove(handler);
        }
    }
}
