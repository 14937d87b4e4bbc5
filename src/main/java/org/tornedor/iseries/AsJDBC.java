/*
 * Opens one JDBC connection to an iSeries host and closes it again. connect reads the driver, URL
 * prefix, user and password from the settings file, loads the driver and appends the host to the
 * URL prefix; disConnect closes whatever connect stored.
 */
package org.tornedor.iseries;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.tornedor.util.PTTUtils;

// the connection to the iSeries; driver, URL prefix and user come from the settings file
public class AsJDBC
{
  static final String CONFIG_FILE = "/etc/db/iseries.properties";

  Connection conn = null;

  public Connection connect(String host) {
    try {
      Properties props = PTTUtils.getProperties(CONFIG_FILE);
      Class.forName(props.getProperty("driver"));
      System.out.println("Opening iSeries connection to '" + host + "'...");
      conn = DriverManager.getConnection(props.getProperty("database") + host, props.getProperty("db_user"), props.getProperty("db_pwd"));
    } catch (Throwable error) {
      PTTUtils.notify_error("AsJDBC.connect", error);
    }
    return conn;
  }

  public void disConnect() {
    try {
      if (conn != null) conn.close();
    } catch (SQLException error) {
      PTTUtils.notify_error("AsJDBC.disConnect", error);
    }
  }
}
