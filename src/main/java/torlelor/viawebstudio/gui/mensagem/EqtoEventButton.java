/*
 * Radio-style counterpart of the cloud button. A click while it is unchecked checks it and passes
 * true to SelecioneEventos, making the activity show the device's own events.
 */
package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.RadioButton;

public class EqtoEventButton extends RadioButton
{
    EqtoEventButton(MensagensActivity activity)
    {
        super(activity);
    }

    void loadIdRes()
    {
        super.setIdRes(R.id.buttonEqto, R.id.spinIndicatorEqto, R.id.aguardeEqtoTextView, R.id.boxEqto);
    }

    @Override
    public void onClick()
    {
        MensagensActivity activity = (MensagensActivity) weakActivity.get();
        // The click is ignored if the activity has been released or has no install yet.
        if(activity == null || activity.install == null) return;

        activity.log.write("Botao de Selecionar eventos do eqto clicado, alternar para eventos locais");
        if(!Checked())
        {
            setCheck(true);
            activity.SelecioneEventos(true);
        }
    }

    void refreshTitulo(){}
}
