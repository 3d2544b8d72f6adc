/*
 * Part of the Oracle database stand-in (see OracleDriver): runs the Oracle statements that H2 has no
 * words for. CREATE and DROP DATABASE LINK keep the link's connect string, user and password; the
 * DBMS_DATAPUMP blocks run as jobs with a handle, which the block's own UPDATE stores: an export
 * writes the filtered schema of the linked database to the named dump file in OracleDriver's folder
 * (H2's SCRIPT does the work), an import runs that dump into this database with its REMAP_SCHEMA
 * applied, replacing existing tables. CREATE OR REPLACE FUNCTION job_percent / job_status become H2
 * aliases of the methods below, and DROP FUNCTION drops them.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public final class DataPump
{
   private static final Pattern CREATE_LINK = Pattern.compile(
      "(?is)\\s*CREATE\\s+DATABASE\\s+LINK\\s+(\\w+)\\s+CONNECT\\s+TO\\s+(\\w+)\\s+IDENTIFIED\\s+BY\\s+(\\S+)\\s+USING\\s+'([^']*)'\\s*");
   private static final Pattern DROP_LINK = Pattern.compile("(?is)\\s*DROP\\s+DATABASE\\s+LINK\\s+(\\w+)\\s*");
   private static final Pattern CREATE_FUNCTION = Pattern.compile("(?is)\\s*CREATE\\s+OR\\s+REPLACE\\s+FUNCTION\\s+(job_percent|job_status)\\b.*");
   private static final Pattern DROP_FUNCTION = Pattern.compile("(?is)\\s*DROP\\s+FUNCTION\\s+(\\w+)\\s*");
   private static final Pattern OPEN = Pattern.compile("(?is).*DBMS_DATAPUMP\\.OPEN\\('(EXPORT|IMPORT)','\\w+',(?:NULL|'(\\w+)').*");
   private static final Pattern DUMP_FILE = Pattern.compile("(?i)DBMS_DATAPUMP\\.ADD_FILE\\(h1,\\s*'([^']+)'\\);");
   private static final Pattern SCHEMA_FILTER = Pattern.compile("(?i)'SCHEMA_EXPR','IN \\(''(\\w+)''\\)'");
   private static final Pattern REMAP_SCHEMA = Pattern.compile("(?i)'REMAP_SCHEMA','(\\w+)','(\\w+)'");
   private static final Pattern STORE_HANDLE = Pattern.compile("(?i)(UPDATE\\s+system\\.schema_version_registry\\$\\s+SET\\s+custom1\\s*=\\s*)h1(\\s+WHERE[^;]*);");

   private static final Map<String, String[]> ms_links = new ConcurrentHashMap<String, String[]>();
   private static final Set<Integer> ms_finishedJobs = ConcurrentHashMap.newKeySet();
   private static final AtomicInteger ms_handles = new AtomicInteger();

   private DataPump()
   {
   }

   /** Runs sql when it is one of the statements above, and answers whether it was. */
   static boolean execute(Connection conn, String database, String sql) throws SQLException
   {
      Matcher m;
      if ((m = CREATE_LINK.matcher(sql)).matches())
      {
         if (ms_links.putIfAbsent(database + "/" + m.group(1).toUpperCase(), new String[] { m.group(4), m.group(2), m.group(3) }) != null)
            throw new SQLException("ORA-02011: duplicate database link name", "42000", 2011);
      }
      else if ((m = DROP_LINK.matcher(sql)).matches())
      {
         if (ms_links.remove(database + "/" + m.group(1).toUpperCase()) == null)
            throw new SQLException("ORA-02024: database link not found", "42000", 2024);
      }
      else if ((m = CREATE_FUNCTION.matcher(sql)).matches())
         run(conn, "CREATE ALIAS IF NOT EXISTS " + m.group(1) + " FOR '" + DataPump.class.getName() + "." + m.group(1).toLowerCase() + "'");
      else if ((m = DROP_FUNCTION.matcher(sql)).matches())
         run(conn, "DROP ALIAS " + m.group(1));
      else if ((m = OPEN.matcher(sql)).matches())
         runJob(conn, database, sql, m.group(1).equalsIgnoreCase("EXPORT"), m.group(2));
      else
         return false;
      return true;
   }

   private static void runJob(Connection conn, String database, String block, boolean export, String link) throws SQLException
   {
      File dumpFile = new File(OracleDriver.getDataDirectory(), find(DUMP_FILE, block, 1));
      try
      {
         if (export)
         {
            String[] target = ms_links.get(database + "/" + link.toUpperCase());
            if (target == null)
               throw new SQLException("ORA-02019: connection description for remote database not found", "42000", 2019);
            try (Connection remote = DriverManager.getConnection("jdbc:oracle:thin:" + target[1] + "/" + target[2] + "@" + target[0]))
            {
               run(remote, "SCRIPT NOSETTINGS DROP TO '" + dumpFile.getAbsolutePath() + "' SCHEMA \"" + find(SCHEMA_FILTER, block, 1) + "\"");
            }
         }
         else
         {
            String script = new String(Files.readAllBytes(dumpFile.toPath()), StandardCharsets.UTF_8);
            script = script.replace("\"" + find(REMAP_SCHEMA, block, 1) + "\"", "\"" + find(REMAP_SCHEMA, block, 2) + "\"");
            // Any TABLE_EXISTS_ACTION set in the block is not read. The dump's DROP statements
            // replace existing tables, whereas Oracle's Data Pump import skips existing tables
            // unless told otherwise.
            RunScript.execute(conn, new StringReader(script));
         }
      }
      catch (IOException e)
      {
         throw new SQLException("ORA-39001: invalid argument value: " + e, "42000", 39001, e);
      }
      int handle = ms_handles.incrementAndGet();
      ms_finishedJobs.add(handle);
      Matcher m = STORE_HANDLE.matcher(block);
      if (m.find())
         run(conn, m.group(1) + handle + m.group(2));
   }

   private static String find(Pattern pattern, String block, int group) throws SQLException
   {
      Matcher m = pattern.matcher(block);
      if (!m.find())
         throw new SQLException("ORA-39001: invalid argument value: no " + pattern, "42000", 39001);
      return m.group(group);
   }

   private static void run(Connection conn, String sql) throws SQLException
   {
      try (Statement stmt = conn.createStatement())
      {
         stmt.execute(sql);
      }
   }

   /** job_percent(handle): the job's percent done; the jobs here finish within their block. */
   public static int job_percent(int handle) throws SQLException
   {
      if (!ms_finishedJobs.contains(handle))
         throw new SQLException("ORA-31626: job does not exist", "42000", 31626);
      return 100;
   }

   /** job_status(handle): the job's state. */
   public static String job_status(int handle) throws SQLException
   {
      job_percent(handle);
      return "COMPLETED";
   }
}
