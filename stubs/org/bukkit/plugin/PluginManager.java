// Stand-in for the Bukkit API (stubs/): hands events to @EventHandler methods by priority, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, whereas Bukkit also registers non-public handlers
        // declared in the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // Printed to standard error, whereas Bukkit logs the failure through the server
                // logger.
                System.err.println("Could not pass " + event.getClass().getSimpleName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}
