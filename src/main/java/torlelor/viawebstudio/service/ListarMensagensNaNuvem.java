/*
 * Loads a page of cloud events off the UI thread and merges it into the installation's messages on
 * the UI thread. listarMensagensEventos stores the request in fields and starts a thread running
 * this object. run sends the query, then posts a task through the activity that stores the
 * returned messages in install.mensagens and only afterwards calls the callback. The activity and
 * the callbacks are held by weak references, so a closed screen drops the result.
 */
package torlelor.viawebstudio.service;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;

/**
 * Fetches one page of the alarm's cloud events, older than primeiraMensagem (the newest page for
 * -1), on a worker thread. The page is stored in install.mensagens and the callbacks run on the UI
 * thread, after listarMensagensEventos has returned.
 */
public class ListarMensagensNaNuvem implements Runnable {

	public interface ListarMensagensCallbacks {
		void onListarMensagensError(AppException e);
		void onListarMensagensSuccess();
	}

	private final Log log;
	private final ComunicadorSite comunicador;
	private InstalacaoData install;
	private JsonObject consulta;
	private WeakReference<Activity> activity;
	private WeakReference<ListarMensagensCallbacks> callbacks;

	public ListarMensagensNaNuvem(Log log, Context context) {
		this.log = log;
		comunicador = new ComunicadorSite(log, context);
	}

	public void listarMensagensEventos(InstalacaoData install, int primeiraMensagem, Config config, Activity activity, ListarMensagensCallbacks cb) {
		this.install = install;
		this.activity = new WeakReference<>(activity);
		callbacks = new WeakReference<>(cb);
		// The authentication is copied from config now, on the calling thread, so the worker does
		// not read the config.
		consulta = config.gerarJSONSocial();
		consulta.put("user", install.user);
		consulta.put("primeiraMensagem", primeiraMensagem);
		log.write("Consultando eventos de %s anteriores a %d", install.user, primeiraMensagem);
		new Thread(this, "ListarMensagensNaNuvem").start();
	}

	@Override
	public void run() {
		JsonArray mensagens = null;
		AppException erro = null;
		try {
			mensagens = comunicador.enviarJSON("listarMensagens", consulta).getArray("mensagens");
		} catch (AppException e) {
			erro = e;
		}
		final JsonArray lista = mensagens;
		final AppException falha = erro;
		Activity atividade = activity.get();
		// With the activity gone nothing is stored or reported.
		if (atividade == null) return;
		atividade.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListarMensagensCallbacks call = callbacks.get();
				// A failed or empty reply stores nothing and goes straight to the callback.
				int qtde = lista != null ? lista.length() : 0;
				for (int i = 0; i < qtde; i++) {
					JsonObject msg = lista.getObjectAt(i);
					// Elements that are not objects or lack a numeric idMensagem are skipped.
					Integer id = msg != null ? msg.getInteger("idMensagem") : null;
					if (id != null)
						install.mensagens.obterCriar(id).reloadJSON(msg, install, log, true);
				}
				// The messages are stored even when the callback object has already been
				// collected.
				if (call == null) return;
				if (falha != null) call.onListarMensagensError(falha);
				else call.onListarMensagensSuccess();
			}
		});
	}
}
