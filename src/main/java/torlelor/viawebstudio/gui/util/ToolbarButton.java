/*
 * A wrapper for a toolbar button that can be set up before its views exist: hidden, enabled,
 * title, a busy spinner and an optional wait message. setIdRes finds the button, spinner and
 * message views in the activity and applies the stored state; each setter records its value and
 * updates only views already found. While the spinner runs, the button becomes invisible and
 * unclickable, and the spinner and message take its place; hide removes all three. Clicks reach
 * the onClick hook, which subclasses override.
 */
package torlelor.viawebstudio.gui.util;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.gui.BaseActivity;

public abstract class ToolbarButton implements View.OnClickListener {

    private boolean hidden;
    private boolean enabled;
    private String titulo;
    private String aguarde;
    private boolean spinGirando;
    /**
     * Weak, so the wrapper does not keep the activity alive; setIdRes does nothing once the
     * activity is gone.
     */
    protected WeakReference<BaseActivity> weakActivity;
    protected Button botao;
    private ProgressBar spinIndicator;
    private TextView aguardeText;

    protected ToolbarButton( BaseActivity activity ) {
        weakActivity = new WeakReference<>(activity);
        hidden = false;
        enabled = true;
        spinGirando = false;
    }

    /**
     * Title and enabled state go to the button first; the spinner and message views are found
     * before hide or mostrarSpinGirando updates them.
     */
    protected void setIdRes( int botaoId, int spinId, int aguardeId ) {
        BaseActivity activity = weakActivity.get();
        if ( activity == null ) return;
        botao = activity.findViewById( botaoId );
        botao.setOnClickListener( this );
        if ( titulo != null ) setTitulo( titulo );
        setEnabled( enabled );
        spinIndicator = activity.findViewById( spinId );
        aguardeText   = activity.findViewById( aguardeId );
        if ( hidden ) hide();
        else mostrarSpinGirando( spinGirando );
    }

    protected void setTitulo( String titulo ) {
        this.titulo = titulo;
        if ( botao != null ) botao.setText(this.titulo);
    }

    public void setAguarde( String msg ) {
        // Quando o spin nao estiver girando, a label do aguardeText NUNCA aparecera
        if ( ! spinGirando ) return;
        // The message is shown right away; mostrarSpinGirando(false) later discards it.
        aguarde = msg;
        if ( aguardeText != null ) {
            aguardeText.setText( aguarde );
            if ( aguardeText.getVisibility() != View.VISIBLE )
                aguardeText.setVisibility( View.VISIBLE );
        }
    }

    public void hide() {
        hidden = true;
        if ( botao != null )
                botao.setVisibility( View.GONE );
        if ( spinIndicator != null )
                spinIndicator.setVisibility( View.GONE );
        if ( aguardeText != null )
                aguardeText.setVisibility( View.GONE );
    }

    /**
     * A disabled button is unclickable and drawn at quarter opacity; while hidden, only the flag
     * is stored.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if ( botao == null || hidden ) return;
        botao.setClickable    ( enabled );
        botao.setAlpha        ( enabled ? 1.0f : 0.25f );
    }

    /**
     * Example: with a message set, true makes the button invisible but keeps its space and shows
     * the spinner and message; false shows the button again, removes the spinner and message, and
     * drops the message, so the next spin needs setAguarde again.
     */
    public void mostrarSpinGirando(boolean spinGirando) {
        this.spinGirando = spinGirando;
        if ( hidden ) return;  // Botao oculto: so guarda o estado
        if ( botao != null ) {
            botao.setVisibility(   spinGirando ? View.INVISIBLE : View.VISIBLE );
            // A disabled button stays unclickable when its spinner stops.
            botao.setClickable( ! spinGirando && enabled );
        }
        if ( spinIndicator != null )
                spinIndicator.setVisibility( spinGirando ? View.VISIBLE : View.GONE );
        if ( aguardeText != null ) {
            if ( spinGirando && aguarde != null )
                    aguardeText.setText( aguarde );
            // Sem spin girando, a mensagem de aguarde eh descartada
            else aguarde = null;
            // A label so aparece junto com o spin e quando ha mensagem de aguarde
            aguardeText.setVisibility( ( !spinGirando || aguarde == null ) ? View.GONE : View.VISIBLE );
        }
    }

    @Override
    public void onClick(View v) {
        onClick();
    }

    /**
     * Empty by default; subclasses override it to react to clicks.
     */
    protected void onClick() {

    }
}
