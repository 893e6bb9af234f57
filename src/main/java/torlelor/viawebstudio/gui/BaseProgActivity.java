/*
 * Adds the programming-menu cache to the installation screens. CacheProgSync is fetched lazily
 * from memoryStorage and adopted on each start, so its callbacks reach the current activity. Its
 * errors and successes both redraw through refreshBlocos.
 */
package torlelor.viawebstudio.gui;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.CacheProgSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.util.AlertaDialog;

public abstract class BaseProgActivity extends BaseInstallActivity
        implements CacheProgSync.CacheProgSyncCallbacks {

    public CacheProgSync cacheProgSync;

    public CacheProgSync getCacheProgSync() {
        // Shared through memoryStorage, so other screens get the same cache object.
        if (cacheProgSync == null)
            cacheProgSync = memoryStorage.getCacheProgSync(this.log, super.getBaseContext());
        return cacheProgSync;
    }


    @Override
    protected void onStart() {
        super.onStart();
        CacheProgSync cache = getCacheProgSync();
        // Runs after super.onStart, which starts discovery and may reopen the migration dialog.
        cache.adotar(this, this);
    }

    @Override
    public void onCacheProgSyncError(AppException ex, boolean erroRepetido) {
        // A repeated error shows no alert, but the blocks are still refreshed.
        if (!erroRepetido) {
            AlertaDialog dlg = new AlertaDialog();
            dlg.setTitulo(R.string.Erro_na_consulta_de_menus_de_programacao).setMensagem(ex.getLocalizedMessage(this))
                    .show(super.getSupportFragmentManager(), "BaseProgActivity.cacheAlerta");
        }
        Config config = memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
    }

    @Override
    public void onCacheProgSyncSuccess(boolean baixandoWebviews) {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            refreshBlocos(config);
        }
    }

    @Override
    public void onCacheProgSyncPercent(int percentual) {
    }

}
