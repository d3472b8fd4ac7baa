/*
 * Builds and shows the app's modal dialogs (info, store update, confirm, radio list, text input,
 * checkbox and version prompts) and reports the user's choice to caller-supplied listener
 * interfaces. Each dialog gets a custom inflated header and body. Each show method inflates
 * dialog_header and a body layout, configures an AlertDialog.Builder with placeholder button
 * handlers and setCancelable(false), creates the dialog and calls show(); most then pass the real
 * View click listeners to putButtonsDialog. Those listeners replace the buttons' own click
 * handling, so such a dialog closes only when a listener calls dismiss(), which lets some dialogs
 * stay open on invalid input. String and resource-id overloads resolve resources and delegate to
 * one full implementation per dialog type.
 */
package es.talvera.android.oneclick.util.modalpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.CompatUtils;
import es.talvera.android.oneclick.util.edittext.LengthTextWatcher;
import es.talvera.android.oneclick.util.modalpanel.adapter.DialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogCheckListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInputListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and is declared abstract, so callers use it through the class name
 * without creating an instance.
 */
public abstract class ModalPanelUtils {

	/**
	 * Passed to setTextSize(float) through unboxing, so the 16 is read in scaled pixels (sp), the
	 * default unit of that overload.
	 */
	private static final Integer BUTTON_TEXT_SIZE = 16;

	/**
	 * Styles and wires the buttons of a dialog that has already been shown, since getButton looks
	 * up the button views the dialog built from its Builder. Setting a View.OnClickListener on the
	 * button itself overrides the Builder's DialogInterface handler and the automatic dismissal
	 * that comes with it, so each passed listener must call dismiss() itself. negativeButton is
	 * unboxed, so it must not be null; when true, the dialog must have been built with a negative
	 * button for the lookup to find one.
	 */
	private static void putButtonsDialog(final Context context,
			final AlertDialog dialog, Boolean negativeButton,
			OnClickListener positiveListener, OnClickListener negativeListener) {
		// Botones personalizados
		dialog.getButton(Dialog.BUTTON_POSITIVE)
				.setOnClickListener(positiveListener);
		dialog.getButton(Dialog.BUTTON_POSITIVE).setTypeface(
				Fonts.getInstance(context).getVerdanaFont());
		dialog.getButton(Dialog.BUTTON_POSITIVE).setTextSize(BUTTON_TEXT_SIZE);
		dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(
				context.getResources().getColor(R.color.mp_button_text));
		CompatUtils.setBackground(dialog.getButton(Dialog.BUTTON_POSITIVE),
				R.drawable.selector_button_dialog);

		// Only touches the negative button when the caller says one exists; the info and
		// required-update dialogs pass false and null here.
		if (negativeButton) {
			dialog.getButton(Dialog.BUTTON_NEGATIVE)
					.setOnClickListener(negativeListener);
			dialog.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(
					Fonts.getInstance(context).getVerdanaFont());
			dialog.getButton(Dialog.BUTTON_NEGATIVE)
					.setTextSize(BUTTON_TEXT_SIZE);
			dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(
					context.getResources().getColor(R.color.mp_button_text));
			CompatUtils.setBackground(dialog.getButton(Dialog.BUTTON_NEGATIVE),
					R.drawable.selector_button_dialog);
		}

		// Cambiamos el color de la linea separadora de la cabecera por defecto
		int dividerId = Resources.getSystem().getIdentifier("titleDivider",
				"id", "android");
		// The system id is looked up by name at runtime because the title divider is not a public
		// resource; where the theme has no such view the null check skips the recolor.
		View divider = dialog.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(context.getResources().getColor(
					R.color.cabecera_bg));
		}

	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, int headerText,
			String contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener,
			int requestCode) {
		// Resource-id overloads resolve header and message strings through the context's Resources
		// and end in the String/String variant with the full parameter list.
		showInfoMP(context, context.getResources().getString(headerText),
				contentText, contentTextCenter, contentTextSmall,
				dialogInfoListener, requestCode);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, int headerText,
			int contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener,
			int requestCode) {
		showInfoMP(context, context.getResources().getString(headerText),
				context.getResources().getString(contentText),
				contentTextCenter, contentTextSmall, dialogInfoListener,
				requestCode);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, String headerText,
			String contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener) {
		// Overloads without a request code pass 0, so a listener shared by several dialogs sees
		// the same code 0 for all of them.
		showInfoMP(context, headerText, contentText, contentTextCenter,
				contentTextSmall, dialogInfoListener, 0);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, String headerText,
			int contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener) {
		showInfoMP(context, headerText, context.getResources()
				.getString(contentText), contentTextCenter, contentTextSmall,
				dialogInfoListener, 0);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, int headerText,
			String contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener) {
		showInfoMP(context, context.getResources().getString(headerText),
				contentText, contentTextCenter, contentTextSmall,
				dialogInfoListener, 0);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(Context context, int headerText,
			int contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, DialogInfoListener dialogInfoListener) {
		showInfoMP(context, context.getResources().getString(headerText),
				context.getResources().getString(contentText),
				contentTextCenter, contentTextSmall, dialogInfoListener, 0);
	}

	/**
	 * Muestra un diálogo de información con el título y mensaje pasados
	 */
	public static void showInfoMP(final Context context, String headerText,
			String contentText, Boolean contentTextCenter,
			Boolean contentTextSmall, final DialogInfoListener dialogInfoListener,
			final int requestCode) {

		// Full implementation that the other showInfoMP variants delegate to; header and message
		// views are inflated with no parent and handed to the Builder as custom title and content.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Mensaje
		final View content = inflater.inflate(R.layout.dialog_message, null);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setText(contentText);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaFont());
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setGravity(contentTextCenter ? Gravity.CENTER
						: Gravity.LEFT);
		// getDimensionPixelSize already returns pixels, so the size is applied with
		// COMPLEX_UNIT_PX; the default sp unit would scale the value a second time. When
		// contentTextSmall is false the size comes from the dialog_message layout.
		if (contentTextSmall) {
			((TextView) content.findViewById(R.id.dialogmessage_text))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
							.getResources().getDimensionPixelSize(
									R.dimen.fontSize_small));
		}

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		// With cancelable false, the back key and touches outside do not close the dialog, so the
		// OK button is the only way out.
		builder.setCancelable(false);
		// The empty handler exists only so the Builder creates the positive button with the
		// platform OK label; the real behavior is attached after show() by putButtonsDialog.
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// create() builds the dialog here so the listeners below can capture and dismiss it; its
		// buttons are configured only after show().
		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss runs before the callback, so the dialog is already closing when the
				// listener runs, for instance when the listener opens another dialog.
				dialog.dismiss();
				// The listener is optional here; with null the button just closes the dialog,
				// which is how the radio-list error message is shown.
				if (dialogInfoListener != null) {
					dialogInfoListener.onDialogInfoClick(requestCode);
				}
			}
		};

		// Muestra el dialogo
		dialog.show();
		// Must follow show(), because the buttons styled and wired inside are looked up from the
		// shown dialog; the info dialog has no negative button, hence false and null.
		putButtonsDialog(context, dialog, false, positiveListener, null);
	}
	
	/**
	 * Muestra un diálogo de actualización con el mensaje pasado
	 */
	public static void showUpdateMP(final Context context, String contentText,
			final DialogInfoListener dialogInfoListener,
			final int requestCode) {

		// Shows a fixed-title update notice whose single button opens the store page for this app.
		// Unlike the other dialogs, it keeps the Builder's own button handler and standard button
		// styling instead of calling putButtonsDialog, and it recolors the title divider inline.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(R.string.updateDialogTitleText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Mensaje
		final View content = inflater.inflate(R.layout.dialog_message, null);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setText(contentText);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaFont());
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setGravity(Gravity.CENTER);

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		// A DialogInterface handler set on the Builder is followed by the dialog's own dismissal
		// after it returns, so the explicit dismiss below closes a dialog that would close anyway.
		builder.setPositiveButton(R.string.updateDialogButtonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any exception from startActivity, for example when no installed activity
						// handles the URI, is printed and swallowed, so the dialog still closes
						// and the listener is still told.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The details URI uses the package name of the running context, so the
							// store page opened is this app's own.
							intent.setData(Uri.parse("market://details?id="
									+ context.getPackageName()));
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						if (dialogInfoListener != null) {
							dialogInfoListener.onDialogInfoClick(requestCode);
						}
					}
				});

		final AlertDialog dialog = builder.create();

		// Muestra el dialogo
		dialog.show();

		// Cambiamos el color de la linea separadora de la cabecera
		// predeterminada
		int dividerId = Resources.getSystem().getIdentifier("titleDivider",
				"id", "android");
		// Same divider recolor as in putButtonsDialog, done after show() so the dialog's views
		// exist.
		View divider = dialog.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(context.getResources().getColor(
					R.color.cabecera_bg));
		}
	}

	/**
	 * Muestra un diálogo de confirmación con Aceptar y Cancelar
	 */
	public static void showConfirmMP(Integer idDialog, Context context,
			int headerText, int contentText,
			DialogConfirmListener confirmListener) {
		// Resolves the resource ids with Context.getString and delegates to the String variant;
		// idDialog is passed through untouched to the listener.
		ModalPanelUtils.showConfirmMP(idDialog, context,
				context.getString(headerText), context.getString(contentText),
				confirmListener);
	}

	/**
	 * Muestra un diálogo de confirmación con Aceptar y Cancelar
	 */
	public static void showConfirmMP(Integer idDialog, Context context,
			int headerText, String contentText,
			DialogConfirmListener confirmListener) {
		ModalPanelUtils.showConfirmMP(idDialog, context,
				context.getString(headerText), contentText, confirmListener);
	}

	/**
	 * Muestra un diálogo de confirmación con Aceptar y Cancelar
	 */
	public static void showConfirmMP(Context context, int headerText,
			String contentText, DialogConfirmListener confirmListener) {
		// Without an id, the listener receives null as idDialog, so it must handle a null
		// identifier.
		ModalPanelUtils.showConfirmMP(null, context,
				context.getString(headerText), contentText, confirmListener);
	}

	/**
	 * Muestra un diálogo de confirmación con Aceptar y Cancelar
	 */
	public static void showConfirmMP(Integer idDialog, final Context context,
			String headerText, String contentText,
			final DialogConfirmListener listener) {
		// Confirmation dialog: after dismissing, OK reports true and Cancel reports false to the
		// listener together with idDialog. The listener is called without a null check, so callers
		// must pass one.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Mensaje
		final View content = inflater.inflate(R.layout.dialog_message, null);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setText(contentText);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaFont());

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		// Both Builder buttons get empty handlers only so that the Builder creates them;
		// putButtonsDialog replaces their click behavior after show().
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onDialogConfirmClick(idDialog, true);
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel is reported too, with false, so the listener hears about either outcome.
				listener.onDialogConfirmClick(idDialog, false);
			}
		};

		// Muestra el dialogo
		dialog.show();
		putButtonsDialog(context, dialog, true, positiveListener,
				negativeListener);
	}

	/**
	 * Muestra un diálogo de confirmación para descargar la aplicación
	 */
	public static void showUpdateAppMP(Integer idDialog, final Context context,
			String headerText, String contentText,
			final DialogConfirmListener listener) {
		// Same flow as showConfirmMP but with literal button labels instead of platform strings;
		// the positive button reports true and the negative false.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Mensaje
		final View content = inflater.inflate(R.layout.dialog_message, null);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setText(contentText);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaFont());

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		// The labels are literal strings rather than resources, so they do not follow the device
		// locale.
		builder.setPositiveButton("Descargar Contoso App",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onDialogConfirmClick(idDialog, true);
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onDialogConfirmClick(idDialog, false);
			}
		};

		// Muestra el dialogo
		dialog.show();
		putButtonsDialog(context, dialog, true, positiveListener,
				negativeListener);
	}

	/**
	 * Muestra un diálogo con una lista de radio buttons
	 */
	public static void showRadioListMP(String idDialog,
			final Context context, String headerText,
			final DialogRadioListAdapter adapter, Boolean cancelable,
			final DialogRadioListListener listener) {

		// Radio-list dialog: the selection lives in the adapter, which item taps update and the OK
		// listener reads back. The dialog stays open until a choice is confirmed or, when
		// cancelable is true, until Cancel is pressed.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Lista
		final View content = inflater.inflate(R.layout.dialog_radiolist, null);

		ListView lv = (ListView) content
				.findViewById(R.id.dialogradiolist_options);
		// OK checks only the adapter's selected index, so an index already set in the adapter
		// before the call is accepted without any tap.
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap stores the row position in the adapter, and notifyDataSetChanged makes the
				// list rebind its rows so they can reflect the new selection.
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}

		});

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		// cancelable only controls whether a Cancel button exists; the back key and outside taps
		// are disabled in every case.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Si se puede cancelar
		if (cancelable) {
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK with no selection (null index) leaves this dialog open and stacks an error
				// info dialog on top, which works only because the View listener does not
				// auto-dismiss. With a selection, the callback receives the adapter's selected
				// value, not its index.
				if (adapter.getSelectedIndex() != null) {
					dialog.dismiss();
					listener.onDialogRadioListClick(idDialog,
							adapter.getSelectedValue());
				} else {
					showInfoMP(context, context.getResources().getString(
							R.string.error), context.getResources().getString(
							R.string.mpradiolist_optionRequired), true, false,
							null);
				}
			}
		};
		// Stays null when cancelable is false; putButtonsDialog then ignores it because it
		// receives the same false flag.
		OnClickListener negativeListener = null;

		if (cancelable) {
			negativeListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel closes without calling the listener, so the caller gets no callback
					// for a cancelled choice.
					dialog.dismiss();
				}
			};
		}

		// Muestra el dialogo
		dialog.show();
		// cancelable is unboxed here and above, so it must not be null.
		putButtonsDialog(context, dialog, cancelable, positiveListener,
				negativeListener);
	}

	/**
	 * Muestra un diálogo con un campo de texto. Restringe la longitud exacta,
	 * mínima o máxima del texto y, si ascii es true, admite solo caracteres
	 * ASCII imprimibles.
	 */
	public static void showInputMP(String idDialog, final Context context,
			String headerText, Boolean secret, String defaultValue,
			final Integer length, final Integer minLength,
			final Integer maxLength, final boolean ascii,
			final DialogInputListener dialogInputListener) {
		// Text-input dialog: secret chooses the body layout and its message and field views, and
		// the field starts with defaultValue. After show(), the OK button's enabled state and the
		// hint message are set once from that initial text. A LengthTextWatcher then receives the
		// same header, OK button, message view and limits for later edits, and putButtonsDialog
		// wires OK to report the text and Cancel to close silently. A null limit is skipped, and
		// ascii false skips the character check.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Vista
		View content;
		// The secret and plain layouts use different view ids, so the layout, the message view and
		// the edit field must all be chosen by the same flag.
		if (secret) {
			content = inflater.inflate(R.layout.dialog_secret, null);
		} else {
			content = inflater.inflate(R.layout.dialog_input, null);
		}
		// Editor texto
		TextView editMsg;
		if (secret) {
			editMsg = (TextView) content
					.findViewById(R.id.secretmessage_msg);
		} else {
			editMsg = (TextView) content
					.findViewById(R.id.inputmessage_msg);
		}
		final EditText editText;
		if (secret) {
			editText = (EditText) content.findViewById(R.id.secretmessage_edit);
		} else {
			editText = (EditText) content
					.findViewById(R.id.inputmessage_edit);
		}
		editMsg.setTypeface(Fonts.getInstance(context).getVerdanaFont());
		editText.setTypeface(Fonts.getInstance(context).getVerdanaFont());
		// Until the user types, getText() returns this initial value, and the checks below run
		// only on it.
		editText.setText(defaultValue);

		// Crear dialog y añadirle elementos
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		final AlertDialog dialog = builder.create();

		// Event personalizado que cierra el dialogo al pulsar en Aceptar
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK reports the field text as it stands; a disabled button delivers no clicks, so
				// this runs only while the button is enabled.
				dialog.dismiss();
				dialogInputListener.onDialogInputClick(idDialog, editText
						.getText().toString());
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes without calling the listener.
				dialog.dismiss();
			}
		};

		// Mostrar el dialog
		dialog.show();

		// The class [^ -~] matches any character outside the range from space to tilde, the
		// printable ASCII block, so accented letters, tabs and newlines all count as wrong.
		Pattern NONASCIIPAT = Pattern.compile("[^ -~]");
		Matcher mat = NONASCIIPAT.matcher(editText.getText());
		// A HashSet keeps each offending character once, so "ñaña" yields the single entry ñ; its
		// iteration order, and so the order in the message, is not defined.
		HashSet<String> wrongCharSet = new HashSet<String>();
		while (mat.find()) {
			wrongCharSet.add(mat.group());
		}

		// El botón de Aceptar solo se habilita si el valor inicial es válido
		dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(
				((length == null || editText.getText().length() == length)
						&& (minLength == null || editText.getText().length() >= minLength)
						&& (maxLength == null || editText.getText().length() <= maxLength) && (!ascii || wrongCharSet
							.isEmpty())));

		// Si el texto introducido no cumple los requisitos se muestra el
		// mensaje correspondiente
		if (length != null && editText.getText().length() != length) {
			// Only one message is shown, tried in this order: exact length, both bounds, lower
			// bound, upper bound, then ASCII. Any failing rule also disables OK above, so the
			// message is visible exactly when OK is disabled. CAMPO and X in the string are
			// replaced by the header and the required length.
			editMsg.setText(context
					.getResources()
					.getString(R.string.input_longitudEquals)
					.replace("CAMPO", headerText)
					.replace("X", String.valueOf(length)));
			editMsg.setVisibility(View.VISIBLE);
		} else if (minLength != null && maxLength != null
				&& (editText.getText().length() > maxLength || editText.getText()
						.length() < minLength)) {
			// With min 4, max 8 and a default of "abc", length 3 is below 4, so this branch shows
			// the range message with MIN 4 and MAX 8 rather than the plain minimum message.
			editMsg.setText(context
					.getResources()
					.getString(R.string.input_longitudBetween)
					.replace("CAMPO", headerText)
					.replace("MIN", String.valueOf(minLength))
					.replace("MAX", String.valueOf(maxLength)));
			editMsg.setVisibility(View.VISIBLE);
		} else if (minLength != null && editText.getText().length() < minLength) {
			// A short text reaches this branch only when maxLength is null; with both bounds set,
			// the range branch above has already handled it.
			editMsg.setText(context
					.getResources()
					.getString(R.string.input_longitudMin)
					.replace("CAMPO", headerText)
					.replace("MIN", String.valueOf(minLength)));
			editMsg.setVisibility(View.VISIBLE);
		} else if (maxLength != null && editText.getText().length() > maxLength) {
			// Likewise, a long text reaches this branch only when minLength is null.
			editMsg.setText(context
					.getResources()
					.getString(R.string.input_longitudMax)
					.replace("CAMPO", headerText)
					.replace("MAX", String.valueOf(maxLength)));
			editMsg.setVisibility(View.VISIBLE);
		} else if (ascii && !wrongCharSet.isEmpty()) {
			String s, aux2;
			// Singular or plural depends on how many distinct characters failed, not on how often
			// they occur: "ññ" gives " el caracter".
			if (wrongCharSet.size() == 1) {
				s = " el caracter";
			} else {
				s = " los caracteres";
			}
			// Joined with commas and no spaces, e.g. "ñ,€" or "€,ñ" for two characters.
			aux2 = TextUtils.join(",", wrongCharSet);
			// The resource string is a format that takes, in order, the header, the singular or
			// plural phrase and the character list.
			editMsg.setText(String.format(
					context.getResources()
					.getString(R.string.input_ASCII), headerText, s,
					aux2));
			editMsg.setVisibility(View.VISIBLE);
		} else {
			// Valid initial text hides the message with GONE, so it takes no space in the layout.
			editMsg.setVisibility(View.GONE);
		}

		// Añadir el TextWatcher para validar el texto al escribir
		editText.addTextChangedListener(new LengthTextWatcher(context,
				headerText, dialog.getButton(Dialog.BUTTON_POSITIVE), editMsg,
				length, minLength, maxLength, ascii));

		// Configurar botones del dialog
		putButtonsDialog(context, dialog, true, positiveListener,
				negativeListener);
	}

	/**
	 * Muestra un diálogo con un checkbox
	 */
	public static void showCheckMP(String idDialog, final Context context,
			String headerText, String checkText, Boolean defaultValue,
			final DialogCheckListener dialogCheckListener) {

		// Checkbox dialog: OK reports the box's state at the moment of the click, and Cancel
		// closes without a callback.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Header
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(headerText);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Checkbox
		final View content = inflater.inflate(R.layout.dialog_check, null);
		// The checkbox carries both the caption and the state; this layout uses no separate
		// message view.
		final CheckBox checkBox = (CheckBox) content
				.findViewById(R.id.checkmessage_check);

		checkBox.setTypeface(Fonts.getInstance(context).getVerdanaFont());
		// defaultValue is unboxed, so it must not be null.
		checkBox.setChecked(defaultValue);
		checkBox.setText(checkText);

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// dialogCheckListener is called without a null check, so callers must supply one.
				dialogCheckListener.onDialogCheckClick(idDialog,
						checkBox.isChecked());
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};

		// Muestra el dialogo
		dialog.show();
		putButtonsDialog(context, dialog, true, positiveListener,
				negativeListener);
	}

	/**
	 * Muestra un diálogo de actualización con el título y mensaje pasados. Si
	 * required es false se muestra el botón cancelar.
	 */
	public static void showUpdateConfirmMP(final Context context,
			int headerText, String contentText, final Boolean required,
			final DialogConfirmListener listener) {
		// Version prompt: required true leaves only the download button, and required false adds
		// Cancel. Each call sends an analytics event labelled "Visita", and the buttons send "Si"
		// or "No" under the same category and action.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Cabecera Personalizada
		final View customTitle = inflater.inflate(R.layout.dialog_header, null);
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setText(context.getResources().getString(headerText));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTextColor(context.getResources().getColor(
						R.color.mp_header_text));
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		((TextView) customTitle.findViewById(R.id.dialogheader_text))
				.setGravity(Gravity.CENTER_HORIZONTAL);

		// Mensaje
		final View content = inflater.inflate(R.layout.dialog_message, null);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setText(contentText);
		((TextView) content.findViewById(R.id.dialogmessage_text))
				.setTypeface(Fonts.getInstance(context).getVerdanaFont());

		// Crear Dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customTitle);
		builder.setView(content);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.download,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// required is unboxed here, in the action name and in the final call, so it must not be
		// null.
		if (!required) {
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}

		// Tracking
		final String actionName = "Versión " + (required ? "Requerida" : "Disponible");
		// The tracker and action name are captured by both listeners, so their events share the
		// category and action of the visit event.
		final TrackerAdapter t = OneClickApp.getInstance().getTracker();
		EventBuilder event = new HitBuilders.EventBuilder()
				.setCategory("Diálogo Versión")
				.setAction(actionName)
				.setLabel("Visita");
		// The visit event is sent as soon as the method runs, before create() and show().
		t.send(event.build());
		

		final AlertDialog dialog = builder.create();

		// Evento personalizado que hace cerrar el dialogo
		OnClickListener positiveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tracking
				EventBuilder event = new HitBuilders.EventBuilder()
						.setCategory("Diálogo Versión")
						.setAction(actionName)
						.setLabel("Si");
				t.send(event.build());
				
				// As in showUpdateMP, a failure to start the store activity is printed and
				// swallowed, so the dialog still closes and the listener still gets true.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="
							+ context.getPackageName()));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog closes even when required is true; the listener receives null as the
				// id and decides what happens next.
				dialog.dismiss();
				listener.onDialogConfirmClick(null, true);
			}
		};
		OnClickListener negativeListener = null;
		if (!required) {
			negativeListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Here the listener is called before the "No" event is sent, the reverse of
					// the positive path, where tracking comes first.
					listener.onDialogConfirmClick(null, false);
					
					// Tracking
					EventBuilder event = new HitBuilders.EventBuilder()
							.setCategory("Diálogo Versión")
							.setAction(actionName)
							.setLabel("No");
					t.send(event.build());
				}
			};
		}

		// Muestra el dialogo
		dialog.show();
		// Passing !required matches the negative-button step to whether the Builder created a
		// Cancel button.
		putButtonsDialog(context, dialog, !required, positiveListener,
				negativeListener);
	}

}
