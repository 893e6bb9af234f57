/*
 * Toolbar button on the events screen whose click makes MensagensActivity build a PDF of the shown
 * events and share it; loadIdRes binds its view ids.
 */
package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.ToolbarButton;

public class SaveEventButton extends ToolbarButton {

    SaveEventButton(MensagensActivity activity){
        super(activity);
    }
    void loadIdRes() {
        super.setIdRes(R.id.buttonSave, R.id.spinIndicatorSave, R.id.aguardeSaveTextView);
    }

    @Override
    public void onClick() {
        MensagensActivity activity = (MensagensActivity) weakActivity.get();
        // Does nothing if the activity is gone or has no install, since ShareEvents reads install.
        if (activity == null || activity.install == null) {
            return;
        }
        activity.log.write("Botao de Selecionar eventos da nuvem clicado, alternar para evento da nuvem");


        activity.ShareEvents();
    }
}
