/*
 * Static helpers shared by the forms and reports, none of them keeping state: text padding for
 * fixed-width records, small Swing and XML conveniences, and the settings loading and error
 * reporting that the database classes rely on.
 */
package org.tornedor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

public class PTTUtils
{
  // left-pads with zeros; a longer text keeps its rightmost characters
  public static String alignRightZeros(String text, int len) {
    String s = (text == null) ? "" : text.trim();
    while (s.length() < len) s = "0" + s;
    // For example, "12345" with len 3 gives "345", and null or blank text gives len zeros.
    return s.substring(s.length() - len);
  }

  public static String alignRightZeros(int value, int len) {
    return alignRightZeros(Integer.toString(value), len);
  }

  public static String alignRight(String text, int len) {
    String s = (text == null) ? "" : text;
    while (s.length() < len) s = " " + s;
    // Unlike the other two aligners, this returns a text longer than len whole.
    return s;
  }

  public static String alignLeft(String text, int len) {
    String s = (text == null) ? "" : text;
    while (s.length() < len) s += " ";
    // Pads or cuts on the right, so "ABCDE" with len 3 gives "ABC".
    return s.substring(0, len);
  }

  public static String xmlTag(String tag, int tabs, String value) {
    // The ampersand is replaced first so that the entities added afterwards are not escaped a
    // second time.
    String s = (value == null) ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "\t".repeat(tabs) + "<" + tag + ">" + s + "</" + tag + ">";
  }

  public static int dialoger(String msg, JPanel panel) {
    return JOptionPane.showConfirmDialog(panel, msg, "Conferma", JOptionPane.YES_NO_OPTION);
  }

  public static void notify_error(String generator, Throwable error) {
    System.out.println("------ caught an error ------");
    // Only the message is printed, not the stack trace, and the caller carries on after it.
    System.out.println(generator + ": " + error.getMessage());
  }

  // view index of the model column named as the query names it
  public static int getColIndex(JTable table, String name) {
    javax.swing.table.TableModel model = table.getModel();
    for (int i = 0; i < model.getColumnCount(); i++)
      if (model.getColumnName(i).equalsIgnoreCase(name)) return table.convertColumnIndexToView(i);
    return -1;
  }

  public static boolean validate(String text, String chars) {
    // Empty text counts as invalid, so a document that uses this check refuses an empty insert.
    if (text == null || text.length() <= 0) return false;
    for (int i = 0; i < text.length(); i++)
      if (chars.indexOf(text.charAt(i)) < 0) return false;
    return true;
  }

  // loads a settings file named from the working directory
  public static Properties getProperties(String file) throws IOException {
    Properties props = new Properties();
    // The file name is appended to the working directory as it is, so it must begin with a
    // separator, as the "/etc/db/..." names do.
    try (FileInputStream in = new FileInputStream(System.getProperty("user.dir") + file)) {
      props.load(in);
    }
    return props;
  }
}
