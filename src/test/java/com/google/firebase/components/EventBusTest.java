/*
 * Robolectric tests for Firebase's EventBus, placed in its package so they can construct it
 * directly. Each test records the order of executor calls and handler calls in one list, using
 * executors that log a tag before running the task. The tests cover delivery by an event's exact
 * class, holding events until publishing is enabled, and a later subscription replacing the
 * executor of an earlier one.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private final List<String> log = new ArrayList<>();

    private Executor tagged(String tag) {
        // The executor logs its tag and then runs the task on the calling thread, so every
        // handler's entry follows the tag of the executor that delivered it.
        return r -> { log.add(tag); r.run(); };
    }

    @Test
    public void deliversByExactClassOnItsExecutorOnlyAfterStart() {
        EventBus bus = new EventBus(tagged("default"));
        // A String event must reach the String handler but not the Object one, which shows that
        // delivery goes by exact class and not by supertype.
        bus.subscribe(String.class, e -> log.add("string:" + e.getPayload()));
        bus.subscribe(Object.class, e -> log.add("object:" + e.getPayload()));
        // Before publishing is enabled the event is held, and nothing is logged.
        bus.publish(new Event<>(String.class, "early"));
        assertEquals(0, log.size());

        bus.enablePublishingAndFlushPending();
        // Enabling twice still delivers the held event only once.
        bus.enablePublishingAndFlushPending();
        assertEquals(List.of("default", "string:early"), log);

        log.clear();
        bus.publish(new Event<>(String.class, "late"));
        assertEquals(List.of("default", "string:late"), log);
    }

    @Test
    public void subscribingAgainReplacesTheExecutor() {
        EventBus bus = new EventBus(tagged("default"));
        com.google.firebase.events.EventHandler<Integer> handler = e -> log.add("int:" + e.getPayload());
        bus.subscribe(Integer.class, handler);
        // Subscribing the same handler again with its own executor replaces the default one, so
        // only "own" appears before the handler's entry.
        bus.subscribe(Integer.class, tagged("own"), handler);
        bus.enablePublishingAndFlushPending();
        bus.publish(new Event<>(Integer.class, 7));
        assertEquals(List.of("own", "int:7"), log);
    }
}
