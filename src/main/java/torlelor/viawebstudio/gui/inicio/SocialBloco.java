/*
 * Builds the login/logout tile from the user name, email and provider stored in Config. The
 * Boolean isFacebook has three states: null means logged out, true means Facebook and false means
 * Google. refreshBloco copies these values only when one of them changed and then rebuilds the
 * icon and text. A click opens a popup to choose a provider when the config shows no login, or
 * logs out otherwise; the chosen menu item comes back through onMenuItemClick.
 */
package torlelor.viawebstudio.gui.inicio;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;

class SocialBloco extends IconeNomeBloco implements PopupMenu.OnMenuItemClickListener
{
	static final String ID = "SocialBloco";

	private String nomeUsuario;
	private String emailSocial;
	private Boolean isFacebook;
	private PopupMenu popupMenu;

	SocialBloco(InicioActivity inicioActivity)
	{
		super(inicioActivity, 100000020, "");

		Config config = inicioActivity.memoryStorage.getConfig();
		if(config != null)
		{
			nomeUsuario = config.nomeUser;
			emailSocial = config.emailSocial;
			isFacebook = config.isFacebook;
		}
		icone = (isFacebook == null) ? R.drawable.ic_bloco_login : R.drawable.ic_bloco_logout;
		// Logged in, the label reads "Sair de <name>", using the generic user string when there is
		// no name. The help line is either the login hint or the provider prefix followed by the
		// email.
		nome = (isFacebook == null) ? inicioActivity.getString(R.string.Entrar) : inicioActivity.getString(R.string.Sair_de_X, (nomeUsuario != null) ? nomeUsuario : inicioActivity.getString(R.string.Usuario));
		ajuda1 = ((isFacebook == null) ? inicioActivity.getString(R.string.Faca_um_login_para_recuperar_alarmes_da_nuvem) : ((isFacebook == true) ? "Facebook: " : "Google: ")) + ((emailSocial != null) ? emailSocial : "");
		// Long emails are shortened in the middle so that both the provider and the domain stay
		// visible.
		truncarNoMeio = true;
	}

	@Override protected String getID() 
	{
		return ID;
	}

	@Override public boolean refreshBloco() 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if(inicioActivity == null)
			return false;

		boolean houveAlteracao = false;
		String nomeUser = null, emailSocial = null;
		Boolean isFacebook = null;
		Config config = inicioActivity.memoryStorage.getConfig();
		if(config != null)
		{
			nomeUser = config.nomeUser;
			emailSocial = config.emailSocial;
			isFacebook = config.isFacebook;
		}
		// These null-aware comparisons treat null vs null as equal; any single difference marks
		// the tile for redraw.
		if((nomeUser == null && this.nomeUsuario != null) || (nomeUser != null && nomeUser.equals(this.nomeUsuario) == false))
			houveAlteracao = true;
		else if((emailSocial == null && this.emailSocial != null) || (emailSocial != null && emailSocial.equals(this.emailSocial) == false))
			houveAlteracao = true;
		else if((isFacebook == null && this.isFacebook != null) || (isFacebook != null && isFacebook.equals(this.isFacebook) == false))
			houveAlteracao = true;

		if(houveAlteracao)
		{
			this.nomeUsuario = nomeUser;
			this.emailSocial = emailSocial;
			this.isFacebook = isFacebook;
			icone = (isFacebook == null) ? R.drawable.ic_bloco_login : R.drawable.ic_bloco_logout;
			// nomeUsuario here is the field that was just updated, so it uses the new name.
			nome = (isFacebook == null) ? inicioActivity.getString(R.string.Entrar) : inicioActivity.getString(R.string.Sair_de_X, (nomeUsuario != null) ? nomeUsuario : inicioActivity.getString(R.string.Usuario));
			ajuda1 = ((this.isFacebook == null) ? inicioActivity.getString(R.string.Faca_um_login_para_recuperar_alarmes_da_nuvem) : ((this.isFacebook == true) ? "Facebook: " : "Google: ")) + ((this.emailSocial != null) ? this.emailSocial : "");
		}

		return houveAlteracao;
	}

	@Override public void onClick(View view) 
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		Config config = (inicioActivity != null) ? inicioActivity.memoryStorage.getConfig() : null;
		if(inicioActivity == null || config == null)
			return;

		// This reads the config directly rather than the cached field, so a login that the tile
		// has not yet redrawn still leads to logout.
		if(config.isFacebook == null)
		{
			inicioActivity.log.write("Bloco de Social clicado, abrindo menu para escolher rede social");
			
			popupMenu = new PopupMenu(inicioActivity, view, 0, R.attr.actionOverflowMenuStyle, 0);
			Menu menu = popupMenu.getMenu();
			// The string resource IDs double as menu item IDs, so onMenuItemClick can tell the two
			// options apart by ID.
			menu.add(1, R.string.Entrar_com_Facebook, 0, R.string.Entrar_com_Facebook);
			menu.add(1, R.string.Entrar_com_Google, 0, R.string.Entrar_com_Google);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		}
		else
		{
			inicioActivity.log.write("Bloco de Social clicado, efetuando logoff");
			inicioActivity.efetuarLogout(false);
		}
	}

	@Override public boolean onMenuItemClick(MenuItem item) 
	{
		if(popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}

		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if(inicioActivity == null)
			return false;

		// Any item other than the Facebook one is treated as Google.
		boolean isFacebook = (item.getItemId() == R.string.Entrar_com_Facebook);
		inicioActivity.log.write("Bloco de Social clicado, iniciando login no %s", (isFacebook == true) ? "Facebook" : "Google");
		inicioActivity.efetuarLoginManual(isFacebook);
		return true;
	}
}
