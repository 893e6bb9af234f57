/*
 * Volatile flag shared by the data objects: it starts as pending, sincronizacaoRealizada clears
 * it, and marcarSincronizacaoPendente sets it again.
 */
package torlelor.viawebstudio.config;

public class SyncPendente {
    private volatile boolean temPendencias;

    SyncPendente() {
        temPendencias = true;
    }

    void marcarSincronizacaoPendente() {
        temPendencias = true;
    }
    void sincronizacaoRealizada() {
        temPendencias = false;
    }
    boolean precisaSincronizar() {
        return temPendencias;
    }
}
