/*
 * Stand-in for the plug-in base class of Oracle's Master Repository Upgrade Assistant (MRUA),
 * which can't be had: the five-argument constructor, the two entry points and m_logger, a logger
 * that reads the plug-ins' message bundle.
 */
package oracle.ias.mrua.plugin;

import java.util.logging.Logger;

import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;

public abstract class BasePlugin
{
   protected Logger m_logger;

   public BasePlugin(String pluginName, String displayName, String pluginType, String logLevel, MRUAProperties env)
   {
      m_logger = Logger.getLogger("oracle.ias.mrua.plugin." + pluginName, ResourceBundleManager.BUNDLE);
   }

   public abstract int doPrecheck(MRUAProperties env);

   public abstract int doUpgrade(MRUAProperties env);
}
