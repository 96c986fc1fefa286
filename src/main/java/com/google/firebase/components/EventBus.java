package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Handlers are keyed by the exact event class, and events published before
 * enablePublishingAndFlushPending() is called are held back until it is.
 */
class EventBus implements Publisher, Subscriber {
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    // Events published before enablePublishingAndFlushPending() is called are held here; null once drained
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * The lookup is by exact class, so a handler registered for a supertype is not matched. If no
     * handler is registered for the type, this returns an empty set.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    /**
     * The queue is detached under the lock and delivered outside it, so handlers never run while
     * this monitor is held. Only the first call delivers anything. Later calls find pendingEvents
     * null and do nothing.
     */
    void enablePublishingAndFlushPending() {
        Queue<Event<?>> queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Until enablePublishingAndFlushPending() has drained the queue, events are only queued.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // The set is a live ConcurrentHashMap view iterated without the lock. A handler registered
        // during this loop may or may not receive this event.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.defaultExecutor, handler);
    }

    /**
     * Registering the same handler again for a type replaces its executor rather than adding a
     * second entry.
     */
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        if (this.handlerMap.containsKey(type)) {
            this.handlerMap.get(type).remove(handler);
        }
    }
}
