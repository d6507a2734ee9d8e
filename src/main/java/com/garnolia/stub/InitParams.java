package com.garnolia.stub;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Responsible for fetching and examining system initialization data from
 * an xml file in an HTTP server.  This module understands the format of
 * the file and extracts arguments as required.
 * <p>
 * The application should make the class available on a global basis so it
 * can be accessed by other activities that may be run.
 * 
 * <p>
 * The intent is that the class is constructed and then the user calls the
 * appropriate methods in the following order:
 * <ul> 
 * <li>getServerParams supplied with the HTTP client
 * <li>dumpParams to print the raw file to standard output
 * <li>parseParams - to fill in the members in the object
 * <li>the structured data can be accessed.
 * </ul>
 */
public class InitParams {

    /**
     * One parsed SW_Version entry. Version numbers of -1 and a null releaseDate mean the file did
     * not give them. The copy made by clone() is shallow, so a clone shares its Date object with
     * the source.
     */
    public class SW_Version implements Cloneable {
        String name = "";
        int versionMajor = -1;
        int versionMinor = -1;
        Date releaseDate = null;
        public String description = "";
        
        /**
         * Set true only by parseSW_Version when a tag of the matching type is stored. It is reset
         * to false at the start of every parse.
         */
        public boolean found = false; // is this one defined
        
        public SW_Version clone() {
            // Logs the failure and returns null if super.clone() throws.
            SW_Version c = null;
            
            try {
                c = (SW_Version)super.clone();
            } catch (Exception e) {
                Log.e(TAG, "SW_Version:clone failed");
            }
            return c;            
        }
    }

   
    private Document	mDOM;
    private BufferedHttpEntity mEntity = null;
    private HttpResponse mServerResponse;
    bbApplication mApp; // application reference
    
    /**
     * Each parse replaces these references with new copies. Code that kept an older reference
     * keeps the older values.
     */
    public SW_Version mSW_Version_Min = new SW_Version();
    public SW_Version mSW_Version_Latest = new SW_Version();
    public SW_Version mSW_Version_Coming = new SW_Version();
		
    private String TAG = getClass().getSimpleName();

    /** 
     * constructor. Requires application in order to address resources. 
     * @param inApp - application reference
     */
    public InitParams(bbApplication inApp) {
        mApp = inApp;
    }
    
    /**
     * Fetch the system configuration file from the configuration server.
     * <p>
     * @param inClient the httpClient for issuing the request to the server.
     * @throws Exception if the file cannot be fetched.
     */
    public void getServerParams(HttpClient inClient) throws Exception {
        Log.v(TAG, "getServerParams, called");
        try {
            HttpGet lRequest = new HttpGet();
            
            // A non-empty complete_url is used as it stands. Otherwise the path is built from
            // config_host and the device build fields. For example, config_host "h" with brand
            // "B", manufacturer "M" and model "X1" gives "h/B/M/X1/updatecfg.xml".
            String url = mApp.getResources().getString(R.string.complete_url);
            if (url.equals("")) {
                url = mApp.getResources().getString(R.string.config_host) + "/" +
                      Uri.encode(Build.BRAND) + "/" + Uri.encode(Build.MANUFACTURER) + "/" + Uri.encode(Build.MODEL) + "/updatecfg.xml";
            }
            // The whole URL is lowercased, so the example above requests "h/b/m/x1/updatecfg.xml".
            // Server paths must therefore be lower case.
            url = url.toLowerCase();
           Log.v(TAG,  "Download url [" + url + "]");
          
           lRequest.setURI(new URI(url));
           mServerResponse = inClient.execute(lRequest);
           // Buffering the body in memory makes it readable more than once. dumpParams, writeFile
           // and parseParams each read it separately.
           mEntity = new BufferedHttpEntity(mServerResponse.getEntity());
        
        } catch (Exception e) {
            Log.e(TAG, "Error fetching config file");
            // The underlying cause is not kept. Callers see only this generic message.
            throw new Exception("Error fetching config file");
        }

    }
	
	
   /**
     * Parse the fetched file into the version members.
     * <p>
     * Parses the downloaded data expecting it to be a valid XML document and
     * then extracts the SW_Version tags.
     * <p>
     * Will log each value it finds.  If the values are invalid results are
     * unpredictable.
     * @throws Exception indicating problems parsing the structure 
     */
    public void parseParams() throws Exception {

        // getServerParams must have succeeded first, because mEntity is null until it does.
        Log.v(TAG, "parseParams(), called");
        
    	// read and parse XML file
        DocumentBuilderFactory lDomf = DocumentBuilderFactory.newInstance();
        // If the parser does not know this feature, entity references are left unexpanded instead,
        // and DOCTYPE declarations are still accepted.
        try {
            // refuse DOCTYPE declarations so external entities cannot be loaded
            lDomf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            lDomf.setExpandEntityReferences(false);
        }
        Log.v(TAG, "parseParams(), before newDocumentBuilder");
        DocumentBuilder lDomb = lDomf.newDocumentBuilder();
        
        // Each call returns a new stream over the buffered bytes, so an earlier dumpParams does
        // not use up the content.
        InputStream in = mEntity.getContent();        
        Log.v(TAG, "parseParams(), before builder.parse");
        mDOM = lDomb.parse(in);
        Log.v(TAG, "parseParams(), after builder.parse");
        parseSW_Version();

    }
	
    /**
     * Parse the results from an input stream into the version members.
     * <p>
     * @param inStream the stream with the XML that will be moved to the structures
     * @throws Exception errors while scanning the stream or parsing.
     */
     public void parseParams(InputStream inStream) throws Exception {
        // Same parsing as parseParams(), but reading from a stream the caller supplies. This
        // method does not close that stream.
        Log.v(TAG, "parseParams(stream), called");

        DocumentBuilderFactory lDomf;
        DocumentBuilder lDomb;
        // read and parse XML file
        lDomf = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so external entities cannot be loaded
            lDomf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            lDomf.setExpandEntityReferences(false);
        }
        lDomb = lDomf.newDocumentBuilder();
        mDOM = lDomb.parse(inStream);
        
        parseSW_Version();
    }
        
        
	/**
	 * Fills the three version members from SW_Version tags. A tag needs a 'type' of min, latest or
	 * coming in any case; other tags are skipped. A later tag of the same type overwrites an
	 * earlier one.
	 */
	private void parseSW_Version() throws Exception {
		
		NodeList availTags;
	 	// Each tag gets a new holder, so a child element missing from a tag keeps its default.
	 	SW_Version version;
	 	
	 	// mark all initially false
	 	mSW_Version_Min.found = mSW_Version_Latest.found = mSW_Version_Coming.found = false;
	
        Log.v(TAG, "parseSW_Version, called");

        try { 
        	// find the SW_Version tags in the document
        	availTags =  mDOM.getDocumentElement().getElementsByTagName("SW_Version");
        	
        	// The outer catch reports this, like any other failure here, as "Parsing error".
        	if (availTags.getLength() == 0) {
                Log.e(TAG, "No software version information in file");
                throw new Exception("No software version information in file");        		
        	}

        	for (int swIdx = 0; swIdx < availTags.getLength(); ++swIdx) {
        		version = new SW_Version();
    	        Node attNode;
    	        NodeList attChildren;
    	        Node attChild;
    	        Text attVal;

    	        // the 'type' attribute is required
        		if (!availTags.item(swIdx).hasAttributes()) {
        			Log.d(TAG, "parseSW_Version: SW_Version tag has no attributes. 'type' is required. Ignoring tag.");
        			continue;
        		}
    			attNode = availTags.item(swIdx).getAttributes().getNamedItem("type");
    			if (attNode == null) {
        			Log.d(TAG, "parseSW_Version: SW_Version tag is missing required 'type' attribute.  Ignoring tag.");
    				continue;
    			}
       			
                // walk to the tag processing
			    attChildren = availTags.item(swIdx).getChildNodes();
    	        for (int tagIdx=0; tagIdx < attChildren.getLength(); ++tagIdx) {
					attChild = attChildren.item(tagIdx);
					// Whitespace text between elements has no first child, so attVal is null. Its
					// node name "#text" matches no branch, so it is never used. An empty element,
					// or one whose first child is not text, ends the parse with "Parsing error".
					attVal = (Text) attChild.getFirstChild();  // only one level of data expected
					if (attChild.getNodeName().equalsIgnoreCase("name")) {
						if (Node.TEXT_NODE == attVal.getNodeType()) {
							version.name = attVal.getNodeValue().trim();
						}
						else version.name = "";
   						Log.v(TAG, "parseSW_Version, found name [" + version.name + "]");
					} else if (attChild.getNodeName().equalsIgnoreCase("version_major")) {
						if (Node.TEXT_NODE == attVal.getNodeType()) {
								// The number text is not trimmed, so surrounding whitespace throws
								// NumberFormatException.
								version.versionMajor = Integer.parseInt(attVal.getNodeValue());
						}
						else version.versionMajor = -1;
					} else if ( attChild.getNodeName().equalsIgnoreCase("version_minor")) {
						if (Node.TEXT_NODE == attVal.getNodeType()) {
								version.versionMinor = Integer.parseInt(attVal.getNodeValue());
						}
						else
							version.versionMinor = -1;
					} else if ( attChild.getNodeName().equalsIgnoreCase("releaseDate")) {
						if (Node.TEXT_NODE == attVal.getNodeType()) {
				            // Month/day/year in the default time zone, giving local midnight of
				            // that day.
				            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
							version.releaseDate = df.parse(attVal.getNodeValue());
						} else 
							version.releaseDate = null;
					} else if ( attChild.getNodeName().equalsIgnoreCase("description")) {
						if (Node.TEXT_NODE == attVal.getNodeType()) {
							// literal "\n" sequences in the text become line breaks
							version.description = attVal.getNodeValue().trim().replaceAll("\\\\n","\n");
								
						}
						else version.description = "";
					} 
    	        } // for tag loop
    	        // add the received item to the correct list
    	        if (attNode.getNodeValue().equalsIgnoreCase("min")) {
    	        	// The member takes a copy of this tag's holder.
    	        	this.mSW_Version_Min = version.clone();
    	        	mSW_Version_Min.found = true;
				} else if (attNode.getNodeValue().equalsIgnoreCase("latest")) {
    	        	this.mSW_Version_Latest = version.clone();
    	        	mSW_Version_Latest.found = true;
				} else if (attNode.getNodeValue().equalsIgnoreCase("coming")) { 
    	        	this.mSW_Version_Coming = version.clone();
    	        	mSW_Version_Coming.found = true;
    			} else {
        			Log.d(TAG, "parseSW_Version: unrecognized value for 'type' attribute.  Ignoring tag.");
    	        	continue;
    			}
        	}
        	
         } catch (Exception e) {
            // Members already stored by earlier tags stay in place with found set true.
            Log.e(TAG, "parseSW_Version: parsing error");
            throw new Exception("Parsing error");
        }

        // Logging only. Failures here do not affect the parsed result.
        try {
            Log.v(TAG, "parseSW_Version: mSW_Version_Min.name [" +
        	        	mSW_Version_Min.name +  "]");
            Log.v(TAG, "parseSW_Version: mSW_Version_coming.name [" + 
        			mSW_Version_Coming.name + "]");
            Log.v(TAG, "parseSW_Version: mSW_Version_latest.name [" + 
    			mSW_Version_Latest.name + "]");

        } catch (Exception e) {   // logging only, failures are ignored
        }
    }

    /** 
     * supporting utility, this method writes the entity to the given stream.
     * 
     * @param os the existing output stream (created by the caller)
     */
    public void writeFile(OutputStream os) {
        // Requires a prior getServerParams. Failures are logged, not thrown. The caller's stream
        // is left open.
        Log.v(TAG, "writeFile, called");

        try {
            mEntity.writeTo(os);
        } catch (Exception e) {
            Log.e(TAG, "writeFile: failed " + e.toString(), e);
        }
    }
    
    /** 
     * utility method to dump the raw fetched file to standard output.
     * <p>
     * @param inApp application reference (not used)
     */
    public void dumpParams(bbApplication inApp) {
        // Reads a new content stream and prints it, joining lines with the system line separator.
        Log.v(TAG, "dumpParams, called");
        BufferedReader in = null;
        
        try {
        	
            in = new BufferedReader(

                new InputStreamReader(mEntity.getContent()) 

            );

        StringBuffer sb = new StringBuffer("");

        String line  = "";

        String NL = System.getProperty("line.separator");

        while ((line = in.readLine()) != null) {

            sb.append(line + NL);

        }

        in.close();

        System.out.println(sb.toString());
        } catch (IOException lExc) {
        	Log.e(TAG, "dumpParams: [" + lExc.toString(), lExc);
        } finally {
        	if (in != null) {
        		try {
                    in.close();
        		} catch (IOException lEx) {
        			lEx.printStackTrace();
        		}
        	}
        }
    }

 
    /**
     * Logs the root and two levels of children, skipping text nodes. Requires a prior parse. Any
     * failure is only logged.
     */
    public void dumpDOM() {
    	
    	NodeList lKids;
    	NodeList lGrandKids;
    	Node lItem;
     	Node lGrandKid;
    	Element lRoot;
    	
        Log.v(TAG, "dumpDOM, called");
        
        try {

        	lRoot = mDOM.getDocumentElement();
        	Log.v(TAG, "dumpDOM: root [" + lRoot.getTagName() + "], NodeName [" + 
        			lRoot.getNodeName() + "]" + "NodeType [" + lRoot.getNodeType() + "] HasAttr [" + lRoot.hasAttributes() +"]");
        	lKids = lRoot.getChildNodes();
        	for (int i=0; i < lKids.getLength(); ++i) {
        		lItem = lKids.item(i);
        		if ( lItem.getNodeType() == Node.TEXT_NODE) continue;
            	Log.v(TAG, "dumpDOM: 1st level item, NodeName [" + 
            			lItem.getNodeName() + "]" + "NodeType [" + lItem.getNodeType() + "] HasChild [" + lItem.hasChildNodes() +"]");
            	lGrandKids = lItem.getChildNodes();
            	for (int j=0; j < lGrandKids.getLength(); ++j) {
            		lGrandKid = lGrandKids.item(j);
            		if ( lGrandKid.getNodeType() == Node.TEXT_NODE) continue; // skip text nodes
	            	Log.v(TAG, "dumpDOM: child, NodeName [" +
	            			lGrandKid.getNodeName() + "] " +
	            			 "NodeType [" + lGrandKid.getNodeType() + "] HasChild [" +
	            			 lGrandKid.hasChildNodes() + "] HasAttr [" + lGrandKid.hasAttributes() + "]");
            	}
        	}
    
        } catch (Exception lExc) {
        	Log.e(TAG, "dumpDOM: " + lExc.toString(), lExc);
        }
    }

}
