/*
 * Turns the peripheral's bus error code into a readable status line in a grey-titled block that
 * ignores taps. The status field holds the string id last shown, and refreshBloco looks up and
 * stores new text only when the code maps to a different id, returning true in that case.
 */
package torlelor.viawebstudio.gui.periferico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

class StatusBloco extends NomeAjudaBloco {
/**
 * Apenas exibe o estado do periferico no barramento
 */

    public final static String ID = "StatusBloco";
    /**
     * String resource id of the text now shown; it starts at 0, which matches no resource id, so
     * the first refresh with a loaded peripheral always sets the text.
     */
    private int status;

	StatusBloco(PerifericoActivity activity){
		super(activity, 160, activity.getString(R.string.Estado_do_periferico) );
		this.nomeColor = Color.GRAY;
        this.status = 0;
        refreshBloco();
	}

    /**
     * Atualiza o status baseado no erro deste periferico no barramento
     * @return true indica que o bloco foi atualizado
     */
	@Override
	public boolean refreshBloco() {
		PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
		boolean modificou = false;

		if( activity != null && activity.periferico != null ) {
		    int newStatus;
            // 0-OK, 1-NAO SUPORTADO, 2-NAO RESPONDE, 3-ADICIONADO
            switch(activity.periferico.erro){
                case 0:
                    newStatus = R.string.Funcionando_normalmente;
                    break;
                case 1:
                    newStatus = R.string.Periferico_nao_suportado;
                    break;
                case 2:
                    newStatus = R.string.Nao_esta_respondendo;
                    break;
                case 3:
                    newStatus = R.string.Periferico_adicionado;
                    break;
                // Any code outside 0 to 3, such as 7, lands here and shows the unknown-error text.
                default:
                    newStatus = R.string.Erro_desconhecido;
            }
            // Comparing ids avoids a getString call when nothing changed; erro staying 2 across
            // two refreshes makes the second return false.
            if( this.status != newStatus ){
                this.status = newStatus;
                this.ajuda1 = activity.getString(newStatus);
				modificou = true;
            }
        }
		return modificou;
	}

	@Override
	protected String getID() {
		return ID;
	}

	@Override
	public void onClick(View view) {
        // DO NOTHING
	}
}
