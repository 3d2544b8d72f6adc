/*
 * Stand-in for the message lookup of Oracle's upgrade assistant (MRUA), which can't be had:
 * both the plug-in and the framework texts come from the plug-ins' one bundle.
 */
package oracle.ias.mrua;

import java.util.ResourceBundle;

public class ResourceBundleManager
{
   public static final String BUNDLE = "oracle.ias.mrua.plugin.pc.PluginMessages";

   public static String getPluginsString(String key)
   {
      return ResourceBundle.getBundle(BUNDLE).getString(key);
   }

   public static String getFrameworkString(String key)
   {
      return getPluginsString(key);
   }
}
