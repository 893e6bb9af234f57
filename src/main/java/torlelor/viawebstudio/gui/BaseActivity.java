package torlelor.viawebstudio.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.MemoryStorage;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.bloco.BlocosAdapter;
import torlelor.viawebstudio.gui.bloco.BlocosScrollListener;
import torlelor.viawebstudio.gui.bloco.SectionHeaderBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.gui.util.Wallpaper;
import torlelor.viawebstudio.util.IAdotavel;
import torlelor.viawebstudio.util.ICancelavel;

/**
 * Qualquer activity que acessa a WEB deve herdar dessa classe,
 * pois ela possui logica automatica de cancelamento de tasks.
 *
 */
public abstract class BaseActivity extends AppCompatActivity
        implements Reachability.ReachabilityCallbacks,
                   FacebookCallback<LoginResult>,
                   OnCompleteListener<GoogleSignInAccount>
{
    // Request code usado no login manual do Google
    private static final int RC_GOOGLE_SIGN_IN = 9913;

    /**
     * Adapter usado para mostrar os blocos no RecyclerView. E' criado
     * automaticamente quando o layout possui um activityRecyclerView.
     */
    public BlocosAdapter blocosAdapter;

    /**
     * Memoria compartilhada entre todas as activities. Nela, podemos
     * salvar qualquer objeto Java acessivel de todas as telas.
     */
    public MemoryStorage memoryStorage;

    /**
     * A instancia do arquivo de log atual, para o usuario atualmente logado
     * (veja MemoryStorage.getLog()).
     */
    public Log log;

    /**
     * Pode ser usado para verificar se esta acessivel a web.
     */
    public Reachability reachability;

    // Usuarios do nosso aplicativo poderão fazer logins através das redes sociais,
    // através das classes abaixo pode ler os dados autorizados do usuário, bem como
    // checar se ele está autorizado.
    //
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    // Os processos adotaveis: processos em andamento que continuam mesmo
    // quando o device e' girado, e so' sao cancelados quando a tela sai de vez.
    //
    private HashSet<IAdotavel> processosAdotaveis;

    // O objeto de sincronismo do bloco abaixo.
    //
    private final Object lock = new Object();

    // Lista de ASyncTasks que devem ser mantidas enquanto a tela estiver
    // ativa. As ASyncTasks abaixo não são adotavéis pela nova Activity.
    //
    private HashSet<ICancelavel> processosBackground;

    // Flag que indica que os processos estao sendo cancelados,
    // para manter o acesso ao 'lock' livre.
    //
    private volatile boolean processosCancelando = false;

    // [0] = id social do usuario, [1] = token do Facebook, [2] = token do Google.
    // Cada posicao e' null quando nao ha valor; "" indica login vindo do cache.
    //
    private String[] idsTokensSociais = { null, null, null };

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so they are already non-null for anything that runs during it.
        memoryStorage = MemoryStorage.getInstance(this);
        log = memoryStorage.getLog(this);
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below.
        super.setContentView(getLayoutId() );
        Intent intent = super.getIntent();
        if( intent != null )
            log.write( "Nova tela aberta! Params: %s", intent.toUri(0) );
        else
            log.write( "Nova tela aberta!" );

        View rootView = findViewById( R.id.activityRootView );
        Wallpaper.configurarWallpaper( getApplicationContext(), rootView, R.drawable.bk_wallpaper );
        // Must be set before precisaConectarAPIsSociais, which queries it, and before onStart
        // registers the callback.
        reachability = Reachability.getInstance( getApplicationContext(), log );
        configureBackButton();

        //
        // Abaixo do SDK 32, forca o ViewConfiguration a informar que nao existe
        // tecla de menu fisica, para que o menu de opcoes apareca na action bar.
        //
        if( Build.VERSION.SDK_INT < 32 ) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Private platform field changed by reflection. Any failure is swallowed and only
                // leaves the default menu-key behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            } catch (Exception ex) {
                // Ignore
            }
        }

        recyclerView = findViewById( R.id.activityRecyclerView );
        // Optional: without activityRecyclerView, blocosAdapter stays null. criarHeaderBloco needs
        // it.
        if( recyclerView != null ) {
            recyclerView.setHasFixedSize(true);

            // Usa o layout manager linear basico do recycler view.
            //
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            blocosAdapter = new BlocosAdapter();
            recyclerView.setAdapter( blocosAdapter );
            blocosAdapter.attachTouchHelper( recyclerView );
            recyclerView.addOnScrollListener( new BlocosScrollListener(this) );
        }

        // Caso ja exista um Config em memoria, basta usa-lo.
        //
        Config config = memoryStorage.getConfig();
        // A config already in memory skips every login step, and the social APIs stay
        // disconnected. So onStart will not run initAutoLogin.
        if( config != null ) {
            log.write( "Usando config carregado ainda em memoria" );
            onLoadedConfig( config );
        }
        else {
            log.write( "Ops, nao temos config na memoria..." );

            // Se for preciso verificar o login nas redes sociais, carrega o config
            // do usuario nao logado e inicializa as APIs do Facebook/Google.
            // Caso contrario, usa o usuario ja conhecido.
            //
            if( precisaConectarAPIsSociais() ) {
                // The not-logged-in config is loaded first so the screen has something to show.
                // Connecting the APIs makes the following onStart call initAutoLogin, which may
                // load the user's config again.
                carregarConfig( null, null, null, false );
                log.write( "Vamos carregar APIs sociais para verificar o Google" );
                conectarAPIsSociais();
            }
            else {
                // Usuario conhecido (token do Facebook ou cache offline). Um id
                // vazio equivale a usuario nao logado.
                //
                log.write( "Usuario automaticamente logado" );
                // carregarConfig stores a null id as "", so "" maps back to null here. The tokens
                // may be "" (cached login). They are passed on with salvar false, so the cache is
                // not rewritten.
                String id = ( idsTokensSociais[0].equals("") ) ? null : idsTokensSociais[0];
                carregarConfig(id, idsTokensSociais[1], idsTokensSociais[2], false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        int menuId = getMenuId();
        // 0 means the screen has no options menu.
        if( menuId != 0 ) {
            getMenuInflater().inflate( menuId, menu );
            return true;
        }
        return super.onCreateOptionsMenu( menu );
    }

    protected int getMenuId() { return 0; }

    //--------------------------------------------------------------------------------------
    // TRATAMENTO DO LOGIN MANUAL COM AS REDES SOCIAIS
    //

    /**
     * Carrega do cache local o id do usuario e se ele logou via Facebook/Google
     * (marcado com "" na posicao do token). Se houver um token do Facebook atual,
     * ele e' usado e o cache e' atualizado.
     *
     * @return TRUE caso precisemos conectar as APIs sociais, FALSE caso os
     *         dados atuais ja sejam suficientes para carregar o config.
     */
    private boolean precisaConectarAPIsSociais() {
        SharedPreferences prefManager = super.getSharedPreferences( "BaseActivity", Context.MODE_PRIVATE );
        idsTokensSociais[0] = prefManager.getString("idSocial", null );
        // "" only records which network was used. No real token is cached.
        idsTokensSociais[1] = (prefManager.getBoolean("isFacebook", false)) ? "" : null;
        idsTokensSociais[2] = (prefManager.getBoolean("isGoogle", false)) ? "" : null;

        // Usa o token atual do Facebook, caso exista.
        //
        AccessToken token = AccessToken.getCurrentAccessToken();
        if( token != null ) {
            String id = token.getUserId();
            // Preferences are written only when the Facebook user differs from the cached one.
            if( id != null && ! id.equals( idsTokensSociais[0] ) ) {
                SharedPreferences.Editor edit = prefManager.edit();
                edit.putString( "idSocial", id );
                edit.putBoolean( "isFacebook", true );
                edit.putBoolean( "isGoogle", false );
                edit.apply();
            }
            idsTokensSociais[0] = id;
            idsTokensSociais[1] = token.getToken();
            idsTokensSociais[2] = null;
            return false;
        }

        if( idsTokensSociais[0] != null )
            log.write( "Usuario %s carregado do cache", idsTokensSociais[0] );
        // Returns false only when a user is cached and there is no internet (offline login).
        // Otherwise the APIs are needed to check the login online.
        return (idsTokensSociais[0] == null || reachability.temConexaoInternet());
    }

    private void conectarAPIsSociais() {
        // Idempotent: it is called from onCreate, efetuarLoginManual, onActivityResult and logout,
        // and only creates what is missing.
        if( callbackManager == null ) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback( callbackManager, this );
        }

        if( googleSignInClient == null ) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken( getString(R.string.google_webclient_id) )
                    .build();
            googleSignInClient = GoogleSignIn.getClient( this, gso );
        }
    }

    /**
     * Runs on every onStop. Nulling both fields stops a later onStart from re-running
     * initAutoLogin, so auto-login runs once per creation.
     */
    private void desconectarAPIsSociais() {
        if( callbackManager != null ) {
            LoginManager.getInstance().unregisterCallback( callbackManager );
            callbackManager = null;
        }
        if( googleSignInClient != null ) {
            googleSignInClient = null;
        }
    }

    /**
     * Verifica se ha um usuario Facebook ou Google ja logado e, conforme
     * o caso, carrega a configuracao adequada.
     */
    private void initAutoLogin() {
        log.write( "Verificando se algum usuario pode logar automaticamente" );

        AccessToken token = AccessToken.getCurrentAccessToken();
        if( token != null ) {
            log.write( "Usuario Facebook automaticamente logado" );
            carregarConfig( token.getUserId(), token.getToken(), null, true );
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( this );
        if( account != null ) {
            // An expired Google account is treated as absent, which leads to the silent sign-in
            // below.
            log.write( "Usuario Google automaticamente logado, token %s", (account.isExpired()) ? "expirado" : "valido" );
            if( account.isExpired() )
                account = null;
        }

        // Sem conta Google valida, tenta o login silencioso; o resultado chega em onComplete().
        //
        if( account == null && googleSignInClient != null ) {
            log.write( "Iniciando provavel login silencioso do Google" );
            Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
            task.addOnCompleteListener( this );
        }
        else
            googleLoginEfetuado( account, null );
    }

    /**
     * Efetua um login manual, mostrando ao usuario a tela de login
     * do Facebook ou do Google. O resultado chega via onActivityResult().
     *
     * @param isFacebook TRUE caso seja um login do Facebook,
     *                   FALSE de for login via Google.
     */
    public void efetuarLoginManual( boolean isFacebook ) {
        // Makes sure both clients exist. The Facebook result reaches onSuccess/onCancel/onError
        // through callbackManager in onActivityResult.
        conectarAPIsSociais();
        if( isFacebook )
        {
            List<String> permissoes = Collections.singletonList("email");
            LoginManager.getInstance().logInWithReadPermissions( this, permissoes );
        }
        else {
            if( googleSignInClient != null )
            {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult( signInIntent, RC_GOOGLE_SIGN_IN );
            }
        }
    }

    /**
     * Repassa o resultado do login manual (via efetuarLoginManual()) para o
     * Facebook ou para o Google.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // The clients may have been dropped in onStop while the login screen was in front, so they
        // are recreated before dispatching.
        conectarAPIsSociais();

        // Only non-Google request codes go to the Facebook callback manager.
        if( requestCode != RC_GOOGLE_SIGN_IN && callbackManager != null )
            callbackManager.onActivityResult( requestCode, resultCode, data );

        if( requestCode == RC_GOOGLE_SIGN_IN ) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            onComplete(task);
        }
    }

    //----------------------------------------------------------------------------------------
    // CALLBACKS
    //

    @Override
    public void onSuccess( LoginResult loginResult ) {
        log.write( "Usuario Facebook logado" );
        AccessToken accessToken = loginResult.getAccessToken();
        carregarConfig( accessToken.getUserId(), accessToken.getToken(), null, true );
    }

    @Override
    public void onCancel() {
        log.write( "Erro no login do Facebook: login cancelado" );
    }

    @Override
    public void onError( FacebookException e ) {
        String msg = e.getLocalizedMessage();
        if( msg == null )
            msg = "";
        log.write( "Erro no login do Facebook: %s", msg );
        new AlertaDialog()
                .setTitulo( R.string.Erro_no_login_do_Facebook )
                .setMensagem( msg )
                .show( getSupportFragmentManager(), "BaseActivity.loginAlerta" );
    }

    @Override
    public void onComplete( Task<GoogleSignInAccount> task ) {
        GoogleSignInAccount account = null;
        boolean semInternet = false;
        try {
            account = task.getResult( ApiException.class );
            log.write( "Usuario Google logado" );
        }
        catch (ApiException ex)
        {
            int statusCode = ex.getStatusCode();
            semInternet = true;
            if( statusCode == 4 )
                log.write( "Erro no login do Google (%d): sign in required (falha no login silencioso)", statusCode );
            else if( statusCode == 7 )
                log.write( "Erro no login do Google (%d): rede indisponivel", statusCode );
            else if( statusCode == 12501 )
                log.write( "Erro no login do Google (%d): login cancelado", statusCode );
            else if( statusCode == 8 )
                log.write( "Erro no login do Google (%d): erro interno do Google", statusCode );
            else
                log.write("Erro no login do Google (%d): %s", statusCode, ex.getMessage());
            if( statusCode != 7 && statusCode != 8 )
                semInternet = false;
        }

        // Sem rede, mantem o usuario Google do cache (login offline)
        //
        String idSocialOffline = ( semInternet && idsTokensSociais[2] != null ) ? idsTokensSociais[0] : null;
        // With no account and idSocialOffline null, nothing is loaded.
        googleLoginEfetuado( account, idSocialOffline );
    }

    public void googleLoginEfetuado( GoogleSignInAccount account, String idSocialOffline ) {

        if( account != null ) {
            carregarConfig( account.getId(), null, account.getIdToken(), true );
        }
        else if( idSocialOffline != null ) {
            // Offline Google login. The "" token makes carregarConfig treat it as a Google user,
            // and salvar false keeps the cache as it is.
            carregarConfig( idSocialOffline, null, "", false );
        }
    }

    /**
     * Hora de nos desconectarmos efetivamente do usuario logado.
     */
    public void logout() {
        SharedPreferences prefManager = super.getSharedPreferences( "BaseActivity", Context.MODE_PRIVATE );
        SharedPreferences.Editor edit = prefManager.edit();
        // Clears every key in the "BaseActivity" preferences, so offline login is no longer
        // possible.
        edit.clear();
        edit.apply();

        idsTokensSociais[0] = null;
        idsTokensSociais[1] = null;
        idsTokensSociais[2] = null;
        conectarAPIsSociais();

        if( googleSignInClient != null ) {
            // Logs out of Facebook too, because either network may have been used.
            LoginManager.getInstance().logOut();
            googleSignInClient.signOut();
        }
        // With salvar true this stores idSocial "" and both flags false.
        carregarConfig( null, null, null, true );
    }

    /**
     * Carrega o config com base no id/token do usuario Facebook ou Google.
     *
     * @param id o id do usuario Facebook/Google, ou NULL se o usuario
     *           nao esta logado.
     * @param ftoken token de acesso do Facebook, ou NULL.
     * @param gtoken token de acesso do Google, ou NULL.
     * @param salvar TRUE se vamos atualizar as preferencias "BaseActivity" para
     *               login offline, FALSE caso contrario.
     */
    private void carregarConfig( String id, String ftoken, String gtoken, boolean salvar ) {
        if( ftoken != null )
            log.write( "Carregando configs do usuario Facebook %s", id );
        else if( gtoken != null )
            log.write( "Carregando configs do usuario Google %s", id );
        else
            log.write( "Carregando configs do usuario nao logado" );

        Config config = memoryStorage.loadConfig( id, ftoken, gtoken, log, super.getApplicationContext() );
        if( salvar ) {
            log.write( "Salvando usuario %s para login offline", ((id != null) ? id : "") );
            SharedPreferences prefManager = super.getSharedPreferences( "BaseActivity", Context.MODE_PRIVATE );
            SharedPreferences.Editor edit = prefManager.edit();
            // A null id is stored as "", which onCreate converts back to null.
            edit.putString( "idSocial", (id != null) ? id : "" );
            edit.putBoolean( "isFacebook", (ftoken != null) );
            edit.putBoolean( "isGoogle", (gtoken != null) );
            edit.apply();
        }
        // Can run more than once per activity: first for the not-logged-in user, then for the
        // logged-in user. Subclasses must accept repeated calls.
        onLoadedConfig( config );
    }

    protected void onLoadedConfig( Config config ) {
        // As subclasses sobrescrevem para usar o config carregado
    }

    //----------------------------------------------------------------------------------------
    // BOILERPLATE
    //

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ao voltar para a tela, atualiza o log, que pode ter sido trocado
        // por um login feito em outra tela.
        //
        memoryStorage = MemoryStorage.getInstance( this );
        log = memoryStorage.getLog( this );
    }

    @Override
    protected void onStart() {
        super.onStart();
        reachability.addCallback( getApplicationContext(), this );

        // Caso as APIs sociais ja tenham sido iniciadas, verifica o login automatico.
        //
        if( callbackManager != null || googleSignInClient != null )
            initAutoLogin();
    }

    protected void criarHeaderBloco( int tituloId, int accentId )
    {
        String titulo = super.getString( tituloId );
        criarHeaderBloco( titulo, accentId );
    }

    protected void criarHeaderBloco( String titulo, int accentId )
    {
        // Headers are deduplicated by title text.
        if( blocosAdapter.procurarBloco( titulo ) == null )   // Evita cabecalho duplicado
        {
            blocosAdapter.adicionarBloco( new SectionHeaderBloco(this, accentId, titulo) );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.write( "Tela %s desaparecendo, vamos cancelar os processos pendentes", super.getTitle() );
        reachability.removeCallback( getApplicationContext(), this );

        // While this flag is set, the register/unregister methods return without touching the
        // sets. So cancelar() calling them back cannot modify a set during the loops below.
        processosCancelando = true;
        if( processosBackground != null ) {
            for( ICancelavel cancelavel : processosBackground )
                cancelavel.cancelar();
            processosBackground.clear();
        }

        // On rotation, background processes are still cancelled, but adoptable ones survive for
        // the new instance to take over.
        if( super.isChangingConfigurations() ) {
            log.write( "Usuario girando o device, nao precisa cancelar os processos adotaveis" );
            processosCancelando = false;
        }
        else {
            if( processosAdotaveis != null ) {
                for( IAdotavel adotavel : processosAdotaveis )
                    adotavel.cancelar( this );
                processosAdotaveis.clear();
            }
            processosCancelando = false;

            // Se essa e' a activity atual do MemoryStorage, o app esta terminando.
            //
            boolean finalManual = ( memoryStorage.getActivity() == this );
            if( finalManual )
                onAppFinish();
        }

        // Done on every stop, rotation included. The next instance reconnects if it needs the
        // APIs.
        desconectarAPIsSociais();
    }

    void onAppFinish() {
        log.write( "App terminando: verifica se deve salvar config em disco" );

        // Salva o config em disco caso tenha alteracoes pendentes.
        //
        Config config = memoryStorage.getConfig();
        // Written to disk only when there are unsynchronized changes.
        if( config != null && config.precisaSincronizar() )
            config.salvarEmDisco( log, super.getApplicationContext() );

        memoryStorage.clearOrientationChanged();
    }

    /**
     * Sempre que criamos uma ASyncTask background, ela deve ser cancelavel.
     * Guardamos os cancelaveis na lista de processos em background, e assim
     * que receberemos o onStop() da activity, sabemos que todos esses
     * processos devem ser cancelados.
     *
     * @param cancelavel o processo em background a ser cancelado no onStop().
     */
    public void registrarCancelavel( ICancelavel cancelavel ) {
        // Registrations made while onStop is cancelling are dropped. The set is created lazily
        // under the lock.
        if( processosCancelando )
            return;
        synchronized( lock ) {
            if( processosBackground == null )
                processosBackground = new HashSet<ICancelavel>();
            processosBackground.add( cancelavel );
        }
    }

    public void desregistrarCancelavel( ICancelavel cancelavel ) {
        // Ignored during cancellation, because onStop clears the whole set afterwards.
        if( processosCancelando )
            return;
        synchronized( lock ) {
            if( processosBackground != null )
                processosBackground.remove( cancelavel );
        }
    }

    /**
     * Registra um processo "adotavel" que ainda nao terminou.
     * Processos adotaveis nao sao cancelados quando o usuario
     * gira a tela, somente quando a activity sai de vez.
     *
     * @param adotavel o adotavel que representa o processo em andamento.
     */
    public void registrarAdotavel( IAdotavel adotavel ) {
        // Same rule as registrarCancelavel: dropped while onStop is cancelling.
        if( processosCancelando )
            return;
        synchronized( lock ) {
            if( processosAdotaveis == null )
                processosAdotaveis = new HashSet<IAdotavel>();
            processosAdotaveis.add( adotavel );
        }
    }

    public void desregistrarAdotavel( IAdotavel adotavel ) {
        if( processosCancelando )
            return;
        synchronized( lock ) {
            if( processosAdotaveis != null )
                processosAdotaveis.remove( adotavel );
        }
    }

    // O sistema detectou que estamos conectados/desconectados do wifi
    @Override
    public void onWifiConnectionChanged( boolean isConnected ) {
        if( isConnected )
            log.write( "Wifi mudou: ja temos conexao!" );
        else
            log.write( "Wifi mudou: perdemos a conexao" );
    }

    // O sistema detectou que estamos conectados/desconectados da LAN/Internet
    @Override
    public void onInternetConnectionChanged( boolean isConnected ) {
        if( isConnected )
            log.write( "Internet mudou: ja temos conexao!" );
        else
            log.write( "Internet mudou: perdemos a conexao" );
    }

    public void loadMoreData() {
        // Nao faz nada por padrao
    }

    /**
     * Adiciona o botão para voltar a tela anterior na action bar.
     */
    protected void configureBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // botao voltar da action bar: fecha a tela
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //----------------------------------------------------------------------------------------
    // OPERACOES DE ITEMS DO RECYCLERVIEW
    //

    /**
     * RecyclerView do layout (activityRecyclerView), ou null se nao existir.
     */
    protected RecyclerView recyclerView;

    @Override
    protected void onSaveInstanceState( Bundle state ) {
        // The adapter state is saved before super, and restored after super in
        // onRestoreInstanceState.
        if( blocosAdapter != null ) {
            blocosAdapter.saveInstanceState( state );
        }
        super.onSaveInstanceState( state );
    }

    @Override
    protected void onRestoreInstanceState( Bundle state) {
        super.onRestoreInstanceState(state);

        if( blocosAdapter != null ) {
            blocosAdapter.restoreInstanceState( state, this );
        }
    }
}
