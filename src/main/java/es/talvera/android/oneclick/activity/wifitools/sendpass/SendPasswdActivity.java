/*
 * Lets the user pick one of the enabled Wi-Fi networks from the session's Wi-Fi configuration,
 * then share or copy a text holding its name, security type and password. On each resume or
 * refresh, a background task checks connectivity. With connectivity and a token it either reuses
 * the cached configuration or asks the web service for a new one, and the web-service callbacks
 * store the result in the session and redraw the panels. The status, select, send and error panels
 * are toggled so that, after loading, only those fitting the configuration's state are visible.
 * Picking a network fills the send text, which the send button shares and a click or long click
 * copies to the clipboard.
 */
package es.talvera.android.oneclick.activity.wifitools.sendpass;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.CompatUtils;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad de envío de contraseñas de las redes wifi
 */
public class SendPasswdActivity extends SchamanWsActivityBase implements View.OnClickListener, DialogRadioListListener,
        View.OnLongClickListener, DialogInfoListener, HeaderView.OnBackClickedListener,
        HeaderView.OnRefreshClickedListener {

    /**
     * Request code for the share chooser, matched in onActivityResult so a successful share can be
     * counted.
     */
    private final static int SHARE_REQUEST_CODE = 1;

    /**
     * Bundle key under which shared survives recreation, so a rotated screen does not send the
     * 'Enviada' event a second time.
     */
    private static final String SHARED = "SHARED";

    private HeaderView mHeaderView;
    private View statusPanel;
    private TextView statusText;
    private View scrollPanel;
    private View selectPanel;
    private View sendPanel;
    private Button selectButton;
    private TextView sendText1;
    private TextView sendText2;
    private Button sendButton;
    private TextView errorText;

    /**
     * Name of the network chosen in the radio dialog; reset to null every time
     * requestWifiConfigComplete redraws the panels.
     */
    private String ssidSelected;

    /**
     * Becomes true after the first successful share; once true, later successful shares send no
     * analytics event.
     */
    private boolean shared = false;

    /**
     * Binds views, fonts and listeners and leaves only the status panel visible; loading itself is
     * started from onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifitools_sendpasswd);

        // Cabecera
        mHeaderView = (HeaderView) findViewById(R.id.headerview);
        mHeaderView.setTitle(R.string.activityWTSend_title);
        mHeaderView.setOnBackClickedListener(this);
        mHeaderView.setOnRefreshClickedListener(this);

        // Panel status
        statusPanel = findViewById(R.id.wtSendPasswdActivity_status);
        statusPanel.setVisibility(View.VISIBLE);

        statusText = (TextView) findViewById(R.id.wtSendPasswdActivity_statusText);
        statusText.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        // Scroll panel
        scrollPanel = findViewById(R.id.wtSendPasswdActivity_scroll);

        // Panel de Seleccionar SSID
        selectPanel = findViewById(R.id.wtSendPasswdActivity_select);
        // Panel de Enviar passwd
        sendPanel = findViewById(R.id.wtSendPasswdActivity_send);

        // Content panels start hidden; requestWifiConfigComplete decides which ones to show once a
        // configuration is available.
        scrollPanel.setVisibility(View.GONE);
        selectPanel.setVisibility(View.GONE);
        sendPanel.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.wtSendPasswdActivity_selectText1)).setTypeface(Fonts.getInstance(this)
                .getVerdanaFont());
        ((TextView) findViewById(R.id.wtSendPasswdActivity_selectText2)).setTypeface(Fonts.getInstance(this)
                .getVerdanaFont());
        selectButton = (Button) findViewById(R.id.wtSendPasswdActivity_ButtonSelect);
        selectButton.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        selectButton.setOnClickListener(this);

        sendText1 = (TextView) findViewById(R.id.wtSendPasswdActivity_sendText1);
        sendText1.setTypeface(Fonts.getInstance(this).getVerdanaFont());
        sendText2 = (TextView) findViewById(R.id.wtSendPasswdActivity_sendText2);
        sendText2.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        // sendText2 answers both a click and a long click, and both copy its current text to the
        // clipboard.
        sendText2.setOnClickListener(this);
        sendText2.setOnLongClickListener(this);

        sendButton = (Button) findViewById(R.id.wtSendPasswdActivity_ButtonSend);
        sendButton.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        sendButton.setOnClickListener(this);

        // Error
        errorText = (TextView) findViewById(R.id.wtSendPasswdActivity_errormsg);
        errorText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
        errorText.setVisibility(View.GONE);

        // Tracker
        if (savedInstanceState == null) {

            // The screen-view hit and the 'Visita' event are sent only on a fresh start, so a
            // rotation does not count a second visit.
            TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();

            t.setScreenName("Enviar Contraseña");
            t.send(new HitBuilders.AppViewBuilder().build());

            t.send(new HitBuilders.EventBuilder().setCategory("Enviar Contraseña").setAction("Enviar Contraseña")
                    .setLabel("Visita").build());
        } else {
            // On recreation the share flag is restored instead, false if the key is absent.
            shared = savedInstanceState.getBoolean(SHARED, false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SHARED, shared);
    }

    /**
     * Puts the screen in its loading state: status text set, header started (stopped again in
     * requestWifiConfigComplete), all content panels and the error text hidden. Called before each
     * fetch so panels from an earlier load are not shown while waiting.
     */
    private void initView() {

        // Textos
        statusText.setText(getResources().getString(R.string.activityWTSend_obconf));

        // Header
        mHeaderView.start();

        // Muestra el panel de status, oculta el resto
        statusPanel.setVisibility(View.VISIBLE);
        scrollPanel.setVisibility(View.GONE);
        selectPanel.setVisibility(View.GONE);
        sendPanel.setVisibility(View.GONE);

        errorText.setVisibility(View.GONE);

    }

    /**
     * Pide la Configuración WIFI
     */
    private void requestWifiConfig() {

        // Si no hay datos o están outdated pide new
        if (Session.getInstance().getWifiConfig().isOutDated()) {
            // Inicializa
            initView();
            // Pide nueva configuración
            WebService.getInstance().getWifiConfig(Session.getInstance().getSchamanWsToken(), this);
        } else {
            // LLama al listener como si lo proporcionara la llamada en si
            requestWifiConfigComplete(true);
        }

    }

    /**
     * Controla los casos de vuelta de la config wifi
     */
    private void requestWifiConfigComplete(boolean showErrorText) {

        // Como si no devuelve nada seleccionado ...
        ssidSelected = null;

        // Oculta el panel de status y el header
        statusPanel.setVisibility(View.GONE);
        // Reached either directly from requestWifiConfig with cached data or from the web-service
        // callbacks. It leaves the loading state and then picks one of four outcomes: empty list,
        // unreadable password, no enabled SSID, or the select panel.
        mHeaderView.stop();

        // Si está vacía es que no hay info de config
        if (Session.getInstance().getWifiConfig().getWifis().isEmpty()) {

            // Empty list means no configuration data. With showErrorText false the error text
            // becomes INVISIBLE rather than GONE, hiding it while keeping its space;
            // onRequestError uses that for WsResponseException.
            scrollPanel.setVisibility(View.GONE);
            selectPanel.setVisibility(View.GONE);
            sendPanel.setVisibility(View.GONE);

            errorText.setVisibility(showErrorText ? View.VISIBLE : View.INVISIBLE);
            errorText.setText(getResources().getText(R.string.activityWTSend_error1));


        } else {

            // Si no es readeable
            if (!Session.getInstance().getWifiConfig().getWifis().get(0).getPasswdRedeable()) {

                // Only the first entry of getWifis is consulted; if its password is not readable,
                // no network list is offered.
                scrollPanel.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                sendPanel.setVisibility(View.GONE);

                errorText.setVisibility(showErrorText ? View.VISIBLE : View.INVISIBLE);
                errorText.setText(getResources().getText(R.string.activityWTSend_error2));

            } else {

                // Por si las moscas -- si no hay ninguna enabled --
                boolean encontrado = false;
                // Looks for at least one enabled SSID and stops at the first, so the list is
                // scanned at most once.
                for (SSID ssid : Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()) {
                    if (ssid.getEnabled()) {
                        encontrado = true;
                        break;
                    }
                }

                // With no enabled SSID the select dialog would be empty, so the third error
                // message is shown instead.
                if (!encontrado) {

                    scrollPanel.setVisibility(View.GONE);
                    selectPanel.setVisibility(View.GONE);
                    sendPanel.setVisibility(View.GONE);

                    errorText.setVisibility(showErrorText ? View.VISIBLE : View.INVISIBLE);
                    errorText.setText(getResources().getText(R.string.activityWTSend_error3));

                } else {

                    scrollPanel.setVisibility(View.VISIBLE);
                    selectPanel.setVisibility(View.VISIBLE);

                    // Resets the select button to its unselected look: prompt text, primary
                    // background, white text with shadow. onDialogRadioListClick switches it to
                    // the dropdown look after a pick.
                    selectButton.setText(getResources().getString(R.string.activityWTSend_buttonSelect));
                    CompatUtils.setBackground(selectButton, R.drawable.selector_button_principal);
                    selectButton.setTextColor(getResources().getColor(R.color.white));
                    selectButton.setShadowLayer(1, 1, 1, getResources().getColor(R.color.black));

                    // The send panel stays hidden until a network is picked in the dialog.
                    sendPanel.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);

                }

            }

        }

    }

    /**
     * Operaciones a realizar en el resume o refresh
     */
    private void onResumeOrRefresh() {

        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        new ResumeOrRefreshTask().execute();

    }

    /**
     * Clase privada para realizar el onResume o el Refresh
     */
    private class ResumeOrRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background check, so the loading state appears at
            // once.
            initView();

        }

        /**
         * The connectivity check runs off the UI thread; its result is handed to onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Hay conectividad?
            return ConnectivityUtils.isThereConnectivity();

        }

        @Override
        protected void onPostExecute(Boolean isThereConnectivity) {

            // Si no está terminando ...
            if (SendPasswdActivity.this.isFinishing()) {
                // The activity may have started finishing while the check ran; in that case no
                // view is touched and no dialog is shown.
                return;
            }

            // Hay conectividad??
            if (isThereConnectivity) {

                // Si no hay token
                if (Session.getInstance().getSchamanWsToken() == null) {
                    // Without a token the view is reset and onTokenExpired is called. A
                    // LoginResponse arriving in onRequestDone then clears the cached configuration
                    // and calls requestWifiConfig.
                    initView();
                    onTokenExpired(null);
                } else {
                    requestWifiConfig();
                }
            } else {
                // Without connectivity an info dialog opens with this activity as listener; its
                // click reaches onDialogInfoClick, which leaves the screen.
                ModalPanelUtils.showInfoMP(SendPasswdActivity.this, getResources().getString(R.string.error),
                        getResources().getString(R.string.activityNoConnection_text1), false, false,
                        SendPasswdActivity.this);
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity as info-dialog listener on the base class's listener on each
        // resume, before loading starts.
        schamanWsListenerImpl.setDialogInfoListener(this);

        /* Realiza las funciones comunes */
        onResumeOrRefresh();

    }

    @Override
    public void onDialogRadioListClick(String idDialog, Object value) {

        // The value comes from the radio list built in selectClick, which holds SSID names, hence
        // the cast to String.
        ssidSelected = (String) value;

        // Vemos cual está marcada
        SSID ssidSel = null;
        // Looks the picked name up among all SSIDs of the first configuration entry. The first
        // match wins, so duplicate names resolve to the earliest one; with no match the screen is
        // left unchanged.
        for (SSID ssid : Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()) {
            if (ssid.getSsid().equals(ssidSelected)) {
                ssidSel = ssid;
                break;
            }
        }

        if (ssidSel != null) {
            selectButton.setText(ssidSelected);
            CompatUtils.setBackground(selectButton, R.drawable.dropdown_bg_selector);
            selectButton.setTextColor(getResources().getColor(R.color.black));
            selectButton.setShadowLayer(0, 0, 0, getResources().getColor(R.color.black));

            // Any security type other than 'abierta' (compared ignoring case) gets the filled
            // share text. For 'abierta', an error text is shown and the intro text and send button
            // are hidden.
            if (!"abierta".equalsIgnoreCase(ssidSel.getSecType())) {

                String text = getResources().getString(R.string.activityWTSend_text4);
                // The template holds the _SSID_, _ENCTYPE_ and _PASSWD_ placeholders, filled with
                // the values HTML-escaped. The filled text is rendered as HTML.
                text = text.replace("_SSID_", TextUtils.htmlEncode(ssidSel.getSsid()));
                // For example, an SSID a<b is inserted as a&lt;b and displays as a<b after
                // Html.fromHtml, so characters in the values cannot add markup.
                text = text.replace("_ENCTYPE_", TextUtils.htmlEncode(ssidSel.getSecType()));
                text = text.replace("_PASSWD_", TextUtils.htmlEncode(ssidSel.getPasswd()));
                sendText2.setText(Html.fromHtml(text));

                sendText1.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);

            } else {

                sendText2.setText(getResources().getString(R.string.activityWTSend_error4));

                sendText1.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);

            }

            // The send panel is shown only when the picked name matched an SSID.
            sendPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Controla el evento "SeleccionSsid"
     */
    private void selectClick() {

        // Lista de Strings con los nombres
        List<String> ssids = new ArrayList<String>();
        // Only enabled SSIDs are listed, in configuration order; the select button is visible only
        // when requestWifiConfigComplete found at least one.
        for (SSID ssid : Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()) {
            if (ssid.getEnabled()) {
                ssids.add(ssid.getSsid());
            }
        }

        // The dialog reports the chosen name back through onDialogRadioListClick.
        ModalPanelUtils.showRadioListMP(null, this, getResources().getString(R.string.activityWTSend_mpheader),
                new ListDialogRadioListAdapter(null, ssids), true, this);

    }

    /**
     * Controla el evento "Enviar"
     */
    private void sendClick() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the displayed text of sendText2: the filled template as rendered plain text,
        // without its HTML tags.
        intent.putExtra(Intent.EXTRA_TEXT, sendText2.getText().toString());
        // Started for result so the outcome reaches onActivityResult under SHARE_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.activityWTSend_enviarHeader)), SHARE_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SHARE_REQUEST_CODE: // El tracker
                // Google analytics
                TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
                // Only RESULT_OK counts, and only while shared is still false, so at most one
                // 'Enviada' event is sent per saved screen state.
                if (resultCode == RESULT_OK && !shared) {
                    shared = true;
                    t.send(new HitBuilders.EventBuilder().setCategory("Enviar Contraseña").setAction("Enviar Contraseña")
                            .setLabel("Enviada").build());
                }
                break;
        }

    }

    /**
     * Copia el texto del passwd
     */
    private void copyToClipboard() {

        // Uses the android.text ClipboardManager; the copied text is the same displayed text that
        // sendClick shares.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        clipboard.setText(sendText2.getText());

        Toast.makeText(this, R.string.activityWTSend_text2copy, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onClick(View v) {

        // headerRefresh reloads like the header's refresh listener. Any other view id goes to
        // ActionFactory, which builds and runs an action for that view.
        switch (v.getId()) {
            case R.id.wtSendPasswdActivity_ButtonSelect:
                selectClick();
                break;
            case R.id.wtSendPasswdActivity_ButtonSend:
                sendClick();
                break;
            case R.id.wtSendPasswdActivity_sendText2:
                copyToClipboard();
                break;
            case R.id.headerRefresh:
                onResumeOrRefresh();
                break;
            default:
                ActionFactory.getInstance(this, v).execute();
                break;
        }

    }

    @Override
    public boolean onLongClick(View v) {

        copyToClipboard();
        // Returning true consumes the long click, so the view does not also deliver a click for
        // the same press.
        return true;

    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {

        // Si está terminándose
        if (SendPasswdActivity.this.isFinishing()) {
            // Responses arriving after the activity began finishing are dropped before the base
            // class sees them.
            return;
        }

        // The base class handles the response first. A configuration response is then stored in
        // the session and drawn. A login response clears the cached configuration and calls
        // requestWifiConfig again.
        super.onRequestDone(wsResponse);

        // Viene los datos de wiconf
        if (wsResponse instanceof GetWifiConfigResponse) {
            Session.getInstance().setWifiConfig(((GetWifiConfigResponse) wsResponse).getWifiConfig());

            // Continua el proceso
            requestWifiConfigComplete(true);
        } else if (wsResponse instanceof LoginResponse) {
            // Borra el caché del wifiConfig para volver a descargar la información
            Session.getInstance().getWifiConfig().clearCache();

            // Continua el proceso, recarga los datos
            requestWifiConfig();
        }

    }

    @Override
    public void onRequestError(WsRequest wsRequest, WsException wsException) {

        // Si está terminándose
        if (SendPasswdActivity.this.isFinishing()) {
            // Errors arriving after the activity began finishing are ignored.
            return;
        }

        // Borra el caché del wifiConfig para volver a descargar la información
        Session.getInstance().getWifiConfig().clearCache();

        // Si es una excepcion det tipo response
        if (wsException instanceof WsResponseException) {
            // Cargawificonfig y listener
            requestWifiConfigComplete(false);
            // In both branches the cached configuration is cleared before the redraw, and the base
            // class runs afterwards. A WsResponseException redraws with the error text invisible;
            // any other exception shows it.
            super.onRequestError(wsRequest, wsException);
        } else {
            // Cargawificonfig y listener
            requestWifiConfigComplete(true);
            super.onRequestError(wsRequest, wsException);
        }

    }

    /**
     * Every info dialog opened with this listener, such as the no-connectivity one, ends with
     * onBackPressed.
     */
    @Override
    public void onDialogInfoClick(int requestCode) {

        // Click del error_coneccion
        onBackPressed();

    }

    @Override
    public void onRequestTokenFailed(WsRequest wsRequest) {

        // Si está terminándose
        if (SendPasswdActivity.this.isFinishing()) {
            // A token failure after the activity began finishing is ignored.
            return;
        }

        // Borra el caché del wifiConfig para volver a descargar la información
        Session.getInstance().getWifiConfig().clearCache();

        // Cargawificonfig y listener
        requestWifiConfigComplete(true);
        // Handled like a non-response error: the cache is cleared, the panels are redrawn with the
        // error text visible, then the base class is called.
        super.onRequestTokenFailed(wsRequest);

    }

    @Override
    public void onBack() {

        // The header's back action just finishes this activity.
        finish();

    }

    @Override
    public void onRefresh() {

        // The header refresh repeats the whole resume sequence: loading view, connectivity check,
        // then the token and configuration steps.
        onResumeOrRefresh();

    }

}
