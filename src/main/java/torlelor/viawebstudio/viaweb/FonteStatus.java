/*
 * Carries six values that are set once by the package-private constructor and then read or changed
 * through public, non-final fields; it has no behaviour of its own.
 */
package torlelor.viawebstudio.viaweb;

public class FonteStatus {
    public int fonte;
    public boolean ligada;
    public boolean falhaBateria;
    public boolean falhaRedeEletrica;
    public boolean falhaSobrecarga;
    public int tensao;

    FonteStatus(int fonte, boolean ligada, boolean falhaBateria, boolean falhaRedeEletrica, boolean falhaSobrecarga, int tensao) {
        this.fonte = fonte;
        this.ligada = ligada;
        this.falhaBateria = falhaBateria;
        this.falhaRedeEletrica = falhaRedeEletrica;
        this.falhaSobrecarga = falhaSobrecarga;
        this.tensao = tensao;
    }
}
