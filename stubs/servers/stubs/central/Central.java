/*
 * Stand-in for an alarm panel (central) with its Direct module: NOT the real device firmware.
 * Plain Java for tests: UDP sockets bound to 127.0.0.1 on ephemeral ports (discovery, command and "modem" external
 * port); all answers are computed from the state held here. Framing: torlelor.viawebstudio.direct.PacoteComandoUDP.
 */
package stubs.central;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.direct.PacoteComandoUDP;

public class Central {

    public static class Periferico {
        public int endereco, modelo, versao, versaoHW, versaoSW, erro;
        public String numSerie;
        /** programmed functions: number -> value bytes (the length is the function's size) */
        public final Map<Integer, byte[]> funcoes = new LinkedHashMap<>();

        public Periferico(int endereco, int modelo, int versao, int versaoHW, int versaoSW, String numSerie, int erro) {
            this.endereco = endereco; this.modelo = modelo; this.versao = versao; this.versaoHW = versaoHW;
            this.versaoSW = versaoSW; this.numSerie = numSerie; this.erro = erro;
        }
    }

    public String numSerie = "12345678";
    public int modelo = 0x0010, versaoHW = 0x0100, versaoSW = 0x0127;
    public String nomeCentral = "VW16Z", nomeModulo = "VW-DIRECT", descricao = "Central de teste";
    public volatile boolean modoCadastroAutomatico;
    public volatile byte[] chave;
    /** panel clock = phone clock + this offset (ms) */
    public volatile long deslocamentoRelogio;
    public volatile boolean portaExternaAberta = true;
    public volatile long ultimaTentativaExterno, ultimoComandoExterno;   // epoch seconds of the panel clock, 0 = never
    public volatile int reconexoes;
    public final List<Periferico> perifericos = new ArrayList<>();
    /** event buffer, 10-byte MensagemData records, index 0 = most recent */
    public final List<byte[]> eventos = new ArrayList<>();
    public final byte[] zonas = new byte[32], particoes = new byte[8], saidas = new byte[2 * 5], fontes = new byte[2 * 3];
    public final byte[] meios = {1, 1, 0x7F, 3, 1, 20};   // [tipo][status][nivel] per medium

    private final Map<Integer, Integer> sessoes = new HashMap<>();   // sessao -> last accepted contador
    private final SecureRandom random = new SecureRandom();
    private final byte[] sonda = new byte[8];
    private DatagramSocket descoberta, comandos, externa;

    public Central() {
        Periferico c = new Periferico(1, modelo, 0x0203, versaoHW, versaoSW, numSerie, 0);
        c.funcoes.put(100, new byte[]{5});
        c.funcoes.put(101, "Central de teste\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
        c.funcoes.put(102, new byte[]{(byte) 192, (byte) 168, 0, 10});
        perifericos.add(c);
        Periferico t = new Periferico(2, 0x0021, 0x0102, 0x0100, 0x0110, "87654321", 0);
        t.funcoes.put(10, new byte[]{3});
        t.funcoes.put(11, new byte[]{0x12, 0x34});
        perifericos.add(t);
        perifericos.add(new Periferico(3, 0x0022, 0x0101, 0x0100, 0x0105, null, 2));
        zonas[0] = 1;
        eventos.add(new byte[]{0x12, 0x34, 0x3A, 0x1F, 1, 0x01, 0x25, 0x25, 0x14, 0x07});
        eventos.add(new byte[]{0x12, 0x34, 0x14, 0x01, 1, 0x00, 0x35, 0x24, 0x09, 0x30});
        random.nextBytes(sonda);
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        descoberta = new DatagramSocket(new InetSocketAddress(lo, 0));
        comandos = new DatagramSocket(new InetSocketAddress(lo, 0));
        externa = new DatagramSocket(new InetSocketAddress(lo, 0));
        ouvir(descoberta, "Central-descoberta");
        ouvir(comandos, "Central-comandos");
        ouvir(externa, "Central-externa");
    }

    public synchronized void stop() {
        for (DatagramSocket s : new DatagramSocket[]{descoberta, comandos, externa})
            if (s != null) s.close();
    }

    public int getPortaDescoberta() { return descoberta.getLocalPort(); }
    public int getPortaComandos() { return comandos.getLocalPort(); }
    /** the "modem" port forwarded to the panel: commands arriving here count as external */
    public int getPortaExterna() { return externa.getLocalPort(); }

    private void ouvir(final DatagramSocket s, String nome) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!s.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(dp);
                    byte[] resp = receber(s, Arrays.copyOf(buf, dp.getLength()));
                    if (resp != null)
                        // discovery is answered from the command socket, so the app learns the command port
                        (s == descoberta ? comandos : s).send(new DatagramPacket(resp, resp.length, dp.getSocketAddress()));
                } catch (IOException e) {
                    // socket closed by stop()
                }
            }
        }, nome);
        t.setDaemon(true);
        t.start();
    }

    private synchronized byte[] receber(DatagramSocket s, byte[] pkt) {
        if (s == externa) {
            if (!portaExternaAberta) return null;
            if (Arrays.equals(pkt, sonda)) {
                ultimoComandoExterno = agora() / 1000;
                notifyAll();
                return null;
            }
        }
        if (s == descoberta)
            return pkt.length > 18 && pkt[0] == 0 && (pkt[18] & 0xFF) == 0xA5 ? identificacao() : null;
        if (pkt.length < 18) return null;
        if (pkt[0] == PacoteComandoUDP.TIPO_CADASTRO)
            return cadastro();
        if (pkt[0] != PacoteComandoUDP.TIPO_COMANDO) return null;
        PacoteComandoUDP cmd;
        try {
            cmd = new PacoteComandoUDP(pkt, 0, pkt.length, chave);
        } catch (AppException e) {
            return erro(PacoteComandoUDP.ERRO_CHAVE_INVALIDA);
        }
        if (!numSerie.equals(cmd.getNumSerie())) return null;
        try {
            Integer ultimo = sessoes.get(cmd.sessao);
            if (ultimo == null || cmd.contador <= ultimo) {
                int nova = novaSessao();
                byte[] d = new byte[8];
                PacoteComandoUDP.escreverInt(d, 0, nova);
                return new PacoteComandoUDP(PacoteComandoUDP.TIPO_RESPOSTA, numSerie, cmd.sessao, cmd.contador,
                        PacoteComandoUDP.STATUS_AUTH_INVALIDO, d).cifrar(chave);
            }
            sessoes.put(cmd.sessao, cmd.contador);
            if (s == externa)
                ultimoComandoExterno = agora() / 1000;
            return new PacoteComandoUDP(PacoteComandoUDP.TIPO_RESPOSTA, numSerie, cmd.sessao, cmd.contador,
                    PacoteComandoUDP.STATUS_OK, executar(cmd.dados)).cifrar(chave);
        } catch (AppException e) {
            return null;
        }
    }

    private int novaSessao() {
        int nova;
        do nova = random.nextInt(); while (nova == 0 || sessoes.containsKey(nova));
        sessoes.put(nova, 0);
        return nova;
    }

    private byte[] identificacao() {
        byte[] desc = descricao.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[18 + 9 + desc.length];
        cabecalho(r, (byte) 0);
        int p = 18;
        r[p++] = 0x5A;
        p = par(r, p, modelo); p = par(r, p, versaoHW); p = par(r, p, versaoSW);
        r[p++] = (byte) ((chave == null ? 1 : 0) | (modoCadastroAutomatico ? 2 : 0));
        System.arraycopy(desc, 0, r, p, desc.length);
        return r;
    }

    private byte[] cadastro() {
        if (!modoCadastroAutomatico) return erro(PacoteComandoUDP.ERRO_FORA_DO_MODO_CADASTRO);
        modoCadastroAutomatico = false;
        chave = new byte[16];
        random.nextBytes(chave);
        sessoes.clear();
        byte[] d = new byte[25];
        d[0] = 0x5A;
        System.arraycopy(chave, 0, d, 1, 16);
        PacoteComandoUDP.escreverInt(d, 17, novaSessao());
        try {
            return new PacoteComandoUDP(PacoteComandoUDP.TIPO_CADASTRO, numSerie, 0, 0, 0, d).cifrar(null);
        } catch (AppException e) {
            return null;
        }
    }

    private byte[] erro(int codigo) {
        byte[] r = new byte[19];
        cabecalho(r, PacoteComandoUDP.TIPO_ERRO);
        r[18] = (byte) codigo;
        return r;
    }

    private void cabecalho(byte[] r, byte tipo) {
        r[0] = tipo;
        r[1] = 1;
        byte[] s = numSerie.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, r, 2, Math.min(16, s.length));
    }

    // ---- data fields: [cmd][len 2B][payload] ----

    private byte[] executar(byte[] cd) {
        if (cd.length < 3 || cd.length < 3 + ((cd[1] & 0xFF) << 8 | (cd[2] & 0xFF))) return campo(0x00, 2);
        int cmd = cd[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(cd, 3, 3 + ((cd[1] & 0xFF) << 8 | (cd[2] & 0xFF)));
        switch (cmd) {
            case 0x02: return informacao();
            case 0x06: return exec(p);
            case 0x0A: return listaPerifericos();
            case 0x0B: return programar(p);
            case 0x0C: return ler(p);
            case 0x0D: return bufferEventos(p);
            case 0x20: return teste20();
            case 0x30: return estado(0x30, p, zonas, 1);
            case 0x31: return estado(0x31, p, saidas, 5);
            case 0x32: return estado(0x32, p, particoes, 1);
            case 0x33: { byte[] r = new byte[3 + meios.length]; r[0] = 1; r[2] = 1; System.arraycopy(meios, 0, r, 3, meios.length); return campo(0x33, r); }
            case 0x34: return estado(0x34, p, fontes, 3);
            case 0x35: return calendario(p.length > 0 ? p[0] : 0);
            default: return campo(0x00, 1);   // not supported
        }
    }

    private byte[] informacao() {
        byte[] r = new byte[42];
        byte[] c = nomeCentral.getBytes(StandardCharsets.US_ASCII), m = nomeModulo.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(c, 0, r, 0, Math.min(20, c.length));
        System.arraycopy(m, 0, r, 20, Math.min(20, m.length));
        r[40] = 1;
        r[41] = (byte) versaoSW;
        return campo(0x02, r);
    }

    private byte[] exec(byte[] p) {
        if (p.length < 1) return campo(0x00, 2);
        switch (p[0] & 0xFF) {
            case 4:
                eventos.clear();
                return campo(0x06, 0);
            case 5:
                if (p.length < 7) return campo(0x06, 1);
                Calendar c = new GregorianCalendar(2000 + (p[1] & 0xFF), (p[2] & 0x0F) - 1, p[3], p[4], p[5], p[6]);
                deslocamentoRelogio = c.getTimeInMillis() - System.currentTimeMillis();
                return campo(0x06, 0);
            case 0x80:
                reconexoes++;
                return campo(0x06, 0);
            default:
                return campo(0x00, 1);
        }
    }

    private byte[] listaPerifericos() {
        byte[] r = new byte[0];
        for (Periferico pf : perifericos) {
            byte[] s = pf.numSerie != null ? pf.numSerie.getBytes(StandardCharsets.US_ASCII) : new byte[0];
            byte[] e = new byte[11 + s.length];
            e[0] = (byte) pf.endereco;
            int p = par(e, 1, pf.modelo); p = par(e, p, pf.versao); p = par(e, p, pf.versaoHW); p = par(e, p, pf.versaoSW);
            e[p++] = (byte) pf.erro;
            e[p++] = (byte) s.length;
            System.arraycopy(s, 0, e, p, s.length);
            r = concat(r, e);
        }
        return campo(0x0A, r);
    }

    private Periferico periferico(byte endereco) {
        int end = endereco == 0 ? 1 : endereco & 0xFF;
        for (Periferico pf : perifericos)
            if (pf.endereco == end && pf.erro == 0) return pf;
        return null;
    }

    private byte[] ler(byte[] p) {
        Periferico pf = p.length > 0 ? periferico(p[0]) : null;
        if (pf == null) return campo(0x00, 2);
        byte[] r = {p[0]};
        for (int i = 1; i + 1 < p.length; i += 2) {
            int f = (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF);
            byte[] v = pf.funcoes.get(f);
            if (v != null) {
                byte[] e = new byte[3 + v.length];
                par(e, 0, f);
                e[2] = (byte) v.length;
                System.arraycopy(v, 0, e, 3, v.length);
                r = concat(r, e);
            }
        }
        return campo(0x0C, r);
    }

    /** all-or-nothing: an unknown function (1) or a value of the wrong size (2) stores nothing */
    private byte[] programar(byte[] p) {
        Periferico pf = p.length > 0 ? periferico(p[0]) : null;
        if (pf == null) return campo(0x00, 2);
        Map<Integer, byte[]> novos = new HashMap<>();
        int i = 1;
        while (i + 3 <= p.length) {
            int f = (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF), n = p[i + 2] & 0xFF;
            byte[] atual = pf.funcoes.get(f);
            if (atual == null) return campo(0x0B, new byte[]{p[0], 1});
            if (atual.length != n || i + 3 + n > p.length) return campo(0x0B, new byte[]{p[0], 2});
            novos.put(f, Arrays.copyOfRange(p, i + 3, i + 3 + n));
            i += 3 + n;
        }
        pf.funcoes.putAll(novos);
        return campo(0x0B, new byte[]{p[0], 0});
    }

    private byte[] bufferEventos(byte[] p) {
        if (p.length < 3) return campo(0x00, 2);
        int primeira = (p[0] & 0xFF) << 8 | (p[1] & 0xFF), qtd = p[2] & 0xFF;
        byte[] r = {p[0], p[1]};
        for (int id = primeira; id < eventos.size() && id < primeira + qtd; id++)
            r = concat(r, eventos.get(id));
        return campo(0x0D, r);
    }

    /** the panel tries to reach itself through its external port, then reports both times */
    private byte[] teste20() {
        ultimaTentativaExterno = agora() / 1000;
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(sonda, sonda.length, externa.getLocalSocketAddress()));
        } catch (IOException ignore) {
        }
        try {   // the probe is handled by the external socket's thread, which needs this lock
            wait(300);
        } catch (InterruptedException ignore) {
        }
        byte[] r = new byte[8];
        PacoteComandoUDP.escreverInt(r, 0, (int) ultimaTentativaExterno);
        PacoteComandoUDP.escreverInt(r, 4, (int) ultimoComandoExterno);
        return campo(0x20, r);
    }

    private byte[] estado(int cmd, byte[] p, byte[] itens, int tam) {
        if (p.length < 5) return campo(0x00, 2);
        int primeiro = Math.max((p[1] & 0xFF) << 8 | (p[2] & 0xFF), 1), qtd = (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
        int fim = Math.min(itens.length / tam, primeiro - 1 + qtd);
        byte[] r = {p[0], (byte) (primeiro >> 8), (byte) primeiro};
        if (fim >= primeiro)
            r = concat(r, Arrays.copyOfRange(itens, (primeiro - 1) * tam, fim * tam));
        return campo(cmd, r);
    }

    private byte[] calendario(byte periferico) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(agora());
        return campo(0x35, new byte[]{periferico, (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.DAY_OF_WEEK) << 4 | (c.get(Calendar.MONTH) + 1)), (byte) c.get(Calendar.DATE),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
    }

    public long agora() {
        return System.currentTimeMillis() + deslocamentoRelogio;
    }

    private static byte[] campo(int cmd, int codigo) {
        return campo(cmd, new byte[]{(byte) codigo});
    }

    private static byte[] campo(int cmd, byte[] payload) {
        byte[] r = new byte[3 + payload.length];
        r[0] = (byte) cmd;
        par(r, 1, payload.length);
        System.arraycopy(payload, 0, r, 3, payload.length);
        return r;
    }

    private static int par(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 8);
        b[p + 1] = (byte) v;
        return p + 2;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
