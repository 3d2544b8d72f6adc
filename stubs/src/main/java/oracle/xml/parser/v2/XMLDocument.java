/*
 * Stand-in for the DOM document of Oracle's XML Developer's Kit (XDK), which can't be had: a Xerces
 * document. Its serialized C-XML form is, here, an object stream holding the document's XML text
 * written with writeUTF; readExternal fills the document from it.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.scalable.InfosetWriter;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLDocument extends DocumentImpl
{
   public void readExternal(ObjectInput in) throws IOException
   {
      DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
      factory.setNamespaceAware(true);
      try
      {
         Document parsed = factory.newDocumentBuilder().parse(new InputSource(new StringReader(in.readUTF())));
         appendChild(importNode(parsed.getDocumentElement(), true));
      }
      catch (ParserConfigurationException | SAXException e)
      {
         throw new IOException("not a serialized XMLDocument: " + e.getMessage(), e);
      }
   }

   public void save(InfosetWriter writer) throws IOException
   {
      writer.writeDocument(this);
   }
}
