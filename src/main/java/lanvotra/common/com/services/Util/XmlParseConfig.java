/*
 * Reads the API configuration XML into a list of ConfigApi, one entry per api element. Each api
 * start tag opens a new entry and takes its optional environment attribute. Child tags named tag
 * with a k attribute set the base URL, response format or key from their v attribute, and the api
 * end tag appends the entry to the list. Any parser failure is rethrown as an unchecked
 * RuntimeException.
 */
package lanvotra.common.com.services.Util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlParseConfig {
    private InputStream xmlFile;

    public XmlParseConfig(InputStream xmlFile) {
        this.xmlFile = xmlFile;
    }

    public List<ConfigApi> parse() {
        // Stays null until START_DOCUMENT is seen; that is the parser's first event, so the list
        // exists before any END_TAG adds to it.
        List<ConfigApi> configApis = null;
        XmlPullParser parser = Xml.newPullParser();
        ConfigApi configApiActual = null;
        try {
            parser.setInput(xmlFile, null);
            int evento = parser.getEventType();
            String etiqueta;
            while (evento != XmlPullParser.END_DOCUMENT) {
                switch (evento) {
                    case XmlPullParser.START_DOCUMENT:
                        configApis = new ArrayList<ConfigApi>();
                        break;
                    case XmlPullParser.START_TAG:
                        etiqueta = parser.getName();
                        if (etiqueta.equals("api")) {
                            configApiActual = new ConfigApi();
                            String environment = parser.getAttributeValue(null, "environment");
                            if (environment != null) {
                                configApiActual.setEnvironment(environment);
                            }
                        } else if (configApiActual != null) {
                            String k = parser.getAttributeValue(null, "k");
                            if (etiqueta.equals("tag") && k != null) {
                                String v = parser.getAttributeValue(null, "v");
                                // An unknown k is ignored, a repeated k overwrites the earlier
                                // value, and a missing v stores null.
                                if (k.equals(ConfigApi.xmlBaseUrl)) {
                                    configApiActual.setmBaseUrl(v);
                                } else if (k.equals(ConfigApi.xmlResponseFormat)) {
                                    configApiActual.setmResponseFormat(v);
                                } else if (k.equals(ConfigApi.xmlKey)) {
                                    configApiActual.setmKey(v);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("api")) {
                            if (configApiActual != null) {
                                configApis.add(configApiActual);
                            }
                        }
                        break;
                }
                evento = parser.next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return configApis;
    }
}
