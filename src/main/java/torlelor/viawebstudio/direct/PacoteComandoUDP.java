/*
 * Encodes and decodes Direct packets and runs the request and reply exchange. The parsing
 * constructor reads the header, turns an error packet into the matching AppException, keeps
 * registration data as it is, and decrypts commands and replies; cifrar produces the inverse
 * bytes. executar sends a command with a fresh counter on each attempt, ignores replies that do
 * not echo the current session and counter, and adopts a new session when the central refuses one.
 */
package torlelor.viawebstudio.direct;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.debug.AppException;

/**
 * Um comando (ou resposta) Direct: cabecalho + [IV 16][AES/CBC da chave sobre: 'V' 'W' sessao(4) contador(4) status dados].
 * Cadastro e erro vao em claro: cabecalho + dados. Usado pelo app, pela central e pelo relay do cloud.
 */
public class PacoteComandoUDP extends BasePacoteUDP {

    public static final byte TIPO_COMANDO = 1;
    public static final byte TIPO_RESPOSTA = 2;
    public static final byte TIPO_CADASTRO = 3;
    public static final byte TIPO_ERRO = 4;

    public static final int STATUS_OK = 0;
    public static final int STATUS_AUTH_INVALIDO = 1;

    public static final int ERRO_CHAVE_INVALIDA = 1;
    public static final int ERRO_FORA_DO_MODO_CADASTRO = 2;

    /**
     * A discarded stale reply restarts the receive wait, so one attempt can last longer than 800
     * ms.
     */
    private static final int TIMEOUT_MS = 800;
    private static final int TENTATIVAS = 3;

    public int sessao;
    public int contador;
    public int status;
    public byte[] dados;

    public PacoteComandoUDP(byte tipo, String numSerie, int sessao, int contador, int status, byte[] dados) {
        super(tipo);
        this.numSerie = numSerie != null ? numSerie : "";
        this.sessao = sessao;
        this.contador = contador;
        this.status = status;
        this.dados = dados != null ? dados : new byte[0];
    }

    public PacoteComandoUDP(byte[] buf, int begin, int end, byte[] chave) throws AppException {
        // The type handed to the base comes from the buffer itself, so the base type check always
        // passes and only the length check and later checks reject; an empty slice passes 0
        // instead of reading past its end.
        super(end > begin ? buf[begin] : 0, buf, begin, end);
        int pos = begin + super.getByteArraySize();
        if (tipo == TIPO_ERRO) {
            // A missing code byte counts as 0, which maps to the unknown remote error.
            int codigo = pos < end ? buf[pos] : 0;
            if (codigo == ERRO_CHAVE_INVALIDA)
                throw new AppException(R.string.Chave_Direct_incorreta);
            if (codigo == ERRO_FORA_DO_MODO_CADASTRO)
                throw new AppException(R.string.Alarme_nao_esta_em_modo_de_cadastro);
            throw new AppException(R.string.Erro_remoto_desconhecido);
        }
        if (tipo == TIPO_CADASTRO) {
            dados = copiar(buf, pos, end - pos);
            return;
        }
        if (tipo != TIPO_COMANDO && tipo != TIPO_RESPOSTA)
            throw new AppException("Formato invalido");
        byte[] claro;
        try {
            // The encrypted part needs the 16-byte IV plus at least one 16-byte block, hence 32.
            if (chave == null || end - pos < 32)
                throw new GeneralSecurityException();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave, "AES"), new IvParameterSpec(buf, pos, 16));
            claro = cipher.doFinal(buf, pos + 16, end - pos - 16);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Any decryption failure leaves claro null, which the check below reports as a wrong
            // key.
            claro = null;
        }
        // O 'V' 'W' cifrado junto com o comando eh o que denuncia uma chave errada.
        if (claro == null || claro.length < 11 || claro[0] != 'V' || claro[1] != 'W')
            throw new AppException(R.string.Chave_Direct_incorreta);
        // Plaintext layout: bytes 2 to 5 hold the session, 6 to 9 the counter, 10 the status and
        // data from 11 on; an 11-byte plaintext gives empty dados.
        sessao = lerInt(claro, 2);
        contador = lerInt(claro, 6);
        status = claro[10] & 0xFF;
        dados = copiar(claro, 11, claro.length - 11);
    }

    @Override
    int getByteArraySize() {
        // Makes the base toByteArray allocate header plus data, which cifrar relies on for the
        // unencrypted types.
        return super.getByteArraySize() + dados.length;
    }

    public byte[] cifrar(byte[] chave) throws AppException {
        // Registration and error packets go out in clear: one data byte gives 18 + 1 = 19 bytes.
        if (tipo != TIPO_COMANDO && tipo != TIPO_RESPOSTA) {
            byte[] buf = toByteArray();
            System.arraycopy(dados, 0, buf, super.getByteArraySize(), dados.length);
            return buf;
        }
        byte[] claro = new byte[11 + dados.length];
        claro[0] = 'V';
        claro[1] = 'W';
        escreverInt(claro, 2, sessao);
        escreverInt(claro, 6, contador);
        claro[10] = (byte) status;
        System.arraycopy(dados, 0, claro, 11, dados.length);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] cifrado;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chave, "AES"), new IvParameterSpec(iv));
            // PKCS5 pads up to the next multiple of 16 and always adds something. 20 data bytes
            // make 31 plaintext bytes, 32 cipher bytes and 18 + 16 + 32 = 66 in all; 5 data bytes
            // make exactly 16 and still give 32 cipher bytes.
            cifrado = cipher.doFinal(claro);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AppException(R.string.Chave_Direct_incorreta);
        }
        byte[] cab = super.toByteArray();
        byte[] buf = new byte[super.getByteArraySize() + 16 + cifrado.length];
        // super.toByteArray sizes its array through the override, so only its first 18 header
        // bytes are copied.
        System.arraycopy(cab, 0, buf, 0, super.getByteArraySize());
        System.arraycopy(iv, 0, buf, super.getByteArraySize(), 16);
        System.arraycopy(cifrado, 0, buf, super.getByteArraySize() + 16, cifrado.length);
        return buf;
    }

    /**
     * Envia um campo de dados pelo socket e devolve o campo da resposta. Se a central recusar a sessao/contador,
     * adota a sessao nova que ela entrega (em authNum) e reenvia.
     */
    public static byte[] executar(DatagramSocket socket, InetSocketAddress destino, String numSerie, byte[] chave,
                                  AuthNumData authNum, byte[] campoDados) throws AppException {
        byte[] buf = new byte[2048];
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            for (int tentativa = 0; tentativa < TENTATIVAS; tentativa++) {
                // Incremented before every send, retries included, so each packet carries a new
                // counter. From session 5 counter 10, the sends carry 11, then 12 after a timeout,
                // and a reply echoing 5 and 12 is accepted.
                authNum.contador++;
                byte[] pedido = new PacoteComandoUDP(TIPO_COMANDO, numSerie, authNum.sessao, authNum.contador, STATUS_OK, campoDados).cifrar(chave);
                socket.send(new DatagramPacket(pedido, pedido.length, destino));
                try {
                    while (true) {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        socket.receive(dp);
                        // A parsing AppException, such as a wrong key or an error packet, is not
                        // caught here and ends executar with that message.
                        PacoteComandoUDP resp = new PacoteComandoUDP(buf, 0, dp.getLength(), chave);
                        // Uma resposta atrasada de um envio anterior nao ecoa o contador atual: descarta.
                        if (resp.tipo != TIPO_RESPOSTA || resp.sessao != authNum.sessao || resp.contador != authNum.contador)
                            continue;
                        if (resp.status == STATUS_OK)
                            return resp.dados;
                        if (resp.status != STATUS_AUTH_INVALIDO || resp.dados.length < 8)
                            throw new AppException(R.string.Erro_remoto_desconhecido);
                        // A refusal carries the new session and counter: with 7 and 0, the next
                        // attempt sends 7 and 1. The refusal uses up an attempt, so a refusal on
                        // the last attempt ends in the not-responding error.
                        authNum.sessao = lerInt(resp.dados, 0);
                        authNum.contador = lerInt(resp.dados, 4);
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // sem resposta: tenta de novo
                }
            }
        } catch (IOException e) {
            // socket fechado pelo cancelar() ou rede indisponivel
        }
        // Reached after all attempts time out, or on an IOException, including the socket closed
        // by cancelar.
        throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
    }

    public static int lerInt(byte[] b, int pos) {
        // Big-endian: the bytes 00 00 01 02 read as 258.
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    public static void escreverInt(byte[] b, int pos, int valor) {
        b[pos] = (byte) (valor >> 24);
        b[pos + 1] = (byte) (valor >> 16);
        b[pos + 2] = (byte) (valor >> 8);
        b[pos + 3] = (byte) valor;
    }

    private static byte[] copiar(byte[] b, int pos, int len) {
        byte[] r = new byte[Math.max(len, 0)];
        System.arraycopy(b, pos, r, 0, r.length);
        return r;
    }
}
