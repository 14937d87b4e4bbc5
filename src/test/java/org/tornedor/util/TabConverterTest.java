/*
 * Runs TabConverter as a separate Java process on files in a temporary folder and checks its exit
 * code, written bytes and console text. Each test writes input, waits for the process, then reads
 * results as ISO-8859-1.
 */
package org.tornedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabConverterTest
{
  @TempDir Path dir;

  static final String LINE = "000123,\"50%WO 50%PA\"";
  /**
   * The expected result for LINE appends a quoted column padded by PTTUtils.alignLeft to 64
   * characters plus " 00000", then a column holding one space, ending in CRLF.
   */
  static final String CONVERTED = LINE + ",\"" + PTTUtils.alignLeft(" 50%WO 50%PA", 64) + " 00000\",\" \"\r\n";

  // the converter ends with System.exit, so it runs as the user starts it
  static Process run(String... args) throws Exception {
    // Reusing this JVM's class path lets the child find TabConverter.
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("java", "-cp", System.getProperty("java.class.path"), TabConverter.class.getName()));
    cmd.addAll(java.util.List.of(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  @Test
  void convertsInPlaceWithoutLosingTheInput() throws Exception {
    Path in = Files.writeString(dir.resolve("tab.txt"), LINE + "\n");
    assertEquals(0, run(in.toString()).waitFor());
    assertEquals(CONVERTED, Files.readString(in, StandardCharsets.ISO_8859_1));
  }

  @Test
  void convertsToTheOutputFile() throws Exception {
    // a line without quotes gets empty columns and the run goes on
    Path in = Files.writeString(dir.resolve("tab.txt"), "000122,NOTE\n" + LINE + "\n");
    Path out = dir.resolve("out.txt");
    assertEquals(0, run("-i", in.toString(), "-o", out.toString()).waitFor());
    assertEquals("000122,NOTE,\"\",\" \"\r\n" + CONVERTED, Files.readString(out, StandardCharsets.ISO_8859_1));
    // When an output name is given, the input file stays unchanged.
    assertEquals("000122,NOTE\n" + LINE + "\n", Files.readString(in));
  }

  @Test
  void missingInputNameStopsWithExitOne() throws Exception {
    Process p = run();
    // Reading output before waitFor keeps a full pipe from blocking the child.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(out.contains("Input File Name Missing! Cannot Compute."), out);
  }
}
