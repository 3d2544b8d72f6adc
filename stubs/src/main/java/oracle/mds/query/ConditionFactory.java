/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the factory of query conditions.
 */
package oracle.mds.query;

public class ConditionFactory
{
   public static NameCondition createNameCondition(String path, String namePattern)
   {
      return new NameCondition(path, namePattern);
   }
}
