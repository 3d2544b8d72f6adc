/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a namespace mapped onto a metadata store.
 */
package oracle.mds.config;

import oracle.mds.naming.Namespace;
import oracle.mds.persistence.MetadataStore;

public class NamespaceConfig
{
   private final MetadataStore m_store;

   public NamespaceConfig(Namespace namespace, MetadataStore store)
   {
      m_store = store;
   }

   MetadataStore getMetadataStore()
   {
      return m_store;
   }
}
