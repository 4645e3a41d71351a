// Stand-in for the Spigot API: keeps the listeners' @EventHandler methods and hands events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        // The sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /**
     * Hands the event to each handler that takes its type, LOWEST priority first, and returns it.
     */
    public <T> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.listener().getClass().getSimpleName(), e.getCause());
                }
            }
        }
        return event;
    }
}
