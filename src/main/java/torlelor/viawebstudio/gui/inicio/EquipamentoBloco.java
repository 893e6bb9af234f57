/*
 * Shows an alarm found on the wifi network that the app does not have yet, and pairs it on tap.
 * onClick asks config.criarInstalacaoDirect for the installation, noting first whether the serial
 * was already in config.alarmes. It sets cadastrando so the spin turns and later taps are ignored,
 * then runs the pairing on a worker thread. The result is posted back to the UI thread into
 * concluirCadastro, which clears cadastrando. On error it drops an installation this tap created
 * and shows the error; on success it marks the installation for activation and starts a sync. The
 * activity is reached only through weakActivity, so each step stops quietly once the screen is
 * gone.
 */
package torlelor.viawebstudio.gui.inicio;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.direct.DirectDiscovery;
import torlelor.viawebstudio.direct.EquipamentoData;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;

/**
 * Alarme Direct encontrado na rede wifi que ainda nao esta no app. O toque faz o cadastro
 * automatico com a central, ativa a instalacao e sincroniza.
 */
class EquipamentoBloco extends SpinIconeBloco
{
	private final EquipamentoData equipamento;
	private boolean cadastrando;

	EquipamentoBloco(InicioActivity inicioActivity, EquipamentoData equipamento)
	{
		super(inicioActivity, 0, (equipamento.descricaoEqto != null) ? equipamento.descricaoEqto : equipamento.numSerie);
		this.equipamento = equipamento;
		icone = R.drawable.ic_bloco_naoalarme;
		ajuda1 = inicioActivity.getString(R.string.Numero_de_serie_X_toque_para_adicionar, equipamento.numSerie);
		// Sorted by serial, like the installations.
		try
		{
			// A serial that is not a plain integer, e.g. one with letters, throws here and keeps
			// the order 0 given to the constructor above.
			ordem = Integer.valueOf(equipamento.numSerie);
		}
		catch (Exception e) {}
	}

	/**
	 * Prefixed, so it never equals the ID of an InstalacaoBloco (the bare serial).
	 */
	static String getID(String numSerie)
	{
		return "EquipamentoBloco" + numSerie;
	}

	@Override protected String getID()
	{
		return getID(equipamento.numSerie);
	}

	/**
	 * Returns true only when the spin state changed, so the adapter redraws the block just then;
	 * e.g. cadastrando true with spinGirando false sets it and returns true, and a second call
	 * returns false.
	 */
	@Override public boolean refreshBloco()
	{
		if (spinGirando == cadastrando)
			return false;
		spinGirando = cadastrando;
		return true;
	}

	@Override public void onClick(View view)
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		final Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		// cadastrando blocks a second pairing while one is running; a missing activity or config
		// ends the click.
		if (config == null || cadastrando)
			return;

		inicioActivity.log.write("Bloco do equipamento %s clicado, cadastrando alarme", equipamento.numSerie);
		// Taken before criarInstalacaoDirect so that, on error, concluirCadastro can tell whether
		// this tap added the entry to config.alarmes.
		final boolean novo = config.alarmes.get(equipamento.numSerie) == null;
		final InstalacaoData install = config.criarInstalacaoDirect(equipamento.numSerie);
		final Log log = inicioActivity.log;
		cadastrando = true;
		aguarde = inicioActivity.getString(R.string.Adicionando_alarme);
		inicioActivity.blocosAdapter.refreshBloco(this);

		// The pairing runs on a worker thread; its result comes back through runOnUiThread because
		// concluirCadastro changes the config and the screen.
		new Thread(new Runnable() {
			@Override public void run() {
				AppException erro = null;
				try {
					DirectDiscovery.getInstance(log).cadastrarEquipamento(equipamento, install);
				} catch (AppException e) {
					erro = e;
				}
				final AppException erroCadastro = erro;
				InicioActivity activity = (InicioActivity)weakActivity.get();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						concluirCadastro(config, install, novo, erroCadastro);
					}
				});
			}
		}).start();
	}

	private void concluirCadastro(Config config, InstalacaoData install, boolean novo, AppException erro)
	{
		// Cleared first, on every outcome, so a new tap is accepted again.
		cadastrando = false;
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if (inicioActivity == null)
			return;
		if (erro != null)
		{
			// An installation created only for this pairing is dropped again.
			if (novo)
				config.alarmes.remove(install.user);
			inicioActivity.log.write("Erro cadastrando equipamento %s: %s", equipamento.numSerie, AppException.toDebugString(erro));
			inicioActivity.refreshBlocos(config);
			new AlertaDialog().setTitulo(R.string.Erro_ao_adicionar_alarme)
				.setMensagem(erro.getLocalizedMessage(inicioActivity))
				.show(inicioActivity.getSupportFragmentManager(), "EquipamentoBloco.erroAlerta");
			return;
		}
		inicioActivity.log.write("Equipamento %s cadastrado, ativando e sincronizando", equipamento.numSerie);
		// Marked for activation before the sync is started, then the block list is rebuilt from
		// the config.
		install.setChangeAtivo(InstalacaoAtivo.ATIVAR);
		// After the sync, InicioActivity offers the test from the internet for this installation.
		inicioActivity.installModoMae = install;
		inicioActivity.iniciarSincronizacao(config, true);
		inicioActivity.refreshBlocos(config);
	}
}
