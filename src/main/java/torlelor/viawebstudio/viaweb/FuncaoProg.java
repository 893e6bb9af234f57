/*
 * Base type for the programmable functions. It keeps the function number and picks a subtype from
 * the JSON "tipo" key. Each subtype reads its value from LerPerifericoCDx0C, emits JSON and writes
 * through ProgPerifericoCDx0B. The two boolean hooks default to false; only FuncaoByteProg
 * overrides them, so that a masked byte is read before it is programmed.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.JsonObject;

public abstract class FuncaoProg {
    public int funcao;

    public static FuncaoProg createInstance(JsonObject json) {
        String tipo = json.getString("tipo");
        // Known tipo names map to their subtype. A missing or unknown tipo falls through to the
        // byte type.
        if(tipo != null) switch (tipo) {
            case "data": return new FuncaoDataProg(json);
            case "hexa": return new FuncaoHexaProg(json);
            case "hora": return new FuncaoHoraProg(json);
            case "string": return new FuncaoStringProg(json);
            case "ipv4": return new FuncaoIPv4Prog(json);
        }
        return new FuncaoByteProg(json); //Byte (Default)
    }

    FuncaoProg(JsonObject json) {
        Integer integerFuncao = json.getInteger("funcao");
        // A missing "funcao" key leaves -1.
        this.funcao = integerFuncao != null ? integerFuncao : -1;
    }

    FuncaoProg(int funcao) {
        this.funcao = funcao;
    }

    abstract void lerValor(LerPerifericoCDx0C lerPeriferico);

    public abstract JsonObject gerarJSON();

    /**
     * Subtypes start their JSON from this object and add "valor" only when they hold a value.
     */
    JsonObject gerarJSONFuncao() {
        JsonObject obj = new JsonObject();
        obj.put("funcao", this.funcao);
        return obj;
    }

    boolean progPrecisaLeitura() {
        return false;
    }

    boolean leituraVaiProgramar() {
        return false;
    }

    abstract void programarValor(ProgPerifericoCDx0B prog);
}
