package com.solsaren.host;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The host run as a program: it reads typed lines until "quit" and then returns. */
class HostMainTest {
    @Test
    void mainRunsTypedLinesAndReturnsOnQuit() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        System.setIn(new ByteArrayInputStream("nonsense\ntick x\n\n/mana\nquit\n/mana\n".getBytes(StandardCharsets.UTF_8)));
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ExampleHost.main(new String[0]));
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Ready."), out);
        assertTrue(out.contains("unknown: nonsense") && out.contains("bad line: tick x"), out);
        // One status readout: the /mana after quit is never read.
        assertTrue(out.indexOf("Cultivation of Dev") == out.lastIndexOf("Cultivation of Dev") && out.contains("Cultivation of Dev"), out);
    }
}
