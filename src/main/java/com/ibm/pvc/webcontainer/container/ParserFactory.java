package com.ibm.pvc.webcontainer.container;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a factory class to parser. It will get the context classloader set with the webcontainer class loader before asking the factory 
 * for a new instance.
 */
public class ParserFactory {

	/*
	 * Gets a new SAXParser instance from the given factory.
	 */
	synchronized public static SAXParser newSAXParser(boolean namespaceAware, boolean validating, SAXParserFactory saxFactory)
			throws ParserConfigurationException, SAXException {
		Thread currentThread  = Thread.currentThread();
		// Get the current context classloader.
		ClassLoader classloaderOld = currentThread.getContextClassLoader();
		// Now fetch the parser with the classloader of this package.
		currentThread.setContextClassLoader(ParserFactory.class.getClassLoader());
		try{
			saxFactory.setNamespaceAware(namespaceAware);
			saxFactory.setValidating(validating);
			return saxFactory.newSAXParser();
		}finally{
			// Reset the original context classloader
			currentThread.setContextClassLoader(classloaderOld);
		}
	}




	/**
	 * Parses with this package's loader as context loader, restoring the caller's loader even when
	 * parsing throws. Unlike newSAXParser this is not synchronized.
	 */
	public static void parseDocument(SAXParser saxParser, InputStream inputStream, DefaultHandler dh) throws IOException, SAXException{
		Thread currentThread  = Thread.currentThread();
		// Get the current context classloader.
		ClassLoader classloaderOld = currentThread.getContextClassLoader();
		// Now parse the document with the classloader of this package.
		currentThread.setContextClassLoader(ParserFactory.class.getClassLoader());
		// The stream is not closed here; the caller owns it.
		try{
			saxParser.parse(inputStream, dh);
		}finally{
			// Reset the original context classloader
			currentThread.setContextClassLoader(classloaderOld);
		}
	}

}
