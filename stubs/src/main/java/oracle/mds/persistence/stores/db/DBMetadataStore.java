/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a metadata store in the database. It keeps the documents of its partition in the table
 * MDS_DOCUMENTS of the user's schema, through the Oracle database stand-in.
 */
package oracle.mds.persistence.stores.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import oracle.mds.exception.MDSException;
import oracle.mds.persistence.MetadataStore;

public class DBMetadataStore extends MetadataStore
{
   public static String SQL_CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS MDS_DOCUMENTS (PARTITION_NAME VARCHAR2(200) NOT NULL, "
      + "PATH VARCHAR2(1000) NOT NULL, CONTENT BLOB, PRIMARY KEY (PARTITION_NAME, PATH))";
   public static String SQL_DELETE_DOCUMENT = "DELETE FROM MDS_DOCUMENTS WHERE PARTITION_NAME = ? AND PATH = ?";
   public static String SQL_INSERT_DOCUMENT = "INSERT INTO MDS_DOCUMENTS (PARTITION_NAME, PATH, CONTENT) VALUES (?, ?, ?)";
   public static String SQL_GET_DOCUMENTS = "SELECT PATH, CONTENT FROM MDS_DOCUMENTS WHERE PARTITION_NAME = ?";

   private final String m_user;
   private final String m_password;
   private final String m_jdbcUrl;
   private final String m_partition;

   public DBMetadataStore(String user, String password, String jdbcUrl, String partition) throws MDSException
   {
      m_user = user;
      m_password = password;
      m_jdbcUrl = jdbcUrl;
      m_partition = partition;
      try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(SQL_CREATE_DOCUMENTS))
      {
         stmt.execute();
      }
      catch (SQLException e)
      {
         throw new MDSException("MDS-00001: cannot open the repository " + jdbcUrl, e);
      }
   }

   private Connection connect() throws SQLException
   {
      return DriverManager.getConnection(m_jdbcUrl, m_user, m_password);
   }

   public void saveDocument(String path, byte[] content) throws MDSException
   {
      try (Connection conn = connect(); PreparedStatement delete = conn.prepareStatement(SQL_DELETE_DOCUMENT);
           PreparedStatement insert = conn.prepareStatement(SQL_INSERT_DOCUMENT))
      {
         delete.setString(1, m_partition);
         delete.setString(2, path);
         delete.executeUpdate();
         insert.setString(1, m_partition);
         insert.setString(2, path);
         insert.setBytes(3, content);
         insert.executeUpdate();
      }
      catch (SQLException e)
      {
         throw new MDSException("MDS-00002: cannot save " + path, e);
      }
   }

   public Map<String, byte[]> getDocuments() throws MDSException
   {
      Map<String, byte[]> documents = new TreeMap<String, byte[]>();
      try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(SQL_GET_DOCUMENTS))
      {
         stmt.setString(1, m_partition);
         try (ResultSet rs = stmt.executeQuery())
         {
            while (rs.next())
               documents.put(rs.getString(1), rs.getBytes(2));
         }
      }
      catch (SQLException e)
      {
         throw new MDSException("MDS-00003: cannot read the partition " + m_partition, e);
      }
      return documents;
   }
}
