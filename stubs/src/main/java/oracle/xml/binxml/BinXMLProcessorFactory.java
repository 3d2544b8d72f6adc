/*
 * Stand-in for the binary XML processor factory of Oracle's XML Developer's Kit (XDK), which can't be had.
 */
package oracle.xml.binxml;

public class BinXMLProcessorFactory
{
   public static BinXMLProcessor createProcessor()
   {
      return new BinXMLProcessorImpl();
   }
}
