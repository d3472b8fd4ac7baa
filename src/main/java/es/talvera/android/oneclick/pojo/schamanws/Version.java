/*
 * A bean filled while the version answer is read. Components are appended in arrival order to a
 * list the constructor creates. The expiration date arrives as text and is parsed here with a
 * pattern the caller supplies. Status and message are stored exactly as given.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.AppStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Platform version information: the published components, the app's expiration date and status.
 */
public class Version {

    private List<Component> components;
    private String samsungKey;
    private Date expirationDate;
    private AppStatus appStatus;
    private String message;

    public Version() {
        this.components = new ArrayList<Component>();
    }

    /**
     * Returns the live list, so callers that change it change this version too.
     */
    public List<Component> getComponents() {
        return components;
    }

    public void addComponent(Component component) {
        this.components.add(component);
    }

    public void setSamsungKey(String samsungKey) {
        this.samsungKey = samsungKey;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Parses the text with the given SimpleDateFormat pattern. Text that does not parse leaves
     * the date null.
     */
    public void setExpirationDate(String text, String pattern) {
        try {
            // Uses a new SimpleDateFormat on each call, with the default locale and time zone;
            // parse reads from the start of the text and ignores any trailing characters.
            this.expirationDate = new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // Also clears any earlier date, so a bad value does not leave the previous one in
            // place.
            this.expirationDate = null;
        }
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
