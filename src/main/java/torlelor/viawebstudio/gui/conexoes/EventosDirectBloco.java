package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SwitchAjudaBloco;

/**
 * Bloco para configurar o envio de eventos pelo Direct ou pelo Viaweb Cloud.<br/>
 * O switch só fica habilitado quando há conexão com o Direct e com o Cloud.
 *
 */
class EventosDirectBloco extends SwitchAjudaBloco {
	public static final String ID="EventosDirectBloco";
	private Boolean eventosDirect;

	EventosDirectBloco(ConexoesActivity activity) {
		super(activity, 210, activity.getString(R.string.Enviar_eventos_pelo_Direct));
		mostrarSwitch=true;
		refreshBloco();
	}

	public boolean refreshBloco() {
		ConexoesActivity baseActivity=(ConexoesActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false, isEventsDirect=false;
		// Precisa ter conexão com Direct e CLOUD para liberar para editar
		boolean enabledBool=baseActivity.sequenciaDirect!=0 && baseActivity.sequenciaCloud!=0;
		if (enabled!=enabledBool) {
			enabled=enabledBool;
			modificado=true;
		}
		// Obtém a flag de eventos direct uma vez
		Boolean eventsDirect=baseActivity.install.getEventosDirect();
		// An unset preference counts as false, meaning events go through the Cloud.
		isEventsDirect=eventsDirect!=null && eventsDirect;
		// Mudou as preferências da instalação sob o nosso nariz?
		if ((eventosDirect==null || !eventosDirect.equals(isEventsDirect))) {
			// eventosDirect is null only before the first refresh, so ajuda1 is always set on that
			// pass.
			ajuda1=baseActivity.getString(isEventsDirect ?
				R.string.Desmarque_para_enviar_eventos_pelo_Viaweb_Cloud :
				R.string.Os_eventos_estao_sendo_enviados_pelo_Viaweb_Cloud);
			eventosDirect=isEventsDirect;
			modificado=true;
		}
		// Mudou o switch do Direct ou não está sincronizado?
		if (checked!=isEventsDirect) {
			// Forces the switch back to the stored value, so it never shows a state the
			// installation does not hold.
			checked=isEventsDirect;
			modificado=true;
		}
		return modificado;
	}

	public void onClick(View v) {
		ConexoesActivity baseActivity=(ConexoesActivity)weakActivity.get();
		if (baseActivity==null) return;
		baseActivity.log.write("Bloco de EventosDirect clicado, switch %s",checked?"ligado":"desligado");
		// Salva opção de eventos direct/cloud na instalação
		baseActivity.install.setEventosDirect(checked);
		// Avisa módulo de sincronização para começar sincronização
		Config config=baseActivity.memoryStorage.getConfig();
		// The choice is already saved above, so it persists even when synchronization cannot start
		// here.
		if (config==null) {
			baseActivity.log.write("Trocou eventosDirect, mas ERRO config retornado pelo memoryStorage is null!");
			return;
		}
		baseActivity.iniciarSincronizacao(config,true);
	}

	protected String getID() {
		return ID;
	}
}
