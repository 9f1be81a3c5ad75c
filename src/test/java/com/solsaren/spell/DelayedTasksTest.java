/*
 * Unit test of the tick scheduler. Tasks queued with later run only once advance passes their
 * delay, and they run in the order queued. A throwing task raises the failure count without
 * stopping the rest, and a task queued from inside a running task waits for the next advance.
 */
package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The server-tick scheduler behind timed spells. */
class DelayedTasksTest {
    @Test
    void dueTasksRunInTurnAndAFailureStopsNoOther() {
        List<String> ran = new ArrayList<>();
        // The failure count is a static total shared with other tests, so it is read as a
        // baseline.
        int failures = DelayedTasks.failures();
        DelayedTasks.later(2, () -> ran.add("two"));
        DelayedTasks.later(0, () -> ran.add("zero"));
        DelayedTasks.later(1, () -> { throw new IllegalStateException("boom"); });
        DelayedTasks.later(1, () -> {
            ran.add("one");
            DelayedTasks.later(0, () -> ran.add("nested"));
        });
        assertEquals(List.of(), ran, "nothing runs in the tick it was scheduled");

        DelayedTasks.advance(1);
        // Delays 0 and 1 both come due on the first advance, and the throwing task between them
        // does not stop the one after it.
        assertEquals(List.of("zero", "one"), ran);
        assertEquals(failures + 1, DelayedTasks.failures());

        DelayedTasks.advance(1);
        assertEquals(List.of("zero", "one", "two", "nested"), ran, "a task scheduled by a task waits a tick");
        assertEquals(0, DelayedTasks.pending());
    }
}
