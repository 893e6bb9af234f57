/*
 * Groups a zone number and its six flags; only code in this package builds one, through the
 * constructor, while the public fields stay open to any reader.
 */
package torlelor.viawebstudio.viaweb;

/**
 * Plain value holder for one zone's status, filled from a 0x30 reply.
 */
public class ZonaStatus {
    public int zona;
    public boolean aberto;
    public boolean emCurto;
    public boolean violada;
    public boolean sensorFalhou;
    public boolean sensorInativo;
    public boolean semNome;

    ZonaStatus(int zona, boolean aberto, boolean emCurto, boolean violada, boolean sensorFalhou, boolean sensorInativo, boolean semNome) {
        this.zona = zona;
        this.aberto = aberto;
        this.emCurto = emCurto;
        this.violada = violada;
        this.sensorFalhou = sensorFalhou;
        this.sensorInativo = sensorInativo;
        this.semNome = semNome;
    }
}
