/*
 * Stand-in for the binary XML processor of Oracle's XML Developer's Kit (XDK), which can't be had:
 * its streams encode to the given output; in debug mode the encoder prints each token.
 */
package oracle.xml.binxml;

import java.io.OutputStream;

public class BinXMLProcessorImpl implements BinXMLProcessor
{
   private boolean m_debugMode = false;

   public void setDebugMode(boolean debugMode)
   {
      m_debugMode = debugMode;
   }

   public BinXMLStream createBinXMLStream(OutputStream out)
   {
      return new BinXMLStream(new BinXMLEncoder(out, m_debugMode));
   }
}
