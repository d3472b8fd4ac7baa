/*
 * Checks the WebService singleton against the test server: login, Wi-Fi configuration, and the new
 * login and resend that follow an expired token. Requests run on a worker thread and answer
 * through a SchamanWebServiceListener on the main thread. Recorder keeps the answer, and
 * AppRun.idleUntil runs the main looper until done is set. A token for the test user is built by
 * logging in and then setting its identifier type and value as the login screen does. One test
 * checks XML writing in DocumentUtils.
 */
package es.talvera.android.oneclick.singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.GetWifiConfigRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;
import standin.StandInServer;

/** The app's WebService and its worker thread against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static final String ADDRESS = "Calle Mayor 10, 2º B, 28013 Madrid";
    /**
     * The test user's single service id, which also serves as the token's MAC identifier value.
     */
    private static final String SERVICE = "00A0C5112233";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the worker thread hands back on the main thread. */
    private static class Recorder implements SchamanWebServiceListener {
        /**
         * Every callback sets done, so a wait ends on any outcome, not only on success.
         */
        WsResponse response;
        WsException error;
        boolean done;

        public void onRequestDone(WsResponse wsResponse) {
            response = wsResponse;
            done = true;
        }

        public void onRequestError(WsRequest wsRequest, WsException ex) {
            error = ex;
            done = true;
        }

        public void onTokenExpired(WsRequest wsRequest) {
            done = true;
        }

        public void onRequestTokenFailed(WsRequest wsRequest) {
            done = true;
        }

        /**
         * Returns null, so the Recorder never has a request to resend.
         */
        public WsRequest getWsRequestToRethrow() {
            return null;
        }
    }

    @Test
    public void aNodeWithMarkupCharactersAndSiblingsInANamespaceIsWrittenAsXmlThatReadsBack() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElement("params");
        Element first = doc.createElementNS("urn:p", "p:param");
        first.setAttribute("id", "a\"<b");
        first.setTextContent("1 < 2 & 3");
        root.appendChild(first);
        root.appendChild(doc.createElementNS("urn:p", "p:param"));
        // Although the first child holds text, DocumentUtils.getTextContent returns an empty
        // string for a node whose children are elements.
        assertEquals("", DocumentUtils.getTextContent(root));

        // Parses the written XML with a fresh builder. The quote and < in the attribute and the <
        // and & in the text must be escaped for this to succeed.
        Element back = factory.newDocumentBuilder().parse(new InputSource(new StringReader(DocumentUtils.nodeToXml(root))))
                .getDocumentElement();
        assertEquals("a\"<b", ((Element) back.getFirstChild()).getAttribute("id"));
        assertEquals("1 < 2 & 3", back.getFirstChild().getTextContent());
        // The second, empty sibling must keep its namespace after the round trip.
        assertEquals("urn:p", back.getLastChild().getNamespaceURI());
    }

    private Recorder login(String user, String password) throws Exception {
        final Recorder recorder = new Recorder();
        WebService.getInstance().login(context, user, password, recorder, false);
        AppRun.idleUntil("the login answer", () -> recorder.done);
        return recorder;
    }

    /** ana's token, as the login screen stores it. */
    private Token anasToken() throws Exception {
        Token token = ((LoginResponse) login("ana", "ana12345").response).getToken();
        // A login token has no identifier yet; mac plus the service id is what a configuration
        // request needs.
        token.setIdType(IdentifierType.mac);
        token.setIdValue(SERVICE);
        return token;
    }

    @Test
    public void rightLoginGivesAnasService() throws Exception {
        AppRun.online();

        LoginResponse response = (LoginResponse) login("ana", "ana12345").response;

        assertTrue(response.getToken().getValue().length() > 0);
        List<UserLoginService> services = response.getUserLoginServices();
        assertEquals(1, services.size());
        assertEquals(SERVICE, services.get(0).getId());
        assertEquals(ADDRESS, services.get(0).getDescriptor());
    }

    @Test
    public void wrongLoginGivesTheServerError() throws Exception {
        AppRun.online();

        Recorder recorder = login("ana", "otra");

        WsResponseException error = (WsResponseException) recorder.error;
        // A wrong password comes back as a WsResponseException carrying the ERRLOG code and the
        // header and message sent by the server.
        assertEquals(WsResponseException.ERROR_CODES.ERRLOG, error.getCode());
        assertEquals("Error de acceso", error.getHeader());
        assertEquals("El usuario o la contraseña no son correctos.", error.getMessage());
    }

    @Test
    public void wifiConfigIsReadFromTheRouter() throws Exception {
        AppRun.online();
        Token token = anasToken();

        final Recorder recorder = new Recorder();
        WebService.getInstance().getWifiConfig(token, recorder);
        AppRun.idleUntil("the Wi-Fi config", () -> recorder.done);

        List<Wifi> wifis = ((GetWifiConfigResponse) recorder.response).getWifiConfig().getWifis();
        // The router has two radios, 2.4 and 5. SSIDs are looked up by band plus index, as in
        // "2.4-1".
        assertEquals(2, wifis.size());
        Wifi wifi = wifis.get(0);
        assertEquals("00:A0:C5:11:22:33", wifi.getMac());
        assertEquals("2.4", wifi.getBand());
        assertEquals(Integer.valueOf(4), wifi.getMaxSsids());
        assertEquals("00A0C5112233", wifi.findSsidByUniqueId("2.4-1").getBssid());
        assertEquals(4, wifi.getSecTypes().size());
        assertEquals("WPA2-PSK", wifi.findActionById("wifi_ssid1_setsecurity").findInputById("scrt").getDef());
        assertEquals("5", wifis.get(1).getBand());
        assertNotNull(wifis.get(1).findActionById("wifi_setchannel"));
    }

    @Test
    public void anExpiredTokenLogsInAgainAndResendsTheRequest() throws Exception {
        AppRun.startMain();
        AppRun.storeSession();
        StandInServer server = AppRun.online();
        // Clears the cache so the screen has to fetch the Wi-Fi configuration itself.
        Session.getInstance().clearCache();
        Token stale = anasToken();
        String staleValue = stale.getValue();
        Session.getInstance().setSchamanWsToken(stale);
        // The server forgets all tokens, so the valid-looking token now in the session is expired.
        // The screen's first request fails; the app then logs in again with the stored session and
        // sends the request once more.
        server.forgetTokens();

        ConfWifiMainActivity screen = Robolectric.buildActivity(ConfWifiMainActivity.class).setup().get();
        AppRun.idleUntil("the Wi-Fi networks", () -> AppRun.findText(screen.getWindow().getDecorView(), "2.4 GHz") != null);

        SchamanWebServiceListener fragment = (SchamanWebServiceListener)
                screen.getSupportFragmentManager().findFragmentByTag("CONF_WIFI_FRAGMENT");
        // The fragment keeps the failed request, so the resend repeats the same
        // GetWifiConfigRequest.
        assertTrue("the request sent again is the one kept", fragment.getWsRequestToRethrow() instanceof GetWifiConfigRequest);
        // The new token has a different value but keeps the service id carried over from the stale
        // one.
        assertNotEquals(staleValue, Session.getInstance().getSchamanWsToken().getValue());
        assertEquals(SERVICE, Session.getInstance().getSchamanWsToken().getIdValue());
        assertEquals(2, Session.getInstance().getWifiConfig().getWifis().size());
        // Clears the cache again so later tests do not see this configuration.
        Session.getInstance().clearCache();
    }
}
