package torlelor.viawebstudio.gui.alarme;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.CacheProgSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.EqtoComercialData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.BaseProgActivity;
import torlelor.viawebstudio.viaweb.PerifericoData;

/**
 * Tela de alarme onde se pode iniciar leitura de periféricos. Mantém a variável de controle de leitura de
 * periféricos e possibilita iniciar leitura de periféricos
 */
public abstract class BaseCargaPerifActivity extends BaseProgActivity {
    // Variáveis de controle para modificar a tela e o número de painéis ao ler periféricos da instalação
    /**
     * Armazena temporariamente a lista dos modelos dos equipamentos que falta consultar os nomes comerciais na
     * nuvem. Somente quando está valendo consultarModelosNuvem
     */
    private ArrayList<Integer> modelosConsultar;
    /**
     * Indica se os modelos dos equipamentos em modelosConsultar são centrais ou não. Para cada indice há um correspondente
     * numa dessas variáveis. Somente quando está valendo consultarModelosNuvem
     */
    private ArrayList<Boolean> centraisConsultar;
    /**
     * Verdadeiro se deve consultar os nomes de todos os modelos e atualizar a cache deles mesmo se na cache já tiver
     * nomes comerciais para os modelos
     */
    protected boolean consultarTodosModelos = false;

    public boolean carregandoPerifericos; // Variável de controle se está carregando periféricos
    public boolean consultarModelosNuvem; // Variável de controle que obriga a consultar dos nomes comerciais dos periféricos e centrais na nuvem

    /**
     * Faz as mesmas inicializações de BaseProgActivity e inicializa variáveis de controle de leitura
     * @param savedInstanceState Estados salvos da atividade ou null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags are set before super.onCreate, so any block refresh reached during the base
        // setup already sees their start values.
        carregandoPerifericos = false;
        // Starting true makes the first pass over the peripheral blocks collect the models that
        // have no commercial name.
        consultarModelosNuvem = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * Inicia a leitura da lista de periféricos. Se o command control ainda não executou a leitura
     * de todos os periféricos, ela é feita
     * @param forcarCarga Força a recarga dos periféricos mesmo já tendo periféricos guardados
     * @return True se está carregando a lista de periféricos
     */
    public boolean verificarCargaPerifericos(boolean forcarCarga) {
        // This needs a non-null install. Without commandControl nothing is requested, and the
        // current carregandoPerifericos is returned unchanged.
        if (commandControl != null && (install.perifericos == null || forcarCarga)) { // existe command control E (não tem lista de periféricos ou força carga)
            commandControl.obterListaPerifericos();
            // An empty list means a load was requested but nothing has been read yet. onStop turns
            // it back into null if it is still empty.
            if (install.perifericos == null) install.perifericos = new SparseArray<>();
            carregandoPerifericos = true;
        }
        return carregandoPerifericos;
    }

    /**
     * Cria e refresca os blocos dos periféricos
     */
    protected void refreshPerifericosBlocos() {
        // A null list counts as zero peripherals.
        int numPeriferico = install.perifericos != null ? install.perifericos.size() : 0;

        for (int i = 0; i < numPeriferico; i++) {
            PerifericoData periferico = install.perifericos.valueAt(i);
            // Blocks are keyed by address, so an existing block is refreshed rather than
            // re-created. Both the block constructor and refreshBloco call getNomeComercial, which
            // fills modelosConsultar before the sync request below.
            PerifericoBloco bloco = (PerifericoBloco) blocosAdapter.procurarBloco(PerifericoBloco.getID(periferico.endereco));
            if (bloco != null) blocosAdapter.refreshBloco(bloco);
            else blocosAdapter.adicionarBloco(new PerifericoBloco(this, periferico));
        }
        // Pedir update na nuvem dos nomes comerciais
        if (consultarModelosNuvem && modelosConsultar != null && centraisConsultar != null && modelosConsultar.size() > 0) {
            CacheProgSync cache = super.getCacheProgSync();
            CacheProg local = memoryStorage.getCacheProg(log, super.getBaseContext());
            cache.sincronizarEqtoMenus(modelosConsultar, centraisConsultar, consultarTodosModelos, local, this, this);
        }
        // This is cleared after every pass. Models are therefore collected only on the first pass
        // after creation or after a finished peripheral load, which sets the flag again.
        consultarModelosNuvem = false;
    }

    /**
     * Verifica e retorna o nome comercial do periférico e verifica se precisa consultar a nuvem por ele
     * @param periferico Dados do periférico
     * @return Nome comercial do periférico apontado por "periferico". Nulo se não tem um nome comercial para ele
     */
    String getNomeComercial(PerifericoData periferico) {
        CacheProg cache = memoryStorage.getCacheProg(log, super.getBaseContext());
        EqtoComercialData eqtoComercial = cache.getEqtoComercial(periferico);
        String nomeComercial = eqtoComercial != null ? eqtoComercial.descricao : null;
        // Models are queued only while consultarModelosNuvem holds, and only when the name is
        // missing or consultarTodosModelos asks for every model.
        if (consultarModelosNuvem && (nomeComercial == null || consultarTodosModelos)) { // É para consultar a nuvem por nomes comerciais e (nome não está na cache ou consultarTodosModelos)
            if (modelosConsultar == null || centraisConsultar == null) { // Ainda não há lista de modelos a consultar
                modelosConsultar = new ArrayList<>(); // cria array de modelos a ser consultado
                centraisConsultar = new ArrayList<>();
            }
            boolean central = periferico.endereco == 1; // endereço 1 é a central
            boolean jaPedido = false;
            // verificar se o mesmo modelo de central ou de periférico já está na lista
            if (!consultarTodosModelos) {
                int max = modelosConsultar.size();
                for (int j = 0; j < max; j++) {
                    // A match needs both the model and the central flag at the same index. The two
                    // lists are always appended together, so their indexes line up.
                    if (modelosConsultar.get(j) == periferico.modelo && centraisConsultar.get(j) == central) { // Já está para consulta
                        jaPedido = true;
                        break;
                    }
                }
            }

            if (!jaPedido) { // Se já não está sendo pedido, adiciona na lista para ser pedido próximo update nuvem pedir dados comerciais
                modelosConsultar.add(periferico.modelo);
                centraisConsultar.add(central);
            }
        }
        return nomeComercial;
    }

    /**
     * Ao sair dessa tela, descarta a lista de periféricos se ela estiver vazia
     */
    @Override
    protected void onStop() {
        boolean configurationChange = super.isChangingConfigurations(); // Mudando de orientação, não é pra limpar dados especiais do install
        // An empty list means the load found nothing. Resetting it to null makes
        // verificarCargaPerifericos request the list again on the next visit.
        if (!configurationChange && install != null && install.perifericos != null && install.perifericos.size() == 0)
            install.perifericos = null; // Se não leu nenhum periférico
        super.onStop();
    }

    /**
     * Chamado quando uma execução do service de sincronia do cache de progr retorna. Limpa as listas de modelos a consultar
     * @param teveMudancas true se tem novas informações
     */
    @Override
    public void onCacheProgSyncSuccess(boolean teveMudancas) {
        // After a successful sync the lists are emptied, not dropped, and getNomeComercial reuses
        // them.
        if (modelosConsultar != null) modelosConsultar.clear();
        if (centraisConsultar != null) centraisConsultar.clear();
        super.onCacheProgSyncSuccess(teveMudancas);
    }

    /**
     * Este método é chamado quando ocorre um erro no CommandControl: encerra o controle de carga dos periféricos
     * @param appException Estrutura contendo informações para tratar este erro
     */
    @Override
    public void onCommandControlError(AppException appException) {
        super.onCommandControlError(appException);
        // Clearing the flag on error stops onCommandControlSuccess from saving the config for a
        // load that did not finish.
        carregandoPerifericos = false;
    }

    /**
     * Este método é chamado quando ocorre o término de uma execução do CommandControl sem erros
     */
    @Override
    public void onCommandControlSuccess() {
        Config config = memoryStorage.getConfig();
        if (config != null && carregandoPerifericos) { // Foram carregados periféricos do alarme nesse passo. Guarda a conf pra manter as info de periférico
            config.salvarEmDisco(log, getBaseContext());
            // Setting this again makes the next block refresh ask the cloud for the names of the
            // newly read models.
            consultarModelosNuvem = true;
            carregandoPerifericos = false; // Terminou de carregar toda a lista de periféricos
        }
        super.onCommandControlSuccess();
    }
}
