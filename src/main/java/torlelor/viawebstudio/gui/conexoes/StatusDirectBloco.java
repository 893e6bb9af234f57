package torlelor.viawebstudio.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

/**
 * Bloco com o estado online/offline do Viaweb DDNS Direct.<br/>
 * <br/>
 * <li>Exibe uma mensagem indicando online/offline.
 * <li>Se estiver offline e a data do último update for conhecida, exibe essa data e hora.
 *
 */
class StatusDirectBloco extends NomeAjudaBloco {
	static final String ID="StatusDirectBloco";
	private Boolean ddnsOnline;
	private Long ddnsData;

	StatusDirectBloco(ConexoesActivity activity) {
		super(activity, 20, activity.getString(R.string.Conexao_Viaweb_DDNS_Direct));
		// Nome em cinza
		nomeColor=Color.GRAY;
		refreshBloco();
	}

	public boolean refreshBloco() {
		ConexoesActivity baseActivity=(ConexoesActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false;
		// Se este bloco já foi desenhado, e o estado do DDNS (online ou data do último update)
		//	atual for igual ao armazenado no bloco, ele não fica marcado para redesenho.
		if (ajuda1==null
				|| (ddnsOnline==null ? baseActivity.install.ddnsOnline!=null
					: !ddnsOnline.equals(baseActivity.install.ddnsOnline))
				|| (ddnsData==null ? baseActivity.install.ddnsData!=null
					: !ddnsData.equals(baseActivity.install.ddnsData))) {
			// ajuda1 null forces the first build. The snapshot is taken before the text is built,
			// so the next comparison uses these values.
			ddnsOnline=baseActivity.install.ddnsOnline;
			ddnsData=baseActivity.install.ddnsData;
			modificado=true;
			// Online wins over any date; a null ddnsOnline counts as offline.
			if (ddnsOnline!=null && ddnsOnline) {
				// Online, exibe uma mensagem indicando isso
				ajuda1=baseActivity.getString(R.string.Online);
			} else if (ddnsData==null) {
				// Offline sem data do último update
				ajuda1=baseActivity.getString(R.string.Offline);
			} else {
				// Obtém pattern localizado de data e hora do Android
				DateFormat dateFormat=android.text.format.DateFormat
					.getDateFormat(baseActivity.getBaseContext());
				// ddnsData is in seconds and Date takes milliseconds, so 1700 s becomes 1700000
				// ms. The patterns follow the device locale settings.
				DateFormat timeFormat=android.text.format.DateFormat
					.getTimeFormat(baseActivity.getBaseContext());
				// Mostra data e hora do último update com pattern localizado do Android
				ajuda1=baseActivity.getString(R.string.Offline_desde_X,
					dateFormat.format(new Date(ddnsData * 1000)) + " " + timeFormat.format(new Date(ddnsData * 1000)));
			}
		}
		return modificado;
	}

	public void onClick(View v) {
	}

	protected String getID() {
		return ID;
	}
}
