/*
 * About row: a bind shows the app icon, the name followed by the installed version, and the site
 * and support addresses, hiding empty lines. A tap opens the site in a browser, or shows an alert
 * dialog when no app can handle it. Subclasses set iconeApp, enderecoSite and enderecoSuporte.
 */
package torlelor.viawebstudio.gui.bloco;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.gui.util.AlertaDialog;

/**
 * Bloco "sobre": icone, nome e versao do app, site e suporte. O toque abre o site.
 */
public abstract class SobreBloco extends Bloco
{
	protected int iconeApp;
	protected String enderecoSite;
	/** null = sem endereco de suporte. */
	protected String enderecoSuporte;

	protected SobreBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	@Override
	public void onClick(View v)
	{
		BaseActivity activity = weakActivity.get();
		// With the activity gone (the reference is weak) or no site set, the tap does nothing.
		if (activity == null || enderecoSite == null)
			return;
		activity.log.write("Bloco Sobre clicado, abrindo %s", enderecoSite);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enderecoSite)));
		} catch (ActivityNotFoundException ex) {
			activity.log.write("ERRO: smarphone sem browser!");
			new AlertaDialog().setTitulo(R.string.Erro_ao_abrir_pagina_web)
				.setMensagem(R.string.Smartphone_sem_navegador_de_internet)
				.show(activity.getSupportFragmentManager(), "SobreBloco.browserAlerta");
		}
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_sobre;
	}

	@Override
	void bind(View itemView)
	{
		String versao = null;
		try {
			// The version is read from the package manager on every bind; if the lookup fails,
			// versao stays null and only the name is shown.
			versao = itemView.getContext().getPackageManager().getPackageInfo(itemView.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Sem versao, mostra so o nome
		}
		ImageView iconeView = itemView.findViewById(R.id.blocoIcone);
		// With iconeApp at 0, the layout's image is left as it is.
		if (iconeApp != 0)
			iconeView.setImageResource(iconeApp);
		mostrarTexto(itemView, R.id.blocoNome, (versao != null) ? nome + " " + versao : nome);
		mostrarTexto(itemView, R.id.blocoAjuda1, enderecoSite);
		mostrarTexto(itemView, R.id.blocoAjuda2, enderecoSuporte);
	}
}
