/*
 * Holds a programmable value as upper-case hex text, with an optional digit count and a padding
 * mode. Values from the constructor or JSON are zero-padded on the left only when the mode is
 * null. programarValor adds leading zeros or trailing F digits according to the mode, and lerValor
 * trims those same paddings from what the device returns.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

public class FuncaoHexaProg extends FuncaoProg {
    public String valor;
    /**
     * Wanted number of hex digits. When null, the length is rounded up to even.
     */
    private Integer tamanho;
    /**
     * Null means zero-padded on construction. True means leading zeros are added on write and
     * stripped on read. False means F digits cut the value on read.
     */
    private Boolean paddingF0;

    public FuncaoHexaProg(int funcao) {
        this(funcao, null, null, null);
    }

    public FuncaoHexaProg(int funcao, String valor, Integer tamanho, Boolean paddingF0) {
        super(funcao);
        this.paddingF0 = paddingF0;
        this.tamanho = tamanho;
        this.valor = valor;
        if(this.valor != null) {
            //Add paddings
            if(paddingF0 == null) {
                int len = this.valor.length();
                // With no tamanho, an odd length grows by one: "ABC" becomes "0ABC". A tamanho
                // shorter than the text leaves it unchanged.
                int finalLen = tamanho != null ? tamanho : len + len % 2;
                if (len < finalLen) {
                    StringBuilder valorBuilder = new StringBuilder(this.valor);
                    while (valorBuilder.length() < finalLen) valorBuilder.insert(0, '0');
                    this.valor = valorBuilder.toString();
                }
            }
            this.valor = this.valor.toUpperCase();
        }
    }

    FuncaoHexaProg(JsonObject json) {
        super(json);
        String jsonPadding = json.getString("padding");
        // "0" maps to true and "F" to false; anything else, or a missing key, gives null.
        if(jsonPadding != null && jsonPadding.equals("0")) this.paddingF0 = true;
        else if(jsonPadding != null && jsonPadding.equals("F")) this.paddingF0 = false;
        else this.paddingF0 = null;
        this.tamanho = json.getInteger("tamanho");
        this.valor = json.getString("valor");
        if(this.valor != null) {
            //Add paddings
            if(paddingF0 == null) {
                int len = this.valor.length();
                // Same zero-padding as the other constructor. For example, tamanho 6 turns "1a2"
                // into "0001A2".
                int finalLen = tamanho != null ? tamanho : len + len % 2;
                if (len < finalLen) {
                    StringBuilder valorBuilder = new StringBuilder(this.valor);
                    while (valorBuilder.length() < finalLen) valorBuilder.insert(0, '0');
                    this.valor = valorBuilder.toString();
                }
            }
            this.valor = this.valor.toUpperCase();
        }
    }

    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        String valorDevice = lerPeriferico.lerHexa(this.funcao);
        if(valorDevice != null) {
            int init = 0, end = valorDevice.length();
            // Size-based trimming runs only when tamanho is set. An odd size drops the final
            // digit, which programarValor fills with F.
            if(tamanho != null) {
                if(tamanho % 2 != 0) end--; //tamanho ímpar (ignoro 1 dígito do fim)
                // The value is cut at the first F found scanning from the left, so an F digit
                // inside the value also ends it.
                if(paddingF0 != null && !paddingF0) {
                    //Tira o padding FFFFFF, vai da esquerda pra direita!
                    for (int i = 0; i < end; i++) {
                        if (valorDevice.charAt(i) == 'F') {
                            end = i;
                            break;
                        }
                    }
                }
            }
            // Leading zeros are stripped whenever the mode is true, even without tamanho. "000A"
            // gives "A", and "0000" keeps a single "0".
            if(paddingF0 != null && paddingF0) {
                //Tira o padding 000000 do início
                for (int i = 0; i < end - 1; i++) { //end - 1 pra manter pelo menos 1 dígito
                    if (valorDevice.charAt(i) == '0') init = i + 1;
                    else break;
                }
            }
            // The substring is taken only if something was trimmed. A null read leaves valor null.
            if(init != 0 || end != valorDevice.length()) valorDevice = valorDevice.substring(init, end);
        }
        valor = valorDevice;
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
        StringBuilder valorBuilder = new StringBuilder(this.valor);
        // Example: "1A" with tamanho 5 and mode true becomes "0001A". Its odd length then rounds
        // to 6 and one F is appended, giving bytes 00 01 AF.
        int finalLen = tamanho != null ? tamanho : valorBuilder.length() + valorBuilder.length() % 2;
        if(paddingF0 != null && paddingF0) {
            while (valorBuilder.length() < finalLen) valorBuilder.insert(0, '0');
        }
        if(finalLen % 2 != 0) finalLen++;
        while (valorBuilder.length() < finalLen) valorBuilder.append('F');
        byte[] value = ByteUtil.fromHexString(valorBuilder.toString());
        if(value != null) {
            prog.programar(this.funcao, value);
        }
    }
}
