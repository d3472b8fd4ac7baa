/*
 * Holds one row of the device tools list: an identifier passed to click listeners, plus icon and
 * text resource ids.
 */
package es.talvera.android.oneclick.adapters.DeviceToolsAdapter;

public class DeviceTool {

    String deviceToolId;
    int iconResourceId;
    int textResourceId;

    public DeviceTool(String deviceToolId, int iconResourceId, int textResourceId) {
        this.deviceToolId = deviceToolId;
        this.iconResourceId = iconResourceId;
        this.textResourceId = textResourceId;
    }
}
