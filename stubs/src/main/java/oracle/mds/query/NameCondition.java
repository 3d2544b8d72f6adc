/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a condition on the documents directly in a path whose name matches a pattern (% for any text).
 */
package oracle.mds.query;

public class NameCondition
{
   private final String m_path;
   private final String m_nameRegex;

   NameCondition(String path, String namePattern)
   {
      m_path = path;
      m_nameRegex = "\\Q" + namePattern.replace("%", "\\E.*\\Q") + "\\E";
   }

   boolean matches(String documentPath)
   {
      int slash = documentPath.lastIndexOf('/');
      return documentPath.substring(0, slash).equals(m_path) && documentPath.substring(slash + 1).matches(m_nameRegex);
   }
}
