/*
 * Binds a screen to one alarm installation named by the intent extra
 * "BaseInstallActivity.Instalacao". verificarAlarmeConfig looks the installation up in the config
 * and requires it to be ATIVADO. It then fetches its CommandControl from memoryStorage, or creates
 * and stores one. Any failure sends the user to InicioActivity, finishes this activity and sets
 * cancelarActivity. The check runs on create, on config load, on restart and after config syncs,
 * and subclasses redraw through refreshBlocos after each passing check and after command results.
 */
package torlelor.viawebstudio.gui;

import android.content.Intent;
import android.os.Bundle;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.inicio.InicioActivity;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.viaweb.BaseCommandControl;
import torlelor.viawebstudio.viaweb.CommandControl;

public abstract class BaseInstallActivity extends BaseDiscoveryActivity
        implements BaseCommandControl.CommandControlCallbacks {

    /**
     * Null until verificarAlarmeConfig finds the installation in a loaded config; command
     * callbacks skip the refresh while it is null.
     */
    public InstalacaoData install;

    public CommandControl commandControl;

    /**
     * Key of the installation both in config.alarmes and in memoryStorage's CommandControl store.
     */
    protected String userInstall;

    /**
     * Set when verificarAlarmeConfig has redirected to the start screen.
     */
    protected boolean cancelarActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are set before super.onCreate so they are ready for any callback it triggers.
        // cancelarActivity is read afterwards, so a redirect made during super.onCreate is not
        // repeated.
        install = null;
        this.cancelarActivity = false;
        Intent intent = super.getIntent();
        userInstall = intent != null ? intent.getStringExtra("BaseInstallActivity.Instalacao") : null;
        super.onCreate(savedInstanceState);
        // With a null config this only checks that the extra was present.
        if (!this.cancelarActivity)
            verificarAlarmeConfig(null);
    }

    @Override
    protected void onLoadedConfig(Config config) {
        // Stops before super, so sync, discovery and refreshBlocos don't run for an activity that
        // is being finished.
        if (!verificarAlarmeConfig(config))
            return;
        super.onLoadedConfig(config);
        refreshBlocos(config);
    }

    protected abstract void refreshBlocos(Config config);

    /**
     * Valida para: 1) verificar se a instalacao selecionada existe; 2) verificar se a instalacao
     * consultada esta ATIVA; 3) encontrar o CommandControl dela
     */
    protected boolean verificarAlarmeConfig(Config config) {
        // Three failure paths fall through to the redirect: no extra, installation missing, or
        // installation not ATIVADO.
        if (userInstall != null) {
            if (config != null) {
                install = config.alarmes.get(userInstall);
                if (install == null)
                    log.write("ERRO: tela carregada mas alarme nao existe no config! Fechando tudo");
                else {
                    if (install.getAtivo() == InstalacaoAtivo.ATIVADO) {
                        // A CommandControl is kept per installation in memoryStorage and reused
                        // across screens. adotar points the callbacks of an existing one at this
                        // activity.
                        commandControl = memoryStorage.getCommandControl(userInstall);
                        if (commandControl == null) {
                            log.write("Criando novo CommandControl para %s", userInstall);
                            commandControl = new CommandControl(install, reachability, config, log);
                            memoryStorage.putCommandControl(userInstall, commandControl);
                        } else {
                            log.write("Adotando CommandControl existente de %s", userInstall);
                            commandControl.adotar(this, this);
                        }
                        return true;
                    } else
                        log.write("ERRO: tela carregada mas alarme esta desativado! Fechando tudo");
                }
            } else
                return true;
        } else
            log.write("ERRO: tela aberta, mas nao veio qual alarme abrir! Retornando para Inicio");
        // Shared exit for all failures. CLEAR_TOP removes the screens above an existing
        // InicioActivity.
        Intent intent = new Intent(super.getApplicationContext(), InicioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.startActivity(intent);
        super.finish();
        this.cancelarActivity = true;
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Config config = memoryStorage.getConfig();
        if (config != null) {
            if (verificarAlarmeConfig(config)) {
                refreshBlocos(config);
            }
        } else
            log.write("Erro: nao pode dar refresh porque config is null!");
    }

    @Override
    void onAppFinish() {
        super.onAppFinish();
        // Drops the cached partition, zone, output and source status so the next use starts
        // without them.
        limparInstallStatus();
    }

    public void limparInstallStatus() {
        if (install != null) {
            install.particoesStatus = null;
            install.zonasStatus = null;
            install.saidasStatus = null;
            install.fontesStatus = null;
        }
    }

    @Override
    public void onConfigSyncSuccess(boolean configAtualizado) {
        // Super runs first, then the installation is rechecked because the synced config may have
        // removed or deactivated it.
        super.onConfigSyncSuccess(configAtualizado);
        Config config = memoryStorage.getConfig();
        if (config != null) {
            if (!verificarAlarmeConfig(config))
                return;
            if (configAtualizado)
                refreshBlocos(config);
        }
    }

    @Override
    public void onCommandControlError(AppException ex) {
        AlertaDialog dlg = new AlertaDialog();
        // The title is set only for communication errors; the two listed alarm-side failures show
        // just their message.
        if (ex.idString == null || (ex.idString != R.string.Comando_nao_suportado_pelo_alarme && ex.idString != R.string.Falha_na_execucao_do_comando_codigo_))
            dlg.setTitulo(R.string.Erro_de_comunicacao_com_o_alarme);
        dlg.setMensagem(ex.getLocalizedMessage(this)).show(super.getSupportFragmentManager(), "BaseInstallActivity.commAlerta");
    }

    @Override
    public void onCommandControlSuccess() {
        Config config = memoryStorage.getConfig();
        // A null install means the check did not pass, so there is nothing to redraw.
        if (config != null && install != null)
            refreshBlocos(config);
    }

    @Override
    public void onCommandControlFinish() {
        Config config = memoryStorage.getConfig();
        if (config != null && install != null)
            refreshBlocos(config);
    }

    @Override
    public void onCommandControlAguarde(String comando, String mensagem, int restantes) {
    }

}
