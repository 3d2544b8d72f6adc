/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a query of an instance's documents; execute answers the paths of those that match.
 */
package oracle.mds.query;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.mds.core.MDSInstance;
import oracle.mds.exception.MDSException;

public class MOQuery
{
   private final MDSInstance m_instance;
   private final NameCondition m_condition;

   MOQuery(MDSInstance instance, NameCondition condition)
   {
      m_instance = instance;
      m_condition = condition;
   }

   public Iterator<String> execute()
   {
      try
      {
         List<String> paths = m_instance.getMetadataStore().getDocuments().keySet().stream()
            .filter(m_condition::matches).collect(Collectors.toList());
         return paths.iterator();
      }
      catch (MDSException e)
      {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }
}
