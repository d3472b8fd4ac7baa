/*
 * Describes a category that diagnoses refer to by id through Diagnosis.category. It holds the id,
 * the display name and the drawable name for its icon, all plain strings filled through setters.
 */
package es.talvera.android.oneclick.pojo.schamanws;

/**
 * A diagnosis category. The icon is the name of a local drawable, such as "cat_wifi".
 */
public class Category {

    private String id;
    private String icon;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The drawable name to look up with Resources.getIdentifier.
     */
    public String getIconName() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
