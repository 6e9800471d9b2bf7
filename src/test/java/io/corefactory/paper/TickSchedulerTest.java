/*
 * Checks TickScheduler, which runs named tasks off one ticker started on a plugin, by counting
 * server ticks and recording which task ran on which tick. Each test builds a fresh scheduler
 * whose logger keeps its records in logged instead of printing them, and run advances now before
 * every server tick, so the first tick is numbered 1. Tasks are registered either with a period
 * alone or with a delay and a period, then start is called; the tests cover ordering within a
 * tick, removal and re-registration from inside a running task, a throwing task, and cancel.
 */
package io.corefactory.paper;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The one ticker: periods, delays, removal from inside a task, failures and cancel. */
class TickSchedulerTest {

    @TempDir
    static Path dir;
    static Server server;
    static Plugin plugin;

    @BeforeAll
    static void server() {
        server = new Server(dir.toFile());
        // Installing the server statically lets the scheduler reach it through Bukkit.
        Bukkit.setServer(server);
        // An empty anonymous plugin is enough to own the scheduled task.
        plugin = new JavaPlugin() {
        };
    }

    private final List<LogRecord> logged = new ArrayList<>();
    private TickScheduler ticks;
    private int now;

    @BeforeEach
    void scheduler() {
        Logger log = Logger.getAnonymousLogger();
        // Without parent handlers the expected failure logs are not printed, and capture collects
        // them for the assertions.
        log.setUseParentHandlers(false);
        capture(log, logged);
        ticks = new TickScheduler(log);
    }

    private void run(int count) {
        for (int i = 0; i < count; i++) {
            now++;
            server.tick();
        }
    }

    @Test
    void periodsAndDelays() {
        List<String> runs = new ArrayList<>();
        ticks.register("every-3", 3, () -> runs.add("every-3@" + now));
        ticks.register("now-then-5", 0, 5, () -> runs.add("now-then-5@" + now));
        ticks.register("after-2-then-4", 2, 4, () -> runs.add("after-2-then-4@" + now));
        ticks.start(plugin);
        run(9);
        ticks.cancel();
        // A period of 3 runs on ticks 3, 6 and 9; delay 0 with period 5 runs on ticks 1 and 6;
        // delay 2 with period 4 runs on ticks 2 and 6. On tick 6 the three tasks run in the order
        // they were registered.
        assertEquals(List.of("now-then-5@1", "after-2-then-4@2", "every-3@3", "every-3@6", "now-then-5@6",
                "after-2-then-4@6", "every-3@9"), runs);
    }

    @Test
    void removalFromInsideATaskAndReplacement() {
        List<String> runs = new ArrayList<>();
        int[] own = {0};
        ticks.register("self", 1, () -> {
            runs.add("self@" + now);
            if (++own[0] == 2) {
                ticks.remove("self");
            }
        });
        ticks.register("remover", 1, () -> {
            runs.add("remover@" + now);
            ticks.remove("victim");
            ticks.remove("remover");
            ticks.register("late", 1, () -> runs.add("late@" + now));
        });
        ticks.register("victim", 1, () -> runs.add("victim@" + now));
        ticks.register("replaced", 1, () -> runs.add("old@" + now));
        // Registering the same name again replaces the first task, so "old" never runs and "new"
        // runs every second tick.
        ticks.register("replaced", 2, () -> runs.add("new@" + now));
        ticks.start(plugin);
        run(4);
        ticks.cancel();
        // Tick 1: self runs, then remover removes victim before it runs, removes itself and adds
        // late, which waits for the next tick. Tick 2: self runs a second time and removes itself,
        // then new and late. Ticks 3 and 4 carry on with late, plus new on tick 4.
        assertEquals(List.of("self@1", "remover@1", "self@2", "new@2", "late@2", "late@3", "new@4", "late@4"), runs);
    }

    @Test
    void aFailingTaskIsLoggedAndTheOthersGoOn() {
        List<Integer> runs = new ArrayList<>();
        ticks.register("broken", 1, () -> {
            throw new IllegalStateException("boom");
        });
        ticks.register("fine", 1, () -> runs.add(now));
        ticks.start(plugin);
        run(3);
        ticks.cancel();
        assertEquals(List.of(1, 2, 3), runs);
        // One SEVERE record per tick that names the failing task, while "fine" still runs on all
        // three ticks.
        assertEquals(3, logged.size());
        assertEquals(Level.SEVERE, logged.get(0).getLevel());
        assertTrue(logged.get(0).getMessage().contains("broken"));
    }

    @Test
    void cancelStopsEverythingAndLaterRemovalsAreHarmless() {
        List<Integer> runs = new ArrayList<>();
        ticks.register("counted", 1, () -> runs.add(now));
        ticks.start(plugin);
        run(2);
        ticks.cancel();
        // Removing after cancel, even a name that was never registered, must not throw.
        ticks.remove("counted");
        ticks.remove("never-registered");
        run(3);
        assertEquals(List.of(1, 2), runs);
    }
}
