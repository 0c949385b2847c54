package com.ibm.pvc.webcontainer.container;

import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.filter.FilterConfig;
import com.ibm.ws.webcontainer.filter.FilterMapping;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse the web.xml file
 */
public class WebXmlParser extends DefaultHandler {

	public static final String WEBAPP_DTD_PUBLIC_ID_22 = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
	public static final String WEBAPP_DTD_RESOURCE_PATH_22 = "/javax/servlet/resources/web-app_2_2.dtd";
	public static final String WEBAPP_DTD_PUBLIC_ID_23 = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
	public static final String WEBAPP_DTD_RESOURCE_PATH_23 = "/javax/servlet/resources/web-app_2_3.dtd";
	public static final String WEBAPP_DTD_PUBLIC_ID_24 = "http://java.sun.com/xml/ns/j2ee web-app_2_4.xsd";
	public static final String WEBAPP_DTD_RESOURCE_PATH_24 = "/javax/servlet/resources/web-app_2_4.xsd";


	// current element constants
	public static final byte CURR_ELEM_WEBAPP = 0;
	public static final byte CURR_ELEM_SERVLET = 1;
	public static final byte CURR_ELEM_SERVLET_MAPPING = 2;
	public static final byte CURR_ELEM_FILTER = 3;
	public static final byte CURR_ELEM_FILTER_MAPPING = 4;
	public static final byte CURR_ELEM_SEC_CONSTRAINTS = 5;
	public static final byte CURR_ELEM_WEB_RES_COLL = 6;
	public static final byte CURR_ELEM_AUTH_CONSTRAINTS = 7;
	public static final byte CURR_ELEM_DATA_CONSTRAINTS=8; 
	public static final byte CURR_ELEM_SEC_ROLE=9; 

	/**
	 * -1 means outside web-app. Nested elements reset this to CURR_ELEM_WEBAPP on close, not to
	 * the enclosing element, so text after a nested element is read in web-app context.
	 */
	private byte currentElement = -1;

	protected SAXParser saxParser = null;
	private int versionID=-1;


	/**
	 * Construct this parser from the given factory.
	 * @param factory is a factory to create SAXparsers
	 */
	public WebXmlParser(SAXParserFactory factory) throws Exception {
		// The element names below are compared as qNames, so a prefixed web.xml would not match.
		factory.setNamespaceAware(false);
		try {
			// Parsers lacking this feature throw, and that is ignored so construction still
			// succeeds; general entities are then resolved as the parser defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		saxParser = factory.newSAXParser();
	}

	
	/**
	 * Parses the InputStream contents and populates local data.
	 * @param is provides a stream to parse
	 */
	public void parseWebXml (InputStream is) throws Exception {
		try {
			// The stream is always closed, even when parsing fails.
			saxParser.parse(is, this);
		}
		finally {
			try {
				is.close();
			} catch (IOException ioe) {
				//ignore exception we can't do anything about it.
			}
		}
	}


	/**
	 * Null outside an element; characters() drops text that arrives while it is null.
	 */
	protected StringBuffer chars = null;	// accumulation buffer

	// parsed web application configuration
	private WebAppConfiguration webxml;

	// keyed by name
	private HashMap servletInfos = new HashMap();
	private HashMap filterInfos = new HashMap();
	private ServletConfig currServletConfig;
	private ServletMapping currServletMapping;
	private FilterConfig currFilterConfig;
	private String currParamName;
	private String currParamValue;
	private String currExtension;
	private Integer currErrorCode;
	private String currExceptionType;
	private String currLocale;
	private FilterMappingData currFilterMapping;
	/**
	 * Filter mappings are held until web-app closes, so they can name filters and servlets
	 * declared later in the file.
	 */
	private List filterMappingList = new ArrayList(); 
	private SecurityConstraints currSecConstraint;
	private List secResCollection;   //WebResourceCollection stored in a list
	private WebResourceCollection currWebResColl;
	private AuthConstraint currAuth;
	private DataConstraint currDataConst;
	private List authConstraintRoleList;        //constraint roles within auth-constraint tags
	private List secRoleList;                           //global list roles that appear within security-role tags
	private List secUrlPatterns;                        //hold url-pattern within  web-resource-collection
	private List secHttpMethods;                        //hold http-methods within web-resource-collection
	private List secConstraintsList = new ArrayList();
	private LoginConfig currLoginConfig;
	private SecurityRole currSecRole;
	private String currMappedServletName;

	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {

		//add room for the characters
		chars = new StringBuffer();

		// A generated ID uses the current millisecond, so two elements started in the same
		// millisecond get the same ID.
		if (qName.equals("web-app")) {
			// create an ID when none is given
			currentElement = CURR_ELEM_WEBAPP;
			String id = attributes.getValue("id") == null ? 
					"WebApp" + System.currentTimeMillis() : 
						attributes.getValue("id");
			webxml = new WebAppConfiguration(id);
		}
		if (qName.equals("distributable")) {
			webxml.setDistributable(true);
		}
		if (qName.equals("servlet")) {
			currentElement = CURR_ELEM_SERVLET;
			// create an ID when none is given
			String id = attributes.getValue("id") == null ? 
					"Servlet" + System.currentTimeMillis() : 
						attributes.getValue("id");
			currServletConfig = new ServletConfig(id);
		}
		if (qName.equals("servlet-mapping")) {
			// The same map is handed over and keeps filling as later servlets close.
			webxml.setServletInfos(servletInfos);
			currentElement = CURR_ELEM_SERVLET_MAPPING;
			// the id of the servlet mapping is not used
			currServletMapping = new ServletMapping();
		}
		if (qName.equals("filter")) {
			currentElement = CURR_ELEM_FILTER;
			// create an ID when none is given
			String id = attributes.getValue("id") == null ? 
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id");
			currFilterConfig = new FilterConfig(id);
		}
		if (qName.equals("filter-mapping")) {
			// We have a filter mapping so now we can safely assign
			// the HashMap of filter configs 
			webxml.setFilterInfos(filterInfos);
			currentElement = CURR_ELEM_FILTER_MAPPING;
			// the id of the filter mapping is not used
			currFilterMapping = new FilterMappingData();
		}
		if (qName.equals("security-constraint")){
			currentElement = CURR_ELEM_SEC_CONSTRAINTS;
			// Fresh lists and no auth-constraint per security-constraint, so neither leaks from one
			// constraint into the next.
			secResCollection=new ArrayList();
			currAuth=null;
			currSecConstraint= new SecurityConstraints(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
		}
		if (qName.equals("web-resource-collection")){
			currentElement = CURR_ELEM_WEB_RES_COLL;
			secHttpMethods=new ArrayList();
			secUrlPatterns=new ArrayList();
			currWebResColl= new WebResourceCollection(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
		}
		if (qName.equals("auth-constraint")){
			currentElement = CURR_ELEM_AUTH_CONSTRAINTS;
			currAuth= new AuthConstraint(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
			authConstraintRoleList=new ArrayList();
		}
		if (qName.equals("user-data-constraint")){
			currentElement = CURR_ELEM_DATA_CONSTRAINTS;
			currDataConst=new DataConstraint(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
		}
		// Does not change currentElement; its children are routed by tag name alone.
		if (qName.equals("login-config")){
			// no current element is set for login-config
			currLoginConfig= new LoginConfig(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
		}
		if (qName.equals("security-role")){
			currentElement = CURR_ELEM_SEC_ROLE;
			// The list is made at the first security-role and keeps every role to web-app close.
			if (secRoleList == null)
				secRoleList=new ArrayList();
			currSecRole=new SecurityRole(attributes.getValue("id") == null ? 
					// create an ID when none is given
					"Filter" + System.currentTimeMillis() : 
						attributes.getValue("id"));
		}
	}

	/**
	 * SAX may split one text node over several calls, so text is appended, not replaced.
	 */
	public void characters (char[] ch, int start, int length) throws SAXException {
		for (int x = 0; x < length; x++) {
			if (chars != null) 
				chars.append(ch[start+x]); 
		}
	}
	public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {

		if (qName.equals("display-name")) {
			switch (currentElement) {
			case CURR_ELEM_WEBAPP:
				webxml.setDisplayName(chars.toString().trim());
				break;
			case CURR_ELEM_SERVLET:
				currServletConfig.setDisplayName(chars.toString().trim());
				break;
			// The filter tag does NOT have nested display-name values
			}
		}
		else if (qName.equals("description")) {
			switch (currentElement) {
			case CURR_ELEM_WEBAPP:
				webxml.setDescription(chars.toString().trim());
				break;
			case CURR_ELEM_SERVLET:
				currServletConfig.setDescription(chars.toString().trim());
				break;
			// The filter tag does NOT have nested description values
				case CURR_ELEM_WEB_RES_COLL:
					currWebResColl.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_DATA_CONSTRAINTS:
					currDataConst.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_SEC_ROLE:
					currSecRole.setDescription(chars.toString().trim());
					break;
			}
		}
		else if (qName.equals("servlet-name")) {
			switch (currentElement) {
			case CURR_ELEM_SERVLET:
				currServletConfig.setServletName(chars.toString().trim());
				break;
			case CURR_ELEM_SERVLET_MAPPING:
				// We need to reference the servlet config by name and apply it to the servletMapping
				String servletId = chars.toString().trim();
				// get the servlet config for this mapping from
				// the servlet configs by this name
				
				ServletConfig sc = (ServletConfig) servletInfos.get(servletId);
				currServletMapping.setServletConfig(sc);
				// sc is null for a servlet declared later in the file, so the mapping keeps the name itself
				currMappedServletName = servletId;
				break;
			// mapping filters to servlets
			case CURR_ELEM_FILTER_MAPPING:
				// A mapping holds one servlet-name and one url-pattern; a later one replaces the
				// earlier.
				currFilterMapping.servletName = chars.toString().trim();
				break;
			}
		}
		else if (qName.equals("filter-name")) {
			switch (currentElement) {
			case CURR_ELEM_FILTER:

				currFilterConfig.setName(chars.toString().trim());
				break;
			case CURR_ELEM_FILTER_MAPPING:
				currFilterMapping.filterName = chars.toString().trim();
				break;
			}
		}
		else if (qName.equals("filter-class")) {

			// Applies to currFilterConfig whatever the current element is; outside a filter it is
			// null.
			currFilterConfig.setFilterClassName(chars.toString().trim());
		}
		else if (qName.equals("url-pattern")) {
			if (currentElement==CURR_ELEM_SERVLET_MAPPING)
				currServletMapping.setUrlPattern(chars.toString().trim());
			else if (currentElement==CURR_ELEM_FILTER_MAPPING)
				currFilterMapping.uriPattern = chars.toString().trim();
			else if (currentElement==CURR_ELEM_WEB_RES_COLL)
				secUrlPatterns.add(chars.toString().trim());  //add this url-pattern to the list for this web-resource-collection
		}
		else if (qName.equals("dispatcher")) {
			String dispatcher = chars.toString().trim();
			// Each mode has a fixed slot; unset slots stay 0. REQUEST also writes 0, so from the
			// array alone an explicit REQUEST looks the same as none.
			if (dispatcher.equals("FORWARD"))
				currFilterMapping.dispatchMode[0] = 1;
			else if (dispatcher.equals("INCLUDE"))
				currFilterMapping.dispatchMode[1] = 2;
			else if (dispatcher.equals("REQUEST"))
				currFilterMapping.dispatchMode[2] = 0;
			else if (dispatcher.equals("ERROR"))
				currFilterMapping.dispatchMode[3] = 3;
		}
		else if (qName.equals("servlet-class")) {
			currServletConfig.setClassName(chars.toString().trim());
		}
		else if ( qName.equals("servlet") ) {
			// store the servlet information based on servlet name
			servletInfos.put(currServletConfig.getServletName(), currServletConfig);	
			//make sure we don't have any lingering references around.
			currServletConfig = null;
			currentElement = CURR_ELEM_WEBAPP;
		}
		else if (qName.equals("servlet-mapping")) {
			// Now that we have a complete servlet mapping, we
			// can store it using the servlet name as the key
			webxml.addServletMapping(currMappedServletName, currServletMapping.getUrlPattern());
			// make sure we don't have any lingering data.
			currServletMapping = null;
			currentElement = CURR_ELEM_WEBAPP;
		}
		else if (qName.equals("filter")) {
			filterInfos.put(currFilterConfig.getName(), currFilterConfig);	
			currFilterConfig = null;
			currentElement = CURR_ELEM_WEBAPP;
		}
		else if (qName.equals("filter-mapping")) {
			// save up these objects till we get servlets/filters defined.
			filterMappingList.add(currFilterMapping);
			currFilterMapping = null;
			currentElement = CURR_ELEM_WEBAPP;
		}
		else if (qName.equals("session-timeout")) {
			// Whitespace-only text, as in a pretty-printed empty element, sets nothing.
			if (chars.toString().trim().length() != 0) {
				webxml.setSessionTimeout(Integer.parseInt(chars.toString().trim()));
			}
		}
		else if (qName.equals("web-app")) {
			// We can assume here that we have finished the parse,
			// now assign servlets and filters to the filter mappings.
			Iterator iterator = filterMappingList.iterator();
			while (iterator.hasNext()) {
				FilterMappingData fmd = (FilterMappingData) iterator.next();
				// A name with no matching filter or servlet gives null here; filter-mappings using
				// url-pattern have no servlet name, so sc is null.
				FilterConfig fc = (FilterConfig)filterInfos.get(fmd.filterName);
				ServletConfig sc = (ServletConfig)servletInfos.get(fmd.servletName);				
				FilterMapping filterMapping = new FilterMapping(fmd.uriPattern, fc, sc);
				filterMapping.setDispatchMode(fmd.dispatchMode);
				webxml.getFilterMappings().add(filterMapping);
			}
			// Cleared so a parser reused for another file does not resubmit these mappings.
			filterMappingList.clear();
			currentElement = -1;

			try {
				// setSecurityConstraint can throw checked exceptions, which SAX callbacks cannot
				// declare, so they are wrapped.
				webxml.setSecurityConstraint(secConstraintsList);  // add all Security constraints to webappconfig
			} catch (Exception e) {
				throw new SAXException(e); //Exception can only be thrown from here, but must be caught in an SAXException
			}
			// Null when no security-role was seen; likewise the login config.
			webxml.setSecurityRoles(secRoleList);        // add all the security roles to webappconfig
			webxml.setLoginConfig(currLoginConfig);      // Set the login-config for webappconfig corresponding to this web.xml (WebAppConfiguration object)
		}
		else if (qName.equals("listener-class")) {
			webxml.addListener(chars.toString().trim());
		}
		else if (qName.equals("init-param")) {
			switch (currentElement) {
			case CURR_ELEM_SERVLET:
				// Name and value are collected by param-name and param-value and used here when
				// init-param closes.
				currServletConfig.addInitParameter(currParamName, currParamValue);
				break;
				// filter initialization parameters
			case CURR_ELEM_FILTER:
				currFilterConfig.addInitParameter(currParamName, currParamValue);
				break;
			}
			// Cleared so a missing param-name or param-value in the next param gives null, not a
			// stale value.
			currParamName = null;
			currParamValue = null;
		}
		else if (qName.equals("load-on-startup")) {
			if (chars.toString().trim().length() != 0) {
				// A non-numeric value throws NumberFormatException out of the parse.
				currServletConfig.setStartUpWeight(new Integer(chars.toString().trim()));
			}
		}
		// context-param support
		else if (qName.equals("context-param")) { 
			webxml.getContextParams().put(currParamName, currParamValue);
			currParamName = null;
			currParamValue = null;
		}
		else if (qName.equals("param-name")) {
			currParamName = chars.toString().trim(); 
		}
		else if (qName.equals("param-value")) {
			currParamValue = chars.toString().trim();
		}
		else if (qName.equals("extension")) {
			currExtension = chars.toString().trim();
		}
		else if (qName.equals("mime-type")) {
			webxml.getMimeMappings().put(currExtension,chars.toString().trim());
			currExtension = null;			
		}
		else if (qName.equals("welcome-file")) {
			webxml.getWelcomeFileList().add(chars.toString().trim());		
		}
		else if (qName.equals("error-code")) {
			currErrorCode = new Integer(chars.toString().trim());	
		}
		else if (qName.equals("exception-type")){
			currExceptionType = chars.toString().trim();
		}
		else if (qName.equals("location")) {
			// see if we are nested in either an error-code tag or exception-type
			if (currErrorCode != null) {
				webxml.addCodeErrorPage(currErrorCode, chars.toString().trim());
			}
			else if (currExceptionType != null)
				webxml.addExceptionErrorPage(currExceptionType, chars.toString().trim());
			
			currErrorCode = null;
			currExceptionType = null;
		}
		else if (qName.equals("locale")) {
			currLocale = chars.toString().trim();
		}
		else if (qName.equals("encoding")) {
			webxml.addLocaleEncodingMap(currLocale, chars.toString().trim());
			currLocale = null;
		}
		else if (qName.equals("transport-guarantee")) {
			currDataConst.setTransportGuarantee(chars.toString().trim());
		}
		else if (qName.equals("role-name")){
			if (currentElement==CURR_ELEM_AUTH_CONSTRAINTS)
				authConstraintRoleList.add(chars.toString().trim());   //add to list of roles for this auth-constraint
			else if (currentElement==CURR_ELEM_SEC_ROLE)
				currSecRole.setRoleName(chars.toString().trim());   //element was security-role , set role-name not roleNames list
		}
		else if (qName.equals("web-resource-name")){
			currWebResColl.setResourceName(chars.toString().trim());
		}
		else if (qName.equals("url-pattern")){
			secUrlPatterns.add(chars.toString().trim());         //Set url-pattern for current web-resource-collection
		}
		else if (qName.equals("http-method")){
			secHttpMethods.add(chars.toString().trim());         //Set Http-method for current-web-resource-collection
		}
		else if (qName.equals("web-resource-collection")){
			currWebResColl.setHttpMethods(secHttpMethods);
			currWebResColl.setUrlPatterns(secUrlPatterns);
			secResCollection.add(currWebResColl);                 //add to list of web-resource-collections belonging to this security-constraint
		}
		else if (qName.equals("security-constraint")){
			try {
				currSecConstraint.setResourceCollection(secResCollection);
				// null when this constraint has no auth-constraint: no login is needed
				currSecConstraint.setAuthConstraint(currAuth);
				secConstraintsList.add(currSecConstraint);          //add to the list of security constraints containing all the constraints for this webxml
			} catch (Exception e) {
				throw new SAXException(e); //Exception can only be thrown from here, but must be caught more generally in an SAXException
			}
		}
		else if (qName.equals("auth-method")){
			currLoginConfig.setAuthMethod(chars.toString().trim());      //Set auth-method to current login-config
		}
		else if (qName.equals("realm-name")){
			currLoginConfig.setRealmName(chars.toString().trim());       //Set realm-name to current login-config
		}
		else if (qName.equals("user-data-constraint")){
			// currDataConst likewise carries over; only constraints that contain the element get
			// it set here.
			currSecConstraint.setDataConstraint(currDataConst);          //set user-data-constraints for current security-constraint
		}
		else if (qName.equals("form-login-page")){
			currLoginConfig.setFormLoginPage(chars.toString().trim());       //Set form-login-page to current login-config
		}
		else if (qName.equals("form-error-page")){
			currLoginConfig.setFormErrorPage(chars.toString().trim());       //Set form-error-page to current login-config
		}
		else if (qName.equals("auth-constraint")){
			currAuth.setRoleNames(authConstraintRoleList);               //set role names for current auth-constraint
		}
		else if (qName.equals("security-role")){
			secRoleList.add(currSecRole);                  //add this security-role to list of current roles for current webxml
		}
		// Closing text is consumed; text after this end tag starts no buffer until the next start
		// tag.
		chars = null;
	}


	/**
	 * Defines where the DTD can be found.
	 */
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException {
		InputSource is = null;

		String dtdResource = null; 
		if (WEBAPP_DTD_PUBLIC_ID_22.equals(publicID)) {
			dtdResource = WEBAPP_DTD_RESOURCE_PATH_22; 
		} else if (WEBAPP_DTD_PUBLIC_ID_23.equals(publicID)) {
			dtdResource = WEBAPP_DTD_RESOURCE_PATH_23; 
			// Only 2.3 and 2.4 set versionID; a 2.2 document leaves it at -1.
			versionID=23;
		} else if (WEBAPP_DTD_PUBLIC_ID_24.equals(publicID)) {
			versionID=24;
			dtdResource = WEBAPP_DTD_RESOURCE_PATH_24; 
		}

		// Unknown public IDs return null so the parser falls back to its default resolution.
		if (dtdResource != null ) {
			InputStream dtd = getClass().getResourceAsStream(dtdResource);
			if (dtd == null) {
				// A known DTD missing from the classpath fails the parse rather than fetching it
				// remotely.
				throw new SAXException("jsp error internal dtd not found");
			}
			is = new InputSource(dtd);
		}
		return is;
	}
	
	/**
	 * @return WebApp object
	 */
	public WebAppConfiguration getWebAppConfig() {
		return webxml;
	}

	
	/**
	 * -1 unless resolveEntity matched the 2.3 or 2.4 identifier, so a document with no such
	 * reference reports -1.
	 */
	public int getVersionID(){
		return versionID;
	}

	// helper class used to store up data in the parser. 
	public class FilterMappingData {
		String uriPattern = null;
		String filterName = null;
		String servletName = null;
		/**
		 * Slots: FORWARD, INCLUDE, REQUEST, ERROR; values are those written by the dispatcher
		 * branch.
		 */
		int[] dispatchMode = new int[4];
	}
}
