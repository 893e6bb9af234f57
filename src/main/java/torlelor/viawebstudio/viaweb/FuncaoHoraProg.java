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
        // An hour or minute of -1 means no time and stores ""; otherwise "hh:mm", e.g. 9, 5 gives
        // "09:05".
        if(hora == null || minuto == null) this.valor = null;
        else if(hora == -1 || minuto == -1) this.valor = "";
        else this.valor = (hora < 10 ? "0" + hora : hora) + ":" + (minuto < 10 ? "0" + minuto : minuto);
    }

    FuncaoHoraProg(JsonObject json) {
        super(json);
        String valor1 = json.getString("valor");
        // Normalizes to "hh:mm" or "", which programarValor slices at fixed positions.
        if (valor1 != null) {
            int index = (valor1 != null) ? valor1.indexOf(':') : -1;
            if (index == -1 && valor1.length() == 4) {
                //"2315" => "23:15" or "" if 0xFF
                if (!valor1.equals("FFFF") && !valor1.equals("ffff"))
                    valor1 = valor1.substring(0, 2) + ':' + valor1.substring(2, 4);
                else valor1 = "";
            } else if (index != -1 && valor1.length() != 5) {
                //"3:7" => "03:07"
                valor1 = (index == 1 ? "0" : "") + valor1.substring(0, index) + ':'
                        + (valor1.length() - index == 2 ? "0" : "") + valor1.substring(index + 1);
            }
        }
        this.valor = valor1;
    }


    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        String valorDevice = lerPeriferico.lerHexa(this.funcao);
        if(valorDevice != null) {
            // Only "FFFF" or a short read means no time; "0000" becomes "00:00", unlike in
            // FuncaoDataProg.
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
        // An empty value programs "FFFF", the marker lerValor reads back as "". Nothing is sent if
        // the conversion yields null.
        byte[] value = ByteUtil.fromHexString(valor.equals("") ? "FFFF" : valor.substring(0, 2) + valor.substring(3, 5));
        if(value != null) {
            prog.programar(this.funcao, value);
        }
    }
}
