/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the documents of a source instance that a transfer copies: those whose path is a reference,
 * or lies below a reference ending in /**.
 */
package oracle.mds.transfer;

import java.util.List;
import java.util.Map;

import oracle.mds.core.MDSInstance;
import oracle.mds.exception.MDSException;

public class TransferUnitList
{
   private final Map<String, byte[]> m_documents;

   private TransferUnitList(Map<String, byte[]> documents)
   {
      m_documents = documents;
   }

   public static TransferUnitList create(MDSInstance source, List<String> references, TransferOptions options,
                                         boolean includeChildren, boolean mutable) throws MDSException
   {
      Map<String, byte[]> documents = source.getMetadataStore().getDocuments();
      documents.keySet().removeIf(path -> references.stream().noneMatch(
         ref -> ref.endsWith("/**") ? path.startsWith(ref.substring(0, ref.length() - 2)) : path.equals(ref)));
      return new TransferUnitList(documents);
   }

   Map<String, byte[]> getDocuments()
   {
      return m_documents;
   }
}
