/*
 * Stand-in for Oracle's Master Repository Upgrade Assistant (MRUA), the program that loads the
 * plug-ins; it is not rebuilt. The launcher: MRUA <settings file> <plug-in class> creates the
 * settings and the plug-in through its five-argument constructor, runs doPrecheck, then doUpgrade
 * when the precheck returned 0, prints both return codes and exits with the last one.
 */
package oracle.ias.mrua;

import java.io.File;
import java.sql.Connection;

import oracle.ias.mrua.plugin.BasePlugin;
import oracle.jdbc.driver.OracleDriver;

public class MRUA
{
   public static void main(String[] args) throws Exception
   {
      if (args.length != 2)
      {
         System.err.println("usage: MRUA <settings file> <plug-in class>");
         System.exit(2);
      }
      System.exit(run(args[0], args[1]));
   }

   public static int run(String settingsFile, String pluginClass) throws Exception
   {
      MRUAProperties env = new MRUAProperties(settingsFile);
      Class<?> type = Class.forName(pluginClass);
      String name = type.getSimpleName();
      BasePlugin plugin = (BasePlugin) type.getConstructor(String.class, String.class, String.class, String.class,
         MRUAProperties.class).newInstance(name, name, "upgrade", "NOTIFICATION", env);
      int status = plugin.doPrecheck(env);
      System.out.println(name + ".doPrecheck returned " + status);
      if (status == 0)
      {
         status = plugin.doUpgrade(env);
         System.out.println(name + ".doUpgrade returned " + status);
      }
      return status;
   }

   /** Removes a Data Pump dump file from the database stand-in's folder; answers whether there was one. */
   public static boolean dropDatapumpDumpfile(Connection conn, String fileName)
   {
      return new File(OracleDriver.getDataDirectory(), fileName).delete();
   }
}
