/*
 * Stand-in for Oracle B2B's metadata transfer, which can't be had: it stores each file below a folder into an MDS instance's store, at its path relative to
 * the folder (soa/b2b/tpa_x.xml becomes /soa/b2b/tpa_x.xml).
 */
package oracle.tip.b2b.transfer;

import oracle.mds.core.MDSInstance;
import oracle.mds.exception.MDSException;
import oracle.mds.persistence.stores.file.FileMetadataStore;

public class TransferEngine
{
   private final MDSInstance m_instance;

   private TransferEngine(MDSInstance instance)
   {
      m_instance = instance;
   }

   public static TransferEngine getTransferEngine(MDSInstance instance)
   {
      return new TransferEngine(instance);
   }

   public TransferResult transfertoStoreUpgrade(String folder, boolean validate)
   {
      try
      {
         m_instance.getMetadataStore().saveDocuments(new FileMetadataStore(folder).getDocuments());
         return new TransferResult(null);
      }
      catch (MDSException e)
      {
         return new TransferResult(e.getMessage() + ": " + e.getCause());
      }
   }
}
