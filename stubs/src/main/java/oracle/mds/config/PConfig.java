/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the persistence configuration, that is the metadata store.
 */
package oracle.mds.config;

import oracle.mds.persistence.MetadataStore;

public class PConfig
{
   private final MetadataStore m_store;

   public PConfig(MetadataStore store)
   {
      m_store = store;
   }

   public PConfig(NamespaceConfig[] namespaces)
   {
      this(namespaces[0].getMetadataStore());
   }

   public MetadataStore getMetadataStore()
   {
      return m_store;
   }
}
