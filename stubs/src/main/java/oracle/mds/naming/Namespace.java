/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a namespace (the stand-in's stores have one, /).
 */
package oracle.mds.naming;

public class Namespace
{
   private Namespace()
   {
   }

   public static Namespace create(String path)
   {
      return new Namespace();
   }
}
