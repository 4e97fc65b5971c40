// Stand-in for the Bukkit 1.8.8 API (org.bukkit.configuration.MemorySection): values kept in ordered maps, nested by dotted path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section; only a Configuration may use this. */
    protected MemorySection() {
        // A subclass that is not a Configuration fails here with ClassCastException, where Bukkit
        // throws IllegalStateException.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The value stored in this configuration itself, without defaults. */
    private Object getOwn(String path) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            Object child = section.map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) child;
            path = path.substring(dot + 1);
        }
        return section.map.get(path);
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The own value if it has the type, else the default's if that has it, else null. */
    private Object typed(String path, Class<?> type) {
        Object own = getOwn(path);
        if (type.isInstance(own)) {
            return own;
        }
        Object def = getDefault(path);
        return type.isInstance(def) ? def : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults are never listed here; Bukkit adds them first when the root's
        // copyDefaults option is on, an option this stub lacks.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String key : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return getOwn(path) != null;
    }

    @Override
    public Object get(String path) {
        Object own = getOwn(path);
        return own != null ? own : getDefault(path);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            Object parent = getOwn(path.substring(0, dot));
            if (!(parent instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                parent = createSection(path.substring(0, dot));
            }
            section = (MemorySection) parent;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        Object value = typed(path, Number.class);
        return value == null ? 0 : ((Number) value).intValue();
    }

    @Override
    public long getLong(String path) {
        Object value = typed(path, Number.class);
        return value == null ? 0L : ((Number) value).longValue();
    }

    @Override
    public double getDouble(String path) {
        Object value = typed(path, Number.class);
        return value == null ? 0D : ((Number) value).doubleValue();
    }

    @Override
    public boolean getBoolean(String path) {
        Object value = typed(path, Boolean.class);
        return value != null && (Boolean) value;
    }

    @Override
    public List<?> getList(String path) {
        return (List<?>) typed(path, List.class);
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object own = getOwn(path);
        if (own != null) {
            return own instanceof ConfigurationSection ? (ConfigurationSection) own : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            Object existing = getOwn(path.substring(0, dot));
            parent = (MemorySection) (existing instanceof MemorySection ? existing : createSection(path.substring(0, dot)));
        }
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + map + "]";
    }
}
