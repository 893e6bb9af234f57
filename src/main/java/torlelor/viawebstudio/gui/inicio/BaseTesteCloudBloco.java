package torlelor.viawebstudio.gui.inicio;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.service.ComunicadorSite;

/**
 * Base dos blocos que consultam no Viaweb Cloud se um numero de serie pode ser adicionado.
 * O spin gira enquanto 'processando'.
 */
abstract class BaseTesteCloudBloco extends SpinIconeBloco
{
	/** Fica ligado do clique ate o cancelamento ou o fim da consulta ao Cloud. */
	protected boolean processando;
	/** Ultimo numero de serie digitado (texto inicial do teclado). */
	protected String numSerie;

	BaseTesteCloudBloco(InicioActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	@Override public boolean refreshBloco()
	{
		if (spinGirando == processando)
			return false;
		spinGirando = processando;
		return true;
	}

	/**
	 * Consulta o numero de serie no Cloud em uma thread; o resultado volta na thread da tela.
	 */
	void iniciarConsultaCloud(InicioActivity activity, final String entrada)
	{
		numSerie = entrada;
		processando = true;
		activity.blocosAdapter.refreshBloco(this);
		final Config config = activity.memoryStorage.getConfig();
		final ComunicadorSite site = new ComunicadorSite(activity.log, activity.getApplicationContext());
		new Thread(new Runnable() {
			@Override public void run() {
				AppException erro = null;
				try {
					site.testarCloud(entrada, config);
				} catch (AppException e) {
					erro = e;
				}
				final AppException erroCloud = erro;
				InicioActivity activity = (InicioActivity)weakActivity.get();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						if (erroCloud == null)
							onTesteCloudSuccess(entrada);
						else
							onTesteCloudError(erroCloud);
					}
				});
			}
		}).start();
	}

	public void onTesteCloudSuccess(String serie)
	{
		processando = false;
		InicioActivity activity = (InicioActivity)weakActivity.get();
		if (activity != null)
			activity.blocosAdapter.refreshBloco(this);
	}

	private void onTesteCloudError(AppException e)
	{
		processando = false;
		InicioActivity activity = (InicioActivity)weakActivity.get();
		if (activity == null)
			return;
		activity.log.write("Numero de serie %s recusado pelo Cloud: %s", numSerie, AppException.toDebugString(e));
		activity.blocosAdapter.refreshBloco(this);
		new AlertaDialog().setTitulo(R.string.Erro_ao_verificar_o_modulo_no_Viaweb_Cloud)
			.setMensagem(e.getLocalizedMessage(activity))
			.show(activity.getSupportFragmentManager(), "BaseTesteCloudBloco.erroAlerta");
	}
}
