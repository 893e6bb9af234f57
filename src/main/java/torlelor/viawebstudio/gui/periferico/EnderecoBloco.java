/*
 * Shows the peripheral's bus address as a grey-titled block that does nothing when tapped. The
 * constructor sets up the row and runs refreshBloco at once, which copies the address from the
 * owning screen into the help text.
 */
package torlelor.viawebstudio.gui.periferico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

class EnderecoBloco extends NomeAjudaBloco {
/**
 * Apenas exibe o endereço no barramento do periferico
 */

    public final static String ID = "EnderecoBloco";

	EnderecoBloco(PerifericoActivity activity){
		super(activity, 150, activity.getString(R.string.Endereco_no_barramento) );
		this.nomeColor = Color.GRAY;
        refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
		boolean modificou = false;

		if( activity != null && activity.periferico != null ) {
			// Masking with 0xff reads the byte as unsigned and %03d pads it to three digits, so a
			// byte of -56 becomes "200" and 7 becomes "007".
			String enderecoString = String.format( "%03d", activity.periferico.endereco & 0xff );
			// A null ajuda1 never equals the string, so the first successful refresh always counts
			// as a change.
			if( enderecoString.equals(this.ajuda1) == false ){
				modificou = true;
				this.ajuda1 = enderecoString;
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
