/*
 * Stand-in for Oracle's JDBC thin driver (the Oracle database can't be had here).
 * It accepts "jdbc:oracle:thin:user/password@connect-string" and "jdbc:oracle:thin:@connect-string"
 * (user and password as properties) and hands each connection on to an in-process H2 database file
 * named after the connect string, in the folder named by the system property oracle.db.dir
 * (default target/oracle-db), with the user's name as the current schema. No network is touched;
 * the password is not checked. OracleSession translates what H2 can't run.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
   private static final String PREFIX = "jdbc:oracle:thin:";

   static
   {
      register(new OracleDriver());
   }

   protected static void register(Driver driver)
   {
      try
      {
         DriverManager.registerDriver(driver);
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   /** The folder that holds the databases and the Data Pump dump files. */
   public static File getDataDirectory()
   {
      return new File(System.getProperty("oracle.db.dir", "target/oracle-db"));
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      if (!acceptsURL(url))
         return null;
      String rest = url.substring(PREFIX.length());
      int at = rest.lastIndexOf('@');
      String user = at > 0 ? rest.substring(0, at).split("/", 2)[0] : info.getProperty("user");
      if (at < 0 || user == null || user.isEmpty())
         throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
      String name = rest.substring(at + 1).replaceAll("[^A-Za-z0-9._-]", "_");
      return OracleSession.open(new File(getDataDirectory(), name).getAbsolutePath(), user.toUpperCase());
   }

   public boolean acceptsURL(String url)
   {
      return url != null && url.startsWith(PREFIX);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      return 11;
   }

   public int getMinorVersion()
   {
      return 1;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
