// Stand-in for authlib's PropertyMap: profile properties under their names.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    public Collection<Property> get(String name) {
        // A copy here; authlib's multimap get returns a live, modifiable view.
        return List.copyOf(properties.getOrDefault(name, List.of()));
    }

    public Collection<Property> values() {
        return properties.values().stream().flatMap(List::stream).toList();
    }
}
