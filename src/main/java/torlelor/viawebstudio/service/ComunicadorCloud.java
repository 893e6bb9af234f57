package torlelor.viawebstudio.service;

import android.content.Context;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.BaseCampoDados;
import torlelor.viawebstudio.viaweb.IExecutaComando;

/**
 * Cloud path to the panel: the server relays the command bytes to the alarm and returns its reply.
 */
public class ComunicadorCloud implements IExecutaComando {

	private final InstalacaoData install;
	private final Log log;
	private final ComunicadorSite site;

	public ComunicadorCloud(InstalacaoData install, Log log, Context ctx) {
		this.install = install;
		this.log = log;
		site = new ComunicadorSite(log, ctx);
	}

	@Override
	public BaseCampoDados executarComando(BaseCampoDados cmd) throws AppException {
		String numSerie = install.user.endsWith("@cloud") ? install.user.substring(0, install.user.length() - 6) : install.user;
		JsonObject json = new JsonObject();
		ComunicadorSite.adicionarSocial(json);
		json.put("numSerie", numSerie);
		json.put("pacote", cmd.toByteArray());
		log.write("Enviando %s para %s via cloud", cmd.toString(), numSerie);
		BaseCampoDados resposta = BaseCampoDados.criar(site.enviarJSON("comando", json).getHexa("pacote", log), 0);
		install.dataUltimoComandoAlarmenet = System.currentTimeMillis() / 1000;
		return resposta;
	}

	/**
	 * The teste 20 checks the panel's external (modem) port, which the cloud path does not use.
	 */
	@Override
	public IExecutaComando criarComunicadorTeste20(Context ctx) {
		return null;
	}

	@Override
	public void cancelar() {
		site.cancelar();
	}
}
