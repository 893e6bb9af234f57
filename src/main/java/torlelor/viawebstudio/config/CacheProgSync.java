/*
 * Runs cache-menu queries on a background thread. Each request method records the query parameters
 * and starts a thread that runs run: build the request from CacheProg, send it through
 * ComunicadorSite, merge the answer, report success, then download the webviews the answer marked,
 * report progress, and save the cache. Activity and callbacks are held weakly and can be replaced
 * by adotar or by a later request; results go to the current pair and are posted to its UI thread.
 * While sincronizando is set, a new request only adopts the callbacks. cancelar sets a volatile
 * flag that run checks between steps.
 */
package torlelor.viawebstudio.config;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.service.ComunicadorSite;
import torlelor.viawebstudio.util.IAdotavel;
import torlelor.viawebstudio.util.JsonObject;

public class CacheProgSync implements Runnable, IAdotavel {

	private WeakReference<BaseActivity> activity;
	private WeakReference<CacheProgSyncCallbacks> callbacks;

	private Log log;
	private ComunicadorSite comunicador;
	/**
	 * Written from the UI side and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelarTarefa;
	private CacheProg cacheProg;
	/**
	 * run uses the list form of the query when both lists are non-null, and the idEqto/idMenu form
	 * otherwise.
	 */
	private ArrayList<Integer> modelosEquipamento;
	private ArrayList<Boolean> isCentrais;
	private boolean consultarApenasNome;
	private Integer idEqto, idMenu;

	/**
	 * True from an accepted request until run clears it, before the downloads or on an early exit.
	 */
	private volatile boolean sincronizando;
	/**
	 * Set by an error and cleared by success or progress; its earlier value is passed as
	 * erroRepetido, so consecutive errors can be told apart.
	 */
	private boolean deuProblema;

	public boolean estaSincronizando(){ return sincronizando; }

	CacheProgSync(Log log, Context applicationContext) {
		this.log=log;
		sincronizando=false;
		deuProblema=false;

		comunicador = new ComunicadorSite(log, applicationContext);
		cancelarTarefa=false;
	}

	/**
	 * Wraps the single model in one-element lists, so run takes the list form with
	 * consultarApenasNome false.
	 */
	public void sincronizarEqtoMenu(int modeloEquipamento, boolean isCentral, CacheProg cacheProg, BaseActivity activity, CacheProgSyncCallbacks callbacks) {
		this.activity=new WeakReference<>(activity);
		this.callbacks=new WeakReference<>(callbacks);
		// Registered before the busy check, so even a rejected request becomes the receiver of the
		// running query's results.
		activity.registrarAdotavel(this);
		// Reset before the check, so an earlier cancellation does not silence the adopted query.
		cancelarTarefa=false;

		if (sincronizando) {
			log.write("Sincronizacao de menus ainda executando, cancelando novo mas adotando callbacks");
			return;
		}

		sincronizando=true;

		modelosEquipamento=new ArrayList<>();
		modelosEquipamento.add(modeloEquipamento);
		isCentrais=new ArrayList<>();
		isCentrais.add(isCentral);
		consultarApenasNome=false;
		idEqto=null;
		idMenu=null;

		this.cacheProg = cacheProg;
		new Thread(this, "CacheProgSync").start();
	}

	public void sincronizarEqtoMenus(ArrayList<Integer> modeloEquipamentos, ArrayList<Boolean> isCentrais, boolean consultarApenasNome, CacheProg cacheProg, BaseActivity activity, CacheProgSyncCallbacks callbacks) {
		this.activity=new WeakReference<>(activity);
		this.callbacks=new WeakReference<>(callbacks);
		activity.registrarAdotavel(this);
		// Reset before the check, so an earlier cancellation does not silence the adopted query.
		cancelarTarefa=false;

		if (sincronizando) {
			log.write("Sincronizacao de menus ainda executando, cancelando novo mas adotando callbacks");
			return;
		}

		sincronizando=true;
		// The caller's lists are stored as given, not copied.
		this.modelosEquipamento=modeloEquipamentos;
		this.isCentrais=isCentrais;
		this.consultarApenasNome=consultarApenasNome;
		idEqto=null;
		idMenu=null;

		this.cacheProg = cacheProg;
		new Thread(this, "CacheProgSync").start();
	}

	public void sincronizarMenuProg(Integer idEqto, Integer idMenu, CacheProg cacheProg, BaseActivity activity, CacheProgSyncCallbacks callbacks) {
		this.activity=new WeakReference<>(activity);
		this.callbacks=new WeakReference<>(callbacks);
		activity.registrarAdotavel(this);
		// Reset before the check, so an earlier cancellation does not silence the adopted query.
		cancelarTarefa=false;

		if (sincronizando) {
			log.write("Sincronizacao de menus ainda executando, cancelando novo mas adotando callbacks");
			return;
		}

		sincronizando=true;
		// Clearing the lists sends run down the idEqto/idMenu branch.
		this.modelosEquipamento=null;
		this.isCentrais=null;
		this.consultarApenasNome=false;
		this.idEqto=idEqto;
		this.idMenu=idMenu;

		this.cacheProg = cacheProg;
		new Thread(this, "CacheProgSync").start();
	}

	/**
	 * Only swaps the receivers; the cancel flag and the running query are left unchanged.
	 */
	public void adotar(BaseActivity activity, CacheProgSyncCallbacks callbacks) {
		this.activity=new WeakReference<>(activity);
		this.callbacks=new WeakReference<>(callbacks);
		activity.registrarAdotavel(this);
	}

	@Override
	public void cancelar(BaseActivity activity) {
		// Only the activity that currently owns the task can cancel it. A cancel from a replaced
		// activity is ignored. The references are cleared, not nulled, so the worker never reads a
		// field nulled between its check and its get().
		BaseActivity activityAtual = (this.activity!=null)?this.activity.get():null;
		if (activityAtual!=activity) {
			// jah foi adotado por outra activity, nao cancela
			if (activityAtual!=null)
				log.write("CacheProgSync nao sera cancelado pois ja foi adotado por outro callback");
			return;
		}

		log.write("Cancelando CacheProgSync");
		this.cancelarTarefa=true;
		this.activity.clear();
		this.callbacks.clear();
		// If the pending request then throws AppException, run sees the flag set and reports no
		// error.
		comunicador.cancelar();
	}

	/**
	 * Synchronized: a query requested while an earlier run still downloads webviews waits for it,
	 * so two runs never change the cache at once.
	 */
	@Override
	public synchronized void run() {
		BaseActivity atividade = (this.activity!=null)?this.activity.get():null;
		// Without an activity the query is abandoned silently: the flag is cleared and no callback
		// is made.
		if (atividade==null) {
			log.write("Erro: tentando gerarConsultaMenuProg mas o activity is null!");
			sincronizando=false;
			return;
		}

		JsonObject consultaRequest;
		if (modelosEquipamento!=null && isCentrais!=null)
			consultaRequest = cacheProg.gerarConsultaMenuProg(modelosEquipamento, isCentrais, consultarApenasNome, log);
		else
			consultaRequest = cacheProg.gerarConsultaMenuProg(idEqto, idMenu, log);

		if (cancelarTarefa) {
			sincronizando=false;
			return;
		}
		log.write("ConsultaMenuProg gerou %d elementos", consultaRequest.length());

		JsonObject consultaAnswer = null;
		try {
			consultaAnswer = comunicador.consultarMenuProg(consultaRequest);
		}
		catch(AppException ex) {
			sincronizando=false;
			if (cancelarTarefa)
				return;
			cacheProgSyncError(ex);
			return;
		}

		// The activity serves as the Context used to save the merged cache to disk.
		ArrayList<WebviewData> webviewsParaDownload = cacheProg.processarNovosMenusProg(consultaAnswer, log, atividade);

		if (cancelarTarefa) {
			sincronizando=false;
			return;
		}

		int qtdWebviewsParaDownload = (webviewsParaDownload!=null)?webviewsParaDownload.size():0;
		if (qtdWebviewsParaDownload>0)
			log.write("Avisando callback de que recebemos todos os menus, mas vamos baixar mais %d webviews", qtdWebviewsParaDownload);
		else
			log.write("Avisando callback de que recebemos todos os menus");
		// The flag is cleared before the downloads, so a new query can be requested while webviews
		// are still downloading; its run starts when this one ends.
		sincronizando=false;
		// Passes true when downloads follow, so the receiver can expect progress callbacks.
		cacheProgSyncSuccess((qtdWebviewsParaDownload>0));

		if (webviewsParaDownload == null || qtdWebviewsParaDownload<=0)
			return;

		for (int i=0; i<qtdWebviewsParaDownload; ++i) {
			WebviewData webview = webviewsParaDownload.get(i);
			String arqCaminhoCompleto = webview.getCompleteWebviewPath(atividade);
			// Skips webviews with no file or path, and those already being downloaded; baixando is
			// set before the download, so a later run skips this one.
			if (webview.arquivo==null || arqCaminhoCompleto==null || webview.baixando)
				continue;
			webview.baixando = true;

			// Example with 3 downloads: 25, 50 and 75 percent; the +1 leaves room for the final
			// 100 sent after the loop.
			int progresso = ((i+1) * 100) / (qtdWebviewsParaDownload+1);
			cacheProgSyncPercent(progresso);
			log.write("Iniciando download do webview %s", webview.arquivo);
			try {
				comunicador.downloadWebview(webview.arquivo, arqCaminhoCompleto);
			} catch (AppException ex) {
				if (!cancelarTarefa)
					cacheProgSyncError(ex);
				// An error stops the remaining downloads, but the cache is still saved below.
				break;
			}
			webview.finalizarDownload();

			// menus que aguardavam este webview passam a usa-lo
			for (int i2=cacheProg.menusProg.size()-1; i2>=0; --i2) {
				MenuProgData menuData = cacheProg.menusProg.valueAt(i2);
				if (menuData.novoWebview==null || menuData.novoWebview.idWebview!=webview.idWebview)
					continue;
				menuData.webview=menuData.novoWebview;
				menuData.paramJS=menuData.novoParamJS;
				menuData.novoWebview=null;
				menuData.novoParamJS=null;
			}

			if (cancelarTarefa)
				break;
		}
		// Saved even after a cancel or a download error, so the promotions already made are kept.
		cacheProg.salvarEmDisco(log,atividade);
		if (cancelarTarefa)
			return;
		cacheProgSyncPercent(100);
	}

	/**
	 * Unregisters from the activity before reporting, so an error ends this task's adoption.
	 */
	private void cacheProgSyncError(final AppException appEx) {
		BaseActivity atividade = (activity!=null)?activity.get():null;
		if (atividade!=null)
			atividade.desregistrarAdotavel(this);

		CacheProgSyncCallbacks callbacks = (this.callbacks!=null)?this.callbacks.get():null;
		final boolean erroRepetido = deuProblema;
		deuProblema = true;

		// deuProblema is already set here, so even an undelivered error marks the next one as
		// repeated.
		if (atividade==null || callbacks==null) {
			log.write("Erro: tentando retornar via onCacheProgSyncError mas activity ou callback is null!");
			return;
		}

		atividade.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callbacks.onCacheProgSyncError(appEx, erroRepetido);
			}
		});
	}

	/**
	 * Success clears the error streak before anything is delivered.
	 */
	private void cacheProgSyncSuccess(final boolean baixandoWebviews) {
		deuProblema = false;
		BaseActivity atividade = (activity!=null)?activity.get():null;
		CacheProgSyncCallbacks callbacks = (this.callbacks!=null)?this.callbacks.get():null;
		if (atividade==null || callbacks==null) {
			log.write("Erro: tentando retornar via onCacheProgSyncSuccess mas activity ou callback is null!");
			return;
		}

		atividade.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callbacks.onCacheProgSyncSuccess(baixandoWebviews);
			}
		});
	}

	private void cacheProgSyncPercent(final int percent) {
		deuProblema = false;
		BaseActivity atividade = (activity!=null)?activity.get():null;
		final CacheProgSyncCallbacks callbacks = (this.callbacks!=null)?this.callbacks.get():null;

		if (atividade==null || callbacks==null) {
			log.write("Erro: tentando retornar via onCacheProgSyncPercent mas activity ou callback is null!");
			return;
		}

		atividade.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callbacks.onCacheProgSyncPercent(percent);
			}
		});
	}

	/**
	 * Implemented by the requester; every method is invoked through runOnUiThread, so it runs on
	 * the activity's UI thread.
	 */
	public interface CacheProgSyncCallbacks {
		void onCacheProgSyncError(AppException appEx, boolean erroRepetido);
		void onCacheProgSyncSuccess(boolean baixandoWebviews);
		void onCacheProgSyncPercent(int percent);
	}

}
