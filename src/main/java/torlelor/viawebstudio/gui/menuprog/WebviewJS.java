package torlelor.viawebstudio.gui.menuprog;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.debug.WebviewLog;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.util.JsonArray;

class WebviewJS extends WebViewClient implements Runnable {
/**
 * Classe para segurar os objetos da tela WebviewActivity relacionados ao javascript
 * para não poluir o código da activity.
 */

    // weak para evitar possível memory leak se algum objeto aqui for mal usado
    private WeakReference<WebviewActivity> activity;
    // webview onde o javascript é executado
    private WebView webview;
    // chamada javascript a ser executada na thread UI, um parametro de cada vez.
    private String javascriptCall;
    // id da string de alerta a ser mostrada na thread UI, 0 se nao houver alerta pendente
    private int msgAlerta;

    // Atributos da requisicão de carregar a page no webview
    private String url;
    private String paramJS;
    // (WeVi.js) versao do EqtoComercial atual sendo exibida
    int versaoEqto;
    // (WeVi.js) estado do webview no momento de um giro de orientacao ou volta de background
    private String webviewState;
    // pedido para girar o botao de ler programacao na thread UI
    private Boolean girarLerProgramacao;
    // se o webview carregou progamacao para a page atual
    private boolean progCarregada;

    /**
     * msgAlerta 0 means no alert is pending. versaoEqto 0 means no version is passed to init() or
     * carregarProgramacao().
     */
    WebviewJS(WebviewActivity activity){
        this.activity = new WeakReference<>(activity);
        this.msgAlerta = 0;
        this.versaoEqto = 0;
        progCarregada = false;
    }


    void loadIdRes(){
        WebviewActivity activity = this.activity.get();
        if( activity == null ){
            return;
        }
        webview = activity.findViewById(R.id.webview);

        // Fundo transparente
        webview.setBackgroundColor(Color.TRANSPARENT);

        // Permite eventos de page loading retornar a esta classe
        webview.setWebViewClient( this );
        // Armazena no log do APP eventos de javascript executados no webview
        webview.setWebChromeClient( new WebviewLog(activity) );

        // Permitir que javascript seja executado no webview!
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // LOAD_NO_CACHE makes each load fetch the page instead of a cached copy.
        webSettings.setAllowFileAccess(true);

        // Expoe os metodos @JavascriptInterface desta classe ao javascript como VwStudio
        webview.addJavascriptInterface( this, "VwStudio");

        // Se navigateTo ja foi chamado antes do webview existir, carregar a página agora
        if( url != null ){
            // navigateTo stored url before the webview existed, so the load happens here instead.
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(url);
        }
    }


    /**
     * Inicia carregamento de uma página Web na activity atual. Será chamada callback
     * onPageFinished quando acabar de carregar.
     * @param url url sendo carregado
     * @param paramJS parametro passado ao init() do javascript
     */
    void navigateTo(String url, String paramJS ) {
        this.url = url;
        this.paramJS = paramJS;
        // If the webview does not exist yet, only url and paramJS are kept, and loadIdRes loads
        // them later.
        if( webview != null ){
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(this.url);
        }
    }

    boolean hasUrl(){
        return url != null;
    }

    /**
     * Agora que a página já inicializou e está carregada, inicaliza o WeVi.JS
     */
    @Override
    public void onPageFinished(WebView view, String finishedUrl) {
        WebviewActivity activity = this.activity.get();
        if( activity == null ){
            return;
        }
        activity.log.write("Webview %s terminou de carregar, inicializando javascript", finishedUrl);

        // passar todos os parâmetros (deve ser primeiro paramJS (jsonJS))
        String jsParams = null;
        // paramJS is placed inside single quotes as it is, so it must not contain a single quote.
        if( paramJS != null ){
            jsParams = "'"+paramJS+"'";
        }
        // versaoEqto is the second argument of init(), so undefined fills the first slot. With
        // paramJS {"a":1} and versaoEqto 5 the call is init('{"a":1}',5). With only versaoEqto 5
        // it is init(undefined,5). With neither it is init().
        if( versaoEqto != 0 ) {
            if( jsParams == null )
                jsParams = "undefined,"+versaoEqto;
            else
                jsParams += ","+versaoEqto;
        }


        // Executar a função JS de inicialização init()
        if (jsParams != null)
            executarJavascript( "init("+jsParams+");");
        else
            executarJavascript( "init();");

    }

    private void executarJavascript( String javascriptCall ){
        // There is one pending slot. A call made before run() consumes the previous one replaces
        // it.
        this.javascriptCall = javascriptCall;
        WebviewActivity activity = this.activity.get();
        if( activity != null ){
            activity.runOnUiThread(this);
        }
    }

    private void mostrarAlertaUI( int stringId ){
        this.msgAlerta = stringId;
        WebviewActivity activity = this.activity.get();
        if( activity != null ){
            activity.runOnUiThread(this);
        }
    }

    private void setGirarLerProgramacao(){
        this.girarLerProgramacao = true;
        WebviewActivity activity = this.activity.get();
        if( activity != null ){
            activity.runOnUiThread(this);
        }
    }

    /**
     * Método para a callback Runnable implementada nesta classe.
     * Executa na thread de UI os pedidos pendentes vindos da thread do
     * JavascriptInterface: chamada javascript, alerta e giro do botao de ler programacao.
     */
    @Override
    public void run() {
        WebviewActivity activity = this.activity.get();
        if( activity == null )
            return;

        // Runnable foi chamado para executar chamada javascript
        if( webview != null && javascriptCall != null ) {
            activity.log.write("Executando javascript " + javascriptCall);
            // Escolher jeito de executar JavaScript, se o kitkat ou mais moderno...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript exists from KitKat (API 19). Older versions run the code as a
                // javascript: URL.
                webview.evaluateJavascript(javascriptCall, null);
            } else {
                webview.loadUrl("javascript:" + javascriptCall);
            }
            // Cleared so that a run() posted later for an alert or the spinner does not run the
            // same call again.
            javascriptCall = null;
        }

        // Runnable foi chamado para mostrar mensagem de alerta
        if( msgAlerta != 0 ){
            activity.log.write("Mostrando alerta na thread UI");
            AlertaDialog alerta = new AlertaDialog().setMensagem(msgAlerta);
            alerta.show(activity.getSupportFragmentManager(), "WebviewJS.alerta");
            // se o alerta pede para atualizar o app, esconder o webview
            if( webview != null && msgAlerta == R.string.Para_acessar_esta_funcao_e_necessario_atualizar_o_Viaweb_Studio ) {
                webview.setVisibility(View.INVISIBLE);
            }
            msgAlerta = 0;
        }

        // Runnable foi chamado para girar botao enquanto le programacao
        if( girarLerProgramacao != null ){
            activity.log.write("Girando botao de ler programacao");
            activity.lerProgButton.mostrarSpinGirando(true);
            // Reset to null, because a non-null value is what marks a pending spin request.
            girarLerProgramacao = null;
        }

    }

    /**
     * WebView.JS, se carregou informa antes de mais nada o build minimo do app para mostrar a tela.
     * Se nosso build for menor que este, mostra alerta pedindo para atualizar o app.
     * @param build build do App que a pagina precisa
     */
    @JavascriptInterface
    public void verificarBuild( int build ){
        // Nosso build precisa ser no minimo o exigido pela pagina
        boolean podeRodar = build <= 29;
        WebviewActivity activity = this.activity.get();
        if( activity != null ){
            // 29 is used as our build both in the check above and in this log, so the two must
            // change together.
            activity.log.write("Webview exige build %d, nosso build %d: %s", build, 29, podeRodar ? "pode rodar!" : "atualize o app");
        }

        // Se o app não atende os requisitos da página, mostrar o alerta especial de atualizar
        if( podeRodar == false ){
            // The return skips restoring state and reading the programacao while the page cannot
            // run.
            mostrarAlertaUI( R.string.Para_acessar_esta_funcao_e_necessario_atualizar_o_Viaweb_Studio );
            return;
        }
        // Restaurar o estado salvo antes do giro de orientacao
        else if( webviewState != null ){
            // Instancia do webview sumiu, mas o estado da instancia antiga está sendo reconstruido
            executarJavascript("restoreState(" + webviewState + ");");
        }
        // A programacao ainda nao foi carregada nesta page
        else if( progCarregada == false ) {
            // 1. mostrar o spinning reload de ler programacao
            setGirarLerProgramacao();
            // 2. listarFuncoes para a page enviar a lista de funcoes a serem lidas
            listarFuncoes();
        }
    }



    /**
     * WebView.JS envia uma copia do seu estado para ser restaurado apos giro de orientacao
     * @param webviewState string contendo o JSON com o estado do webview
     */
    @JavascriptInterface
    public void saveState(String webviewState){
        // Called from the JavaScript thread. The value is kept only so saveInstanceState can store
        // it.
        this.webviewState = webviewState;
    }




    /**
     * When webviewState is null the key is left out, and restoreInstanceState then reads null.
     */
    void saveInstanceState( Bundle state ){
        if( webviewState != null )
            state.putString("WebviewActivity.WebviewState", webviewState);
        // chegou a carregar a programacao?
        state.putBoolean("WebviewActivity.ProgCarregada", progCarregada);
    }

    /**
     * A activity morreu, mas antes guardou uma String com todo estado do webview.
     * A reconstrução do webview é async e precisa passar este estado para dentro dele na hora certa.
     * Apenas guarda o estado e espera ele ser chamado.
     * @param state bundle salvo pela activity, pode ser nulo
     */

    void restoreInstanceState( Bundle state ){
        if( state != null )
            webviewState = state.getString("WebviewActivity.WebviewState");
        else
            webviewState = null;
        // A null bundle gives false, so the programacao is read again for the page.
        progCarregada = (state != null) && state.getBoolean("WebviewActivity.ProgCarregada", false);
    }




    // (WeVi.js) pede a lista de funcoes da page
    void listarFuncoes(){
        executarJavascript("listarFuncoes();");
    }

    /**
     * Webview.JS envia a lista de funcoes a serem lidas do periferico
     * @param jsonFuncoes funcoes ja formatadas pela page
     */
    @JavascriptInterface
    public void lerProgramacao( final String jsonFuncoes) {
        final WebviewActivity activity = this.activity.get();
        LerProgButton lerProgButton = null;
        if( activity != null )
            lerProgButton = activity.lerProgButton;

        // Returns silently when the activity or its button is gone, so nothing runs.
        if( activity == null || lerProgButton == null )
            return;

        // Tentar transformar o string em um array para a classe seguinte
        final JsonArray json;
        try{
            // Any parse failure goes to erroInterno on the UI thread, and lerProgramacao is not
            // called.
            json = new JsonArray(jsonFuncoes);
        }
        catch (Exception e) {
            activity.log.write("Lista de funcoes recebida, mas ERRO json eh invalido! %s", jsonFuncoes);
            final LerProgButton finalLerProgButton = lerProgButton;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finalLerProgButton.erroInterno();
                }
            });
            return;
        }
        // Chamar o método DIRETAMENTE da outra classe
        activity.log.write("Lista de funcoes recebida do webview: %s", jsonFuncoes);
        final LerProgButton finalLerProgButton = lerProgButton;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                finalLerProgButton.lerProgramacao(json);
            }
        } );
    }


    /**
     * Envia para o webview os valores de programacao lidos do periferico.
     */
    void carregarProgramacao(JsonArray json){
        WebviewActivity activity = this.activity.get();
        if( activity == null )
            return;

        activity.log.write("Enviando %d valores de programacao para o webview", json.length());
        String programacao = json.toString();
        String argsJS;
        // versaoEqto is passed after a true flag. For example, [..] with version 7 gives
        // carregarProgramacao([..],true,7).
        if( versaoEqto != 0 )
            argsJS = programacao + ",true," + versaoEqto;
        else
            argsJS = programacao;
        executarJavascript("carregarProgramacao(" + argsJS + ");");
        // Once this is set, a later verificarBuild does not spin or request the list again. The
        // value survives in the bundle.
        progCarregada = true;
    }




    /**
     * Pede ao webview a lista de funcoes e valores a serem programados
     */
    void listarProgramacoes(){
        executarJavascript("listarProgramacoes();");
    }



    /**
     * Webview.JS envia as funcoes e valores a programar. Programar só se todos os campos
     * estiverem corretos.
     * @param jsonFunc funcoes e valores a programar
     * @param campoInvalido quantidade de campos invalidos
     */
    @JavascriptInterface
    public void programar(String jsonFunc, int campoInvalido ){
        WebviewActivity activity = this.activity.get();
        ProgramarButton programarButton = null;
        if( activity != null )
            programarButton = activity.programarButton;

        if( activity == null || programarButton == null )
            return;

        // Invalid fields are rejected before parsing, so the JSON is not read at all.
        if( campoInvalido > 0 ){
            activity.log.write("Lista de funcoes e valores recebida, mas ERRO %d campos invalidos!", campoInvalido);
            final ProgramarButton finalProgramarButton = programarButton;
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    finalProgramarButton.erroCamposInvalidos();
                }
            } );
            return;
        }

        // Tentar transformar o string em um array para a classe seguinte
        final JsonArray json;
        try{
            json = new JsonArray(jsonFunc);
        }
        catch (Exception e){
            activity.log.write("Lista de funcoes e valores recebida, mas ERRO json eh invalido! %s", jsonFunc);
            final ProgramarButton finalProgramarButton = programarButton;
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    finalProgramarButton.erroInterno();
                }
            } );
            return;
        }

        // Chamar o método DIRETAMENTE da outra classe
        activity.log.write("Lista de funcoes e valores recebida do webview: %s", jsonFunc);
        final ProgramarButton finalProgramarButton = programarButton;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                finalProgramarButton.programar(json);
            }
        } );
    }
}
