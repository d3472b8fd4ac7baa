package es.talvera.android.oneclick.util;

/**
 * Fields of an interface are implicitly public static final. The String and int values are
 * compile-time constants, so callers inline them and must be rebuilt after a change. The Integer
 * values are not compile-time constants.
 */
public interface Constants {
	// Parametros Button action
	final String SWS_ACTION_WIFI_ENABLE = "wifi_enable";
	/**
	 * START and END are joined around a middle part. For example, "wifi_ssid" + "1" + "_enable"
	 * gives "wifi_ssid1_enable".
	 */
	final String SWS_ACTION_WIFI_X_ENABLE_START = "wifi_ssid";
	final String SWS_ACTION_WIFI_X_ENABLE_END = "_enable";
	final String SWS_ACTION_WIFI_X_DISABLE = "wifi_ssidX_disable";
	/**
	 * This has the same value as SWS_ACTION_WIFI_X_ENABLE_START, so a prefix test alone cannot
	 * tell an enable action from a setsecurity action.
	 */
	final String SWS_ACTION_WIFI_X_SETSECURITY_START = "wifi_ssid";
	final String SWS_ACTION_WIFI_X_SETSECURITY_CONTENT = "_setsecurity_";
	final String SWS_ACTION_WIFI_X_SETSECURITY = "wifi_ssidX_setsecurity";
	final String SWS_ACTION_WIFI_SETCHANNEL = "wifi_setchannel";
	/**
	 * This begins with the SWS_ACTION_WIFI_SETCHANNEL value, so startsWith("wifi_setchannel")
	 * matches both. Test this value first, or compare with equals.
	 */
	final String SWS_ACTION_WIFI_SETCHANNEL_5_GHZ = "wifi_setchannel_5";
	final String SWS_ACTION_WIFI_X_SETSSID = "wifi_ssidX_setssid";

	final String SWS_PARAM_SOURCE_WIFI = "wifi";
	final String SWS_PARAM_SOURCE_TROUBLESHOOT = "troubleshoot";
	
	// Archivo cache del menu
    final static String MENU_STORED_FILENAME = "menubar.json";
    final static String MENU_STORED_ICONS_FOLDERNAME = "icons";
    
    
    // Valores menu desde fichero json
    final String JSON_MENU_MENU_KEY = "menu";

    // Parametros de pantalla
    // Bajo 360dpi 5 iconos en el menu principal
    final static Integer DENSITY_MENU_5_ICONS = 360;
    
    // Valores menu principal:
    final String JSON_MENU_ELEMENTS_KEY = "elements";

    // Parametros generales del item de menu
    final String JSON_MENU_TEXT_KEY = "text";
    final String JSON_MENU_TYPE_KEY = "type";
    final String JSON_MENU_LINK_KEY = "link";
    final String JSON_MENU_UPDATE_KEY = "update";
    final String JSON_MENU_PARAMS = "params";
    final String JSON_MENU_ENABLED_KEY = "enabled";
    final String JSON_MENU_LOGIN_KEY = "login";
    final String JSON_MENU_SCREENS = "screens";
    final String JSON_MENU_PLATFORMS = "platforms";
    final String JSON_MENU_VERSION_KEY = "version";

    // Parametros item menu
    final String JSON_MENU_ICON_KEY = "icon";
    final String JSON_MENU_NOMBRE_KEY = "nombre";
    final String JSON_MENU_POSITION_KEY = "position";
    final String JSON_MENU_ID_KEY = "id";
    
    // Sufijos de la descripción de los iconos
    final static String MENU_ICON_LDPI_DESCRIPTOR = "_32x32";
    /**
     * LDPI and MDPI share "_32x32", and XXDPI and XXXDPI share "_96x96", so each pair loads the
     * same icon file.
     */
    final static String MENU_ICON_MDPI_DESCRIPTOR = "_32x32";
    final static String MENU_ICON_HDPI_DESCRIPTOR = "_48x48";
    final static String MENU_ICON_XDPI_DESCRIPTOR = "_64x64";
    final static String MENU_ICON_XXDPI_DESCRIPTOR = "_96x96";
    final static String MENU_ICON_XXXDPI_DESCRIPTOR = "_96x96";
    /**
     * This suffix is added to an icon name to pick its selected-state variant.
     */
    final static String MENU_ICON_SELECT_DESCRIPTOR = "_sel";
    
	// Porcentaje del deslizamiento. Definido en %
    final static Integer SLIDE_PERCENTAGE = 70;
    
    // Fuentes de la app
    final static String TREBUCHET = "fonts/trebuc.ttf";
    final static String TREBUCHET_BOLD = "fonts/trebucbd.ttf";
    final static String VERDANA = "fonts/verdana.ttf";
    final static String VERDANA_BOLD = "fonts/verdanab.ttf";

    // Host conectividad
    final static String CONNECTIVITY_HOST = "http://www.google.es";
    /**
     * Port 53 is the DNS port, so this pair points at a public DNS resolver rather than a web
     * server.
     */
    final static String CONNECTIVITY_HOST_IP = "8.8.8.8";
    final static int CONNECTIVITY_HOST_SOCKET = 53;
    
    // Direccion del web service
    final static String WS_SCHAMAN_URL = "https://203.0.113.10:8181/OneClickWs/OneClickWs";

    // Timeout test connectividad (milisegundos)
    final static Integer CONNECTIVITY_TEST_TIMEOUT = 15 * 1000;

    // Timeout invalidardor cache config wifi (milisegundos)
    final static Integer WIFICONFIG_CACHE_TIMEOUT = 5 * 60 * 1000;

    // Timeout ws de invocacion
    final static Integer WEBSERVICE_TIMEOUT = 30 * 3 * 1000;

    // Timeout entre reintentos en el getDiagnosiss
    final static Integer WEBSERVICE_GETDIAGNOSIS_RETRY_TIMEOUT = 4 * 1000;
    
    // Url de la WEB a la que hacemos login
    final static String WEBOUT_LOGIN_ALTA_URL = "http://www.operator.example/clientes/registro/alta/";
    final static String WEBOUT_LOGIN_REMEMBER_USER_URL = "https://www.operator.example/clientes/registro/recordar-usuario/";
    final static String WEBOUT_LOGIN_REMEMBER_PASSWD_URL = "https://www.operator.example/clientes/registro/recordar-password/";

    // Urls de las preguntas frecuentes (popup diagnosticos)
    final static String WEBIN_FAQ_URL = "https://www.operator.example/app/faqsdiagnosticos.html";

    // Extras de navegaciones
    final static String WEBIN_URL_EXTRA = "webin_url_extra";
    /**
     * Keys for navigation extras. The sender and the receiver must use the same constant, and no
     * two extras in one Intent may share a key.
     */
    final static String WEBIN_NAME_EXTRA = "webin_name_extra";
    final static String WEBIN_AC_EXTRA = "webin_ac_extra";
    final static String WEBIN_AC_FROM_LOGIN_EXTRA = "webin_acfrom_login_extra";
    final static String WEBIN_URL_DEST_EXTRA = "webin_url_dest_extra";
    final static String WEBIN_CHECKLOGIN_EXTRA = "webin_checklogin_extra";
    final static String WEBIN_LOGIN_ERROR_EXTRA = "webin_login_error_extra";

    final static String VALORACIONAPP_STATE = "valoracionapp_state";

    // Extras para los menu de diagnóstico
    final static String DIAGNOSIS_ACTION_POSITION_EXTRA = "diagnosis_action_position_extra";
    final static String DIAGNOSIS_CHILD_POSITION_EXTRA = "diagnosis_child_position_extra";
    final static String DIAGNOSIS_GROUP_POSITION_EXTRA = "diagnosis_group_position_extra";

    // Extras medidor
    final static String MEDIDOR_SCHAMAN_ERROR_EXTRA = "medidor_schaman_error_extra";
    final static String MEDIDOR_CONNECTIVITY_EXTRA = "medidor_connectivity_extra";
    final static String MEDIDOR_CHECK_SSID_EXTRA = "medidor_check_ssid_extra";
    final static String MEDIDOR_CHECK_BSSID_EXTRA = "medidor_check_bssid_extra";
    final static String MEDIDOR_MODEM_BSSID_EXTRA = "medidor_modem_bssid_extra";
    final static String MEDIDOR_MODEM_CHANNEL_EXTRA = "medidor_modem_channel_extra";
    final static String MEDIDOR_MODEM_INVALID_CHANNELS_EXTRA = "medidor_modem_invalid_channels_extra";

    // extras para el tutorial de diagnostico
    final static String DIAGNOSIS_TUTORIAL_NAME_EXTRA = "diagnosis_tutorial_name_extra";

    // extras para la configuracion wifi
    final static String CONFWIFI_SSID_POSITION_EXTRA = "confwifi_ssid_position_extra";

    // Tags de las preferencias de sesion
    final static String SESION_ADDRESS = "c";
    /**
     * Session preference keys are single letters. LoginUtils stores encrypted values under them,
     * so renaming a key loses every stored session.
     */
    final static String SESION_PASSWD = "b";
    final static String SESION_USER = "a";
    final static String SESION_MAC = "d";
    final static String SESION_EXPIRATION_DATE = "e";
    final static String SESION_DEVICE_TYPE = "f";

    /**
     * These are the plain-text keys. LoginUtils.encodeAndEncryptOldPreferences moves each one to
     * its encrypted short key and then removes it.
     */
    final static String SESION_ADDRESS_OLD = "sesion_address";
    final static String SESION_PASSWD_OLD = "sesion_passwd";
    final static String SESION_USER_OLD = "sesion_user";

    /**
     * These are the values expected under SESION_DEVICE_TYPE.
     */
    final static String DEVICE_TABLET = "tablet";
    final static String DEVICE_SMARTPHONE = "handset";

    // Tags de las preferencias de la carga
    final static String BATTERY_LAST_CYCLE_LOAD_END = "battery_last_cycle_load_end";
    final static String BATTERY_LAST_CYCLE_CHARGE_METHOD = "battery_last_cycle_charge_method";
    final static String BATTERY_LAST_CYCLE_LOAD_START = "battery_last_cycle_load_start";
    final static String BATTERY_LAST_CYCLE_END = "battery_last_cycle_end";
    final static String BATTERY_LAST_CYCLE_START = "battery_last_cycle_start";

    // Tags para las preferencias de la valoración de la app
    final static String VALORACIONAPP_COUNTER_SEC = "valoracionapp_counter_sec";
    final static String VALORACIONAPP_COUNTER_FUTURE = "valoracionapp_counter_future";
    final static String VALORACIONAPP_COUNTER_CHANNEL= "valoracionapp_counter_channel";
    final static String VALORACIONAPP_COUNTER_DIAGNOSISOK = "valoracionapp_counter_diagnosisok";

    // Tags de cada uno de los ficheros de preferencias
    final static String COMPONENT_TUTORIALES = "tutoriales";
    /**
     * COMPONENT_DEVICE and COMPONENT_MASTER have the same value, so both name the same preferences
     * file.
     */
    final static String COMPONENT_DEVICE = "xmlmaster";
    final static String COMPONENT_MASTER = "xmlmaster";
    final static String COMPONENT_APNS = "xmlapns";
    final static String COMPONENT_BOTONERA = "botonera";

    // Tag de cada uno de los dialogs
    final static String WIFITOOLS_SEND_PASSWD_TAG = "wifitools_send_passwd_tag";
    final static String WIFITOOLS_CONF_WIFI_TAG = "wifitools_conf_wifi_tag";
    final static String WIFITOOLS_MEDIDOR_SENYAL_TAG = "wifitools_medidor_senyal_tag";
    final static String WIFITOOLS_MEDIDOR_INTERF_TAG = "wifitools_medidor_interf_tag";
    final static String PHONETOOLS_CONF_BASIC_TAG = "phonetools_conf_basic_tag";
    final static String PHONETOOLS_CALIDAD_DATOS_TAG = "phonetools_calidad_datos_tag";
    final static String PHONETOOLS_TEST_TAG = "phonetools_test_tag";
    final static String PHONETOOLS_USO_DATOS_TAG = "phonetools_uso_datos_tag";

    // Intervalos de la intensidad de la señal
    final static Integer RSSI_MAX    = -30;
    final static Integer RSSI_MIN    = -100;
    /**
     * Values are in dBm, and closer to zero is stronger. The range is ordered MAX -30 > EXCELENTE
     * -55 > BUENO -65 > REGULAR -70 > MIN -100. For example, -60 is below EXCELENTE but at or
     * above BUENO.
     */
    final static Integer RSSI_EXCELENTE = -55;
    final static Integer RSSI_BUENO = -65;
    final static Integer RSSI_REGULAR = -70;

    // Tipos de error
    final static int REQ_CODE_WS_OTHER_ERR = 1003;
    /**
     * Each code must stay distinct so that a result can be matched to its cause.
     */
    final static int REQ_CODE_ERROTHER = 1004;
    final static int REQ_CODE_NO_CONNECTIVITY = 1005;

    // Botones de la encuesta de diagnostico
    final static String DIAGNOSIS_SURVEY_BUTTON_OK = "SOLUCIONADO";
    final static String DIAGNOSIS_SURVEY_BUTTON_KO = "PERSISTE";
    final static String DIAGNOSIS_SURVEY_BUTTON_TEST = "PRUEBA";
}
