package torlelor.viawebstudio.viaweb;

/**
 * Plain value holder for one output's status, filled from a 0x31 reply; tensao -1 = unknown.
 */
public class SaidaStatus {
    public int saida;
    public boolean aberto;
    public boolean emCurto;
    public boolean acionada;
    public boolean tensaoInconsistente;
    public int tensao;
    public int consumo;

    SaidaStatus(int saida, boolean aberto, boolean emCurto, boolean acionada, boolean tensaoInconsistente, int tensao, int consumo) {
        this.saida = saida;
        this.aberto = aberto;
        this.emCurto = emCurto;
        this.acionada = acionada;
        this.tensaoInconsistente = tensaoInconsistente;
        this.tensao = tensao;
        this.consumo = consumo;
    }
}
