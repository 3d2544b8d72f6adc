/*
 * Stand-in for the binary XML stream of Oracle's XML Developer's Kit (XDK), which can't be had.
 */
package oracle.xml.binxml;

public class BinXMLStream
{
   private final BinXMLEncoder m_encoder;

   BinXMLStream(BinXMLEncoder encoder)
   {
      m_encoder = encoder;
   }

   public BinXMLEncoder getEncoder()
   {
      return m_encoder;
   }
}
