/*
 * Shows one programming menu entry as a block on MenuProgActivity, keyed by its menu id.
 * refreshBloco rereads the entry's name from the program cache and reports whether it changed. A
 * click opens WebviewActivity when the cached entry has a webview, and otherwise opens another
 * MenuProgActivity one level deeper. Both screens get the installation user, the peripheral
 * address and this menu id as extras.
 */
package torlelor.viawebstudio.gui.menuprog;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.MenuProgData;
import torlelor.viawebstudio.gui.bloco.NomeBloco;

class MenuBloco extends NomeBloco
{
   private int idMenu;

   MenuBloco(MenuProgActivity activity, MenuProgData menuProg)
   {
      // A null order becomes 0 and a null name becomes "", so this.nome is never null;
      // refreshBloco's equals call relies on that.
      super(activity, (menuProg.ordem != null ? menuProg.ordem : 0), (menuProg.nome != null ? menuProg.nome : ""));

      this.idMenu = menuProg.idMenu;
   }

   @Override
   protected String getID()
   {
      return getID(this.idMenu);
   }

   public static String getID(int idMenu)
   {
      // Gives, for example, "MenuBloco42" for menu 42. It is static so MenuProgActivity can look
      // up an existing block before creating a new one.
      return "MenuBloco" + idMenu;
   }

   @Override
   public boolean refreshBloco()
   {
      MenuProgActivity activity = (MenuProgActivity) this.weakActivity.get();
      if (activity == null)
      {
         return false;
      }

      boolean modificado = false;

      CacheProg cacheProg = activity.memoryStorage.getCacheProg(activity.log, activity.getBaseContext());
      MenuProgData menuProg = cacheProg.menusProg.get(this.idMenu);

      String novoNome = (menuProg != null ? menuProg.nome : null);
      // A menu gone from the cache, or one with a null name, keeps the old name and reports no
      // change.
      if (novoNome != null && !this.nome.equals(novoNome))
      {
         this.nome = novoNome;
         modificado = true;
      }

      return modificado;
   }

   @Override
   public void onClick(View v)
   {
      MenuProgActivity activity = (MenuProgActivity) this.weakActivity.get();
      if (activity == null)
      {
         return;
      }

      CacheProg cacheProg = activity.memoryStorage.getCacheProg(activity.log, activity.getBaseContext());
      MenuProgData menuProg = cacheProg.menusProg.get(this.idMenu);

      // A menu missing from the cache counts as having no webview and opens a submenu screen.
      boolean webview = (menuProg != null && menuProg.webview != null);

      if (webview)
      {
         activity.log.write("Bloco do Menu-%d (%s) clicado, abrindo tela de webview de programacao",
            this.idMenu, this.nome);

         Intent intent = new Intent(activity.getApplicationContext(), WebviewActivity.class);

         // The extra keys must match what the target screen reads in onCreate: WebviewActivity
         // reads "WebviewActivity.Endereco" and "WebviewActivity.IdMenu", and MenuProgActivity
         // reads the "MenuProgActivity." keys below.
         intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
         intent.putExtra("WebviewActivity.Endereco", activity.endereco);
         intent.putExtra("WebviewActivity.IdMenu", this.idMenu);

         activity.startActivity(intent);
      }
      else
      {
         activity.log.write("Bloco do Menu-%d (%s) clicado, abrindo tela de menu de programacao",
            this.idMenu, this.nome);

         Intent intent = new Intent(activity.getApplicationContext(), MenuProgActivity.class);

         intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
         intent.putExtra("MenuProgActivity.Endereco", activity.endereco);
         intent.putExtra("MenuProgActivity.IdMenu", this.idMenu);

         activity.startActivity(intent);
      }
   }
}
