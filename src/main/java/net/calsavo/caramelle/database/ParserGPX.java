/*
 * Reads GPX XML into POIdatabase objects, one per wpt element. Both parseGPX variants build a
 * DocumentBuilder with external entities turned off where the parser allows it, parse their source
 * and pass the Document to parser; any failure in these steps is logged and returns null instead
 * of a list. parser skips any waypoint whose fields fail to parse and keeps the rest. It leaves
 * the channel id at -1, for Database.addPOI to resolve from the type name.
 */
package net.calsavo.caramelle.database;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.calsavo.caramelle.poi.POIdatabase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParserGPX {
 
    /**
     * The string goes to DocumentBuilder.parse as a URI, so it names a resource to read, not XML
     * text. Returns null on any exception.
     */
    public static ArrayList<POIdatabase> parseGPX(String gpxUrl){
        ArrayList<POIdatabase> listPoi = null;
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        Document doc = null;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            db = dbf.newDocumentBuilder();
            doc = db.parse(gpxUrl);
            listPoi = parser(doc);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("AR", "PARSED GPX ERROR: " + e.toString());
        }
        return listPoi;
    }
    
    /**
     * Same flow as the URI variant, reading a local file instead.
     */
    public static ArrayList<POIdatabase> parseGPX(File file){
        ArrayList<POIdatabase> listPoi = null;
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        Document doc = null;
        
        try {
            dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            db = dbf.newDocumentBuilder();
            doc = db.parse(file);
            listPoi = parser(doc);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("AR", "PARSED GPX ERROR: " + e.toString());
        }
        return listPoi;
    }

    // Keeps external entities of imported files from being resolved, where the parser supports it
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        // If the factory rejects a feature, the exception is ignored and parsing continues with
        // the factory's defaults; a rejection of the first feature also skips the second.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
    }
    
    public static ArrayList<POIdatabase> parser(Document doc){
        ArrayList<POIdatabase> listPoi = new ArrayList<POIdatabase>();
        doc.getDocumentElement().normalize();
        // If the document has no gpx element, item(0) is null and the next line throws. When
        // parser is called through parseGPX, this becomes a null result.
        Element gpx = (Element) doc.getElementsByTagName("gpx").item(0);
        // getElementsByTagName searches all descendants, so wpt elements at any depth under gpx
        // are found. The same applies to the child lookups below, where the first match in
        // document order wins.
        NodeList listWpt = gpx.getElementsByTagName("wpt");
        for (int i = 0; i < listWpt.getLength(); i++ ){
            ///Each Element POI written in GPX
            try {
                // A missing lat or lon attribute comes back as an empty string, so parseFloat
                // throws and the catch below skips the waypoint; a non-numeric ele value is
                // skipped the same way.
                Element elWpt = (Element) listWpt.item(i);
                // Get Lat
                float lat = Float.parseFloat(elWpt.getAttribute("lat"));
                // Get Lon
                float lon = Float.parseFloat(elWpt.getAttribute("lon"));
                // Get Alt
                float alt = -1; // if unsuccessful
                NodeList elWptEleList = elWpt.getElementsByTagName("ele");
                if(elWptEleList.getLength() > 0){
                    Element el = (Element) elWptEleList.item(0);
                    alt = Float.parseFloat(el.getTextContent());
                }
                // Get name
                String name = ""; // if unsuccessful
                NodeList elWptNameList = elWpt.getElementsByTagName("name");
                if(elWptNameList.getLength() > 0){
                    Element el = (Element) elWptNameList.item(0);
                    name = el.getTextContent();
                }
                // Get description
                String description = ""; // if unsuccessful
                NodeList elWptDescList = elWpt.getElementsByTagName("desc");
                if(elWptDescList.getLength() > 0){
                    Element el = (Element) elWptDescList.item(0);
                    description = el.getTextContent();
                }
                // Get url
                String url = ""; // if unsuccessful
                // Takes the href attribute of the link element, or its text when it has none.
                NodeList elWptUrlList = elWpt.getElementsByTagName("link");
                if(elWptUrlList.getLength() > 0){
                    Element el = (Element) elWptUrlList.item(0);
                    url = el.hasAttribute("href") ? el.getAttribute("href") : el.getTextContent();
                }
                // Get type
                String type = ""; // if unsuccessful
                NodeList elWptTypeList = elWpt.getElementsByTagName("type");
                if(elWptTypeList.getLength() > 0){
                    Element el = (Element) elWptTypeList.item(0);
                    type = el.getTextContent();
                }
                // Create POI - type id unknown, type name from string
                POIdatabase poi = new POIdatabase(-1, name, description, url, -1, type, lat, lon, alt);
                listPoi.add(poi);
            } catch (Exception e){
                // Only the waypoint that failed is dropped, and the loop moves on to the next one.
                e.printStackTrace();
            }
        }
        return listPoi;
    }
}
