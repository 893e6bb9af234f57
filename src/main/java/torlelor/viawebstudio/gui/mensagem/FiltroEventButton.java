/*
 * Two-state filter button that starts off with the filter-off icon. Each click flips its state and
 * passes the new checked state to the activity's filter switch.
 */
package torlelor.viawebstudio.gui.mensagem;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.PushPullButton;

public class FiltroEventButton extends PushPullButton
{
    FiltroEventButton(MensagensActivity activity)
    {
        super(activity, false, R.drawable.ic_botao_filtro_off, R.drawable.ic_botao_filtro);
    }

    void loadIdRes()
    {
        super.setIdRes(R.id.buttonFiltro, R.id.spinIndicatorFiltro, R.id.aguardeFiltroTextView);
    }

    @Override
    public void onClick()
    {
        // The parent toggle runs first, so Checked() below already reflects this click.
        super.onClick();
        MensagensActivity activity = (MensagensActivity) weakActivity.get();
        if (activity == null || activity.install == null) return;

        activity.log.write("Botao de Selecionar eventos da nuvem clicado, alternar para evento da nuvem");
        activity.ativaFiltro(Checked());
    }

    void refreshTitulo(){}
}
