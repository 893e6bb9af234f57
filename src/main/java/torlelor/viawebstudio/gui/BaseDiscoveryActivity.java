/*
 * Adds local Wi-Fi discovery of alarm devices and the Cloud+Direct migration dialog to the
 * config-sync screens. One DirectDiscovery, fetched lazily from DirectDiscovery.getInstance, is
 * shared by all the methods. Discovery starts in onStart and when Wi-Fi connects, and it is reset
 * and cancelled when Wi-Fi drops. Its precisaProcurar flag decides between a fresh search and
 * adopting the current one, and the flag is set again when the app finishes. Each discovered
 * device updates the Wi-Fi IP of the installation whose key in config.alarmes equals the device's
 * serial number, both on each find and after every config sync.
 */
package torlelor.viawebstudio.gui;

import androidx.fragment.app.FragmentManager;

import java.util.Map;

import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.direct.DirectDiscovery;
import torlelor.viawebstudio.direct.EquipamentoData;
import torlelor.viawebstudio.gui.util.MigracaoCDDialog;

public abstract class BaseDiscoveryActivity extends BaseSyncActivity
        implements DirectDiscovery.DiscoveryCallbacks {

    /**
     * Null until a discovery method first needs it; read-only methods such as resetDiscoveryWifi
     * and estaExecutandoDiscovery check for null instead of creating it.
     */
    private DirectDiscovery directDiscovery;

    private MigracaoCDDialog migracaoCDDialog;

    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);
        // A dialog restored by the FragmentManager is found under the same tag used in
        // abrirMigracaoCloudDirect, so it receives the freshly loaded config.
        migracaoCDDialog = (MigracaoCDDialog) super.getSupportFragmentManager().findFragmentByTag("BaseDiscoveryActivity.migracaoCDDialog");
        if (migracaoCDDialog != null)
            migracaoCDDialog.configurar(config);
    }

    /**
     * Returns null rather than an empty map when nothing was found, so callers must null-check.
     * Otherwise it returns the discovery's own map, not a copy made here.
     */
    public Map<String, EquipamentoData> listarEquipamentosDescobertos() {
        if (directDiscovery == null)
            directDiscovery = DirectDiscovery.getInstance(this.log);
        if (directDiscovery.equipamentosDescobertos.size() == 0)
            return null;
        return directDiscovery.equipamentosDescobertos;
    }

    /**
     * The next iniciarDirectDiscovery(false) then runs a new search instead of adopting.
     */
    protected void marcarDirectDiscoveryPendente() {
        if (directDiscovery == null)
            directDiscovery = DirectDiscovery.getInstance(this.log);
        directDiscovery.precisaProcurar = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without Wi-Fi the search is deferred; onWifiConnectionChanged(true) starts it later.
        if (reachability.temConexaoWifi()) {
            log.write("Temos wifi, vamos abrir o processo de descoberta de directs");
            iniciarDirectDiscovery(false);
        } else
            log.write("Nao temos wifi, adiamos o processo de descoberta de directs");
        Config config = memoryStorage.getConfig();
        // The dialog is reopened on every start for as long as both migration fields stay set.
        if (config != null && config.installMigradoDe != null && config.installMigradoPara != null) {
            log.write("Reabrindo janela da migracao Cloud+Direct de %s / %s", config.installMigradoDe, config.installMigradoPara);
            abrirMigracaoCloudDirect(config);
        }
    }

    public void abrirMigracaoCloudDirect(Config config) {
        FragmentManager fm = super.getSupportFragmentManager();
        // Reuses a dialog already registered under the tag, so a shown dialog is only
        // reconfigured.
        migracaoCDDialog = (MigracaoCDDialog) fm.findFragmentByTag("BaseDiscoveryActivity.migracaoCDDialog");
        if (migracaoCDDialog == null)
            migracaoCDDialog = new MigracaoCDDialog();
        migracaoCDDialog.configurar(config);
        // The isAdded check keeps a second fragment with the same tag from being added while the
        // dialog is already attached.
        if (!migracaoCDDialog.isAdded())
            fm.beginTransaction().add(migracaoCDDialog, "BaseDiscoveryActivity.migracaoCDDialog").commit();
    }

    public void iniciarDirectDiscovery(boolean forcarProcura) {
        if (directDiscovery == null)
            directDiscovery = DirectDiscovery.getInstance(this.log);
        // A forced call or a pending flag starts a search. Otherwise adotar attaches this activity
        // as the callback target of the existing discovery.
        if (forcarProcura || directDiscovery.precisaProcurar)
            directDiscovery.iniciarProcura(this, this);
        else {
            log.write("Nao precisa procurar directs nesta rede (ja fizemos isso antes), mas vamos adotar o processo");
            directDiscovery.adotar(this, this);
        }
    }

    public void resetDiscoveryWifi() {
        if (directDiscovery != null)
            directDiscovery.resetWifi();
    }

    public boolean estaExecutandoDiscovery() {
        // False when discovery was never created in this activity.
        return directDiscovery != null && directDiscovery.estaExecutando();
    }

    @Override
    void onAppFinish() {
        super.onAppFinish();
        // The next start then searches again instead of adopting.
        if (directDiscovery != null)
            directDiscovery.precisaProcurar = true;
    }

    @Override
    public void onWifiConnectionChanged(boolean temConexaoWifi) {
        super.onWifiConnectionChanged(temConexaoWifi);
        if (temConexaoWifi) {
            log.write("Wifi conectado, vamos abrir o processo de descoberta de directs");
            iniciarDirectDiscovery(false);
        } else if (directDiscovery != null) {
            log.write("Wifi desconectado, cancelando o processo de descoberta de directs");
            // Resets the Wi-Fi state before cancelling, with this activity passed as the caller.
            directDiscovery.resetWifi();
            directDiscovery.cancelar(this);
        }
    }

    @Override
    public void onConfigSyncSuccess(boolean configAtualizado) {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            // Devices found before the sync ended are matched against the synced config, so newly
            // arrived installations get their Wi-Fi IP at once. Any IP change forces
            // configAtualizado to true.
            Map<String, EquipamentoData> equipamentos = listarEquipamentosDescobertos();
            if (equipamentos != null) {
                for (EquipamentoData equipamento : equipamentos.values()) {
                    InstalacaoData install = config.alarmes.get(equipamento.numSerie);
                    if (install != null && install.atualizarIPWifi(equipamento)) {
                        log.write("Nova instalacao %s ja tem endereco IP no wifi!", install.user);
                        configAtualizado = true;
                    }
                }
            }
            if (config.installMigradoDe != null && config.installMigradoPara != null) {
                log.write("Abrindo janela para avisar usuario da migracao Cloud+Direct de %s / %s", config.installMigradoDe, config.installMigradoPara);
                abrirMigracaoCloudDirect(config);
            }
        }
        // Called last so the superclass and subclasses receive the flag as raised by the IP
        // updates above.
        super.onConfigSyncSuccess(configAtualizado);
    }

    @Override
    public void onDiscoveryFind(EquipamentoData equipamento) {
        Config config = memoryStorage.getConfig();
        if (config == null)
            log.write("Descobriu equipamento direct, mas ERRO config retornado pelo memoryStorage is null!!");
        else {
            // The installation is found by the device serial number; a true result from
            // atualizarIPWifi is logged as an IP change.
            InstalacaoData install = config.alarmes.get(equipamento.numSerie);
            if (install != null && install.atualizarIPWifi(equipamento)) {
                log.write("Instalacao %s mudou endereco IP interno", install.user);
            }
        }
    }

    /**
     * Discovery errors trigger no alert here.
     */
    @Override
    public void onDiscoveryError(AppException ex) {
    }

    /**
     * The end of a search needs no action here.
     */
    @Override
    public void onDiscoveryFinish() {
    }
}
