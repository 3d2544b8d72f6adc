/*
 * Stand-in for the command environment of Oracle's upgrade assistant (MRUA), which can't be had:
 * the progress display and the settings that the plug-ins read from it.
 */
package oracle.ias.upgrade;

import java.util.Properties;

public class Environment
{
   private final Properties m_settings;
   private final UpgradeProgress m_progress = new UpgradeProgress();

   public Environment(Properties settings)
   {
      m_settings = settings;
   }

   public UpgradeProgress getUpgradeProgress()
   {
      return m_progress;
   }

   public String getTargetType()
   {
      return m_settings.getProperty("TargetType");
   }

   public String getTargetConnectString()
   {
      return m_settings.getProperty("TargetConnectString");
   }

   public String getBamTargetPassword()
   {
      return m_settings.getProperty("BamTargetPassword");
   }
}
