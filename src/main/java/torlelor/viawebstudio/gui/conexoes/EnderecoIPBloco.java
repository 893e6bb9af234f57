/*
 * Shows the installation's internal-connection address as the first help line and, when an IPv4
 * address is known, offers to open that address's web page on click. refreshBloco compares the
 * install's current values with what the block last stored, updates the texts and name colour, and
 * returns true only on a change so callers can redraw. onClick re-reads the IPv4 address and opens
 * it in a browser, or shows an alert if none is available.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.net.Inet4Address;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.TipoConexaoIP;
import torlelor.viawebstudio.gui.BaseInstallActivity;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.util.IpUtil;

/**
 * Bloco com os endereços IP da instalação, exibindo o endereço da conexão interna como ajuda1.
 *
 * Se houver endereço IPv4, o bloco pode ser clicado para abrir a página web do endereço.
 *
 */
class EnderecoIPBloco extends IconeNomeBloco {
	static final String ID="EnderecoIPBloco";

	EnderecoIPBloco(BaseInstallActivity activity) {
		super(activity, 40, activity.getString(R.string.Enderecos_IP));
		icone=R.drawable.ic_bloco_endip;
		refreshBloco();
	}

	public boolean refreshBloco() {
		// The activity is held weakly; once it is gone nothing is refreshed and false is returned.
		BaseInstallActivity baseActivity=(BaseInstallActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false;
		String conexaoInterna=baseActivity.install.getEnderecoStr(TipoConexaoIP.CONEXAO_INTERNA);
		// Alguém mudou o endereço?
		if ((ajuda1==null && conexaoInterna!=null) || (ajuda1!=null && !ajuda1.equals(conexaoInterna))) {
			modificado=true;
		}
		// Assigned even when unchanged, so a null address also clears the help text.
		ajuda1=conexaoInterna;
		// Mudou a disponibilidade do endereço IPv4?
		if ((baseActivity.install.getEnderecoIPv4()!=null?1:0)==(ajuda2!=null?0:1)) {
			modificado=true;
			ajuda2=baseActivity.install.getEnderecoIPv4()!=null ?
				baseActivity.getString(R.string.Abrir_pagina_web) : null;
			nomeColor=baseActivity.install.getEnderecoIPv4()!=null ? null : Color.GRAY;
		}
		return modificado;
	}

	public void onClick(View v) {
		BaseInstallActivity baseActivity=(BaseInstallActivity)weakActivity.get();
		if (baseActivity==null) return;
		Inet4Address enderecoIPv4=baseActivity.install.getEnderecoIPv4();
		String enderecoStr=enderecoIPv4!=null ? IpUtil.toStringSemEscopo(enderecoIPv4) : null;
		// A click can arrive after the address vanished, so it is logged and ignored.
		if (enderecoStr==null) {
			baseActivity.log.write("Bloco de EnderecoIP clicado, mas endereco IPv4 is null!");
			return;
		}
		baseActivity.log.write("Bloco de EnderecoIP clicado, abrindo pagina web http://"+
			enderecoStr);
		try {
			// ACTION_VIEW on an http URI throws ActivityNotFoundException when no app can handle
			// it, caught below.
			baseActivity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://"+enderecoStr)));
		} catch (ActivityNotFoundException ex) {
			baseActivity.log.write("ERRO: smarphone sem browser!");
			new AlertaDialog().setTitulo(R.string.Erro_ao_abrir_pagina_web)
				.setMensagem(R.string.Smartphone_sem_navegador_de_internet)
				.show(baseActivity.getSupportFragmentManager(),"EnderecoIP.browserAlerta");
		}
	}

	protected String getID() {
		return ID;
	}
}
