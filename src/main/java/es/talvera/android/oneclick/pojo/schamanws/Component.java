/*
 * Describes a downloadable component: its id, its version string, the URL to fetch it from and how
 * it is to be downloaded. All four are plain fields filled through setters, with no checks.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.ComponentDownloadType;

/**
 * A component published by the platform, such as the "botonera" menu. The version is kept as the
 * server sent it.
 */
public class Component {

    private String id;
    /**
     * Stored as a String, so comparing versions is up to callers; as text, "10" sorts before "9".
     */
    private String version;
    private String url;
    private ComponentDownloadType downloadType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ComponentDownloadType getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(ComponentDownloadType downloadType) {
        this.downloadType = downloadType;
    }
}
