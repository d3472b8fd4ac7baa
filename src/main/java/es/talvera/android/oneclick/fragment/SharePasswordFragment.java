/*
 * Shows the network name, security type and password of one saved network, and lets the user copy
 * that text or send it through another app. onCreate finds the network by the unique id passed in
 * the arguments, asking each Wifi of the session's configuration in turn until one returns a
 * match. onCreateView then builds the label from that network, or shows an open-network message
 * with the help text and send button hidden. Tapping or long-pressing the label copies its text,
 * and the button opens a share chooser. A successful share is logged to analytics once, and the
 * shared flag survives recreation through the saved state.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.view.HeaderView;

import java.util.List;

public class SharePasswordFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, HeaderView.OnBackClickedListener {

	/**
	 * Argument key for the unique id of the network to show; read in onCreate.
	 */
	public static final String ARG_SSID_UNIQUE_ID = "sharePasswordFragment.ssid.uniqueid";

    /**
     * Bundle key under which shared survives recreation.
     */
    private static final String INST_SAVED_SHARED = "SHARED";

	TextView helpLabel;
	TextView infoToSendLabel;
	Button sendButton;

	private String ssidUniqueId;
	private SSID ssid;
    private static final int SHARE_REQUEST_CODE = 1;
    /**
     * Set by the first successful share, so later shares from this fragment, even after
     * recreation, send no more events.
     */
    boolean shared = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Si es la primera vez que se lanza la fragment, metemos un evento en Analytics
        if (savedInstanceState == null) {
            TrackerAdapter t = OneClickApp.getInstance().getTracker();
            t.setScreenName("Enviar Contraseña");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Enviar Contraseña")
                    .setAction("Enviar Contraseña")
                    .setLabel("Visita")
                    .build());
        } else {
            shared = savedInstanceState.getBoolean(INST_SAVED_SHARED, false);
        }

        // Inicializamos la fragment con los argumentos recibidos (si los hay)
        if (getArguments() != null) {
            ssidUniqueId = getArguments().getString(ARG_SSID_UNIQUE_ID);
            // Each Wifi is asked in list order and the loop stops at the first non-null SSID; when
            // none matches, ssid ends null.
            List<Wifi> wifis = Session.getInstance().getWifiConfig().getWifis();
            for (Wifi wifi : wifis) {
                ssid = wifi.findSsidByUniqueId(ssidUniqueId);
                if (ssid != null) {
                    break;
                }
            }
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INST_SAVED_SHARED, shared);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_share_password, container, false);
		HeaderView headerView = (HeaderView)view.findViewById(R.id.headerview);
		headerView.setTitle(R.string.activityWTSend_title);
		headerView.showRefresh(false);
		headerView.showBackButton(true);
		headerView.setOnBackClickedListener(this);
		sendButton = (Button)view.findViewById(R.id.wtSendPasswdActivity_ButtonSend);
		sendButton.setTypeface(Fonts.getInstance(inflater.getContext()).getVerdanaBoldFont());
		sendButton.setOnClickListener(this);
		helpLabel = (TextView)view.findViewById(R.id.wtSendPasswdActivity_sendText1);
		Fonts.setVerdanaFont(helpLabel);
		infoToSendLabel = (TextView)view.findViewById(R.id.wtSendPasswdActivity_sendText2);
		Fonts.setVerdanaBoldFont(infoToSendLabel);
		infoToSendLabel.setOnClickListener(this);
		infoToSendLabel.setOnLongClickListener(this);

		// Si la wifi es abierta, generamos el label en consecuencia
		if (ssid.isSecurityOpen()) {
			// Redes abiertas
			infoToSendLabel.setText(getResources().getString(R.string.activityWTSend_error4));
			// An open network has no password to send, so only the message stays and the help text
			// and send button are hidden.
			helpLabel.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
		} else {
			// Para el resto damos la información correspondiente
			String text = getResources().getString(R.string.activityWTSend_text4);
			// Placeholders in the resource string are replaced with the values HTML-escaped. The
			// result is parsed as HTML, so the resource may hold markup but the values show as
			// they are.
			text = text.replace("_SSID_", TextUtils.htmlEncode(ssid.getSsid()));
			text = text.replace("_ENCTYPE_", TextUtils.htmlEncode(ssid.getSecType()));
			text = text.replace("_PASSWD_", TextUtils.htmlEncode(ssid.getPasswd()));
			// Html.fromHtml turns the markup into styled text; copying and sending then use this
			// shown text, not the raw HTML.
			infoToSendLabel.setText(Html.fromHtml(text));
			helpLabel.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
		return view;
	}


	private void copyToClipboard(Context context) {
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies whatever the label shows at that moment, which for an open network is the
		// open-network message.
		clipboard.setText(infoToSendLabel.getText());
        Toast.makeText(context, R.string.activityWTSend_text2copy, Toast.LENGTH_SHORT).show();
	}

	private void sendClick(Context context) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// toString sends the label's plain text, without the styling from the HTML markup.
		intent.putExtra(Intent.EXTRA_TEXT, infoToSendLabel.getText().toString());
		// Started for a result so onActivityResult can learn whether the share went through;
		// SHARE_REQUEST_CODE ties the reply to this call.
		startActivityForResult(Intent.createChooser(intent, context.getString(R.string.activityWTSend_enviarHeader)), SHARE_REQUEST_CODE);
	}

	@Override
	public void onClick(View v) {
		// Only the label and the send button use this listener; any other id does nothing.
		switch (v.getId()) {
			case R.id.wtSendPasswdActivity_sendText2:
				copyToClipboard(v.getContext());
				break;
			case R.id.wtSendPasswdActivity_ButtonSend:
				sendClick(v.getContext());
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		copyToClipboard(v.getContext());
		// Returning true consumes the long press, so it is not also handled as a click and the
		// text is copied once.
		return true;
	}

    @Override
    public void onBack() {
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SHARE_REQUEST_CODE:
                // Si puede meter un evento en Analytics
                TrackerAdapter t = OneClickApp.getInstance().getTracker();
                // The "Enviada" event is sent only for a RESULT_OK reply when no share has been
                // logged yet; a cancelled chooser or a repeat share logs nothing.
                if (resultCode == Activity.RESULT_OK && !shared) {
                    shared = true;
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Enviar Contraseña")
                            .setAction("Enviar Contraseña")
                            .setLabel("Enviada")
                            .build());
                }
                break;
        }
    }
}
