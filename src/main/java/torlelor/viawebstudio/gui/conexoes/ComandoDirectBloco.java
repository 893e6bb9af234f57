/*
 * Status block showing when a command last ran directly, using the later of the install's external
 * and internal command timestamps. Like the other status blocks it rebuilds its text only on the
 * first call or when that timestamp changes.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

@SuppressWarnings("WeakerAccess")
class ComandoDirectBloco extends NomeAjudaBloco {

    static final String ID = "ComandoDirectBloco";

    /**
     * Timestamp, in seconds, behind the current text; null means no command has been recorded.
     */
    private Long dataUltimoComando;

    ComandoDirectBloco(ConexoesActivity context) {
        super(context, 30, context.getString(R.string.Ultimo_comando_executado_via_Direct));
        this.nomeColor = 0xFF888888;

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
        ConexoesActivity context = (ConexoesActivity)weakActivity.get();
        if (context == null) return false;

        // Uses the external timestamp when it exists and the internal one is missing or not later,
        // otherwise the internal one, which may be null. E.g. external 200 with internal 150 gives
        // 200, internal 250 gives 250, and a null external gives the internal value.
        Long dataUltimoComando = context.install.dataUltimoComandoExterno != null &&
                (context.install.dataUltimoComandoInterno == null || context.install.dataUltimoComandoInterno <= context.install.dataUltimoComandoExterno) ?
                context.install.dataUltimoComandoExterno : context.install.dataUltimoComandoInterno;

        // A null ajuda1 forces the first build; after that a change between two values, or from a
        // value to null, rebuilds, but null staying null does not.
        if (this.ajuda1 != null) {
            if (this.dataUltimoComando == null && dataUltimoComando != null) {
                //Dados originais, deve ser atualizado a 1a vez
            } else if (this.dataUltimoComando != null && this.dataUltimoComando.equals(dataUltimoComando)
                    == false) {
                //Dados no BD foram alterados, deve ser atualizado
            } else {
                //Dados mantidos, nao atualiza
                return false;
            }
        }
        this.dataUltimoComando = dataUltimoComando;

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getBaseContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getBaseContext());

        // Seconds become milliseconds for Date; with no timestamp the never-used connection text
        // is shown instead.
        ajuda1 = dataUltimoComando != null ?
                dateFormat.format(new Date(dataUltimoComando*1000L))+" "+
                        timeFormat.format(new Date(dataUltimoComando*1000L)) :
                context.getString(R.string.Conexao_nunca_foi_utilizada);
        return true;
    }
}
