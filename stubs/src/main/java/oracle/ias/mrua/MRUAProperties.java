/*
 * Stand-in for the settings of Oracle's upgrade assistant (MRUA), which can't be had: what the
 * assistant's response file would hold, read from a .properties file whose keys are the getters'
 * names without "get" (TargetPassword and BamTargetPassword too). The two connections open a new
 * connection on each call, through DriverManager and the Oracle database stand-in.
 */
package oracle.ias.mrua;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.ias.upgrade.Environment;

public class MRUAProperties
{
   private final Properties m_settings = new Properties();
   private final Environment m_cmdEnv;

   public MRUAProperties(String settingsFile) throws IOException
   {
      try (InputStream in = new FileInputStream(settingsFile))
      {
         m_settings.load(in);
      }
      m_cmdEnv = new Environment(m_settings);
   }

   public Environment getCmdEnv()
   {
      return m_cmdEnv;
   }

   public Connection getSourceConnection()
   {
      return connect(getSourceUserName(), getSourcePassword(), getSourceConnectString());
   }

   public Connection getTargetConnection()
   {
      return connect(getTargetUserName(), m_settings.getProperty("TargetPassword"), getTargetConnectString());
   }

   private static Connection connect(String user, String password, String connectString)
   {
      try
      {
         return DriverManager.getConnection("jdbc:oracle:thin:" + user + "/" + password + "@" + connectString);
      }
      catch (SQLException e)
      {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   public String getSourceType()
   {
      return m_settings.getProperty("SourceType");
   }

   public String getSourceConnectString()
   {
      return m_settings.getProperty("SourceConnectString");
   }

   public String getSourceUserName()
   {
      return m_settings.getProperty("SourceUserName");
   }

   public String getSourcePassword()
   {
      return m_settings.getProperty("SourcePassword");
   }

   public String getSourceDatabaseProductName()
   {
      return m_settings.getProperty("SourceDatabaseProductName");
   }

   public String getSourceDatabaseProductVersion()
   {
      return m_settings.getProperty("SourceDatabaseProductVersion");
   }

   public String getSourceDriverName()
   {
      return m_settings.getProperty("SourceDriverName");
   }

   public String getSourceDriverVersion()
   {
      return m_settings.getProperty("SourceDriverVersion");
   }

   public String getTargetType()
   {
      return m_settings.getProperty("TargetType");
   }

   public String getTargetConnectString()
   {
      return m_settings.getProperty("TargetConnectString");
   }

   public String getTargetUserName()
   {
      return m_settings.getProperty("TargetUserName");
   }

   public String getTargetDatabaseProductName()
   {
      return m_settings.getProperty("TargetDatabaseProductName");
   }

   public String getTargetDatabaseProductVersion()
   {
      return m_settings.getProperty("TargetDatabaseProductVersion");
   }

   public String getTargetDriverName()
   {
      return m_settings.getProperty("TargetDriverName");
   }

   public String getTargetDriverVersion()
   {
      return m_settings.getProperty("TargetDriverVersion");
   }

   public String getSYSUserName()
   {
      return m_settings.getProperty("SYSUserName");
   }

   public String getSYSPassword()
   {
      return m_settings.getProperty("SYSPassword");
   }

   public String getDBConnectString()
   {
      return m_settings.getProperty("DBConnectString");
   }

   public String getTargetMrc()
   {
      return m_settings.getProperty("TargetMrc");
   }

   public String getHostPortSid()
   {
      return m_settings.getProperty("HostPortSid");
   }

   public String getB2bTargetUserName()
   {
      return m_settings.getProperty("B2bTargetUserName");
   }

   public String getB2bTargetPassword()
   {
      return m_settings.getProperty("B2bTargetPassword");
   }

   public String getMdsPartition()
   {
      return m_settings.getProperty("MdsPartition");
   }

   public String getBamUserName()
   {
      return m_settings.getProperty("BamUserName");
   }

   public String getBamTargetUserName()
   {
      return m_settings.getProperty("BamTargetUserName");
   }

   public String getOracleHome()
   {
      return m_settings.getProperty("OracleHome");
   }

   public String getTempDir()
   {
      return m_settings.getProperty("TempDir");
   }
}
