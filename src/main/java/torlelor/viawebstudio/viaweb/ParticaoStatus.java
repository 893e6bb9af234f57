package torlelor.viawebstudio.viaweb;

/**
 * Plain value holder for one partition's status, filled from a 0x32 reply.
 */
public class ParticaoStatus {
    public int particao;
    public boolean armada;
    public boolean disparada;

    ParticaoStatus(int particao, boolean armada, boolean disparada) {
        this.particao = particao;
        this.armada = armada;
        this.disparada = disparada;
    }
}
