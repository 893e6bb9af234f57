package torlelor.viawebstudio.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseInstallActivity;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;
import torlelor.viawebstudio.gui.mensagem.MensagensActivity;

/**
 * Bloco para visualizar a tela de log de eventos do alarme
 */
class MensagensBloco extends IconeNomeBloco {
    public static final String ID = "MensagensBloco";
    @Override
    protected String getID() { return ID; }

    MensagensBloco(BaseInstallActivity activity) {
        // The value 110 is the highest among the fixed blocks, still below the 300 of the
        // peripheral header.
        super(activity, 110, activity.getString(R.string.Log_de_eventos));
        icone = R.drawable.ic_bloco_eventos;
    }

    /**
     * Método abstrato para que a classe filha execute ação ao bloco ser clicado. Neste caso vai para a tela de Mensagens
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return; // activity já morreu

        activity.log.write("Bloco de Log de Eventos clicado, abrindo log de eventos");
        Intent intent = new Intent(activity.getApplicationContext(), MensagensActivity.class);
        // The log screen gets only the installation's user, under the same extra key as
        // ConexoesBloco.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
