package torlelor.viawebstudio.gui.alarme;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseInstallActivity;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;

/**
 * Bloco com o usuário da instalação, rotulado como identificação do alarme se houver nick da empresa, ou como número de série
 */
class UserBloco extends IconeNomeBloco {
    public static final String ID = "UserBloco";
    @Override
    protected String getID() { return ID; }

    UserBloco(BaseInstallActivity activity) {
        // Only the label depends on nickEmpresa. The value shown is always install.user, and
        // install must be non-null when the block is built.
        super(activity, 10, activity.getString(activity.install.nickEmpresa != null ? R.string.Identificacao_do_alarme : R.string.Numero_de_serie));
        icone = R.drawable.ic_bloco_numserie;
        nomeColor = Color.GRAY;
        this.ajuda1 = activity.install.user;
    }

    /**
     * Método abstrato para que a classe filha execute ação ao bloco ser clicado, mas neste caso não faz nada pois só mostra o usuário da instalacao
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {

    }
}
