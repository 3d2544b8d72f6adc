/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a transfer from a source instance, which copies the documents of a unit list into a target.
 */
package oracle.mds.transfer;

import oracle.mds.core.MDSInstance;
import oracle.mds.exception.MDSException;

public class MDSTransfer
{
   public static MDSTransfer getInstance(MDSInstance source)
   {
      return new MDSTransfer();
   }

   public void transfer(MDSInstance target, TransferUnitList units, boolean upgradeOnly) throws MDSException
   {
      target.getMetadataStore().saveDocuments(units.getDocuments());
   }
}
