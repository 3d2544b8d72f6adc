/*
 * Stand-in for the binary XML (CSX) encoder of Oracle's XML Developer's Kit (XDK), which can't be had.
 * Its infoset writer writes a document's elements, attributes and text as a compact token stream:
 * a token byte (ELEMENT, ATTRIBUTE, TEXT, END) followed by the name, value or text in UTF.
 */
package oracle.xml.binxml;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xml.scalable.InfosetWriter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BinXMLEncoder
{
   private static final int ELEMENT = 1;
   private static final int ATTRIBUTE = 2;
   private static final int TEXT = 3;
   private static final int END = 4;

   private final DataOutputStream m_out;
   private final boolean m_debugMode;

   BinXMLEncoder(OutputStream out, boolean debugMode)
   {
      m_out = new DataOutputStream(out);
      m_debugMode = debugMode;
   }

   /** The stand-in's token stream has no options to set. */
   public void setProperty(int property, boolean value)
   {
   }

   public InfosetWriter createInfosetWriter()
   {
      return new InfosetWriter()
      {
         public void writeDocument(Document doc) throws IOException
         {
            writeNode(doc.getDocumentElement());
         }

         public void close() throws IOException
         {
            m_out.flush();
         }
      };
   }

   private void writeNode(Node node) throws IOException
   {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
         writeToken(ELEMENT, node.getNodeName());
         NamedNodeMap attributes = node.getAttributes();
         for (int i = 0; i < attributes.getLength(); i++)
         {
            writeToken(ATTRIBUTE, attributes.item(i).getNodeName());
            m_out.writeUTF(attributes.item(i).getNodeValue());
         }
         for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            writeNode(child);
         writeToken(END, null);
      }
      else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
         writeToken(TEXT, node.getNodeValue());
   }

   private void writeToken(int token, String text) throws IOException
   {
      if (m_debugMode)
         System.out.println("BinXMLEncoder: " + token + " " + text);
      m_out.writeByte(token);
      if (text != null)
         m_out.writeUTF(text);
   }
}
