/*
 * Tests run Main's command-line entry point on SVG files in a temporary folder, then check which
 * files now sit beside the inputs and what bytes they hold. Further tests call processSVG directly
 * and read the filtered SVG it writes. Main is one shared instance, so its parsed fields are
 * cleared before each test; otherwise values from an earlier test's arguments could leak into the
 * next.
 */
package de.prinonia.svgdel2pdforemf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * The fixture has a group and a nested line that both carry a single dash value of 5, and two
     * texts, of which only the second contains SECRET.
     */
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"60\">"
            + "<g stroke=\"black\" stroke-dasharray=\"5\"><line x1=\"0\" y1=\"5\" x2=\"100\" y2=\"5\" stroke-dasharray=\"5\"/></g>"
            + "<text x=\"5\" y=\"30\">Keep this</text><text x=\"5\" y=\"50\">Draft SECRET note</text></svg>";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the exact-name assertions
     * see only files that test made.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Main keeps one instance per JVM: clear what an earlier call parsed into it.
    @Before
    public void resetMain() {
        Main main = Main.getInstance();
        main._deleteIfContained = null;
        main._convertTo = null;
        main._inFileNames = null;
    }

    /**
     * Writes the fixture as UTF-8 under the given name, replacing any file already there.
     */
    private File svg(File dir, String name) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), SVG.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private byte[] read(File dir, String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /**
     * A set makes the check ignore listing order; dir.list returns null when dir is not a
     * directory, which makes Arrays.asList throw.
     */
    private HashSet<String> names(File dir) {
        return new HashSet<String>(Arrays.asList(dir.list()));
    }

    @Test
    public void pdfIsWrittenBesideTheInputAndTheTmpFileIsGone() throws Exception {
        File in = svg(folder.getRoot(), "a.svg");
        // The upper-case extension checks that .SVG is matched without regard to case, with the
        // output still given a lower-case extension.
        File upper = svg(folder.getRoot(), "B.SVG");
        Main.main(new String[] {"-pattern", "SECRET", "-outformat", "pdf", in.getPath(), upper.getPath()});
        // ISO-8859-1 maps every byte to one char, so binary PDF content decodes without error
        // before the %PDF prefix is checked.
        assertTrue(new String(read(folder.getRoot(), "a.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertEquals(SVG, new String(read(folder.getRoot(), "B.SVG"), StandardCharsets.UTF_8));
        // An exact set of names also proves that no .tmp working file is left behind.
        assertEquals(new HashSet<String>(Arrays.asList("a.svg", "a.pdf", "B.SVG", "B.pdf")), names(folder.getRoot()));
    }

    @Test
    public void emfIsWrittenBesideTheInput() throws Exception {
        File in = svg(folder.getRoot(), "a.svg");
        File upper = svg(folder.getRoot(), "B.SVG");
        Main.main(new String[] {"-pattern", "SECRET", "-outformat", "emf", in.getPath(), upper.getPath()});
        byte[] emf = read(folder.getRoot(), "a.emf");
        // EMF files open with the header record, whose type is 1 and whose first byte is 1 in
        // little-endian order.
        assertEquals(1, emf[0]); // EMR_HEADER record
        // The header keeps its signature at byte offset 40.
        assertEquals(" EMF", new String(emf, 40, 4, StandardCharsets.US_ASCII));
        assertEquals(SVG, new String(read(folder.getRoot(), "B.SVG"), StandardCharsets.UTF_8));
        assertEquals(new HashSet<String>(Arrays.asList("a.svg", "a.emf", "B.SVG", "B.emf")), names(folder.getRoot()));
    }

    @Test
    public void folderConvertsOnlyItsSvgFiles() throws Exception {
        // A directory whose name ends in .svg must still be walked as a folder, not converted as a
        // file.
        File dir = folder.newFolder("drawings.svg");
        svg(dir, "c.svg");
        // The text file holds valid SVG, so skipping it proves filtering by extension rather than
        // by content.
        Files.write(new File(dir, "notes.txt").toPath(), SVG.getBytes(StandardCharsets.UTF_8));
        Main.main(new String[] {"-outformat", "pdf", dir.getPath()});
        assertEquals(new HashSet<String>(Arrays.asList("c.svg", "c.pdf", "notes.txt")), names(dir));
    }

    @Test
    public void wrongOrMissingOutformatPrintsUsageAndConvertsNothing() throws Exception {
        File in = svg(folder.getRoot(), "a.svg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes sure every printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {"-outformat", "png", in.getPath()});
            Main.main(new String[] {in.getPath()});
        }
        finally {
            // Restoring in finally keeps later tests printing to the real console even if main
            // throws.
            System.setOut(stdout);
        }
        String printed = out.toString();
        assertTrue(printed.contains("Usage: conv"));
        assertTrue(printed.contains("-outformat must be one of: emf || pdf"));
        assertTrue(printed.contains("The following option is required: [-outformat]"));
        // Only the input remains, so neither the bad value nor the missing option produced any
        // output.
        assertEquals(new HashSet<String>(Arrays.asList("a.svg")), names(folder.getRoot()));
    }

    private String process(String deleteIfContained) throws IOException {
        File in = svg(folder.getRoot(), "in.svg");
        File tmp = Main.getInstance().processSVG(in.getPath(), in.getPath() + ".tmp", deleteIfContained);
        return new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textContainingThePatternIsDroppedAndOtherTextStays() throws Exception {
        String out = process("SECRET");
        assertTrue(out.contains("Keep this"));
        assertFalse(out.contains("SECRET"));
        // Draft is absent too, so the whole text element is dropped, not just the matched word.
        assertFalse(out.contains("Draft"));
    }

    @Test
    public void withoutPatternEveryTextStays() throws Exception {
        String out = process(null);
        assertTrue(out.contains("Keep this"));
        assertTrue(out.contains("Draft SECRET note"));
    }

    @Test
    public void singleDashValueIsRewrittenOnGroupsOnly() throws Exception {
        String out = process(null);
        // (?s) lets . cross newlines; the group's single value 5 becomes 5, 5, while the line
        // keeps its single 5.
        assertTrue(out.matches("(?s).*<g [^>]*stroke-dasharray=\"5, 5\".*"));
        assertTrue(out.matches("(?s).*<line [^>]*stroke-dasharray=\"5\".*"));
    }
}
