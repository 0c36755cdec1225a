/*
 * Holds one api entry read from the configuration XML: its environment attribute plus the base
 * URL, response format and key values. The three xml constants are the k attribute names that
 * XmlParseConfig matches to fill those fields; a field that is never set stays null.
 */
package lanvotra.common.com.services.Util;

public class ConfigApi {
    public static final String xmlBaseUrl = "base_url";
    public static final String xmlResponseFormat = "response_format";
    public static final String xmlKey = "key";

    private String mBaseUrl;
    private String mResponseFormat;
    private String mKey;
    private String environment;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getmBaseUrl() {
        return mBaseUrl;
    }

    public void setmBaseUrl(String mBaseUrl) {
        this.mBaseUrl = mBaseUrl;
    }

    public String getmResponseFormat() {
        return mResponseFormat;
    }

    public void setmResponseFormat(String mResponseFormat) {
        this.mResponseFormat = mResponseFormat;
    }

    public String getmKey() {
        return mKey;
    }

    public void setmKey(String mKey) {
        this.mKey = mKey;
    }
}
