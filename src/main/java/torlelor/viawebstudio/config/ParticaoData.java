/*
 * Holds one partition's number and name on top of BaseData, which receives a shared SyncPendente.
 * Name changes made through setNome flag the object via setAlterado, while loadJSON sets the name
 * directly without flagging it.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

public class ParticaoData extends BaseData implements IFactoryData<ParticaoData> {
    public int particao;
    private String nome;

    public String getNome() {
        return nome;
    }
    public void setNome(String novoNome) {
        // Null-safe comparison, so setting the same name again, or null twice, does not flag a
        // change.
        if (nome == null && novoNome != null || nome != null && !nome.equals(novoNome)) {
            // se veio valor diferente do atual, salva e marca partição como alterada
            nome = novoNome;
            super.setAlterado(true);
        }
    }

    ParticaoData(int particao, SyncPendente syncPendente) {
        super(syncPendente);
        this.particao = particao;
    }

    // *** BaseData
    @Override
    public ParticaoData create(int idParticao) {
        // New instances share this object's SyncPendente.
        return new ParticaoData(idParticao, syncPendente);
    }

    @Override
    int getID() {
        return particao;
    }

    @Override
    void setID(int id) {
        this.particao = id;
    }

    // *** IJsonData
    @Override
    void loadJSON(JsonObject partParseObj, InstalacaoData instalacao, Log log) {
        nome = partParseObj.getString("nome");
        super.loadJSON(partParseObj, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject partParseObj) {
        // Matches on particao only; a missing key never matches.
        Integer tmp = partParseObj.getInteger("particao");
        return tmp != null && tmp == particao;
    }

    @Override
    void reloadJSON(JsonObject partParseObj, InstalacaoData instalacao, Log log, boolean reloadPendentes) {
        String tmpNome = partParseObj == null ? null : partParseObj.getString("nome");
        // Without reloadPendentes, a missing nome keeps the current name. With it, a null object
        // or a missing key clears the name and flags a change if one was set.
        if (reloadPendentes || tmpNome != null) {
            setNome(tmpNome);
        }

        super.reloadJSON(partParseObj, instalacao, log, reloadPendentes);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara escopo, Log log) {
        JsonObject partObjJSON = super.gerarJSON(escopo, log);
        // Nothing is emitted when the BaseData part returns null for this scope.
        if (partObjJSON == null) {
            return null;
        }

        partObjJSON.put("particao", Integer.valueOf(particao));
        partObjJSON.put("nome", nome);

        return partObjJSON;
    }
}
