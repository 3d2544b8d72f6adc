/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the installed components' configurations; the stand-in has none.
 */
package oracle.mds.config;

import java.util.ArrayList;
import java.util.List;

public class MDSComponentConfig
{
   public static List<MDSComponentConfig> getMDSComponentConfigList()
   {
      return new ArrayList<MDSComponentConfig>();
   }
}
