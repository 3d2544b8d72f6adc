/*
 * Stand-in for the infoset writer of Oracle's XML Developer's Kit (XDK), which can't be had:
 * it takes a whole document, and close finishes its output.
 */
package oracle.xml.scalable;

import java.io.IOException;

import org.w3c.dom.Document;

public interface InfosetWriter
{
   void writeDocument(Document doc) throws IOException;

   void close() throws IOException;
}
