package torlelor.viawebstudio.config;

import android.content.Context;

import torlelor.viawebstudio.debug.Log;

public class Config extends BaseConfig {

	// migracao Cloud -> Direct a informar ao usuario (sem inicializadores: loadJSON roda no ctor da base)
	public String installMigradoDe;
	public String installMigradoPara;

	public Config(String idSocial, Log log, Context context) {
		super(idSocial, log, context);
	}

	// Instalacao cloud do numero de serie ("<serie>@cloud"), criada quando ainda nao existe
	public InstalacaoData criarInstalacaoCloud(String serie) {
		return obterCriarInstalacao(serie + "@cloud");
	}

	// Instalacao Direct de uma central encontrada na rede, criada quando ainda nao existe
	public InstalacaoData criarInstalacaoDirect(String serie) {
		return obterCriarInstalacao(serie);
	}

	private InstalacaoData obterCriarInstalacao(String user) {
		InstalacaoData instalacao = alarmes.get(user);
		if (instalacao == null) {
			instalacao = new InstalacaoData(user, InstalacaoAtivo.ATIVADO, syncPendente);
			alarmes.put(user, instalacao);
		}
		return instalacao;
	}
}
