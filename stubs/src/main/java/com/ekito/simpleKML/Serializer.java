/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Writes the KML model to a file and reads KML text back into it (documents, folders, placemarks, points). */
public class Serializer {

    /**
     * Only names, descriptions, child features and Point coordinates are written in this stub,
     * unlike the library, which serializes its whole annotated model, so any other part of a
     * feature is lost on the way out.
     */
    public File write(Kml kml, File file) throws Exception {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        if (kml.getFeature() != null) {
            writeFeature(kml.getFeature(), out);
        }
        out.append("</kml>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(out.toString());
        }
        return file;
    }

    /**
     * Only the first Document, Folder or Placemark under the root is kept, and placemarks get only
     * their Points (also those inside MultiGeometry); the library maps far more of KML, while this
     * stub drops every other element.
     */
    public Kml read(String text) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Kml kml = new Kml();
        for (Element child : children(root)) {
            Feature feature = readFeature(child);
            if (feature != null) {
                kml.setFeature(feature);
                break;
            }
        }
        return kml;
    }

    private static void writeFeature(Feature feature, StringBuilder out) {
        String tag = feature instanceof Document ? "Document" : feature instanceof Folder ? "Folder" : "Placemark";
        out.append('<').append(tag).append(">\n");
        writeText("name", feature.getName(), out);
        writeText("description", feature.getDescription(), out);
        List<Feature> features = feature instanceof Document ? ((Document) feature).getFeatureList()
                : feature instanceof Folder ? ((Folder) feature).getFeatureList() : null;
        if (features != null) {
            for (Feature child : features) {
                writeFeature(child, out);
            }
        }
        if (feature instanceof Placemark && ((Placemark) feature).getGeometryList() != null) {
            for (Geometry geometry : ((Placemark) feature).getGeometryList()) {
                if (geometry instanceof Point && ((Point) geometry).getCoordinates() != null) {
                    out.append("<Point><coordinates>").append(((Point) geometry).getCoordinates())
                            .append("</coordinates></Point>\n");
                }
            }
        }
        out.append("</").append(tag).append(">\n");
    }

    private static void writeText(String tag, String value, StringBuilder out) {
        if (value != null) {
            out.append('<').append(tag).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;")).append("</").append(tag).append(">\n");
        }
    }

    private static Feature readFeature(Element element) {
        String tag = localName(element);
        Feature feature;
        if ("Document".equals(tag) || "Folder".equals(tag)) {
            List<Feature> features = new ArrayList<>();
            for (Element child : children(element)) {
                Feature childFeature = readFeature(child);
                if (childFeature != null) {
                    features.add(childFeature);
                }
            }
            if ("Document".equals(tag)) {
                Document document = new Document();
                document.setFeatureList(features);
                feature = document;
            } else {
                Folder folder = new Folder();
                folder.setFeatureList(features);
                feature = folder;
            }
        } else if ("Placemark".equals(tag)) {
            Placemark placemark = new Placemark();
            List<Geometry> geometries = new ArrayList<>();
            collectPoints(element, geometries);
            placemark.setGeometryList(geometries);
            feature = placemark;
        } else {
            return null;
        }
        for (Element child : children(element)) {
            if ("name".equals(localName(child))) {
                feature.setName(child.getTextContent().trim());
            } else if ("description".equals(localName(child))) {
                feature.setDescription(child.getTextContent().trim());
            }
        }
        return feature;
    }

    /** Points directly in the placemark or inside a MultiGeometry. */
    private static void collectPoints(Element element, List<Geometry> geometries) {
        for (Element child : children(element)) {
            String tag = localName(child);
            if ("Point".equals(tag)) {
                for (Element part : children(child)) {
                    if ("coordinates".equals(localName(part))) {
                        Point point = new Point();
                        point.setCoordinates(parseCoordinate(part.getTextContent()));
                        geometries.add(point);
                    }
                }
            } else if ("MultiGeometry".equals(tag)) {
                collectPoints(child, geometries);
            }
        }
    }

    private static Coordinate parseCoordinate(String text) {
        String[] parts = text.trim().split("\\s+")[0].split(",");
        return new Coordinate(Double.valueOf(parts[0].trim()), Double.valueOf(parts[1].trim()),
                parts.length > 2 ? Double.valueOf(parts[2].trim()) : null);
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element element) {
        List<Element> elements = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
