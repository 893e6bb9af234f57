/*
 * Holds a programmable text value with an optional field length. It is read as text from the
 * device and written with that length, or with the text's own length when none is set.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.util.JsonObject;

public class FuncaoStringProg extends FuncaoProg {
    public String valor;
    /**
     * Length handed to the writer. When null, programarValor uses valor.length().
     */
    private Integer tamanho;

    public FuncaoStringProg(int funcao) {
        this(funcao, null, null);
    }

    public FuncaoStringProg(int funcao, String valor, Integer tamanho) {
        super(funcao);
        this.valor = valor;
        this.tamanho = tamanho;
    }

    FuncaoStringProg(JsonObject json) {
        super(json);
        this.tamanho = json.getInteger("tamanho");
        this.valor = json.getString("valor");
    }

    void lerValor(LerPerifericoCDx0C lerPeriferico) {
        this.valor = lerPeriferico.lerString(this.funcao);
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
        // With no tamanho, "ABC" is sent with length 3.
        int tamanho = this.tamanho != null ? this.tamanho : this.valor.length();
        prog.programar(this.funcao, this.valor, tamanho);
    }
}
