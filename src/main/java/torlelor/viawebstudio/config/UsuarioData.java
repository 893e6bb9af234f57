/*
 * Holds one user's number and name on top of BaseData, sharing the SyncPendente it was built with.
 * setNome flags the object through setAlterado only on a real change, while loadJSON assigns the
 * name without flagging it.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

public class UsuarioData extends BaseData implements IFactoryData<UsuarioData> {
    public int usuario;
    private String nome;

    public String getNome() {
        return nome;
    }
    public void setNome(String novoNome) {
        // Null-safe comparison: repeating the current name, or null when the name is already null,
        // leaves the object unflagged.
        if (nome == null && novoNome != null || nome != null && !nome.equals(novoNome)) {
            // se veio valor diferente do atual, salva e marca usuário como alterado
            nome = novoNome;
            super.setAlterado(true);
        }
    }

    UsuarioData(int usuario, SyncPendente syncPendente) {
        super(syncPendente);
        this.usuario = usuario;
    }

    // *** BaseData
    @Override
    public UsuarioData create(int idUsuario) {
        // The new instance gets this object's SyncPendente, not a fresh one.
        return new UsuarioData(idUsuario, syncPendente);
    }

    @Override
    int getID() {
        return usuario;
    }

    @Override
    void setID(int id) {
        this.usuario = id;
    }

    // *** IJsonData
    @Override
    void loadJSON(JsonObject userParseObj, InstalacaoData instalacao, Log log) {
        nome = userParseObj.getString("nome");
        super.loadJSON(userParseObj, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject userParseObj) {
        Integer tmp = userParseObj.getInteger("usuario");
        // Identity is the usuario number alone; a payload without it never matches.
        return tmp != null && tmp == usuario;
    }

    @Override
    void reloadJSON(JsonObject userParseObj, InstalacaoData instalacao, Log log, boolean reloadPendentes) {
        String tmpNome = userParseObj == null ? null : userParseObj.getString("nome");
        // A missing nome is ignored unless reloadPendentes is set. In that case a null object or
        // an absent key resets the name to null, flagging a change if it was set.
        if (reloadPendentes || tmpNome != null) {
            setNome(tmpNome);
        }

        super.reloadJSON(userParseObj, instalacao, log, reloadPendentes);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara escopo, Log log) {
        JsonObject userObjJSON = super.gerarJSON(escopo, log);
        // When the BaseData part yields null for this scope, the user is left out entirely.
        if (userObjJSON == null) {
            return null;
        }

        userObjJSON.put("usuario", Integer.valueOf(usuario));
        userObjJSON.put("nome", nome);

        return userObjJSON;
    }

}
