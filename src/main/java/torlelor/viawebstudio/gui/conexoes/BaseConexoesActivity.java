/*
 * Drives a connections screen for an alarm installation, built as a list of blocks that is
 * re-checked on each refresh. refreshBlocos opens the adapter's revision, adds or refreshes the
 * fixed blocks, the peripheral blocks and the subclass's own blocks, then closes the revision so
 * stale blocks drop out, and starts the command controller. The main peripheral and its equipment
 * model are picked with the subclass's isPerifericoPrincipal test when the config is accepted or a
 * peripheral load succeeds. Swipe and the refresh menu item both clear stored test results and run
 * the sync and revision again.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.ModeloEqtoData;
import torlelor.viawebstudio.gui.alarme.BaseCargaPerifActivity;
import torlelor.viawebstudio.viaweb.PerifericoData;

abstract class BaseConexoesActivity extends BaseCargaPerifActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;

    /**
     * Chosen from install.perifericos by isPerifericoPrincipal; null when no peripheral matches or
     * the list is null or empty, and modeloEqtoPrincipal is then null too.
     */
    PerifericoData perifericoPrincipal;
    ModeloEqtoData modeloEqtoPrincipal;

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the flag is already in place during the base class
        // setup.
        consultarTodosModelos = true;

        super.onCreate(savedInstanceState);
        // The base setup can flag the screen as cancelled; returning here skips the title, the
        // swipe listener and the log line.
        if (cancelarActivity) return;

        super.setTitle(R.string.Conexoes_do_alarme);

        // The root view of the conexoes_activity layout is the SwipeRefreshLayout; registering
        // this class makes onRefresh run on a pull-down gesture.
        swipeLayout = super.findViewById(R.id.activityRootView);
        swipeLayout.setOnRefreshListener(this);

        log.write("Tela de Conexoes %s carregada!",userInstall);
    }

    @Override
    protected boolean verificarAlarmeConfig(Config config) {
        // The main peripheral is re-chosen only when the base check accepts a non-null config;
        // otherwise the previous choice is kept.
        boolean valid = super.verificarAlarmeConfig(config);

        if (valid && config != null) {
            perifericoPrincipal = null;
            int perifsQtd = install.perifericos != null ? install.perifericos.size() : 0;
            // Takes the first match in the SparseArray's ascending key order and stops, so if two
            // peripherals pass isPerifericoPrincipal the one with the lower key wins.
            for (int i=0; i<perifsQtd; i++) {
                PerifericoData iPeriferico = install.perifericos.valueAt(i);

                if (isPerifericoPrincipal(iPeriferico)) {
                    perifericoPrincipal = iPeriferico;
                    break;
                }
            }

            //Carrega do CacheProg o Modelo do Equipamento Principal
            CacheProg cacheProg = memoryStorage.getCacheProg(log,getBaseContext());
            // With no main peripheral there is no model to look up, so the cache is not asked for
            // one.
            modeloEqtoPrincipal = perifericoPrincipal != null ? cacheProg.getModeloEqto(perifericoPrincipal) : null;
        }

        return valid;
    }

    /**
     * Subclasses decide which peripheral counts as the main one, and add their own blocks during
     * the revision, after the peripheral blocks and before the revision is closed.
     */
    abstract boolean isPerifericoPrincipal(PerifericoData perif);
    abstract void refreshAppBlocos(Config config);

    @Override
    protected void refreshBlocos(Config config) {
        // Without install data nothing is shown and the adapter revision is not opened.
        if (install == null) return;

        log.write("Iniciando revisao dos %d blocos da tela",blocosAdapter.getItemCount());

        //Zera a lista de IDs dos blocos para iniciar uma nova revisao de dados
        blocosAdapter.iniciarRevisaoBlocos();

        //Cria o Header e chama o Refresh automaticamente:
        super.criarHeaderBloco(R.string.Diversos, 200);

        //Solicitando ou atualizando este Bloco de informacoes
        refreshHorarioBloco();
        // The signal block may be added, refreshed or removed depending on nivelSinal, while the
        // time and buffer blocks are added or refreshed on every revision.
        refreshNivelSinalBloco();
        refreshLimparBufferBloco();

        //Cria um separador de blocos...
        super.criarHeaderBloco(R.string.Perifericos_da_instalacao, 300);

        //Cria os blocos RecarregandoBloco E PerifericoBloco (um ou mais) automaticamente:
        refreshRecarregandoBloco();
        super.refreshPerifericosBlocos();

        //refresh os Blocos da aplicacao:
        refreshAppBlocos(config);

        //Remove os blocos que nao foram (re)adicionados na revisao, atualiza os
        //blocos que foram revisados, e modificados (hashCode)
        int[] contadorItens = blocosAdapter.finalizarRevisaoBlocos();
        // The four counters are, in order, blocks revised, new, modified and removed, as the log
        // message labels them.
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl",
                contadorItens[0],contadorItens[1],contadorItens[2],contadorItens[3]);

        //Inicia o bloco de Controle de Comandos, para executar em background
        if (commandControl != null) {
            // Started only after the revision is closed; the activity is passed twice to
            // iniciarExecucao and its result goes to setExtraRefresh.
            super.setExtraRefresh(commandControl.iniciarExecucao(this,this));
        }
    }

    /**
     * Adds the time block on the first revision and refreshes it on later ones, so it takes part
     * in every revision.
     */
    private void refreshHorarioBloco() {
        //Procura o bloco pelo ID, para adicionar, atualizar ou remover
        HorarioBloco horarioBloco = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");

        if (horarioBloco != null) {
            blocosAdapter.refreshBloco(horarioBloco);
        } else {
            blocosAdapter.adicionarBloco(new HorarioBloco(this));
        }
    }

    private void refreshNivelSinalBloco() {
        if (install != null) {
            // Shown when nivelSinal is null or at most 100; for example 100 keeps the block, 101
            // hides it and removes an existing one.
            boolean isVisible = (install.nivelSinal != null && install.nivelSinal > 100) == false;

            NivelSinalBloco nivelSinalBloco = (NivelSinalBloco)blocosAdapter.procurarBloco("NivelSinalBloco");

            if (nivelSinalBloco != null) {
                if (isVisible) {
                    blocosAdapter.refreshBloco(nivelSinalBloco);
                } else {
                    blocosAdapter.removerBloco(nivelSinalBloco);
                }
            } else if (isVisible) {
                blocosAdapter.adicionarBloco(new NivelSinalBloco(this));
            }
        }
    }

    /**
     * Same add-or-refresh pattern as refreshHorarioBloco.
     */
    private void refreshLimparBufferBloco() {
        //Procura o bloco pelo ID, para adicionar, atualizar ou remover
        LimparBufferBloco limparBufferBloco =
                (LimparBufferBloco)blocosAdapter.procurarBloco("LimparBufferBloco");

        if (limparBufferBloco != null) {
            blocosAdapter.refreshBloco(limparBufferBloco);
        } else {
            blocosAdapter.adicionarBloco(new LimparBufferBloco(this));
        }
    }

    /**
     * The reload block exists only while verificarCargaPerifericos(false) is true; an existing
     * block is left as it is rather than refreshed, and is removed once that check turns false.
     */
    private void refreshRecarregandoBloco() {
        boolean isVisible = super.verificarCargaPerifericos(false);

        RecarregandoBloco recarregandoBloco =
                (RecarregandoBloco)blocosAdapter.procurarBloco("RecarregandoBloco");

        if (recarregandoBloco != null) {
            if (!isVisible) {
                blocosAdapter.removerBloco(recarregandoBloco);
            }
        } else if (isVisible) {
            blocosAdapter.adicionarBloco(new RecarregandoBloco(this));
        }
    }

    /**
     * Clears stored test results so the next sync runs them again. An empty peripheral list is set
     * back to null, while a non-empty one keeps its entries and sets both model-query flags.
     */
    void refazerTestes(boolean goOnline) {
        if (install != null) {
            if (install.perifericos != null && install.perifericos.size() == 0) {
                install.perifericos = null;
            } else {
                consultarModelosNuvem = true;
                consultarTodosModelos = true;
            }

            install.temSuporteAno = null;
            // Clearing nivelSinal also makes the signal block visible on the next revision, since
            // null counts as visible.
            install.nivelSinal = null;
        }

        Config config = memoryStorage.getConfig();
        // With goOnline false, or no config in memory, only the stored results are cleared and no
        // sync or revision starts.
        if (config != null && goOnline) {
            super.iniciarSincronizacao(config,true);
            refreshBlocos(config);
        }
    }

    @Override
    public void onCacheProgSyncSuccess(boolean baixandoWebviews) {
        CacheProg cacheProg = memoryStorage.getCacheProg(log,getBaseContext());
        // Re-reads the main peripheral's model from the synced cache before the base handler runs;
        // the main peripheral itself is not re-chosen here.
        modeloEqtoPrincipal = perifericoPrincipal != null ? cacheProg.getModeloEqto(perifericoPrincipal) : null;

        super.onCacheProgSyncSuccess(baixandoWebviews);
    }

    @Override
    public void onCommandControlAguarde(String comando, String mensagem, int restantes) {
        super.onCommandControlAguarde(comando, mensagem, restantes);

        // The remaining count is appended only when it is more than 1.
        if (restantes > 1) {
            mensagem += " "+restantes;
        }

        // Each of the four status blocks currently in the list gets the same wait message; blocks
        // that are absent are skipped.
        RecarregandoBloco recarregandoBloco =
                (RecarregandoBloco)blocosAdapter.procurarBloco("RecarregandoBloco");
        if (recarregandoBloco != null) {
            //noinspection SpellCheckingInspection
            recarregandoBloco.refreshAguarde(mensagem);
        }

        HorarioBloco horarioBloco = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");
        if (horarioBloco != null) {
            //noinspection SpellCheckingInspection
            horarioBloco.refreshAguarde(mensagem);
        }

        LimparBufferBloco limparBufferBloco =
                (LimparBufferBloco)blocosAdapter.procurarBloco("LimparBufferBloco");
        if (limparBufferBloco != null) {
            //noinspection SpellCheckingInspection
            limparBufferBloco.refreshAguarde(mensagem);
        }

        NivelSinalBloco nivelSinalBloco =
                (NivelSinalBloco) blocosAdapter.procurarBloco("NivelSinalBloco");
        if (nivelSinalBloco != null) {
            //noinspection SpellCheckingInspection
            nivelSinalBloco.refreshAguarde(mensagem);
        }
    }

    @Override
    public void onCommandControlSuccess() {
        // Only when a peripheral load was running is the main peripheral re-chosen, with the same
        // first-match rule as verificarAlarmeConfig, before the base handler runs.
        if (carregandoPerifericos) {
            perifericoPrincipal = null;
            int perifsQtd = install.perifericos != null ? install.perifericos.size() : 0;
            for (int i=0; i<perifsQtd; i++) {
                PerifericoData iPeriferico = install.perifericos.valueAt(i);

                if (isPerifericoPrincipal(iPeriferico)) {
                    perifericoPrincipal = iPeriferico;
                    break;
                }
            }

            //Carrega do CacheProg o Modelo do Equipamento Principal
            CacheProg cacheProg = memoryStorage.getCacheProg(log,getBaseContext());
            modeloEqtoPrincipal = perifericoPrincipal != null ? cacheProg.getModeloEqto(perifericoPrincipal) : null;
        }

        super.onCommandControlSuccess();
    }

    @Override
    public void onCommandControlFinish() {
        //~ Ultimo status do comando "Ler Horario do Equipamento"
        HorarioBloco horarioBloco = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");
        if (horarioBloco != null) {
            horarioBloco.verificarConclusaoProgramacao();
        }

        //~ Ultimo status do comando "Limpar Buffer do Equipamento"
        LimparBufferBloco limparBufferBloco =
                (LimparBufferBloco)blocosAdapter.procurarBloco("LimparBufferBloco");
        if (limparBufferBloco != null) {
            limparBufferBloco.verificarConclusaoProgramacao();
        }

        //~ Ultimo status do comando "Verificar o Nivel do Sinal"
        NivelSinalBloco nivelSinalBloco = (NivelSinalBloco)blocosAdapter.procurarBloco("NivelSinalBloco");
        if (nivelSinalBloco != null) {
            nivelSinalBloco.verificarConclusaoProgramacao();
        }

        // The base finish handling runs only after the three blocks have checked their own command
        // status.
        super.onCommandControlFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_refresh) {
            // The menu refresh and the swipe gesture both call refazerTestes(true).
            refazerTestes(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        log.write("Swipe-to-refresh: zera o verificarConexoes e refaz os testes");

        refazerTestes(true);

        // The swipe indicator is hidden as soon as refazerTestes returns.
        swipeLayout.setRefreshing(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.conexoes_activity;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected int getMenuId() {
        return R.menu.menu_refresh;
    }
}
