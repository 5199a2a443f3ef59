/*
 * Stand-in for the device's default SAX parser factory. On Android, SAXParserFactory.newInstance()
 * gives parsers that process namespaces, so handlers get local names ("item", "duration"); the
 * JVM's default does not, and gives empty local names. The tests and the start example select
 * this factory with -Djavax.xml.parsers.SAXParserFactory so the app parses feeds as on a device.
 */
package hoststandin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jvmFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		jvmFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvmFactory.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		jvmFactory.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return jvmFactory.isNamespaceAware();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvmFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvmFactory.getFeature(name);
	}
}
