/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the type configuration (the plug-in passes no type definitions).
 */
package oracle.mds.config;

public class TypeConfig
{
   public TypeConfig(java.net.URL[] typeDefinitions)
   {
   }
}
