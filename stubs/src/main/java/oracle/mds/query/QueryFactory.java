/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the factory of queries.
 */
package oracle.mds.query;

import oracle.mds.core.MDSInstance;

public class QueryFactory
{
   public static MOQuery createMOQuery(MDSInstance instance, NameCondition condition)
   {
      return new MOQuery(instance, condition);
   }
}
