/*
 * Reads a file as characters decoded from ISO-8859-1, so each byte maps to exactly one character
 * and no input is rejected as malformed.
 */
package org.tornedor.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class InFile extends InputStreamReader
{
  public InFile(String fileName) throws FileNotFoundException {
    super(new FileInputStream(fileName), StandardCharsets.ISO_8859_1);
  }
}
