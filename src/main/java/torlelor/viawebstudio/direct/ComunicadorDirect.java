/*
 * Runs one command against the alarm over UDP. executarComando picks the internal or external
 * route. enviar resolves the destination through obterDestino, takes or creates the AuthNumData
 * kept in the installation for this connection type, and hands the encoded command to
 * PacoteComandoUDP.executar on a fresh socket. Successful replies stamp the route's last-command
 * time and are decoded into a BaseCampoDados. cancelar, called from another thread, closes the
 * socket so the blocked receive fails and the command ends with the not-responding error.
 */
package torlelor.viawebstudio.direct;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.config.TipoConexaoDirect;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.service.ComunicadorCloud;
import torlelor.viawebstudio.viaweb.BaseCampoDados;
import torlelor.viawebstudio.viaweb.IExecutaComando;

/**
 * Envia comandos por UDP direto ao alarme, pelo caminho escolhido (interno IPv6/IPv4, externo ou BRIDGE do teste 20).
 */
public class ComunicadorDirect implements IExecutaComando {

    private final InstalacaoData install;
    private final TipoConexaoDirect tipoConexao;
    private final boolean bridge;
    private final Config config;
    private final Log log;
    /**
     * Set only while a command is in flight, so cancelar has something to close.
     */
    private volatile DatagramSocket socket;
    private volatile boolean cancelado;

    public ComunicadorDirect(InstalacaoData install, TipoConexaoDirect tipoConexao, boolean bridge, Config config, Log log, Context context) {
        this.install = install;
        this.tipoConexao = tipoConexao;
        this.bridge = bridge;
        this.config = config;
        this.log = log;
    }

    @Override
    public BaseCampoDados executarComando(BaseCampoDados comando) throws AppException {
        boolean externa = bridge || tipoConexao == TipoConexaoDirect.EXTERNA_UDP || tipoConexao == TipoConexaoDirect.BRIDGE;
        // Seconds, taken before sending, so a failure records when the attempt started.
        long dataTentativa = System.currentTimeMillis() / 1000;
        try {
            return enviar(comando, externa);
        } catch (AppException e) {
            // Only a failed external attempt is stored (later than the last command: the port shows closed),
            // so a screen never sees an attempt newer than the command still on its way.
            if (externa)
                install.dataUltimaTentativaExterno = dataTentativa;
            throw e;
        }
    }

    private BaseCampoDados enviar(BaseCampoDados comando, boolean externa) throws AppException {
        InetSocketAddress destino = obterDestino(externa);
        // The same object stays in the installation and executar changes it in place (counter
        // increments, adopted session), so the next command continues from it even after a
        // failure.
        AuthNumData authNum = install.getAuthNum(tipoConexao);
        if (authNum == null) {
            authNum = new AuthNumData(0, 0);
            install.setAuthNum(tipoConexao, authNum);
        }
        log.write("Direct %s enviando %s para %s", tipoConexao.name(), comando.toString(), destino.toString());
        byte[] resposta;
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            // Checked after publishing the socket, so a cancel that arrived before the socket
            // existed still stops the command here.
            if (cancelado)
                throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
            resposta = PacoteComandoUDP.executar(s, destino, install.getNumSerie(), install.getChave(), authNum, comando.toByteArray());
        } catch (IOException e) {
            throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
        } finally {
            socket = null;
        }
        if (externa)
            install.dataUltimoComandoExterno = System.currentTimeMillis() / 1000;
        else
            install.dataUltimoComandoInterno = System.currentTimeMillis() / 1000;
        return BaseCampoDados.criar(resposta, 0);
    }

    private InetSocketAddress obterDestino(boolean externa) throws AppException {
        if (install.getChave() == null)
            throw new AppException(R.string.Este_alarme_nao_esta_configurado_para_acesso_pela_internet);
        InetAddress endereco = null;
        Integer porta;
        try {
            if (externa) {
                porta = install.getPortaExt();
                if (install.getEnderecoExt() != null)
                    endereco = InetAddress.getByName(install.getEnderecoExt());
            } else {
                porta = install.getPortaInt();
                // An internal route uses the stored IPv6 or IPv4 address according to the
                // connection type, and resolves enderecoInt only when that address is missing.
                if (tipoConexao == TipoConexaoDirect.INTERNA_IPv6)
                    endereco = install.getEnderecoIPv6();
                else
                    endereco = install.getEnderecoIPv4();
                if (endereco == null && install.getEnderecoInt() != null)
                    endereco = InetAddress.getByName(install.getEnderecoInt());
            }
        } catch (IOException e) {
            log.write("Direct: endereco nao resolvido: %s", e.toString());
            throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
        }
        // A route without an address or port is reported as not configured rather than as a
        // timeout.
        if (endereco == null || porta == null)
            throw new AppException(R.string.Este_alarme_nao_esta_configurado_para_acesso_pela_internet);
        return new InetSocketAddress(endereco, porta);
    }

    /**
     * Numa conexao interna o teste da porta externa vai pelo cloud, se houver, senao pelo BRIDGE; numa conexao
     * externa o proprio comando ja testou a porta.
     */
    @Override
    public IExecutaComando criarComunicadorTeste20(Context ctx) {
        if (bridge || tipoConexao == TipoConexaoDirect.EXTERNA_UDP || tipoConexao == TipoConexaoDirect.BRIDGE)
            return null;
        if (install.temCloud())
            return new ComunicadorCloud(install, log, ctx);
        // bridge true makes this communicator take the external path, so its failures stamp
        // dataUltimaTentativaExterno.
        return new ComunicadorDirect(install, TipoConexaoDirect.BRIDGE, true, config, log, ctx);
    }

    @Override
    public void cancelar() {
        cancelado = true;
        // Read once, because the sending thread may null the field at any moment.
        DatagramSocket s = socket;
        if (s != null)
            s.close();
    }
}
