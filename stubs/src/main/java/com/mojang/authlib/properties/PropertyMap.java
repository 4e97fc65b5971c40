// Stand-in for Mojang's authlib (com.mojang.authlib.properties.PropertyMap): a game profile's properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyMap {

    private final Map<String, List<Property>> properties = new ConcurrentHashMap<>();

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(property);
    }

    /** Removes every property under the name and returns them. */
    public Collection<Property> removeAll(String name) {
        List<Property> removed = properties.remove(name);
        return removed == null ? new ArrayList<>() : removed;
    }
}
