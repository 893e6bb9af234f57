package torlelor.viawebstudio.gui.alarme;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;

/**
 * Bloco para recarregar periféricos
 */
class RecarregarPerifBloco extends SpinIconeBloco {
    public static final String ID = "RecarregarPerifBloco";
    @Override
    protected String getID() { return ID; }

    RecarregarPerifBloco(AlarmeActivity activity) {
        super(activity, 50, activity.getString(R.string.Recarregar_perifericos));
        icone = R.drawable.ic_bloco_listarperif;
        // aguarde holds the waiting message from onCommandControlAguarde and starts empty.
        aguarde = null;
        refreshBloco();
    }

    /**
     * Faz o spin girar enquanto o command control está processando ou vai processar
     * @return true se houve mudanças nos dados do bloco
     */
    @Override
    public boolean refreshBloco() {
        AlarmeActivity activity = (AlarmeActivity) weakActivity.get();
        if (activity == null || activity.commandControl == null) return false;
        boolean teveMudancas = false;
        // The spin also turns when a command is queued but not yet started, so a click shows
        // feedback at once.
        boolean giraSpin = activity.commandControl.estaProcessando() || activity.commandControl.vaiProcessar();
        if (this.spinGirando != giraSpin) {
            this.spinGirando = giraSpin;
            // When the spin stops, the last waiting message is dropped.
            if (!spinGirando) aguarde = null;
            teveMudancas = true;
        }
        return teveMudancas;
    }

    /**
     * Método abstrato para que a classe filha execute ação ao bloco ser clicado.
     * Neste caso força recarga dos periféricos e refresca os blocos da tela
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {
        AlarmeActivity activity = (AlarmeActivity) weakActivity.get();
        if (activity == null) return; // activity destruida

        activity.log.write("Bloco de RecarregarPeriferico clicado, criando comando de ler periferico");
        // Forcing the load requests the list even if peripherals were already read. The refresh
        // then updates this block's spin.
        activity.verificarCargaPerifericos(true); // Força recarga dos periféricos dele
        Config conf = activity.memoryStorage.getConfig();
        // Without a loaded config the blocks are not rebuilt.
        if (conf != null) activity.refreshBlocos(conf);
    }
}
