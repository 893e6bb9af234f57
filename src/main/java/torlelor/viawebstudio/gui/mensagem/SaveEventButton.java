package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.ToolbarButton;

public class SaveEventButton extends ToolbarButton {

    SaveEventButton(MensagensActivity global){
        super(global);
    }
    void loadIdRes() {
        super.setIdRes(R.id.buttonSave, R.id.spinIndicatorSave, R.id.aguardeSaveTextView);
    }

    @Override
    public void onClick() {
        // The activity is held weakly; if it is gone or has no install, the click does nothing.
        MensagensActivity boss = (MensagensActivity) weakActivity.get();
        if (boss == null || boss.install == null) {
            return;
        }
        boss.log.write("Botao de Selecionar eventos da nuvem clicado, alternar para evento da nuvem");


        // Exports the events currently shown as a PDF and opens the share chooser.
        boss.ShareEvents();
    }
}
