package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Lays a sample server home from stubs/ into the test working directory. */
public class TestHome {
    public static void reset(String home) throws IOException {
        Path cwd = new File(".").getCanonicalFile().toPath();
        try (Stream<Path> s = Files.list(cwd)) {
            for (Path p : (Iterable<Path>) s::iterator) delete(p);
        }
        Path src = Path.of(System.getProperty("basedir", "../.."), "stubs", home);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = cwd.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // -DportOffset=N (surefire -DargLine) moves the home's loopback ports, so that two builds can run side by side
        int offset = Integer.getInteger("portOffset", 0);
        Path ini = cwd.resolve("hsyco.ini");
        if (offset != 0 && Files.exists(ini)) {
            Matcher m = Pattern.compile("(127\\.0\\.0\\.1:|[pP]ort\\s*=\\s*|port=)(\\d+)").matcher(Files.readString(ini));
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, m.group(1) + (Integer.parseInt(m.group(2)) + offset));
            Files.writeString(ini, m.appendTail(sb).toString());
        }
    }

    private static void delete(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
