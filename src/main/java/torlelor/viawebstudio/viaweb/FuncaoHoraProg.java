/*
 * Holds a programmable value as "HH:MM" text. An empty string means unset and null means no value.
 * Input from the constructor, JSON or a device read is normalised to that form, and programarValor
 * packs it back into two bytes. Unset is stored on the device as FFFF, so "0000" reads as the
 * valid "00:00".
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

public class FuncaoHoraProg extends FuncaoProg {
    public String valor;

    public FuncaoHoraProg(int funcao) {
        this(funcao, null, null);
    }

    public FuncaoHoraProg(int funcao, Integer hora, Integer minuto) {
        super(funcao);
        // Either part null gives no value, and -1 in either part gives the unset "".
        if(hora == null || minuto == null) this.valor = null;
        else if(hora == -1 || minuto == -1) this.valor = "";
        else this.valor = (hora < 10 ? "0" + hora : hora) + ":" + (minuto < 10 ? "0" + minuto : minuto);
    }

    FuncaoHoraProg(JsonObject json) {
        super(json);
        String valorJson = json.getString("valor");
        if (valorJson != null) {
            int index = (valorJson != null) ? valorJson.indexOf(':') : -1;
            // Four characters with no colon are taken as raw device digits, and both cases of
            // "ffff" mean unset.
            if (index == -1 && valorJson.length() == 4) {
                //"2315" => "23:15" or "" if 0xFF
                if (!valorJson.equals("FFFF") && !valorJson.equals("ffff"))
                    valorJson = valorJson.substring(0, 2) + ':' + valorJson.substring(2, 4);
                else valorJson = "";
            } else if (index != -1 && valorJson.length() != 5) {
                //"3:7" => "03:07"
                valorJson = (index == 1 ? "0" : "") + valorJson.substring(0, index) + ':'
                        + (valorJson.length() - index == 2 ? "0" : "") + valorJson.substring(index + 1);
            }
        }
        this.valor = valorJson;
    }


    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        String valorDevice = lerPeriferico.lerHexa(this.funcao);
        if(valorDevice != null) {
            // Reads shorter than four digits, or equal to "FFFF", count as unset. Otherwise "2315"
            // becomes "23:15".
            if(valorDevice.length() < 4 || valorDevice.equals("FFFF")) this.valor = "";
            else this.valor = valorDevice.substring(0, 2) + ':' + valorDevice.substring(2, 4);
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
        // "" is written as FF FF and "23:15" as the bytes 23 15. A null result from fromHexString
        // means nothing is sent.
        byte[] value = ByteUtil.fromHexString(valor.equals("") ? "FFFF" : valor.substring(0, 2) + valor.substring(3, 5));
        if(value != null) {
            prog.programar(this.funcao, value);
        }
    }
}
