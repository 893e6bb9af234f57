/*
 * Holds one peripheral's identity and versions, and converts them to and from JSON for storage.
 * The programming functions in funcoes are kept only in memory: gerarJSON writes just the scalar
 * fields.
 */
package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import torlelor.viawebstudio.util.JsonObject;

/**
 * One peripheral of an installation (endereco 1 = central), as read by the peripheral list.
 * funcoes holds the programming functions of the last read/program, keyed by funcao.
 */
public class PerifericoData {
    public byte endereco;
    public int modelo;
    public int versao;
    public int versaoHW;
    public int versaoSW;
    public String numSerie;
    public byte erro;
    public SparseArray<FuncaoProg> funcoes;

    public PerifericoData() {
    }

    public void loadJSON(JsonObject json) {
        Integer i;
        // A missing integer key keeps the current value, so a partial JSON updates only what it
        // has.
        if ((i = json.getInteger("endereco")) != null) endereco = i.byteValue();
        if ((i = json.getInteger("modelo")) != null) modelo = i;
        if ((i = json.getInteger("versao")) != null) versao = i;
        if ((i = json.getInteger("versaoHW")) != null) versaoHW = i;
        if ((i = json.getInteger("versaoSW")) != null) versaoSW = i;
        if ((i = json.getInteger("erro")) != null) erro = i.byteValue();
        numSerie = json.getString("numSerie");
    }

    public JsonObject gerarJSON() {
        JsonObject json = new JsonObject();
        // The byte is sign-extended, so 0xFF is written as -1; byteValue in loadJSON turns it back
        // into the same byte.
        json.put("endereco", (int) endereco);
        json.put("modelo", modelo);
        json.put("versao", versao);
        json.put("versaoHW", versaoHW);
        json.put("versaoSW", versaoSW);
        json.put("erro", (int) erro);
        json.put("numSerie", numSerie);
        return json;
    }
}
