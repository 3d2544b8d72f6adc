package oracle.ias.mrua.plugin.pc;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Migrates message payload data from C-XML format (a java serialized
 * oracle.xml.parser.v2.XMLDocument) to the CSX binary XML format. <br>
 * 
 * 1. Read the C-XML document from the serialized payload bytes <br>
 * 2. Convert the document into CSX using the oracle.xml.binxml APIs and
 * return the CSX byte stream. <br>
 */

public class XMLDataFormatter {
	/**
	 * Debug mode passed to the binary XML processor. <br>
	 * BINARY_XML_PROCESSOR_DEBUG_MODE- default - false
	 */
	public static boolean BINARY_XML_PROCESSOR_DEBUG_MODE = false;

	
	/**
	 * Converts the java byte array containing a C-XML format (java serialized
	 * Document) document into a binary format (CSX) document.
	 * 
	 * @param domdata
	 *            containing serialized DOM doc (contains JAVA serialized DOM doc - not bin xml). <br>
	 * 
	 * @return the CSX binary XML bytes, or the input itself when it is empty
	 */
	public static byte[] migrateFromCXMLToCSX(byte[] domdata) throws Exception {

		// STEP 1 - set up streams and convert the serialized bytes into C-XML doc

		// XMLDocument.readExternal(ObjectInputStream) expects the raw binary
		// serialized object, so read it through an ObjectInputStream.

		if (domdata.length == 0)
			return(domdata);
		java.io.ByteArrayInputStream byteIn = new java.io.ByteArrayInputStream(
				domdata, 0, domdata.length);
		// The ObjectInputStream constructor reads the serialization header at once. Bytes that are
		// not Java-serialized fail here.
		java.io.ObjectInputStream objIn = new java.io.ObjectInputStream(byteIn);

		// create an empty document and fill it from the serialized data
		XMLDocument doc = (XMLDocument) getDocumentBuilder().newDocument();

		// The cast above depends on getDocumentBuilder using the JX factory, so newDocument yields
		// an XMLDocument that readExternal can fill.
		doc.readExternal(objIn);
		objIn.close();

		// STEP 2 - Convert the DOM doc into a binary XML stream using an
		// infoset writer

		java.io.ByteArrayOutputStream outBinData = new java.io.ByteArrayOutputStream();

		// The static debug flag is read on every call, so changing it affects later conversions.
		oracle.xml.binxml.BinXMLProcessor bp = oracle.xml.binxml.BinXMLProcessorFactory
				.createProcessor();
		((oracle.xml.binxml.BinXMLProcessorImpl) bp)
				.setDebugMode(BINARY_XML_PROCESSOR_DEBUG_MODE);

		// Get new BIN xml stream for saving the doc

		oracle.xml.binxml.BinXMLStream binXMLOutputStream = bp
				.createBinXMLStream(outBinData);
		oracle.xml.binxml.BinXMLEncoder encoder = binXMLOutputStream
				.getEncoder();
		encoder
				.setProperty(
						1,
						false);
		encoder
				.setProperty(
						4,
						true);

		oracle.xml.scalable.InfosetWriter saveWriter = encoder
				.createInfosetWriter();
		doc.save(saveWriter);
		// The writer is closed before the bytes are read, so the returned array is taken only
		// after encoding has finished.
		saveWriter.close();

		return(outBinData.toByteArray());

	}

	/**
	 * A new namespace-aware factory is built on every call. Nothing is cached between conversions.
	 */
	private static DocumentBuilder getDocumentBuilder() throws Exception {
		DocumentBuilderFactory dbf = new JXDocumentBuilderFactory();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return(db);
	}
}
