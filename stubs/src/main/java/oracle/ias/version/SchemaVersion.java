/*
 * Stand-in for the schema version registry of Oracle's upgrade assistant (MRUA), which can't be had:
 * the registry is kept in SYSTEM.SCHEMA_VERSION_REGISTRY$ of the database that the connect string
 * names (through the Oracle database stand-in), created when missing.
 */
package oracle.ias.version;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SchemaVersion
{
   public static String SQL_CREATE_SCHEMA = "CREATE SCHEMA IF NOT EXISTS SYSTEM";
   public static String SQL_CREATE_REGISTRY = "CREATE TABLE IF NOT EXISTS SYSTEM.SCHEMA_VERSION_REGISTRY$ (COMP_ID VARCHAR2(100) NOT NULL, "
      + "MRC_NAME VARCHAR2(128), OWNER VARCHAR2(128) NOT NULL, VERSION VARCHAR2(30), STATUS VARCHAR2(30), UPGRADED VARCHAR2(1), CUSTOM1 VARCHAR2(100))";
   public static String SQL_COUNT_COMPONENT = "SELECT COUNT(*) FROM SYSTEM.SCHEMA_VERSION_REGISTRY$ WHERE COMP_ID = ? AND OWNER = ?";
   public static String SQL_COUNT_UPGRADED = SQL_COUNT_COMPONENT + " AND UPGRADED = 'Y' AND STATUS = 'VALID'";
   public static String SQL_INSERT_COMPONENT = "INSERT INTO SYSTEM.SCHEMA_VERSION_REGISTRY$ (COMP_ID, OWNER, MRC_NAME, STATUS, UPGRADED) VALUES (?, ?, ?, 'UPGRADING', 'N')";
   public static String SQL_SET_STATUS = "UPDATE SYSTEM.SCHEMA_VERSION_REGISTRY$ SET STATUS = ? WHERE COMP_ID = ? AND OWNER = ?";
   public static String SQL_SET_UPGRADED = "UPDATE SYSTEM.SCHEMA_VERSION_REGISTRY$ SET VERSION = ?, UPGRADED = 'Y' WHERE COMP_ID = ? AND OWNER = ?";

   private final String m_url;
   private String m_mrcName = null;
   private String m_owner = null;

   public SchemaVersion(String user, String password, String connectString, String type) throws SQLException
   {
      m_url = "jdbc:oracle:thin:" + user + "/" + password + "@" + connectString;
      try (Connection conn = DriverManager.getConnection(m_url); Statement stmt = conn.createStatement())
      {
         stmt.execute(SQL_CREATE_SCHEMA);
         stmt.execute(SQL_CREATE_REGISTRY);
      }
   }

   public void setMRCNamespace(String mrcName)
   {
      m_mrcName = mrcName;
   }

   public void setComponentUpgrading(String compId, String owner) throws SQLException
   {
      m_owner = owner;
      if (count(SQL_COUNT_COMPONENT, compId, owner) == 0)
         update(SQL_INSERT_COMPONENT, compId, owner, m_mrcName);
      else
         update(SQL_SET_STATUS, "UPGRADING", compId, owner);
   }

   public void setComponentUpgraded(String compId, String version) throws SQLException
   {
      update(SQL_SET_UPGRADED, version, compId, m_owner);
   }

   public void setComponentValid(String compId) throws SQLException
   {
      update(SQL_SET_STATUS, "VALID", compId, m_owner);
   }

   public void setComponentInvalid(String compId) throws SQLException
   {
      update(SQL_SET_STATUS, "INVALID", compId, m_owner);
   }

   public boolean schemaHasBeenUpgraded(String compId, String owner) throws SQLException
   {
      return count(SQL_COUNT_UPGRADED, compId, owner) > 0;
   }

   private int count(String sql, String... args) throws SQLException
   {
      try (Connection conn = DriverManager.getConnection(m_url); PreparedStatement stmt = prepare(conn, sql, args);
           ResultSet rs = stmt.executeQuery())
      {
         rs.next();
         return rs.getInt(1);
      }
   }

   private void update(String sql, String... args) throws SQLException
   {
      try (Connection conn = DriverManager.getConnection(m_url); PreparedStatement stmt = prepare(conn, sql, args))
      {
         stmt.executeUpdate();
      }
   }

   private static PreparedStatement prepare(Connection conn, String sql, String... args) throws SQLException
   {
      PreparedStatement stmt = conn.prepareStatement(sql);
      for (int i = 0; i < args.length; i++)
         stmt.setString(i + 1, args[i]);
      return stmt;
   }
}
