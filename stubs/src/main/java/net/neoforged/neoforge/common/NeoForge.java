// Stand-in for NeoForge's NeoForge class: the game event bus (a real bus, renewed on each stand-in load).
package net.neoforged.neoforge.common;

import java.util.function.Consumer;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    private static IEventBus bus;

    static {
        // The bus logs through log4j-api, which has no backend here: use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        // Unlike NeoForge's game bus, this one does not start shut down and has no check that
        // rejects mod-bus event types.
        bus = BusBuilder.builder().build();
    }

    // Forwards to the current real bus so the final field survives a fresh bus per load.
    public static final IEventBus EVENT_BUS = new IEventBus() {
        @Override
        public void register(Object target) {
            bus.register(target);
        }

        @Override
        public void unregister(Object object) {
            bus.unregister(object);
        }

        @Override
        public <T extends Event> void addListener(Consumer<T> consumer) {
            bus.addListener(consumer);
        }

        @Override
        public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
            bus.addListener(eventType, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
            bus.addListener(priority, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
            bus.addListener(priority, eventType, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
            bus.addListener(priority, receiveCanceled, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                Consumer<T> consumer) {
            bus.addListener(priority, receiveCanceled, eventType, consumer);
        }

        @Override
        public <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> consumer) {
            bus.addListener(receiveCanceled, consumer);
        }

        @Override
        public <T extends Event> void addListener(boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
            bus.addListener(receiveCanceled, eventType, consumer);
        }

        @Override
        public <T extends Event> T post(T event) {
            return bus.post(event);
        }

        @Override
        public <T extends Event> T post(EventPriority phase, T event) {
            return bus.post(phase, event);
        }

        @Override
        public void start() {
            bus.start();
        }
    };

    // Stand-in only: drop every game-bus listener (ModLoader.load calls this first).
    public static void resetEventBus() {
        bus = BusBuilder.builder().build();
    }
}
