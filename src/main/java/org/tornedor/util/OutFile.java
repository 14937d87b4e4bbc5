package org.tornedor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// a text file that is written whole on close(), replacing the old one
public class OutFile
{
  private final String fileName;
  private final StringBuilder text = new StringBuilder();

  public OutFile(String fileName) {
    this.fileName = fileName;
  }

  public void write(String s) {
    text.append(s);
  }

  public void close() throws IOException {
    Files.write(Paths.get(fileName), text.toString().getBytes(StandardCharsets.ISO_8859_1));
  }
}
