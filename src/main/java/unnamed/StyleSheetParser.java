/*
 * Parses line-based, brace-delimited style text into a tree of named blocks that hold key/value
 * properties. A stack holds the open blocks: "{" pushes a new block under the top one, and "}"
 * pops it. A property line goes into the block on top of the stack. Any other line is kept as the
 * name of the next block.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public abstract class StyleSheetParser {

	public static class StyleBlock {
		public final String name;
		public final ObjectMap<String, String> properties = new ObjectMap<>();
		public final Array<StyleBlock> children = new Array<>();

		StyleBlock(String name) {
			this.name = name;
		}

		public StyleBlock findChild(String name) {
			for (StyleBlock c : children) {
				if (c.name.equals(name)) return c;
			}
			return null;
		}

		/**
		 * Searches depth-first: the block's own properties first, then each child in order,
		 * recursively. The first match wins.
		 */
		public String getProperty(String key) {
			String v = properties.get(key);
			if (v != null) return v;
			for (StyleBlock c : children) {
				v = c.getProperty(key);
				if (v != null) return v;
			}
			return null;
		}

		public String getPropertyOr(String key, String def) {
			return properties.get(key, def);
		}

		public float getFloat(String key, float def) {
			String v = properties.get(key);
			if (v == null || v.isEmpty()) return def;
			try {
				return Float.parseFloat(v);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public int getInt(String key, int def) {
			// The value is parsed as a float and truncated, so "7.9" gives 7 and "-2.5" gives -2.
			return (int) getFloat(key, (float) def);
		}
	}

	public static Array<StyleBlock> parse(String content) {
		Array<StyleBlock> roots = new Array<>();
		Array<StyleBlock> stack = new Array<>();
		String[] lines = content.split("\r?\n");

		String pendingName = null;
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty()) continue;

			// A brace must sit alone on its line. A block takes its name from the last plain line
			// before it, or "" if there was none.
			if (line.equals("{")) {
				StyleBlock block = new StyleBlock(pendingName == null ? "" : pendingName);
				pendingName = null;
				if (stack.isEmpty()) {
					roots.add(block);
				} else {
					stack.peek().children.add(block);
				}
				stack.add(block);
				continue;
			}

			// An unmatched closing brace is ignored.
			if (line.equals("}")) {
				if (!stack.isEmpty()) stack.pop();
				continue;
			}

			// A property line needs a ':' and a trailing ';'. Outside any block, such a line falls
			// through and becomes a pending name.
			if (line.endsWith(";") && line.contains(":") && !stack.isEmpty()) {
				int colon = line.indexOf(':');
				int pipe = line.lastIndexOf('|');
				String key = line.substring(0, colon).trim();
				String value;
				// A '|' after the colon ends the value, so "size: 12 | px;" gives "12". Otherwise
				// the trailing ';' is dropped, so "a: b;" gives "b".
				if (pipe > colon) {
					value = line.substring(colon + 1, pipe).trim();
				} else {
					value = line.substring(colon + 1, line.length() - 1).trim();
				}
				stack.peek().properties.put(key, value);
				continue;
			}

			// A second plain line before "{" replaces the first as the pending name.
			pendingName = line;
		}
		return roots;
	}
}
