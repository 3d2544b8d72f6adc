/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a metadata store in a folder: each document is a file at its path below the folder.
 */
package oracle.mds.persistence.stores.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import oracle.mds.exception.MDSException;
import oracle.mds.persistence.MetadataStore;

public class FileMetadataStore extends MetadataStore
{
   private final Path m_folder;

   public FileMetadataStore(String folder)
   {
      m_folder = new File(folder).toPath();
   }

   public void saveDocument(String path, byte[] content) throws MDSException
   {
      try
      {
         Path file = m_folder.resolve(path.substring(1));
         Files.createDirectories(file.getParent());
         Files.write(file, content);
      }
      catch (IOException e)
      {
         throw new MDSException("MDS-00002: cannot save " + path, e);
      }
   }

   public Map<String, byte[]> getDocuments() throws MDSException
   {
      Map<String, byte[]> documents = new TreeMap<String, byte[]>();
      try (Stream<Path> files = Files.walk(m_folder))
      {
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            documents.put("/" + m_folder.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
      }
      catch (IOException e)
      {
         throw new MDSException("MDS-00003: cannot read the folder " + m_folder, e);
      }
      return documents;
   }
}
