/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the customization configuration (the plug-in passes no mappings).
 */
package oracle.mds.config;

public class CustConfig
{
   public CustConfig(CustClassListMapping[] mappings)
   {
   }
}
