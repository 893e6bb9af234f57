/*
 * A full-screen numeric keypad dialog that builds a digit string from ten digit keys and a delete
 * key, shows it in a text field (one asterisk per digit when isPassword is set) and passes the
 * result to a callback. The host calls configurar to set the title and button string ids, the
 * length limits, a starting value and the callback; the same fields, except the callback, go into
 * the saved-instance Bundle and are read back in onCreateView. Every change to numString goes
 * through formatarEntrada, which redraws the field and enables the confirm buttons only when the
 * length is within the limits. The delete key removes a character on press, then repeats through a
 * Handler that posts run until release.
 */
package torlelor.viawebstudio.gui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;

public class NumKeyboardDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener, Runnable {

    /**
     * Receives the outcome; each confirm or cancel click calls one of these after dismissing, and
     * only while the weakly held callback is still reachable.
     */
    public interface NumKeyboardCallback {
        public void onNumKeyboardSuccess( String s );
        public void onNumKeyboardCancel();
    }

    private Log log;
    /**
     * Weak, so the dialog does not keep the host alive; it is not saved in the Bundle, so after
     * recreation setCallback must be called again or clicks report nothing.
     */
    private WeakReference<NumKeyboardCallback> callback;


    private TextView tituloLabel;
    private EditText entradaText;
    private Button cancelarButton;
    private Button processarButton;
    private Button okButton;

    /**
     * Digits typed so far; null means nothing entered and counts as length zero everywhere. When
     * maxSize is set it is also the builder's initial capacity.
     */
    private StringBuilder numString;
    /**
     * A zero id means the default: the title keeps its layout text, and the buttons use
     * R.string.Cancelar and R.string.OK (see configurarLabels).
     */
    private int tituloStrId;
    private int processarStrId;
    private int cancelarStrId;
    /**
     * maxSize zero or less means no upper limit; minSize zero means an empty entry can be
     * confirmed.
     */
    private int minSize = 0;
    private int maxSize = 0;
    private boolean isPassword = false;

    private Handler timerHandler;
    /**
     * Set on the first touch event of a delete press so later MOVE events of the same press do not
     * delete again; cleared on UP, CANCEL or the click.
     */
    private boolean backPressed = false;



    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Usa o tema de tela cheia nesta dialog
        super.setStyle( DialogFragment.STYLE_NORMAL, R.style.AppTheme_Fullscreen );
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  ) {
        if ( log != null ) log.write("Criando tela de teclado numerico");

        // The current field values serve as defaults for any key missing from the Bundle.
        if ( savedInstanceState != null ) {
            tituloStrId = savedInstanceState.getInt(  "NumKeyboardDialog.tituloStrId", tituloStrId  );
            minSize     = savedInstanceState.getInt(  "NumKeyboardDialog.minSize"    , minSize      );
            maxSize     = savedInstanceState.getInt(  "NumKeyboardDialog.maxSize"    , maxSize      );
            isPassword  = savedInstanceState.getBoolean("NumKeyboardDialog.isPassword" , isPassword );
            String numStringSalva   = savedInstanceState.getString(  "NumKeyboardDialog.numString" );
            if ( numStringSalva != null ) {
                // The builder is created here only when absent, with maxSize as capacity when set,
                // and the saved text is appended to it.
                if ( numString == null ) {
                    if ( maxSize <= 0 ) numString = new StringBuilder();
                    else                numString = new StringBuilder( maxSize );
                }
                numString.append(numStringSalva);
            }
            processarStrId = savedInstanceState.getInt(  "NumKeyboardDialog.processarStrId", processarStrId );
            cancelarStrId  = savedInstanceState.getInt(  "NumKeyboardDialog.cancelarStrId" , cancelarStrId  );
        }

        // Infla o layout usado pela dialog
        View view = inflater.inflate( R.layout.num_keyboard_dialog, container, true);
        tituloLabel = view.findViewById( R.id.tituloLabel );
        entradaText = view.findViewById( R.id.entradaText );
        cancelarButton = view.findViewById( R.id.cancelarButton );
        cancelarButton.setOnClickListener( this );
        processarButton = view.findViewById( R.id.processarButton );
        processarButton.setOnClickListener( this );
        okButton = view.findViewById( R.id.buttonOK );
        okButton.setOnClickListener( this );

        // The delete key gets both listeners: onTouch deletes and schedules the repeat, while its
        // click only stops the repeat.
        ImageButton backButton = view.findViewById( R.id.buttonBack );
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);

        view.findViewById( R.id.button0 ).setOnClickListener(this);
        view.findViewById( R.id.button1 ).setOnClickListener(this);
        view.findViewById( R.id.button2 ).setOnClickListener(this);
        view.findViewById( R.id.button3 ).setOnClickListener(this);
        view.findViewById( R.id.button4 ).setOnClickListener(this);
        view.findViewById( R.id.button5 ).setOnClickListener(this);
        view.findViewById( R.id.button6 ).setOnClickListener(this);
        view.findViewById( R.id.button7 ).setOnClickListener(this);
        view.findViewById( R.id.button8 ).setOnClickListener(this);
        view.findViewById( R.id.button9 ).setOnClickListener(this);

        // Views exist only from here on, so a configurar call made before the view was created is
        // applied to the labels and entry now.
        configurarLabels();
        formatarEntrada();

        // Toques na entradaText sao tratados em onTouch sem abrir o teclado do sistema
        if ( entradaText != null ) entradaText.setOnTouchListener(this);

        return view;
    }


    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        // Above LOLLIPOP_MR1 this overload returns at once, leaving the log to the Context
        // overload.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) return;

        if ( activity instanceof BaseActivity ) {
            log = ( (BaseActivity) activity ).log;
            log.write("NumKeyboard anexado num Activity");
        } else {
            if ( log != null ) log.write("Erro: NumKeyboard sendo anexado numa activity que NAO extends FragmentActivity!");
            log = null;
        }
    }


    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );

        // The log is borrowed from the hosting BaseActivity; any other host leaves it null, and
        // uses of log elsewhere check for null.
        if ( context instanceof BaseActivity ) {
            log = ( (BaseActivity) context ).log;
            log.write("NumKeyboard anexado num Context");
        } else {
            if ( log != null ) log.write("Erro: NumKeyboard sendo anexado num context que NAO extends FragmentActivity!");
            log = null;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A later attach sets log again but not the callback.
        log = null;
        callback = null;
    }


    /**
     * numString is written only when non-null, so on restore the key is missing and the entry
     * stays empty.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        outState.putInt( "NumKeyboardDialog.tituloStrId" , tituloStrId );
        if ( numString != null )
                outState.putString( "NumKeyboardDialog.numString" , numString.toString() );
        outState.putInt( "NumKeyboardDialog.processarStrId" , processarStrId );
        outState.putInt( "NumKeyboardDialog.cancelarStrId" , cancelarStrId );
        outState.putInt(     "NumKeyboardDialog.minSize", minSize );
        outState.putInt(     "NumKeyboardDialog.maxSize", maxSize );
        outState.putBoolean( "NumKeyboardDialog.isPassword", isPassword );

        super.onSaveInstanceState( outState );
    }


    /**
     * Works before or after the view exists, since configurarLabels and formatarEntrada skip views
     * that are still null. A null numString clears the entry; otherwise it is copied into a new
     * builder without a length check, so with maxSize 4 a starting value of "12345" leaves the
     * confirm buttons disabled.
     */
    public void configurar( int tituloStrId, int processarStrId, int cancelarStrId, int minSize, int maxSize, boolean isPassword, String numString, NumKeyboardCallback callback ) {
        this.tituloStrId = tituloStrId;
        this.processarStrId = processarStrId;
        this.cancelarStrId  = cancelarStrId;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.isPassword = isPassword;
        if ( numString != null ) {
            if ( maxSize <= 0 )  this.numString = new StringBuilder();
            else this.numString = new StringBuilder( maxSize );
            this.numString.append( numString );
        } else this.numString = null;

        setCallback( callback );
        configurarLabels();
        formatarEntrada();
    }


    /**
     * Null is the empty state; the next digit creates a new builder.
     */
    public void apagarString() {
        this.numString = null;
        formatarEntrada();
    }


    public void setCallback( NumKeyboardCallback callback ) {
        this.callback = new WeakReference<>( callback );
    }


    /**
     * Both confirm buttons share processarStrId, so they always show the same text.
     */
    private void configurarLabels() {
        if ( tituloLabel != null && this.tituloStrId != 0 )
                tituloLabel.setText( this.tituloStrId );
        if ( cancelarButton != null )
                cancelarButton.setText(
                        ( cancelarStrId == 0 ) ? R.string.Cancelar
                                : cancelarStrId
                );
        if ( processarButton != null )
                processarButton.setText(
                        ( processarStrId == 0 ) ? R.string.OK
                                : processarStrId
                );
        if ( okButton != null )
                okButton.setText(
                        ( processarStrId == 0 ) ? R.string.OK
                                : processarStrId
                );
    }


    private void formatarEntrada() {
        // Returns early until onCreateView has found the views; onCreateView calls it again once
        // they exist.
        if ( entradaText == null || processarButton == null || okButton == null ) return;

        // Habilita botoes conforme tamanho da strings eh menor ou
        // igual ao maximo permitido e que exista pelo menos o minimo
        int len;
        boolean enableBotao;

        len = 0;
        if ( numString != null ) len = numString.length();

        // Lembrando que se tamanho minimo for zero, entao
        // o botao estara sempre habilitado
        if ( ( len < minSize ) || ( ( maxSize > 0 ) && ( len > maxSize ) ) ) enableBotao = false;
        else enableBotao = true;
        // Example with minSize 4 and maxSize 6: three digits disable both confirm buttons and four
        // to six enable them; with maxSize 0, any length of at least minSize enables them.
        processarButton.setEnabled( enableBotao );
        okButton.setEnabled( enableBotao );

        // Formata entrada digitada numa string
        StringBuilder sb = new StringBuilder( len );
        // In password mode only the length reaches the field, never the digits themselves.
        if ( isPassword ) {
            for ( int i = 0; i < len; ++i ) sb.append('*');
        } else {
            if ( numString != null ) sb.append( numString );
        }
        entradaText.setText( sb.toString() );
        // Keeps the cursor after the last character.
        entradaText.setSelection( sb.length() );
    }


    /**
     * Appends one digit unless maxSize is reached; with maxSize 4 a fifth press is ignored and the
     * field is not redrawn.
     */
    private void keyClicked( char ch ) {
        if ( numString == null ) {
            if ( maxSize <= 0 ) numString = new StringBuilder();
            else
            // StringBuilder( capacity_arraybuffer )
            numString = new StringBuilder( maxSize );
        }

        // Confere se tamanho maximo foi atingido
        if ( ( maxSize > 0 ) && ( numString.length() >= maxSize ) ) return;

        numString.append(ch);
        formatarEntrada();
    }


    /**
     * On the delete key it deletes one character per press and starts the repeat; on entradaText
     * it passes the touch to the field with input turned off.
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        if ( v != entradaText ) {
            // Botao de apagar: apaga um caractere e, se sobrar texto,
            // agenda a repeticao enquanto o botao estiver pressionado
            int acao = event.getActionMasked();
            if ( acao == MotionEvent.ACTION_UP || acao == MotionEvent.ACTION_CANCEL ) {
                // Released, also off the key where no click fires: the repeat stops and the next
                // press deletes again.
                if ( timerHandler != null ) timerHandler.removeCallbacks( this );
                backPressed = false;
                return false;
            }
            // Only the first event of a press deletes; later MOVE events are ignored until
            // release.
            if ( backPressed ) return false;
            backPressed = true;
            int len = 0;
            if ( numString != null ) len = numString.length();
            if ( len > 0 ) {
                numString.deleteCharAt( len -1 );
                formatarEntrada();
            }
            // The repeat starts only if a character remains after this delete: with three digits,
            // one goes now and run removes the next after 500 ms, then every 50 ms. The Handler is
            // created on the thread that handles touches, so run executes there as well.
            if ( len > 1 ) {
                if ( timerHandler == null ) timerHandler = new Handler();
                timerHandler.postDelayed( this , 500 );
            }

            // Returning false leaves the event to the button, so its click still fires and ends
            // the press.
            return false;
        }
        if ( entradaText == null ) return false;

        // Trata o toque sem tipo de entrada para nao abrir o teclado do sistema
        int inputType = entradaText.getInputType();
        // With TYPE_NULL in place during onTouchEvent the system keyboard does not open; the
        // original type is restored at once, so the field keeps its setting.
        entradaText.setInputType( InputType.TYPE_NULL );
        boolean consumido = entradaText.onTouchEvent( event );
        entradaText.setInputType( inputType );
        // Cursor sempre no final do texto
        entradaText.setSelection( entradaText.getText().length() );
        return consumido;
    }


    /**
     * Repeat step of the delete key: removes one character and reposts itself after 50 ms while
     * more than one remained, so it stops once the entry is empty; release cancels it through
     * removeCallbacks.
     */
    @Override
    public void run() {
        int len = 0;
        if ( numString != null ) len = numString.length();
        if ( len > 0 ) {
            numString.deleteCharAt( len -1 );
            formatarEntrada();
        }
        if ( len > 1 ) {
            if ( timerHandler != null ) timerHandler.postDelayed( this , 50 );
        }
    }


    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {

            case R.id.cancelarButton:
                if ( log != null ) log.write("Botao Cancelar clicado, abortando tudo");
                // The dialog is dismissed before notifying, so the callback runs while it is
                // already closing.
                dismiss();
                NumKeyboardCallback callbackCancel = null;
                if ( callback != null ) callbackCancel = callback.get();
                if ( callbackCancel != null ) callbackCancel.onNumKeyboardCancel();
                break;

            case R.id.processarButton:
            case R.id.buttonOK:
                if ( log != null ) log.write("Botao Processar clicado, retornando valor para callback");
                dismiss();
                NumKeyboardCallback callbackOK = null;
                if ( callback != null ) callbackOK = callback.get();
                if ( callbackOK != null ) {
                    // An empty entry is reported as an empty string, never null.
                    String s = "";
                    if ( numString != null ) s = numString.toString();
                    callbackOK.onNumKeyboardSuccess( s );
                }
                break;

            case R.id.buttonBack:
                // The click comes at the end of the delete press and only stops the repeat; the
                // deletion already happened in onTouch.
                if ( timerHandler != null ) timerHandler.removeCallbacks( this );
                backPressed = false;
                break;

            case R.id.button0: keyClicked( '0' ); break;
            case R.id.button1: keyClicked( '1' ); break;
            case R.id.button2: keyClicked( '2' ); break;
            case R.id.button3: keyClicked( '3' ); break;
            case R.id.button4: keyClicked( '4' ); break;
            case R.id.button5: keyClicked( '5' ); break;
            case R.id.button6: keyClicked( '6' ); break;
            case R.id.button7: keyClicked( '7' ); break;
            case R.id.button8: keyClicked( '8' ); break;
            case R.id.button9: keyClicked( '9' ); break;
        }
    }


}
