/*
 * Builds an alert dialog fragment whose title, message, buttons and optional single-line text
 * field are set by chained setters before it is shown. onCreateDialog turns these fields into an
 * AlertDialog, first restoring them from the bundle written by onSaveInstanceState when the
 * fragment is recreated. A button press copies the field's text into editTextText, then tells the
 * weakly held callback whether OK was chosen. show catches IllegalStateException and logs it
 * through a BaseActivity when one can be found.
 */
package torlelor.viawebstudio.gui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/*==========================================================================================
  Diálogo para alerta. Ao pressionar um botão chama onAlertaClick(positivo), com positivo
  verdadeiro para o botão OK.
  O texto do botão OK pode ser trocado via setBotaoOK(R.string.outra). O botão Cancel só
  aparece se for setado via setBotaoCancel(R.string.outra).
  ==========================================================================================
  */
public class AlertaDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The caller implements this to learn which button closed the dialog; positivo is true only
     * for the positive button.
     */
    public interface AlertaCallback {
        void onAlertaClick(boolean positivo);
    }

    // Campos
    private String titulo;
    /**
     * Resource ids use 0 for "not set", and a non-null string of the same kind takes precedence
     * over the id.
     */
    private int resTitulo = 0;
    private String mensagem;
    private int resMensagem = 0;
    private int resBotaoOK = R.string.OK;
    private int resBotaoCancel = 0;
    /**
     * Held weakly so the dialog does not keep the caller alive. The callback is not written to the
     * saved state.
     */
    private WeakReference<AlertaCallback> callback;
    private AlertDialog dialog;
    private boolean mostrarEditText = false;
    private int editTextFlags = 0;
    private EditText editText;
    /**
     * Holds the field's text after a button press, so the callback can read it inside
     * onAlertaClick.
     */
    public String editTextText;
    /**
     * Null means no length limit.
     */
    private Integer maxLength;

    // Configuração
    public AlertaDialog setTitulo(String titulo) {
        this.titulo = titulo;
        return this;
    }

    public AlertaDialog setTitulo(int resTitulo) {
        this.resTitulo = resTitulo;
        return this;
    }

    public AlertaDialog setMensagem(String mensagem) {
        this.mensagem = mensagem;
        return this;
    }

    public AlertaDialog setMensagem(int resMensagem) {
        this.resMensagem = resMensagem;
        return this;
    }

    /**
     * Any of the three edit-text setters turns the text field on. The flags go to setInputType,
     * and 0 keeps the default input type.
     */
    public AlertaDialog configureEditText(int editTextFlags) {
        mostrarEditText = true;
        this.editTextFlags = editTextFlags;
        return this;
    }

    public AlertaDialog setEditTextText(String editTextText) {
        mostrarEditText = true;
        this.editTextText = editTextText;
        return this;
    }

    public AlertaDialog setMaxLength(int comprimentoMaximo) {
        mostrarEditText = true;
        maxLength = comprimentoMaximo;
        return this;
    }

    public AlertaDialog setBotaoOK(int resBotaoOK) {
        this.resBotaoOK = resBotaoOK;
        return this;
    }

    public AlertaDialog setBotaoCancel(int resBotaoCancel) {
        this.resBotaoCancel = resBotaoCancel;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("AlertaDialog.titulo", titulo);
        outState.putInt("AlertaDialog.resTitulo", resTitulo);
        outState.putString("AlertaDialog.mensagem", mensagem);
        outState.putInt("AlertaDialog.resMensagem", resMensagem);
        outState.putInt("AlertaDialog.resBotaoOK", resBotaoOK);
        outState.putInt("AlertaDialog.resBotaoCancel", resBotaoCancel);
        outState.putBoolean("AlertaDialog.mostrarEditText", mostrarEditText);
        outState.putInt("AlertaDialog.editTextFlags", editTextFlags);
        // The text is saved only once onCreateDialog has built the field; otherwise the restore
        // falls back to the current editTextText.
        if (editText != null) outState.putString("AlertaDialog.editTextText", editText.getText().toString());
        // A Bundle has no null int, so a missing key stands for no limit.
        if (maxLength != null) outState.putInt("AlertaDialog.maxLength", maxLength);
        super.onSaveInstanceState(outState);
    }

    public AlertaDialog setCallback(AlertaCallback callback) {
        this.callback = new WeakReference<>(callback);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // recupera o estado salvo
        if (savedInstanceState != null) {
            titulo = savedInstanceState.getString("AlertaDialog.titulo", titulo);
            resTitulo = savedInstanceState.getInt("AlertaDialog.resTitulo", resTitulo);
            mensagem = savedInstanceState.getString("AlertaDialog.mensagem", mensagem);
            resMensagem = savedInstanceState.getInt("AlertaDialog.resMensagem", resMensagem);
            resBotaoOK = savedInstanceState.getInt("AlertaDialog.resBotaoOK", resBotaoOK);
            resBotaoCancel = savedInstanceState.getInt("AlertaDialog.resBotaoCancel", resBotaoCancel);
            mostrarEditText = savedInstanceState.getBoolean("AlertaDialog.mostrarEditText", mostrarEditText);
            editTextFlags = savedInstanceState.getInt("AlertaDialog.editTextFlags", editTextFlags);
            editTextText = savedInstanceState.getString("AlertaDialog.editTextText", editTextText);
            // -1 marks "no limit" on the way back. A saved 20 gives 20, while a missing key with
            // maxLength null gives -1 and thus null.
            int itmp = savedInstanceState.getInt("AlertaDialog.maxLength", (maxLength != null) ? maxLength : -1);
            maxLength = (itmp != -1) ? itmp : null;
        }

        // cria o dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());

        // A string title wins over a resource title, and a resource id of 0 is skipped; the
        // message follows the same rule.
        if (titulo != null) builder.setTitle(titulo); else if (resTitulo != 0) builder.setTitle(resTitulo);
        if (mensagem != null) builder.setMessage(mensagem); else if (resMensagem != 0) builder.setMessage(resMensagem);

        if (mostrarEditText) {
            editText = new EditText(super.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            editText.setLayoutParams(layoutParams);
            editText.setSingleLine();
            if (editTextFlags != 0) editText.setInputType(editTextFlags);
            if (editTextText != null) editText.setText(editTextText);
            if (maxLength != null) {
                InputFilter[] inputFilters = {new InputFilter.LengthFilter(maxLength)};
                editText.setFilters(inputFilters);
            }
            builder.setView(editText);
        }

        // Without a callback the buttons get no listener and only dismiss the dialog. Cancel is
        // added only when a resource id was given.
        builder.setPositiveButton(resBotaoOK, (callback != null) ? this : null);
        if (resBotaoCancel != 0) builder.setNegativeButton(resBotaoCancel, (callback != null) ? this : null);
        dialog = builder.create();

        // layout para teclado virtual
        if (mostrarEditText) {
            // Clearing these flags lets the window take focus so the EditText can receive the soft
            // keyboard, which is then asked to stay visible.
            Window window = dialog.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // trata o IllegalStateException ao mostrar a janela
        try {
            // The isAdded check avoids adding the same fragment twice. A show after the activity
            // has saved its state can throw IllegalStateException, which is caught below.
            if (!super.isAdded()) super.show(manager, tag);
        } catch (IllegalStateException ignore) {
            // If the fragment has no activity, the callback is used instead when it is a
            // BaseActivity, so the failure can still be logged.
            FragmentActivity activity = super.getActivity();
            if ((activity == null) && (callback != null)) {
                AlertaCallback alertaCallback = callback.get();
                if (alertaCallback instanceof BaseActivity) activity = (BaseActivity) alertaCallback;
            }
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (baseActivity.log != null) baseActivity.log.write("ERRO: IllegalStateException tentando mostrar janela " + tag);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is captured before the callback runs, so onAlertaClick sees the current value
        // in editTextText.
        if (editText != null) {
            editTextText = editText.getText().toString();
            // The initial text is set before the length filter, so it can exceed maxLength; the
            // substring cuts it, for example maxLength 4 turns "abcdef" into "abcd".
            if ((maxLength != null) && (editTextText.length() > maxLength)) editTextText = editTextText.substring(0, maxLength);
        }
        AlertaCallback alertaCallback = (callback != null) ? callback.get() : null;
        if (alertaCallback != null) alertaCallback.onAlertaClick((which == DialogInterface.BUTTON_POSITIVE));
        // Clearing the reference means only the first click is reported; later clicks reach no
        // callback.
        callback = null;
    }

    /**
     * Updates the stored message and, once the dialog exists, the visible one. On recreation this
     * string takes precedence over any resource message.
     */
    public void changeMensagem(String mensagem) {
        this.mensagem = mensagem;
        if (dialog != null) dialog.setMessage(mensagem);
    }

    public void fechar() {
        // Does nothing before onCreateDialog has created the dialog.
        if (dialog != null) dialog.dismiss();
    }
}
