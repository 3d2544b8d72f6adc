/*
 * Stand-in for the binary XML processor of Oracle's XML Developer's Kit (XDK), which can't be had.
 */
package oracle.xml.binxml;

import java.io.OutputStream;

public interface BinXMLProcessor
{
   BinXMLStream createBinXMLStream(OutputStream out);
}
