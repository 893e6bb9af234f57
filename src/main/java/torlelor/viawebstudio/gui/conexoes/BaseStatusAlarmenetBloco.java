/*
 * Status block that shows whether the installation is online, or offline with the time it was last
 * seen, read from the activity's install data. Each refreshBloco call compares the stored online
 * flag and timestamp with the install's values and rebuilds the text only on the first call or
 * when one of them differs.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

@SuppressWarnings("WeakerAccess")
class BaseStatusAlarmenetBloco extends NomeAjudaBloco {

    static final String ID = "BaseStatusAlarmenetBloco";

    /**
     * Copies of the install values taken at the last rebuild, used to tell whether the text must
     * change.
     */
    private Boolean alarmenetOnline;
    private Long alarmenetData;

    BaseStatusAlarmenetBloco(BaseConexoesActivity context, String titulo) {
        super(context, 120, titulo);
        this.nomeColor = 0xFF888888;

        // Building the text in the constructor gives the block a description before it is first
        // added.
        refreshBloco();
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getID() {
        return ID;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onClick(View v) {}

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean refreshBloco() {
        BaseConexoesActivity context = (BaseConexoesActivity)weakActivity.get();
        // The activity is held weakly; once it is gone the block reports no change.
        if (context == null) return false;

        // While ajuda1 is null the checks are skipped, so the first call always builds the text.
        // The empty branches let any difference fall through to the rebuild, including a stored
        // value whose install value became null.
        if (ajuda1 != null) {
            if (alarmenetOnline == null && context.install.alarmenetOnline != null) {
                //Banco de dados original, esta pedindo para atualizar online
            } else if (alarmenetOnline != null && alarmenetOnline.equals(context.install.alarmenetOnline) == false) {
                //Dados no BD foram alterados, deve atualizar online
            } else if (alarmenetData == null && context.install.alarmenetData != null) {
                //Banco de dados original, esta pedindo para atualizar data
            } else if (alarmenetData != null && alarmenetData.equals(context.install.alarmenetData) == false) {
                //Dados no BD foram alterados, deve atualizar data
            } else {
                //Dados mantidos, nao atualiza
                return false;
            }
        }

        boolean hasChanged = false;
        alarmenetOnline = context.install.alarmenetOnline;
        alarmenetData = context.install.alarmenetData;

        // Online takes priority over a known timestamp; offline with no timestamp shows the bare
        // offline text.
        if (alarmenetOnline != null && alarmenetOnline) {
            ajuda1 = context.getString(R.string.Online);
            hasChanged = true;

        } else if (alarmenetData == null) {
            ajuda1 = context.getString(R.string.Offline);
            hasChanged = true;

        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getBaseContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getBaseContext());
            // alarmenetData is in seconds and is multiplied by 1000 for Date's milliseconds, e.g.
            // 90 becomes 90000.
            ajuda1 = context.getString(R.string.Offline_desde_X,
                    dateFormat.format(new Date(alarmenetData*1000L))+" "+
                            timeFormat.format(new Date(alarmenetData*1000L)));
            hasChanged = true;
        }

        // True whenever the text was rebuilt; the only false results are a missing activity or
        // unchanged data.
        return hasChanged;
    }
}
