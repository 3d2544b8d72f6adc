/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: an MDS instance, one a name, over the metadata store of its configuration.
 */
package oracle.mds.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mds.config.MDSConfig;
import oracle.mds.persistence.MetadataStore;

public class MDSInstance
{
   private static final Map<String, MDSInstance> ms_instances = new ConcurrentHashMap<String, MDSInstance>();

   private final MDSConfig m_config;

   private MDSInstance(MDSConfig config)
   {
      m_config = config;
   }

   public static MDSInstance getOrCreateInstance(String name, MDSConfig config)
   {
      return ms_instances.computeIfAbsent(name, n -> new MDSInstance(config));
   }

   public MDSConfig getMDSConfig()
   {
      return m_config;
   }

   public TypeManager getTypeManager()
   {
      return new TypeManager(m_config.getTypeConfig());
   }

   public MetadataStore getMetadataStore()
   {
      return m_config.getPConfig().getMetadataStore();
   }
}
