// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory, keys in insertion order. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    /** This section's own keys and values, for serialization. */
    protected Map<String, Object> values() {
        return values;
    }

    /** The section that holds the path's last key, or null when it does not exist and is not created. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection();
                section.values.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + key);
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
    public Object get(String path) {
        // No defaults are consulted here. In Bukkit, a missing path falls back to the
        // configuration's defaults.
        MemorySection holder = holder(path, false);
        return holder == null ? null : holder.values.get(leaf(path));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) {
            return;
        }
        String key = leaf(path);
        if (value == null) {
            holder.values.remove(key);
            holder.comments.remove(key);
            holder.inlineComments.remove(key);
        } else {
            holder.values.put(key, value);
        }
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                // Any non-null item that is not a map or a list is kept as its string form, so a
                // date, for example, is kept too. Bukkit keeps only strings and primitive
                // wrappers.
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Number n) {
                    out.add(n.intValue());
                } else if (item instanceof String s) {
                    try {
                        out.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out
                    }
                }
            }
        }
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        return commentsOf(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setCommentsOf(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return commentsOf(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setCommentsOf(path, lines, true);
    }

    private List<String> commentsOf(String path, boolean inline) {
        MemorySection holder = holder(path, false);
        List<String> lines = holder == null ? null : (inline ? holder.inlineComments : holder.comments).get(leaf(path));
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    private void setCommentsOf(String path, List<String> lines, boolean inline) {
        // Unlike Bukkit, which ignores comments set on a path that holds no value, this stub
        // creates any missing parent sections and keeps the comments even when the key has no
        // value. The new empty sections then show up in getKeys.
        MemorySection holder = holder(path, true);
        Map<String, List<String>> target = inline ? holder.inlineComments : holder.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(leaf(path));
        } else {
            target.put(leaf(path), new ArrayList<>(lines));
        }
    }
}
