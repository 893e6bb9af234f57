package torlelor.viawebstudio.gui.mensagem;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.MensagemData;
import torlelor.viawebstudio.config.VersionadoArray;
import torlelor.viawebstudio.database.CodMsgDataBaseSyncCloud;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.alarme.BaseCargaPerifActivity;
import torlelor.viawebstudio.gui.bloco.RefreshBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.service.ListarMensagensNaNuvem;

/**
 * Screen that lists alarm events either from the equipment buffer (install.mensagensLocais) or
 * from the cloud (install.mensagens). It loads pages on demand, can filter by text and can export
 * the shown events as a PDF.
 */
public class MensagensActivity extends BaseCargaPerifActivity implements ListarMensagensNaNuvem.ListarMensagensCallbacks, MenuItem.OnActionExpandListener, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    private EqtoEventButton eqtoEventButton;
    private CloudEventButton cloudEventButton;
    private EditEventButton editEventButton;
    private FiltroEventButton filtroEventButton;
    private SaveEventButton saveEventButton;

    /**
     * Id used for the last page request: the highest local id or the lowest cloud id. It stays
     * null until the first load, and refreshBlocos compares it to detect that no newer or older
     * messages arrived.
     */
    private Integer primeiraMensagem;
    private boolean clearAllBlocks;
    private boolean consultandoMensagensAntigas = false;
    private boolean consultandoMensagensLocais = false;
    /**
     * Set when the end of the list is reached or a cloud query fails. It is cleared only by
     * reloadMessages or by switching the source.
     */
    private boolean bloquearNovasConsultas = false;
    private boolean visualizarEqto = true;
    private boolean filtrar = true;
    private SwipeRefreshLayout swipeLayout;

    private ListarMensagensNaNuvem listarMensagensNaNuvem;

    private MenuItem searchMenuItem;
    private boolean searchAtivo;
    private String filtroEvento;


    public void ativaFiltro(boolean filtrar) {
        this.filtrar = filtrar;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.mensagens_activity;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_search_refresh;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cloudEventButton = new CloudEventButton(this, false);
        editEventButton = new EditEventButton(this);
        eqtoEventButton = new EqtoEventButton(this);
        filtroEventButton = new FiltroEventButton(this);
        saveEventButton = new SaveEventButton(this);
        // Without saved state both flags start false, so the initializers above are overridden and
        // a fresh screen opens on the cloud list with no filter.
        visualizarEqto = (savedInstanceState != null && savedInstanceState.getBoolean("MensagensActivity.VisualizarEqto", true));
        filtrar = (savedInstanceState != null && savedInstanceState.getBoolean("MensagensActivity.filtrar", false));
        consultandoMensagensLocais = (savedInstanceState != null && savedInstanceState.getBoolean("MensagensActivity.consultandoMensagensLocais", false));
        // Null on a fresh start. After recreation it is 0 if no value had been saved, because
        // getInt falls back to its default.
        primeiraMensagem = (savedInstanceState != null ? savedInstanceState.getInt("MensagensActivity.primeiraMensagem", 0) : null);
        clearAllBlocks = (savedInstanceState != null && savedInstanceState.getBoolean("MensagensActivity.clearAllBlocks", false));

        // State is restored before super.onCreate, so the values are already set if the base class
        // triggers refreshBlocos or loadMoreData while it sets up.
        super.onCreate(savedInstanceState);

        // The base class may cancel the screen; view setup is then skipped entirely.
        if (cancelarActivity) {
            return;
        }
        super.setTitle(R.string.Log_de_eventos);

        swipeLayout = super.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        cloudEventButton.loadIdRes();
        editEventButton.loadIdRes();
        eqtoEventButton.loadIdRes();
        filtroEventButton.loadIdRes();
        saveEventButton.loadIdRes();

        // The cloud and eqto buttons act as a pair: exactly one is checked, matching
        // visualizarEqto.
        cloudEventButton.setCheck(!visualizarEqto);
        eqtoEventButton.setCheck(visualizarEqto);
        filtroEventButton.setCheck(filtrar);
        filtroEventButton.hide();
        editEventButton.hide();
        //para criar pdf tem que ser Android >= 4.4
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            saveEventButton.hide();
        }

        log.write("Tela de Eventos %s carregada!", userInstall);

    }


    /**
     * Without a loaded config the refresh is logged and skipped; no block changes.
     */
    protected void refreshBlocos() {
        final Config config = memoryStorage.getConfig();
        if (config == null) {
            log.write("Tentou atualizar blocos de eventos, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }
        refreshBlocos(config);
    }


    ////////////////////////////////////////////////////////////////////
    //
    // refreshBlocos(config)
    //
    // Dados para esta tela são mensagensLocais ou mensagens (nuvem).
    // Vamos iterar sobre estes dados e adicionar cada item no blocosAdapter.
    // Para remover blocos de mensagens, fazemos similarmente, porém ao contrário, e removemos os blocos.
    // Uma informação especial é inserida fora da lista de mensagensLocais: o "bloco de refresh".
    // Este é adicionado quando há espaço no final da lista para mais mensagens.
    // Como os blocos precisam seguir a ordem da lista de dados, este bloco vem por último.
    //
    @Override
    protected void refreshBlocos(Config config) {
        // With no install there is nothing to show, and the existing blocks are left untouched.
        if (install == null) return;

        VersionadoArray<MensagemData> mensagensExibidas = (visualizarEqto ? install.mensagensLocais : install.mensagens);

        if (mensagensExibidas != null) {

            ////////////////////////////////////////////////////////////
            //
            // Principal
            //
            // iterar sobre a lista e adicionar blocos.

            // se por algum problema install.codMsgDataBase ainda não foi inicializado, criá-lo agora
            if (install.codMsgDataBase == null) {
                install.codMsgDataBase = new CodMsgDataBaseSyncCloud(getBaseContext());
            }

            int quantosBlocosTenho = blocosAdapter.getItemCount();
            log.write("Iniciando revisao dos %d blocos da tela", quantosBlocosTenho);

            // comando para o blocosAdapter que a lista dele será manipulada, neste momento não haverá redesenho de tela
            blocosAdapter.iniciarRevisaoBlocos();

            // anda do primeiro ao ultimo bloco e monta as strings para exibir os eventos
            int iIndex, iTotal = mensagensExibidas.size();
            // Jump to the top only when blocks were already on screen, i.e. on an update rather
            // than the first fill.
            boolean scrollToTop = (quantosBlocosTenho != 0);
            for (iIndex=0 ; iIndex<iTotal ; iIndex++) {
                MensagemData currMensagem = mensagensExibidas.valueAtIndex(iIndex);
                String msgTag = MensagemBloco.getID(currMensagem.idMensagem);
                MensagemBloco existingBloco = (MensagemBloco)blocosAdapter.procurarBloco(msgTag);

                // clearAllBlocks forces a rebuild: every existing block is removed and recreated.
                // The flag lasts for one pass only.
                if (clearAllBlocks) {
                    if (existingBloco != null) {
                        blocosAdapter.removerBloco(existingBloco);
                    }
                    existingBloco = null;
                }
                // filtrar mensagens
                if (filtroEvento != null) {
                    if (existingBloco == null) {
                        String[] partes = currMensagem.getMessageParts(getBaseContext(),install);
                        String texto = "";
                        if(partes != null) {
                            texto = android.text.TextUtils.join("", partes);
                        }
                        if (texto.toLowerCase().contains(filtroEvento.toLowerCase())) {
                            blocosAdapter.adicionarBloco(new MensagemBloco(this, currMensagem));
                        }
                    } else if (!existingBloco.toString().toLowerCase().contains(filtroEvento.toLowerCase())) {
                        // bloco não contem o filtro, remover então
                        blocosAdapter.removerBloco(existingBloco);
                    }
                } else if (existingBloco == null) {
                    // bloco novo
                    blocosAdapter.adicionarBloco(new MensagemBloco(this, currMensagem));
                } else {
                    // Reached only with no filter and an existing block.
                    if (iIndex == 0) {
                        // não dar scroll pro topo caso o primeiro bloco já estava na tela
                        scrollToTop = false;
                    }
                }
            }
            clearAllBlocks = false;

            // verifica se primeira mensagem foi alcançada
            if (primeiraMensagem != null && primeiraMensagem.intValue() == (visualizarEqto ? mensagensExibidas.getMaxId() : mensagensExibidas.getMinId())) {
                // chegamos ao limite
                bloquearNovasConsultas = true;
            }

            // inclui bloco de loading se possível
            RefreshBloco refreshBloco = (RefreshBloco)blocosAdapter.procurarBloco("RefreshBloco");
            if (refreshBloco != null) {
                // o bloco loading já estava na tela. se não pode ter mais loading, removê-lo.
                if (bloquearNovasConsultas || filtroEvento != null) {
                    blocosAdapter.removerBloco(refreshBloco);
                }
            } else {
                if (!bloquearNovasConsultas && filtroEvento == null) {
                    blocosAdapter.adicionarBloco(new RefreshBloco(this));
                }
            }

            // comando para o blocosAdapter que acabamos a manipulação da lista, agora eles podem redesenhar a tela se necessário
            int[] totalAtualizacoes = blocosAdapter.finalizarRevisaoBlocos();
            log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", totalAtualizacoes[0], totalAtualizacoes[1], totalAtualizacoes[2], totalAtualizacoes[3]);

            if (scrollToTop) {
                if (recyclerView != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // se esta lista já existia então voltar pro topo (como foi uma atualização)
                        layoutManager.scrollToPosition(0);
                    }
                }
            }

        } else {
            // remover tooodos os blocos
            clearAllBlocks = false;
            // With no data list at all, the screen is emptied.
            blocosAdapter.removerTodosBlocos();
        }
    }


    ///////////////////////////////////////////////////////////////
    //
    // Add menu option for search
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Expects the menu to contain item_search with a SearchView action view.
        searchMenuItem = menu.findItem(R.id.item_search);
        searchMenuItem.setOnActionExpandListener(this);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return result;
    }

    ///////////////////////////////////////////////////////////////
    //
    // Expandir
    //
    // recuperar a query anterior e redesenhar a activity
    //
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        log.write("Mostrando eventos contendo %s", (filtroEvento == null ? "NULL" : filtroEvento));

        //Load SearchView from MenuItem
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            //Expand the SearchView
            searchView.onActionViewExpanded();
            // Restores the previous filter without submitting it.
            searchView.setQuery(filtroEvento, false);
        }

        //return true to allow MenuItem to expand
        searchAtivo = true;
        return true;
    }


    ///////////////////////////////////////////////////////////////
    //
    // Atualizar filtro
    //
    // atualizar a string de query e redesenhar a activity
    //
    @Override
    public boolean onQueryTextChange(String newText) {
        if (searchMenuItem == null) {
            return false;
        }

        // An empty box counts as no filter, so clearing it restores the full list and the plain
        // title.
        if (newText != null && newText.equals("")) {
            newText = null;
        }

        // Changes apply only while the search is open. After submit, searchAtivo is false, so the
        // empty text SearchView reports on collapse keeps the filter.
        if (searchAtivo) {
            // recuperar valor anterior da query
            if ((filtroEvento == null && newText != null) || (filtroEvento != null && !filtroEvento.equals(newText))) {
                filtroEvento = newText;
                log.write("Filtrando eventos com %s...", filtroEvento != null ? filtroEvento : "NULL");

                Config config = memoryStorage.getConfig();
                if (config != null) {
                    refreshBlocos(config);
                }

                if (newText != null) {
                    super.setTitle(super.getString(R.string.Eventos_com_X, newText));
                } else {
                    super.setTitle(R.string.Log_de_eventos);
                }

            }
         }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cleared before collapsing so the text change fired by the collapse is ignored.
        searchAtivo = false;
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        log.write("Concluindo procura por %s", (filtroEvento == null ? "NULL" : filtroEvento));
        return true;
    }


    ///////////////////////////////////////////////////////////////
    //
    // Recolher pesquisa
    //
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // searchAtivo anteriormente deve ser false, pois submit deve ter sido clicado
        return true;
    }


    ///////////////////////////////////////////////////////////////
    //
    // Selecionar entre mensagens da cloud (nuvem) ou locais (eqto dev)
    // Define se recupera mensagens da nuvem ou do dispositivo.
    //
    public void SelecioneEventos(boolean doEqto) {
        // Only an explicit false forces the cloud list. A null protocol flag still allows the
        // equipment view.
        Boolean protocoloNovo = install.getProtocoloNovo();
        if (protocoloNovo != null && !protocoloNovo) {
            // se o protocolo não for o novo, não permitir acessar o eqtoEventButton, mover eqto para cloud
            eqtoEventButton.setEnabled(false);
            doEqto = false;
        }

        // verificar se o botão que está sendo clicado não é o que já está selecionado
        if (visualizarEqto != doEqto) {
            // toggle em relação a visualização atual, mudar o em-foco
            visualizarEqto = doEqto;
            // A new source may have more pages, so loading is unblocked.
            bloquearNovasConsultas = false;
            if (visualizarEqto) {
                // selecionado local-em-eqto
                cloudEventButton.setCheck(false);
                eqtoEventButton.setCheck(true);

                // solicitar mensagens locais em 'visualizarEqto' ativo
                int totalBuffer = (install.mensagensLocais == null ? 0 : install.mensagensLocais.size());
                // Asks the equipment from id 0 only when fewer than 16 local messages are held.
                if (totalBuffer < 16 && requestMensagensLocais(0)) {
                    setExtraRefresh(true);
                }
            } else {
                // selecionado cloud
                cloudEventButton.setCheck(true);
                eqtoEventButton.setCheck(false);
            }
            refreshBlocos();
        }
    }


    ////////////////////////////////////////////////////////////////////
    //
    // requestMensagensLocais
    //
    // Solicita para eqto as mensagens locais armazenadas na memoria dele.
    //
    private boolean requestMensagensLocais(int idDaPrimeiraMensagem) {
        // Returns true while a request is running or one was just started, so the caller shows the
        // spinner. It also returns true when commandControl is null. False means the equipment
        // command was refused or could not start.
        if (consultandoMensagensLocais) {
            // refresh em andamento
            return true;
        }

        if (commandControl == null) {
            return true;
        }

        if (commandControl.obterBufferEventos(idDaPrimeiraMensagem)) {
            // Cleared again in onCommandControlFinish.
            consultandoMensagensLocais = commandControl.iniciarExecucao(this, this);
        }
        return consultandoMensagensLocais;
    }



    private void reloadMessages() {
        // A reload unblocks paging, empties the data and rebuilds every block on the next refresh.
        bloquearNovasConsultas = false;
        clearAllBlocks = true;
        if (visualizarEqto) {
            // se switch on está mesmo em 'visualizarEqto', fazer nova consulta
            if (install.mensagensLocais != null) {
                install.mensagensLocais.removeAll();
            }
            if (requestMensagensLocais(0)) {
                // dar o refresh visual
                mostrarRefreshGirando(true);
            }
        } else {
            // The cloud branch expects install.mensagens to be non-null.
            install.mensagens.removeAll();
            loadMoreData();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.item_refresh) {
            reloadMessages();
            return true;
        }

      return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////
    //
    // Swipe On Refresh
    //
    @Override
    public void onRefresh() {
        log.write("Swipe-to-refresh: consulta eventos novamente");
        reloadMessages();
        // The swipe spinner is hidden at once; progress is shown by the activity's own indicators.
        swipeLayout.setRefreshing(false);
    }


    ////////////////////////////////////////////////////////////////////
    //
    // loadMoreData
    //
    // Aqui vamos solicitar os dados.
    //
    @Override
    public void loadMoreData() {
        super.loadMoreData();

        // Paging stops at the end of the list, after an error, and while a filter is active.
        if (bloquearNovasConsultas) {
            return;
        }
        if (filtroEvento != null) {
            // não consulta mais mensagens em estado filtrado
            return;
        }

        if (visualizarEqto) {
            // solicitar mensagens locais usando maxId = lastBuffer+1
            if (!consultandoMensagensLocais) {
                // The next local page starts right after the highest id held. For example, max 57
                // requests from 58, and 57 is kept for the end check. mensagensLocais must be
                // non-null here.
                primeiraMensagem = install.mensagensLocais.getMaxId();
                if (requestMensagensLocais(primeiraMensagem+1)) {
                    // dar o refresh visual
                    setExtraRefresh(true);
                }
            }
        } else {
            // solicitar mensagens antigas da nuvem

            // aguardar a consulta anterior ser concluída
            if (consultandoMensagensAntigas) {
                // Only one cloud query runs at a time; the callbacks release it.
                return;
            }

            Config config = memoryStorage.getConfig();
            if (config == null) {
                // config ainda não foi carregada!
                return;
            }
            // The cloud pages backwards from the oldest id held.
            primeiraMensagem = install.mensagens.getMinId();

            if (listarMensagensNaNuvem == null) {
                listarMensagensNaNuvem = new ListarMensagensNaNuvem(log, super.getBaseContext());
            }
            listarMensagensNaNuvem.listarMensagensEventos(install, primeiraMensagem, config, this, this);
            // Cleared in onListarMensagensSuccess or onListarMensagensError.
            consultandoMensagensAntigas = true;
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    // ListarMensagensNaNuvem Callbacks
    //
    @Override
    public void onListarMensagensError(AppException e) {
        ////////////////////////////////////////////////////////////////
        //
        // Mostrar erro da consulta
        //
        new AlertaDialog()
                .setTitulo(R.string.Erro_ao_consultar_eventos_antigos)
                .setMensagem(e.getLocalizedMessage(this))
                .show(super.getSupportFragmentManager(), "MensagensActivity.consultaAlerta");
        // After an error, paging stays blocked until a reload or a source switch. The refresh
        // below then drops the loading block.
        bloquearNovasConsultas = true;

        // atualizar dados de refresh, mostrar mensagem de erro, etc
        Config config = memoryStorage.getConfig();
        if (config != null) {
            refreshBlocos(config);
        }

        // liberar para novas consultas
        consultandoMensagensAntigas = false;
    }

    @Override
    public void onCommandControlFinish() {
        // Cleared before super runs, so a new request started from there is not refused.
        consultandoMensagensLocais = false;
        setExtraRefresh(false);
        super.onCommandControlFinish();
    }

    @Override
    public void onListarMensagensSuccess() {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            // atualizar a lista com os dados novos
            log.write("Consulta retornou mensagens novas, recarregando blocos!");
            refreshBlocos(config);
        }

        // liberar para novas consultas
        consultandoMensagensAntigas = false;
    }



    ///////////////////////////////////////////////////////////////
    //
    // onSaveInstanceState
    //
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("MensagensActivity.VisualizarEqto", visualizarEqto);
        outState.putBoolean("MensagensActivity.filtrar", filtrar);
        outState.putBoolean("MensagensActivity.consultandoMensagensLocais", consultandoMensagensLocais);
        // Written only when set; see the restore in onCreate.
        if (primeiraMensagem != null) {
            outState.putInt("MensagensActivity.primeiraMensagem", primeiraMensagem);
        }
        outState.putBoolean("MensagensActivity.clearAllBlocks", clearAllBlocks);

        super.onSaveInstanceState(outState);
    }

    ///////////////////////////////////////////////////////////////
    //
    // ShareEvents
    //
    // gera um pdf com os eventos exibidos na tela e o compartilha
    //
    public void ShareEvents() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.Eventos_de_X, install.getNomeAlarme()));

            // PDFs go into a "share" folder in the cache directory.
            String docDir = getCacheDir().getAbsolutePath() + File.separator + "share/";
            File docFile = new File(docDir);
            docFile.mkdir();
            String docPath = docDir + this.getString(R.string.Eventos_de_X, install.getNomeAlarme()) + ".pdf";
            docFile = new File(docPath);
            // The stream below opens in append mode, so the old file is deleted first; otherwise a
            // new PDF would be appended to the previous one.
            docFile.delete();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(docPath, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The stream is closed when the PDF is written; a file that could not be created is
            // not shared.
            try (FileOutputStream arquivo = stream) {
                if (install == null || stream == null) return;

                VersionadoArray <MensagemData> mensagensExibidas = (visualizarEqto ? install.mensagensLocais : install.mensagens);
                if (mensagensExibidas != null) {
                    PdfDocument document = new PdfDocument();
                    PdfDocument.Page page = null;
                    Paint paint = new Paint();
                    int iIndex, iTotal = mensagensExibidas.size();
                    int total = 0;
                    for(iIndex=0 ; iIndex<iTotal ; iIndex++) {
                        MensagemData currMensagem = mensagensExibidas.valueAtIndex(iIndex);
                        String msgTag = MensagemBloco.getID(currMensagem.idMensagem);
                        MensagemBloco existingBloco = (MensagemBloco) blocosAdapter.procurarBloco(msgTag);
                        // Only messages with a block on screen are exported, so the PDF follows
                        // the active filter.
                        if (existingBloco != null) {
                            // criar uma pagina nova
                            if (total % 10 == 0) {
                                page = document.startPage(new PdfDocument.PageInfo.Builder(594,846, total / 10 + 1).create());
                                page.getCanvas().drawColor(Color.LTGRAY);
                                paint.setColor(Color.BLACK);
                                paint.setTextSize(20);
                                String texto = this.getString(R.string.Eventos_de_X, install.getNomeAlarme());
                                if (filtroEvento != null) {
                                    texto = texto + " (" + super.getString(R.string.Eventos_com_X, filtroEvento) + ")";
                                }
                                page.getCanvas().drawText(texto, 20, 30, paint);
                                page.getCanvas().drawLine(0, 40, 594, 40, paint);
                                page.getCanvas().drawLine(0, 44, 594, 44, paint);
                            }
                            String[] partes = new String[3];
                            if ((partes[0] = currMensagem.getCurrentMessage()) != null) {
                                // Splits into at most three parts: title, detail and a right-hand
                                // note. A null message prints "ERRO".
                                partes = partes[0].split("\n", 3);
                            } else {
                                partes[0] = "ERRO";
                            }
                            if (partes[0] != null) {
                                paint.setColor(Color.BLACK);
                                paint.setTextSize(18);
                                // Each row is 76 points high. Row 3 puts the title at 318, the
                                // detail at 338 and the separator at 348. Row 9's separator at 804
                                // stays above the page number at 836.
                                page.getCanvas().drawText(partes[0], 40, ((total % 10) * 76) + 90, paint);
                            }
                            if (partes.length > 1 && partes[1] != null) {
                                paint.setColor(Color.GRAY);
                                paint.setTextSize(12);
                                page.getCanvas().drawText(partes[1], 40, ((total % 10) * 76) + 110, paint);
                            }
                            if (partes.length > 2 && partes[2] != null) {
                                paint.setColor(Color.RED);
                                paint.setTextSize(10);
                                page.getCanvas().drawText(partes[2], 420, ((total % 10) * 76) + 110, paint);
                            }
                            paint.setColor(Color.BLACK);
                            page.getCanvas().drawLine(0, ((total % 10) * 76) + 120, 594, ((total % 10) * 76) + 120, paint);
                            total++;
                            // The tenth entry closes the page and stamps its number in the bottom
                            // right.
                            if (total % 10 == 0) {
                                paint.setTextSize(16);
                                page.getCanvas().drawText(Integer.toString(total/10), 554, 836, paint);
                                // fechar a pagina
                                document.finishPage(page);
                            }
                        }
                    }
                    // A partly filled last page is closed here. For example, 23 entries give page
                    // 3 with 3 rows.
                    if (total % 10 != 0){
                        paint.setTextSize(16);
                        page.getCanvas().drawText(Integer.toString((total / 10) + 1), 554, 836, paint);
                        // fechar a pagina
                        document.finishPage(page);
                    }
                    document.writeTo(stream);
                    document.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Uri fileUri = null;
            File attachD = new File(docPath);
            try {
                // The authority must match the FileProvider declared for the app. A file outside
                // its configured paths throws IllegalArgumentException, and nothing is shared.
                fileUri = FileProvider.getUriForFile(getBaseContext(), "com.torlelor.viawebstudio.gui.mensagem.MensagensActivity", attachD);
            } catch (IllegalArgumentException e) {
                log.write("The selected file can't be shared: " + attachD.toString());
            }
            if (fileUri != null) {
                // Lets the receiving app read the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(share, "Share via"));
            }
        }
    }
}
