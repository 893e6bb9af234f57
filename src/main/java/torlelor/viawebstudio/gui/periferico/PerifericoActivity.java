package torlelor.viawebstudio.gui.periferico;

import android.content.Intent;
import android.os.Bundle;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.CacheProgSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.EqtoComercialData;
import torlelor.viawebstudio.config.MenuProgData;
import torlelor.viawebstudio.gui.BaseProgActivity;
import torlelor.viawebstudio.viaweb.PerifericoData;

/**
 * Shows the periferico at the endereco given in the intent. It closes itself when that periferico
 * no longer exists.
 */
public class PerifericoActivity extends BaseProgActivity {
/**
 * Activity que gerencia um periferico cadastrado na viaweb.
 * Exibe detalhes do periférico e permite programá-lo
 */

    // as informacoes deste periferico cadastrado
    PerifericoData periferico;
    // eqtoComercial que se refere ao periferico
    EqtoComercialData eqtoComercial;

    // endereco deste periferico no barramento
    byte endereco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ler o endereco deste periferico do intent, carrega outros dados depois
        endereco = 0;
        Intent intent = super.getIntent();
        // Without the extra, or without an intent, endereco stays 0.
        if( intent != null )
            endereco = intent.getByteExtra("PerifericoActivity.Endereco", (byte) 0);

        // Executar BaseActivity
        super.onCreate(savedInstanceState);
        // cancelarActivity is also set at the finish below, when the periferico is missing.
        if( cancelarActivity == true )
            return;

        // & 0xff prints the byte as 0 to 255, zero-padded to three digits.
        log.write("Tela de Periferico-%03d install %s carregada!", endereco & 0xff, userInstall);
    }


    /**
     * Carregar o periferico indicado no intent
     * @return false se a tela deve ser fechada
     */
    @Override
    protected boolean verificarAlarmeConfig(Config config) {
        // verifica alarme, senha matriz, etc
        boolean ok = super.verificarAlarmeConfig(config);
        // When the base check fails or config is null, the base result is returned without looking
        // up the periferico.
        if( ok == false || config == null )
            return ok;

        // ler o periferico correspondente a este endereco
        periferico = null;
        if( install.perifericos != null )
            periferico = install.perifericos.get(endereco);
        // O periferico que abriu esta activity nao existe mais, fechar tudo
        if( periferico == null ) {
            log.write("ERRO: tela aberta, mas periferico nao existe na lista! Fechando tudo");
            super.finish();
            // The flag is set together with finish() so that onCreate returns early.
            cancelarActivity = true;
            return false;
        }

        // Encontrar agora o equipamento comercial que o id se refere?
        atualizarEqtoComercial();

        // verificar as versoes suportadas por este periferico
        boolean podeProgramar = false;
        // tem menu raiz, pode ser que suporte alguma versao do eqto
        if( eqtoComercial != null && eqtoComercial.menuRaiz != null )
            podeProgramar = true;
        // verificar se para algum menu raiz a versao do periferico eh compativel
        if( podeProgramar == true ) {
            // A version is accepted when versaoMin <= versao <= versaoMax, and a null bound counts
            // as open. For example, min 3, max null and versao 5 is accepted. ProgramarBloco
            // applies the same rule, so the two must stay in step.
            podeProgramar = false;
            for( int i=eqtoComercial.menuRaiz.size()-1; podeProgramar == false && i>=0; i-- ){
                MenuProgData menu = eqtoComercial.menuRaiz.valueAt(i);
                if( menu.versaoMin == null || menu.versaoMin <= periferico.versao )
                    if( menu.versaoMax == null || menu.versaoMax >= periferico.versao )
                        podeProgramar = true;
            }
        }



        // nao tem o menu raiz e nem versao compativel?
        if( podeProgramar == false ){
            // iniciar processo de sincronizar os menus do eqto
            CacheProgSync cacheProgSync = super.getCacheProgSync();
            CacheProg cacheProg = memoryStorage.getCacheProg(log,super.getBaseContext());
            // eqto reconhecido? sincronizar menu
            if( eqtoComercial != null ) {
                // For a known eqto only its menus are synced. Otherwise the eqto is first looked
                // up from the modelo.
                cacheProgSync.sincronizarMenuProg(eqtoComercial.idEqto, null, cacheProg, this, this);
            }
            // Nao lemos ou nao reconhecemos este produto, comecemos do simples
            else {
                // o periferico esta no endereco 1?
                boolean endereco1 = periferico.endereco == 1;
                cacheProgSync.sincronizarEqtoMenu(periferico.modelo, endereco1, cacheProg, this, this);
            }
        }

        // The result is true even while a sync is running, so the screen stays open and is
        // refreshed after onCacheProgSyncSuccess.
        return true;
    }

    /**
     * Procura o equipamento comercial correspondente a este periferico
     */
    private void atualizarEqtoComercial(){
        if( periferico == null ){
            return;
        }

        // The result may be null, and then the unknown-periferico title is used.
        eqtoComercial = memoryStorage.getCacheProg(log, super.getBaseContext()).getEqtoComercial(periferico);

        // Se nomeou o periferico, colocar este nome na Action Bar
        String title = null;
        if( eqtoComercial != null )
            title = eqtoComercial.descricao;
        if( title != null )
            super.setTitle(title);
        else
            super.setTitle(R.string.Periferico_desconhecido);
    }



    @Override
    protected int getLayoutId() {
        return R.layout.periferico_activity;
    }

    /**
     * Inicia revisão dos blocos, cada dado deste periferico vira um bloco
     */
    @Override
    protected void refreshBlocos(Config config) {
        // Every block is revisited between iniciarRevisaoBlocos and finalizarRevisaoBlocos. The
        // returned counters are total, new, modified and removed.
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        // bloco que abre a tela de programacao
        refreshProgramarBloco();

        // bloco do cabecalho contendo dados definidos de serem exibidos na activity
        super.criarHeaderBloco(R.string.Dados_do_periferico,100);

        // modelo do periferico
        refreshModeloBloco();

        // numero de serie
        refreshNumSerieBloco();

        // HW, SW
        refreshVersaoHWBloco();
        refreshVersaoSWBloco();

        // Informações de status do barramento
        refreshEnderecoBloco();
        refreshStatusBloco();

        int[] contadores = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", contadores[0], contadores[1], contadores[2], contadores[3] );
    }

    /**
     * Each refresh method finds its block by ID and refreshes it, or creates it. New blocks call
     * refreshBloco in their constructor.
     */
    private void refreshProgramarBloco(){
        // Ja existe este bloco na tela? entao atualizar
        ProgramarBloco block = (ProgramarBloco) blocosAdapter.procurarBloco(ProgramarBloco.ID);
        if( block != null ){
            blocosAdapter.refreshBloco( block );
            return;
        }

        blocosAdapter.adicionarBloco( new ProgramarBloco(this) );
    }


    private void refreshModeloBloco(){
        // Ja existe este bloco na tela?
        ModeloBloco aBloco = (ModeloBloco) blocosAdapter.procurarBloco(ModeloBloco.ID);
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new ModeloBloco(this);
        blocosAdapter.adicionarBloco( aBloco );
    }


    private void refreshNumSerieBloco(){
        // Ja existe este bloco na tela?
        NumSerieBloco aBloco = (NumSerieBloco) blocosAdapter.procurarBloco(NumSerieBloco.ID);
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new NumSerieBloco(this);
        blocosAdapter.adicionarBloco( aBloco );
    }


    private void refreshVersaoHWBloco(){
        // Ja existe este bloco na tela? ou cria ou atualiza...
        VersaoHWBloco aBloco = (VersaoHWBloco) blocosAdapter.procurarBloco("VersaoHWBloco");
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new VersaoHWBloco(this);
        blocosAdapter.adicionarBloco(aBloco);
    }

    private void refreshVersaoSWBloco(){
        // Ja existe este bloco na tela? ou cria ou atualiza...
        VersaoSWBloco aBloco = (VersaoSWBloco) blocosAdapter.procurarBloco("VersaoSWBloco");
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new VersaoSWBloco(this);
        blocosAdapter.adicionarBloco(aBloco);
    }

    private void refreshEnderecoBloco(){
        // Ja existe este bloco na tela?
        EnderecoBloco aBloco = (EnderecoBloco) blocosAdapter.procurarBloco(EnderecoBloco.ID);
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new EnderecoBloco(this);
        blocosAdapter.adicionarBloco( aBloco );
    }


    private void refreshStatusBloco(){
        // Ja existe este bloco na tela?
        StatusBloco aBloco = (StatusBloco) blocosAdapter.procurarBloco(StatusBloco.ID);
        if( aBloco != null ){
            blocosAdapter.refreshBloco( aBloco );
            return;
        }

        aBloco = new StatusBloco(this);
        blocosAdapter.adicionarBloco( aBloco );
    }



    @Override
    public void onCommandControlFinish() {
        // Reverificar a configuração salva na memória global, pode ter sido
        // modificada pelo comando
        Config config = memoryStorage.getConfig();
        // With a null config there is no recheck. A failed recheck returns before the base
        // handler.
        if( config != null )
        if( verificarAlarmeConfig(config) == false )
            return;
        super.onCommandControlFinish();
    }





    /**
     * Ao terminar a sincronizacao, atualizar o eqto comercial e os blocos.
     * @param baixandoWebviews repassado para a classe base
     */
    @Override
    public void onCacheProgSyncSuccess(boolean baixandoWebviews) {
        // os menus sincronizados podem ter mudado o eqto comercial deste periferico
        atualizarEqtoComercial();

        // eqtoComercial and the title are updated before the base handler, so the base sees the
        // synced data.
        super.onCacheProgSyncSuccess(baixandoWebviews);
    }



}
