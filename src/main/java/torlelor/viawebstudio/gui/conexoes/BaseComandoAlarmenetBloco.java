/*
 * Grey row at order 130 showing the date and time of the last AlarmeNET command, taken from the
 * activity's install data, or a never-used message when there is none. ConexoesActivity looks up
 * both command kinds by this ID.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

/**
 * Data do ultimo comando executado pelo AlarmeNET/Cloud (ComandoAlarmenetBloco, ComandoCloudBloco).
 */
@SuppressWarnings("WeakerAccess")
class BaseComandoAlarmenetBloco extends NomeAjudaBloco {

    static final String ID = "BaseComandoAlarmenetBloco";

    private Long dataUltimoComando;

    BaseComandoAlarmenetBloco(ConexoesActivity context, String titulo) {
        super(context, 130, titulo);
        this.nomeColor = 0xFF888888;

        // Fills ajuda1 before the first bind; if the activity is already gone, it stays null.
        refreshBloco();
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View v) {}

    @Override
    public boolean refreshBloco() {
        ConexoesActivity context = (ConexoesActivity)weakActivity.get();
        if (context == null) return false;

        Long dataUltimoComando = context.install.dataUltimoComandoAlarmenet;
        // After the first render, only a change of the date redraws.
        if (this.ajuda1 != null && (dataUltimoComando == null ? this.dataUltimoComando == null : dataUltimoComando.equals(this.dataUltimoComando)))
            return false;
        this.dataUltimoComando = dataUltimoComando;

        // The date and time formats follow the device's locale and its 12/24-hour setting.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getBaseContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getBaseContext());
        // Seconds to milliseconds.
        ajuda1 = dataUltimoComando != null ?
                dateFormat.format(new Date(dataUltimoComando*1000L))+" "+
                        timeFormat.format(new Date(dataUltimoComando*1000L)) :
                context.getString(R.string.Conexao_nunca_foi_utilizada);
        // The content changed, so the adapter counts the block as modified and redraws it.
        return true;
    }
}
