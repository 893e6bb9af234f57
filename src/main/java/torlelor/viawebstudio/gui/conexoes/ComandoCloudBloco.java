/*
 * Same base command block as the plain variant, titled for the last command run through the cloud.
 */
package torlelor.viawebstudio.gui.conexoes;

import torlelor.viawebstudio.R;

@SuppressWarnings("WeakerAccess")
class ComandoCloudBloco extends BaseComandoAlarmenetBloco {

    ComandoCloudBloco(ConexoesActivity context) {
        super(context, context.getString(R.string.Ultimo_comando_executado_via_Cloud));
    }
}
