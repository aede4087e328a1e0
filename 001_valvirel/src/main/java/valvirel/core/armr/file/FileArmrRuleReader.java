/*
 * Converts the paths of a file system rule into strings in the host's path form for the rule
 * trees; it has one static method and no state.
 */
package valvirel.core.armr.file;

import renlera.api.ArmrObject;
import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the paths of a file system rule as the rule trees store them.
 */
final class FileArmrRuleReader {

	private FileArmrRuleReader() {
	}

	/**
	 * The rule's paths as written, with '/' turned into the host's separator. A path ending in a
	 * separator or a name covers everything under it; "*" stands for part of one path segment,
	 * and a path without separators, such as "passwd" or ".conf", matches a file name or
	 * extension in any directory.
	 */
	static Iterable<String> getFilePaths(ArmrFileSystem rule) {
		final List<String> paths = new ArrayList<>();
		for (ArmrObject path : rule.getPaths().getArmrObjects()) {
			// On Windows "/etc/passwd" becomes "\etc\passwd", while on hosts whose separator is
			// '/' the path is unchanged. Only '/' is replaced, so a backslash written in a rule
			// stays as it is.
			paths.add(path.toString().replace('/', File.separatorChar));
		}
		return paths;
	}
}
