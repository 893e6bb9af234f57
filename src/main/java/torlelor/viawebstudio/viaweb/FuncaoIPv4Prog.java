/*
 * Holds a programmable dotted-decimal address as text. It reads the first four device bytes as
 * unsigned numbers and writes the four numbers back as bytes.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.JsonObject;

public class FuncaoIPv4Prog extends FuncaoProg {
    public String valor;

    public FuncaoIPv4Prog(int funcao) {
        this(funcao, null);
    }

    public FuncaoIPv4Prog(int funcao, String valor) {
        super(funcao);
        this.valor = valor;
    }

    FuncaoIPv4Prog(JsonObject json) {
        super(json);
        this.valor = json.getString("valor");
    }

    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        byte[] valorDevice = lerPeriferico.lerBytes(this.funcao);
        // Fewer than four bytes, or a null read, clear the value. Any bytes beyond the fourth are
        // ignored.
        if(valorDevice != null && valorDevice.length >= 4) {
            // Masking with 0xFF gives unsigned numbers, so the byte 0xC0 shows as 192.
            this.valor = (valorDevice[0]&0xFF) + "." + (valorDevice[1]&0xFF) + "." + (valorDevice[2]&0xFF) + "." + (valorDevice[3]&0xFF);
        } else {
            this.valor = null;
        }
    }

    public JsonObject gerarJSON() {
        if(valor == null) {
            return null;
        } else {
            JsonObject obj = super.gerarJSONFuncao();
            obj.put("valor", valor);
            return obj;
        }
    }

    void programarValor(ProgPerifericoCDx0B prog) {
        if(this.valor == null) return;
        String[] valores = this.valor.split("\\.");
        // Only text with exactly four dot-separated parts is written, so "10.0.0" sends nothing.
        if(valores.length == 4) {
            try {
                // Each cast keeps only the low 8 bits, so 256 is stored as 0. Non-numeric parts
                // throw, the catch swallows the error, and nothing is sent.
                byte[] value = new byte[] { (byte) Integer.parseInt(valores[0]), (byte) Integer.parseInt(valores[1]),
                        (byte) Integer.parseInt(valores[2]), (byte) Integer.parseInt(valores[3]) };
                prog.programar(this.funcao, value);
            } catch (Exception e) { /*Integer.parseInt mal formatado*/ }
        }
    }
}
