/*
 * Upgrade plugin for the ORABPEL component, driven by the framework through a precheck and then an
 * upgrade over source and target database connections taken from MRUAProperties. The precheck logs
 * the connection details and reads each database's version table, accepting only rows that match
 * the expected source and target versions. The upgrade passes both connections to DataUpgrader for
 * setup, migration and completion, advancing the shared UpgradeProgress counter after each stage,
 * then closes both connections. Each method reports a detected failure as 13; otherwise the
 * upgrade returns DataUpgrader's migration status.
 */
package oracle.ias.mrua.plugin.pc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;

public class OrabpelPlugin extends BasePlugin
{

   private static final String FS = System.getProperty("file.separator");

   private static final String      ms_newVersion = "11.1.1.7.0";
   private static final String      COMPONENT_ID  = "ORABPEL";
   private static final String      COMPONENT_NAME  = "Oracle BPEL Process Manager";

   Environment m_cmdEnv  = null;
   UpgradeProgress upgradeProgress = null;
   
   /**
    * Only the first column of each returned row is read as the version string.
    */
   public static String SQL_DOMAIN_VERSION = "SELECT * FROM version";
   /**
    * Compared case-insensitively, so "2.0.51" and a differently cased value with the same
    * characters both pass.
    */
   public static String SRC_DB_VERSION = "2.0.51";
   public static String TGT_DB_VERSION = "11.1.3";   
   
   public OrabpelPlugin(String pluginName, String displayName, String pluginType, String logLevel,
      MRUAProperties env)
   {
      super(pluginName, displayName, pluginType, logLevel, env);
   }

   /**
    * This method executes the precheck function for this component.
    *
    * @param env the common environment properties
    *
    * @return precheck return code.
    */
   public int doPrecheck(MRUAProperties env)
   {
      // Stays 0 unless a version mismatch or an exception occurs.
      int status = 0;
      
      m_logger.log(ODLLevel.NOTIFICATION, "SourceType: " + env.getSourceType());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceConnectString: " + env.getSourceConnectString());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceUserName: " + env.getSourceUserName());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceDatabaseProductName: " + env.getSourceDatabaseProductName());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceDatabaseProductVersion: " + env.getSourceDatabaseProductVersion());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceDriverName: " + env.getSourceDriverName());
      m_logger.log(ODLLevel.NOTIFICATION, "SourceDriverVersion: " + env.getSourceDriverVersion());

      m_logger.log(ODLLevel.NOTIFICATION, "TargetType: " + env.getTargetType());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetConnectString: " + env.getTargetConnectString());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetUserName: " + env.getTargetUserName());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetDatabaseProductName: " + env.getTargetDatabaseProductName());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetDatabaseProductVersion: " + env.getTargetDatabaseProductVersion());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetDriverName: " + env.getTargetDriverName());
      m_logger.log(ODLLevel.NOTIFICATION, "TargetDriverVersion: " + env.getTargetDriverVersion());
      
	  // check the schema versions of source and target
	  Connection srcConn = null;
      Connection tgtConn = null;
      PreparedStatement srcStmt = null;
      PreparedStatement tgtStmt = null;
      ResultSet srcRs = null;
      ResultSet tgtRs = null;

      try {
    	  // Both connections are used here, but only the statements and result sets are closed in
    	  // the finally block below.
    	  srcConn = env.getSourceConnection();
    	  tgtConn = env.getTargetConnection();    	  
    	  srcStmt = srcConn.prepareStatement(SQL_DOMAIN_VERSION);
    	  tgtStmt = tgtConn.prepareStatement(SQL_DOMAIN_VERSION);    	  
    	  srcRs = srcStmt.executeQuery();
    	  // Every row must match; a table with no rows passes the check, and a null version value
    	  // throws and ends in the catch with 13.
    	  while (srcRs.next()){
    		  String src_version = srcRs.getString(1);
    		  if(!src_version.equalsIgnoreCase(SRC_DB_VERSION)) { 
    		      m_logger.log(ODLLevel.ERROR, ResourceBundleManager.getFrameworkString("SRC_DB_VER_INVALID"));
    			  status = 13;	 
    			  // Returning here skips the target check, but the finally block still runs and
    			  // closes what was opened.
    			  return status;
    		  }
    	  }
    	  
    	  tgtRs = tgtStmt.executeQuery();
    	  while (tgtRs.next()){
    		  String tgt_version = tgtRs.getString(1);
    		  // Unlike the source loop, this one breaks out, so the method falls through to the
    		  // finally block and returns status 13.
    		  if(!tgt_version.equalsIgnoreCase(TGT_DB_VERSION)) { 
    		      m_logger.log(ODLLevel.ERROR, ResourceBundleManager.getFrameworkString("TGT_DB_VER_INVALID"));
    			  status = 13;	 			  
    			  break;
    		  }
    	  }
      }
      catch (Exception e)
      {
    	  m_logger.log(ODLLevel.ERROR, e.getLocalizedMessage());
    	  status = 13;	 
      }
      finally
      {
         try
         {
        	if (srcStmt != null) srcStmt.close();
        	if (tgtStmt != null) tgtStmt.close();
            if (srcRs != null)
            {
            	srcRs.close();
            }
            if (tgtRs != null)
            {
            	tgtRs.close();
            }
         }
         catch (Exception e)
         {
            m_logger.log(ODLLevel.ERROR, e.getLocalizedMessage());
            // A return inside finally replaces any status already set, so a close failure turns a
            // passing precheck into 13.
            return 13;
         }
      }
      return (status);
   }

   /**
    * This method executes the upgrade function for this component.
    *
    * @param env the common environment properties
    *
    * @return upgrade return code.
    */
   public int doUpgrade(MRUAProperties env)
   {
	  int status = 0;
	  // Cached in fields so the upgrade progress object is available across the stages below.
	  m_cmdEnv = env.getCmdEnv();      
	  upgradeProgress = m_cmdEnv.getUpgradeProgress();
	  
	  Connection sourceConnection = env.getSourceConnection();
	  Connection targetConnection = env.getTargetConnection();
		    
	  try {
		// Perform data migration to target DB

		DataUpgrader upgrader = new DataUpgrader();
		
		// The same two connections go to setup, migrateData and complete, in that order.
		upgrader.setup(sourceConnection, targetConnection);

		// The counter rises once before migration, once after it and once after completion, three
		// times in all on success.
		upgradeProgress.incCurrentCount();
		// Its return value becomes the result; complete still runs even when this status is
		// non-zero.
		status = upgrader.migrateData(sourceConnection, targetConnection);
		
		upgradeProgress.incCurrentCount();
		upgrader.complete(sourceConnection, targetConnection);
		upgradeProgress.incCurrentCount();
		
	  }catch (Exception e) {
		  String msg = ResourceBundleManager.getFrameworkString("BPEL_UNEXPECTED_ERROR");
		  // Logged with the exception so the stack trace is kept; any exception from setup,
		  // migration or completion ends here with 13.
		  m_logger.log(ODLLevel.INCIDENT_ERROR, msg, e);
		  status = 13;
	  } finally {
		  try
		  {
		    // Connections are closed whatever the outcome, so callers must not reuse them after
		    // doUpgrade.
		    sourceConnection.close();
		    targetConnection.close();

		  }
		  catch (Exception e)
		  {
			  m_logger.log(ODLLevel.ERROR, e.getLocalizedMessage());
			  // As in doPrecheck, this return overrides the migration status when closing either
			  // connection fails.
			  return 13;	 
		  }
      }
      return(status);
   }

}
