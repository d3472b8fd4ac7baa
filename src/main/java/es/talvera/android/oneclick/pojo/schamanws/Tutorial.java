/*
 * A bean for a tutorial: code, manufacturer and model can only be written here, while pages are
 * appended one at a time to a list the constructor creates empty.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial returned by a tutorial action. Pages keep document order.
 */
public class Tutorial {

    private String code;
    private String manufacturer;
    private String model;
    private List<TutoPage> pages;

    public Tutorial() {
        this.pages = new ArrayList<TutoPage>();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in this tutorial.
     */
    public List<TutoPage> getPages() {
        return pages;
    }

    public void addPage(TutoPage page) {
        this.pages.add(page);
    }
}
