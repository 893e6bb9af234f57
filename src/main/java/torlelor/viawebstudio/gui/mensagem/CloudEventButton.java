/*
 * Radio-style button for choosing cloud events. A click while it is unchecked checks it and asks
 * the messages activity to list cloud events. It is bound to the cloud button, spinner, wait text
 * and box views.
 */
package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.RadioButton;

public class CloudEventButton extends RadioButton
{
    CloudEventButton(MensagensActivity activity, boolean selected)
    {
        super(activity);
    }

    void loadIdRes()
    {
        super.setIdRes(R.id.buttonCloud, R.id.spinIndicatorCloud, R.id.aguardeCloudTextView, R.id.boxCloud);
    }

    @Override
    public void onClick()
    {
        MensagensActivity activity = (MensagensActivity) weakActivity.get();
        // The activity is held weakly, so a click after it is gone, or before install is set, does
        // nothing.
        if (activity == null || activity.install == null) return;

        activity.log.write("Botao de Selecionar eventos da nuvem clicado, alternar para evento da nuvem");
        // Only an unchecked button acts, so clicking again does not reselect; false picks cloud
        // rather than device events.
        if(!Checked())
        {
            setCheck(true);
            activity.SelecioneEventos(false);
        }
    }

    void refreshTitulo(){}
}
