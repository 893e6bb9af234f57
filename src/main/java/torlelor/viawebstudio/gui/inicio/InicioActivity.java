/*
 * Home screen that lists the configured alarm installations, alarm devices found on the local
 * network that are not yet configured, and a few fixed cards, all held as blocks in the inherited
 * blocosAdapter. Nearly every event (config load, restart, wifi or internet change, sync result,
 * swipe, search text) ends in refreshBlocos, which runs one review pass over the adapter: open the
 * review, add, refresh or remove each block, then close it and read the change counts. A text
 * filter narrows which alarm and device blocks are shown. Two confirmation dialogs share one
 * callback: one confirms deleting selected alarms and one offers a connection test after an alarm
 * is added, and onAlertaClick tells them apart by whether alertaModoMae is set.
 */
package torlelor.viawebstudio.gui.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.direct.EquipamentoData;
import torlelor.viawebstudio.gui.BaseDiscoveryActivity;
import torlelor.viawebstudio.gui.bloco.BlocosAdapter;
import torlelor.viawebstudio.gui.conexoes.ConexoesActivity;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.service.LogoffService;

public class InicioActivity extends BaseDiscoveryActivity implements BlocosAdapter.MenuCabCallback, AlertaDialog.AlertaCallback, SwipeRefreshLayout.OnRefreshListener, MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    /**
     * Search text, or null for no filter; it is compared case-insensitively and is kept across
     * recreation through onSaveInstanceState.
     */
    private String filtroAlarme;
    /**
     * True from the expansion of the search item until a submit; onQueryTextChange ignores text
     * changes while it is false.
     */
    private boolean searchAtivo;
    private MenuItem searchMenuItem;
    private AlertaDialog alertaDialog;
    /**
     * Non-null only while the post-add test prompt is pending or showing, which is how
     * onAlertaClick knows which dialog answered.
     */
    private AlertaDialog alertaModoMae;
    private SwipeRefreshLayout swipeLayout;
    /**
     * User key of the installation waiting for the test prompt, read back from saved state;
     * onLoadedConfig turns it into installModoMae once a config exists, then clears it.
     */
    private String userInstallModoMae;
    /**
     * One-shot request to scroll to the top when the next refreshBlocos adds blocks; refreshBlocos
     * always resets it to false.
     */
    boolean deslizarAteTopo;
    InstalacaoData installModoMae;

    @Override
    protected int getLayoutId() {
        return R.layout.inicio_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These fields are set before super.onCreate, so they already hold their values if the
        // base class calls overridden methods such as onLoadedConfig during its own onCreate.
        this.searchAtivo = false;
        this.deslizarAteTopo = false;
        this.filtroAlarme = savedInstanceState != null ? savedInstanceState.getString("InicioActivity.filtroAlarme") : null;
        this.userInstallModoMae = savedInstanceState != null ? savedInstanceState.getString("InicioActivity.installModoMae") : null;
        super.onCreate(savedInstanceState);

        // The title shows the active filter, matching what onQueryTextChange sets later.
        if (this.filtroAlarme != null)
            super.setTitle(super.getString(R.string.Alarmes_com_X, this.filtroAlarme));
        else
            super.setTitle(R.string.Alarmes);

        swipeLayout = super.findViewById(R.id.activityRootView);
        swipeLayout.setOnRefreshListener(this);

        // Enables multi-selection on the list with the edit and deactivate menu; its item clicks
        // arrive in onMenuItemClick.
        this.blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_alarmes, R.menu.menu_edit_desativar, this);

        // Runs a logout that another screen requested through the intent (only on a fresh start, not
        // on recreation), with the optional date and time adjustment.
        Bundle pedido = savedInstanceState != null ? savedInstanceState : super.getIntent().getExtras();
        if (pedido != null && pedido.getBoolean("InicioActivity.EfetuarLogout", false))
            efetuarLogout(pedido.getBoolean("InicioActivity.AjustarHora", false));
        this.log.write("Tela inicial carregada!");

        // Dialog fragments are restored by tag after recreation, so the callback is attached again
        // to this instance; the tags match the ones passed to show().
        this.alertaModoMae = (AlertaDialog) super.getSupportFragmentManager().findFragmentByTag("InicioActivity.modoMaeAlerta");
        if (this.alertaModoMae != null) this.alertaModoMae.setCallback(this);
        this.alertaDialog = (AlertaDialog) super.getSupportFragmentManager().findFragmentByTag("InicioActivity.excluirAlerta");
        if (this.alertaDialog != null) this.alertaDialog.setCallback(this);

    }

    /**
     * Sends the logoff request only when a config is loaded, then always runs the base logout.
     * With ajustarHora the system date settings open, and if starting that screen throws, the
     * general settings screen opens instead.
     */
    public void efetuarLogout(boolean ajustarHora) {
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            new LogoffService(this.log, super.getBaseContext()).efetuarLogoffService(false, config);
        super.logout();
        if (ajustarHora) {
            try {
                this.log.write("Abrindo tela de ajuste de data e hora");
                super.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            } catch (Exception e) {
                this.log.write("ERRO: tela de ajuste de data e hora nao existe, abrindo tela de configuracoes");
                super.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }

    @Override
    protected void configureBackButton() { }

    @Override
    protected void onLoadedConfig(Config config) {
        // Resolves the saved user key against the freshly loaded alarms; get returns null if that
        // installation is no longer present.
        if (userInstallModoMae != null) {
            this.installModoMae = config.alarmes.get(this.userInstallModoMae);
            this.userInstallModoMae = null;
        }
        super.onLoadedConfig(config);
        // While a sync is running, this refresh does not scroll (flag false). The flag is then set
        // to true, so a later refresh, such as the one at sync finish, scrolls to newly added
        // alarms. Example: sync running means a refresh with false, then true afterwards.
        boolean estaSincronizando = super.getConfigSync().estaSincronizando();
        this.deslizarAteTopo = !estaSincronizando;
        refreshBlocos(config);
        this.deslizarAteTopo = estaSincronizando;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
        else
            this.log.write("Erro: nao pode dar refresh porque config is null!");
    }

    /**
     * Rebuilds the list in one review pass. Configured alarms come first, then discovered devices
     * whose serial number is not a key of config.alarmes, since those already appear as alarm
     * blocks. The fixed blocks follow. finalizarRevisaoBlocos returns counts in the order total,
     * new, modified, removed, as the log line reads them.
     */
    public void refreshBlocos(Config config) {
        this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();
        for (InstalacaoData alarme : config.alarmes.values())
            refreshAlarmeBloco(alarme);
        Map<String, EquipamentoData> equipamentos = super.listarEquipamentosDescobertos();
        if (equipamentos != null)
            for (EquipamentoData equipamento : equipamentos.values())
                if (config.alarmes.get(equipamento.numSerie) == null)
                    refreshEquipamentoBloco(equipamento);
        refreshReloadBloco();
        refreshSocialBloco();
        refreshAddCloudBloco();
        refreshInfoWifiBloco();
        criarSobreBloco();
        int[] rev = blocosAdapter.finalizarRevisaoBlocos();
        this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", rev[0], rev[1], rev[2], rev[3]);
        // Scrolls only when the pass added at least one block and a caller asked for it; the
        // layout manager may be missing, so it is checked first.
        if (rev[1] > 0 && this.deslizarAteTopo && this.recyclerView != null) {
            this.log.write("Deslizando ate o topo para mostrar os %s novos alarmes", rev[1]);
            RecyclerView.LayoutManager lm = this.recyclerView.getLayoutManager();
            if (lm != null)
                lm.scrollToPosition(0);
        }
        // Clearing here makes each scroll request apply to a single refresh.
        this.deslizarAteTopo = false;
    }

    /**
     * The filter matches when its lowercase text is a substring of the lowercase user or alarm
     * name; for example, filter "Casa" matches the name "minha casa". A block is found by
     * alarme.user.
     */
    private void refreshAlarmeBloco(InstalacaoData alarme) {
        boolean deveMostrar = true;
        if (this.filtroAlarme != null) {
            String filtroAlarme = this.filtroAlarme.toLowerCase();
            String nomeAlarme = alarme.getNomeAlarme().toLowerCase();
            deveMostrar = (alarme.user.toLowerCase().contains(filtroAlarme) || nomeAlarme.contains(filtroAlarme));
        }
        // Remover ou atualizar bloco
        InstalacaoBloco bloco = (InstalacaoBloco) this.blocosAdapter.procurarBloco(alarme.user);
        // An existing block is removed when the filter hides it and refreshed otherwise; a new
        // block is added only if it is visible.
        if (bloco != null) {
            if (!deveMostrar)
                this.blocosAdapter.removerBloco(bloco);
            else
                this.blocosAdapter.refreshBloco(bloco);
            return;
        }
        // Adicionar bloco
        if (deveMostrar)
            this.blocosAdapter.adicionarBloco(new InstalacaoBloco(this, alarme));
    }

    /**
     * Same add, refresh or remove rule as refreshAlarmeBloco, matching the filter against serial
     * number or description, with the block id built from the serial number.
     */
    private void refreshEquipamentoBloco(EquipamentoData equipamento) {
        boolean deveMostrar = true;
        if (this.filtroAlarme != null) {
            String filtroAlarme = this.filtroAlarme.toLowerCase();
            deveMostrar = (equipamento.numSerie.toLowerCase().contains(filtroAlarme) || equipamento.descricaoEqto.toLowerCase().contains(filtroAlarme));
        }
        //Remover ou atualizar bloco
        String idBloco = EquipamentoBloco.getID(equipamento.numSerie);
        EquipamentoBloco bloco = (EquipamentoBloco) this.blocosAdapter.procurarBloco(idBloco);
        if (bloco != null) {
            if (!deveMostrar)
                this.blocosAdapter.removerBloco(bloco);
            else
                this.blocosAdapter.refreshBloco(bloco);
            return;
        }
        // Adicionar bloco
        if (deveMostrar)
            this.blocosAdapter.adicionarBloco(new EquipamentoBloco(this, equipamento));
    }

    /**
     * The reload, social, cloud and wifi-info blocks are always present: each is refreshed if it
     * already exists and created otherwise, whatever the filter.
     */
    private void refreshReloadBloco() {
        ReloadBloco bloco = (ReloadBloco) this.blocosAdapter.procurarBloco("ReloadBloco");
        if (bloco != null)
            this.blocosAdapter.refreshBloco(bloco);
        else
            this.blocosAdapter.adicionarBloco(new ReloadBloco(this));
    }

    private void refreshSocialBloco() {
        SocialBloco bloco = (SocialBloco) this.blocosAdapter.procurarBloco("SocialBloco");
        if (bloco != null)
            this.blocosAdapter.refreshBloco(bloco);
        else
            this.blocosAdapter.adicionarBloco(new SocialBloco(this));
    }

    private void refreshAddCloudBloco() {
        AddCloudBloco bloco = (AddCloudBloco) this.blocosAdapter.procurarBloco("AddCloudBloco");
        if (bloco != null)
            this.blocosAdapter.refreshBloco(bloco);
        else
            this.blocosAdapter.adicionarBloco(new AddCloudBloco(this));
    }

    private void refreshInfoWifiBloco() {
        InfoWifiBloco bloco = (InfoWifiBloco) this.blocosAdapter.procurarBloco("InfoWifiBloco");
        if (bloco != null)
            this.blocosAdapter.refreshBloco(bloco);
        else
            this.blocosAdapter.adicionarBloco(new InfoWifiBloco(this));
    }

    /**
     * The about block is only created once and is never refreshed afterwards.
     */
    private void criarSobreBloco() {
        if (this.blocosAdapter.procurarBloco("SobreAppBloco") == null)
            this.blocosAdapter.adicionarBloco(new SobreAppBloco(this));
    }

    @Override
    protected void onStart() {
        // Discovery is marked pending before super.onStart runs, so the base start sees the
        // request.
        super.marcarDirectDiscoveryPendente();
        super.onStart();
    }

    @Override
    public void onWifiConnectionChanged(boolean estaConectado) {
        // Only a new connection requests discovery; a lost connection just refreshes the blocks.
        if (estaConectado) super.marcarDirectDiscoveryPendente();
        super.onWifiConnectionChanged(estaConectado);
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
        else
            this.log.write("Conexao wifi mudou, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    public void onInternetConnectionChanged(boolean temConexaoInternet) {
        super.onInternetConnectionChanged(temConexaoInternet);
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
        else
            this.log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    public void onConfigSyncError(AppException ex, boolean houveAnteriormente) {
        // The blocks are refreshed before the base class handles the error, so their sync state is
        // redrawn first.
        Config config = this.memoryStorage.getConfig();
        if (config != null) {
            this.log.write("Deu erro na sincronizacao, pare de girar e mostre o erro");
            refreshBlocos(config);
        } else
            this.log.write("Deu erro na sincronizacao, mas ERRO config retornado pelo memoryStorage is null!!");
        super.onConfigSyncError(ex, houveAnteriormente);
    }

    @Override
    public void onConfigSyncSuccess(boolean algumaAlteracao) {
        super.onConfigSyncSuccess(algumaAlteracao);
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
        // The test prompt waits while the installation still has a pending activation change
        // (getChangeAtivo not null), and it is kept for a later successful sync. After that it is
        // dropped if the alarm is not ATIVADO or already has cloud access; otherwise the prompt is
        // shown.
        if (this.installModoMae != null && this.installModoMae.getChangeAtivo() == null) {
            if (this.installModoMae.getAtivo() != InstalacaoAtivo.ATIVADO || this.installModoMae.temCloud())
                this.installModoMae = null;
            else {
                // The dialog is built once and reused; the tag lets onCreate reattach it after
                // recreation.
                if (this.alertaModoMae == null) {
                    this.alertaModoMae = new AlertaDialog();
                    this.alertaModoMae.setBotaoOK(R.string.Testar).setBotaoCancel(R.string.Cancelar)
                            .setTitulo(R.string.Alarme_adicionado_com_sucesso)
                            .setMensagem(R.string.Gostaria_de_testar_a_conexao_pela_internet);
                }
                this.alertaModoMae.setCallback(this).show(super.getSupportFragmentManager(), "InicioActivity.modoMaeAlerta");
            }
        }
    }

    @Override
    public void onConfigSyncFinish(boolean algumaAlteracao) {
        super.onConfigSyncFinish(algumaAlteracao);
        Config config = this.memoryStorage.getConfig();
        if (config != null) {
            this.log.write("Fim da sincronizacao, pare de girar");
            refreshBlocos(config);
        }
    }

    @Override
    public void onDiscoveryError(AppException ex) {
        super.onDiscoveryError(ex);
        // Each discovery error shows a new dialog under the same tag, with the exception's
        // localized message.
        AlertaDialog alerta = new AlertaDialog();
        alerta.setTitulo(R.string.Erro_procurando_alarmes_na_rede)
                .setMensagem(ex.getLocalizedMessage(this))
                .show(super.getSupportFragmentManager(), "InicioActivity.discoveryAlerta");
    }

    @Override
    public void onDiscoveryFind(EquipamentoData equipamento) {
        super.onDiscoveryFind(equipamento);
        Config config = this.memoryStorage.getConfig();
        if (config == null) return;
        InstalacaoData instalacao = config.alarmes.get(equipamento.numSerie);
        if (instalacao != null)
            refreshAlarmeBloco(instalacao);
        else {
            this.log.write("Recarregando equipamento %s na tela", equipamento.numSerie);
            refreshEquipamentoBloco(equipamento);
        }
    }

    @Override
    public void onDiscoveryFinish() {
        super.onDiscoveryFinish();
        // Only the reload block is refreshed here.
        ReloadBloco bloco = (ReloadBloco) this.blocosAdapter.procurarBloco("ReloadBloco");
        if (bloco != null)
            this.blocosAdapter.refreshBloco(bloco);
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_edit_search;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        // Expects the menu to contain item_search with a SearchView as its action view; both
        // listeners go to this activity.
        this.searchMenuItem = menu.findItem(R.id.item_search);
        this.searchMenuItem.setOnActionExpandListener(this);
        SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return retorno;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Expanding the search puts the current filter back into the query without submitting it,
        // and only then enables onQueryTextChange.
        this.log.write("Iniciando procura por alarme com %s", this.filtroAlarme != null ? this.filtroAlarme : "NULL");
        if (this.searchMenuItem != null) {
            SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
            searchView.onActionViewExpanded();
            searchView.setQuery(this.filtroAlarme, false);
        }
        this.searchAtivo = true;
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (this.searchMenuItem == null)
            return false;
        // Texto vazio equivale a nenhum filtro
        if (query != null && query.equals(""))
            query = null;
        // The filter is applied only while search is active and the value really changed, with
        // null and the empty string treated alike. Example: filter "ab" and query "" gives null,
        // which differs, so the filter is cleared, the list refreshes and scrolls to the top, and
        // the title resets.
        if (this.searchAtivo && ((this.filtroAlarme == null && query != null) || (this.filtroAlarme != null && !this.filtroAlarme.equals(query)))) {
            this.filtroAlarme = query;
            this.log.write("Filtrando alarme com %s...", query != null ? query : "NULL");
            Config config = this.memoryStorage.getConfig();
            if (config != null) {
                this.deslizarAteTopo = true;
                refreshBlocos(config);
            }
            if (this.filtroAlarme != null)
                super.setTitle(super.getString(R.string.Alarmes_com_X, this.filtroAlarme));
            else
                super.setTitle(R.string.Alarmes);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting ends the search session but leaves the filter applied; the collapse does not
        // clear it.
        this.searchAtivo = false;
        if (this.searchMenuItem != null)
            this.searchMenuItem.collapseActionView();
        this.log.write("Concluindo procura por %s", this.filtroAlarme != null ? this.filtroAlarme : "NULL");
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Returning true lets the search view collapse; the filter and the title stay as they are.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idItem = item.getItemId();
        // The edit item starts selection mode on the list instead of opening another screen.
        if (idItem == R.id.item_edit) {
            this.blocosAdapter.ativarCAB(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(int idItem) {
        Config config;
        switch (idItem) {
            case R.id.item_desativar:
                config = this.memoryStorage.getConfig();
                if (config == null) {
                    this.log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                    return false;
                }
                // With no idSocial, the selected alarms are deactivated at once and the list
                // refreshes. With idSocial set, deletion first needs confirmation in a dialog that
                // shows the plural-aware count, and the work continues in onAlertaClick.
                if (config.idSocial == null) {
                    int qtdMarcados = this.blocosAdapter.deleteSelected();
                    if (qtdMarcados > 0) {
                        this.log.write("%d blocos selecionados para desativar, desativando", qtdMarcados);
                        refreshBlocos(config);
                    } else
                        this.log.write("Nenhum bloco selecionado para desativar!");
                } else {
                    int qtdMarcados = this.blocosAdapter.getSelectedCount();
                    if (qtdMarcados <= 0) {
                        this.log.write("Nenhum bloco selecionado para excluir!");
                        return true;
                    }
                    this.log.write("%d blocos selecionados para excluir, usuario confirma?", qtdMarcados);
                    if (this.alertaDialog == null) {
                        this.alertaDialog = new AlertaDialog();
                        this.alertaDialog.setBotaoOK(R.string.Excluir).setBotaoCancel(R.string.Cancelar);
                    }
                    // The message is set on every click because the selected count changes; the
                    // buttons are only set when the dialog is first created.
                    this.alertaDialog.setMensagem(super.getResources().getQuantityString(R.plurals.Voce_ira_remover_X_alarmes_de_todos_os_seus_smartphones, qtdMarcados, qtdMarcados));
                    this.alertaDialog.setCallback(this).show(super.getSupportFragmentManager(), "InicioActivity.excluirAlerta");
                    return false;
                }
                return true;
            case R.id.item_edit:
                this.blocosAdapter.editSelected();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAlertaClick(boolean confirmado) {
        // A null alertaModoMae means the answer came from the delete dialog. In that case,
        // confirming deletes the selected blocks and closes the selection bar. The list refreshes
        // only when something was deleted and iniciarSincronizacao returns true.
        if (this.alertaModoMae == null) {
            if (!confirmado) return;
            Config config = this.memoryStorage.getConfig();
            if (config == null) {
                this.log.write("Exclusao confirmada, mas ERRO config retornado pelo memoryStorage is null!!");
                return;
            }
            this.log.write("Marcando para excluir em definitivo");
            int qtdMarcados = this.blocosAdapter.deleteSelected();
            this.blocosAdapter.fecharContextualActionBar();
            if (qtdMarcados > 0) {
                if (iniciarSincronizacao(config, true))
                    refreshBlocos(config);
            }
        } else {
            // For the test prompt, confirming opens the connections screen at stage 1 for that
            // installation. Both fields are cleared whichever button was pressed, so the prompt is
            // not offered again.
            if (confirmado && this.installModoMae != null) {
                this.log.write("Modo mae confirmado para %s, abrindo tela de verificar conexoes", this.installModoMae.user);
                Intent intent = new Intent(super.getApplicationContext(), ConexoesActivity.class);
                intent.putExtra("BaseInstallActivity.Instalacao", this.installModoMae.user);
                intent.putExtra("ConexoesActivity.EstagioModoMae", 1);
                super.startActivity(intent);
            }
            this.installModoMae = null;
            this.alertaModoMae = null;
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh resets wifi discovery and starts a cloud sync. Direct discovery runs
        // only on wifi. The spinner is stopped right away, since sync and discovery report
        // progress through their own callbacks.
        Config config = this.memoryStorage.getConfig();
        if (config == null) {
            this.log.write("Swipe-to-refresh, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }
        this.log.write("Swipe-to-refresh: resincroniza com a nuvem");
        super.resetDiscoveryWifi();
        iniciarSincronizacao(config, true);
        if (this.reachability.temConexaoWifi())
            super.iniciarDirectDiscovery(true);
        refreshBlocos(config);
        this.swipeLayout.setRefreshing(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves only the installation's user key; onCreate reads both values back under the same
        // keys.
        state.putString("InicioActivity.filtroAlarme", this.filtroAlarme);
        if (this.installModoMae != null)
            state.putString("InicioActivity.installModoMae", this.installModoMae.user);
        super.onSaveInstanceState(state);
    }
}
