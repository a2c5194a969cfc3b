// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.configuration.file;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * A YAML configuration, parsed and written by SnakeYAML. Nested mappings become sections; with
 * {@link YamlConfigurationOptions#parseComments()} on, block and inline comments are kept per key.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here, and no line width is set. Bukkit takes both from
        // options().
        dump.setIndent(2);
        dump.setIndicatorIndent(2);
        dump.setIndentWithIndicator(true);
        dump.setProcessComments(options.parseComments());
        Yaml yaml = new Yaml(dump);
        Node root = yaml.represent(toMap(this));
        if (options.parseComments() && root instanceof MappingNode mapping) {
            writeComments(mapping, this);
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        // An empty configuration comes out as "{}" and a line break here, where Bukkit returns an
        // empty string.
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // SnakeYAML's default limits on aliases and code points stay in force here. Bukkit raises
        // both to Integer.MAX_VALUE, so larger or alias-heavy files that load there can fail here.
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(options.parseComments());
        Yaml yaml = new Yaml(load);
        Object data;
        Node root;
        try {
            data = yaml.load(contents);
            root = options.parseComments() ? yaml.compose(new StringReader(contents)) : null;
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException("Invalid YAML: " + ex.getMessage(), ex);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a mapping.", null);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (data != null) {
            fill(this, (Map<?, ?>) data);
        }
        if (root instanceof MappingNode mapping) {
            readComments(mapping, this);
        }
    }

    private static void fill(MemorySection section, Map<?, ?> data) {
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> child) {
                fill((MemorySection) section.createSection(key), child);
            } else {
                section.set(key, e.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof MemorySection child ? toMap(child) : value);
        }
        return out;
    }

    private static void readComments(MappingNode mapping, MemorySection section) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode) || section.get(keyNode.getValue()) == null) {
                continue;
            }
            String key = keyNode.getValue();
            Node value = tuple.getValueNode();
            section.setComments(key, lines(keyNode.getBlockComments()));
            section.setInlineComments(key, lines(value instanceof ScalarNode
                    ? value.getInLineComments() : keyNode.getInLineComments()));
            if (value instanceof MappingNode child && section.get(key) instanceof MemorySection childSection) {
                readComments(child, childSection);
            }
        }
    }

    private static void writeComments(MappingNode mapping, MemorySection section) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode)) {
                continue;
            }
            String key = keyNode.getValue();
            Node value = tuple.getValueNode();
            List<String> block = section.getComments(key);
            if (!block.isEmpty()) {
                keyNode.setBlockComments(commentLines(block, CommentType.BLOCK));
            }
            List<String> inline = section.getInlineComments(key);
            if (!inline.isEmpty()) {
                (value instanceof ScalarNode ? value : keyNode).setInLineComments(commentLines(inline, CommentType.IN_LINE));
            }
            if (value instanceof MappingNode child && section.get(key) instanceof MemorySection childSection) {
                writeComments(child, childSection);
            }
        }
    }

    /** Comment texts without '#' and its following space; a blank line becomes null. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments != null) {
            for (CommentLine line : comments) {
                String text = line.getValue();
                out.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> texts, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String text : texts) {
            out.add(text == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + text, type));
        }
        return out;
    }
}
