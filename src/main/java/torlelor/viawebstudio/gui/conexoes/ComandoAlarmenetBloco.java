/*
 * Command status block that only supplies the plain last-command title to the shared base block.
 */
package torlelor.viawebstudio.gui.conexoes;

import torlelor.viawebstudio.R;

@SuppressWarnings("WeakerAccess")
class ComandoAlarmenetBloco extends BaseComandoAlarmenetBloco {

    ComandoAlarmenetBloco(ConexoesActivity context) {
        super(context, context.getString(R.string.Ultimo_comando_executado));
    }
}
