/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: an instance's type manager.
 */
package oracle.mds.core;

import oracle.mds.config.TypeConfig;

public class TypeManager
{
   private final TypeConfig m_typeConfig;

   TypeManager(TypeConfig typeConfig)
   {
      m_typeConfig = typeConfig;
   }

   public TypeConfig getTypeConfig()
   {
      return m_typeConfig;
   }
}
