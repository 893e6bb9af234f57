/*
 * Base for persisted config items. It holds a three-state change flag (null, false, true) that
 * decides whether an item goes to the cloud. Setting the flag true tells SyncPendente that a sync
 * is needed. Subclasses chain to these methods through super.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

abstract class BaseData extends IJsonData {

    /**
     * May be null. In that case setAlterado records the flag but asks for no sync.
     */
    SyncPendente syncPendente;
    private Boolean alterado;

    BaseData(SyncPendente _syncPendente) {
        syncPendente = _syncPendente;
    }

    void loadJSON(JsonObject jsonData, InstalacaoData instalacaoData, Log log) {
        setAlterado(jsonData.getBoolean("alterado"));
    }

    void reloadJSON(JsonObject jsonData, InstalacaoData instalacaoData, Log log, boolean doJsonReload) {
        if (doJsonReload) {
            // A full reload clears the flag to null, which gerarJSON treats like false.
            alterado = null;
        }
    }

    JsonObject gerarJSON(SalvarPara salvarPara, Log log) {
        // For the cloud, returns null unless the flag is exactly true. The disk output also stores
        // the flag, so loadJSON can restore it.
        if ((salvarPara == SalvarPara.NUVEM) && ((alterado == null) || (!alterado))) {
            return null;
        }
        JsonObject data = new JsonObject();
        if (salvarPara == SalvarPara.DISCO) {
            data.put("alterado", alterado);
        }
        return data;
    }

    boolean equalsJSON(JsonObject data) {
        return true;
    }

    int getID() {
        return 0;
    }

    void setID(int newID) {
    }

    @Override
    Boolean getAlterado() {
        return alterado;
    }

    @Override
    public void setAlterado(Boolean alterado) {
        this.alterado = alterado;
        if ((alterado != null) && alterado) {
            if (syncPendente != null) {
                syncPendente.marcarSincronizacaoPendente();
            }
        }
    }
}
