/*
 * Filled from one discovery reply, together with the address and port the reply came from.
 */
package torlelor.viawebstudio.direct;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Um equipamento Direct que respondeu a descoberta na rede wifi.
 */
public class EquipamentoData {
    public String numSerie;
    public int modelo;
    public int versaoHW;
    public int versaoSW;
    public boolean chavePresente;
    public boolean modoCadastroAutomatico;
    public int versaoProt;
    public String descricaoEqto;
    public Inet6Address enderecoIPv6;
    public Inet4Address enderecoIPv4;
    /**
     * Source port of the reply, where registration requests are sent.
     */
    public int porta;

    public EquipamentoData(String numSerie, int modelo, int versaoHW, int versaoSW, boolean chavePresente,
                           boolean modoCadastroAutomatico, int versaoProt, String descricaoEqto, InetAddress address, int port) {
        this.numSerie = numSerie;
        this.modelo = modelo;
        this.versaoHW = versaoHW;
        this.versaoSW = versaoSW;
        this.chavePresente = chavePresente;
        this.modoCadastroAutomatico = modoCadastroAutomatico;
        this.versaoProt = versaoProt;
        this.descricaoEqto = descricaoEqto;
        // The address lands in exactly one of the two fields according to its class, and the other
        // stays null; cadastrarEquipamento uses IPv6 when present, otherwise IPv4.
        if (address instanceof Inet6Address)
            enderecoIPv6 = (Inet6Address) address;
        else if (address instanceof Inet4Address)
            enderecoIPv4 = (Inet4Address) address;
        this.porta = port;
    }
}
