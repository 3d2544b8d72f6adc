/*
 * Upgrades Oracle B2B metadata during a repository upgrade run by a plugin framework. doPrecheck
 * must run first: it finds a zip under the Oracle home's b2b/upgrade folder and stores its name in
 * a static field that unzip reads later. doUpgrade then opens the schema version registry and
 * calls doB2BUpgrade. That method builds a database-backed MDS instance and skips the work if
 * trading partner agreements already exist; otherwise it clears earlier extraction folders,
 * unpacks the zip into the temp directory and hands that folder to the B2B transfer engine. Each
 * step updates the label and counter on the shared UpgradeProgress, and error paths report status
 * 13.
 */
package oracle.ias.mrua.plugin.pc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.mrua.Util;
import oracle.ias.mrua.Version;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.version.SchemaVersion;
import oracle.mds.config.CustClassListMapping;
import oracle.mds.config.CustConfig;
import oracle.mds.config.MDSComponentConfig;
import oracle.mds.config.MDSConfig;
import oracle.mds.config.MDSConfigurationException;
import oracle.mds.config.NamespaceConfig;
import oracle.mds.config.PConfig;
import oracle.mds.config.TypeConfig;
import oracle.mds.core.MDSInstance;
import oracle.mds.exception.MDSException;
import oracle.mds.naming.Namespace;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.stores.db.DBMetadataStore;
import oracle.mds.persistence.stores.file.FileMetadataStore;
import oracle.mds.query.ConditionFactory;
import oracle.mds.query.MOQuery;
import oracle.mds.query.NameCondition;
import oracle.mds.query.QueryFactory;
import oracle.mds.transfer.MDSTransfer;
import oracle.mds.transfer.TransferOption;
import oracle.mds.transfer.TransferOptions;
import oracle.mds.transfer.TransferUnitList;
import oracle.tip.b2b.mds.MDSConstant;
import oracle.tip.b2b.transfer.TransferEngine;
import oracle.tip.b2b.transfer.TransferException;
import oracle.tip.b2b.transfer.TransferResult;

public class B2BPlugin extends BasePlugin {
   
   private final static String mFileSeparator = System.getProperty("file.separator");
   private final static String ms_newVersion = "11.1.1.7.0";
   
   private final static String COMPONENT_ID = "B2B";
   private final static String COMPONENT_NAME = "Oracle B2B";
   private final static String COMPONENT_NAME_TEXT = "[" + COMPONENT_NAME + "]";

   /**
    * B2B_PATH is the MDS folder searched for agreements; the ** pattern is the transfer reference
    * and is also passed to storeStream.
    */
   private final static String  B2B_PATH     = "/soa/b2b";
   private final static String  B2B_MDS_PARTITION_REGEXP     = "/soa/b2b/**";
  
   public static final String BACKWARD_SLASH      = "/";

   /** The name of the Web Service Application */
   public static final String APPLICATION_NAME = "soa-infra";
   /**
    * Set by doUpgrade. getMDSConfig reads the target type and connect string from it, so
    * getMDSConfig can only run after doUpgrade has assigned this field.
    */
   private Environment m_cmdEnv = null;     // mru-upgrade's default env
   private UpgradeProgress upgradeProgress = null;
   /**
    * Static, so the name found by doPrecheck is what unzip reads on any instance. It stays null
    * until a precheck finds a zip.
    */
   private static String zipFileName = null;
   /**
    * UPGRADE_DIR is appended to the Oracle home, while EXTRACT_DIR is appended to the temp
    * directory.
    */
   private static final String UPGRADE_DIR=File.separator+"b2b"+File.separator+"upgrade";
   private static final String EXTRACT_DIR=File.separator+"b2b"+File.separator+"extracted";
   
   private static final String B2B_SOA_B2B           = File.separator+"soa"+File.separator+"b2b";
   private static final String B2B_SEED_PATH         = File.separator+"soa"+File.separator+"b2b"+File.separator+"seed";

   public B2BPlugin(String pluginName, String displayName, String pluginType,
                     String logLevel, MRUAProperties env) {
      super(pluginName, displayName, pluginType, logLevel, env);
   }
   
   /**
    * Plugin Entry point. Checks that the upgrade directory holds a zip file
    * and remembers its name.
    */
   public int doPrecheck(MRUAProperties env) {
      
      int status = 0;

      Version ver = null;
      String msg =  COMPONENT_NAME_TEXT + " doPrecheck() called";
      Util.printlnToOutLog(msg);
      try {
        // Only the folder's immediate entries are checked; subfolders are not searched.
        File dir = new File(env.getOracleHome() + UPGRADE_DIR);
        if(!dir.exists()){
          m_logger.log(ODLLevel.ERROR, "B2B_MISSING_UPGRADE_DIR", new Object[]{env.getOracleHome() + UPGRADE_DIR});
          status = 13;
        } else{
          boolean foundZip = false;
          // If the path exists but is not a directory, listFiles returns null. The length check
          // then throws, and the catch below returns 13.
          File[] files = dir.listFiles();
          if(files.length !=0){
            // The first name ending in ".zip" wins, in whatever order listFiles returns, and any
            // other zips are ignored. The match is case sensitive, so "UPDATE.ZIP" is not found.
            for(File f : files){
              if(f.getName().endsWith(".zip")){
                foundZip=true;
                zipFileName=f.getName();
                break;
              }
            }
            if(!foundZip){
              m_logger.log(ODLLevel.ERROR, "B2B_NO_ZIP_FILES_FOUND", new Object[]{env.getOracleHome() + UPGRADE_DIR});
              status = 13;
            }
          }
        
          else{
              m_logger.log(ODLLevel.ERROR, "B2B_NO_FILES_FOUND", new Object[]{env.getOracleHome() + UPGRADE_DIR});
              status = 13;
          }
        }   
      
        msg = "doPrecheck: done";
        Util.printlnToOutLog(msg);
        // Status stays 0 only when a zip was found; every logged error path sets it to 13.
        return status;
      } catch (Exception e) {
        // an unexpected failure has occurred. Log the error, and return FAILURE.
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", new Object[]{"precheck"});            
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", e);
        return 13;
      }
   }
   
   /**
    * Plugin Entry point.
    * In very unusual circumstances, this method might fail to set ANY of the 
    * Schema Version Registry entries. 
    */
   public int doUpgrade(MRUAProperties env) {
      int status = 0;
      SchemaVersion sver = null;
      // Both fields must be set before doB2BUpgrade, because getMDSConfig and every progress
      // update read them.
      m_cmdEnv = env.getCmdEnv();
      upgradeProgress = m_cmdEnv.getUpgradeProgress();

      String msg = "\n--------- IntegrationB2B.doUpgrade called";
      Util.printlnToOutLog(msg);
      // do the "main" upgrade operation. 
      try {
         String username = env.getSYSUserName();
         String connectString = env.getDBConnectString();
         String mrcName = env.getTargetMrc();
         String type = env.getTargetType();
         // Connects to the schema version registry with the SYS credentials; the entries for
         // COMPONENT_ID are updated around the B2B work below.
         sver = new SchemaVersion(username, env.getSYSPassword(), connectString, type);
          
         upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_OBTAINED_SCHEMA_VERSION"));
         upgradeProgress.incCurrentCount();
         upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_REGISTERED_SCHEMA_REGISTRY"));
         upgradeProgress.incCurrentCount(); 
         
         sver.setMRCNamespace(mrcName);
         
         // B2B is marked as upgrading under the B2B target user before any metadata is touched, so
         // the registry shows an upgrade in progress if a later step throws.
         sver.setComponentUpgrading(COMPONENT_ID, env.getB2bTargetUserName());

        //this step unzips the given zip file and imports it into MDS
        status=doB2BUpgrade(env.getSYSUserName(), env, sver);
        // On this path the component is set invalid here, and the block after the catches then
        // sets the progress status invalid. Progress therefore advances once here and twice there.
        if(status==13){
            msg = "failed in b2b upgrade";
            Util.printlnToOutLog(msg);
            sver.setComponentInvalid(COMPONENT_ID);
            upgradeProgress.incCurrentCount();
        } else {
        
            msg = "\n--------- IntegrationB2B.doUpgrade done";
            sver.setComponentUpgraded(COMPONENT_ID, ms_newVersion);
            upgradeProgress.statusUpgraded();
            upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_UPGRADED"));
            upgradeProgress.incCurrentCount();
        
            sver.setComponentValid(COMPONENT_ID);
            upgradeProgress.statusValid();
            upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_VALID"));
            upgradeProgress.incCurrentCount();
        
            Util.printlnToOutLog(msg);
        }
         

      } catch (TransferException mdste) {
        
        // Each handler logs the message first and then the full exception, and sets 13 so the
        // follow-up block still runs.
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_TRANSFER_EXCEPTION", new Object[]{mdste.getMessage()} );            
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_CONFIGURATION_ERROR", mdste);
        status = 13;
      } catch (MDSConfigurationException mdsc){
        
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_CONFIGURATION_ERROR", new Object[]{mdsc.getMessage()} );            
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_CONFIGURATION_ERROR", mdsc);
        status = 13;
      } catch (MDSException mdse) {
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_EXCEPTION", new Object[]{mdse.getMessage()} );            
        m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_EXCEPTION", mdse);
        status = 13;
      } catch (Throwable exc) {
         // an unexpected failure has occurred. Log the error, and return FAILURE.
         m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", new Object[]{"doupgrade"});            
         m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", exc);
         status = 13;
      }
      // code below should be executed even when an exception is thrown above
      // so that upgradeProgress will return to valid/invalid state
      try {
          // Runs after both normal and exceptional exits. A failure inside it is only logged, so
          // the computed status is still returned.
          if(status==13){
              msg = "checking after exception handlers";
              Util.printlnToOutLog(msg);
              upgradeProgress.statusInvalid();
              upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_INVALID"));
              upgradeProgress.incCurrentCount();
              upgradeProgress.incCurrentCount();
          }
      } catch(Throwable exc) {
            // an unexpected failure has occurred. Log the error.
            m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", new Object[]{"doupgrade"});            
            m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_UNEXPECTED_ERROR", exc);
      }

      return status;
   }

private int doB2BUpgrade(String szOrgName,MRUAProperties env, SchemaVersion sver)throws Exception
   {
        // Returns 0 when the transfer succeeds, 1 when agreements already exist, and 13 when the
        // transfer reports errors; exceptions propagate to doUpgrade.
        int status = 0;
        String msg = null;

        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_GET_MDS_CONFIG"));
        upgradeProgress.incCurrentCount();
        // The config is built from the B2B target schema credentials, not from the SYS user passed
        // in as szOrgName.
        MDSConfig conf = getMDSConfig(env);
        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_GET_MDS_INSTANCE"));
        upgradeProgress.incCurrentCount();
        MDSInstance mds = getMDSInstance(conf);
        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_CHECK_IF_UPGRADED"));
        upgradeProgress.incCurrentCount();
        // Existing agreements mean the metadata is already present, so the method returns before
        // any folder is cleared or any file is extracted.
        int agreementCount = getAgreementCount(mds);
        if ( agreementCount > 0 ) {
            upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_IS_UPGRADED"));
            upgradeProgress.incCurrentCount();
            return 1;
        }
       
        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_CLEANING_UP"));
        upgradeProgress.incCurrentCount();
        // Clears files left from a previous run, so the transfer sees only content from this zip.
        cleanupDirectory(env);

        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_UNZIPPING"));
        upgradeProgress.incCurrentCount();
        unzip(env);
        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_TRANSFERRING"));
        upgradeProgress.incCurrentCount();
        // importToMDS advances the progress counter twice itself, and the success path below
        // advances it once more.
        TransferResult tr = importToMDS(mds, env);

       
      if ( tr.isSuccess() ) {
          msg="returning SUCCESS_CODE";
          Util.printlnToOutLog(msg);
          upgradeProgress.incCurrentCount();
          status = 0;
      } 
      else {
          msg=tr.getErrorMessages();
          Util.printlnToOutLog(msg);
          m_logger.log(ODLLevel.INCIDENT_ERROR, "B2B_MDS_TRANSFER_EXCEPTION", new Object[]{tr.getErrorMessages()}); 
          status = 13;
      } 
      return status;
   }

    private void unzip(MRUAProperties env) throws IOException, TransferException{

        String msg = null;
        // For example, a temp directory of /tmp gives /tmp/b2b/extracted on a system whose
        // separator is a forward slash.
        String tempDir=env.getTempDir() + EXTRACT_DIR;
        String file =env.getOracleHome()+UPGRADE_DIR+File.separator+zipFileName;
        msg="Unzipping " + file ;
        Util.printlnToOutLog(msg);
        
        // The soa/b2b and seed folders exist even when the zip has no entries under them.
        new File(tempDir).mkdirs();
        new File(tempDir + B2B_SOA_B2B).mkdirs();
        new File(tempDir + B2B_SEED_PATH).mkdirs();
        
        // Opening and closing a ZipFile first makes an unreadable or non-zip file throw here,
        // before any entry is written.
        new ZipFile(file).close();
        InputStream inputstream = new FileInputStream(file);
        // storeStream closes this stream through its ZipInputStream.
        storeStream(inputstream, tempDir, B2B_MDS_PARTITION_REGEXP);
    }
    private TransferResult importToMDS(MDSInstance mds, MRUAProperties env) throws MDSException {
        MDSConfig config = mds.getMDSConfig();
        String folderPath = env.getTempDir() + EXTRACT_DIR;

        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_TRANSFERRING"));
        upgradeProgress.incCurrentCount();

        // The engine reads the extracted folder tree directly. The result carries a success flag
        // and error messages rather than throwing for transfer errors.
        TransferResult r = TransferEngine.getTransferEngine(mds).transfertoStoreUpgrade(folderPath, false);
        String msg;
        if ( r.isSuccess() )
          msg="Success";
        else 
          msg=r.getErrorMessages();
        Util.printlnToOutLog("importToMDS: "+msg);
        upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_FILES_TRANSFERRED"));
        upgradeProgress.incCurrentCount(); 
        return r;
  }
    
    
  private void importToMDSOld(MDSInstance mds, MRUAProperties env) throws MDSException
  {
    MDSConfig config = mds.getMDSConfig();
    String folderPath = env.getTempDir() + EXTRACT_DIR;
    MDSInstance sourceMDSInstance = null;
    // Reuses the target's type configuration so the source instance recognizes the same document
    // types.
    sourceMDSInstance = getMDSInstance(mds.getTypeManager().getTypeConfig(),
                                          new FileMetadataStore(folderPath));
    TransferUnitList transferUnitList = getTransferUnitList(sourceMDSInstance,
      B2B_MDS_PARTITION_REGEXP, true);    // upgrade only
    MDSTransfer mdsTransfer = MDSTransfer.getInstance(sourceMDSInstance);
    upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_TRANSFERRING"));
    upgradeProgress.incCurrentCount();
    mdsTransfer.transfer(mds, transferUnitList, true); // upgrade only
    Util.printlnToOutLog("importToMDS: Done");
    upgradeProgress.setCurrentItemName(ResourceBundleManager.getPluginsString("B2B_FILES_TRANSFERRED"));
    upgradeProgress.incCurrentCount();
  }

  /**
   * Reads the input stream and writes it to output stream.
   * @param in File InputStream.
   * @param out File OutputStream.
   * @exception IOException for I/O errors.
   */
  private final void copyInputStream(InputStream in,
                                          OutputStream out) throws IOException 
  {
    // Copies in 1024-byte chunks until read returns -1; a zero-length read writes nothing and
    // loops again. Both streams are closed here, so callers must not reuse them.
    byte[] buffer = new byte[1024];
    int len;
    
    while((len = in.read(buffer)) >= 0)
    {
      out.write(buffer, 0, len);
    }

    in.close();
    out.flush();
    out.close();
  }

  private void cleanupDirectory(MRUAProperties env)
  {
      
      
      // The seed folder lies inside soa/b2b, so it is emptied first and the soa/b2b pass then
      // clears the rest. Files elsewhere in the extraction folder are left alone.
      final String[] dirsToClean=new String[] {env.getTempDir() + EXTRACT_DIR + B2B_SEED_PATH, env.getTempDir() + EXTRACT_DIR + B2B_SOA_B2B};
      

    for ( String tempDir : dirsToClean ) {
            File dir = new File(tempDir);
            if (dir.exists()) {
                cleanupDir(dir);
            } else {
                String msg = tempDir + " does not exist. Skipping cleanup";
                Util.printlnToOutLog(msg);
            }
        }

  }
 
  private void cleanupDir(File dir)
  {
    String msg = null;
    // list returns null when dir is not a directory or cannot be read, and that case is only
    // logged.
    String[] children = dir.list();
    if( children != null ) { 
        for (String fileName : children) {
            // A subfolder's children are removed before the subfolder itself, because File.delete
            // fails on a non-empty directory. The folders passed in are emptied but not deleted,
            // and the log line is written whatever delete returns.
            if (new File(dir, fileName).isDirectory())
                cleanupDir(new File(dir, fileName));
            new File(dir + File.separator + fileName).delete();
            msg = "Deleting previously created " + dir + File.separator + fileName;
            Util.printlnToOutLog(msg);
        }
    }
    else {
            msg = "List of files in " + dir.toString() + " is null" ;
            Util.printlnToOutLog(msg);
    }

  }  
  
  private MDSConfig getMDSConfig(MRUAProperties env)
    throws MDSConfigurationException, MDSException
  {
    
    MDSConfig mConfig = null;
    CustClassListMapping[] mappings = null;
    CustConfig custConfig = new CustConfig(mappings);
    TypeConfig tConfig = new
      TypeConfig(new java.net.URL[0]);
    MetadataStore store = null;
    try
    {
      // Host, port and SID come from env. For a SQL Server target the URL is rebuilt from the
      // command environment's connect string instead, as "jdbc:weblogic:sqlserver:" plus that
      // string.
      String myJDBCURL = "jdbc:oracle:thin:@" + env.getHostPortSid();
      String type = m_cmdEnv.getTargetType();
      String connstr = m_cmdEnv.getTargetConnectString();
      if (type.equals("Microsoft SQL Server")) 
         myJDBCURL = "jdbc:weblogic:sqlserver:" + connstr;
      
      Util.printlnToOutLog("Connect String: " + myJDBCURL);
      String myUser = env.getB2bTargetUserName();
      Util.printlnToOutLog("User: " + env.getB2bTargetUserName());
      String myPasswd = env.getB2bTargetPassword();
      // The store is scoped to the configured MDS partition, so queries and transfers see only
      // that partition.
      String b2bPartitionName = env.getMdsPartition();
      store = new
        DBMetadataStore(myUser, myPasswd, myJDBCURL, b2bPartitionName);

      String msg = "Created the DBMetadataStore";
      Util.printlnToOutLog(msg);
      msg="User: "+myUser+" URL: "+myJDBCURL+" Partition: "+b2bPartitionName;
      Util.printlnToOutLog(msg);
      PConfig pConfig = new PConfig(store);
      mConfig = new MDSConfig(tConfig, pConfig, custConfig);
     
      List<MDSComponentConfig> mdList =
        MDSComponentConfig.getMDSComponentConfigList();
      // Wraps the base config together with the component configuration list returned by
      // MDSComponentConfig.
      mConfig = new MDSConfig(mConfig, mdList);
       
    }
    catch (MDSException e)
    {
      // Every failure, checked or not, reaches the caller as MDSConfigurationException with the
      // original as its cause.
      throw new MDSConfigurationException(e);
    }
    catch (Exception e)
    {
      throw new MDSConfigurationException(e);
    }
    return mConfig;
  }

  private MDSInstance getMDSInstance(MDSConfig config) throws MDSConfigurationException, MDSException
  {
    MDSInstance ins = null;
    // Uses a name different from the file-backed source instance ("B2BUpgrade"), so the two
    // instances are requested under separate names.
    ins = MDSInstance.getOrCreateInstance("B2BUpgrade1", config);
    return ins;
  }

  private synchronized MDSInstance getMDSInstance(TypeConfig typeConfig,
                                                  MetadataStore store)
    throws MDSException
  {
    MDSInstance mdsInstance = null;
    // The single namespace "/" maps the whole document tree to the given store, so paths such as
    // /soa/b2b resolve inside that store.
    Namespace namespace = Namespace.create("/");
    NamespaceConfig namespaceConfig = new NamespaceConfig(namespace, store);
    NamespaceConfig[] nsConfArray = { namespaceConfig };
    PConfig pConfig = new PConfig(nsConfArray);
    CustClassListMapping[] ccListMappings = null;

    MDSConfig mdsConfig =
      new MDSConfig(typeConfig, pConfig, new CustConfig(ccListMappings));

    mdsInstance = MDSInstance.getOrCreateInstance("B2BUpgrade", mdsConfig);
    return mdsInstance;
  }
  
  @SuppressWarnings("unchecked")
  private TransferUnitList getTransferUnitList(
    MDSInstance sourceMDSInstance, String reference,
    boolean mutable)
    throws MDSException
  {
    // Three null options are passed, the list holds only the one reference pattern, and the
    // boolean flag decides whether the units are mutable.
    TransferOption[] transferOption =
    {
      null, null, null };
    TransferOptions transferOptions = new TransferOptions(transferOption);
    List<String> list = new ArrayList<String>();

    list.add(reference);

    TransferUnitList transferUnitList = null;


    transferUnitList =
        TransferUnitList.create(sourceMDSInstance, list, transferOptions,
                                  true, mutable);
    return transferUnitList;
  }
  /*
   * Detects whether the B2B upgrade has already been applied.
   */
  private int getAgreementCount(MDSInstance instance) {
      // Only checks whether a first result exists, so the returned count is 0 or 1, never the real
      // number of agreements.
      int agreementCount = 0;
    String msg = "getting agreement count";
    Util.printlnToOutLog(msg);
    
    //Iterator to query all the trading partner agreements from MDS
    NameCondition nc = ConditionFactory.createNameCondition(B2B_PATH,"tpa_%");
    MOQuery query = QueryFactory.createMOQuery(instance , nc );
    Iterator results = query.execute();
      
    if ( results.hasNext() ) {
        agreementCount++;
    }
    
    msg = "Agreement Count = "+agreementCount;
    Util.printlnToOutLog(msg);
    return agreementCount;    
  }
// zip file methods
  
      public void storeStream(InputStream inputStream,String dir
                        , String repositoryPath)
      throws IOException, TransferException
      {
          // Each file entry is written below dir. Directory entries are only logged, because
          // createFile makes parent folders as needed.
          String msg = "storeStream: enter";
          Util.printlnToOutLog(msg);
          // Try-with-resources closes the ZipInputStream, and with it the caller's stream, even
          // when an entry is rejected.
          try (ZipInputStream zis = new ZipInputStream(inputStream)) {
              ZipEntry entry = null;
          
              // Let us make it a directory
              if (!dir.endsWith(File.separator)) 
              {
                  dir = dir +File.separator;
              }
 
              // An empty or non-zip stream yields no first entry, so the method only logs a
              // message.
              if ((entry = zis.getNextEntry()) != null) 
              {
                do
                {
                  String entryName = entry.getName();
                  if (entry.isDirectory() != true) 
                  {
                     String fileName = dir + entryName ;
                     msg = "file name is " + fileName ;
                     Util.printlnToOutLog(msg);
                     // An entry such as ../../etc/f resolves outside dir. The IOException stops
                     // extraction and leaves files already written in place.
                     if (!isWithinDirectory(dir, fileName))
                     {
                         throw new IOException("Zip entry " + entryName + " resolves outside of " + dir);
                     }
              
                     // createFile reads zis only until the current entry ends, and getNextEntry
                     // then moves to the next entry.
                     this.createFile(zis,fileName);
                  }
                  else 
                  {
                    msg  = entryName + " is a directory";
                    Util.printlnToOutLog(msg);
                  }
                } while ((entry = zis.getNextEntry()) != null);
              }
              else {
                msg = "Stream not compressed";
                Util.printlnToOutLog(msg);
              }
          }
      }

      private static boolean isWithinDirectory(String dir, String fileName) throws IOException
      {
          // Canonical paths resolve .. segments and symbolic links, so the comparison works on
          // real locations.
          String basePath = new File(dir).getCanonicalPath();
          if (!basePath.endsWith(File.separator))
          {
              // The trailing separator keeps a sibling such as /tmp/extracted2 from matching the
              // base /tmp/extracted.
              basePath = basePath + File.separator;
          }
          // Both kinds of slash become the platform separator before resolving, so an entry
          // written with backslashes is checked the same way as one with forward slashes.
          String normalized = fileName.replace('\\', '/').replace('/', File.separatorChar);
          String targetPath = new File(normalized).getCanonicalPath();
          return targetPath.startsWith(basePath);
      }

      /**
         * This method will take inputstream and create a file with fileName
         * @param is
         * @param absoluteFileName
         */
      public void createFile(InputStream is,String absoluteFileName) throws IOException
      {
            // Both kinds of slash are rewritten to MDSConstant.FILESEPARATOR, and each replacement
            // is skipped when it would change nothing.
            if( !"/".equals(MDSConstant.FILESEPARATOR)){
                absoluteFileName = absoluteFileName.replace("/",MDSConstant.FILESEPARATOR);
            }

            if( !"\\".equals(MDSConstant.FILESEPARATOR)){
                absoluteFileName = absoluteFileName.replace("\\",MDSConstant.FILESEPARATOR);
            }

            File f = new File(absoluteFileName);
            //create parent directories
            if(!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
            }
                        
            // An existing file is overwritten. The input stream is left open so a ZipInputStream
            // caller can go on to its next entry. The loop stops at the first read that returns 0
            // or less, which on a ZipInputStream is -1 at the end of the current entry.
            OutputStream out = new FileOutputStream(absoluteFileName);
            byte buf[] = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) > 0) 
            {
                out.write(buf, 0, len);
            }

            out.close();

      }
}
