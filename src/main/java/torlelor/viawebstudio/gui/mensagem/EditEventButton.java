/*
 * Toolbar button bound to the edit button, spinner and wait text views. Its click only logs the
 * request when the activity is alive and has an install loaded.
 */
package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.ToolbarButton;

public class EditEventButton extends ToolbarButton
{
    EditEventButton(MensagensActivity activity)
    {
        super(activity);
    }

    void loadIdRes()
    {
        super.setIdRes(R.id.buttonEdit, R.id.spinIndicatorEdit, R.id.aguardeEditTextView);
    }

    @Override
    public void onClick()
    {
        MensagensActivity activity = (MensagensActivity) weakActivity.get();
        if (activity == null || activity.install == null) return;

        activity.log.write("Botao de Editar eventos clicado, perguntar se deseja personalizar eventos");
    }

    void refreshTitulo(){}
}
