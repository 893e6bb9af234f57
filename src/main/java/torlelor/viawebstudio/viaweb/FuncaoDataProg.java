/*
 * Holds a programmable two-part value as "NN/NN" text. An empty string means unset and null means
 * no value. Constructor arguments, JSON and device reads are all normalised to that text form.
 * programarValor packs the text back into two bytes, which makes it the reverse of lerValor.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

public class FuncaoDataProg extends FuncaoProg {
    public String valor;

    public FuncaoDataProg(int funcao) {
        this(funcao, null, null);
    }

    public FuncaoDataProg(int funcao, Integer dia, Integer mes) {
        super(funcao);
        // A null part gives no value, and a zero part gives the unset "".
        if(dia == null || mes == null) this.valor = null;
        else if(dia == 0 || mes == 0) this.valor = "";
        else this.valor = (dia < 10 ? "0" + dia : dia) + "/" + (mes < 10 ? "0" + mes : mes);
    }

    FuncaoDataProg(JsonObject json) {
        super(json);
        this.valor = json.getString("valor");
        String valorJson = json.getString("valor");
        if (valorJson != null) {
            int index = (valorJson != null) ? valorJson.indexOf('/') : -1;
            // Four characters with no slash are taken as raw device digits.
            if (index == -1 && valorJson.length() == 4) {
                //"1215" => "12/15"
                if (!valorJson.equals("0000") && !valorJson.equals("ffff") && !valorJson.equals("FFFF"))
                    valorJson = valorJson.substring(0, 2) + '/' + valorJson.substring(2, 4);
                else valorJson = "";
            } else if (index != -1 && valorJson.length() != 5) {
                //"1/4" => "01/04"
                valorJson = (index == 1 ? "0" : "") + valorJson.substring(0, index) + '/'
                        + (valorJson.length() - index == 2 ? "0" : "") + valorJson.substring(index + 1);
            }
        }
        this.valor = valorJson;
    }

    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        String valorDevice = lerPeriferico.lerHexa(this.funcao);
        if(valorDevice != null) {
            // Reads shorter than four digits, or equal to "FFFF" or "0000", count as unset.
            // Otherwise "0412" becomes "04/12".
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
        // "" is written as 0000 and "04/12" as the bytes 04 12. A null result from fromHexString
        // means nothing is sent.
        byte[] value = ByteUtil.fromHexString(valor.equals("") ? "0000" : valor.substring(0,2) + valor.substring(3,5));
        if(value != null) {
            prog.programar(this.funcao, value);
        }
    }
}
