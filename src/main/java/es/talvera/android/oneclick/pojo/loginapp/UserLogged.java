/*
 * Holds the signed-in user's credentials and chosen service as four plain strings with getters and
 * setters. Nothing is checked or derived, so any field may be null until it is set.
 */
package es.talvera.android.oneclick.pojo.loginapp;

/**
 * The logged-in user as stored in the preferences. The address and mac are the descriptor and id
 * of the chosen UserLoginService.
 */
public class UserLogged {

    private String user;
    private String passwd;
    private String address;
    private String mac;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
