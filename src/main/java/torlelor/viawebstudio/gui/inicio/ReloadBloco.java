/*
 * Builds the reload tile, which shows a spinner while a config sync or discovery is running. A
 * click that arrives while it is not spinning resets Wi-Fi discovery, starts a sync and, on Wi-Fi
 * only, a direct discovery, then refreshes all tiles. The activity's deslizarAteTopo flag is set
 * around that refresh so that scrolling depends on whether the sync started.
 */
package torlelor.viawebstudio.gui.inicio;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;

class ReloadBloco extends SpinIconeBloco
{
	static final String ID = "ReloadBloco";

	ReloadBloco(InicioActivity inicioActivity)
	{
		super(inicioActivity, 100000010, inicioActivity.getString(R.string.Recarregar_alarmes));
		icone = R.drawable.ic_bloco_reload;
		// The constructor looks only at the sync, but refreshBloco also spins during discovery.
		spinGirando = inicioActivity.getConfigSync().estaSincronizando();
	}

	@Override protected String getID() 
	{
		return ID;
	}

	@Override public boolean refreshBloco() 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if(inicioActivity == null)
			return false;

		boolean houveAlteracao = false;
		boolean spinGirando = inicioActivity.getConfigSync().estaSincronizando() || inicioActivity.estaExecutandoDiscovery();  
		if(this.spinGirando != spinGirando)
		{
			this.spinGirando = spinGirando;
			houveAlteracao = true;
		}

		return houveAlteracao;
	}

	@Override public void onClick(View view) 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if(inicioActivity == null)
			return;

		if(spinGirando)
		{
			inicioActivity.log.write("Bloco de reload clicado, mas ainda sincronizando");
			return;
		}

		// Without a loaded config there is nothing to sync, so the click does nothing.
		Config config = inicioActivity.memoryStorage.getConfig();
		if(config == null)
			return;

		inicioActivity.resetDiscoveryWifi();
		inicioActivity.log.write("Bloco de reload clicado, iniciando nova sincronizacao");

		boolean estaSincronizando = inicioActivity.iniciarSincronizacao(config, true);
		if(inicioActivity.reachability.temConexaoWifi())
			inicioActivity.iniciarDirectDiscovery(true);

		// The flag holds !estaSincronizando for this refresh only and is left as
		// estaSincronizando for later refreshes. Swapping the assignments inverts which refresh
		// scrolls.
		inicioActivity.deslizarAteTopo = (estaSincronizando == false);
		inicioActivity.refreshBlocos(config);
		inicioActivity.deslizarAteTopo = (estaSincronizando == true);
	}
}
