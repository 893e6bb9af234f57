/*
 * Runs one configuration sync on a background thread. It builds a verification request from
 * Config, sends it through ComunicadorSite and applies the reply, then reports success. Next it
 * uploads the configs that still need to go to the cloud, uploads the log if one is pending, and
 * reports finish. The activity and callbacks are held weakly and can be rebound while a run is in
 * progress, so a new activity can take over a sync started by an older one. The volatile flags
 * sincronizando and cancelarTarefa are shared between the caller's thread and the worker, and each
 * callback is posted to the UI thread.
 */
package torlelor.viawebstudio.config;

import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.service.ComunicadorSite;
import torlelor.viawebstudio.util.IAdotavel;
import torlelor.viawebstudio.util.JsonObject;

public abstract class BaseConfigSync implements Runnable, IAdotavel {

    public interface ConfigSyncCallbacks {
        void onConfigSyncError(AppException error, boolean houveAnteriormente);

        void onConfigSyncSuccess(boolean algumaAlteracao);

        void onConfigSyncFinish(boolean algumaAlteracao);
    }

    /**
     * Shared with ComunicadorSite. run() also reads envioPendente and logFilePath from it to
     * decide on and perform the log upload.
     */
    Log            log;
    /**
     * Set by a failure and cleared by a finished sync. Its earlier value is passed as
     * houveAnteriormente, so the UI can tell a repeated failure from the first one.
     */
    public boolean deuProblema;
    /**
     * Assigned only when a new run starts. Calls that merely adopt a running sync leave the config
     * it is working on in place.
     */
    Config         config;

    /**
     * Volatile because the worker clears it while other threads read it through estaSincronizando
     * and sincronizarConfig.
     */
    private volatile boolean             sincronizando;
    /**
     * Weak references let the activity and its callbacks be collected while the worker still runs.
     * Each helper re-reads them, so a rebind or cancel is seen on the next notice.
     */
    private WeakReference<BaseActivity>  activity;
    private WeakReference<ConfigSyncCallbacks> callbacks;
    /**
     * One instance per sync object, reused by every run. It is also the object that cancelar
     * aborts.
     */
    private ComunicadorSite              comunicador;
    private volatile boolean             cancelarTarefa;

    BaseConfigSync(Log log, Context context) {
        this.log = log;
        sincronizando = false;
        deuProblema = false;
        comunicador = new ComunicadorSite(log, context);
        cancelarTarefa = false;
    }

    public boolean estaSincronizando() {
        return sincronizando;
    }

    /**
     * Always rebinds the activity and callbacks, even when a run is already active. In that case
     * the config argument is ignored and the running sync reports to the new callbacks. Requires a
     * non-null activity, because it registers itself with it.
     */
    public void sincronizarConfig(Config config, BaseActivity activity, ConfigSyncCallbacks callbacks) {
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        activity.registrarAdotavel(this);
        // Reset before the check, so an earlier cancellation stops neither this run nor the running
        // one that this call adopts.
        cancelarTarefa = false;

        if (sincronizando) {
            log.write("Sincronizacao ainda executando, cancelando nova mas adotando callbacks");
            return;
        }
        // Set before the thread starts, so a second call arriving right after this one only adopts
        // the run.
        sincronizando = true;
        this.config = config;
        new Thread(this, "ConfigSync").start();
    }

    /**
     * Rebinds without starting a run and without touching cancelarTarefa, so a cancellation made
     * earlier still stops the worker.
     */
    public void adotar(BaseActivity activity, ConfigSyncCallbacks callbacks) {
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        activity.registrarAdotavel(this);
    }

    /**
     * Cancels only when the caller is the activity currently bound. After another activity adopts
     * the task, the old one cannot stop it. Clearing the references means no callback fires after
     * this; they are cleared, not nulled, so the worker never reads a field nulled between its
     * check and its get().
     */
    @Override
    public void cancelar(BaseActivity activity) {
        BaseActivity confirmaActivity = this.activity != null ? this.activity.get() : null;
        if (confirmaActivity != activity) {
            if (confirmaActivity != null) {
                log.write("Config Sync nao sera cancelada pois ja foi adotada por outro callback");
            }
            return;
        }
        log.write("Cancelando ConfigSync");
        cancelarTarefa = true;
        this.activity.clear();
        callbacks.clear();
        comunicador.cancelar();
    }

    @Override
    public void run() {
        // The activity is read once and held for the whole run, which also keeps it from being
        // collected until the run ends. Callbacks are looked up again at each notice.
        BaseActivity atividade = activity != null ? activity.get() : null;
        if (atividade == null) {
            log.write("Erro: tentando gerarVerificarConfigs mas o activity is null!");
            sincronizando = false;
            return;
        }
        JsonObject configsVerificar = config.gerarVerificacaoConfig(log, atividade);
        // Cancellation is checked after each step that may take time. A cancelled run stops
        // quietly and only clears sincronizando.
        if (cancelarTarefa) {
            sincronizando = false;
            return;
        }
        log.write("VerificarConfigs gerou %d elementos", configsVerificar.length());
        JsonObject novasConfigs;
        try {
            // This is the network request. A failure here ends the run before any local config is
            // changed.
            novasConfigs = comunicador.verificarConfigs(configsVerificar);
        } catch (AppException appEx) {
            sincronizando = false;
            // A cancelled run ends without reporting the failure, because its callbacks have
            // already been cleared.
            if (cancelarTarefa) {
                return;
            }
            configSyncError(appEx);
            return;
        }

        boolean algumaAlteracao = config.processarNovasConfigs(novasConfigs, log, atividade);

        if (cancelarTarefa) {
            sincronizando = false;
            return;
        }

        log.write("Avisando callback de que ja temos dados (%s foi alterado)", algumaAlteracao ? "algo" : "nada");

        // Success is reported before the upload, so the UI can use the fetched data while the save
        // and log steps continue.
        configSyncSuccess(algumaAlteracao);

        // A null result skips the cloud save entirely.
        JsonObject configsSalvar = config.gerarJSON(IJsonData.SalvarPara.NUVEM, log, atividade);
        if (configsSalvar != null) {
            log.write("SalvarConfig gerou %d elementos", configsSalvar.length());
            JsonObject resultadoSalvar;
            try {
                resultadoSalvar = comunicador.salvarConfigs(configsSalvar);
            } catch (AppException appEx) {
                sincronizando = false;
                if (cancelarTarefa) {
                    return;
                }
                configSyncError(appEx);
                return;
            }
            // The |= makes the finish notice report a change when either the verify step or the
            // save step altered something.
            algumaAlteracao |= config.processarSalvarConfig(resultadoSalvar, log, atividade);

            if (cancelarTarefa) {
                sincronizando = false;
                return;
            }
        }

        // The log is uploaded only when an upload is pending and an FCM token is known, because
        // the token is sent along with it.
        if (log.envioPendente && config.tokenFCM != null) {
            log.write("Iniciando envio da log, Android %s, app versao %s", Build.VERSION.RELEASE, "1.2.7");
            // The stored config JSON is written into the log before it is sent, so the upload
            // carries it.
            String configFile = config.lerConfigJson(config.idSocial, log, atividade.getBaseContext());
            if (configFile != null) {
                log.write(configFile);
            }
            String resposta;
            try {
                resposta = comunicador.enviarLog(log.logFilePath, config.tokenFCM);
            } catch (AppException appEx) {
                sincronizando = false;
                if (cancelarTarefa) {
                    return;
                }
                configSyncError(appEx);
                return;
            }
            log.write("Log enviada para a nuvem, retornou %s", resposta);

            // Only an exact "OK" reply clears the pending flag and turns logging off. Any other
            // reply leaves envioPendente set, so the next run tries again.
            if (resposta.equals("OK")) {
                log.envioPendente = false;
                log.setEnabled(false, atividade.getBaseContext());
            }

            if (cancelarTarefa) {
                sincronizando = false;
                return;
            }
        }

        log.write("Avisando callback de que ja acabamos todas as nossas tarefas (%s foi alterado)", algumaAlteracao ? "algo" : "nada");
        configSyncFinish(algumaAlteracao);
    }

    /**
     * Ends the run: it clears sincronizando, unregisters from the activity, and posts the error to
     * the UI thread if both references are still alive.
     */
    private void configSyncError(final AppException appEx) {
        sincronizando = false;
        BaseActivity atividade = activity != null ? activity.get() : null;
        if (atividade != null) {
            atividade.desregistrarAdotavel(this);
        }
        final ConfigSyncCallbacks call = callbacks != null ? callbacks.get() : null;
        // Example: on the first failure erroRepetido is false and deuProblema becomes true. A
        // second failure with no finished sync in between reports true.
        final boolean erroRepetido = deuProblema;
        deuProblema = true;
        if ((atividade == null) || (call == null)) {
            log.write("Erro: tentando retornar via onConfigSyncError mas activity ou callback is null!");
        } else {
            atividade.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.onConfigSyncError(appEx, erroRepetido);
                }
            });
        }
    }

    /**
     * Does not unregister or clear sincronizando, because the run continues after this notice.
     */
    private void configSyncSuccess(final boolean algumaAlteracao) {
        BaseActivity atividade = activity != null ? activity.get() : null;
        final ConfigSyncCallbacks call = callbacks != null ? callbacks.get() : null;
        if ((atividade == null) || (call == null)) {
            log.write("Erro: tentando retornar via onConfigSyncSuccess mas activity ou callback is null!");
        } else {
            if (algumaAlteracao) {
                atividade.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call.onConfigSyncSuccess(true);
                    }
                });
            } else {
                atividade.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call.onConfigSyncSuccess(false);
                    }
                });
            }
        }
    }

    private void configSyncFinish(final boolean algumaAlteracao) {
        // A finished pass counts as a recovery, so the next error is reported as a first one.
        deuProblema = false;

        // While Config still reports pending work, run() is called again on the same worker
        // thread. sincronizando stays true during this, and a success notice is sent for each
        // pass. The finish notice comes only once nothing is pending.
        if (config.precisaSincronizar()) {
            log.write("Ainda temos pendencias para sincronizar: execute novamente");
            this.run();
            return;
        }

        sincronizando = false;
        BaseActivity atividade = activity != null ? activity.get() : null;
        if (atividade != null) {
            atividade.desregistrarAdotavel(this);
        }
        final ConfigSyncCallbacks call = callbacks != null ? callbacks.get() : null;
        if ((atividade == null) || (call == null)) {
            log.write("Erro: tentando retornar via onConfigSyncFinish mas activity ou callback is null!");
        } else {
            if (algumaAlteracao) {
                atividade.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call.onConfigSyncFinish(true);
                    }
                });

            } else {
                atividade.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call.onConfigSyncFinish(false);
                    }
                });
            }
        }
    }
}
