/*
 * Moves a BAM schema from a 10g source database into an 11g target schema and upgrades it there.
 * doPrecheck only confirms that the source BAM user's SysIterUser table can be queried. doUpgrade
 * checks the version registry, links the target to the source and exports the source schema with
 * Data Pump over that link. It then drops the target tables, imports the dump with schema and
 * tablespace remapping, checks that tables arrived and runs the external morpheus script. Each
 * Data Pump block writes its job handle into CUSTOM1 of the target's
 * system.schema_version_registry$ row, which getHandle reads back and completeJob polls through
 * the job_percent and job_status functions that doUpgrade creates first. The tablespace fields are
 * filled by set10gTableSpace and dropAS11gSchema and read by getImportString, so both calls must
 * come before the import block is built.
 */
package oracle.ias.mrua.plugin.pc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.ExecCommand;
import oracle.ias.mrua.MRUA;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.mrua.Util;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.version.SchemaVersion;
import oracle.jdbc.OracleDriver;

/**
 *Upgrade plugin for the Business Activity Monitoring schema.
 *The 10g schema is exported with Data Pump through a db_link from the 11g database,
 *imported into the 11g schema, and then upgraded by running the morpheus script.
 */


public class BAMPlugin extends BasePlugin {

    /**
     * Separator of the running platform, used to build the morpheus script path and the result
     * file path under the Oracle home.
     */
    private static final String mFileSeparator =
        System.getProperty("file.separator");
    /**
     * Read once when the class loads and shared by all instances; the constructor replaces a
     * missing value with "false". Only a case-insensitive "true", for example
     * -Dbam.reuseDumpfile=TRUE, makes doUpgrade skip the export and import an existing dump file.
     */
    private static String mReuseDumpfile = System.getProperty("bam.reuseDumpfile");
    /**
     * Written to the version registry by setComponentUpgraded once the upgrade body has finished
     * without an exception.
     */
    private static final String ms_newVersion = "11.1.1.7.0";
    /**
     * Component key passed to every SchemaVersion call, so the registry entry marked upgrading,
     * invalid, upgraded or valid is the BAM one.
     */
    private static final String COMPONENT_ID = "BAM";
    private static final String COMPONENT_NAME =
        "Oracle Application Server Business Activity Monitoring";

    /**
     * Bracketed name that prefixes the precheck entry written to the out log.
     */
    private static final String COMPONENT_NAME_TEXT =
        "[" + COMPONENT_NAME + "]";

    /**
     * Assigned from oEnv at the start of both doPrecheck and doUpgrade; doUpgrade takes the
     * progress tracker and the 11g BAM password from it.
     */
    private Environment m_cmdEnv = null;
    /**
     * Set only by doUpgrade; completeJob advances it too, so completeJob depends on doUpgrade
     * having assigned it first.
     */
    private UpgradeProgress upgradeProgress = null;
    /**
     * The same name is used to create the link, to open the export job across it and to drop it in
     * doUpgrade's cleanup, so all three refer to one link.
     */
    private String strDBLink_NAME = "BAM_10g";
    private String strLogLevel = null;
    private String strOracleHome = null;
    /**
     * Directory of the morpheus script relative to the Oracle home, ending in a separator;
     * doUpgrade joins it with the home, another separator and the platform-specific file name.
     */
    private String strMorpheus_script =
        "bam" + mFileSeparator + "bin" + mFileSeparator;
    /**
     * Tablespace of the source tables, taken from the source data dictionary by set10gTableSpace
     * or defaulted there; it is the from side of REMAP_TABLESPACE.
     */
    private String strSourceTableSpace = null;
    /**
     * Tablespace the import remaps into. dropAS11gSchema fills it from the first existing target
     * table and doUpgrade falls back to the upper-cased 11g schema name; both assign only while it
     * is null, so a value found earlier on the same instance is kept.
     */
    private String strTargetTableSpace = null;

    /*Constructor*/
    public BAMPlugin(String pluginName, String displayName,
                     String pluginType, String logLevel,
                     MRUAProperties env) {

        // The base plugin receives the name, type, log level and properties; the log level is also
        // kept in this class.
        super(pluginName, displayName, pluginType, logLevel,
              env);
        this.strLogLevel = logLevel;
        // Runs on each construction but changes the shared static, so the reuse check in doUpgrade
        // never meets a null.
        if(null == mReuseDumpfile) {
          mReuseDumpfile = "false";
        }
    }

    /**
     * Checks that the 10g BAM schema can be reached and queried.
     *
     * @param oEnv a MRUAProperties object
     *
     * @return 0 on success, 13 on error
     *
     */
    public int doPrecheck(MRUAProperties oEnv) {

        // Status returned to the caller: 0 when the source query works, 13 when any exception is
        // caught.
        int iStatus = 0;
        String oMsg = COMPONENT_NAME_TEXT + " doPrecheck() called";
        Util.printlnToOutLog(oMsg);

        try {
            String strUserName = oEnv.getBamUserName();
            String strSourceConnectString = oEnv.getSourceConnectString();
            m_cmdEnv = oEnv.getCmdEnv();
            // The 10g system account credentials open the JDBC connection; the BAM user name is
            // only used as the schema qualifier in the query.
            String strSystem10gSchema = oEnv.getSourceUserName();
            String strSystem10gPassword = oEnv.getSourcePassword();
            String strConnectString = null;
            Connection oAS10gConnection = null;
            Statement oAs10g_Stmt = null;
            ResultSet rs = null;
            try {
                try {

                    // Records whether this run will reuse an existing dump file, so the precheck
                    // log shows the mode the upgrade will use.
                    m_logger.log(ODLLevel.NOTIFICATION, "BAM_REUSE_DUMP_FILE", mReuseDumpfile);
                    // Thin-driver URL with the credentials embedded as user/password@connect,
                    // where the connect part is the source connect string exactly as configured.
                    strConnectString =
                            "jdbc:oracle:thin:" + strSystem10gSchema + "/" + strSystem10gPassword + "@" +
                            strSourceConnectString;

                    // Registers the Oracle driver with DriverManager before getConnection;
                    // doUpgrade and set10gTableSpace register it again on their own.
                    DriverManager.registerDriver(new OracleDriver());
                    oAS10gConnection =
                            DriverManager.getConnection(strConnectString);
                    // Any exception raised in this block, including this one, is caught just below
                    // and becomes status 13.
                    if (oAS10gConnection == null) {
                        throw new Exception("BAM_11G_CONNECTION_IS_NULL");
                    }
                    oAs10g_Stmt = oAS10gConnection.createStatement();

                    // Table and column names are quoted so their mixed case is kept, while the
                    // user name is not quoted. For a BAM user named ORABAM the query reads Select
                    // count("UserName") from ORABAM."SysIterUser".
                    String strSQL =
                        "Select count(\"UserName\") from " + strUserName +
                        ".\"SysIterUser\"";
                    m_logger.log(ODLLevel.NOTIFICATION,
                                 "BAMPlugin:" + strSQL);
                    rs = oAs10g_Stmt.executeQuery(strSQL);
                    // A COUNT query returns one row even for an empty table, so any returned count
                    // of zero or more marks the schema valid; a missing table or user shows up as
                    // an SQLException instead.
                    boolean isValid10gLink = false;
                    int count = 0;
                    if (rs != null) {
                        while (rs.next()) {
                            count = rs.getInt(1);
                            if (count >= 0) {
                                isValid10gLink = true;
                            }
                        }
                        rs.close();
                        rs = null;
                    }
                    // Invalid here only when the query produced no row at all; the thrown
                    // exception is handled by the catch below.
                    if (!isValid10gLink) {
                        m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_NOT_VALID_SCHEMA");
                        throw new Exception("BAM_NOT_VALID_SCHEMA");
                    }
                    iStatus = 0; // Precheck successful
                } catch (Exception exc) {
                    m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "precheck" });
                    m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
                    // Every failure in the connect, query or check steps collapses to this single
                    // status.
                    iStatus = 13; // Precheck unexpected error occurred (invalid schema)
                } finally {
                    // Closing runs only when a connection was obtained; the statement is closed
                    // before its connection.
                    if (oAS10gConnection != null) {
                        oAs10g_Stmt.close();
                        oAS10gConnection.close();
                        oAs10g_Stmt = null;
                        oAS10gConnection = null;
                    }
                }
            } catch (Exception exc) {
                // Catches exceptions thrown while closing in the finally block above, which would
                // otherwise leave the method.
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "precheck" });
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
                iStatus = 13;
            }

        } catch (Exception exc) {
            // Covers failures in the property getters at the top, returning 13 at once without the
            // status log below.
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "precheck" });
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
            return 13;
        }

        // Turns the status into a single log entry before returning it.
        switch (iStatus) {
            case 13:
                m_logger.log(ODLLevel.ERROR, "BAM_PRECHECK_ERROR");
                break;
            case 0:
                m_logger.log(ODLLevel.NOTIFICATION, "BAM_PRECHECK_SUCCESS");
                break;
            case 1:
                m_logger.log(ODLLevel.NOTIFICATION, "BAM_PRECHECK_ALREADY_UPGRADED");
                break;
            default:
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "precheck" });
        }

        return iStatus;
    } //end doPrecheck

    /**
     * Upgrades the BAM schema: exports the 10g schema, imports it into the
     * 11g schema and runs the morpheus script.
     *
     * @param oEnv a MRUAProperties object
     *
     * @return 0 on success, 1 if already upgraded, 13 on error
     *
     */
    public int doUpgrade(MRUAProperties oEnv) {

        // 0 on success, 1 when the registry already shows BAM upgraded, 13 after any failure
        // reaches the outer handler.
        int iStatus = 0;
        /*Based on the steps involved, set the NumberOfSteps*/
        boolean error_in_morpheus=false;
        // Progress budget for this component: each counter advance below is paired with a
        // decrement and the remainder is advanced before returning. Example: on the
        // already-upgraded path one unit is spent, leaving 62, and all 62 are then advanced, so
        // the counter moves 63 in total.
        int iNsteps = 63;
        SchemaVersion oSchemaVersion = null;
        // These two calls sit outside the try, so a failure here reaches the caller instead of
        // returning 13.
        m_cmdEnv = oEnv.getCmdEnv();
        upgradeProgress = m_cmdEnv.getUpgradeProgress();

        String oMsg = "\n---------            BAM.doUpgrade called";
        Util.printlnToOutLog(oMsg);
        try {
            // The SYS credentials and the DB connect string open the SchemaVersion registry; the
            // same SYS user later connects to the target over JDBC.
            String strUsername = oEnv.getSYSUserName();
            String strConnectString = oEnv.getDBConnectString();
            String strMRCName = oEnv.getTargetMrc();

            String strBAM10gSchema = oEnv.getBamUserName(); //for 10g DB User Name
            String strSourceConnectString =
                oEnv.getSourceConnectString(); //for 10g DB connect String
            String strSystem10gSchema = oEnv.getSourceUserName();
            String strSystem10gPassword = oEnv.getSourcePassword();

            String strBAM11gSchema =
                oEnv.getBamTargetUserName(); //for 11g DB User Name
            // The target BAM password comes from the command environment rather than oEnv; it is
            // handed to morpheus on standard input, not as an argument.
            String strBAM11gPassword = m_cmdEnv.getBamTargetPassword();
            String targetConnectString = oEnv.getTargetConnectString();
            String sys11gSchema = oEnv.getSYSUserName();
            String sys11gPassword = oEnv.getSYSPassword();

            strOracleHome = oEnv.getOracleHome();

            String morpheusFileName="morpheus";
            // An os.name starting with "Win" selects the batch file; every other platform runs the
            // plain script.
            String osName=System.getProperty("os.name");
            if(osName.startsWith("Win"))
               morpheusFileName="morpheus.bat";
            String type = "Oracle";
            // Registry access is scoped to the MRC namespace before any query, and the first
            // progress unit is spent once that is ready.
            oSchemaVersion =
                    new SchemaVersion(strUsername, oEnv.getSYSPassword(),
                                      strConnectString, type);
            oSchemaVersion.setMRCNamespace(strMRCName);
            upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_OBTAINED_SCHEMA_VERSION"));
            upgradeProgress.incCurrentCount();
            iNsteps--;


            // Check if the schemaVersion registry is up to date
            if (true ==
                oSchemaVersion.schemaHasBeenUpgraded(COMPONENT_ID, strBAM11gSchema)) {

                // Already upgraded: status 1, the 62 remaining units are advanced together and the
                // method returns before any link, export or import.
                iStatus = 1;
                m_logger.log(ODLLevel.NOTIFICATION, ResourceBundleManager.getPluginsString("BAM_SCHEMA_ALREADY_UPGRADED"));

                for (int i = iNsteps; i > 0; i--) {
                    upgradeProgress.incCurrentCount();
                }

                return iStatus;

            }

            // Marks BAM as upgrading before either database is touched; the inner catch below
            // turns this into invalid on failure.
            oSchemaVersion.setComponentUpgrading(COMPONENT_ID,
                                                 oEnv.getBamTargetUserName());
            upgradeProgress.statusUpgrading();
            upgradeProgress.incCurrentCount();
            iNsteps--;
            Connection oAS11gConnection = null;
            Statement oAs11g_Stmt = null;
            ResultSet rs = null;
            try {
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_CREATE_DB_LINK"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                // Reuses strConnectString, which held the registry connect string, for the JDBC
                // URL of SYS on the target; the SchemaVersion object was already built from the
                // earlier value.
                strConnectString =
                        "jdbc:oracle:thin:" + sys11gSchema + "/" + sys11gPassword + "@" +
                        targetConnectString;


                DriverManager.registerDriver(new OracleDriver());
                oAS11gConnection =
                        DriverManager.getConnection(strConnectString);

                if (oAS11gConnection == null) {
                    throw new Exception("BAM_11G_CONNECTION_IS_NULL");
                }
                // The statement returned by createDBLink stays open and carries every later target
                // statement, including the cleanup in the finally block.
                oAs11g_Stmt =
                        createDBLink(strDBLink_NAME, strSourceConnectString, strSystem10gPassword,
                                     oAS11gConnection);
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_CREATED_DB_LINK"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                /*Unless the bam.reuseDumpfile property is true, a fresh export is made*/
                if(false == mReuseDumpfile.equalsIgnoreCase("true")) {
                  /*Check if the dump file exists in the Database and delete it*/
                  boolean preDropped = MRUA.dropDatapumpDumpfile(oAS11gConnection, strBAM10gSchema + ".dmp");
                  // Any dump file named after the 10g BAM user is dropped through the target
                  // connection before a fresh export; the returned flag is only logged.
                  m_logger.log(ODLLevel.NOTIFICATION, "BAM_DROPPED_EXISTING_DMP_FILE ", preDropped);
                  upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_EXPORTING_10G_SCHEMA"));
                  upgradeProgress.incCurrentCount();
                  iNsteps--;
                  // Logs the full export block; it holds schema and link names but no password.
                  m_logger.log(ODLLevel.NOTIFICATION,
                               getExportString(strDBLink_NAME, strBAM10gSchema.toUpperCase(), strBAM11gSchema));
                  // Export time covers the block, the handle lookup, the function creation and the
                  // polling, and is logged in whole seconds.
                  long startTime = System.currentTimeMillis();
                  //Create Export Dump File in 10g Database
                  oAs11g_Stmt.executeUpdate(getExportString(strDBLink_NAME,
                                                            strBAM10gSchema.toUpperCase(),
                                                            strBAM11gSchema));

                  // h1 exists only inside the PL/SQL block, so the handle it stored in CUSTOM1 of
                  // the target's registry row is read back here.
                  int handle = getHandle(oAs11g_Stmt, strBAM11gSchema);

                  // job_percent and job_status must exist before completeJob polls; CREATE OR
                  // REPLACE lets them be created again on each run.
                  oAs11g_Stmt.executeUpdate(getPercentString());
                  oAs11g_Stmt.executeUpdate(getStatusString());
                  // Blocks until the export reports 100 percent, advancing one progress unit per 5
                  // percent and returning the reduced budget.
                  iNsteps = completeJob(oAs11g_Stmt, handle, iNsteps);
                  long endTime = System.currentTimeMillis();
                  m_logger.log(ODLLevel.NOTIFICATION, "BAM_TIME_TAKEN_TO_EXPORT",
                               new Object[] { (endTime - startTime) / 1000 });
                  upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_EXPORTED_10G_SCHEMA"));
                  upgradeProgress.incCurrentCount();
                  iNsteps--;
                } else {
                  oAs11g_Stmt.executeUpdate(getPercentString());
                  oAs11g_Stmt.executeUpdate(getStatusString());
                }
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_DROP_11G_TABLES"));
                upgradeProgress.incCurrentCount();
                iNsteps--;

                // Must run before the import block is built, since it fills strSourceTableSpace,
                // which REMAP_TABLESPACE reads.
                set10gTableSpace(strSystem10gSchema, strSystem10gPassword,
                                 strSourceConnectString, strBAM10gSchema);
                // Drops every existing target table and may take strTargetTableSpace from the
                // first of them.
                dropAS11gSchema(strBAM11gSchema.toUpperCase(), sys11gSchema, sys11gPassword,
                                targetConnectString);
                // Fallback when the target had no tables: for an 11g schema bam11 the remap target
                // becomes BAM11.
                if (strTargetTableSpace == null) {
                    strTargetTableSpace = strBAM11gSchema.toUpperCase();
                    m_logger.log(ODLLevel.NOTIFICATION,
                                 "Default target table space is used:" +
                                 strTargetTableSpace);
                }
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_DROP_11G_TABLES_SUCCESS"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_IMPORTING_SCHEMA"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                /*Import the dump file to the target Database(11g)*/

                m_logger.log(ODLLevel.NOTIFICATION,
                             getImportString(strBAM10gSchema.toUpperCase(), strBAM11gSchema.toUpperCase(), strBAM11gSchema));
                // Import time spans the block, the polling and the table check.
                long startTime = System.currentTimeMillis();
                // The dump file name and the remap source use the upper-cased 10g user, matching
                // the file the export wrote under that upper-cased name; the registry row is
                // addressed by the 11g name as given, the same form getHandle uses.
                oAs11g_Stmt.executeUpdate(getImportString(strBAM10gSchema.toUpperCase(),
                                                          strBAM11gSchema.toUpperCase(), strBAM11gSchema));

                // The import's handle has overwritten the export's handle in CUSTOM1, so this
                // lookup finds the import job.
                int handle = getHandle(oAs11g_Stmt, strBAM11gSchema);

                iNsteps = completeJob(oAs11g_Stmt, handle, iNsteps);

                // The target schema must own at least one table after the import; zero tables
                // fails the upgrade through the exception below.
                boolean importsuccessfullyValidated =
                    validateAS11gSchema(strBAM11gSchema.toUpperCase(), sys11gSchema,
                                        sys11gPassword, targetConnectString);
                if (!importsuccessfullyValidated) {
                    throw new Exception(ResourceBundleManager.getPluginsString("BAM_IMPORT_TABLES_FAILED"));
                }
                long endTime = System.currentTimeMillis();
                m_logger.log(ODLLevel.NOTIFICATION, "BAM_TIME_TAKEN_TO_IMPORT",
                             new Object[] { (endTime - startTime) / 1000 });
                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_IMPORTING_SCHEMA_SUCCESS"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                /*Run Morpheus*/

                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_UPGRADE_11G_SCHEMA"));
                upgradeProgress.incCurrentCount();
                iNsteps--;
                String morpheusPath =
                    strOracleHome + mFileSeparator + strMorpheus_script +
                    mFileSeparator + morpheusFileName;
                m_logger.log(ODLLevel.NOTIFICATION,
                             "Morpheus Script File Path" + morpheusPath);
                strConnectString =
                        "jdbc:oracle:thin:" + sys11gSchema + "/" + sys11gPassword + "@" +
                        targetConnectString;
                // Three arguments: script path, target connect string and 11g schema name.
                String[] argsOut = new String[3];
                argsOut[0] = morpheusPath;
                argsOut[1] = targetConnectString;
                argsOut[2] = strBAM11gSchema;
                BufferedReader dis=null;

                try
                {
                    // The password is passed as the process's standard input.
                    StringBuffer[] stdin = new StringBuffer[1];
                    stdin[0]=new StringBuffer(strBAM11gPassword);
                    ExecCommand ec=ExecCommand.getInstance();
                    ExecCommand.setOutputToConsole();
                    // A non-zero exit code fails the upgrade before the result file is read.
                    int upgStatus = ec.execCommand(argsOut, stdin);
                    if(upgStatus!=0)
                        throw new Exception("Morpheus Excecution Failed:Invalid Upgrade Status:"+upgStatus);

                    // Only the first line of morpheus_result.txt is read, because the loop breaks
                    // after one readLine; an empty file leaves result null, which counts as
                    // success.
                    dis = new BufferedReader(new FileReader(strOracleHome + mFileSeparator +"bam"+mFileSeparator+"morpheus_result.txt"));
                    String result=null;
                    while(dis!=null)
                    {
                        result = dis.readLine();
                        break;
                    }
                    // Only a first line that is exactly MORPHEUS_FAILED fails here; any other text
                    // passes.
                    if(result!=null && result.equals("MORPHEUS_FAILED"))
                        throw new Exception("Morpheus Execution Failed :"+result);
                }
                catch(Exception exw){
                    // The flag makes the outer handler log at ERROR rather than INCIDENT_ERROR;
                    // the exception is rethrown unchanged.
                    error_in_morpheus=true;
                    throw exw;
                }
                finally
                {
                  // The reader is closed whether or not the script failed.
                  if(dis!=null)
                     dis.close();
                }


                upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("BAM_UPGRADE_11G_SCHEMA_SUCCESS"));
                upgradeProgress.incCurrentCount();
                iNsteps--;

                /*Morpheus Execution ends*/

                iStatus = 0;
            } catch (Exception exc) {
                // Marks the registry invalid and rethrows, so the finally below still cleans up
                // and the outer handler logs, advances the remaining units and returns 13.
                iStatus = 13;
                oSchemaVersion.setComponentInvalid(COMPONENT_ID); //Mark status as Invalid
                upgradeProgress.statusInvalid();
                throw exc;
            } finally {
                // Cleanup runs only if the target connection opened; a new statement is created
                // when createDBLink failed before returning one.
                if (oAS11gConnection != null) {
                    if (oAs11g_Stmt == null) {
                        oAs11g_Stmt = oAS11gConnection.createStatement();
                    }
                    try {
                        // Drops the link, clears the stored job handle in CUSTOM1 and drops both
                        // helper functions; an SQLException in one of these statements is
                        // swallowed and skips the statements after it in this block.
                        dropDBLink(strDBLink_NAME, oAs11g_Stmt);
                        String strSQL =
                            "Update system.schema_version_registry$ SET custom1=null WHERE OWNER='" +
                            strBAM11gSchema + "'";
                        oAs11g_Stmt.executeUpdate(strSQL);
                        oAs11g_Stmt.execute("DROP FUNCTION job_percent");
                        oAs11g_Stmt.execute("DROP FUNCTION job_status");
                    } catch (SQLException e) {
                    }

                    oAs11g_Stmt.close();
                    oAS11gConnection.close();
                    oAs11g_Stmt = null;
                    oAS11gConnection = null;
                }
            }

            oMsg = "\n--------- IntegrationBAM.doUpgrade done";
            // Reached only when no exception escaped the inner try, so the registry records the
            // new version and then valid.
            oSchemaVersion.setComponentUpgraded(COMPONENT_ID, ms_newVersion);
            upgradeProgress.statusUpgraded();
            upgradeProgress.incCurrentCount();
            iNsteps--;
            /*Update status after the upgrade is successful*/
            if (iStatus == 0) {
                oSchemaVersion.setComponentValid(COMPONENT_ID); //Mark status as valid
                upgradeProgress.statusValid();
                upgradeProgress.incCurrentCount();
                iNsteps--;
            } else {
                oSchemaVersion.setComponentInvalid(COMPONENT_ID); //Mark status as Invalid
                upgradeProgress.statusInvalid();
                upgradeProgress.incCurrentCount();
                iNsteps--;
            }

        } catch (Throwable exc) {
            // Any Throwable from the body ends here with status 13; remaining units are advanced
            // and the method returns without the status switch below.
            iStatus = 13;
            if (error_in_morpheus) {
                m_logger.log(ODLLevel.ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "doupgrade" });
                m_logger.log(ODLLevel.ERROR, "BAM_UNEXPECTED_ERROR", exc);
            } else {
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "doupgrade" });
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
            }

            for (int i = iNsteps; i > 0; i--) {
                upgradeProgress.incCurrentCount();
            }
            return iStatus;
        }

        // Logs the final outcome of a run that reached the end of the body.
        switch (iStatus) {
        case 13:
            m_logger.log(ODLLevel.ERROR, "BAM_UPGRADE_ERROR");
            break;
        case 0:
            m_logger.log(ODLLevel.NOTIFICATION, "BAM_UPGRADE_SUCCESS");
            break;
        default:
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR");
        }

        // Advances the units left after a successful run. Example: with an export and each job's
        // percentage only rising, 14 fixed units plus 20 per polled job use 54, so 9 are advanced
        // here.
        for (int i = iNsteps; i > 0; i--) {

            upgradeProgress.incCurrentCount();
        }

        return iStatus;
    } //end upgrade

    /**
       Polls the Data Pump job percentage once a second until it reaches 100
       and advances the progress counter by one step per 5 percent; a job
       that stops before then fails the upgrade.


       @Param Statement reference, the uniqueId of the job
       and iNsteps
       @return the steps left
       @throws Exception
       **/

    private int completeJob(Statement stmt, int handle,
                            int iNsteps) throws Exception {

        // Starts at 0 so the loop runs at least once.
        int percentJobDone = 0;
        String jobState = null;
        int total = 100;
        // Holds the last 5-percent bucket already counted.
        int oldCount = 0;
        ResultSet rs = null;
        // Example: for handle 42 the query is SELECT job_percent(42), job_status(42) FROM DUAL,
        // reading both values in one round trip.
        String strSQL = "SELECT job_percent(" + handle + "), job_status(" + handle + ") FROM DUAL";
        m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin:completeJob:" + strSQL);
        try {
            /*Loop and wait until the job is complete*/
            while (percentJobDone != total) {
                // The loop ends only when the percentage equals 100 exactly, which job_percent
                // returns once the job is COMPLETED; a job that neither completes nor stops keeps
                // it polling.
                rs = stmt.executeQuery(strSQL);
                if (rs != null) {
                    // The query yields one row; if more came back, the last one's values would be
                    // kept.
                    while (rs.next()) {
                        percentJobDone = rs.getInt(1);
                        jobState = rs.getString(2);
                    }
                    m_logger.log(ODLLevel.NOTIFICATION,
                                 "BAMPlugin:percent job done:" + percentJobDone);
                    // A STOPPED or NOT RUNNING state before 100 percent ends polling with this
                    // exception, which fails the caller's upgrade.
                    if ("STOPPED".equals(jobState) || "NOT RUNNING".equals(jobState)) {
                        throw new Exception("BAMPlugin: Data Pump job " + handle + " stopped at " + percentJobDone + " percent");
                    }


                    // Each 5 percent is one progress unit. Example: the previous poll saw 37
                    // percent (bucket 7) and this one 52 percent (bucket 10), so three units are
                    // advanced and three subtracted from the budget; a full job gives 20.
                    int newCount = percentJobDone / 5;
                    if (newCount > oldCount) {
                        int incrFactor = newCount - oldCount;
                        m_logger.log(ODLLevel.NOTIFICATION,
                                     "BAMPlugin: Updating the counter by x steps:" +
                                     incrFactor);
                        for (int i = 0; i < incrFactor; i++) {
                            upgradeProgress.incCurrentCount();
                            iNsteps--;
                        }
                    }
                    oldCount = newCount;

                    // Waits one second between polls; the wait also happens after the poll that
                    // reached 100.
                    Thread.sleep(1000);
                    // Closed each round so the next poll can open a new result set on the same
                    // statement.
                    if (rs != null) {
                        rs.close();
                    }
                    rs=null;
                }
            }
        } catch (SQLException exc) {
            throw exc;
        } finally {
            // Closes a result set left open when a poll fails.
            if (rs != null) {
                rs.close();
            }
        }
        return iNsteps;
    }

    /**
       Reads the Data Pump job handle stored in CUSTOM1 of the schema version registry.
       *
       *@Param Statement reference, name of the target schema
       *@return int
       *@throws SQLException
       **/

    private int getHandle(Statement stmt, String targetSchemaName) throws SQLException {

        // Stays 0 if no registry row matches.
        int handle = 0;
        ResultSet rs = null;
        // OWNER is compared exactly as passed, so the name must be in the same form the PL/SQL
        // block used when writing CUSTOM1.
        String strSQL =
            "SELECT CUSTOM1 FROM system.schema_version_registry$ WHERE OWNER='" +
            targetSchemaName + "'";
        m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin:getHandle:" + strSQL);
        try {
            rs = stmt.executeQuery(strSQL);
            if (rs != null) {
                // The last matching row wins; a null CUSTOM1 reads as 0 through getInt.
                while (rs.next()) {
                    handle = rs.getInt(1);
                }
            }
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin:getHandle:Value of Handle:" + handle);
        return handle;

    }

    /**
       Drops the db_link, ignoring any SQL error.
       *
       *@Param name of the db_link, Statement reference
       *@return void
       **/

    private void dropDBLink(String strDBLink_NAME, Statement stmt) {
        // Every SQLException is swallowed, so dropping a link that does not exist does not fail,
        // both before creation and during cleanup.
        try {
            stmt.execute("DROP DATABASE LINK " + strDBLink_NAME + "");
        } catch (SQLException e) {
        }
    }

    /**
       Creates the db_link from the 11g database to the 10g source database,
       dropping any existing link of the same name first.
       *
       *@Param name of the db_link, source connect string, 10g system password, 11g connection
       *@return Statement
       *@throws SQLException
       **/

    private Statement createDBLink(String strDBLink_NAME,
                                   String strSourceConnectString,
                                   String strSystem10gPassword,
                                   Connection oAS11gConnection) throws SQLException {
        // The link always logs in to the source as system with the supplied password; any existing
        // link of the same name is dropped first so the create does not collide with it.
        try {
            try {
                m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin:AS11g Connection successfully established");
                // Returned open for the caller's later work; closing it is left to the caller.
                Statement oAs11g_Stmt = oAS11gConnection.createStatement();
                dropDBLink(strDBLink_NAME, oAs11g_Stmt);
                String strDB_LINK_QUERY =
                    "CREATE DATABASE LINK " + strDBLink_NAME + " CONNECT TO system IDENTIFIED BY " +
                    strSystem10gPassword + " USING '" +
                    strSourceConnectString + "'";
                // The loggable copy masks the password with asterisks; only this copy is written
                // to the log.
                String strDB_LINK_LOGGABLE =
                        new StringBuilder().append("CREATE DATABASE LINK ").append(strDBLink_NAME).
                        append(" CONNECT TO system IDENTIFIED BY ******").append(" USING '").
                        append(strSourceConnectString).append("'").toString();
                m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin:" + strDB_LINK_LOGGABLE);
                oAs11g_Stmt.execute(strDB_LINK_QUERY);
                m_logger.log(ODLLevel.INFO, "BAMPlugin:DBLink created successfully.");
                return oAs11g_Stmt;
            } catch (SQLException exc) {
                // Logged here and rethrown so doUpgrade fails.
                m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
                throw exc;
            }
        } catch (Throwable exc) {
            throw exc;
        }

    }

    /**
       Builds the job_percent function used to read the Data Pump job progress
       *
       *@Param None
       *@return string
       **/

    private String getPercentString() {

        // Builds a stored function that asks Data Pump for the job's status by handle and returns
        // its percent_done, or 100 when the state is COMPLETED, so completeJob's exit test is met
        // once the job has completed.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("CREATE OR REPLACE FUNCTION job_percent (job_handle IN NUMBER) RETURN NUMBER");
        sBuffer.append("\n");
        sBuffer.append("AS");
        sBuffer.append("\n");
        sBuffer.append("h1 NUMBER := job_handle; -- Data Pump job handle");
        sBuffer.append("\n");
        sBuffer.append("job_state VARCHAR2(30);  -- To keep track of job state");
        sBuffer.append("\n");
        sBuffer.append("js ku$_JobStatus;        -- The job status from get_status");
        sBuffer.append("\n");
        sBuffer.append("jd ku$_JobDesc;          -- The job description from get_status");
        sBuffer.append("\n");
        sBuffer.append("sts ku$_Status;          -- The status object returned by get_status");
        sBuffer.append("\n");
        sBuffer.append("BEGIN");
        sBuffer.append("\n");
        // The mask combines job error, job status and work-in-progress items; the state comes back
        // in job_state and the details in sts.
        sBuffer.append("dbms_datapump.get_status(h1, dbms_datapump.ku$_status_job_error + dbms_datapump.ku$_status_job_status + dbms_datapump.ku$_status_wip,-1,job_state,sts);");
        sBuffer.append("\n");
        sBuffer.append("js := sts.job_status;");
        sBuffer.append("\n");
        sBuffer.append("if(job_state = 'COMPLETED') then");
        sBuffer.append("\n");
        sBuffer.append("RETURN 100;");
        sBuffer.append("\n");
        sBuffer.append("end if;");
        sBuffer.append("\n");
        sBuffer.append("RETURN js.percent_done;");
        sBuffer.append("\n");
        sBuffer.append("END;");

        return sBuffer.toString();

    }

    /**
       Builds the job_status function that returns the Data Pump job status
       *
       *@Param None
       *@return string
       **/

    private String getStatusString() {

        // Same status call as job_percent, but returns the job state string that completeJob
        // compares with STOPPED and NOT RUNNING.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("CREATE OR REPLACE FUNCTION job_status (job_handle IN NUMBER) RETURN VARCHAR");
        sBuffer.append("\n");
        sBuffer.append("AS");
        sBuffer.append("\n");
        sBuffer.append("h1 NUMBER := job_handle; -- Data Pump job handle");
        sBuffer.append("\n");
        sBuffer.append("job_state VARCHAR2(30);  -- To keep track of job state");
        sBuffer.append("\n");
        sBuffer.append("js ku$_JobStatus;        -- The job status from get_status");
        sBuffer.append("\n");
        sBuffer.append("jd ku$_JobDesc;          -- The job description from get_status");
        sBuffer.append("\n");
        sBuffer.append("sts ku$_Status;          -- The status object returned by get_status");
        sBuffer.append("\n");
        sBuffer.append("BEGIN");
        sBuffer.append("\n");
        sBuffer.append("dbms_datapump.get_status(h1, dbms_datapump.ku$_status_job_error + dbms_datapump.ku$_status_job_status + dbms_datapump.ku$_status_wip,-1,job_state,sts);");
        sBuffer.append("\n");
        sBuffer.append("js := sts.job_status;");
        sBuffer.append("\n");
        sBuffer.append("RETURN job_state;");
        sBuffer.append("\n");
        sBuffer.append("END;");

        return sBuffer.toString();

    }

    /**
       Import the exported Business Activity Monitoring Schema dump file
       on to the 11g schema.
       *
       *@Param importSchemaName,exportSchemaName,targetSchemaName
       *@return string
       **/

    private String getImportString(String importSchemaName,
                                   String exportSchemaName,
                                   String targetSchemaName) {

        // Builds an anonymous PL/SQL block that runs the import. importSchemaName receives the 10g
        // user, naming the dump file, log file and remap source; exportSchemaName receives the 11g
        // user, the remap target and job name prefix. Example with BAM10 and BAM11: file
        // BAM10.dmp, log BAM10_IMPORT.log, REMAP_SCHEMA BAM10 to BAM11, job BAM11_Import.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("DECLARE");
        sBuffer.append("\n");
        sBuffer.append("ind NUMBER;      -- Loop index");
        sBuffer.append("\n");
        sBuffer.append("h1 NUMBER;               -- Data Pump job handle");
        sBuffer.append("\n");
        sBuffer.append("percent_done NUMBER;     -- Percentage of job complete");
        sBuffer.append("\n");
        sBuffer.append("job_state VARCHAR2(30);  -- To keep track of job state");
        sBuffer.append("\n");
        sBuffer.append("le ku$_LogEntry;         -- For WIP and error messages");
        sBuffer.append("\n");
        sBuffer.append("js ku$_JobStatus;        -- The job status from get_status");
        sBuffer.append("\n");
        sBuffer.append("jd ku$_JobDesc;          -- The job description from get_status");
        sBuffer.append("\n");
        sBuffer.append("sts ku$_Status;          -- The status object returned by get_status");
        sBuffer.append("\n");
        sBuffer.append("BEGIN");
        sBuffer.append("\n");

        //1. Creating the JOB in 11g database for import operation

        sBuffer.append("-- Create a (user-named) Data Pump job to do a \"full\" import (everything");
        sBuffer.append("\n");

        sBuffer.append("-- in the dump file without filtering).");
        sBuffer.append("\n");
        // FULL mode with no remote link takes everything in the dump file, read in the database
        // where the job runs.
        sBuffer.append("h1 := DBMS_DATAPUMP.OPEN('IMPORT','FULL',NULL,'" +
                       exportSchemaName + "_Import');");
        sBuffer.append("\n");
        sBuffer.append("-- Specify diagnostic tracing (using handle just returned)");
        sBuffer.append("\n");
        // TRACE parameter for diagnostics, with the same value as the export block.
        sBuffer.append("DBMS_DATAPUMP.SET_PARAMETER(h1,'TRACE',TO_NUMBER('FF0B00','XXXXXX'));");
        sBuffer.append("\n");

        //2.Selecting the dumpfile for import

        sBuffer.append("-- Specify the single dump file for the job (using the handle just returned)");
        sBuffer.append("\n");
        sBuffer.append("-- and directory object, which must already be defined and accessible");
        sBuffer.append("\n");
        sBuffer.append("-- to the user running this procedure. This is the dump file created by");
        sBuffer.append("\n");
        sBuffer.append("-- the export operation in the first example.");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.ADD_FILE(h1,'" + importSchemaName +
                       ".dmp');");
        sBuffer.append("\n");

        //3.Adding log file used for loging purpose

        sBuffer.append("-- Diagnostic log file.");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.ADD_FILE(h1,'" + importSchemaName +
                       "_IMPORT.log',null,null,DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);");
        sBuffer.append("\n");

        //4.Remap the schema to the 11g schema
        //5.Set the table space to point to target database

        sBuffer.append("-- A metadata remap will map all schema objects from HR to BLAKE.");
        sBuffer.append("\n");
        // The schema remap moves objects from the 10g user to the 11g user; the tablespace remap
        // reads both tablespace fields, which must be set before this string is built.
        sBuffer.append("DBMS_DATAPUMP.METADATA_REMAP(h1,'REMAP_SCHEMA','" +
                       importSchemaName + "','" + exportSchemaName + "');");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.METADATA_REMAP(h1,'REMAP_TABLESPACE','" +
                       strSourceTableSpace + "','" + strTargetTableSpace +
                       "');");
        sBuffer.append("\n");
        // REPLACE lets the import overwrite tables that already exist in the target.
        sBuffer.append("DBMS_DATAPUMP.SET_PARAMETER(h1,'TABLE_EXISTS_ACTION','REPLACE');");
        sBuffer.append("\n");

        //6.Start the respective import job

        sBuffer.append("-- Start the job. An exception is returned if something is not set up properly.");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.START_JOB(h1);");
        sBuffer.append("\n");
        // Stores the job handle in the target's registry row and commits it, so getHandle can read
        // it once the block returns.
        sBuffer.append("UPDATE system.schema_version_registry$ SET custom1=h1 WHERE OWNER='" +
                       targetSchemaName + "';");
        sBuffer.append("\n");
        sBuffer.append("COMMIT;");
        sBuffer.append("\n");
        sBuffer.append("END;");


        return sBuffer.toString();
    }

    /**
       Exporting Business Activity Monitoring Schema from the 10g server through the db_link.
       *
       *@Param DBLinkName, exportSchemaName, targetSchemaName
       *@return string
       **/

    private String getExportString(String DBLinkName,
                                   String exportSchemaName,
                                   String targetSchemaName) {

        // Builds the export block. The job runs on the target database but reads the source
        // through the link named DBLinkName, in SCHEMA mode with version LATEST and a job named
        // after the schema. Example for schema BAM10: job BAM10_EXPORT, dump file BAM10.dmp and
        // log BAM10_EXPORT.log.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("DECLARE");
        sBuffer.append("\n");
        sBuffer.append("ind NUMBER;              -- Loop index");
        sBuffer.append("\n");
        sBuffer.append("h1 NUMBER;               -- Data Pump job handle");
        sBuffer.append("\n");
        sBuffer.append("percent_done NUMBER;     -- Percentage of job complete");
        sBuffer.append("\n");
        sBuffer.append("job_state VARCHAR2(30);  -- To keep track of job state");
        sBuffer.append("\n");
        sBuffer.append("le ku$_LogEntry;         -- For WIP and error messages");
        sBuffer.append("\n");
        sBuffer.append("js ku$_JobStatus;        -- The job status from get_status");
        sBuffer.append("\n");
        sBuffer.append("jd ku$_JobDesc;          -- The job description from get_status");
        sBuffer.append("\n");
        sBuffer.append("sts ku$_Status;          -- The status object returned by get_status");
        sBuffer.append("\n");
        sBuffer.append("BEGIN");
        sBuffer.append("\n");
        sBuffer.append("dbms_output.put_line('Export Started');");
        sBuffer.append("\n");
        sBuffer.append("");
        // The third OPEN argument is the remote link, which is what makes the export read from the
        // source database.
        sBuffer.append("h1 := DBMS_DATAPUMP.OPEN('EXPORT','SCHEMA','" +
                       DBLinkName + "','" + exportSchemaName +
                       "_EXPORT','LATEST');");
        sBuffer.append("\n");
        sBuffer.append("");
        sBuffer.append("dbms_output.put_line('DataPump successfully opened');");
        sBuffer.append("\n");
        sBuffer.append("-- Specify diagnostic tracing (using handle just returned)");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.SET_PARAMETER(h1,'TRACE',TO_NUMBER('FF0B00','XXXXXX'));");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.ADD_FILE(h1, '" + exportSchemaName +
                       ".dmp');");
        sBuffer.append("\n");
        sBuffer.append("dbms_output.put_line('Successfully added file');");
        sBuffer.append("\n");
        sBuffer.append("-- Diagnostic log file.");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.ADD_FILE(h1,'" + exportSchemaName +
                       "_EXPORT.log',null,null,DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);");
        sBuffer.append("\n");
        // The doubled quotes are escaped quotes inside the PL/SQL literal, so the filter
        // expression becomes IN ('BAM10') and only that schema is exported.
        sBuffer.append("DBMS_DATAPUMP.METADATA_FILTER(h1,'SCHEMA_EXPR','IN (''" +
                       exportSchemaName + "'')');");
        sBuffer.append("\n");
        sBuffer.append("DBMS_DATAPUMP.START_JOB(h1);");
        sBuffer.append("\n");
        // The handle is stored under the 11g schema's registry row, the row getHandle reads.
        sBuffer.append("UPDATE system.schema_version_registry$ SET custom1=h1 WHERE OWNER='" +
                       targetSchemaName + "';");
        sBuffer.append("\n");
        sBuffer.append("COMMIT;");
        sBuffer.append("\n");
        sBuffer.append("END;");

        return sBuffer.toString();

    }

    /**
     *
     * This method checks that the 11g schema owns at least one table
     *
     * @param strUserName
     * @param sys11gSchema
     * @param sys11gPassword
     * @return true if the schema has tables
     * @throws Exception
     *
     */
    private boolean validateAS11gSchema(String strUserName,
                                        String sys11gSchema,
                                        String sys11gPassword,
                                        String connectionString) throws Exception {
        // Opens its own SYS connection to the target; it relies on the driver that doUpgrade
        // registered earlier.
        boolean bSuccessfullyValidated = false;
        Connection oConnection = null;
        Statement oStatement = null;
        ResultSet oResultSet = null;
        try {
            m_logger.log(ODLLevel.NOTIFICATION, "BAMPatch:validateAS11gSchema:" +
                         connectionString + ":" + strUserName);
            String connectString =
                "jdbc:oracle:thin:" + sys11gSchema + "/" + sys11gPassword +
                "@" + connectionString;
            oConnection = DriverManager.getConnection(connectString);

            oStatement = oConnection.createStatement();

            // OWNER in all_tables is compared with the name as passed; doUpgrade passes it
            // upper-cased.
            String strTableSQL =
                "select count(table_name) from all_tables where owner='" +
                strUserName + "'";
            m_logger.log(ODLLevel.NOTIFICATION,
                         "BAMPatch: validateAS11gSchema: Query: " + strTableSQL);
            oResultSet = oStatement.executeQuery(strTableSQL);
            int count = 0;
            // COUNT returns one row; the result is true only when that count is above zero.
            if (oResultSet != null) {
                while (oResultSet.next()) {
                    count = oResultSet.getInt(1);
                    if (count > 0) {
                        bSuccessfullyValidated = true;
                    }
                }
                // Closed early and nulled so the finally block does not close them a second time.
                oStatement.close();
                oResultSet.close();
                oStatement = null;
                oResultSet = null;
            }
        } catch (Exception exc) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
            throw exc;
        } finally {
            // Closes the statement if the early close was skipped, and closes the connection in
            // every case.
            if (oStatement != null) {
                oStatement.close();
            }
            if (oConnection != null) {
                oConnection.close();
            }
        }
        return bSuccessfullyValidated;
    }

    /**
     * This method provides the 10g source table space
     * @param strSystem10gSchema
     * @param strSystem10gPassword
     * @param strSourceConnectString
     * @param strBAM10gSchema
     * @throws Exception
     */
    private void set10gTableSpace(String strSystem10gSchema,
                                  String strSystem10gPassword,
                                  String strSourceConnectString,
                                  String strBAM10gSchema) throws Exception {

        // Connects to the source as the 10g system user and picks the tablespace of the BAM user's
        // tables.
        Connection oAS10gConnection = null;
        Statement oAs10g_Stmt = null;
        try {
            String strConnectString =
                "jdbc:oracle:thin:" + strSystem10gSchema + "/" +
                strSystem10gPassword + "@" + strSourceConnectString;

            DriverManager.registerDriver(new OracleDriver());
            oAS10gConnection = DriverManager.getConnection(strConnectString);
            if (oAS10gConnection == null) {
                throw new Exception("AS11g Connection Object is null");
            }
            oAs10g_Stmt = oAS10gConnection.createStatement();

            // DISTINCT can give several tablespaces, but only the first row is kept, so the import
            // remaps that one; OWNER is matched with the BAM user exactly as configured.
            String strSQL =
                "select distinct tablespace_name from all_tables where owner='" +
                strBAM10gSchema + "'";
            m_logger.log(ODLLevel.NOTIFICATION,
                         "BAMPlugin: 10g Tablespace Query:" + strSQL);
            oAs10g_Stmt = oAS10gConnection.createStatement();
            ResultSet rs = oAs10g_Stmt.executeQuery(strSQL);
            if (rs != null) {
                if (rs.next()) {
                    strSourceTableSpace = rs.getString(1);
                }
                rs.close();
                rs = null;
            }
            m_logger.log(ODLLevel.NOTIFICATION, "BAMPlugin: 10g Tablespace Name:" +
                         strSourceTableSpace);
            // No tables or a null tablespace leads to the fixed fallback name.
            if (strSourceTableSpace == null) {
                strSourceTableSpace = "ORACLEBAM";
                m_logger.log(ODLLevel.NOTIFICATION,
                             "BAMPlugin: Default 10g Tablespace Name Used:" +
                             strSourceTableSpace);
            }

        } catch (Exception exc) {
            // Logged and rethrown, which fails doUpgrade before any table is dropped.
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", new Object[] { "precheck" });
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
            throw exc;
        } finally {
            // The statement is closed before its connection, and only when a connection was
            // obtained.
            if (oAS10gConnection != null) {
                oAs10g_Stmt.close();
                oAS10gConnection.close();
                oAs10g_Stmt = null;
                oAS10gConnection = null;
            }
        }
    }


    /**
     * Drops every table owned by the 11g schema and records its table space
     * as the target table space if none is set yet.
     */
    private boolean dropAS11gSchema(String strUserName,
                                    String sys11gSchema,
                                    String sys11gPassword,
                                    String connectionString) throws Exception {
        // Returns true once every drop succeeded; any failure is logged and rethrown, so false is
        // never returned.
        boolean bSuccessfullyDropped = false;
        Connection oConnection = null;
        Statement oStatement = null;
        Statement oDropStatement = null;
        ResultSet oResultSet = null;
        try {
            m_logger.log(ODLLevel.NOTIFICATION, "BAMPatch:dropAS11gSchema:" +
                         connectionString + ":" + strUserName);
            String connectString =
                "jdbc:oracle:thin:" + sys11gSchema + "/" + sys11gPassword +
                "@" + connectionString;
            oConnection = DriverManager.getConnection(connectString);

            oStatement = oConnection.createStatement();

            // Lists each table with its tablespace for the owner as passed, which doUpgrade
            // upper-cases.
            String strTableSQL =
                "select table_name, tablespace_name from all_tables where owner='" +
                strUserName + "'";
            oResultSet = oStatement.executeQuery(strTableSQL);
            int count = 0;
            if (oResultSet != null) {
                // A second statement carries the drops, because executing on the querying
                // statement would close the result set being iterated.
                oDropStatement = oConnection.createStatement();
                String strTableName = null;
                while (oResultSet.next()) {
                    strTableName = oResultSet.getString(1);
                    // Only the first row's tablespace is taken, and only while the field is still
                    // null.
                    if (strTargetTableSpace == null) {
                        strTargetTableSpace = oResultSet.getString(2);
                        m_logger.log(ODLLevel.NOTIFICATION, "Target table space from query:" +
                                     strTargetTableSpace);
                    }
                    m_logger.log(ODLLevel.NOTIFICATION,
                                 "BAMPatch:dropAS11gSchema:Dropping table:" +
                                 strTableName);
                    // The quoted table name keeps its exact case. Example: table Foo in BAM11
                    // gives DROP TABLE BAM11."Foo".
                    oDropStatement.execute("DROP TABLE " + strUserName + ".\"" +
                                           strTableName + "\"");
                    m_logger.log(ODLLevel.NOTIFICATION,
                                 "BAMPatch:dropAS11gSchema:Dropped table:" +
                                 strTableName);
                    // The count is only logged; it does not change the result.
                    count++;
                }
                m_logger.log(ODLLevel.NOTIFICATION,
                             "BAMPatch:dropAS11gSchema:Number of tables dropped:" +
                             count);
                oDropStatement.close();
                oStatement.close();
                oResultSet.close();
                oStatement = null;
                oDropStatement = null;
                oResultSet = null;
            }
            bSuccessfullyDropped = true;
        } catch (Exception exc) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "BAM_UNEXPECTED_ERROR", exc);
            throw exc;
        } finally {
            if (oStatement != null) {
                oStatement.close();
            }
            if (oConnection != null) {
                oConnection.close();
            }
        }
        return bSuccessfullyDropped;
    }
}//end class
