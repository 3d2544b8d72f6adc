/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a namespace, that is a path prefix.
 */
package oracle.mds.naming;

public class Namespace
{
   private final String m_path;

   private Namespace(String path)
   {
      m_path = path;
   }

   public static Namespace create(String path)
   {
      return new Namespace(path);
   }

   public String toString()
   {
      return m_path;
   }
}
