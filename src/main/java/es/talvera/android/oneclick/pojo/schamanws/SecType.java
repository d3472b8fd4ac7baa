/*
 * Holds one security type's name and up to three password length limits, all boxed and set through
 * setters. Nothing here checks the limits against each other, so a caller validating a password
 * must skip each null limit itself.
 */
package es.talvera.android.oneclick.pojo.schamanws;

/**
 * A security type the router supports, with the password length limits it imposes. Each limit
 * may be null.
 */
public class SecType {

    private String name;
    private Integer length;
    private Integer maxLength;
    private Integer minLength;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }
}
