package torlelor.viawebstudio.gui.alarme;

import android.os.Bundle;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;

/**
 * Tela do usuário ou instalador ao logar-se num alarme: mostra blocos de opção onde o usuário ou instalador pode clicar para rodar as conexões,
 * ler periféricos e ir para a tela de log de eventos
 */
public class AlarmeActivity extends BaseCargaPerifActivity {

    /**
     * Chamado quando a atividade está sendo criada
     * @param savedInstanceState Um pacote mapeado contendo os estados salvos da ultima vez que essa atividade foi congelada. null se a atividade não foi congelada
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base onCreate sets cancelarActivity, the rest of this screen's setup is
        // skipped.
        if (cancelarActivity) return;

        log.write("Tela de Alarme %s carregada!", userInstall);
    }

    /*------------------------------------------------------------------ MÉTODOS -----------------------------------------------------------------*/
    /**
     * Verifica se a configuração pode ser exibida nesta tela. Atualiza título da atividade com nome do alarme, se for ele.
     * @param config A configuração carregada. Pode ser nulo para refrescar a tela
     * @return True se a configuração pode ser exibida ou false, se deve mudar para outra tela ou ocorreu erro ao checar a conf
     */
    @Override
    protected boolean verificarAlarmeConfig(Config config) {
        boolean ok = super.verificarAlarmeConfig(config);
        // The title is set only for a real config. A null config means a plain refresh, where the
        // title is left as it is.
        if (ok && config != null) super.setTitle(install.getNomeAlarme());
        return ok;
    }

    /**
     * Revisa e recria todos os blocos da lista
     * @param config Configuração a ser usada pra formação dos blocos. Pode ser nulo para refrescar a tela
     */
    @Override
    protected void refreshBlocos(Config config) {
        // Without an installation there is nothing to build blocks from, so the list is left
        // untouched.
        if (install == null) {
            return;
        }

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // Blocks must be looked up, refreshed or added between iniciarRevisaoBlocos and
        // finalizarRevisaoBlocos. The returned array holds the total, new, modified and removed
        // counts, in the order the log below prints them.
        blocosAdapter.iniciarRevisaoBlocos();
        criarUserBloco();
        refreshTipoConexaoBloco();
        criarConexoesBloco();
        criarEventosBloco();
        // The peripheral load is checked before the reload block is refreshed, so a request queued
        // here can already show in that block's spin. It also turns a null peripheral list into an
        // empty one.
        super.verificarCargaPerifericos(false);
        refreshRecarregarPerifBloco();
        // The header is added only when at least one peripheral exists. Its 300 is below the 310
        // to 565 range used by PerifericoBloco.
        if (install.perifericos != null && install.perifericos.size() > 0)
            super.criarHeaderBloco(R.string.Perifericos_da_instalacao, 300);
        super.refreshPerifericosBlocos();
        int[] revisao = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl", revisao[0], revisao[1], revisao[2], revisao[3]);

        // Command control starts only after the block list is final. If it started, the connection
        // block is refreshed again to show the processing state.
        if (commandControl != null) {
            boolean executoCommands = commandControl.iniciarExecucao(this, this);
            super.setExtraRefresh(executoCommands);
            if (executoCommands) refreshTipoConexaoBloco();
        }
    }

    @Override
    protected int getLayoutId() { return R.layout.alarme_activity; }

    /*------------------------------------- CRIADORES DOS BLOCOS------------------------------------*/
    private void criarUserBloco() {
        // The block is looked up by ID first, so repeated refreshes add it only once.
        if (blocosAdapter.procurarBloco(UserBloco.ID) == null) {
            blocosAdapter.adicionarBloco(new UserBloco(this));
        }
    }

    private void refreshTipoConexaoBloco() {
        TipoConexaoBloco bloco = (TipoConexaoBloco) blocosAdapter.procurarBloco(TipoConexaoBloco.ID);
        if (bloco != null) {
            blocosAdapter.refreshBloco(bloco); // atualiza com status de processando e desprocessando
        } else {
            blocosAdapter.adicionarBloco(new TipoConexaoBloco(this));
        }
    }

    private void criarConexoesBloco() {
        ConexoesBloco bloco = (ConexoesBloco) blocosAdapter.procurarBloco(ConexoesBloco.ID);
        if (bloco == null) {
            blocosAdapter.adicionarBloco(new ConexoesBloco(this));
        }
    }

    private void criarEventosBloco() {
        if (blocosAdapter.procurarBloco(MensagensBloco.ID) == null) {
            blocosAdapter.adicionarBloco(new MensagensBloco(this));
        }
    }

    private void refreshRecarregarPerifBloco() {
        RecarregarPerifBloco bloco = (RecarregarPerifBloco) blocosAdapter.procurarBloco(RecarregarPerifBloco.ID);
        if (bloco != null) {
            blocosAdapter.refreshBloco(bloco); // atualiza com status de processando e desprocessando
        } else {
            blocosAdapter.adicionarBloco(new RecarregarPerifBloco(this));
        }
    }

    /*-------------------------------------- CALLBACKS DO COMMAND CONTROL ----------------------------------------*/
    /**
     * Este método é chamado quando o command control fica aguardando uma resposta de algum periférico
     * @param comandoID Para que comando o command control está aguardando a resposta
     * @param mensagem Mensagem que o commandcontrol deseja exibir para o usuário
     * @param tempoRestante Tempo restante que commandcontrol somente irá aguardar pela resposta do comando
     */
    @Override
    public void onCommandControlAguarde(String comandoID, String mensagem, int tempoRestante) {
        super.onCommandControlAguarde(comandoID, mensagem, tempoRestante);
        // The time is appended only when it is above 1, the same rule as TipoConexaoBloco. For
        // example, message "M" with 5 left becomes "M 5".
        if (tempoRestante > 1) mensagem += (" " + tempoRestante);
        RecarregarPerifBloco leituraBloco = (RecarregarPerifBloco) blocosAdapter.procurarBloco(RecarregarPerifBloco.ID);
        if (leituraBloco != null) {
            leituraBloco.refreshAguarde(mensagem); // refresh no botão recarregar perif
        }
        TipoConexaoBloco conexaoBloco = (TipoConexaoBloco) blocosAdapter.procurarBloco(TipoConexaoBloco.ID);
        if (conexaoBloco != null) {
            // The connection block gets the raw command ID and time and builds its own text.
            conexaoBloco.refreshAguarde(comandoID, tempoRestante); // atualização da id e tempo de comando rodando da conexao
        }
    }
}
