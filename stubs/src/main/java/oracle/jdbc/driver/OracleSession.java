/*
 * Part of the Oracle database stand-in (see OracleDriver): a session on the H2 database, handed
 * out as a proxy of the JDBC interfaces. It passes every call on to H2 and translates only what
 * H2 can't run: the anonymous "BEGIN INSERT ... RETURNING lob INTO ?; END;" blocks, whose BLOB
 * out parameter writes into the inserted row as Oracle's LOB locator does; the statements that
 * DataPump runs; and H2's unique-key violation, which it reports with Oracle's error code 1.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSession implements InvocationHandler
{
   private static final Pattern RETURNING = Pattern.compile(
      "(?is)\\s*BEGIN\\s+(INSERT\\s+INTO\\s+(\\w+)\\s*\\(.*\\)\\s*VALUES\\s*\\(.*\\))\\s+RETURNING\\s+(\\w+)\\s+INTO\\s+\\?\\s*;\\s*END;\\s*");

   private final Object m_target;
   private final Connection m_conn;
   private final String m_database;

   private OracleSession(Object target, Connection conn, String database)
   {
      m_target = target;
      m_conn = conn;
      m_database = database;
   }

   static Connection open(String database, String schema) throws SQLException
   {
      Properties props = new Properties();
      props.setProperty("user", "sa");
      props.setProperty("password", "");
      Connection conn = new org.h2.Driver().connect("jdbc:h2:" + database + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE", props);
      try (Statement stmt = conn.createStatement())
      {
         stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
         stmt.execute("SET SCHEMA \"" + schema + "\"");
         stmt.execute("CREATE VIEW IF NOT EXISTS PUBLIC.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, "
            + "TABLE_SCHEMA TABLESPACE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
         stmt.execute("SET SCHEMA_SEARCH_PATH \"" + schema + "\", PUBLIC");
      }
      return (Connection) proxy(Connection.class, new OracleSession(conn, conn, database));
   }

   private static Object proxy(Class<?> type, InvocationHandler handler)
   {
      return Proxy.newProxyInstance(OracleSession.class.getClassLoader(), new Class<?>[] { type }, handler);
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      String name = method.getName();
      try
      {
         if (m_target == m_conn && name.equals("prepareCall") && args.length == 1)
         {
            Matcher m = RETURNING.matcher((String) args[0]);
            if (m.matches())
               return proxy(CallableStatement.class, new ReturningCall(m.group(1), m.group(2), m.group(3)));
         }
         if (!(m_target instanceof PreparedStatement) && m_target instanceof Statement
             && (name.equals("execute") || name.equals("executeUpdate")) && args.length == 1
             && DataPump.execute(m_conn, m_database, (String) args[0]))
            return name.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
         Object result = method.invoke(m_target, args);
         if (result instanceof Statement)
            return proxy(method.getReturnType(), new OracleSession(result, m_conn, m_database));
         return result;
      }
      catch (InvocationTargetException e)
      {
         throw translate(e.getCause());
      }
      catch (SQLException e)
      {
         throw translate(e);
      }
   }

   private static Throwable translate(Throwable e)
   {
      if (e instanceof SQLException && "23505".equals(((SQLException) e).getSQLState()))
         return new SQLException("ORA-00001: unique constraint violated: " + e.getMessage(), "23000", 1, e);
      return e;
   }

   /**
    * The "BEGIN INSERT ... RETURNING lob INTO ?; END;" block: execute inserts the row with a marker
    * in the LOB column, and the Blob that getBlob answers writes its bytes in place of that marker.
    */
   private final class ReturningCall implements InvocationHandler
   {
      private final String m_insert;
      private final String m_table;
      private final String m_column;
      private final List<Object[]> m_parameters = new ArrayList<Object[]>();
      private String m_marker;

      ReturningCall(String insert, String table, String column)
      {
         m_insert = insert;
         m_table = table;
         m_column = column;
      }

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         String name = method.getName();
         if (name.startsWith("set") && args.length > 1 && args[0] instanceof Integer)
            m_parameters.add(new Object[] { method, args });
         else if (name.equals("clearParameters"))
            m_parameters.clear();
         else if (name.equals("execute"))
            execute();
         else if (name.equals("getBlob"))
            return proxy(Blob.class, this::writeBlob);
         else if (!name.equals("registerOutParameter") && !name.equals("close"))
            throw new SQLFeatureNotSupportedException(name);
         return name.equals("execute") ? (Object) Boolean.FALSE : null;
      }

      private void execute() throws Throwable
      {
         m_marker = "X'" + UUID.randomUUID().toString().replace("-", "") + "'";
         try (CallableStatement stmt = m_conn.prepareCall(m_insert.replace("'0'", m_marker)))
         {
            for (Object[] call : m_parameters)
               ((Method) call[0]).invoke(stmt, (Object[]) call[1]);
            stmt.execute();
         }
         catch (InvocationTargetException e)
         {
            throw e.getCause();
         }
         catch (SQLException e)
         {
            throw translate(e);
         }
      }

      private Object writeBlob(Object proxy, Method method, Object[] args) throws SQLException
      {
         // Only setBytes(pos, bytes) is served, and the position in args[0] is ignored: the call
         // replaces the whole column value. java.sql.Blob instead writes the bytes starting at
         // that position and keeps the rest.
         if (!method.getName().equals("setBytes") || args.length != 2)
            throw new SQLFeatureNotSupportedException(method.getName());
         byte[] bytes = (byte[]) args[1];
         int length = bytes.length; // a null array fails, as in Oracle's and H2's Blob
         try (PreparedStatement stmt = m_conn.prepareStatement(
               "UPDATE " + m_table + " SET " + m_column + " = ? WHERE " + m_column + " = " + m_marker))
         {
            stmt.setBytes(1, bytes);
            stmt.executeUpdate();
         }
         return length;
      }
   }
}
