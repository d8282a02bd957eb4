/*
 * Runs the config generator in its own JVM on a copy of the sources, and checks that it writes the
 * same table blocks as the committed ORMLite config. The blocks are compared after sorting, and
 * the header before the first block is dropped.
 */
package com.norretix.mmplibrary.data;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class DataBaseConfigUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The table blocks, sorted: sources are found in the file system's order, and the header
     * holds the date.
     */
    private static List<String> tables(File config) throws Exception {
        // Splitting on the start marker leaves the header as the first piece. Removing it and
        // sorting the rest means the comparison ignores both the header and the block order.
        List<String> blocks = new ArrayList<>(Arrays.asList(
                new String(Files.readAllBytes(config.toPath())).split("# --table-start--\n")));
        blocks.remove(0);
        Collections.sort(blocks);
        return blocks;
    }

    @Test
    public void mainRegeneratesTheCommittedConfig() throws Exception {
        // A src/main of its own: a copy of the sources, an empty res/raw.
        File main = tmp.newFolder("main");
        Path sources = Paths.get("src/main");
        // Files.walk lists each directory before its contents, so copying in that order creates
        // each folder before its files.
        try (Stream<Path> paths = Files.walk(sources.resolve("java"))) {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, main.toPath().resolve(sources.relativize(path)));
        }
        // The generator writes into res/raw, so that folder must exist in the copy.
        new File(main, "res/raw").mkdirs();
        // Runs with this test's class path and with the copy as the working directory, so relative
        // paths point into the copy. Output goes to a file, so a full pipe cannot stall the child
        // process.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DataBaseConfigUtil.class.getName())
                .directory(main).redirectErrorStream(true).redirectOutput(tmp.newFile("out.txt")).start();
        // A nonzero exit means the generator failed, and its output is in out.txt.
        assertEquals(0, run.waitFor());
        List<String> generated = tables(new File(main, "res/raw/ormlite_config.txt"));
        assertEquals(tables(new File("src/main/res/raw/ormlite_config.txt")), generated);
    }
}
