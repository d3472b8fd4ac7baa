/*
 * Shows a step-by-step tutorial for a diagnosis, using the tutorial held by the Session singleton.
 * The activity reads the title from the launching intent and shows page "1" at startup. Each page
 * is HTML in a WebView, with up to three buttons below it. gotoPage finds a page by id, loads its
 * content and rebuilds the buttons through drawButton. Each button's listener can move to another
 * page via gotoPage, start a mail or phone call via gotoCall, or leave the screen.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.base.ActivityBase;
import es.talvera.android.oneclick.pojo.schamanws.TutoButton;
import es.talvera.android.oneclick.pojo.schamanws.TutoPage;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.util.StringUtils;

import java.net.URLEncoder;
import java.util.List;

public class DiagDetailTutorialActivity extends ActivityBase implements OnClickListener {

	private WebView webView;
	/**
	 * Container for the three page buttons; it is shown or hidden as a whole for each page.
	 */
	private View botonera;
	private Button negativeButton, neutralButton, positiveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnosis_detail_tutorial);
		// The launching intent must carry this extra, or the calls below fail before the header is
		// built.
		String tutorialName = getIntent().getExtras().getString("diagnosis_tutorial_name_extra");
		// Strip the "VER TUTORIAL" prefix (12 characters) from the title
		if (tutorialName.toUpperCase().startsWith("VER TUTORIAL")) {
			tutorialName = tutorialName.substring(12).trim();
		}
		findViewById(R.id.headerBackButton).setOnClickListener(this);
		TextView headerText = ((TextView) findViewById(R.id.headerText));
		headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
		headerText.setText(tutorialName);
		findViewById(R.id.headerRefresh).setOnClickListener(this);
		((ImageView) findViewById(R.id.headerRefresh)).setImageDrawable(getResources().getDrawable(R.drawable.rewind));
		findViewById(R.id.headerProgress).setVisibility(View.GONE);

		List<TutoPage> pages = Session.getInstance().getCurrentTutorial().getPages();
		// The rewind button only makes sense with two or more pages, so it is hidden for zero or
		// one page. A null page list leaves it visible.
		if (pages != null && pages.size() <= 1) {
			findViewById(R.id.headerRefresh).setVisibility(View.INVISIBLE);
		}

		webView = (WebView) findViewById(R.id.diagnosisActivity_tutorialWebview);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		botonera = findViewById(R.id.diagnosisActivity_tutorialBotonera);
		negativeButton = (Button) findViewById(R.id.diagnosisActivity_tutorialBotoneraNegative);
		neutralButton = (Button) findViewById(R.id.diagnosisActivity_tutorialBotoneraNeutral);
		positiveButton = (Button) findViewById(R.id.diagnosisActivity_tutorialBotoneraPositive);

		negativeButton.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		neutralButton.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		positiveButton.setTypeface(Fonts.getInstance(this).getVerdanaFont());

		// The tutorial is assumed to start at the page whose id is "1"; the rewind button returns
		// to the same id.
		gotoPage("1");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The header refresh icon works as rewind here. Every other click, including the
			// header back button, goes to the shared ActionFactory handling.
			case R.id.headerRefresh:
				gotoPage("1");
				break;
			default:
				ActionFactory.getInstance(this, v).execute();
		}
	}

	/**
	 * A null TutoButton hides its button with INVISIBLE rather than GONE, so the remaining buttons
	 * keep their positions. Each call replaces the button's previous listener, so an old page's
	 * action never lingers.
	 */
	private void drawButton(final TutoButton tutoButton, Button button) {
		if (tutoButton != null) {
			button.setVisibility(View.VISIBLE);
			button.setText(tutoButton.getLabel());
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each call to drawButton creates a new listener, and that listener keeps the
					// TutoButton it was given, so actions always match the page being shown.
					switch (tutoButton.getAction()) {
						case go:
							gotoPage(tutoButton.getValue());
							break;
						case call:
							gotoCall(tutoButton.getValue());
							break;
						case exit:
							onBackPressed();
							break;
						default:
					}
				}
			});
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Takes the first page whose id matches. A null or empty id does nothing, so the current page
	 * stays on screen. An unknown id blanks both the WebView and the buttons.
	 */
	private void gotoPage(String pageId) {
		if (StringUtils.hasText(pageId)) {
			TutoPage tutoPage = null;
			for (TutoPage page : Session.getInstance().getCurrentTutorial().getPages()) {
				if (page.getId().equals(pageId)) {
					tutoPage = page;
					break;
				}
			}
			if (tutoPage == null) {
				webView.setVisibility(View.GONE);
				botonera.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.VISIBLE);
				// loadData expects URL-encoded content; spaces are kept as plain spaces instead of '+'
				webView.loadData(URLEncoder.encode(tutoPage.getContent()).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");

				// The button bar is hidden only when all three buttons are null; otherwise each
				// slot is handled by drawButton.
				if (tutoPage.getNegativeButton() == null && tutoPage.getNeutralButton() == null && tutoPage.getPositiveButton() == null) {
					botonera.setVisibility(View.GONE);
				} else {
					botonera.setVisibility(View.VISIBLE);
				}
				drawButton(tutoPage.getNegativeButton(), negativeButton);
				drawButton(tutoPage.getNeutralButton(), neutralButton);
				drawButton(tutoPage.getPositiveButton(), positiveButton);
			}
		}
	}

	/**
	 * An "@" anywhere in the value selects email through a chooser; any other non-empty value is
	 * dialled directly. A direct call needs the CALL_PHONE permission; without it only a short
	 * toast is shown.
	 */
	private void gotoCall(String numberOrMail) {
		if (StringUtils.hasText(numberOrMail)) {
			if (numberOrMail.contains("@")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + numberOrMail));
				startActivity(Intent.createChooser(intent, "Enviar correo"));
			} else if (ManifestUtils.hasPermission(this, Manifest.permission.CALL_PHONE)) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + numberOrMail));
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.activityDiagDetailTutorial_no_permission, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
