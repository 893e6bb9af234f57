/*
 * Turns one saved alarm installation into a tile on the start screen, keyed by the installation
 * user held in installUser. Each time the block handles a refresh, click, edit, rename or delete,
 * it looks up the current InstalacaoData again through the activity's Config, so it keeps no copy
 * of the data beyond the user key and a few display flags. The spinner and icon show whether a
 * sync is running while the installation has a pending change. Renaming goes through a tagged
 * AlertaDialog that calls back into onAlertaClick, which stores the name and starts a sync.
 */
package torlelor.viawebstudio.gui.inicio;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.ConfigSync;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.config.TipoPermissao;
import torlelor.viawebstudio.gui.alarme.AlarmeActivity;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;

class InstalacaoBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback
{
	/**
	 * True when the installation has a nickEmpresa; such tiles are ordered by name and cannot be
	 * deleted.
	 */
	private boolean isAlarmenetES;
	/**
	 * Reused across edits; the constructor reattaches one the fragment manager restored under the
	 * same tag.
	 */
	private AlertaDialog alertaDialog;
	private String installUser; 

	InstalacaoBloco(InicioActivity inicioActivity, InstalacaoData instalData) 
	{
		super(inicioActivity, 0, instalData.getNomeAlarme());
		installUser = instalData.user;
		ajuda1 = installUser;

		// Starts spinning only while a sync is running and this installation has a pending change.
		spinGirando = estaModificando(inicioActivity.getConfigSync(), instalData);
		icone = (spinGirando) ? R.drawable.ic_bloco_naoalarme : R.drawable.ic_bloco_alarme;
	
		isAlarmenetES = instalData.nickEmpresa != null;
		if(isAlarmenetES)
		{
			//----------------------------------------------------------------------------------------------------
			// muda a ordem/posicao para que fique em ordem alfabetica, baseado nos 4 primeiros caracteres eventuais
			//----------------------------------------------------------------------------------------------------
			int i = 3;
			if(installUser.length() < 4)
				i = installUser.length()-1;
			for(; i >= 0; i--)
			{
				char c = Character.toUpperCase(installUser.charAt(i));
				ordem -= ('_' - c) * (1 << (6*(4-1-i)));
			}
		}
		else
		{
			try
			{
				// Serial "1234" with cloud gives 1235; if the serial does not parse, the exception
				// is swallowed and ordem keeps its earlier value.
				ordem = Integer.valueOf(instalData.getNumSerie()) + (instalData.temCloud() ? 1 : 0);
			}
			catch (Exception e) {}
		}

		// After the activity is recreated, a dialog that was still open would otherwise call back
		// into the old block.
		alertaDialog = (AlertaDialog)inicioActivity.getSupportFragmentManager().findFragmentByTag("InstalacaoBloco.nomeAlerta");
		if(alertaDialog != null)
			alertaDialog.setCallback(this);
	}

	private boolean estaModificando(ConfigSync configSync, InstalacaoData instalData)
	{
		return configSync.estaSincronizando() && instalData.getChangeAtivo() != null;
	}

	@Override protected String getID() 
	{
		return installUser;
	}

	@Override public boolean refreshBloco() 
	{
		// Returns false when the activity, config or installation is gone, and otherwise returns
		// true if the name, spinner or icon changed, so the caller knows to redraw.
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		InstalacaoData instalData = (config == null) ? null : config.alarmes.get(installUser);
		if(instalData == null)
			return false;

		boolean houveAlteracao = false;
		String nomeAlarme = instalData.getNomeAlarme(); 
		if(nome.equals(nomeAlarme) == false)
		{
			nome = nomeAlarme;
			houveAlteracao = true;
		}

		boolean spinGirando = estaModificando(inicioActivity.getConfigSync(), instalData);
		if(this.spinGirando != spinGirando)
		{
			this.spinGirando = spinGirando;
			houveAlteracao = true;
		}

		int icone = (spinGirando) ? R.drawable.ic_bloco_naoalarme : R.drawable.ic_bloco_alarme;
		if(this.icone != icone)
		{
			this.icone = icone;
			houveAlteracao = true;
		}

		return houveAlteracao;
	}

	@Override public void onClick(View view) 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if(inicioActivity == null)
			return;

		// Clicks are ignored while a change is being synced.
		if(spinGirando)
		{
			inicioActivity.log.write("Bloco da instalacao %s clicado, mas ainda processando", installUser);
			return;
		}

		inicioActivity.log.write("Bloco da instalacao %s clicado, abrindo tela do alarme", installUser);
		Intent intent = new Intent(inicioActivity.getApplicationContext(), AlarmeActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao", installUser);
		inicioActivity.startActivity(intent);
	}

	@Override public boolean canEdit() 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		InstalacaoData instalData = (config == null) ? null : config.alarmes.get(installUser);
		return (instalData != null && instalData.getPermissao(TipoPermissao.CONFIG_APP));
	}

	@Override public void onEdit() 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		InstalacaoData instalData = (config == null) ? null : config.alarmes.get(installUser);
		if(instalData == null || instalData.getPermissao(TipoPermissao.CONFIG_APP) == false)
			return;

		inicioActivity.log.write("Bloco da instalacao %s clicado para editar, abrindo dialog para digitar novo nome", installUser);
		// The message is set only on first creation; the text box is reset to the current name on
		// every open and limited to 45 characters.
		if(alertaDialog == null)
		{
			alertaDialog = new AlertaDialog();
			alertaDialog.setMensagem(inicioActivity.getString(R.string.Nome_do_alarme_X, installUser)).setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
		}
		alertaDialog.setEditTextText(instalData.getNomeAlarme()).setMaxLength(45).setCallback(this).show(inicioActivity.getSupportFragmentManager(), "InstalacaoBloco.nomeAlerta");
	}

	@Override public void onAlertaClick(boolean botaoOK) 
	{
		if(botaoOK == false || alertaDialog == null || alertaDialog.editTextText == null)
			return;

		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		InstalacaoData instalData = (config == null) ? null : config.alarmes.get(installUser);
		if(instalData == null)
			return;

		// An empty entry becomes null and clears the custom name. It is compared with the name in
		// diversos, not with getNomeAlarme, and nothing happens when the two match or both are
		// null.
		String nomeNovo = (alertaDialog.editTextText.equals("")) ? null : alertaDialog.editTextText;
		String nomeAtual = (instalData.diversos == null) ? null : instalData.diversos.getNome(); 
		if((nomeNovo == null && nomeAtual == null) || (nomeNovo != null && nomeNovo.equals(nomeAtual)))
			return; // nao pediu mudanca do nome

		inicioActivity.log.write("Usuario renomeou para %s, iniciando sincronizacao", (nomeNovo != null) ? nomeNovo : "");
		instalData.obterCriarDiversos().setNome(nomeNovo);

		// If no sync starts, only this tile is redrawn to show the new name; otherwise every tile
		// is refreshed.
		if(inicioActivity.iniciarSincronizacao(config, false) == false)
		{
			inicioActivity.blocosAdapter.refreshBloco(this);
			inicioActivity.log.write("Trocou nome alarme, mas ERRO nao iniciou sincronizacao");
		}
		else
			inicioActivity.refreshBlocos(config);
	}

	@Override public boolean canDelete() 
	{
		return isAlarmenetES == false;
	}

	@Override public boolean onDelete() 
	{
		// usuario pediu para excluir a instalacao

		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity == null) ? null : inicioActivity.memoryStorage.getConfig();
		InstalacaoData instalData = (config == null) ? null : config.alarmes.get(installUser);
		if(instalData == null)
			return false;

		// With a social login the installation is only flagged for full deletion, but without one
		// it is removed from the config at once. In both cases its queued command is cleared and
		// true is returned.
		if(config.idSocial != null)
		{
			// marca para excluir em definitivo
			inicioActivity.log.write("Bloco da instalacao %s clicado para apagar, marcando para excluir em definitivo", installUser);
			instalData.setChangeAtivo(InstalacaoAtivo.EXCLUIR_TUDO);
		}
		else
		{
			// apaga em memoria
			inicioActivity.log.write("Bloco da instalacao %s clicado para apagar, prega fogo!", installUser);
			config.alarmes.remove(installUser);
		}
		inicioActivity.memoryStorage.putCommandControl(installUser, null);  // apaga qualquer comando pendente de envio para essa instalacao
		return true;
	}
}
