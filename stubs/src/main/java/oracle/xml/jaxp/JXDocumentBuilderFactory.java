/*
 * Stand-in for the DOM builder factory of Oracle's XML Developer's Kit (XDK), which can't be had:
 * Xerces' factory, whose builders create oracle.xml.parser.v2.XMLDocument documents.
 */
package oracle.xml.jaxp;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps each Xerces builder so that newDocument creates an XMLDocument, while parse, the settings
 * queries, resolvers, error handlers and the DOM implementation all go to the wrapped builder, so
 * parsed documents come from Xerces.
 */
public class JXDocumentBuilderFactory extends DocumentBuilderFactoryImpl
{
   public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
   {
      final DocumentBuilder parser = super.newDocumentBuilder();
      return new DocumentBuilder()
      {
         public Document newDocument()
         {
            return new XMLDocument();
         }

         public Document parse(InputSource is) throws SAXException, IOException
         {
            return parser.parse(is);
         }

         public boolean isNamespaceAware()
         {
            return parser.isNamespaceAware();
         }

         public boolean isValidating()
         {
            return parser.isValidating();
         }

         public void setEntityResolver(EntityResolver er)
         {
            parser.setEntityResolver(er);
         }

         public void setErrorHandler(ErrorHandler eh)
         {
            parser.setErrorHandler(eh);
         }

         public DOMImplementation getDOMImplementation()
         {
            return parser.getDOMImplementation();
         }
      };
   }
}
