/*
 * Singleton search for Direct equipment. iniciarProcura adopts the caller's activity and callbacks
 * as weak references and starts a thread unless one is already running; in that case the running
 * search reports to the newly adopted callbacks. run reads the broadcast address and port,
 * procurar collects replies into equipamentosDescobertos, and avisar posts each find, error or
 * finish to the UI thread. Results accumulate across searches until resetWifi, and only a search
 * that was not cancelled clears precisaProcurar. cadastrarEquipamento stands apart and blocks its
 * caller while it exchanges a registration with one device.
 */
package torlelor.viawebstudio.direct;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.util.IAdotavel;

/**
 * Procura equipamentos Direct na rede wifi (broadcast UDP de IdentificacaoUDP) numa thread, avisando o activity
 * registrado na thread de UI, no mesmo modelo de BaseConfigSync.
 */
public class DirectDiscovery implements Runnable, IAdotavel {

    public interface DiscoveryCallbacks {
        void onDiscoveryFind(EquipamentoData equipamento);

        void onDiscoveryError(AppException ex);

        void onDiscoveryFinish();
    }

    private static final int DURACAO_PROCURA_MS = 2000;
    /**
     * Each receive waits at most this long, so cancellation and the search deadline are rechecked
     * regularly.
     */
    private static final int TIMEOUT_MS = 800;

    private static DirectDiscovery instance;

    /**
     * Filled by the discovery thread and read by screens, keyed by serial; a later reply replaces
     * the entry with its newer address.
     */
    public final Map<String, EquipamentoData> equipamentosDescobertos = new ConcurrentHashMap<>();
    public boolean precisaProcurar;

    private final Log log;
    private volatile boolean executando;
    private volatile boolean cancelarTarefa;
    private WeakReference<BaseActivity> activity;
    private WeakReference<DiscoveryCallbacks> callbacks;
    private volatile DatagramSocket socket;

    private DirectDiscovery(Log log) {
        this.log = log;
        precisaProcurar = true;
    }

    public static synchronized DirectDiscovery getInstance(Log log) {
        if (instance == null)
            instance = new DirectDiscovery(log);
        return instance;
    }

    public void iniciarProcura(BaseActivity activity, DiscoveryCallbacks callbacks) {
        adotar(activity, callbacks);
        if (executando) {
            log.write("Descoberta de directs ainda executando, adotando callbacks");
            return;
        }
        executando = true;
        cancelarTarefa = false;
        new Thread(this, "DirectDiscovery").start();
    }

    public void adotar(BaseActivity activity, DiscoveryCallbacks callbacks) {
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        activity.registrarAdotavel(this);
    }

    public void resetWifi() {
        equipamentosDescobertos.clear();
        precisaProcurar = true;
    }

    public boolean estaExecutando() {
        return executando;
    }

    @Override
    public void cancelar(BaseActivity activity) {
        // Only the activity that adopted the search may cancel it, so a previous screen whose
        // callbacks were replaced through adotar is ignored.
        BaseActivity confirmaActivity = this.activity != null ? this.activity.get() : null;
        if (confirmaActivity != activity) {
            return;
        }
        log.write("Cancelando descoberta de directs");
        cancelarTarefa = true;
        // With the references cleared, avisar finds no callbacks, so a cancelled search reports
        // nothing.
        this.activity = null;
        callbacks = null;
        DatagramSocket s = socket;
        // Closing the socket unblocks receive; procurar swallows the resulting IOException because
        // cancelarTarefa is set.
        if (s != null)
            s.close();
    }

    @Override
    public void run() {
        BaseActivity atividade = activity != null ? activity.get() : null;
        try {
            // If the activity is already gone, nothing is searched, and finally still clears
            // executando.
            if (atividade == null)
                return;
            Context ctx = atividade.getBaseContext();
            SharedPreferences prefs = ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE);
            // getAll().get accepts a stored value of any type, and toString turns it into the
            // address or port; absent keys fall back to the string resources.
            Object endereco = prefs.getAll().get("endereco_descoberta");
            Object porta = prefs.getAll().get("porta_descoberta");
            procurar(endereco != null ? endereco.toString() : ctx.getString(R.string.endereco_descoberta),
                     Integer.parseInt(porta != null ? porta.toString() : ctx.getString(R.string.porta_descoberta)));
            if (!cancelarTarefa)
                precisaProcurar = false;
        } catch (IOException | NumberFormatException e) {
            log.write("Erro na descoberta de directs: %s", e.toString());
            // After an error the finish notice at the end still follows, so callbacks receive
            // onDiscoveryError and then onDiscoveryFinish.
            if (!cancelarTarefa)
                avisar(null, new AppException(e.toString()));
        } finally {
            // Cleared before the finish notice, so a callback that starts a new search from
            // onDiscoveryFinish is not treated as still running.
            executando = false;
        }
        if (!cancelarTarefa)
            avisar(null, null);
    }

    /**
     * Envia o pedido de identificacao (duas vezes) e junta as respostas durante DURACAO_PROCURA_MS.
     */
    void procurar(String endereco, int porta) throws IOException {
        byte[] pedido = new IdentificacaoUDP().toByteArray();
        InetSocketAddress destino = new InetSocketAddress(InetAddress.getByName(endereco), porta);
        HashSet<String> achados = new HashSet<>();
        byte[] buf = new byte[1024];
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setBroadcast(true);
            s.setSoTimeout(TIMEOUT_MS);
            long fim = System.currentTimeMillis() + DURACAO_PROCURA_MS;
            long proximoEnvio = 0;
            // proximoEnvio starts at 0, so the request goes out at once and again 1000 ms later:
            // two sends in the 2000 ms window. A receive blocking 800 ms can carry the loop up to
            // about that long past the deadline.
            while (!cancelarTarefa && System.currentTimeMillis() < fim) {
                if (System.currentTimeMillis() >= proximoEnvio) {
                    s.send(new DatagramPacket(pedido, pedido.length, destino));
                    proximoEnvio = System.currentTimeMillis() + DURACAO_PROCURA_MS / 2;
                }
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(dp);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                EquipamentoData eq;
                try {
                    eq = new IdentificacaoUDP(buf, 0, dp.getLength()).criarEquipamento(dp.getAddress(), dp.getPort());
                } catch (AppException e) {
                    continue;   // o proprio pedido (broadcast) ou lixo
                }
                equipamentosDescobertos.put(eq.numSerie, eq);
                // achados belongs to one search only, so equipment already in the map from an
                // earlier search is reported again, once per search.
                if (achados.add(eq.numSerie)) {
                    log.write("Descoberto direct %s em %s porta %d", eq.numSerie, dp.getAddress().toString(), dp.getPort());
                    avisar(eq, null);
                }
            }
        } catch (IOException e) {
            // An error caused by cancelar closing the socket ends the search quietly.
            if (!cancelarTarefa)
                throw e;
        } finally {
            socket = null;
        }
    }

    /**
     * Com eq avisa onDiscoveryFind, com erro onDiscoveryError, sem os dois onDiscoveryFinish.
     */
    private void avisar(final EquipamentoData eq, final AppException erro) {
        BaseActivity atividade = activity != null ? activity.get() : null;
        final DiscoveryCallbacks call = callbacks != null ? callbacks.get() : null;
        if (atividade == null || call == null)
            return;
        // The finish notice deregisters this object from the activity on the calling thread,
        // before the callback is posted.
        if (eq == null && erro == null)
            atividade.desregistrarAdotavel(this);
        atividade.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (eq != null)
                    call.onDiscoveryFind(eq);
                else if (erro != null)
                    call.onDiscoveryError(erro);
                else
                    call.onDiscoveryFinish();
            }
        });
    }

    /**
     * Cadastro automatico: o equipamento em modo de cadastro entrega uma chave e o numero de autenticacao, que
     * ficam na instalacao (bloqueante).
     */
    public void cadastrarEquipamento(EquipamentoData eq, InstalacaoData install) throws AppException {
        InetAddress endereco = eq.enderecoIPv6 != null ? eq.enderecoIPv6 : eq.enderecoIPv4;
        byte[] buf = new byte[1024];
        log.write("Cadastrando direct %s", eq.numSerie);
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(TIMEOUT_MS);
            // Registration travels unencrypted, so no key is needed to build the request, which
            // carries one fixed data byte.
            byte[] pedido = new PacoteComandoUDP(PacoteComandoUDP.TIPO_CADASTRO, eq.numSerie, 0, 0, 0, new byte[]{(byte) 0xA5}).cifrar(null);
            // Three sends with an 800 ms wait each, about 2.4 s before giving up. An AppException
            // from parsing, such as the central's error packet for not being in registration mode,
            // is not caught here and ends the call at once with that message.
            for (int tentativa = 0; tentativa < 3; tentativa++) {
                s.send(new DatagramPacket(pedido, pedido.length, endereco, eq.porta));
                try {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    s.receive(dp);
                    PacoteComandoUDP resp = new PacoteComandoUDP(buf, 0, dp.getLength(), null);
                    byte[] d = resp.dados;
                    // The reply data holds the marker byte, the 16-byte key at 1 to 16, the
                    // session at 17 to 20 and the counter at 21 to 24, hence at least 25 bytes.
                    if (resp.tipo != PacoteComandoUDP.TIPO_CADASTRO || d.length < 25 || (d[0] & 0xFF) != 0x5A)
                        throw new AppException("Formato invalido");
                    byte[] chave = new byte[16];
                    System.arraycopy(d, 1, chave, 0, 16);
                    install.atualizarDirectWifi(eq, chave, new AuthNumData(PacoteComandoUDP.lerInt(d, 17), PacoteComandoUDP.lerInt(d, 21)));
                    return;
                } catch (SocketTimeoutException e) {
                    // sem resposta: tenta de novo
                }
            }
        } catch (IOException e) {
            log.write("Erro no cadastro do direct: %s", e.toString());
        }
        throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
    }
}
