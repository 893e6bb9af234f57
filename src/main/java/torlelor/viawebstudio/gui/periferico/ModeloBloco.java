/*
 * Shows the commercial model name of the peripheral as a grey-titled block that ignores taps.
 * refreshBloco runs once from the constructor and returns true only when the shown text had to
 * change.
 */
package torlelor.viawebstudio.gui.periferico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

class ModeloBloco extends NomeAjudaBloco {
/**
 * Apenas exibe o modelo do periferico
 */

    public final static String ID = "ModeloBloco";

	ModeloBloco(PerifericoActivity activity){
		super(activity, 110, activity.getString(R.string.Modelo_do_periferico) );
		this.nomeColor = Color.GRAY;
        refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
		boolean modificou = false;

		// While the screen is gone or has no peripheral loaded, the old text is kept and false is
		// returned.
		if( activity != null && activity.periferico != null ) {
		    String modelo = null;
		    if( activity.eqtoComercial != null )
                modelo = activity.eqtoComercial.descricao;
            // Falls back to the unknown-peripheral text both when no commercial equipment matched
            // and when its description is null, so equals below is never called on null.
            if( modelo == null )
                modelo = activity.getString(R.string.Periferico_desconhecido);
            // ajuda1 nao recebe valor nulo
			if( modelo.equals(this.ajuda1) == false ){
				modificou = true;
				this.ajuda1 = modelo;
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
