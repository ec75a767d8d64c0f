/*
 * Empties the working directory, then copies stubs/<home> into it, so tests start from the same
 * server home.
 */
package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** Lays a sample server home from stubs/ into the test working directory. */
public class TestHome {
	public static void reset(String home) throws IOException {
		Path cwd = new File(".").getCanonicalFile().toPath();
		try (Stream<Path> s = Files.list(cwd)) {
			for (Path p : (Iterable<Path>) s::iterator) delete(p);
		}
		// basedir, when set, gives the project root; the default "../.." is resolved against the
		// working directory.
		Path src = Path.of(System.getProperty("basedir", "../.."), "stubs", home);
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = cwd.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(Path p) throws IOException {
		try (Stream<Path> s = Files.walk(p)) {
			// Reverse order deletes children before their directories.
			for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
		}
	}
}
