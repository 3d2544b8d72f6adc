/*
 * Stand-in for the Oracle Diagnostic Logging levels of Oracle's upgrade assistant (MRUA),
 * which can't be had: the levels that the plug-ins log at, as java.util.logging levels.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level
{
   public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
   public static final ODLLevel INFO = new ODLLevel("INFO", 800);
   public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
   public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);

   protected ODLLevel(String name, int value)
   {
      super(name, value);
   }
}
