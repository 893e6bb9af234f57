package torlelor.viawebstudio.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.viaweb.CommandControl;

/**
 * Bloco com nível de sinal celular atual, calculado a partir do valor obtido na consulta
 * do estado dos meios. Serve apenas para exibição.
 *
 */
public class NivelSinalBloco extends SpinIconeBloco {
	static final String ID="NivelSinalBloco";
	private boolean estaConsultando;

	NivelSinalBloco(BaseConexoesActivity activity) {
		super(activity, 225, activity.getString(R.string.Nivel_de_sinal_celular));
		icone=R.drawable.ic_bloco_direct;
		// Display only: the name stays gray and onClick does nothing.
		nomeColor=Color.GRAY;
		estaConsultando=false;
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false;
		// Example: nivelSinal 16 gives 16*100/32 = 50% by integer division, and 50*0.62-113 = -82
		// dBm. Stays null with no command control or an unsent query.
		String nivelSinal=null;
		// Não mostra nada se não tiver conectado a um periférico
		if (baseActivity.commandControl!=null) {
			// Nivel de sinal foi obtido do periférico?
			if (baseActivity.install.nivelSinal==null) {
				// Ainda não, consulta o estado dos meios
				if (!estaConsultando) {
					// Dispara a consulta
					if (baseActivity.commandControl.obterEstadoMeios()) {
						// If the query is not sent, nothing is shown and the next refresh tries
						// again.
						estaConsultando=true;
					}
				}
				// Consulta em andamento?
				if (estaConsultando) nivelSinal=baseActivity.getString(R.string.Consultando_nivel_de_sinal);
			} else {
				// Acima de 100 (ex.: 255), não exibe nada
				if (baseActivity.install.nivelSinal<=100) {
					// Corrige porcentagem para -113dbm (0%) até -51dbm (100%), com 0.62dBm/%
					nivelSinal=baseActivity.getString(R.string.Nivel_de_sinal_X,
						baseActivity.install.nivelSinal*100/32,
						baseActivity.install.nivelSinal*100/32 * 0.62 + -113);
				}
			}
		}
		// Mudou o texto da ajuda1?
		if ((ajuda1==null && nivelSinal!=null) || (ajuda1!=null && !ajuda1.equals(nivelSinal))) {
			modificado=true;
		}
		ajuda1=nivelSinal;
		// Exibe spin de "Consultando..."
		if (spinGirando!=estaConsultando) {
			spinGirando=estaConsultando;
			modificado=true;
		}
		return modificado;
	}

	public void onClick(View v) {
	}

	/**
	 * Encerra a consulta em andamento.
	 */
	void verificarConclusaoProgramacao() {
		estaConsultando=false;
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		// A missing value becomes 255 below: above 100, so nothing is shown, and non-null, so no
		// further query is sent.
		if (baseActivity==null || baseActivity.install==null) return;
		// A consulta não trouxe o nível de sinal?
		if (baseActivity.install.nivelSinal==null) {
			// Assume nenhum sinal
			baseActivity.install.nivelSinal=255;
		}
	}

	protected String getID() {
		return ID;
	}
}
