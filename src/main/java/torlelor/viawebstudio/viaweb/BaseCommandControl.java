package torlelor.viawebstudio.viaweb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.service.ComunicadorCloud;
import torlelor.viawebstudio.util.IAdotavel;

/**
 * Queue of data fields for one installation, sent on a worker thread. Callbacks run on the UI
 * thread of the bound activity, which is held weakly; a run picks up fields queued meanwhile.
 */
public abstract class BaseCommandControl implements Runnable, IAdotavel {

	public interface CommandControlCallbacks {
		void onCommandControlError(AppException erro);

		void onCommandControlSuccess();

		void onCommandControlFinish();

		void onCommandControlAguarde(String comando, String mensagem, int restantes);
	}

	InstalacaoData install;
	Reachability reachability;
	Config config;
	Log log;
	WeakReference<BaseActivity> activity;
	private WeakReference<CommandControlCallbacks> callbacks;
	/**
	 * Communicator of the last run.
	 */
	IExecutaComando comunicador;
	volatile boolean cancelarTarefa;
	/**
	 * Starts a run even with an empty queue.
	 */
	volatile boolean forcarExecucao;
	private final ArrayList<BaseCampoDados> fila;
	private volatile boolean processando;

	BaseCommandControl(InstalacaoData install, Reachability reachability, Config config, Log log) {
		this.install = install;
		this.reachability = reachability;
		this.config = config;
		this.log = log;
		fila = new ArrayList<>();
		processando = false;
		cancelarTarefa = false;
		forcarExecucao = false;
	}

	public boolean estaProcessando() {
		return processando;
	}

	/**
	 * Fields are queued but not yet taken by a run.
	 */
	public boolean vaiProcessar() {
		synchronized (fila) {
			return !fila.isEmpty();
		}
	}

	private void enfileirar(BaseCampoDados campo) {
		synchronized (fila) {
			for (BaseCampoDados c : fila)
				if (c.anexarCampoDados(campo)) return;
			fila.add(campo);
		}
	}

	/**
	 * False (nothing queued) when the equipment is known not to have the new protocol.
	 */
	private boolean enfileirarSeSuportado(BaseCampoDados campo) {
		if (campo.protocoloNovo && Boolean.FALSE.equals(install.getProtocoloNovo())) {
			log.write("Comando %s exige protocolo novo, nao enviado", campo.toString());
			return false;
		}
		enfileirar(campo);
		return true;
	}

	public boolean obterListaPerifericos() {
		return enfileirarSeSuportado(new ListaPerifericosCDx0A());
	}

	public boolean obterEstadoMeios() {
		return enfileirarSeSuportado(new EstadoMeiosCDx33());
	}

	public boolean obterHorario(byte endereco) {
		return enfileirarSeSuportado(new CalendarioCDx35(endereco));
	}

	public void acertarHorario() {
		enfileirar(new ExecProgHoraCD(new GregorianCalendar()));
	}

	public void limparBuffer() {
		enfileirar(new ExecLimparBufferCD());
	}

	public void reconectarServidor() {
		enfileirar(new ExecReconectarServidorCD());
	}

	public boolean obterBufferEventos(int idPrimeira) {
		return enfileirarSeSuportado(new BufferEventosCDx0D(idPrimeira));
	}

	public boolean lerProgramacao(byte endereco, ArrayList<FuncaoProg> funcoes) {
		return enfileirarSeSuportado(new LerPerifericoCDx0C(endereco, funcoes));
	}

	/**
	 * Functions with a mask are read first, so the bits outside the mask keep the device value.
	 */
	public boolean programarPeriferico(byte endereco, ArrayList<FuncaoProg> funcoes) {
		ArrayList<FuncaoProg> lidas = new ArrayList<>();
		for (FuncaoProg f : funcoes)
			if (f.progPrecisaLeitura()) lidas.add(f);
		if (!lidas.isEmpty() && !enfileirarSeSuportado(new LerPerifericoCDx0C(endereco, lidas)))
			return false;
		return enfileirarSeSuportado(new ProgPerifericoCDx0B(endereco, funcoes, lidas));
	}

	public void adotar(BaseActivity activity, CommandControlCallbacks callbacks) {
		this.activity = new WeakReference<>(activity);
		this.callbacks = new WeakReference<>(callbacks);
		activity.registrarAdotavel(this);
	}

	/**
	 * Binds the caller and starts a run when fields are queued (or forcarExecucao). Returns
	 * whether a run is going on, so a call during a run only rebinds it.
	 */
	public boolean iniciarExecucao(BaseActivity activity, CommandControlCallbacks callbacks) {
		adotar(activity, callbacks);
		synchronized (fila) {
			cancelarTarefa = false;
			if (processando) return true;
			if (fila.isEmpty() && !forcarExecucao) return false;
			processando = true;
		}
		new Thread(this, "CommandControl").start();
		return true;
	}

	/**
	 * Only the bound activity cancels: the queue is dropped, the running field is aborted and no
	 * callback is delivered.
	 */
	@Override
	public void cancelar(BaseActivity activity) {
		BaseActivity confirmaActivity = this.activity != null ? this.activity.get() : null;
		if (confirmaActivity != activity) {
			if (confirmaActivity != null) log.write("CommandControl nao sera cancelado pois ja foi adotado por outro callback");
			return;
		}
		log.write("Cancelando CommandControl");
		cancelarTarefa = true;
		this.activity = null;
		callbacks = null;
		synchronized (fila) {
			fila.clear();
		}
		IExecutaComando comunicador = this.comunicador;
		if (processando && comunicador != null) comunicador.cancelar();
	}

	/**
	 * The cloud path; needs the bound activity's context.
	 */
	IExecutaComando criarComunicador() throws AppException {
		BaseActivity activity = this.activity != null ? this.activity.get() : null;
		if (activity == null) {
			log.write("Erro: tentando criar ComunicadorCloud mas o activity is null!");
			throw new AppException("Activity is null");
		}
		return new ComunicadorCloud(install, log, activity.getBaseContext());
	}

	/**
	 * Called on the worker at the end of each run, before the UI callbacks.
	 */
	void commandControlFinish(boolean sucesso) {
		log.write("CommandControl terminou %s", sucesso ? "com sucesso" : "com falha");
	}

	@Override
	public void run() {
		boolean sucesso = true, repetir;
		IExecutaComando executor = null;
		do {
			synchronized (fila) {
				// Unknown equipment is asked for its information first.
				if (install.getProtocoloNovo() == null && (fila.isEmpty() || fila.get(0).getClass() != GetInformacaoCDx02.class))
					fila.add(0, new GetInformacaoCDx02());
			}
			while (!cancelarTarefa) {
				BaseCampoDados campo;
				int restantes;
				synchronized (fila) {
					if (fila.isEmpty()) break;
					campo = fila.remove(0);
					restantes = fila.size() + 1;
				}
				if (campo.protocoloNovo && Boolean.FALSE.equals(install.getProtocoloNovo())) {
					log.write("Equipamento sem protocolo novo, descartando %s", campo.toString());
					continue;
				}
				try {
					if (executor == null) executor = comunicador = criarComunicador();
					aguarde(campo.toString(), restantes);
					log.write("Enviando %s", campo.toString());
					BaseCampoDados resposta = executor.executarComando(campo);
					if (cancelarTarefa) break;
					// A returned error (not supported, not executed) is shown and the run goes on.
					AppException erro = resposta.processarErro(campo, install, log);
					if (erro != null) {
						sucesso = false;
						erro(erro);
						continue;
					}
					resposta.processarResposta(campo, install, log);
				} catch (AppException e) {
					log.write("Erro executando %s: %s", campo.toString(), AppException.toDebugString(e));
					sucesso = false;
					synchronized (fila) {
						fila.clear();
					}
					if (!cancelarTarefa) erro(e);
					break;
				}
			}
			commandControlFinish(sucesso && !cancelarTarefa);
			// Fields queued during the finish are sent by this same run.
			synchronized (fila) {
				repetir = !cancelarTarefa && !fila.isEmpty();
				if (!repetir) processando = false;
			}
		} while (repetir);
		final boolean ok = sucesso;
		postar(new Runnable() {
			@Override
			public void run() {
				CommandControlCallbacks cb = callbacks != null ? callbacks.get() : null;
				if (cb == null) return;
				if (ok) cb.onCommandControlSuccess();
				cb.onCommandControlFinish();
			}
		});
	}

	private void erro(final AppException e) {
		postar(new Runnable() {
			@Override
			public void run() {
				CommandControlCallbacks cb = callbacks != null ? callbacks.get() : null;
				if (cb != null) cb.onCommandControlError(e);
			}
		});
	}

	private void aguarde(final String comando, final int restantes) {
		final BaseActivity a = activity != null ? activity.get() : null;
		if (a == null) return;
		final String mensagem = a.getString(R.string.Aguardando_resposta_do_alarme);
		postar(new Runnable() {
			@Override
			public void run() {
				CommandControlCallbacks cb = callbacks != null ? callbacks.get() : null;
				if (cb != null) cb.onCommandControlAguarde(comando, mensagem, restantes);
			}
		});
	}

	/**
	 * Runs on the UI thread of the bound activity, unless the task was cancelled.
	 */
	private void postar(final Runnable r) {
		BaseActivity a = activity != null ? activity.get() : null;
		if (a == null || cancelarTarefa) return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!cancelarTarefa) r.run();
			}
		});
	}
}
