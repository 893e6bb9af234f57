package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.viaweb.CommandControl;

/**
 * Bloco para reiniciar as conexões, limpando o buffer de eventos pendentes e reconectando
 * ao servidor.
 *
 */
class LimparBufferBloco extends SpinIconeBloco {
	static final String ID="LimparBufferBloco";
	private boolean estaProgramando;

	LimparBufferBloco(BaseConexoesActivity activity) {
		super(activity, 230, activity.getString(R.string.Reiniciar_conexoes));
		ajuda1=activity.getString(R.string.Isto_ira_cancelar_eventos_pendentes);
		icone=R.drawable.ic_bloco_limparbuf;
		estaProgramando=false;
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false;
		// Programando reconexão?
		if (spinGirando!=estaProgramando) {
			spinGirando=estaProgramando;
			modificado=true;
		}
		return modificado;
	}

	public void onClick(View v) {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		CommandControl commandControl=baseActivity!=null ? baseActivity.commandControl : null;
		// Clicks are ignored while a restart is in progress, until verificarConclusaoProgramacao
		// clears the flag.
		if (baseActivity==null || commandControl==null || estaProgramando) return;
		baseActivity.log.write("Bloco de LimparBuffer clicado, reiniciando conexoes");
		// Seta variável para mostrar spin girando enquanto reconecta
		estaProgramando=true;
		// Chama CommandControl para limpar o buffer e reconectar ao servidor
		commandControl.limparBuffer();
		// Pending events are dropped first, then the server connection is restarted.
		commandControl.reconectarServidor();
		// Atualiza spin ao lado direito do ícone para indicar que alguma coisa está ocorrendo
		Config config=baseActivity.memoryStorage.getConfig();
		// Refreshing after the flag is set makes the spinner show at once.
		if (config!=null) baseActivity.refreshBlocos(config);
		else baseActivity.log.write("Erro: nao pode dar refresh porque config is null!");
	}

	/**
	 * Remove a marca de estaProgramando, encerrando o spin.
	 */
	void verificarConclusaoProgramacao() {
		// The only place the flag is cleared; until then clicks are ignored.
		estaProgramando=false;
	}

	protected String getID() {
		return ID;
	}
}
