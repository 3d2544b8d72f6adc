/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: an instance's configuration.
 */
package oracle.mds.config;

import java.util.List;

public class MDSConfig
{
   private final TypeConfig m_typeConfig;
   private final PConfig m_pConfig;

   public MDSConfig(TypeConfig typeConfig, PConfig pConfig, CustConfig custConfig)
   {
      m_typeConfig = typeConfig;
      m_pConfig = pConfig;
   }

   public MDSConfig(MDSConfig config, List<MDSComponentConfig> components)
   {
      this(config.m_typeConfig, config.m_pConfig, null);
   }

   public TypeConfig getTypeConfig()
   {
      return m_typeConfig;
   }

   public PConfig getPConfig()
   {
      return m_pConfig;
   }
}
