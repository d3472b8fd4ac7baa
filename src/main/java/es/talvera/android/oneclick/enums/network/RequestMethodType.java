/*
 * The two HTTP request methods, POST and GET, available to requests.
 */
package es.talvera.android.oneclick.enums.network;

public enum RequestMethodType {

    POST, GET;

}
