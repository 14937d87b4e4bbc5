/*
 * Opens database access from a settings file. readConfig loads the URL, driver, user and password
 * into the public static cfg fields, which createAdapter and createStatement then use.
 * createDefConn without arguments reuses whatever the last readConfig left, so one of those two
 * must have been called first. Each opener reports a failure and returns null instead of throwing.
 */
package org.tornedor.util;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.tornedor.jdbc.JDBCAdapter;

public class PTTDBUtils
{
  public static String cfgURL, cfgDriver, cfgUser, cfgPassw;

  private static void readConfig(String file) throws java.io.IOException {
    Properties props = PTTUtils.getProperties(file);
    cfgURL    = props.getProperty("database");
    cfgDriver = props.getProperty("driver");
    cfgUser   = props.getProperty("db_user");
    cfgPassw  = props.getProperty("db_pwd");
    System.out.println("Opening db connection to '" + cfgURL + "'...");
  }

  public static JDBCAdapter createAdapter(String file) {
    try {
      readConfig(file);
      return new JDBCAdapter(cfgURL, cfgDriver, cfgUser, cfgPassw);
    } catch (Throwable error) {
      PTTUtils.notify_error("createAdapter", error);
      return null;
    }
  }

  public static Statement createDefConn() {
    return createDefConn(cfgURL, cfgDriver, cfgUser, cfgPassw);
  }

  public static Statement createDefConn(String url, String driver, String user, String pwd) {
    try {
      Class.forName(driver);
      // The new Connection is reachable only through the returned Statement's getConnection.
      return DriverManager.getConnection(url, user, pwd).createStatement();
    } catch (Throwable error) {
      PTTUtils.notify_error("createDefConn", error);
      return null;
    }
  }

  public static Statement createStatement(String file) {
    try {
      readConfig(file);
    } catch (Throwable error) {
      PTTUtils.notify_error("createStatement", error);
      return null;
    }
    return createDefConn();
  }

  public static void execQuery(Statement state, String query) {
    // A null query does nothing, and update errors are reported rather than thrown, so the caller
    // cannot tell that an update failed.
    if (query == null) return;
    try {
      state.executeUpdate(query);
    } catch (SQLException error) {
      PTTUtils.notify_error("execQuery: " + query, error);
    }
  }
}
