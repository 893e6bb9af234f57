/*
 * Holds a programmable function whose value is one byte. The value comes from the constructor or
 * JSON, is read from the device through LerPerifericoCDx0C, and is written back through
 * ProgPerifericoCDx0B. When both a value and a bitmask are present, a read must run before
 * programming so the device's other bits can be merged in.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.JsonObject;

public class FuncaoByteProg extends FuncaoProg {
    public Byte valor;
    private Byte bitmask;
    /**
     * True once there is a value to write: either a value was given at construction, or lerValor
     * merged a masked value.
     */
    private boolean vaiProgramar;

    public FuncaoByteProg(int funcao) {
        this(funcao, null, null);
    }

    public FuncaoByteProg(int funcao, Byte valor, Byte bitmask) {
        super(funcao);
        this.valor = valor;
        this.bitmask = bitmask;
        this.vaiProgramar = valor != null;
    }

    FuncaoByteProg(JsonObject json) {
        super(json);
        Integer integerBitmask = json.getInteger("bitmask");
        this.bitmask = integerBitmask != null ? integerBitmask.byteValue() : null;
        Integer integerValor = json.getInteger("valor");
        this.valor = integerValor != null ? integerValor.byteValue() : null;
        this.vaiProgramar = integerValor != null;
    }

    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        Byte valorDevice = lerPeriferico.lerByte(this.funcao);
        if(valorDevice != null && this.valor != null && this.bitmask != null) {
            //Mantém os bits fora da máscara como lidos do equipamento
            valor = (byte) ((valorDevice & ~bitmask) | valor);
            // Dropping the mask makes progPrecisaLeitura false, so a later read does not merge
            // again.
            this.bitmask = null;
            this.vaiProgramar = true;
        } else {
            // Without a mask, the device byte replaces valor, and a null read clears it.
            this.valor = valorDevice;
        }
    }

    public JsonObject gerarJSON() {
        if(valor == null) {
            return null;
        } else {
            JsonObject obj = super.gerarJSONFuncao();
            // Masking with 0xFF emits the byte as 0 to 255, so 0xF0 is written as 240 instead of
            // -16.
            obj.put("valor", valor & 0xFF);
            return obj;
        }
    }

    boolean progPrecisaLeitura() {
        return valor != null && bitmask != null;
    }

    boolean leituraVaiProgramar() {
        return vaiProgramar;
    }

    void programarValor(ProgPerifericoCDx0B prog) {
        if(valor == null) return;
        prog.programar(this.funcao, valor.byteValue());
    }
}
