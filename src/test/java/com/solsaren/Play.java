package com.solsaren;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Plays the mod through the example host, as a user would, and keeps every printed line. */
public final class Play {
    public final ExampleHost host;
    private final List<String> lines = new ArrayList<>();

    public Play(String... otherMods) {
        PrintStream out = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                lines.add(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }, true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setErr(out);
        // Each test JVM keeps its config files in a fresh folder under target/, unless the test chose one.
        if (System.getProperty("standin.configDir") == null) {
            try {
                System.setProperty("standin.configDir",
                        Files.createTempDirectory(Files.createDirectories(Path.of("target")), "config").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        host = new ExampleHost(Set.of(otherMods));
    }

    /** Runs the typed lines and returns what they printed, one string a line. */
    public String run(String... typed) {
        int from = lines.size();
        for (String line : typed) host.run(line);
        return String.join("\n", lines.subList(from, lines.size()));
    }

    /** Everything printed so far, loading included. */
    public String all() {
        return String.join("\n", lines);
    }
}
