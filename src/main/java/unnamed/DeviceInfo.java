/*
 * Wraps a MIDlet to read five named application properties. Each getter returns the property's
 * value, or an empty string when it is absent, so callers never receive null.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// The charging channel's identity, read from the MIDlet's application properties (JAD or manifest)
public class DeviceInfo {
    private MIDlet midlet;

    public DeviceInfo(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String property(String key) {
        String value = midlet.getAppProperty(key);
        return value == null ? "" : value;
    }

    public String channelId() {
        return property("Channel-Id");
    }

    public String appId() {
        return property("App-Id");
    }

    public String subId() {
        return property("Sub-Id");
    }

    public String productCode() {
        return property("Product-Code");
    }

    public String spCode() {
        return property("Sp-Code");
    }
}
