/*
 * Shows the peripheral's serial number next to a serial-number icon under a grey title; taps do
 * nothing. refreshBloco reads the serial from the owning screen on each call and returns true only
 * when the shown text had to change.
 */
package torlelor.viawebstudio.gui.periferico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;

class NumSerieBloco extends IconeNomeBloco {
/**
 * Apenas exibe o numero de serie do periferico e um ícone
 */

    public final static String ID = "NumSerieBloco";

	NumSerieBloco(PerifericoActivity activity){
		super(activity, 120, activity.getString(R.string.Numero_de_serie) );
        this.icone = R.drawable.ic_bloco_numserie;
		this.nomeColor = Color.GRAY;
        refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
		boolean modificou = false;

		if( activity != null && activity.periferico != null ) {
			String numSerie = null;
            if( activity.periferico.numSerie != null )
                numSerie = activity.periferico.numSerie;
            // A missing serial is shown as the unknown-serial text, so this method never sets
            // ajuda1 to null.
            if( numSerie == null )
                numSerie = activity.getString(R.string.Numero_de_serie_desconhecido);
			// Comparing before assigning keeps repeated refreshes with the same serial returning
			// false.
			if( numSerie.equals(this.ajuda1) == false ){
				modificou = true;
				this.ajuda1 = numSerie;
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
