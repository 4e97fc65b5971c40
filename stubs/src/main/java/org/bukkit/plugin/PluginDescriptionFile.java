// Stand-in for the Bukkit 1.8.8 API (org.bukkit.plugin.PluginDescriptionFile): what a plugin's plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Keys read: name, main, version, author/authors, description, depend, softdepend and commands (with aliases, usage, description). */
public final class PluginDescriptionFile {

    // A plain instance field behind getName(): HestiaCore rewrites it by reflection.
    private String name;
    private String main;
    private String version;
    private String description;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        loadMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(stream));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        loadMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader));
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its settings (aliases, usage, description, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** "name v" + version. */
    public String getFullName() {
        return name + " v" + version;
    }

    @SuppressWarnings("unchecked")
    private void loadMap(Object loaded) throws InvalidDescriptionException {
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        try {
            Object n = map.get("name");
            if (n == null) {
                throw new InvalidDescriptionException("name is not defined");
            }
            name = n.toString();
            if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
                throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
            }
            name = name.replace(' ', '_');
            Object m = map.get("main");
            if (m == null) {
                throw new InvalidDescriptionException("main is not defined");
            }
            main = m.toString();
            Object v = map.get("version");
            if (v == null) {
                throw new InvalidDescriptionException("version is not defined");
            }
            version = v.toString();
            description = map.get("description") == null ? null : map.get("description").toString();
            if (map.get("author") != null) {
                authors.add(map.get("author").toString());
            }
            authors.addAll(stringList(map.get("authors")));
            depend = stringList(map.get("depend"));
            softDepend = stringList(map.get("softdepend"));
            Object c = map.get("commands");
            if (c instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) c).entrySet()) {
                    Map<String, Object> settings = new LinkedHashMap<>();
                    if (entry.getValue() instanceof Map) {
                        for (Map.Entry<?, ?> setting : ((Map<?, ?>) entry.getValue()).entrySet()) {
                            settings.put(setting.getKey().toString(), setting.getValue());
                        }
                    }
                    commands.put(entry.getKey().toString(), settings);
                }
            } else if (c != null) {
                throw new InvalidDescriptionException("commands are of wrong type");
            }
        } catch (ClassCastException ex) {
            throw new InvalidDescriptionException("plugin.yml has a wrong type", ex);
        }
    }

    private static List<String> stringList(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(String.valueOf(o));
            }
            return list;
        }
        return new ArrayList<>(Collections.singletonList(value.toString()));
    }
}
