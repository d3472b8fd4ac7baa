/*
 * Carries one service from a login response: id, type and descriptor, each filled through its
 * setter. Each field stays null until set, and nothing checks that the three belong together.
 */
package es.talvera.android.oneclick.pojo.loginws;

import es.talvera.android.oneclick.enums.loginws.UserLoginServiceType;

/**
 * A service of the user returned by the login web service. The descriptor is the address shown
 * to the user and the id identifies it (the "mac").
 */
public class UserLoginService {

    private String id;
    private UserLoginServiceType type;
    private String descriptor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(UserLoginServiceType type) {
        this.type = type;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }
}
