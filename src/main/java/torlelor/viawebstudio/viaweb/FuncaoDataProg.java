package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

public class FuncaoDataProg extends FuncaoProg {
    public String valor;

    public FuncaoDataProg(int funcao) {
        this(funcao, null, null);
    }

    /**
     * A day or month of 0 means no date and stores ""; otherwise "dd/mm", e.g. 5, 3 gives "05/03".
     */
    public FuncaoDataProg(int funcao, Integer dia, Integer mes) {
        super(funcao);
        if(dia == null || mes == null) this.valor = null;
        else if(dia == 0 || mes == 0) this.valor = "";
        else this.valor = (dia < 10 ? "0" + dia : dia) + "/" + (mes < 10 ? "0" + mes : mes);
    }

    FuncaoDataProg(JsonObject json) {
        super(json);
        this.valor = json.getString("valor");
        String valor1 = json.getString("valor");
        // Normalizes to "dd/mm" or "", which programarValor slices at fixed positions.
        if (valor1 != null) {
            int index = (valor1 != null) ? valor1.indexOf('/') : -1;
            if (index == -1 && valor1.length() == 4) {
                //"1215" => "12/15"
                if (!valor1.equals("0000") && !valor1.equals("ffff") && !valor1.equals("FFFF"))
                    valor1 = valor1.substring(0, 2) + '/' + valor1.substring(2, 4);
                else valor1 = "";
            } else if (index != -1 && valor1.length() != 5) {
                //"1/4" => "01/04"
                valor1 = (index == 1 ? "0" : "") + valor1.substring(0, index) + '/'
                        + (valor1.length() - index == 2 ? "0" : "") + valor1.substring(index + 1);
            }
        }
        this.valor = valor1;
    }

    /**
     * "0000", "FFFF" or fewer than 4 digits mean no date (""); otherwise "0503" gives "05/03". A
     * null read clears the value.
     */
    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        String valorDevice = lerPeriferico.lerHexa(this.funcao);
        if(valorDevice != null) {
            if(valorDevice.length() < 4 || valorDevice.equals("FFFF") || valorDevice.equals("0000")) this.valor = "";
            else this.valor = valorDevice.substring(0, 2) + '/' + valorDevice.substring(2, 4);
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
        // An empty value programs "0000"; otherwise the slash is dropped, so valor must be five
        // characters with the slash at index 2. Nothing is sent if the conversion yields null.
        byte[] value = ByteUtil.fromHexString(valor.equals("") ? "0000" : valor.substring(0,2) + valor.substring(3,5));
        if(value != null) {
            prog.programar(this.funcao, value);
        }
    }
}
