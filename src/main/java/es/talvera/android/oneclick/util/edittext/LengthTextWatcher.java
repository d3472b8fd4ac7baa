package es.talvera.android.oneclick.util.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.talvera.android.oneclick.R;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LengthTextWatcher implements TextWatcher {

    /**
     * [^ -~] matches any character outside the range from space to '~' (0x20 to 0x7E).
     */
    private final static Pattern NONASCIIPAT = Pattern.compile("[^ -~]"); // Patrón para validar que la cadena introducida solo contiene caracteres ASCII imprimibles.

    private Context context;
    private String headerText;
    private Button button;
    private TextView msg;
    private Integer length;
    private Integer minLength;
    private Integer maxLength;
    private boolean ascii;



    /**
     * Le proporcionas la longitud o el rango que precisas y te avisaré si el campo no cumple lo exigido.
     * @param length    Si se establece junto a minLength y maxLength, su mensaje tiene preferencia.
     */
    public LengthTextWatcher (Context context, String headerText, Button button, TextView msg, Integer length, Integer minLength, Integer maxLength, boolean ascii) {

        this.context = context;
        this.headerText = headerText;
        this.button = button;
        this.msg = msg;
        this.length = length;

        this.minLength = minLength;
        this.maxLength = maxLength;
        this.ascii = ascii;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //si interesa saber el texto mientras se cambia, y el texto antes de ser cambiado
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //si interesa saber el texto mientras se está cambiando
    }

    /**
     * Runs after every edit. Until the first edit, the button and the message keep whatever state
     * they had before.
     */
    @Override
    public void afterTextChanged(Editable s) {

        // Para la validación del formato ASCII
        Matcher mat = NONASCIIPAT.matcher(s);
        // A set, so a repeated bad character is listed only once. Its iteration order, and so the
        // order in the message, is not fixed.
        HashSet<String> wrongCharSet = new HashSet<String>();
        while (mat.find())
            wrongCharSet.add(mat.group());


        // Control del tamaño máximo y mínimo:
        boolean enabled =   (length    == null || s.length() == length.intValue())   &&    // Campo de igual longitud que  length
                            (minLength == null || s.length() >= minLength.intValue()) &&    // La longitud es mayor o igual que minLength
                            (maxLength == null || s.length() <= maxLength.intValue()) &&    // La longitud es menor o igual que maxLength
                            (    !ascii || wrongCharSet.isEmpty() );                // Formato ASCII correcto


        // Shows only one message even when several rules fail, so fixing one can reveal the next.
        button.setEnabled(enabled);


        // Mensajes: se muestra el primero que no se cumple, en orden length, rango, mínimo, máximo y ASCII.
        if (length != null && s.length() != length.intValue()) {

            // String.replace swaps every occurrence of CAMPO and X in the resource text, not just
            // the first one.
            msg.setText(
                    context.getResources()
                            .getString(R.string.input_longitudEquals)
                            .replace("CAMPO", headerText)
                            .replace("X", String.valueOf(length))
            );
            msg.setVisibility(View.VISIBLE);

        } else if (minLength != null && maxLength != null && (s.length() > maxLength.intValue() || s.length() < minLength.intValue())) {

            msg.setText(
                    context.getResources()
                            .getString(R.string.input_longitudBetween)
                            .replace("CAMPO", headerText)
                            .replace("MIN", String.valueOf(minLength))
                            .replace("MAX", String.valueOf(maxLength))
            );
            msg.setVisibility(View.VISIBLE);

        } else if (minLength != null && s.length() < minLength.intValue()) {

            msg.setText(
                    context.getResources()
                            .getString(R.string.input_longitudMin)
                            .replace("CAMPO", headerText)
                            .replace("MIN", String.valueOf(minLength))
            );
            msg.setVisibility(View.VISIBLE);

        } else if (maxLength != null && s.length() > maxLength.intValue()) {

            msg.setText(
                    context.getResources()
                            .getString(R.string.input_longitudMax)
                            .replace("CAMPO", headerText)
                            .replace("MAX", String.valueOf(maxLength))
            );
            msg.setVisibility(View.VISIBLE);

        } else if (ascii && !wrongCharSet.isEmpty()) {

            String s1 = (wrongCharSet.size() == 1) ? " el caracter" : " los caracteres";
            String aux2 = TextUtils.join(",", wrongCharSet);

            // The input_ASCII resource must take three %s arguments in this order: field name,
            // singular or plural phrase, comma-joined characters.
            msg.setText(String.format(context.getResources().getString(R.string.input_ASCII), headerText, s1, aux2));
            msg.setVisibility(View.VISIBLE);

        } else {

            msg.setVisibility(View.GONE);
        }

    }

}
