/*
 * A node in a menu tree that keeps a link to its parent, its child options and the platform,
 * screen and parameter lists that decide where it shows. Children are added with addSubmenuOption,
 * but the child's parent is set only through its constructor or setParent. getSubmenuOptionsToShow
 * sorts the children in place with MenuOptionComparator and builds the visible subset once, on its
 * first call. iconsLinkToLocal and toJSONString both recurse over every child, whether visible or
 * not. toJSONString flattens the whole tree into a comma-joined run of JSON objects, and
 * getParents walks upward to collect ids.
 */
package es.talvera.android.oneclick.pojo.menu;

import es.talvera.android.oneclick.comparator.MenuOptionComparator;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MenuOption {

    /**
     * Stays null for a root option; getParents stops climbing at the first option whose parent is
     * null.
     */
    private MenuOption parent;

    private String id;
    private String icon;
    private String text;
    private Integer position;
    private Boolean enabled;
    private MenuOptionType type;
    private Boolean needLogin;
    private String link;
    private List<String> platforms;
    private List<String> screens;
    /**
     * Created empty in the constructor, and addParam recreates it if it has become null.
     */
    private Map<String, Object> params;

    // Submenu
    private List<MenuOption> submenuOptions;
    // Submenu ajustado a los parámetros correctos
    private List<MenuOption> submenuOptionsToShow;

    /**
     * Pass null for a root. The lists start empty, and the visibility filter treats an empty list
     * as "shown everywhere".
     */
    public MenuOption(MenuOption parent) {
        this.parent = parent;
        this.submenuOptions = new ArrayList<MenuOption>();
        this.platforms = new ArrayList<String>();
        this.screens = new ArrayList<String>();
        this.params = new HashMap<String, Object>();
    }

    public MenuOption getParent() {
        return parent;
    }

    public void setParent(MenuOption parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public MenuOptionType getType() {
        return type;
    }

    public void setType(MenuOptionType type) {
        this.type = type;
    }

    public Boolean getNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(Boolean needLogin) {
        this.needLogin = needLogin;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<MenuOption> getSubmenuOptions() {
        return submenuOptions;
    }

    /**
     * The result is cached on first use, so children added later, or a device type that changes
     * later, are not reflected. Sorting mutates submenuOptions itself, so getSubmenuOptions also
     * returns the sorted order after this call.
     */
    public List<MenuOption> getSubmenuOptionsToShow() {

        // Crea la lista de opciones filtradas una sola vez
        if(this.submenuOptionsToShow == null) {

            // Ordena la lista
            Collections.sort(submenuOptions, new MenuOptionComparator());

            this.submenuOptionsToShow = new ArrayList<MenuOption>();

            for (MenuOption menuOption : this.submenuOptions) {

                // Every child must have enabled set, because the condition unboxes it. An
                // empty platforms or screens list means the option shows everywhere. Otherwise the
                // list must name "android" or the current device type.
                if (menuOption.getEnabled() && (menuOption.getPlatforms().isEmpty() || menuOption.getPlatforms().contains("android")) && (menuOption.getScreens().isEmpty() || menuOption.getScreens().contains(ScreenUtils.getDeviceTypeToString()))) {
                    this.submenuOptionsToShow.add(menuOption);
                }
            }
        }

        return submenuOptionsToShow;
    }

    public void addSubmenuOption(MenuOption menuOption) {
        this.submenuOptions.add(menuOption);
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public void addPlatform(String platform) {
        this.platforms.add(platform);
    }

    public List<String> getScreens() {
        return screens;
    }

    public void addScreen(String screen) {
        this.screens.add(screen);
    }

    /**
     * Keeps only what follows the last slash: "img/menu/home.png" becomes "home.png", and a name
     * with no slash or an empty icon is left as is. Recurses through every child, so call it once
     * on the root to rewrite the whole tree.
     */
    public void iconsLinkToLocal() {

        if(StringUtils.hasText(this.icon)) {
            int index = this.icon.lastIndexOf("/");

            if(index > -1)
                this.icon = icon.substring(index+1);
        }

        for (MenuOption menuOption : this.submenuOptions) {
            menuOption.iconsLinkToLocal();
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * A repeated key overwrites the earlier value, as with any HashMap put.
     */
    public void addParam(String key, Object value) {

        if(this.params == null)
            this.params = new HashMap<String, Object>();

        this.params.put(key, value);
    }

    /**
     * withComa puts a leading comma so sibling strings can be concatenated, and the caller
     * supplies the surrounding brackets. menuParent is written as the "menu" field; this option's
     * children follow its closing brace as separate objects, each with a leading comma and this
     * option's id as their menu. For example, root A with child B gives
     * {...A...},{...B,"menu":"A"...}.
     */
    public String toJSONString(Boolean withComa, String menuParent) {
        StringBuilder sbResult = new StringBuilder();

        if(withComa)
            sbResult.append(",");

        sbResult.append("{");
        // A null or textless id, icon, text or link is written as the empty string "", never as
        // null.
        sbResult.append("\"" + "id" + "\":" + JSONObject.quote(StringUtils.hasText(this.id) ? this.id : "") + ",");
        sbResult.append("\"" + "icon" + "\":" + JSONObject.quote(StringUtils.hasText(this.icon) ? this.icon : "") + ",");
        sbResult.append("\"" + "text" + "\":" + JSONObject.quote(StringUtils.hasText(this.text) ? this.text : "") + ",");
        sbResult.append("\"" + "position" + "\":" + (this.position != null ? this.position : "null") + ",");
        // Booleans are written as 1 or 0, not true or false. Unset numbers are written as null.
        sbResult.append("\"" + "enabled" + "\":" + (this.enabled != null ? this.enabled ? 1 : 0 : "null") + ",");
        sbResult.append("\"" + "menu" + "\":" + JSONObject.quote(!StringUtils.hasText(menuParent) ? "" : menuParent) + ",");
        // The enum name is written between plain quotes without JSONObject.quote; an unset type
        // gives "".
        sbResult.append("\"" + "type" + "\":" + "\"" + (this.type != null ? this.type.name() : "") + "\",");
        sbResult.append("\"" + "login" + "\":" + (this.needLogin != null ? this.needLogin ? 1 : 0 : "null") + ",");
        sbResult.append("\"" + "link" + "\":" + JSONObject.quote(StringUtils.hasText(this.link) ? this.link : "") + ",");

        // Joined with semicolons: ["android","ios"] becomes "android;ios". Every item gets a
        // leading ";", and the single leading one is then stripped; an empty list gives "".
        String cadenaPlatforms = "";
        for (String platform : this.platforms) {
            cadenaPlatforms = cadenaPlatforms + ";" + platform;
        }

        if(cadenaPlatforms.startsWith(";"))
            cadenaPlatforms = cadenaPlatforms.substring(1);

        String cadenaScreens = "";
        for (String screen : this.screens) {
            cadenaScreens = cadenaScreens + ";" + screen;
        }

        if(cadenaScreens.startsWith(";"))
            cadenaScreens = cadenaScreens.substring(1);

        // Builds a nested JSON object by hand. A null value becomes null, a Collection becomes an
        // array of quoted toString values, and anything else becomes one quoted toString value.
        // For example, a=1 and b=[x,y] give {"a":"1","b":["x","y"]}.
        String cadenaParams = "{";
        for (String paramKey : this.params.keySet()) {
            if(this.params.get(paramKey) == null)
                cadenaParams += "\"" + paramKey + "\":null,";
            else if(this.params.get(paramKey) instanceof Collection) {
                cadenaParams += "\"" + paramKey + "\":[";
                Collection colPars = (Collection)this.params.get(paramKey);
                for(Object val : colPars)
                    cadenaParams += "\"" + val.toString() + "\",";
                // Drops the comma after the last element. An empty collection leaves "[" at the
                // end, so it comes out as [].
                if(cadenaParams.endsWith(","))
                    cadenaParams = cadenaParams.substring(0, cadenaParams.length()-1);
                cadenaParams += "],";
            } else {
                cadenaParams += "\"" + paramKey + "\":\"" + this.params.get(paramKey) + "\",";
            }
        }
        // Removes the comma after the last entry; an empty map yields {}.
        if(cadenaParams.endsWith(","))
            cadenaParams = cadenaParams.substring(0, cadenaParams.length()-1);
        cadenaParams += "}";


        sbResult.append("\"" + "platforms" + "\":" + "\"" + cadenaPlatforms + "\",");
        sbResult.append("\"" + "screens" + "\":" + "\"" + cadenaScreens + "\",");
        sbResult.append("\"" + "params" + "\":" + cadenaParams);

        sbResult.append("}");

        // Children are serialised in their current list order, which is the sorted order only if
        // getSubmenuOptionsToShow has already run.
        for (MenuOption menuOption : this.submenuOptions)
            sbResult.append(menuOption.toJSONString(true, this.id));

        return sbResult.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MenuOption{");
        sb.append("id='").append(id).append('\'');
        sb.append(", icon='").append(icon).append('\'');
        sb.append(", text='").append(text).append('\'');
        sb.append(", position=").append(position);
        sb.append(", enabled=").append(enabled);
        sb.append(", type=").append(type);
        sb.append(", needLogin=").append(needLogin);
        sb.append(", link='").append(link).append('\'');
        sb.append(", submenuOptions=").append(submenuOptions);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns ids from this option up to the root, with its own id first: option c under b under a
     * gives [c, b, a]. Unset ids appear as null entries.
     */
    public List<String> getParents() {

        List<String> result = new ArrayList<String>();
        result.add(this.id);

        if(this.parent != null)
            result.addAll(parent.getParents());

        return result;
    }
}
