package org.tornedor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.tornedor.util.PTTDBUtils;

/** What the tests of the invoicing window's dialogs share: the database, the desk and a paper printer. */
public class Desk
{
  static final Statement DB = PTTDBUtils.createStatement("/etc/db/bolfat.properties");

  public static void sql(String... updates) throws Exception {
    for (String u : updates) DB.executeUpdate(u);
  }

  /** each row of the query as its columns joined by | */
  public static List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<>();
    try (ResultSet rs = DB.executeQuery(query)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('|').append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /** runs what blocks in a modal dialog away from the test */
  public static Thread later(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** the dialog with that title once it shows */
  public static JDialog dialog(String title) throws Exception {
    for (int i = 0; i < 200; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
    throw new AssertionError("no dialog " + title);
  }

  /** answers the question a JOptionPane asks */
  public static void answer(Object value) throws Exception {
    for (int i = 0; i < 200; i++, Thread.sleep(50))
      for (Window w : Window.getWindows()) {
        Component p = w.isShowing() ? find(w, JOptionPane.class, null) : null;
        if (p != null) {
          Thread.sleep(300);  // a pane just shown resets its value: answer after that
          SwingUtilities.invokeAndWait(() -> ((JOptionPane) p).setValue(value));
          return;
        }
      }
    throw new AssertionError("no question asked");
  }

  // modal windows block the click that opens them: a helper thread acts on them once shown
  static void onShow(Predicate<Window> which, int times, Consumer<Window> action) {
    new Thread(() -> {
      for (int n = 0, i = 0; n < times && i < 600; i++) {
        for (Window w : Window.getWindows())
          if (n < times && w.isShowing() && which.test(w)) {
            try { Thread.sleep(300); action.accept(w); } catch (Throwable e) { e.printStackTrace(); }
            n++;
          }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    }).start();
  }

  // acts on the dialog, then closes it
  public static <T extends Window> void on(Class<T> kind, Consumer<T> action) {
    onShow(kind::isInstance, 1, w -> { try { action.accept(kind.cast(w)); } finally { w.dispose(); } });
  }

  public static void yes(int times) {
    onShow(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane, times,
        w -> ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION));
  }

  public static AbstractButton button(Container c, String text) {
    return (AbstractButton) find(c, AbstractButton.class, text);
  }

  public static void click(Container c, String text) throws Exception {
    SwingUtilities.invokeAndWait(button(c, text)::doClick);
  }

  static Component find(Container c, Class<?> kind, String text) {
    for (Component k : c.getComponents()) {
      if (kind.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return k;
      Component f = k instanceof Container ? find((Container) k, kind, text) : null;
      if (f != null) return f;
    }
    return null;
  }

  /** a text field the dialog keeps private */
  public static JTextField field(Object dialog, String name) throws Exception {
    java.lang.reflect.Field f = dialog.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (JTextField) f.get(dialog);
  }

  /** a printer whose pages are pictures; it keeps the text drawn on them and where each one ends */
  public static class Paper extends PrintJob
  {
    public final List<String> text = new ArrayList<>();
    public final List<Integer> ends = new ArrayList<>();
    public int pages;
    public boolean ended;

    public Graphics getGraphics() {
      pages++;
      return new DebugGraphics(new BufferedImage(842, 842, BufferedImage.TYPE_INT_RGB).createGraphics()) {
        public void drawString(String s, int x, int y) {
          text.add(s);
          ends.add(x + getFontMetrics().stringWidth(s));
          super.drawString(s, x, y);
        }
      };
    }

    public Dimension getPageDimension() { return new Dimension(842, 842); }
    public int getPageResolution() { return 72; }
    public boolean lastPageFirst() { return false; }
    public void end() { ended = true; }
  }
}
