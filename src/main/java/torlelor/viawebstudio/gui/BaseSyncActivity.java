/*
 * Drives config synchronization and the toolbar refresh spinner. iniciarSincronizacao starts a
 * sync when forced, or when the config needs one and internet is available; otherwise it adopts
 * the ConfigSync kept in memoryStorage. It runs on config load, on restart and when internet
 * returns. Errors become alerts: a server-requested logout is first checked against the phone
 * clock, and a blocked login is routed through AlertaComLogout. On success, one alert is shown for
 * each installation that kept a sync error. The spinner shows while a sync runs or while a
 * subclass turned extraRefresh on.
 */
package torlelor.viawebstudio.gui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.BaseConfigSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.ConfigSync;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.inicio.InicioActivity;
import torlelor.viawebstudio.gui.util.AlertaDialog;

public abstract class BaseSyncActivity extends BaseActivity
        implements BaseConfigSync.ConfigSyncCallbacks {

    /**
     * Fetched lazily by getConfigSync from memoryStorage.
     */
    private ConfigSync configSync;

    /**
     * Null until the options menu supplies item_refresh; until then spinner calls do nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the spinner on independently of sync state.
     */
    private boolean extraRefresh = false;

    private AlertaComLogout alertaComLogout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean r = super.onCreateOptionsMenu(menu);
        if (r)
            refreshMenuItem = menu.findItem(R.id.item_refresh);
        return r;
    }

    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);
        // Every config load checks whether a sync is needed.
        iniciarSincronizacao(config, false);
    }

    public ConfigSync getConfigSync() {
        if (configSync == null)
            configSync = memoryStorage.getConfigSync(this.log, super.getBaseContext());
        return configSync;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Config config = memoryStorage.getConfig();
        if (config != null) {
            log.write("Retornando para tela %s, iniciando sincronizacao se necessario", super.getTitle());
            iniciarSincronizacao(config, false);
        } else
            log.write("Retornando para tela %s para sincronizar, mas ERRO config retornado pelo memoryStorage is null!!", super.getTitle());
    }

    protected void setExtraRefresh(boolean on) {
        extraRefresh = on;
        // Recomputes from the current sync state, so turning extraRefresh off hides the spinner
        // only when no sync is running.
        if (refreshMenuItem != null)
            mostrarRefreshGirando(getConfigSync().estaSincronizando());
    }

    protected void mostrarRefreshGirando(boolean on) {
        if (refreshMenuItem == null)
            return;
        // The progress-bar layout replaces the item's icon; a null action view restores it.
        if (on || extraRefresh)
            refreshMenuItem.setActionView(R.layout.refresh_progressbar);
        else
            refreshMenuItem.setActionView(null);
    }

    public boolean iniciarSincronizacao(Config config, boolean forcarSync) {
        // Sincroniza se precisar mesmo, ou adota se ja for a ultima versao de configuracao
        ConfigSync sync = getConfigSync();
        boolean mostrarRefresh = false;
        // config must not be null here. With no logged-in user nothing syncs, and the method
        // returns false and hides the spinner.
        if (config.idSocial == null)
            log.write("Nao tem usuario logado, nao execute a sincronizacao");
        else if (forcarSync || (config.precisaSincronizar() && reachability.temConexaoInternet())) {
            // Entao inicia a sincronizacao
            sync.sincronizarConfig(config, this, this);
            // A sync was just started, so the spinner is shown without asking the sync.
            mostrarRefresh = true;
        } else {
            log.write("Nao precisa executar sincronizacao, vamos apenas adota-la");
            sync.adotar(this, this);
            // After adopting, the spinner follows whether a sync is already running.
            mostrarRefresh = sync.estaSincronizando();
        }
        mostrarRefreshGirando(mostrarRefresh);
        // Returns whether the spinner is shown, that is whether a sync was started or is running.
        return mostrarRefresh;
    }

    @Override
    void onAppFinish() {
        super.onAppFinish();
        Config config = memoryStorage.getConfig();
        // The next start will then find the config needing a sync.
        if (config != null)
            config.marcarSincronizacaoPendente();
    }

    @Override
    public void onInternetConnectionChanged(boolean temConexaoInternet) {
        super.onInternetConnectionChanged(temConexaoInternet);
        // Only a reconnection triggers a sync attempt.
        if (!temConexaoInternet)
            return;
        Config config = memoryStorage.getConfig();
        if (config == null) {
            log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }
        iniciarSincronizacao(config, false);
    }

    @Override
    public void onConfigSyncError(AppException ex, boolean houveAnteriormente) {
        if (ex.idString != null && ex.idString == R.string._string_SocialLogout) {
            // Logout pedido pelo servidor: verifica se a hora do smartphone difere da hora do servidor
            long horaServidor = 0, dif = 0;
            // Param2 holds the server time in seconds. If it is missing or unparseable,
            // horaServidor stays 0 and dif stays 0, which leads to a plain logout. Example: a
            // phone 900 s ahead gives dif 900 > 600, so the clock alert is shown; a 300 s gap logs
            // out directly.
            if (ex.getParam2() != null)
                try {
                    horaServidor = Long.parseLong(ex.getParam2());
                } catch (Exception ignore) {
                }
            if (horaServidor > 0)
                dif = (System.currentTimeMillis() / 1000) - horaServidor;
            if (Math.abs(dif) > 600) { // Mais do que 10 minutos, alguem zuou a hora do celular!
                log.write("Hora ou fuso do smartphone estão incorretos, diferenca de %d segundos, usuario nao vai conseguir logar", dif);
                // Mostra um alerta direcionando o usuario para as Configuracoes do android
                Config config = memoryStorage.getConfig();
                // A null isFacebook counts as false and selects the Google texts.
                boolean isFacebook = config != null && config.isFacebook != null && config.isFacebook;
                AlertaDialog dlg = new AlertaDialog();
                dlg.setTitulo(isFacebook ? R.string.Erro_no_login_do_Facebook : R.string.Erro_no_login_do_Google).setMensagem(isFacebook ? R.string.Facebook_nao_autorizou_sua_entrada_porque_hora_fuso_incorretos : R.string.Google_nao_autorizou_sua_entrada_porque_hora_fuso_incorretos);
                // loginBloqueado false lets the Configurar choice request the clock adjustment.
                alertaComLogout = new AlertaComLogout(this, false);
                dlg.setCallback(alertaComLogout)
                   .setBotaoOK(R.string.Configurar).setBotaoCancel(R.string.Sair).show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
                // This path returns early, so it stops the spinner itself.
                mostrarRefreshGirando(false);
                return;
            } else {
                // The clock is within 10 minutes, so the logout is accepted without an alert.
                super.logout();
                return;
            }
        }
        // Compares resource ids.
        boolean loginBloqueado = ex.idString != null && ex.idString == R.string._string_LoginBloqueado;
        // A blocked login always alerts. Any other error alerts only when it does not repeat the
        // previous one.
        if (loginBloqueado || !houveAnteriormente) {
            AlertaDialog dlg = new AlertaDialog();
            dlg.setTitulo(R.string.Erro_na_sincronizacao_de_configuracoes).setMensagem(ex.getLocalizedMessage(this));
            if (loginBloqueado) {
                // loginBloqueado true makes the logout ignore the Configurar choice.
                alertaComLogout = new AlertaComLogout(this, true);
                dlg.setCallback(alertaComLogout);
            }
            // Reuses the tag of the other sync alerts.
            dlg.show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
        }
        mostrarRefreshGirando(false);
    }

    @Override
    public void onConfigSyncSuccess(boolean configAtualizado) {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            // verificando se tem algum erro de sincronizacao em alarmes especificos
            log.write("Sync terminou, verificando se algum deu erro");
            // Every installation with a syncError gets its own alert under the same tag, titled
            // with its user.
            for (InstalacaoData install : config.alarmes.values()) {
                if (install.syncError != null)
                    new AlertaDialog().setTitulo(install.user).setMensagem(install.syncError.getLocalizedMessage(this))
                            .show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
            }
        } else
            log.write("Sync terminou, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    public void onConfigSyncFinish(boolean algumaAlteracao) {
        // Stops the spinner whether or not anything changed; extraRefresh can still keep it on.
        mostrarRefreshGirando(false);
    }

    /**
     * Static and holding only a WeakReference, so the dialog callback does not keep a finished
     * activity alive; if the activity is gone, the click does nothing.
     */
    private static class AlertaComLogout implements AlertaDialog.AlertaCallback {
        private WeakReference<BaseSyncActivity> activity;
        private boolean loginBloqueado;

        AlertaComLogout(BaseSyncActivity from, boolean loginBloqueado) {
            this.activity = new WeakReference<>(from);
            this.loginBloqueado = loginBloqueado;
        }

        @Override
        public void onAlertaClick(boolean configurarSmartphone) {
            BaseSyncActivity activity = this.activity.get();
            if (activity == null)
                return;
            // Chamou o logout depois de um erro, que pode ter vindo (hora+fuso)
            if (activity instanceof InicioActivity) // JA esta na tela de Inicio, entao faz o logout aqui mesmo
                ((InicioActivity) activity).efetuarLogout(loginBloqueado || !configurarSmartphone ? false : true);
            else {
                // Vindo de qualquer outra tela, nao pode fazer logout! So volta para a tela Inicio e faz la
                Intent intent = new Intent(activity.getApplicationContext(), InicioActivity.class);
                // The extras tell InicioActivity to log out, and to adjust the clock when
                // Configurar was chosen on an unblocked login.
                intent.putExtra("InicioActivity.EfetuarLogout", true);
                if (!loginBloqueado && configurarSmartphone)
                    intent.putExtra("InicioActivity.AjustarHora", true);
                // Replaces the start screen below instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
