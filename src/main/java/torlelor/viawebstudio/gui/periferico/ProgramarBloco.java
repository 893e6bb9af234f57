package torlelor.viawebstudio.gui.periferico;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.EqtoComercialData;
import torlelor.viawebstudio.config.MenuProgData;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.menuprog.MenuProgActivity;

/**
 * The block is enabled only when the eqto has a root menu covering the periferico's version. It
 * spins while the menus sync.
 */
class ProgramarBloco extends SpinIconeBloco {
/**
 * Bloco para permitir que o usuário abra o menu de programação do periferico correspondente.
 * Ao clicar, abre a tela com o menu principal do produto
 */

    public final static String ID = "ProgramarBloco";

	ProgramarBloco(PerifericoActivity activity){
		super(activity, 10, activity.getString(R.string.Programar_periferico) );
        this.icone = R.drawable.ic_bloco_programar;
        refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
		boolean modificou = false;

		if( activity != null && activity.periferico != null ) {

		    // Verificar se este produto comercial aceita programacao na respectiva versao
            boolean possuiMenuRaiz = false;
            EqtoComercialData eqtoComercial = activity.eqtoComercial;
            if( eqtoComercial != null )
                if( eqtoComercial.menuRaiz != null )
                    possuiMenuRaiz = true;

            // O produto possui um menu de teclas em algum lugar, mas não tenho idéia se ele é a versao certa
            boolean versaoAceita = false;
            if( possuiMenuRaiz ) {
                // This uses the same version rule as PerifericoActivity.verificarAlarmeConfig:
                // bounds are inclusive, and null bounds are open.
                for (int i = activity.eqtoComercial.menuRaiz.size() - 1; versaoAceita == false && i >= 0; i--) {
                    MenuProgData menu = activity.eqtoComercial.menuRaiz.valueAt(i);
                    // conferir versoes
                    if (menu.versaoMin == null || menu.versaoMin <= activity.periferico.versao)
                        if (menu.versaoMax == null || menu.versaoMax >= activity.periferico.versao)
                            versaoAceita = true;
                }
            }

            boolean podeClickar = possuiMenuRaiz && versaoAceita;
            // ajuda1 changes only when enabled flips. It is null when enabled and holds the
            // not-supported text otherwise.
            if( enabled != podeClickar ) {
                modificou = true;
                enabled = podeClickar;
                if( enabled == true )
                    ajuda1 = null;
                else
                    ajuda1 = activity.getString(R.string.Periferico_nao_suportado);
            }

            // Without a cacheProgSync the spinner stays off.
            boolean sincronizandoMenuRaiz = false;
            if( activity.cacheProgSync != null )
                sincronizandoMenuRaiz = activity.cacheProgSync.estaSincronizando();
            if (spinGirando != sincronizandoMenuRaiz) {
                spinGirando = sincronizandoMenuRaiz;
                modificou = true;
            }
        }

        return modificou;
	}

	@Override
	protected String getID() {
		return ID;
	}


	@Override
    public void onClick(View view) {
        PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
        // abrir activity de programacao deste periferico
        if( activity != null && activity.eqtoComercial != null ){
            activity.log.write("Bloco do Programar clicado, abrindo tela de programacao");
            Intent intent = new Intent(activity.getApplicationContext(), MenuProgActivity.class);
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            // esta tela ja tem o endereco deste periferico
            intent.putExtra("MenuProgActivity.Endereco", activity.endereco);
            intent.putExtra("MenuProgActivity.IdEqto", activity.eqtoComercial.idEqto);
            activity.startActivity(intent);
        }
    }

}
