/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a metadata store, which keeps documents (content) by their path, such as /soa/b2b/tpa_x.xml.
 */
package oracle.mds.persistence;

import java.util.Map;

import oracle.mds.exception.MDSException;

public abstract class MetadataStore
{
   public abstract void saveDocument(String path, byte[] content) throws MDSException;

   public abstract Map<String, byte[]> getDocuments() throws MDSException;

   public void saveDocuments(Map<String, byte[]> documents) throws MDSException
   {
      for (Map.Entry<String, byte[]> document : documents.entrySet())
         saveDocument(document.getKey(), document.getValue());
   }
}
