/*
 * Feeds the app's SOAP response parsers with replies from reply(), which Base64-encodes an inner
 * XML document into the return element of a fixed envelope. Each test builds a fresh response
 * object, calls deserialize on the stream, then walks the getters of the model it filled. The
 * cases cover the platform version, login with its services, error and missing-service replies, a
 * full diagnosis activity, the WiFi configuration, and a paged tutorial. The assertions pin down
 * conversions such as date formats, trimmed text, stripped colons, fallback labels, default enum
 * values and literal "null" results.
 */
package es.talvera.android.oneclick.ws.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.enums.schamanws.AppStatus;
import es.talvera.android.oneclick.enums.schamanws.ComponentDownloadType;
import es.talvera.android.oneclick.enums.schamanws.DiagnosisStatus;
import es.talvera.android.oneclick.enums.schamanws.InputType;
import es.talvera.android.oneclick.enums.schamanws.MessageType;
import es.talvera.android.oneclick.enums.schamanws.SeverityType;
import es.talvera.android.oneclick.enums.schamanws.TutoButtonActionType;
import es.talvera.android.oneclick.enums.schamanws.ValueType;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Activity;
import es.talvera.android.oneclick.pojo.schamanws.Component;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.Message;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.SecType;
import es.talvera.android.oneclick.pojo.schamanws.TutoPage;
import es.talvera.android.oneclick.pojo.schamanws.Version;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;

/** The app's own parsers fed with replies built the way the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    /** A JAX-WS style SOAP reply whose return holds the Base64 of the inner document. */
    private static InputStream reply(String inner) {
        // An XML declaration is prepended to the inner document, so callers pass only the root
        // element. UTF-8 is used for both the inner bytes and the envelope, so the accented test
        // text reaches the parser unchanged.
        String base64 = Base64.getEncoder().encodeToString(
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + inner).getBytes(StandardCharsets.UTF_8));
        // The payload appears only inside return. The namespace and operation element are the same
        // for every test, so the parsers are expected not to depend on the operation name.
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:opResponse xmlns:ns2=\"http://ws.web.sch.bluu/\"><return>" + base64 + "</return>"
                + "</ns2:opResponse></S:Body></S:Envelope>";
        return new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void platformVersionFillsComponentsExpirationAndStatus() throws Exception {
        GetPlatformVersionResponse response = new GetPlatformVersionResponse();
        // The download attribute "always" must map to ComponentDownloadType.always. The
        // dash-separated expirationdate must be read as day-month-year, which is why it equals
        // 05/03/2031 parsed with slashes below. The samsungkey element is present but not checked.
        response.deserialize(reply("<platformversion><components>"
                + "<component id=\"botonera\" version=\"7\" url=\"http://127.0.0.1:1/menu.json\" download=\"always\"/>"
                + "</components><samsungkey>none</samsungkey><expirationdate>05-03-2031</expirationdate>"
                + "<appstatus>updateavailable</appstatus><message>Hay una versión nueva</message></platformversion>"));

        Version version = response.getVersion();
        Component menu = version.getComponents().get(0);
        assertEquals("botonera", menu.getId());
        assertEquals("7", menu.getVersion());
        assertEquals("http://127.0.0.1:1/menu.json", menu.getUrl());
        assertEquals(ComponentDownloadType.always, menu.getDownloadType());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("05/03/2031"), version.getExpirationDate());
        assertEquals(AppStatus.updateavailable, version.getAppStatus());
        assertEquals("Hay una versión nueva", version.getMessage());
        // This reply has no token element, and the version parser leaves the token null instead of
        // throwing as the login parser does.
        assertNull("no token is read from this reply", response.getToken());
    }

    @Test
    public void loginFillsTheServicesAndToken() {
        LoginResponse response = new LoginResponse(false);
        // The second service descriptor has spaces on both sides in the reply and is expected back
        // trimmed. The type attribute is not asserted.
        response.deserialize(reply("<login><token>T-1</token><services>"
                + "<service id=\"00A0C5445566\" type=\"internet\">Avenida de la Constitución 22</service>"
                + "<service id=\"00A0C5778899\" type=\"land\"> Plaza del Pilar 3 </service></services></login>"));

        assertEquals("T-1", response.getToken().getValue());
        List<UserLoginService> services = response.getUserLoginServices();
        assertEquals(2, services.size());
        assertEquals("00A0C5445566", services.get(0).getId());
        assertEquals("Avenida de la Constitución 22", services.get(0).getDescriptor());
        assertEquals("00A0C5778899", services.get(1).getId());
        assertEquals("Plaza del Pilar 3", services.get(1).getDescriptor());
    }

    @Test
    public void loginErrorReplyGivesTheCodeHeaderAndMessage() {
        try {
            // An error root element makes deserialize throw WsResponseException. The code text is
            // mapped to the ERROR_CODES enum, and header and message are copied as text.
            new LoginResponse(false).deserialize(reply("<error><code>ERRLOG</code><header>Error de acceso</header>"
                    + "<message>El usuario o la contraseña no son correctos.</message></error>"));
            fail("an error reply must throw");
        } catch (WsResponseException e) {
            assertEquals(WsResponseException.ERROR_CODES.ERRLOG, e.getCode());
            assertEquals("Error de acceso", e.getHeader());
            assertEquals("El usuario o la contraseña no son correctos.", e.getMessage());
        }
    }

    @Test
    public void loginSkipsAServiceWithoutAnId() {
        LoginResponse response = new LoginResponse(false);
        // A service without an id attribute is dropped. The next one becomes the first entry, so
        // the list holds a single item.
        response.deserialize(reply("<login><token>T-1</token><services><service type=\"land\">Sin id</service>"
                + "<service id=\"00A0C5445566\" type=\"internet\">Avenida de la Constitución 22</service></services></login>"));
        assertEquals("00A0C5445566", response.getUserLoginServices().get(0).getId());
        assertEquals(1, response.getUserLoginServices().size());
    }

    /**
     * A token alone is not enough: a login reply without a services element is rejected with
     * WsNoTokenFoundException.
     */
    @Test(expected = WsNoTokenFoundException.class)
    public void loginReplyWithoutServicesIsRejected() {
        new LoginResponse(false).deserialize(reply("<login><token>T-1</token></login>"));
    }

    @Test
    public void diagnosisFillsCategoriesDiagnosesActionsAndSurvey() throws Exception {
        StartDiagnosisResponse response = new StartDiagnosisResponse();
        // The activity timestamp uses dashes and a two-digit year, and complete="true" is read as
        // a Boolean. d2 carries the literal text null as its result, and the survey holds two
        // actions identified only by id.
        response.deserialize(reply("<diag><token>T-3</token>"
                + "<activity id=\"A1\" timestamp=\"05-03-21 14:07:19\" complete=\"true\">"
                + "<categories><category id=\"wifi\" icon=\"cat_wifi\">WiFi</category>"
                + "<category id=\"line\" icon=\"cat_line\">Línea</category></categories>"
                + "<diagnoses><diagnosis id=\"d1\" status=\"complete\" result=\"true\" severity=\"high\" category=\"wifi\">"
                + "<text>Seguridad WiFi débil</text><conclusion>Su red usa WEP.</conclusion><actions>"
                + "<action id=\"wifi_ssid1_setsecurity\" type=\"config\" mac=\"00:A0:C5:11:22:33\">"
                + "<description>Cambiar la seguridad</description><warningmsg>El router se reiniciará</warningmsg>"
                + "<inputs><input id=\"scrt\" type=\"list\" default=\"WPA2-PSK\"><description>Seguridad</description>"
                + "<values><value label=\"WPA2\">WPA2-PSK</value><value>WEP</value></values></input>"
                + "<input id=\"pswd\" type=\"password\" valuetype=\"ascii\" minlength=\"8\" maxlength=\"63\">"
                + "<description>Contraseña</description></input></inputs><wait>10</wait></action></actions>"
                + "<messages><warning id=\"m1\">Cambie la clave</warning><info id=\"m2\">Aviso</info></messages>"
                + "</diagnosis>"
                + "<diagnosis id=\"d2\" status=\"running\" result=\"null\" category=\"line\"><text/></diagnosis>"
                + "</diagnoses><survey><actions><action id=\"survey_ok\"><url>http://x/ok</url></action>"
                + "<action id=\"survey_nok\"><url>http://x/nok</url></action></actions></survey></activity></diag>"));

        Activity activity = response.getActivity();
        assertEquals("T-3", response.getToken().getValue());
        assertEquals("A1", activity.getId());
        assertTrue(activity.getComplete());
        // Both sides parse the same text with the same pattern, so this checks that activity
        // timestamps are read as dd-MM-yy HH:mm:ss.
        assertEquals(new SimpleDateFormat("dd-MM-yy HH:mm:ss").parse("05-03-21 14:07:19"), activity.getTimestamp());
        assertEquals(2, activity.getCategories().size());
        assertEquals("cat_wifi", activity.getCategories().get(0).getIconName());
        assertEquals("Línea", activity.getCategories().get(1).getName());
        // Only categories with a diagnosis that has a result count here. wifi has d1 with result
        // true; line has only d2, whose result is null, so one category remains.
        assertEquals("only the category with a result", 1, activity.getCategoriesWithDiagnoses().size());
        // Survey URLs are picked by action id: survey_nok fills the not-ok URL and survey_ok the
        // other.
        assertEquals("http://x/nok", activity.getUrlSurveyNoOk());

        // Diagnoses are grouped in lists keyed by category id. The with-result map keeps only
        // diagnoses whose result is not null.
        Diagnosis found = activity.getDiagnosesWithResult().get("wifi").get(0);
        assertEquals("d1", found.getId());
        assertEquals(DiagnosisStatus.complete, found.getStatus());
        assertTrue(found.getResult());
        assertEquals(SeverityType.high, found.getSeverity());
        assertEquals("Seguridad WiFi débil", found.getDescr());
        assertEquals("Su red usa WEP.", found.getConclusion());
        // The result attribute "null" becomes a null Boolean rather than false. That is why line
        // appears in getDiagnoses but not in the with-result map.
        Diagnosis running = activity.getDiagnoses().get("line").get(0);
        assertNull("result \"null\" leaves the diagnosis without result", running.getResult());
        assertFalse(activity.getDiagnosesWithResult().containsKey("line"));

        Action action = found.getActions().get(0);
        assertEquals("wifi_ssid1_setsecurity", action.getId());
        assertEquals(ActionType.config, action.getType());
        // The action keeps its mac attribute with colons, unlike the SSID bssid further down.
        assertEquals("00:A0:C5:11:22:33", action.getMac());
        assertEquals("Cambiar la seguridad", action.getDescr());
        assertEquals("El router se reiniciará", action.getWarningMsg());
        // The wait element is read as the Integer 10.
        assertEquals(Integer.valueOf(10), action.getWait());
        Input list = action.findInputById("scrt");
        assertEquals(InputType.list, list.getType());
        // The list input has no valuetype attribute, and its value type defaults to text. Its
        // default comes from the default attribute.
        assertEquals(ValueType.text, list.getValueType());
        assertEquals("WPA2-PSK", list.getDef());
        assertEquals("Seguridad", list.getDescr());
        assertEquals("WPA2", list.getValues().get(0).getLabel());
        assertEquals("WPA2-PSK", list.getValues().get(0).getValue());
        // In the diagnosis parser, a value without a label attribute keeps a null label. The WiFi
        // parser below instead falls back to the value text.
        assertNull(list.getValues().get(1).getLabel());
        assertEquals("WEP", list.getValues().get(1).getValue());
        Input password = action.findInputById("pswd");
        assertEquals(InputType.password, password.getType());
        assertEquals(ValueType.ascii, password.getValueType());
        // The password input's minlength and maxlength become the Integers 8 and 63; the list
        // input above has neither attribute.
        assertEquals(Integer.valueOf(8), password.getMinLength());
        assertEquals(Integer.valueOf(63), password.getMaxLength());

        // Messages keep document order and take their type from the element name, so warning comes
        // first and info second. The id comes from the attribute and the value from the text.
        Message warning = found.getMessages().get(0);
        assertEquals(MessageType.warning, warning.getType());
        assertEquals("m1", warning.getId());
        assertEquals("Cambie la clave", warning.getValue());
        assertEquals(MessageType.info, found.getMessages().get(1).getType());
    }

    @Test
    public void wifiConfigFillsWifisSsidsSectypesAndActions() {
        GetWifiConfigResponse response = new GetWifiConfigResponse();
        // The first radio has three security types, two SSIDs and two actions. The second has no
        // sectypes element, the channel text auto, and an action id with a _5 suffix.
        response.deserialize(reply("<wificonfig><token>T-4</token><wifis timestamp=\"05-03-21 14:07:09\">"
                + "<wifi mac=\"00:11:22:33:44:55\" enabled=\"true\" band=\"2.4\"><channel>6</channel>"
                + "<secreadable>true</secreadable><pwdreadable>false</pwdreadable><sectypes>"
                + "<sectype pwdminlength=\"8\" pwdmaxlength=\"63\">WPA2-PSK</sectype><sectype pwdlength=\"13\">WEP</sectype>"
                + "<sectype>abierta</sectype></sectypes><ssids max=\"4\">"
                + "<ssid id=\"1\" bssid=\"00:11:22:33:44:55\" ssid=\"MiCasa\" enabled=\"true\" sectype=\"WPA2-PSK\" password=\"secret123\"/>"
                + "<ssid id=\"2\" bssid=\"00:11:22:33:44:56\" ssid=\"Invitados\" enabled=\"false\" sectype=\"abierta\" password=\"\"/>"
                + "</ssids><actions><action id=\"wifi_ssid1_enable\" type=\"button\"><description>Activar</description>"
                + "<errormsg>No se pudo</errormsg><resultmsg>Hecho</resultmsg><wait>5</wait></action>"
                + "<action id=\"wifi_setchannel\" type=\"config\"><description>Canal</description><inputs>"
                + "<input id=\"chnl\" type=\"list\"><description>Canal</description><values>"
                + "<value label=\"Automático\">0</value><value>11</value></values></input></inputs></action>"
                + "</actions></wifi>"
                + "<wifi mac=\"00:11:22:33:44:57\" enabled=\"false\" band=\"5\"><channel>auto</channel>"
                + "<secreadable>true</secreadable><pwdreadable>true</pwdreadable><ssids max=\"2\">"
                + "<ssid id=\"1\" bssid=\"00:11:22:33:44:57\" ssid=\"MiCasa_5G\" enabled=\"true\" sectype=\"WPA2-PSK\" password=\"secret123\"/>"
                + "</ssids><actions><action id=\"wifi_ssid1_enable_5\" type=\"button\"><description>Activar</description></action>"
                + "</actions></wifi></wifis></wificonfig>"));

        assertEquals("T-4", response.getToken().getValue());
        List<Wifi> wifis = response.getWifiConfig().getWifis();
        assertEquals(2, wifis.size());
        Wifi wifi = wifis.get(0);
        assertEquals("00:11:22:33:44:55", wifi.getMac());
        assertTrue(wifi.getEnabled());
        assertEquals("2.4", wifi.getBand());
        // The channel text 6 is parsed to the Integer 6, and the ssids max attribute of 4 becomes
        // the radio's SSID limit.
        assertEquals(Integer.valueOf(6), wifi.getChannel());
        assertTrue(wifi.getSecReadable());
        assertFalse(wifi.getPasswdRedeable());
        assertEquals(Integer.valueOf(4), wifi.getMaxSsids());

        SecType wpa2 = wifi.getSecTypes().get(0);
        assertEquals("WPA2-PSK", wpa2.getName());
        assertEquals(Integer.valueOf(8), wpa2.getMinLength());
        assertEquals(Integer.valueOf(63), wpa2.getMaxLength());
        // Each sectype keeps only the length attributes it has. WPA2-PSK sets a minimum and
        // maximum and leaves the fixed length null, while WEP sets a fixed length of 13.
        assertNull(wpa2.getLength());
        assertEquals(Integer.valueOf(13), wifi.getSecTypes().get(1).getLength());
        assertEquals("abierta", wifi.getSecTypes().get(2).getName());

        // Unique ids join band and SSID id with a dash, so SSID 1 on the 2.4 radio is 2.4-1. The
        // plain ids 1 and 2 repeat across radios.
        SSID home = wifi.findSsidByUniqueId("2.4-1");
        assertEquals(Integer.valueOf(1), home.getId());
        assertEquals("MiCasa", home.getSsid());
        // The bssid is stored with its colons removed, leaving twelve hex digits.
        assertEquals("001122334455", home.getBssid());
        assertTrue(home.getEnabled());
        assertEquals("WPA2-PSK", home.getSecType());
        assertEquals("secret123", home.getPasswd());
        SSID guests = wifi.findSsidByUniqueId("2.4-2");
        assertFalse(guests.getEnabled());
        // An empty password attribute is kept as an empty string, not null.
        assertEquals("", guests.getPasswd());

        // SSID actions are looked up with a template id whose X stands for the SSID's id. For SSID
        // 1, wifi_ssidX_enable finds the action whose messages and wait match wifi_ssid1_enable.
        Action enable = wifi.findSsidActionById(home, "wifi_ssidX_enable");
        assertEquals(ActionType.button, enable.getType());
        assertEquals("No se pudo", enable.getErrorMsg());
        assertEquals("Hecho", enable.getResultMsg());
        assertEquals(Integer.valueOf(5), enable.getWait());
        Input channel = wifi.findActionById("wifi_setchannel").findInputById("chnl");
        // The labelled value keeps label and value apart, Automático over 0. The unlabelled one
        // shows its own text as label.
        assertEquals("Automático", channel.getValues().get(0).getLabel());
        assertEquals("0", channel.getValues().get(0).getValue());
        assertEquals("a value without label shows its text", "11", channel.getValues().get(1).getLabel());

        // The second radio reads enabled as false, and its band 5 is used in its SSID unique ids.
        Wifi wifi5 = wifis.get(1);
        assertFalse(wifi5.getEnabled());
        assertEquals("a non-numeric channel reads as 0", Integer.valueOf(0), wifi5.getChannel());
        assertEquals("5-1", wifi5.getSsids().get(0).getUniqueId());
        // Looking up the base id on the band-5 radio returns the action whose id has the _5
        // suffix, so callers can use one id for both radios.
        assertEquals("wifi_ssid1_enable_5", wifi5.findActionById("wifi_ssid1_enable").getId());
    }

    @Test
    public void tutorialFillsPagesAndButtons() {
        ExecuteActionTutorialResponse response = new ExecuteActionTutorialResponse();
        // The tutorial element declares its own default namespace, and its pages and buttons must
        // still be found under it. Page 1 holds its HTML in CDATA, page 2 as escaped entities.
        response.deserialize(reply("<execute><token>T-6</token>"
                + "<tutorial xmlns=\"http://www.talvera.es/schaman/oneclick/tutorial/1.0\" code=\"TUTO1\" manufacturer=\"ACME\" model=\"R1\">"
                + "<page id=\"1\"><content><![CDATA[<h1>Paso 1</h1>]]></content><buttons>"
                + "<positive label=\"Siguiente\" action=\"go\" value=\"2\"/><negative label=\"Llamar\" action=\"call\" value=\"1004\"/>"
                + "</buttons></page>"
                + "<page id=\"2\"><content>&lt;p&gt;Hecho&lt;/p&gt;</content><buttons><neutral label=\"Salir\" action=\"exit\"/>"
                + "</buttons></page></tutorial></execute>"));

        assertEquals("T-6", response.getToken().getValue());
        List<TutoPage> pages = response.getTutorial().getPages();
        assertEquals(2, pages.size());
        TutoPage first = pages.get(0);
        assertEquals("1", first.getId());
        // CDATA content is returned as the raw markup it encloses.
        assertEquals("<h1>Paso 1</h1>", first.getContent());
        assertEquals("Siguiente", first.getPositiveButton().getLabel());
        assertEquals(TutoButtonActionType.go, first.getPositiveButton().getAction());
        assertEquals("2", first.getPositiveButton().getValue());
        assertEquals(TutoButtonActionType.call, first.getNegativeButton().getAction());
        assertEquals("1004", first.getNegativeButton().getValue());
        // A page without a given button kind returns null for that button.
        assertNull(first.getNeutralButton());
        TutoPage second = pages.get(1);
        // Escaped entities are unescaped, so both ways of embedding HTML yield the same kind of
        // markup string.
        assertEquals("<p>Hecho</p>", second.getContent());
        assertEquals(TutoButtonActionType.exit, second.getNeutralButton().getAction());
        // A button without a value attribute has a null value.
        assertNull(second.getNeutralButton().getValue());
    }
}
